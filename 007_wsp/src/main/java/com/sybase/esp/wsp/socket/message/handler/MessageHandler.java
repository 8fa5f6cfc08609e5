package com.sybase.esp.wsp.socket.message.handler;

import com.sybase.esp.wsp.socket.ESPWebSocket;
import com.sybase.esp.wsp.socket.message.HelloMessage;
import com.sybase.esp.wsp.socket.message.SubscribeMessage;
import com.sybase.esp.wsp.socket.message.UnsubscribeMessage;

/**
 * A class that assumes the responsibility for handling
 * messages from the WebSocket.
 *
 */
public interface MessageHandler extends WebSocketMessageHandler, ESPMessageHandler{

    /**
     * Provide the message handler the opportunity to return a welcome message to
     * the socket connection.
     * 
     */
    public HelloMessage onWelcome(ESPWebSocket wsp);
    
    /**
     * Handle inbound subscription requests, from the web, over the WebSocket.
     * @param subMessage Details the subscription message.
     */
    public void onSubscribe(SubscribeMessage subMessage, ESPWebSocket socket) throws Exception;
    
    /**
     * Handle inbound un-subscription requests, from the web, over the WebSocket.
     * @param unsubMessage Details the unsubscribe request message.
     * @param socket 
     */
    public void onUnsubscribe(UnsubscribeMessage unsubMessage, ESPWebSocket socket);
}
