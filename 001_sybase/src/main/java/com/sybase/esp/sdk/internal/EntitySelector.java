package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.impl.DispatchableEntityImpl;

/**
 * @exclude from javadoc
 * Placeholder for selecting entities with pending events; currently has no behaviour.
 */
public final class EntitySelector {

    /**
     * Register an entity with the selector. Currently does nothing.
     */
    public void register(DispatchableEntityImpl<?, ?> e) {
    }

    /**
     * Returns the entities that have events pending. Currently always returns null.
     * 
     * @return Entities with pendings reads.
     */
    public DispatchableEntityImpl<?, ?>[] select() {
        // Callers must handle null, because no array is ever returned.
        return null;
    }
}
