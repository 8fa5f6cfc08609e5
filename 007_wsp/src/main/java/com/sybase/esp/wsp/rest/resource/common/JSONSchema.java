/*
 * Holds one column's name, ESP type, JSON type and key flag, and renders them as a small JSON
 * object for stream schema output.
 */
package com.sybase.esp.wsp.rest.resource.common;

/**
 * This POJO represents a field in the json schema
 * 
 * @see StreamConnection - getJSONSchema()
 */
public class JSONSchema {
	private String _name;
	private String _espType;
	private String _jsonType;
	private boolean _key;
	
	public void setName(String name) { 
		_name = name;
	}

	public String getName() {
		return _name;
	}
	
	public void setEspType(String espType) {
		_espType = espType;
	}
	
	public String getEspType() {
		return _espType;
	}

	public void setJsonType(String jsonType) {
		_jsonType = jsonType;
	}
	
	public String getJsonType() {
		return _jsonType;
	}

	public void setKey(boolean key) {
		_key = key;
	}

	public boolean getKey() {
		return _key;
	}
	
	/**
	 * Builds the object by plain concatenation without escaping. For example, name "id", esptype
	 * "integer", jsontype "number" and key true give {"name": "id","esptype":
	 * "integer","jsontype": "number","key": true}. An unset string field prints as "null" inside
	 * quotes.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\"name\": \"").append(_name).append("\",");
		builder.append("\"esptype\": \"").append(_espType).append("\",");
		builder.append("\"jsontype\": \"").append(_jsonType).append("\",");
		builder.append("\"key\": ").append(_key);
		
		String json = builder.toString();
		return "{" + json + "}";
	}
}
