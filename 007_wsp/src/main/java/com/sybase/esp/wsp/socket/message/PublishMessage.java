/*
 * Application message of type PUBLISH that carries a topic, an authorization header value, one
 * ESPEvent and a string map of publish options, all exposed to JSON.
 */
package com.sybase.esp.wsp.socket.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sybase.esp.wsp.socket.message.formatter.Constants;

import java.util.HashMap;
import java.util.Map;

public class PublishMessage extends ApplicationMessage
{
    @Expose
    @SerializedName("topic")
    public String espUri;
    
    @Expose
    @SerializedName("authorization")
    public String authorization;
    
    @Expose
    @SerializedName("event")
    public ESPEvent event;
    
    @Expose
    @SerializedName("publishOptions")
    public Map<String, String> publishOptions;
    
    public PublishMessage()
    {
      messageType = Constants.MessageType.PUBLISH;
      // Starts with an empty options map, so an unset value serialises as an empty object rather
      // than null.
      publishOptions = new HashMap<String, String>();
    }
    
    public static void main(String[] args)
    {
      PublishMessage publish = new PublishMessage();
      publish.espUri = "/w1/p1/is1";
      ESPEvent event = new ESPEvent();
      event.setOpCode("UPSERT");
      publish.event = event;
      
      String json = publish.toString();
      System.out.println(json);
    }
}
