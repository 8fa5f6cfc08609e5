/*
 * Test service with two RPC-style methods that report "success" under rpc-status. echo marks and
 * returns the caller's own map, while getInitProps returns a copy of the service's properties.
 */
package com.sybase.esp.cluster.test;

import com.sybase.esp.cluster.plugins.servicetypes.Service;

import java.util.HashMap;
import java.util.Map;

public class UnitTestServiceType extends Service
{
	public Map<String, Object> echo(Map<String, Object> props)
	{
		props.put("rpc-status", "success");
		return props;
	}
	
	public Map<String, Object> getInitProps(Map<String, Object> props)
	{
		// Copying into a new HashMap keeps the added rpc-status entry out of the service's own
		// property map.
		Map<String,Object> retVal= new HashMap<String,Object>(getProperties());
		retVal.put("rpc-status", "success");
		return retVal;
	}
}
