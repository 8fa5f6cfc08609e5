package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.exception.ProjectErrorException;

import java.io.IOException;
import java.net.URL;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfig;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * @exclude from javadoc
 * DummyServerGateway class is a singleton gateway for communicate with the team server using xmlrpc.
 * 
 */
public enum DummyServerGateway {

    /**
     * The enum constant is the only instance, so every caller shares one XML-RPC client, one token
     * counter and one connection map.
     */
    INSTANCE;
    
    /**
     * Last token handed out; incremented for each new connection.
     */
    /* package */int m_tokenCount = 0;

    /**
     * Stores the ClientConnection. Indexed by the token.
     */
    /* package */Map<Integer, ClientConnection> m_connections;

    /**
     * Xml-Rpc Client instance.
     */
    final XmlRpcClient m_client;

    /**
     * Uniquely identifies a rpc client connection to a specified host and port.
     */
    class ClientConnection {
        public String m_uri;
        public String m_token;
        public XmlRpcClientConfig m_config;
    }

    /**
     * Connect the client to the server on host:port.
     * 
     * @param host
     *            DNS name or IP address of the server to connect to
     * @param port
     *            TCP port to connect to
     * @param credentials
     *            Login data for the server; not used, fixed login data is sent
     * @return Token number that uniquely identifies the client server connection.
     * @throws IOException
     *             Generic io failure.
     * @throws LoginException
     *             Authentication error, bad credentials failure.
     */
    public int connect(String host, int port, Credentials credentials) throws IOException, LoginException {

        StringBuilder uri = new StringBuilder();
        Formatter f = new Formatter(uri);
        f.format("http://%s:%d/RPC2", host, port);

        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(f.toString()));

        // Call testcm.login with arguments, this sets the credentials used
        // with the server.
        Object[] params = new Object[] { "user", "password" };
        try {
            // The login call goes to the new connection's own config before any token exists, so a
            // failed login leaves no entry in the map.
            m_client.execute(config, "testcm.login", params);
        } catch (XmlRpcException e) {
            // The XML-RPC failure is reported as an IOException, and only its message is kept.
            throw new IOException("Login failed to connect to " + host + ":" + port + " (" + e.getMessage() + ")");
        }

        // Create the client connection object and return a token.
        ClientConnection connection = new ClientConnection();
        connection.m_uri = f.toString();
        connection.m_config = config;
        // No session token is taken from the login reply, so this field stays null for every
        // connection.
        connection.m_token = null;
        // Pre-increment makes the first token 1, which is why the other methods assert token > 0.
        // The increment is done under a lock, so concurrent connects each get a distinct token.
        int token;
        synchronized (this) {
            token = ++m_tokenCount;
        }
        m_connections.put(token, connection);
        return token;
    }

    /**
     * Disconnect from the server.
     * 
     * @param token
     *            Unique identifier for an xpr client server connection.
     */
    public void disconnect(int token) {
        assert (token > 0);

        // Removing an unknown token does nothing, so disconnect can be called twice without error.
        this.m_connections.remove(token);
    }

    /**
     * Get a List of all project on the server defined by the given token.
     * 
     * @param token
     *            Unique identifier for an xpr client server connection.
     * @return Array with each project name.
     * @throws IOException
     *             Generic IO failure.
     */
    public String[] getProjectList(int token) throws IOException {
        assert (token > 0);

        // A missing token is a programming error, so it throws an unchecked exception rather than
        // an IOException.
        if (false == this.m_connections.containsKey(token))
            throw new IllegalStateException("Client not connected. Token:" + token);

        Object result = null;
        Vector<Object> params = new Vector<Object>();

        try {
            result = m_client.execute(this.m_connections.get(token).m_config, "testcm.getModelList", params);
        } catch (XmlRpcException e) {
            throw new IOException("Failed call to:" + this.m_connections.get(token).m_uri + " [getModelList]" + " ("
                    + e.getMessage() + ")");
        }

        // The reply must be an XML-RPC array, or the cast throws ClassCastException. Each element
        // must be a String, or arraycopy throws ArrayStoreException.
        Object projects[] = (Object[]) result;
        String ret[] = new String[projects.length];
        System.arraycopy(projects, 0, ret, 0, ret.length);

        return ret;
    }

    /**
     * Returns details about the project.
     * 
     * @param token
     *            Unique identifier for an xpr client server connection.
     * @param uri
     *            Project URI to resolve.
     * @param result
     *            Map to populate with the results.
     * @throws IOException
     *             Generic IO failure.
     */
    public void resolveUri(int token, String uri, Map<String, Object> result) throws IOException {
        assert (token > 0);
        assert (null != result);
        assert (result instanceof Map);

        if (false == this.m_connections.containsKey(token))
            throw new IllegalStateException("Client not connected. Token:" + token);

        Object params[] = new Object[] { uri };
        Object ret = null;
        Map<String, Object> map = null;

        try {
            ret = m_client.execute(this.m_connections.get(token).m_config, "testcm.resolveUri", params);
        } catch (XmlRpcException e) {
            throw new IOException("Failed call to:" + this.m_connections.get(token).m_uri + " [resolveUri]" + " ("
                    + e.getMessage() + ")");
        }

        // The reply must be a struct, or the cast throws ClassCastException.
        map = (HashMap<String, Object>) ret;

        final String result2 = (String) map.get("status");
        // Unlike the other calls, a missing "status" is accepted here and counts as success.
        if (null != result2 && 0 != result2.compareTo("ok"))
            throw new ProjectErrorException((String) map.get("error"));

        result.put("port", map.get("port"));
        result.put("host", map.get("host"));
    }

    /**
     * Add a project to the server, it also starts the project running in server mode.
     * 
     * @param projectName
     *            Name of the project to add
     * @param path
     *            Path to the .ccx or .ccr file to use as the model for the project
     * @throws IOException
     *             Generic IO failure
     */
    public void addProject(int token, String projectName, String path, Map<String, Object> result) throws IOException {
        assert (token > 0);
        assert (null != result);
        assert (result instanceof Map);

        if (false == this.m_connections.containsKey(token))
            throw new IllegalStateException("Client not connected. Token:" + token);

        Object params[] = new Object[] { projectName, path };
        Object ret = null;
        Map<String, Object> map = null;

        try {
            ret = m_client.execute(this.m_connections.get(token).m_config, "testcm.addModel", params);
        } catch (XmlRpcException e) {
            throw new IOException("Failed call to:" + this.m_connections.get(token).m_uri + " [addModel]" + " ("
                    + e.getMessage() + ")");
        }
        map = (HashMap<String, Object>) ret;

        final String status = (String) map.get("status");
        // Here a missing "status" causes a NullPointerException rather than a
        // ProjectErrorException.
        if (0 != status.compareTo("ok"))
            throw new ProjectErrorException((String) map.get("error"));

        // Only these keys are copied into the caller's map. A key the server leaves out is stored
        // with a null value.
        result.put("name", map.get("name"));
        result.put("model-status", map.get("model-status"));
        result.put("host", map.get("host"));
        result.put("port", map.get("port"));
        result.put("model", map.get("model"));
    }

    /**
     * Removes a project from the server.
     * 
     * @param token
     *            Unique identifier for an xpr client server connection.
     * @param projectName
     *            Name of the project to remove.
     * @throws IOException
     *             Generic IO failure.
     */
    public void removeProject(int token, String projectName) throws IOException {
        assert (token > 0);

        if (false == this.m_connections.containsKey(token))
            throw new IllegalStateException("Client not connected. Token:" + token);

        Object params[] = new Object[] { projectName };
        Object ret = null;
        Map<String, Object> map = null;

        try {
            ret = m_client.execute(this.m_connections.get(token).m_config, "testcm.removeModel", params);
        } catch (XmlRpcException e) {
            throw new IOException("Failed call to:" + this.m_connections.get(token).m_uri + " [removeModel]" + " ("
                    + e.getMessage() + ")");
        }
        map = (HashMap<String, Object>) ret;

        final String status = (String) map.get("status");
        if (0 != status.compareTo("ok"))
            throw new ProjectErrorException((String) map.get("error"));
    }

    /**
     * Returns the status of the given project.
     * 
     * @param token
     *            Unique identifier for an xpr client server connection.
     * @param projectName
     *            Name of the project to get status info for.
     * @param result
     *            Map containing status details.
     * @throws IOException
     *             Generic IO failure.
     */
    public void getProjectStatus(int token, String projectName, Map<String, Object> result) throws IOException {
        assert (token > 0);
        assert (null != result);
        assert (result instanceof Map);

        if (false == this.m_connections.containsKey(token))
            throw new IllegalStateException("Client not connected. Token:" + token);

        Object params[] = new Object[] { projectName };
        Object ret = null;
        Map<String, Object> map = null;

        try {
            ret = m_client.execute(this.m_connections.get(token).m_config, "testcm.getStatus", params);
        } catch (XmlRpcException e) {
            throw new IOException("Failed call to:" + this.m_connections.get(token).m_uri + " [getStatus]" + " ("
                    + e.getMessage() + ")");
        }
        map = (HashMap<String, Object>) ret;

        final String status = (String) map.get("status");
        if (0 != status.compareTo("ok"))
            throw new ProjectErrorException((String) map.get("error"));

        result.put("name", map.get("name"));
        result.put("model-status", map.get("model-status"));
        result.put("host", map.get("host"));
        result.put("port", map.get("port"));
        result.put("pid", map.get("pid"));
        result.put("model", map.get("model"));
    }

    /**
     * Starts a project on the server.
     * 
     * @param token
     *            Unique identifier for an xpr client server connection.
     * @param projectName
     *            Name of the project to start.
     * @param result
     *            Result from starting the project.
     * @throws IOException
     *             Generic IO failure.
     */
    public void startProject(int token, String projectName, Map<String, Object> result) throws IOException {
        assert (token > 0);
        assert (null != result);
        assert (result instanceof Map);

        if (false == this.m_connections.containsKey(token))
            throw new IllegalStateException("Client not connected. Token:" + token);

        Object params[] = new Object[] { projectName };
        Object ret = null;
        Map<String, Object> map = null;

        try {
            ret = m_client.execute(this.m_connections.get(token).m_config, "testcm.startModel", params);
        } catch (XmlRpcException e) {
            throw new IOException("Failed call to:" + this.m_connections.get(token).m_uri + " [startModel]" + " ("
                    + e.getMessage() + ")");
        }
        map = (HashMap<String, Object>) ret;

        final String status = (String) map.get("status");
        if (0 != status.compareTo("ok"))
            throw new ProjectErrorException((String) map.get("error"));

        result.put("name", map.get("name"));
        result.put("model-status", map.get("model-status"));
        result.put("host", map.get("host"));
        result.put("port", map.get("port"));
        result.put("pid", map.get("pid"));
        result.put("model", map.get("model"));
    }

    /**
     * Stops a project from the server.
     * 
     * @param token
     *            Unique identifier for an xpr client server connection.
     * @param projectName
     *            Name of the project to stop.
     * @param result
     *            Result from stop the project operation.
     * @throws IOException
     *             Generic IO failure.
     */
    public void stopProject(int token, String projectName, Map<String, Object> result) throws IOException {
        assert (token > 0);
        assert (null != result);
        assert (result instanceof Map);

        if (false == this.m_connections.containsKey(token))
            throw new IllegalStateException("Client not connected. Token:" + token);

        Object params[] = new Object[] { projectName };
        Object ret = null;
        Map<String, Object> map = null;

        try {
            ret = m_client.execute(this.m_connections.get(token).m_config, "testcm.stopModel", params);
        } catch (XmlRpcException e) {
            throw new IOException("Failed call to:" + this.m_connections.get(token).m_uri + " [stopModel]" + " ("
                    + e.getMessage() + ")");
        }
        map = (HashMap<String, Object>) ret;

        final String status = (String) map.get("status");
        if (0 != status.compareTo("ok"))
            throw new ProjectErrorException((String) map.get("error"));

        result.put("name", map.get("name"));
        result.put("model-status", map.get("model-status"));
        result.put("host", map.get("host"));
        result.put("port", map.get("port"));
        result.put("pid", map.get("pid"));
        result.put("model", map.get("model"));
    }

    /**
     * Resets the server.
     * 
     * @param token
     *            Unique identifier for an xpr client server connection.
     * @throws IOException
     *             Generic IO failure.
     */
    public void resetServer(int token) throws IOException {
        assert (token > 0);

        if (false == this.m_connections.containsKey(token))
            throw new IllegalStateException("Client not connected. Token:" + token);
        
        // An empty Vector sends a call with no parameters.
        Vector<Object> params = new Vector<Object>();
        Object ret = null;
        Map<String, Object> map = null;

        try {
            ret = m_client.execute(this.m_connections.get(token).m_config, "testcm.reset", params);
        } catch (XmlRpcException e) {
            throw new IOException("Failed call to:" + this.m_connections.get(token).m_uri + " [reset]" + " ("
                    + e.getMessage() + ")");
        }

        map = (HashMap<String, Object>) ret;
        final String status = (String) map.get("status");
        if (0 != status.compareTo("ok"))
            throw new ProjectErrorException((String) map.get("error"));
    }

    DummyServerGateway() {
        m_client = new XmlRpcClient();
        // The map is concurrent, so lookups from different threads do not need a lock.
        m_connections = new ConcurrentHashMap<Integer, ClientConnection>();
    }
}
