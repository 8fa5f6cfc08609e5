package com.sybase.esp.cluster.impl;

import com.hazelcast.config.Config;

/**
 * Hazelcast config that carries the CacheService which built it, so that
 * CacheService.getService can find the service from a HazelcastInstance.
 * The service is local to this node and is never serialized with the config.
 */
public class CacheExtendedConfig extends Config
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so Java serialization skips it, and a deserialized copy has it null.
     */
    protected transient CacheService m_service;
}
