package com.sybase.esp.cluster.websocket;

public class WebSocketContext
{
    private Object m_userContext;
    private WebSocketClient m_client;
    private WebSocketOnClose m_onClose;
    /**
     * One current context per thread, so getContext() returns null on a thread where setContext()
     * never ran.
     */
    private static ThreadLocal<WebSocketContext> m_context = new ThreadLocal<WebSocketContext>();

    protected WebSocketContext(WebSocketClient client)
    {
        m_client = client;
    }

    public void setUserContext(Object userContext)
    {
        m_userContext = userContext;
    }

    public Object getUserContext()
    {
        return m_userContext;
    }

    public void onClose(int code, String reason)
    {
        // With no close listener registered, the close is ignored and the thread's current context
        // is left unchanged.
        if(m_onClose != null){
           // Set first so the listener and code it calls can reach this context via getContext(),
           // and unbound after it, so later requests on this thread are not taken for this connection.
           setContext();
           try {
               m_onClose.onClose(this, code, reason);
           } finally {
               clearContext();
           }
        }
    }

    public void setOnClose(WebSocketOnClose onClose)
    {
        m_onClose = onClose;
    }

    public WebSocketClient getClient()
    {
        return m_client;
    }

    protected void setContext()
    {
        m_context.set(this);
    }

    protected static void clearContext()
    {
        m_context.remove();
    }

    public static WebSocketContext getContext()
    {
        return m_context.get();
    }
};
