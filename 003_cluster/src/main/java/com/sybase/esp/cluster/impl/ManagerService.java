/*
 * Declares the manager operations a node serves remotely: an echo, a cache dump, controller and
 * application heartbeats, application registration and session usage, and key, session,
 * authorization and decryption services. Apart from the two string methods, each takes and returns
 * a loosely typed name-to-value map, so request and reply fields are agreed by key rather than by
 * type.
 */
package com.sybase.esp.cluster.impl;

import java.util.Map;

public interface ManagerService {

  // Echo request.
  public String echoString(String str);

  // Dump hazelcast
  public String dumpHazelcast();

  // Controller manager heartbeats.
  public Map<String, Object> heartbeatController(Map<String, Object> request);

  // Application management.
  public Map<String, Object> associateApplication(Map<String, Object> request);

  public Map<String, Object> registerApplication(Map<String, Object> request);

  public Map<String, Object> heartbeatApplication(Map<String, Object> request);

  public Map<String, Object> registerSessionUsage(Map<String, Object> request);

  // Verification services.
  public Map<String, Object> resolveKeys(Map<String, Object> request);

  public Map<String, Object> isValidSession(Map<String, Object> request);

  public Map<String, Object> isAuthorized(Map<String, Object> request);

  public Map<String, Object> decrypt(Map<String, Object> request);

  public Map<String, Object> decryptText(Map<String, Object> request);

  public Map<String, Object> updateKeys(Map<String, Object> request);

  /**
   * Also listed in ManagerMethod, which gives it the RPC name Manager.getDataService.
   */
  public Map<String, Object> getDataService(Map<String, Object> request);

}
