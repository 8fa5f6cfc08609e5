package com.sybase.esp.sdk.adapter;

import java.util.List;

/**
 * Information on adapter, including its parameters.
 */
public interface AdapterInfo extends AdapterTypeInfo {

    /**
     * See whether this Adapter type is capable of performing discovery.
     * @return Whether this facility is available
     */
    public boolean canDiscover();

    /**
     * Get Parameters for this adapter.
     * @return List of parameters
     */
    public List<AdapterParam> getParameters();
}
