/*
 * Nests two one-method callback interfaces: close with a code and reason, and open.
 */
package com.sybase.esp.cluster.websocket;

public interface WebSocketEventHandler
{
    public interface OnClose
    {
        public void onClose(int code, String reason);
    }

    public interface OnOpen
    {
        public void onOpen();
    }
}
