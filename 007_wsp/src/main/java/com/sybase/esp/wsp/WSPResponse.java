package com.sybase.esp.wsp;

/**
 * Result of a SOAP operation: whether the ESP server accepted the record(s) and a message saying
 * what happened. The fields are set directly by the services; the getters and setters make it a
 * bean that Axis2 can serialize.
 */
public class WSPResponse {
	/**
	 * Public so the services can set them directly; the getters and setters below expose the same
	 * two fields.
	 */
	public boolean status;
	public String message;

	/**
	 * Axis2 needs a no-argument constructor to build the bean. Status starts false until a service
	 * sets it.
	 */
	public WSPResponse() {
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
