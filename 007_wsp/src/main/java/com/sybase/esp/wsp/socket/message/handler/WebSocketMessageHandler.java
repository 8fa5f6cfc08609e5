package com.sybase.esp.wsp.socket.message.handler;

import org.eclipse.jetty.websocket.WebSocket;

/**
 * A WebSocketMessageHandler will handle web calls
 * made through the websocket.
 *
 */
public interface WebSocketMessageHandler {

    /**
     * Obtain the message received through the websocket 
     * and ACT on it.
     */
    public void onMessage(String json, WebSocket wsp);
    
    /**
     * Handle any socket specific stuff here.  Will be implemented
     * differently by the different handlers
     */
    public void onOpen(WebSocket wsp);
    
    /**
     * Handle any socket specific stuff here.  Will be implemented
     * differently by the different handlers
     */
    public void onClose(WebSocket wsp);

}
