package com.sybase.esp.wsp.rest.resource.common;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.Schema.DataType;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.security.auth.login.LoginException;

/**
 *  
 * This class represents a stream connection. 
 * 
 *
 */
public class StreamConnection {

	Stream stream;
	
	private PublisherPool publisherPool;
    
    Stream getStream() {
		return stream;
	}

	public StreamConnection(Stream stream) throws LoginException, IOException {
		setStream(stream);
		// The pool is given this connection, so the stream must be set before it is built.
		publisherPool = new PublisherPool(this);		
	}
	
	public void setStream(Stream stream) {
		this.stream = stream;
	}
	
	/**
	 * Returns a pooled publisher to satisfy a request to send data to this stream
	 * 
	 * @throws LoginException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	
	public PublisherConnection getPublisherConnection() throws LoginException, IOException, InterruptedException  {
		// May block waiting for a free publisher, hence InterruptedException.
		return publisherPool.borrow();
	}
		
	/**
	 * Gets the schema for this stream as a set of DataTypes
	 * 
	 * @return schema for this stream
	 * @throws IOException
	 */
	DataType[] getColumnTypes() throws IOException {
		return stream.getEffectiveSchema().getColumnTypes();
	}
	
	/**
	 * Gets a list of columnNames for the stream schema
	 * 
	 * @return columnNames
	 * @throws IOException
	 */
	String[] getColumnNames() throws IOException {
		return stream.getEffectiveSchema().getColumnNames();
	}
	
	/**
	 * Gets the effective Schema for this stream as a string
	 * 
	 * @return schema as a string
	 * @throws IOException
	 */
	String getEffectiveSchema() throws IOException {
		return (stream.getEffectiveSchema().toString());
	}
	
	 /**
	  * Gets a JSON representation of the schema, which is used to build a JSON object
	  * to publish events to this stream 
	  *  
	  * @return JSON schema for this stream
	  * @throws IOException
	  */
	String getJSONSchema() throws IOException {
		String all = "";
		// Filled but never returned; only the concatenated string leaves the method.
		List<JSONSchema> schemaList = new Vector<JSONSchema>();
		Object value = null;
		Schema effectiveSchema = stream.getEffectiveSchema();
		DataType[] columnTypes = effectiveSchema.getColumnTypes();
		String[] columnNames = effectiveSchema.getColumnNames();
		Integer[] columnFullTypes= effectiveSchema.getColumnFullTypes();
		int columnCount = effectiveSchema.getColumnCount();
		
		// Loops to getColumnCount(), so the name, type and full-type arrays must be at least that
		// long.
		for (int index=0; index<columnCount; index++ )
		{
			DataType ct=columnTypes[index];
			JSONSchema entry = new JSONSchema();
			entry.setName(columnNames[index]);
			entry.setEspType(columnTypes[index].toString());
			// STRING is the fallback; the switch below overwrites it for known numeric and boolean
			// types.
			entry.setJsonType(JsonDataType.STRING.name()); 
			entry.setKey(effectiveSchema.isKey(index));
			switch(ct)
			{
				case DOUBLE: 
				case INTEGER: 
				case LONG: 
				case INTERVAL: 
				case MONEY: 
				case MONEY01: 
				case MONEY02: 
				case MONEY03: 
				case MONEY04: 
				case MONEY05: 
				case MONEY06: 
				case MONEY07: 
				case MONEY08: 
				case MONEY09: 
				case MONEY10: 
				case MONEY11: 
				case MONEY12: 
				case MONEY13: 
				case MONEY14: 
				case MONEY15:
					entry.setJsonType(JsonDataType.NUMBER.name()); 
					break;
				case BOOLEAN: 
					entry.setJsonType(JsonDataType.BOOLEAN.name()); 
					break;
				case STRING: 
				case DATE:
				case TIMESTAMP:
				case BIGDATETIME:
				case BINARY:
					entry.setJsonType(JsonDataType.STRING.name()); 
					break;
				case FIXEDDECIMAL:
					// Precision and scale are decoded from the column's full type, so these arrays
					// must line up index for index.
					int precision= columnTypes[index].getPrecision(columnFullTypes[index].intValue()); 
					int scale = columnTypes[index].getScale(columnFullTypes[index].intValue());
					// Replaces the plain type name with a form like "DECIMAL(10;2)", using a
					// semicolon between precision and scale.
					entry.setEspType("DECIMAL("+precision+";"+scale+")");
					entry.setJsonType(JsonDataType.NUMBER.name()); 
					break;
				default:
					entry.setJsonType(JsonDataType.STRING.name()); 
					break;
			}
			schemaList.add(entry);
			all += entry.toString()+", ";
		}
		
		// Every entry appends ", ", so the last comma is cut before bracketing; two columns give
		// "[a, b]". With zero columns lastIndexOf returns -1 and substring throws.
		return "["+all.substring(0,all.lastIndexOf(","))+"]" ;
	}
	
	private enum JsonDataType {
		NUMBER,
		STRING,
		BOOLEAN,
		NULL
	};
	
	public Publisher createPublisher() throws IOException {
		// Creates a publisher outside the pool; disconnect() does not reach it.
		return stream.getProject().createPublisher();					
	}
	
	/**
	 * Disconnects from all publishers (closes sockets, terminates session, etc)
	 * @throws IOException
	 */
	public void disconnect() throws IOException {
		publisherPool.disconnect();
	}
}
