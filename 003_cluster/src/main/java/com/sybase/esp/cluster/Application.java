package com.sybase.esp.cluster;

import java.util.Map;

/**
 * This interface defines the agreement between the server
 * and an application plug-in.
 */
public interface Application
{
    /**
     * Stop the application.
     *
     * @param params Node-specific properties or empty map.
     * @return Optional map of stop status or empty map.
     */
    public Map<Object, Object> stop(Map<Object, Object> params);

    /**
     * Get status of the application.
     *
     * @param params Node-specific properties or empty map.
     * @return Optional map of status info or empty map.
     */
    public Map<Object, Object> getStatus(Map<Object, Object> params);
}
