package com.sybase.esp.cluster.impl;

import java.util.Map;

/**
 * Interface for the administration service.
 */
public interface AdminService {

	/**
	 * Remotely stops a node in the cluster.
	 */
	public Map<String, Object> stopNode(Map<String, Object> params);	
}
