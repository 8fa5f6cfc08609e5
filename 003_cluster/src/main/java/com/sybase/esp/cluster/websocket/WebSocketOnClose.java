/*
 * Callback interface receiving a WebSocket context, a numeric close code and a reason string.
 */
package com.sybase.esp.cluster.websocket;

public interface WebSocketOnClose 
{
	void onClose(WebSocketContext context, int code, String reason);
}
