package com.sybase.esp.sdk;

/**
 * Call back for receiving ESP object events. Implementations of the interface must implement code to handle the event
 * passed into the processEvent method.
 *
 * A callback is registered with an entity via {@link DispatchableEntity#setCallback(java.util.EnumSet, Callback)}.
 */
public interface Callback<T extends SdkEvent<?>>
{
	/**
	 * Process the event passed in.
	 * @param e
	 */
	public void processEvent(T e);
	/**
	 * Name of this callback. Implementations choose the value; this interface puts no uniqueness
	 * rule on it.
	 */
	public String getName();
}
