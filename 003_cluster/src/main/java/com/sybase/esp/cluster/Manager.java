package com.sybase.esp.cluster;

/**
 * Manager represents the Cluster "Manager".
 */
public interface Manager {
}
