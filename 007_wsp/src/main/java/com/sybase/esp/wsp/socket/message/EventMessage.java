/*
 * Application message of type EVENT that pairs a topic URI with one ESPEvent payload for JSON
 * output.
 */
package com.sybase.esp.wsp.socket.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sybase.esp.wsp.socket.message.formatter.Constants;

public class EventMessage extends ApplicationMessage
{
    @Expose
    @SerializedName("topic")
    public String espUri;
    
    @Expose
    @SerializedName("event")
    public ESPEvent event;
    
    public EventMessage()
    {
      messageType = Constants.MessageType.EVENT;
    }
    
    public static void main(String[] args)
    {
      EventMessage event = new EventMessage();
      event.espUri = "/w1/p1/isChat";
      event.event = new ESPEvent();
      // Uses ApplicationMessage.toString, so the output includes messageType and nulls.
      String eventJson = event.toString();
      System.out.println(eventJson);   
    }
}
