package com.sybase.esp.sdk;

/**
 * Defines behavior of how the SDK should perform server connections.
 *
 */
public final class ServerOptions {

    
    /**
     * Gets the dispatcher to use for this server
     * @return The dispatcher
     */
    public Dispatcher getDispatcher() {
        return m_dispatcher;
    }

    /**
     * Gets the updater to use for this server
     * @return The updater
     */
    public Updater getUpdater() {
        return m_updater;
    }

    /**
     * Gets the connection retry policy.
     * 
     * The retry policy governs the number of connection attempts the SDK performs to
     * (re)establish a dropped connection.
     * 
     * @return The number of connection retries
     */
    public int getConnectionRetries() {
        return m_connectRetries;
    }

    /**
     * Gets the access mode
     * @return The mode currently in use
     */
    public SDK.AccessMode getAccessMode() {
        return m_accessMode;
    }
    
    private ServerOptions(Builder builder) {
        m_accessMode = builder.m_mode;
        m_dispatcher = builder.m_dispatcher;
        m_updater = builder.m_updater;
        m_connectRetries = builder.m_connectRetries;
    }

    private com.sybase.esp.sdk.SDK.AccessMode m_accessMode;
    private com.sybase.esp.sdk.Dispatcher m_dispatcher;
    private com.sybase.esp.sdk.Updater m_updater;
    private int m_connectRetries;

    /**
     * Starts as DIRECT mode, no dispatcher or updater, and 0 retries.
     */
    public static class Builder {
        public Builder() {
            m_dispatcher = null;
            m_connectRetries = 0;
        }

        public Builder setAccessMode(SDK.AccessMode mode) {
            m_mode = mode;
            return this;
        }
        
        public Builder setDispatcher(Dispatcher dispatcher) {
            m_dispatcher = dispatcher;
            return this;
        }

        public Builder setUpdater(Updater updater) {
            m_updater = updater;
            return this;
        }

        /**
         * Provide connection retry behavior that the SDK will follow if a connection is broken or cannot be established.
         * <p>
         * The retry count determines the number of attempts to automatically reconnect to the same host after the
         * connection to the host has been lost.
         * <p>
         * A value of 0 indicates that no reconnections should be attempted.
         *
         * @param retryCount The number of reconnection attempts
         */
        public Builder setConnectionRetries(int retryCount) {
            m_connectRetries = retryCount;
            return this;
        }
        
        public ServerOptions create() {
            // The missing defaults are filled in at create() time, so changing the mode after
            // setting handlers does not clear them.
            if( m_mode == SDK.AccessMode.CALLBACK ) {
                // Provide default dispatcher + updater if necessary
                if( null == m_updater )
                    m_updater = SDK.getInstance().getDefaultUpdater();
    
                // Only CALLBACK needs a dispatcher; SELECT delivers events through a Selector
                // instead.
                if( null == m_dispatcher )
                    m_dispatcher = SDK.getInstance().getDefaultDispatcher();
            }
            else if( m_mode == SDK.AccessMode.SELECT ) {
                // SELECT still needs an updater for heartbeats, but no dispatcher is supplied by
                // default.
                if( null == m_updater )
                    m_updater = SDK.getInstance().getDefaultUpdater();
            }
            // In DIRECT mode the dispatcher and updater stay null unless set explicitly.
            return new ServerOptions( this );
        }
        
        private com.sybase.esp.sdk.SDK.AccessMode m_mode = SDK.AccessMode.DIRECT;
        private com.sybase.esp.sdk.Dispatcher m_dispatcher;
        private com.sybase.esp.sdk.Updater m_updater = null;
        private int m_connectRetries;
    }
}
