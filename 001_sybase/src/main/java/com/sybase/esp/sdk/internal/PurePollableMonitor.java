/*
 * A Monitor whose methods all do nothing. The two get methods and registerForSelectionMonitoring
 * return null, so callers get no entity set and no selection key.
 */
package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.impl.DispatchableEntityImpl;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Set;

public class PurePollableMonitor implements Monitor {

	@Override
	public void close() {
		
	}

	@Override
	public void addForUpdate(DispatchableEntityImpl<?, ?> ent) {

	}

	@Override
	public void updateAll() {

	}

	/**
	 * Returns null at once, ignoring timeout, without waiting.
	 */
	public Set<DispatchableEntityImpl<?, ?>> get(int timeout) throws IOException {
		return null;
	}

	@Override
	public Set<DispatchableEntityImpl<?, ?>> get() throws IOException {
		return null;
	}

	@Override
	public void registerForPolledMonitoring(DispatchableEntityImpl<?, ?> ent)
			throws IOException {

	}


	@Override
	public void stopMonitoring(DispatchableEntityImpl<?, ?> ent) {

	}

	@Override
	public SelectionKey registerForSelectionMonitoring(
			DispatchableEntityImpl<?, ?> ent, int interestedOps)
			throws IOException {
		
		return null;
	}

}
