package com.sybase.esp.wsp.socket.message.handler;

/**
 * Handles ESP events.
 */
public interface ESPMessageHandler
{
    /**
     * Provide the json formatted message to 
     * the handler
     * 
     */
    public void onEvent(String json);
}
