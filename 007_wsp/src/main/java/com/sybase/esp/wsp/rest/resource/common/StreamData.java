/*
 * Holds one stream's name and its field values keyed by field name, all as strings; adding the
 * same field name twice keeps only the later value.
 */
package com.sybase.esp.wsp.rest.resource.common;

import java.util.HashMap;

/*
 * 
 * Class wraps details for insert/update/upsert/remove operations for a single stream
 * 
 * 
 * 
 */

public class StreamData {

	HashMap<String, String> fieldDetails = new HashMap<String, String>();
	String streamName;
	
	public void addField(String fieldName, String fieldData) {
		fieldDetails.put(fieldName, fieldData);
	}
	
	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String resourceName) {
		streamName = resourceName;
	}
}
