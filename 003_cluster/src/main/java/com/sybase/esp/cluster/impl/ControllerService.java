/*
 * The calls a remote peer can make on the controller: an echo, and starting or stopping an
 * application described by a map.
 */
package com.sybase.esp.cluster.impl;

import java.util.Map;

/**
 * Controller RPC service interface.
 */

public interface ControllerService
{
    String echoString(String string);

    Map<String, Object> startApplication(Map<String, Object> appInfo);

    Map<String, Object> stopApplication(Map<String, Object> appInfo);
}
