/*
 * Application message of type SUBSCRIBE, read by WindowEventSubscriber. Its topic and
 * authorization header select the stream and credentials, subscribeOptions feeds the subscriber
 * builder, and sql is used when the topic names no stream.
 */
package com.sybase.esp.wsp.socket.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sybase.esp.wsp.socket.message.formatter.Constants;

import java.util.HashMap;
import java.util.Map;

public class SubscribeMessage extends ApplicationMessage {

	@Expose
	@SerializedName("topic")
	public String espUri;

	@Expose
	@SerializedName("authorization")
    public String authorization;

	@Expose
	@SerializedName("subscribeOptions")
	public Map<String, String> subscribeOptions;

	@Expose
	@SerializedName("sql")
	public String sql;

	public SubscribeMessage() {
		messageType = Constants.MessageType.SUBSCRIBE;
		// Starts empty, so a subscriber built from it applies no optional settings.
		subscribeOptions = new HashMap<String, String>(); // Map<SubscriberOptionName, Value>
	}

	public static void main(String[] args) {
		SubscribeMessage subscribeMsg = new SubscribeMessage();
		subscribeMsg.espUri = "/w1/p1/is1";
		String json = subscribeMsg.toString();
		System.out.println(json);
	}
}
