/*
 * Exposes a node's remote operations by forwarding each request map to the node object held by
 * m_service. Every map-based method first stamps the map with the caller's session token, then
 * returns whatever the matching nodeX method produces. Any Exception from either step is caught
 * and turned into a failure map through handleException, so callers get a map back instead of an
 * exception. echoString is the one method that only returns its argument.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.i18n.Message;

import java.util.Map;

import org.apache.log4j.Logger;

public class NodeServiceHandler implements NodeService
{
    private static Logger LOGGER = Logger.getLogger(NodeServiceHandler.class);

    /**
     * Supplies both the client address and m_node. If it is null, the resulting
     * NullPointerException is raised inside each try block and reported as a failure map.
     */
    protected RpcService m_service;

    // the calling client's IP address serves as the session token
    private void setSessionToken(Map<String,Object> params)
    {
        // A null map skips stamping and is passed on to the node unchanged.
        if (params != null)
        {
            // put replaces any session-token value the caller already placed in the map.
            params.put("session-token", m_service.getClientIpAddress());
        }
    }
    
    @Override
    public String echoString(String stringValue)
    {
        // Never touches m_service, so it works even when no node is attached.
        return stringValue;
    }

    @Override
    public Map<String,Object> ping(
            Map<String,Object> params)
    {
        try
        {
            // Stamping must precede delegation so the node receives the token with the request.
            setSessionToken(params);
            return m_service.m_node.nodePing(params);
        }
        catch (Exception ex)
        {
            return handleException("Node.ping", ex);
        }
    }

    @Override
    public Map<String,Object> login(
            Map<String,Object> params)
    {
        try
        {
            setSessionToken(params);
            return m_service.m_node.nodeLogin(params);
        }
        catch (Exception ex)
        {
            return handleException("Node.login", ex);
        }

    }
    
    @Override
    public Map<String,Object> logout(
            Map<String,Object> params)
    {
        try
        {
            setSessionToken(params);
            return m_service.m_node.nodeLogout(params);
        }
        catch (Exception ex)
        {
            return handleException("Node.logout", ex);
        }
    }

    @Override
    public Map<String,Object> getNode(
            Map<String,Object> params)
    {
        try
        {
            setSessionToken(params);
            return m_service.m_node.nodeGetNode(params);
        }
        catch (Exception ex)
        {
            return handleException("Node.getNode", ex);
        }
    }

    @Override
    public Map<String,Object> getNodes(Map<String,Object> params)
    {
        try
        {
            setSessionToken(params);
            return m_service.m_node.nodeGetNodes(params);
        }
        catch (Exception ex)
        {
            return handleException("Node.getNodes", ex);
        }
    }
    
    @Override
    public Map<String,Object> getProperties(Map<String,Object> params)
    {
        try
        {
            setSessionToken(params);
            return m_service.m_node.nodeGetProperties(params);
        }
        catch (Exception ex)
        {
            return handleException("Node.getProperties", ex);
        }
    }
    
    @Override
    public Map<String,Object> checkRoles(Map<String,Object> params)
    {
        try
        {
            setSessionToken(params);
            return m_service.m_node.nodeCheckRoles(params);
        }
        catch (Exception ex)
        {
            return handleException("Node.checkRoles", ex);
        }
    }
    
    @Override
    public Map<String,Object> executeService(Map<String,Object> params)
    {
        try
        {
            setSessionToken(params);
            return m_service.m_node.nodeExecuteService(params);
        }
        catch (Exception ex)
        {
            return handleException("Node.executeService", ex);
        }
    }

    @Override
    public Map<String,Object> checkAuthorization(Map<String,Object> params)
    {
        try
        {
            setSessionToken(params);
            return m_service.m_node.nodeCheckAuthorization(params);
        }
        catch (Exception ex)
        {
            // This label, not the method name, is what appears in the debug log and the failure
            // reply.
            return handleException("Node.clusterCheckAuthorization", ex);
        }
    }

    /**
     * Logs the exception at debug level with the service label, then builds the reply through
     * Utils.rpcFailure. Each service method relies on this so that no exception escapes it.
     */
    public Map<String,Object> handleException(String service, Exception ex)
    {
        Message._700191.debug(LOGGER, ex, service);
        return Utils.rpcFailure(Message._705019, ex, service);
    }


}
