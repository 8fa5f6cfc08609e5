/*
 * Base of the JSON application messages: it holds the messageType field and serialises any
 * subclass to pretty-printed JSON, including nulls, using only @Expose fields.
 */
package com.sybase.esp.wsp.socket.message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sybase.esp.wsp.socket.message.formatter.Constants;

public abstract class ApplicationMessage {

	/**
	 * Marked transient so that Gson does not serialise the serialiser itself.
	 */
	private final transient Gson gson =
	  new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().setPrettyPrinting().create();

	@Expose
    @SerializedName("messageType")
	protected Constants.MessageType messageType;

	protected ApplicationMessage()
	{
	    ;
	}

	 @Override
     public String toString()
	 {
        // Passing getClass() makes Gson serialise the runtime subclass's exposed fields.
        return this.gson.toJson(this, getClass());
	 }
}
