/*
 * Holds an adapter type's name, label, description, type and connection-required flag. They are
 * set by the four-argument constructor, by package-private setters, or parsed from a map in which
 * "id" and "type" are required.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.adapter.AdapterTypeInfo;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AdapterTypeInfoImpl implements AdapterTypeInfo {

	private String _name;
	private String _label;
	private String _description;
	private Type _type;
	/**
	 * Stays false unless the map constructor finds a "connRequired" entry or the setter is called;
	 * the other two constructors leave it false.
	 */
	private boolean _connRequired = false;


	public AdapterTypeInfoImpl() {
	}

	public AdapterTypeInfoImpl(String name, String label, String description, Type type) {
		_name = name;
		_label = label;
		_description = description;
		_type = type;
	}

	public AdapterTypeInfoImpl(Map<String,Object> map) {

		// id and type are required
		String id = StringUtils.trimToNull((String)map.get("id"));
		String type = StringUtils.trimToNull((String)map.get("type"));

		if (id==null)
			throw new IllegalArgumentException("adapter name must not be null");
		if (type==null)
			throw new IllegalArgumentException("adapter type must not be null");

		setName(id);
		setType(type);
		setLabel(StringUtils.trimToEmpty((String)map.get("label")));
		// Reads the description from "desc", whereas the parameter class uses "descr".
		setDescription(StringUtils.trimToEmpty((String)map.get("desc")));
		Boolean connRequired = (Boolean)map.get("connRequired");
		// Only a present entry overrides the false default.
		if (connRequired != null)
			setConnRequiredForCapabilities(connRequired);

	}

	@Override
	public String getName() {
		return _name;
	}

	void setName(String name) {
		_name = name;
	}

	@Override
	public Type getType() {
		return _type;
	}

	void setType(Type type) {
		_type = type;
	}

	void setType(String type) {
		_type = Type.valueOf(type);
	}

	@Override
	public String getLabel() {
		return _label;
	}

	void setLabel(String label) {
		_label = label;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	void setDescription(String description) {
		_description = description;
	}

	@Override
	public boolean isConnRequiredForCapabilities() {
		return _connRequired;
	}

	void setConnRequiredForCapabilities(boolean value) {
		_connRequired = value;
	}

}
