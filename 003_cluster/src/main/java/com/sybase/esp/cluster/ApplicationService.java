package com.sybase.esp.cluster;

/**
 * An interface to SybaseESP ApplicationService.
 */
public interface ApplicationService
{
    /**
     * Looks up an application type plug-in by its type name.
     */
    public ApplicationType getApplicationType(String typeName);
}
