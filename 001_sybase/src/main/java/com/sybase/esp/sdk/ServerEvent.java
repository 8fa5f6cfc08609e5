package com.sybase.esp.sdk;

/**
 * A server event describing events that affect servers.
 */
public final class ServerEvent implements SdkEvent<ServerEvent.Type> {
    /**
     * The types of server events
     */
    public enum Type {
        CONNECTED,
        STALE,
        UPTODATE,
        DISCONNECTED,
        /**
         * CLOSED is the only final server event type; all others inherit the false default below.
         */
        CLOSED {
            public boolean isFinal() {
                return true;
            }
        },
        MANAGER_LIST_CHANGE,
        CONTROLLER_LIST_CHANGE,
        WORKSPACE_LIST_CHANGE,
        APPLICATION_LIST_CHANGE,
        ERROR;

        public boolean isFinal() {
            return false;
        }
    }

    /**
     * Gets the event category
     * 
     * @return SERVER
     */
    @Override
    public Category getCategory() {
        return Category.SERVER;
    }

    /**
     * Gets the server event type
     * 
     * @return The type
     */
    @Override
    public Type getType() {
        return m_type;
    }

    /**
     * Gets the final status of the event type
     * @return true if the event type is final
     */
    @Override
    public boolean isFinal() {
        // Fails with a NullPointerException if the event was built with a null type.
        return m_type.isFinal();
    }

    /**
     * Gets the {@link Server} object that is the source of this event.
     * 
     * @return The server.
     */
    public Server getServer() {
        return m_server;
    }

    /**
     * Gets the error if any that resulted in the event
     * 
     * @return The error or null if no error
     */
    @Override
    public SdkEventError<Type> getError() {
        return m_error;
    }

    public String toString() {
        return (m_type.toString());
    }

    public ServerEvent(Server server, Type type) {
        m_type = type;
        m_server = server;
    }

    /**
     * Public and mutable, set after construction; it stays null when the event carries no error.
     */
    public SdkEventError<ServerEvent.Type> m_error;
    final Type m_type;
    final Server m_server;

}
