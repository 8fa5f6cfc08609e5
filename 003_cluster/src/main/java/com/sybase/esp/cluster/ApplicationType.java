package com.sybase.esp.cluster;

import java.util.Map;

/**
 * This interface defines the agreement between the server
 * and an application type plug-in.
 */
public interface ApplicationType
{
    /**
     * Initialize the application type.
     *
     * @param properties Type-specific properties or empty map.
     * @param services Service container to pull services from.
     * @return true if initialization ok; false otherwise.
     */
    public boolean initialize(Map<String, Object> properties, Services services);

    /**
     * Create ProcessBuilder to start application.
     *
     * @param properties Type-specific properties or empty map.
     * @return ProcessBuilder to use to start instance.
     */
    public ProcessBuilder factoryProcessBuilder(Map<String, Object> properties);
}
