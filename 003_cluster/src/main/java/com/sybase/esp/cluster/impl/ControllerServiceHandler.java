/*
 * Serves the controller RPC calls. The echo argument is returned unchanged, and start and stop
 * requests go to the node reached through m_service, which must be set before any call.
 */
package com.sybase.esp.cluster.impl;

import java.util.Map;

public class ControllerServiceHandler implements ControllerService
{
    protected RpcService m_service;

    @Override
    public String echoString(String string)
    {
        return string;
    }

    @Override
    public Map<String, Object> startApplication(Map<String, Object> appInfo)
    {
        return m_service.m_node.controllerStartApplication(appInfo);
    }

    @Override
    public Map<String, Object> stopApplication(Map<String, Object> appInfo)
    {
        return m_service.m_node.controllerStopApplication(appInfo);
    }
}
