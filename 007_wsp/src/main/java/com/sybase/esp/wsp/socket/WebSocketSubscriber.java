/*
 * Abstract subscriber contract: take message text, expose a package-visible id, and define
 * equality and hashing.
 */
package com.sybase.esp.wsp.socket;

public abstract class WebSocketSubscriber {
	
	public abstract void inform(String message);
	abstract String getId();
	
	@Override
	public abstract boolean equals(Object o);
	
	@Override
	public abstract int hashCode();
	
}
