/*
 * Socket-level SUBSCRIBE message carrying the target topic URI in the espUri field.
 */
package com.sybase.esp.wsp.socket.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SocketSubscribeMessage extends SocketMessage
{
  @Expose
  @SerializedName("topic")
  public String espUri;
  
  public SocketSubscribeMessage()
  {
    super();
    messageType = SocketMessageType.SUBSCRIBE;
  }
}
