/*
 * Application message of type HELLO whose exposed field is the session id, serialised as
 * "sessionId".
 */
package com.sybase.esp.wsp.socket.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sybase.esp.wsp.socket.message.formatter.Constants;

public class HelloMessage extends ApplicationMessage {
	
	@Expose
    @SerializedName("sessionId")
	public String socketId;

	@Expose
	@SerializedName("C_HELLO_DETAILS")
	public static final String C_HELLO_DETAILS = "SAP Sybase ESP WebSocket Service Provider";

	public HelloMessage()
	{
		messageType = Constants.MessageType.HELLO;
	}
}
