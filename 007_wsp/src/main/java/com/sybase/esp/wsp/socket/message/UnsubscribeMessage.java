/*
 * Application message of type UNSUBSCRIBE carrying only the topic URI whose subscription is to
 * end.
 */
package com.sybase.esp.wsp.socket.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sybase.esp.wsp.socket.message.formatter.Constants;

public class UnsubscribeMessage extends ApplicationMessage
{
	@Expose
	@SerializedName("topic")
	public String espUri;

	public UnsubscribeMessage()
	{
		messageType = Constants.MessageType.UNSUBSCRIBE;
	}

    public static void main(String[] args)
    {
        UnsubscribeMessage unmsg = new UnsubscribeMessage();
        unmsg.espUri = "/w1/p1/is1";
        // Serialises as pretty-printed JSON with messageType and topic, through
        // ApplicationMessage.toString.
        String result = unmsg.toString();

        System.out.println(result);
    }
}
