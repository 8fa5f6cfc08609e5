package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.impl.DispatchableEntityImpl;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Set;

/**
 * Contract for entity monitors; implementations combine selector-based and polled checks.
 */
public interface Monitor {

	/**
	 * Returns the entities with pending updates, and may block while waiting for them.
	 */
	public abstract Set<DispatchableEntityImpl<?, ?>> get() throws IOException;

	public abstract void addForUpdate(DispatchableEntityImpl<?, ?> entity);

	public abstract void updateAll();

	public abstract void close();

	/**
	 * Add an entity for which the state of the channel needs to be checked by polling.
	 * @param entity
	 */
	public abstract void registerForPolledMonitoring(DispatchableEntityImpl<?, ?> entity) throws IOException;

	/**
     * Add an entity for which the state of the channel needs to be checked by using a selector.
     * @param entity  the entity for which events on the channel should be monitored 
     * @param interestOps bit-mask defining the operations supported (read, write etc)
     * @return  the selection key
     * @throws IOException
     */
    public abstract SelectionKey registerForSelectionMonitoring(DispatchableEntityImpl<?, ?> entity, int interestOps) throws IOException;

	/**
	 * Tell the monitor to stop monitoring an entity because the entity no longer
	 * has subscriptions.
	 * 
	 * @param entity
	 */
	public abstract void stopMonitoring(DispatchableEntityImpl<?, ?> entity);
}
