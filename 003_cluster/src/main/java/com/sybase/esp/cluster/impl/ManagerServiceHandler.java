/*
 * Serves the manager operations by passing each request map unchanged to the matching manager
 * method on the node held by the RPC service, and returning that method's reply as is.
 */
package com.sybase.esp.cluster.impl;

import java.util.Map;

public class ManagerServiceHandler implements ManagerService {

  /**
   * Not set in this class; it must be assigned before any forwarding method runs, since each one
   * dereferences m_service.m_node.
   */
  protected RpcService m_service;

  @Override
  public String echoString(String str) {
    // Returns its argument untouched, null included, without involving the node.
    return str;
  }

  @Override
  public String dumpHazelcast() {
    return m_service.m_node.managerDumpHazelcast();
  }

  @Override
  public Map<String, Object> heartbeatController(Map<String, Object> request) {
    // Returns null for every request and never touches m_service.
    return (null);
  }

  @Override
  public Map<String, Object> associateApplication(Map<String, Object> request) {
    return (m_service.m_node.managerAssociateApplication(request));
  }

  @Override
  public Map<String, Object> registerApplication(Map<String, Object> request) {
    return (m_service.m_node.managerRegisterApplication(request));
  }

  @Override
  public Map<String, Object> heartbeatApplication(Map<String, Object> request) {
    return (m_service.m_node.managerHeartbeatApplication(request));
  }

  @Override
  public Map<String, Object> registerSessionUsage(Map<String, Object> request) {
    return (m_service.m_node.managerRegisterSessionUsage(request));
  }

  @Override
  public Map<String, Object> resolveKeys(Map<String, Object> request) {
    return (m_service.m_node.managerResolveKeys(request));
  }

  @Override
  public Map<String, Object> isValidSession(Map<String, Object> request) {
    return (m_service.m_node.managerIsValidSession(request));
  }

  @Override
  public Map<String, Object> isAuthorized(Map<String, Object> request) {
    return (m_service.m_node.managerIsAuthorized(request));
  }

  @Override
  public Map<String, Object> decrypt(Map<String, Object> request) {
    return (m_service.m_node.managerDecrypt(request));
  }

  @Override
  public Map<String, Object> decryptText(Map<String, Object> request) {
    return (m_service.m_node.managerDecryptText(request));
  }

  @Override
  public Map<String, Object> updateKeys(Map<String, Object> request) {
    return (m_service.m_node.managerUpdateKeys(request));
  }

  @Override
  public Map<String, Object> getDataService(Map<String, Object> request) {
    return (m_service.m_node.managerGetDataService(request));
  }

}
