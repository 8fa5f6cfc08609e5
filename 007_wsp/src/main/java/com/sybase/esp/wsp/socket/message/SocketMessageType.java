/*
 * Kinds of socket-level message used by the SocketMessage subclasses.
 */
package com.sybase.esp.wsp.socket.message;

public enum SocketMessageType {

	HELLO, GOODBYE, SUBSCRIBE, UNSUBSCRIBE, PUBLISH, EVENT, CALL, CALL_RESULT, CALL_ERROR

}
