package com.sybase.esp.cluster.websocket;

import java.util.List;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Thin wrapper that forwards every call to its WebSocketHandler; the handler must be set before
 * any method is used.
 */
public class WebSocketClient
{
    private WebSocketHandler m_handler;
    private boolean m_closeable;

    protected WebSocketClient(WebSocketHandler handler)
    {
        m_handler = handler;
    }

    /**
     * Private so that outside callers go through open(), which always installs a handler before
     * returning.
     */
    private WebSocketClient()
    {
    }

    /**
     * Opens a websocket client to the server
     *
     * @param url the server's URL in the form ws://server:port/path
     * @return a WebSocketClient instance
     * @throws Exception if an error occours
     */
    public static WebSocketClient open(String url) throws Exception
    {
        // A null event handler is passed through, so no open or close callbacks are registered.
        return open(url, null);
    }

    /**
     * Opens a websocket client to the server
     *
     * @param url the server's URL in the form ws://server:port/path
     * @param handler the event handler
     * @return a WebSocketClient instance
     * @throws Exception if an error occours
     */
    public static WebSocketClient open(String url, WebSocketEventHandler handler) throws Exception
    {
        WebSocketClient client = new WebSocketClient();
        // The handler is created and given its event handler before open() so callbacks are in
        // place before the connection starts.
        client.m_handler = new WebSocketHandler();
        client.m_handler.setEventHandler(handler);
        // If open() throws, the exception propagates and no client is returned.
        client.m_handler.open(url);
        return client;
    }

    /**
     * Close the websocket client.
     */
    public void close()
    {
        m_handler.close();
    }

    /**
     * Close the websocket client.
     */
    public void close(int code, String reason)
    {
        m_handler.close(code, reason);
    }

    /**
     * Performs an RPC item
     * @param methodName
     * @param params
     * @return the results
     * @throws XmlRpcException
     */
    public Object execute(String methodName, List params) throws XmlRpcException
    {
        return m_handler.execute(methodName, params);
    }

    /**
     * Performs an RPC item
     * @param methodName
     * @param params
     * @return the results
     * @throws XmlRpcException
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Object execute(String methodName, Object[] params) throws XmlRpcException
    {
        return m_handler.execute(methodName, params);
    }
}
