/*
 * Adds a discovery flag and a list of parameter descriptions to adapter type information. It is
 * built either empty or from a map whose "params" entry is an array of per-parameter maps, each
 * turned into an AdapterParamImpl.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.adapter.AdapterInfo;
import com.sybase.esp.sdk.adapter.AdapterParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterInfoImpl extends AdapterTypeInfoImpl implements AdapterInfo {

	private List<AdapterParam> _params;
	private boolean _canDiscover;

	public AdapterInfoImpl() {
		_params = new ArrayList<AdapterParam>();
	}

	public AdapterInfoImpl(Map<String,Object> map) {

		super(map);

		Boolean canDiscover = (Boolean)map.get("canDiscover");
		// A missing "canDiscover" entry means false.
		_canDiscover = (canDiscover == null)? Boolean.FALSE : canDiscover;

		_params = new ArrayList<AdapterParam>();
		// No "params" entry leaves the list empty. An AdapterParamImpl that rejects one entry
		// aborts the whole construction.
		Object[] paramInfoAry = (Object[])map.get("params");
		if (paramInfoAry != null) {
			for (Object o : paramInfoAry) {
				AdapterParamImpl adapterParam = new AdapterParamImpl((Map<String,Object>)o);
				_params.add(adapterParam);
			}
		}
	}

	@Override
	public List<AdapterParam> getParameters() {
		// Returns the held list itself, so changes made by the caller show up in this object.
		return _params;
	}

	void setParameters(List<AdapterParam> params) {
		// Replaces the list; later addParameter calls append to the one passed in here.
		_params = params;
	}

	void addParameter(AdapterParam param) {
		_params.add(param);
	}

	@Override
	public boolean canDiscover() {
		return _canDiscover;
	}

}
