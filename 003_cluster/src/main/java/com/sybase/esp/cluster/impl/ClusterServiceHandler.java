/*
 * Serves the cluster RPC interface on the receiving side. Each incoming call's parameter map has
 * its "session-token" entry set to the caller's IP address, taken from the shared RpcService, and
 * is then handed to the matching cluster method on m_service.m_node. The node's reply map is
 * returned unchanged. Except in ping, any exception from that sequence is caught and passed to
 * handleException, which logs it and returns a failure map, so those methods report errors as a
 * map rather than throwing. m_service must be set before use, because every method except
 * echoString reads it.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.ClusterService;
import com.sybase.esp.cluster.i18n.Message;

import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterServiceHandler implements ClusterService {

    /**
     * Shared by all instances and used only by handleException to record caught exceptions.
     */
    private static Logger LOGGER = Logger.getLogger(ClusterServiceHandler.class);

    /**
     * Supplies both the node that does the work, through its m_node field, and the current
     * caller's IP address. Nothing in this class assigns it, so the creator of the handler must
     * set it before the first call.
     */
    protected RpcService m_service;

    /**
     * Writes into the caller's map in place and replaces any "session-token" value the client sent
     * with the address reported by m_service. A null map is left alone, and the node method then
     * receives null.
     */
    private void setSessionToken(Map<String, Object> params) {

        if (params != null)
            params.put("session-token", this.m_service.getClientIpAddress());
    }

    /**
     * Answers locally without reading m_service or calling the node, returning the string it was
     * given.
     */
    @Override
    public String echoString(String message) {

        return message;
    }

    /**
     * ping has no try block, so an exception from clusterPing, or a NullPointerException when
     * m_service is unset, reaches the RPC layer instead of becoming a failure map.
     */
    @Override
    public Map<String, Object> ping(Map<String, Object> params) {

        setSessionToken(params);
        return this.m_service.m_node.clusterPing(params);

    }

    /**
     * The try block also covers setSessionToken, so a failure while reading the client address is
     * reported through handleException just like a failure inside the node. "Cluster.login" labels
     * both the log entry and the failure map.
     */
    @Override
    public Map<String, Object> login(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterLogin(params);
        } catch (Exception ex) {
            // Catching Exception converts runtime errors such as NullPointerException too; Errors
            // are not caught and still propagate.
            return handleException("Cluster.login", ex);
        }

    }

    @Override
    public Map<String, Object> logout(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterLogout(params);
        } catch (Exception ex) {
            return handleException("Cluster.logout", ex);
        }

    }

    /**
     * Same sequence as login: set the token, delegate to the node, and convert any exception. This
     * repeats for every method through checkAuthorization, with only the node method and the label
     * changing, except getNode.
     */
    @Override
    public Map<String, Object> addApplication(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterAddApplication(params);
        } catch (Exception ex) {
            return handleException("Cluster.addApplication", ex);
        }

    }

    @Override
    public Map<String, Object> removeApplication(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterRemoveApplication(params);
        } catch (Exception ex) {
            return handleException("Cluster.removeApplication", ex);
        }

    }

    @Override
    public Map<String, Object> getApplications(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterGetApplications(params);
        } catch (Exception ex) {
            return handleException("Cluster.getApplications", ex);
        }

    }

    @Override
    public Map<String, Object> startApplication(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterStartApplication(params);
        } catch (Exception ex) {
            return handleException("Cluster.startApplication", ex);
        }

    }

    @Override
    public Map<String, Object> stopApplication(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterStopApplication(params);
        } catch (Exception ex) {
            return handleException("Cluster.stopApplication", ex);
        }

    }

    @Override
    public Map<String, Object> waitForApplication(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterWaitForApplication(params);
        } catch (Exception ex) {
            return handleException("Cluster.waitForApplication", ex);
        }

    }

    @Override
    public Map<String, Object> executeService(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterExecuteService(params);
        } catch (Exception ex) {
            return handleException("Cluster.executeService", ex);
        }

    }

    @Override
    public Map<String, Object> getServiceTypes(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterGetServiceTypes(params);
        } catch (Exception ex) {
            return handleException("Cluster.getServiceTypes", ex);
        }

    }

    @Override
    public Map<String, Object> addWorkspace(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterAddWorkspace(params);
        } catch (Exception ex) {
            return handleException("Cluster.addWorkspace", ex);
        }

    }

    @Override
    public Map<String, Object> removeWorkspace(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterRemoveWorkspace(params);
        } catch (Exception ex) {
            return handleException("Cluster.removeWorkspace", ex);
        }

    }

    @Override
    public Map<String, Object> getWorkspaces(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterGetWorkspaces(params);
        } catch (Exception ex) {
            return handleException("Cluster.getWorkspaces", ex);
        }

    }

    @Override
    public Map<String, Object> getControllers(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterGetControllers(params);
        } catch (Exception ex) {
            return handleException("Cluster.getControllers", ex);
        }

    }

    @Override
    public Map<String, Object> getManagers(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterGetManagers(params);
        } catch (Exception ex) {
            return handleException("Cluster.getManagers", ex);
        }

    }

    @Override
    public Map<String, Object> getServiceProviders(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterGetServiceProviders(params);
        } catch (Exception ex) {
            return handleException("Cluster.getServiceProviders", ex);
        }

    }

    @Override
    public Map<String, Object> getNodes(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterGetNodes(params);
        } catch (Exception ex) {
            return handleException("Cluster.getNodes", ex);
        }

    }

    /**
     * Has no node method of its own; it reuses clusterGetNodes, the call behind getNodes, with
     * this node's own name added to the request.
     */
    @Override
    public Map<String, Object> getNode(Map<String, Object> params) {

        try {
            setSessionToken(params);
            // Overwrites any "node-name" the caller supplied. Unlike setSessionToken, this put has
            // no null check, so a null map throws NullPointerException, which the catch turns into
            // a failure map labelled "Cluster.getNode".
            params.put("node-name", this.m_service.m_node.getNodeName());
            return this.m_service.m_node.clusterGetNodes(params);
        } catch (Exception ex) {
            return handleException("Cluster.getNode", ex);
        }

    }

    @Override
    public Map<String, Object> resolveKeys(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterResolveKeys(params);
        } catch (Exception ex) {
            return handleException("Cluster.resolveKeys", ex);
        }

    }

    @Override
    public Map<String, Object> getApplicationTypes(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterGetApplicationTypes(params);
        } catch (Exception ex) {
            return handleException("Cluster.getApplicationTypes", ex);
        }

    }

    @Override
    public Map<String, Object> deployRsaPublicKey(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterDeployRsaPublicKey(args);
        } catch (Exception e) {
            return handleException("Cluster.deployRsaPublicKey", e);
        }

    }

    @Override
    public Map<String, Object> getPublicKey(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterGetPublicKey(args);
        } catch (Exception e) {
            return handleException("Cluster.getPublicKey", e);
        }

    }

    @Override
    public Map<String, Object> encrypt(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterEncrypt(args);
        } catch (Exception e) {
            return handleException("Cluster.encrypt", e);
        }

    }

    @Override
    public Map<String, Object> encryptText(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterEncryptText(args);
        } catch (Exception e) {
            return handleException("Cluster.encryptText", e);
        }

    }

    @Override
    public Map<String, Object> checkRoles(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterCheckRoles(params);
        } catch (Exception e) {
            return handleException("Cluster.checkRoles", e);
        }

    }

    @Override
    public Map<String, Object> addDataService(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterAddDataService(args);
        } catch (Exception e) {
            return handleException("Cluster.addDataService", e);
        }

    }

    @Override
    public Map<String, Object> removeDataService(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterRemoveDataService(args);
        } catch (Exception e) {
            return handleException("Cluster.removeDataService", e);
        }

    }

    @Override
    public Map<String, Object> getDataServices(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterGetDataServices(args);
        } catch (Exception e) {
            return handleException("Cluster.getDataServices", e);
        }

    }

    @Override
    public Map<String, Object> updateDataService(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterUpdateDataService(args);
        } catch (Exception e) {
            return handleException("Cluster.updateDataService", e);
        }

    }

    /**
     * From here to the end, each label uses the node method's name, for example
     * "Cluster.clusterGrantPolicy", so log searches for these operations need that form rather
     * than the interface name.
     */
    @Override
    public Map<String, Object> grantPolicy(Map<String, Object> args) {

        try {

            setSessionToken(args);
            return this.m_service.m_node.clusterGrantPolicy(args);
        } catch (Exception e) {
            return handleException("Cluster.clusterGrantPolicy", e);
        }

    }

    @Override
    public Map<String, Object> revokePolicy(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterRevokePolicy(args);
        } catch (Exception e) {
            return handleException("Cluster.clusterRevokePolicy", e);
        }

    }

    @Override
    public Map<String, Object> getPolicies(Map<String, Object> args) {

        try {

            setSessionToken(args);
            return this.m_service.m_node.clusterGetPolicies(args);
        } catch (Exception e) {
            return handleException("Cluster.clusterGetPolicies", e);
        }

    }

    @Override
    public Map<String, Object> addRole(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterAddRole(args);
        } catch (Exception e) {

            return handleException("Cluster.clusterAddRole", e);
        }
    }

    @Override
    public Map<String, Object> removeRole(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterRemoveRole(args);
        } catch (Exception e) {

            return handleException("Cluster.clusterRemoveRole", e);
        }
    }

    @Override
    public Map<String, Object> getRoles(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterGetRoles(args);
        } catch (Exception e) {

            return handleException("Cluster.clusterGetRoles", e);
        }
    }

    @Override
    public Map<String, Object> getUsers(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterGetUsers(args);
        } catch (Exception e) {

            return handleException("Cluster.clusterGetUsers", e);
        }
    }

    @Override
    public Map<String, Object> readConfig(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterReadConfig(args);
        } catch (Exception e) {

            return handleException("Cluster.clusterReadConfig", e);
        }
    }

    @Override
    public Map<String, Object> writeConfig(Map<String, Object> args) {

        try {
            setSessionToken(args);
            return this.m_service.m_node.clusterWriteConfig(args);
        } catch (Exception e) {

            return handleException("Cluster.clusterWriteConfig", e);
        }
    }

    @Override
    public Map<String, Object> checkAuthorization(Map<String, Object> params) {

        try {
            setSessionToken(params);
            return this.m_service.m_node.clusterCheckAuthorization(params);
        } catch (Exception e) {
            return handleException("Cluster.clusterCheckAuthorization", e);
        }

    }

    /**
     * Logs ex and the operation name through message _700187 at debug level, so the entry appears
     * only when debug output is enabled for this logger. It then returns the failure map that
     * Utils.rpcFailure builds from message _705017, the same exception and name. The client uses
     * _705018 for XmlRpcException, so the message code shows whether a failure map came from this
     * handler or from the XML-RPC client.
     */
    public Map<String, Object> handleException(String name, Exception ex) {

        Message._700187.debug(LOGGER, ex, name);

        return Utils.rpcFailure(Message._705017, ex, name);
    }

}
