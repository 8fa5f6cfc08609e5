/*
 * Declares the remote node operations: ping, login and logout, node and property lookups, a role
 * check, and service execution with an authorization check. Except for echoString, each takes and
 * returns a name-to-value map.
 */
package com.sybase.esp.cluster.impl;

import java.util.Map;

public interface NodeService {
	
  //Echo
  public String echoString(String str);
	  
  // Node Component
  public Map<String, Object> ping(Map<String, Object> request);
  public Map<String, Object> login(Map<String, Object> request);
  public Map<String, Object> logout(Map<String, Object> request);
  public Map<String, Object> getNode(Map<String, Object> request);
  public Map<String, Object> getNodes(Map<String, Object> request);
  public Map<String, Object> getProperties(Map<String, Object> request);  
  
  // Manager Component
  public Map<String, Object> checkRoles(Map<String, Object> request);
  
  // Controller Component
  public Map<String, Object> executeService(Map<String, Object> request);
  public Map<String, Object> checkAuthorization(Map<String, Object> request);
}
