/*
 * Socket-level HELLO message that holds the socket id as a public field.
 */
package com.sybase.esp.wsp.socket.message;

public class SocketHelloMessage extends SocketMessage {

	public String socketId;

	public static final String C_HELLO_DETAILS = "SAP Sybase ESP WebSocket Provider";

	public SocketHelloMessage() {
		super();
		messageType = SocketMessageType.HELLO;
	}
}
