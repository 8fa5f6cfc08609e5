/*
 * A Jetty WebSocket whose open and close callbacks do nothing.
 */
package com.sybase.esp.wsp.socket;

import org.eclipse.jetty.websocket.WebSocket;

public class WebSocketProvider implements WebSocket
{
  public void onOpen(Connection connection) {}
  public void onClose(int closeCode, String message) {}
}
