/*
 * Converts an incoming ESPMessage into a DefaultESPMessage tagged with the stream name given at
 * construction, keeping its op code and column map.
 */
package com.sybase.esp.connectors;

import java.io.Serializable;
import java.util.Map;

public class TestExternalToESPConverter implements ExternalToESPConverter {

	private String streamName;
	
	public TestExternalToESPConverter(String streamName) {
		this.streamName = streamName;
	}
	
	@Override
	public ESPMessage externalToESP(Serializable external) throws Exception {
		// Any other type raises an exception that names the received class.
		if (!(external instanceof ESPMessage))
			throw new Exception("TestExternalToAlerConverter ERROR: Bad type " + external.getClass() 
					+ " of external message");
		
		String opCode = ((ESPMessage)external).getOpCode();
		
		// Names and values are copied from separate views of the map, so each name is paired with
		// its value only if keySet and values iterate in the same order.
		Map columns = ((ESPMessage)external).getColumnValues();
		String[] columnNames = new String[columns.size()];
		columns.keySet().toArray(columnNames);		
		Serializable[] columnValues = new Serializable[columns.size()];
		columns.values().toArray(columnValues);		
		return new DefaultESPMessage(streamName, opCode, columnNames, columnValues);
	}

}
