package com.sybase.esp.sdk;

import java.util.EnumSet;

/**
 * Interface for entities that can be handled via Dispatchers.
 * 
 * While a Dispatchable entity is registered by a dispatcher, the user should expect callbacks to occur in a processing
 * thread, and should take care in writing synchronized access when accessing ESP objects.
 */
public interface DispatchableEntity<E extends Enum<E>, T extends SdkEvent<E>>
{
    /**
     * Set a callback to be fired when the entity has an event of an event type contained in the EnumSet.
     *
     * @param events
     * @param callback
     */
    public void setCallback(EnumSet<E> events, Callback<T> callback);

    /**
     * Removes a callback from the entity.
     *
     * @param callback
     *            The callback to deactivate
     */
    public void removeCallback(Callback<T> callback);

    /**
     * Register the entity with a selector; e.g. to receive select() notifications when there is a pending event.
     *
     * @param selector
     * @param events
     */
    public void selectWith(Selector selector, EnumSet<E> events);

    /**
     * Deregister the entity from a selector.
     *
     * @param selector
     */
    public void deregisterSelection(Selector selector);

    /**
     * Updates the entity. This method should only be called by a Dispatcher.
     */
    public boolean update();

    /**
     * Dispatches pending events of the entity. This method should only be called by a Dispatcher.
     */
    public void dispatch();
}
