/*
 * Base of the socket-level messages. It holds a SocketMessageType, and toString returns only the
 * class name.
 */
package com.sybase.esp.wsp.socket.message;

import com.google.gson.GsonBuilder;

public abstract class SocketMessage {

	protected SocketMessageType messageType;

	protected SocketMessage() {
		super();
		new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().setPrettyPrinting().create();
	}

	public String toString() {
		return this.getClass().getName();

	}

}
