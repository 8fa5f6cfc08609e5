/*
 * Calls a remote node's operations over XML-RPC. initialize must succeed first: it points a client
 * at the given base URL with /xmlrpc appended. Each interface method then sends its request map as
 * the single parameter of a "Node."-prefixed call and returns the reply map. An XmlRpcException is
 * turned into a failure map by Utils.rpcFailure rather than thrown, so callers check the returned
 * map.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.i18n.Message;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class NodeServiceClient implements NodeService {

  protected XmlRpcClient m_client;

  protected boolean initialize(String url) {

    URL serverUrl;

    try {
      // The suffix is appended verbatim, so a base ending in "/" yields "//xmlrpc".
      serverUrl = new URL(url + "/xmlrpc");
    } catch (MalformedURLException ex) {
      // A malformed URL just returns false and leaves m_client as it was, which is null if it was
      // never initialized.
      return false;
    }

    XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();

    config.setServerURL(serverUrl);
    // With extensions off, request maps are limited to standard XML-RPC value types.
    config.setEnabledForExtensions(false);
    // Both the connection wait and the reply wait are capped at 60000 ms.
    config.setConnectionTimeout(60000);
    config.setReplyTimeout(60000);

    m_client = new XmlRpcClient();
    m_client.setConfig(config);

    return true;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> execute(String service, Map<String, Object> args) {

    Map<String, Object> rval;

    Vector params = new Vector();
    params.add(args);

    try {
      // The cast is unchecked; a reply that is not a map throws ClassCastException here instead of
      // producing a failure map.
      rval = (Map<String, Object>) m_client.execute(service, params);
    } catch (XmlRpcException ex) {
      return (Utils.rpcFailure(Message._705029, ex, service));
    }

    return (rval);
  }

  @Override
  public String echoString(String str) {
    // Never sent to the remote node; always returns null.
    return null;
  }

  @Override
  public Map<String, Object> ping(Map<String, Object> request) {
    return (execute("Node.ping", request));
  }

  @Override
  public Map<String, Object> login(Map<String, Object> request) {
    return (execute("Node.login", request));
  }

  @Override
  public Map<String, Object> logout(Map<String, Object> request) {
    return (execute("Node.logout", request));
  }

  @Override
  public Map<String, Object> getNode(Map<String, Object> request) {
    return (execute("Node.getNode", request));
  }

  @Override
  public Map<String, Object> getNodes(Map<String, Object> request) {
    return (execute("Node.getNodes", request));
  }

  @Override
  public Map<String, Object> getProperties(Map<String, Object> request) {
    return (execute("Node.getProperties", request));
  }

  @Override
  public Map<String, Object> checkRoles(Map<String, Object> request) {
    return (execute("Node.checkRoles", request));
  }

  @Override
  public Map<String, Object> executeService(Map<String, Object> request) {
    return (execute("Node.executeService", request));
  }

  @Override
  public Map<String, Object> checkAuthorization(Map<String, Object> request) {
    return (execute("Node.checkAuthorization", request));
  }

}
