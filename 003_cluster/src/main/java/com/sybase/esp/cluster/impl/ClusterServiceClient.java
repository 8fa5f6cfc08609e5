/*
 * Acts as the client-side proxy for the cluster RPC interface. Each interface method except
 * echoString forwards its parameter map to an XML-RPC method with a "Cluster." prefix and returns
 * the map the server sends back. Most remote names match the Java name; getPolicies maps to
 * Cluster.getPoliciesGrants. initialize must return true before any remote call, because it
 * creates the single XmlRpcClient that all calls share. An XmlRpcException is not thrown to
 * callers but turned into a failure map by Utils.rpcFailure, so callers inspect the returned map.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.ClusterService;
import com.sybase.esp.cluster.i18n.Message;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * The implementation for the remote cluster client.
 */
public class ClusterServiceClient implements ClusterService {

    /**
     * Shared by every remote call. It is null until initialize succeeds, and each later successful
     * initialize replaces it; calling a remote method while it is null throws NullPointerException
     * from execute.
     */
    protected XmlRpcClient m_client;

    /**
     * Builds the endpoint by appending "/xmlrpc" to baseUrl, so a base of "B" becomes "B/xmlrpc".
     * When that string is not a valid URL it returns false before touching m_client, so any client
     * created earlier stays in place.
     */
    protected boolean initialize(String baseUrl) {

        URL url = null;
        try {
            url = new URL(baseUrl + "/xmlrpc");
        } catch (MalformedURLException e) {

            return false;
        }

        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(url);
        // With extensions off, the client sends only standard XML-RPC types, so parameter maps
        // must hold values that plain XML-RPC can encode.
        config.setEnabledForExtensions(false);
        // Both timeouts are in milliseconds: 60 * 1000 = 60000, one minute to connect and one
        // minute to wait for a reply.
        config.setConnectionTimeout(60 * 1000);
        config.setReplyTimeout(60 * 1000);

        // A fresh client is created on each successful initialize, and the config is attached so
        // every later execute uses this URL and these timeouts.
        this.m_client = new XmlRpcClient();
        this.m_client.setConfig(config);

        return true;

    }

    /**
     * Sends params as the single positional argument of the remote method by wrapping it in a
     * one-element Vector, then casts the reply to a map. A reply that is not a Map throws
     * ClassCastException, which is not caught here. Only XmlRpcException is handled: its stack
     * trace is printed, and the failure map that Utils.rpcFailure builds from message _705018, the
     * exception and the method name is returned in place of a reply.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> execute(String name, Map<String, Object> params) {

        Vector<Object> list = new Vector<Object>();
        list.add(params);

        try {
            return (Map<String, Object>) this.m_client.execute(name, list);
        } catch (XmlRpcException e) {
            e.printStackTrace();
            return Utils.rpcFailure(Message._705018, e, name);
        }

    }

    @Override
    public String echoString(String message) {

        return null;
    }

    @Override
    public Map<String, Object> ping(Map<String, Object> params) {

        // Every wrapper below has this shape. The caller's map goes over unchanged, and the caller
        // gets back whatever execute returns, either the server's reply or the failure map.
        return execute("Cluster.ping", params);
    }

    @Override
    public Map<String, Object> login(Map<String, Object> params) {

        return execute("Cluster.login", params);
    }

    @Override
    public Map<String, Object> logout(Map<String, Object> params) {

        return execute("Cluster.logout", params);
    }

    @Override
    public Map<String, Object> addApplication(Map<String, Object> params) {

        return execute("Cluster.addApplication", params);
    }

    @Override
    public Map<String, Object> removeApplication(Map<String, Object> params) {

        return execute("Cluster.removeApplication", params);
    }

    @Override
    public Map<String, Object> getApplications(Map<String, Object> params) {

        return execute("Cluster.getApplications", params);
    }

    @Override
    public Map<String, Object> startApplication(Map<String, Object> params) {

        return execute("Cluster.startApplication", params);
    }

    @Override
    public Map<String, Object> stopApplication(Map<String, Object> params) {

        return execute("Cluster.stopApplication", params);
    }

    @Override
    public Map<String, Object> waitForApplication(Map<String, Object> params) {

        return execute("Cluster.waitForApplication", params);
    }

    @Override
    public Map<String, Object> executeService(Map<String, Object> params) {

        return execute("Cluster.executeService", params);
    }

    @Override
    public Map<String, Object> getServiceTypes(Map<String, Object> params) {

        return execute("Cluster.getServiceTypes", params);
    }

    @Override
    public Map<String, Object> addWorkspace(Map<String, Object> params) {

        return execute("Cluster.addWorkspace", params);
    }

    @Override
    public Map<String, Object> removeWorkspace(Map<String, Object> params) {

        return execute("Cluster.removeWorkspace", params);
    }

    @Override
    public Map<String, Object> getWorkspaces(Map<String, Object> params) {

        return execute("Cluster.getWorkspaces", params);
    }

    @Override
    public Map<String, Object> getControllers(Map<String, Object> params) {

        return execute("Cluster.getControllers", params);
    }

    @Override
    public Map<String, Object> getManagers(Map<String, Object> params) {

        return execute("Cluster.getManagers", params);
    }

    @Override
    public Map<String, Object> getServiceProviders(Map<String, Object> params) {

        return execute("Cluster.getServiceProviders", params);
    }

    @Override
    public Map<String, Object> getNodes(Map<String, Object> params) {

        return execute("Cluster.getNodes", params);
    }

    @Override
    public Map<String, Object> getNode(Map<String, Object> params) {

        return execute("Cluster.getNode", params);
    }

    @Override
    public Map<String, Object> resolveKeys(Map<String, Object> params) {

        return execute("Cluster.resolveKeys", params);
    }

    @Override
    public Map<String, Object> getApplicationTypes(Map<String, Object> params) {

        return execute("Cluster.getApplicationTypes", params);

    }

    @Override
    public Map<String, Object> deployRsaPublicKey(Map<String, Object> params) {

        return execute("Cluster.deployRsaPublicKey", params);

    }

    @Override
    public Map<String, Object> getPublicKey(Map<String, Object> params) {

        return execute("Cluster.getPublicKey", params);
    }

    @Override
    public Map<String, Object> encrypt(Map<String, Object> params) {

        return execute("Cluster.encrypt", params);
    }

    @Override
    public Map<String, Object> encryptText(Map<String, Object> params) {

        return execute("Cluster.encryptText", params);
    }

    @Override
    public Map<String, Object> checkRoles(Map<String, Object> params) {

        return execute("Cluster.checkRoles", params);
    }

    @Override
    public Map<String, Object> addDataService(Map<String, Object> params) {

        return execute("Cluster.addDataService", params);
    }

    @Override
    public Map<String, Object> removeDataService(Map<String, Object> params) {

        return execute("Cluster.removeDataService", params);
    }

    @Override
    public Map<String, Object> getDataServices(Map<String, Object> params) {

        return execute("Cluster.getDataServices", params);
    }

    @Override
    public Map<String, Object> updateDataService(Map<String, Object> params) {

        return execute("Cluster.updateDataService", params);
    }

    @Override
    public Map<String, Object> grantPolicy(Map<String, Object> params) {

        return execute("Cluster.grantPolicy", params);
    }

    @Override
    public Map<String, Object> revokePolicy(Map<String, Object> params) {

        return execute("Cluster.revokePolicy", params);
    }

    @Override
    public Map<String, Object> getPolicies(Map<String, Object> params) {

        // The remote method name differs from the interface name here, so a server-side change to
        // Cluster.getPoliciesGrants affects this call.
        return execute("Cluster.getPoliciesGrants", params);
    }

    @Override
    public Map<String, Object> addRole(Map<String, Object> params) {

        return execute("Cluster.addRole", params);
    }

    @Override
    public Map<String, Object> removeRole(Map<String, Object> params) {

        return execute("Cluster.removeRole", params);
    }

    @Override
    public Map<String, Object> getRoles(Map<String, Object> params) {

        return execute("Cluster.getRoles", params);
    }

    @Override
    public Map<String, Object> getUsers(Map<String, Object> params) {

        return execute("Cluster.getUsers", params);
    }

    @Override
    public Map<String, Object> readConfig(Map<String, Object> params) {

        return execute("Cluster.readConfig", params);
    }

    @Override
    public Map<String, Object> writeConfig(Map<String, Object> params) {

        return execute("Cluster.writeConfig", params);
    }

    @Override
    public Map<String, Object> checkAuthorization(Map<String, Object> params) {

        return execute("Cluster.checkAuthorization", params);
    }

}
