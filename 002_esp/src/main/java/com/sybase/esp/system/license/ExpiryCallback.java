package com.sybase.esp.system.license;

/**
 * Interface for user specified expiry callback method.
 */
public interface ExpiryCallback {
    /**
     * An user specified method to be executed upon expiry of a license.
     */
    public void execute();
}
