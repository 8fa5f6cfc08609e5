/*
 * Describes one adapter parameter. It is either filled through package-private setters after the
 * no-arg constructor, or parsed from a map in which name, type and use are mandatory and the
 * optional text fields default to empty strings.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.adapter.AdapterParam;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class AdapterParamImpl implements AdapterParam {

	private String _name;
	private ParamType _type;
	private String _default;
	private String _label;
	private String _desc;
	private ParamUse _use;
	private boolean _encrypted;
	private Map<String,String> _values;
	private String _discoveryOf;

	public AdapterParamImpl() {
		// A TreeMap keeps choice values ordered by key for objects built this way.
		_values = new TreeMap<String,String>();
	}

	public AdapterParamImpl(Map<String,Object> map) {
		// name, type and use are required
		String name = StringUtils.trimToNull((String)map.get("id"));
		String type = StringUtils.trimToNull((String)map.get("type"));
		String use  = StringUtils.trimToNull((String)map.get("use"));

		if (name == null)
			throw new IllegalArgumentException("adapter param name must not be null");
		if (type == null)
			throw new IllegalArgumentException("adapter param type must not be null");
		if (use == null)
			throw new IllegalArgumentException("adapter param use must not be null");

		setName(name);
		setType(type);
		setUse(use);
		// trimToEmpty makes absent optional entries "" rather than null. The description is read
		// from the "descr" key.
		setLabel(StringUtils.trimToEmpty((String)map.get("label")));
		setDescription(StringUtils.trimToEmpty((String)map.get("descr")));
		setDefault(StringUtils.trimToEmpty((String)map.get("default")));
		// Reads the discovery target from its own "discoveryOf" key.
		setDiscoveryOf(StringUtils.trimToEmpty((String)map.get("discoveryOf")));
		Boolean encrypted = (Boolean)map.get("encrypted");
		// A missing "encrypted" entry means not encrypted.
		setEncrypted(encrypted == null ? Boolean.FALSE : encrypted);
		// Takes the map from the input as it is, not wrapped in a TreeMap, so its order is the
		// source's; it is null when "values" is absent.
		_values = (Map<String,String>)map.get("values");
	}

	@Override
	public String getName() {
		return _name;
	}

	void setName(String name) {
		_name = name;
	}

	@Override
	public ParamUse getUse() {
		return _use;
	}

	void setUse(ParamUse use) {
		_use = use;
	}
	
	/**
	 * The String overloads of setUse and setType convert text to the typed value; the typed
	 * overloads store directly.
	 */
	void setUse(String use) {
		_use = ParamUse.valueOf(use);
	}

	@Override
	public boolean isEncrypted() {
		return _encrypted;
	}

	void setEncrypted(boolean encrypted) {
		_encrypted = encrypted;
	}

	@Override
	public ParamType getType() {
		return _type;
	}

	void setType(ParamType type) {
		_type = type;
	}
	
	void setType(String type) {
		_type = ParamType.fromString(type);
	}

	@Override
	public String getDefault() {
		return _default;
	}

	void setDefault(String defalt) {
		_default = defalt;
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
		return _desc;
	}

	void setDescription(String desc) {
		_desc = desc;
	}

	@Override
	public Map<String,String> getChoiceValues() {
		return _values;
	}

	void setChoiceValues(Map<String,String> values) {
		_values = values;
	}

	void addChoiceValue(String key, String label) {
		// Adds to whatever map _values currently holds, including one supplied through
		// setChoiceValues or the map constructor.
		_values.put(key,label);
	}

	@Override
	public String getDiscoveryOf() {
		return _discoveryOf;
	}

	void setDiscoveryOf(String discoveryOf) {
		_discoveryOf = discoveryOf;
	}
}
