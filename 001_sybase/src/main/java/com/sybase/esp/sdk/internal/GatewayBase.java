package com.sybase.esp.sdk.internal;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.xmlrpc.client.XmlRpcClientConfig;

/**
 * @exclude from javadoc
 * GatewayBase class is qa base gateway to provide basic structure to the derived class.
 *
 */
public abstract class GatewayBase {

    /**
     * Keeps track of each client connection.
     *
     */
    protected static class ClientConnection {
        public URL m_serverUrl;
        public List<URL> m_serverBackupUrlList;
        public String m_serverSessionId;
        public XmlRpcClientConfig m_serverConfig;

        public ClientConnection() {
            m_serverBackupUrlList = new Vector<URL>();
        }
    }

    /**
     * Lock for reading and writing connection information.
     */
    protected static ReadWriteLock m_lock;

    /**
     * Stores all connections, key is the unique session token.
     */
    protected static Map<Integer, ClientConnection> m_connections;

    protected static int m_tokenCount;

    static {
        // These are static, so every subclass instance shares one connection table, one lock and
        // one counter.
        m_connections = new ConcurrentHashMap<Integer, ClientConnection>();
        m_lock = new ReentrantReadWriteLock();
        m_tokenCount = 0;
    }

    /**
     * Looks up the connection for the Session Token and returns its session id.
     *
     * @param sessionToken
     *            Session Token.
     *
     * @return The session id, or null if the token is unknown.
     */
    public String getSessionId(int sessionToken) {
        ClientConnection clientConnection = null;

        try {
            m_lock.readLock().lock();

            clientConnection = m_connections.get(sessionToken);

            if (null == clientConnection)
                return null;
            return clientConnection.m_serverSessionId;
        } finally {
            // --- Unlock
            m_lock.readLock().unlock();
        }
    }

    /**
     * Returns the Server Session ID associated with the Session Token.
     *
     * @param sessionToken
     *            Session Token.
     *
     * @return The Server Session ID.
     */
    public String getServerSessionId(int sessionToken) {
        ClientConnection clientConnection = null;

        try {
            // --- Lock
            m_lock.readLock().lock();

            clientConnection = m_connections.get(sessionToken);

            // --- Make sure the server exists in the hashtable.
            if (null == clientConnection)
                return null;
        } finally {
            // --- Unlock
            m_lock.readLock().unlock();
        }

        // This read happens after the unlock, so a concurrent change to the connection can be seen
        // half-done.
        return clientConnection.m_serverSessionId;
    }
}
