/*
 * Common base for socket and event handlers, supplying a package-visible logger.
 */
package com.sybase.esp.wsp.socket.message.handler;

import org.apache.log4j.Logger;

public abstract class AbtMessageHandler implements ESPMessageHandler, WebSocketMessageHandler
{
    final Logger logger = Logger.getLogger("AbdMessageHandler");    
}
