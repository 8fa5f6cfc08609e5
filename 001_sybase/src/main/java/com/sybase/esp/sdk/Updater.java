package com.sybase.esp.sdk;

import java.io.IOException;

/**
 * The interface that must be implemented in order to create a generic multiplexing
 * signaler.
 */
public interface Updater {
    /**
     * Contract for heartbeat threads; SDK.start() calls startUpdater and stop() calls stopUpdater
     * on the default instance.
     */
    public String getUpdaterName();

    /**
     * The updaterId argument identifies which registered job to update.
     */
    public void update(long updaterId);

    public void startUpdater() throws IOException;

    public boolean isStarted();

    public void stopUpdater();
}
