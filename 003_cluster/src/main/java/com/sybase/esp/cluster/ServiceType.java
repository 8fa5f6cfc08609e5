package com.sybase.esp.cluster;

import java.util.Map;

/**
 * Service Type is the root interface to all service types in a Cluster container.
 * The default implementation is an RPC pattern.
 */
public interface ServiceType {
	/**
	 * Initialize the service type based on the provided parameters.  
	 * This initialization returns true if successful, false otherwise.
	 * 
	 * @param context service-specific context
	 * @param parameters service-specific context parameters
	 * @return true iff successfully started the service.
	 */
	boolean initialize( Map<String,Object> parameters, Services context);
	
	/**
	 * Execute RPC-type Service
	 * @param methodName Method-type supported by the service type
	 * @param parameters method-specific parameters
	 * @return response from the operation
	 */
	Map<String,Object> execute(String methodName, Map<String,Object> parameters) throws Exception;
}
