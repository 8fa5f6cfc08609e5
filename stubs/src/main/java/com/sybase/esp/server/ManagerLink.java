/*
 * Stand-in for the engine (the stream processing server a controller starts for each project), which is not
 * in this tree. This part is the engine's link to the cluster managers, made the way an application instance
 * does it: XML-RPC to <manager>/xmlrpc, Manager.registerApplication with the session id and application id
 * the controller put in the environment and the project's keys (host, command-port, sql-port, ssl, ...,
 * which Cluster.resolveKeys then returns), Manager.updateKeys for the active-active role once the instance
 * index is known, then Manager.heartbeatApplication until the manager answers requested-status "stopped".
 */
package com.sybase.esp.server;

import com.sybase.esp.sdk.internal.CertTrustProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class ManagerLink implements Runnable
{
    private static final Logger LOGGER = Logger.getLogger(ManagerLink.class);

    private static final long REGISTER_PATIENCE = 60000L;

    private final EspServer    m_server;
    private final String       m_sessionId;
    private final String       m_applicationId;
    private final XmlRpcClient m_client = new XmlRpcClient();
    private List<String>       m_managers;
    private String             m_primary;
    private int                m_next;
    private long               m_interval = 2000L;
    private long               m_timeout = 30000L;
    private int                m_instanceIndex;

    ManagerLink(EspServer server, List<String> managers, String primary, String sessionId, String applicationId)
    {
        m_server = server;
        m_managers = new ArrayList<String>(managers);
        m_primary = primary;
        m_sessionId = sessionId;
        m_applicationId = applicationId;
        for (String m : managers)
            if (m.startsWith("https://"))
                CertTrustProvider.install();
    }

    int getInstanceIndex()
    {
        return m_instanceIndex;
    }

    /**
     * Registers the application instance with its keys.
     * @return false if the manager wants it stopped or no manager took the registration
     */
    boolean register(Map<String, String> keys)
    {
        Map<String, Object> request = request();
        request.put("application-address", keys.get("host") + ":" + keys.get("command-port"));
        request.put("application-keys", keys);
        long giveUp = System.currentTimeMillis() + REGISTER_PATIENCE;
        while (System.currentTimeMillis() < giveUp)
        {
            Map<String, Object> reply = call("Manager.registerApplication", request);
            if (reply != null && "success".equals(reply.get("rpc-status")))
            {
                follow(reply);
                if ("stopped".equals(reply.get("requested-status")))
                {
                    LOGGER.info("manager asks the project to stop at registration");
                    return false;
                }
                Object index = reply.get("application-instance-index");
                if (index instanceof Integer) m_instanceIndex = (Integer) index;
                Object timeout = reply.get("application-heartbeat-timeout");
                if (timeout instanceof Integer && (Integer) timeout > 0)
                {
                    m_timeout = (Integer) timeout;
                    m_interval = Math.max(200L, Math.min(2000L, m_timeout / 3));
                }
                LOGGER.info("registered with the manager as instance " + m_instanceIndex);
                return true;
            }
            if (reply != null) LOGGER.warn("registration refused: " + reply.get("rpc-failure"));
            pause(1000L);
        }
        LOGGER.error("no manager took the registration");
        return false;
    }

    /** Adds keys to the instance's key map. */
    boolean updateKeys(Map<String, String> keys)
    {
        Map<String, Object> request = request();
        request.put("application-keys", keys);
        Map<String, Object> reply = call("Manager.updateKeys", request);
        return reply != null && "success".equals(reply.get("rpc-status"));
    }

    /**
     * Heartbeats until the manager asks the project to stop, then stops it; with no manager answering
     * for longer than the heartbeat timeout the project stops as well.
     */
    @Override
    public void run()
    {
        long lastAnswer = System.currentTimeMillis();
        while (!m_server.isStopping())
        {
            pause(m_interval);
            Map<String, Object> reply = call("Manager.heartbeatApplication", request());
            if (reply == null)
            {
                if (System.currentTimeMillis() - lastAnswer > m_timeout)
                {
                    LOGGER.info("no manager answers; the project stops");
                    m_server.stop();
                    return;
                }
                continue;
            }
            lastAnswer = System.currentTimeMillis();
            if (!"success".equals(reply.get("rpc-status")))
            {
                LOGGER.warn("heartbeat refused: " + reply.get("rpc-failure"));
                m_primary = null;
                continue;
            }
            follow(reply);
            if ("stopped".equals(reply.get("requested-status")))
            {
                LOGGER.info("manager asks the project to stop");
                m_server.stop();
                return;
            }
        }
    }

    private Map<String, Object> request()
    {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("session-id", m_sessionId);
        request.put("application-id", m_applicationId);
        return request;
    }

    /** Takes the manager list and primary a reply names. */
    private void follow(Map<String, Object> reply)
    {
        Object primary = reply.get("manager-primary");
        m_primary = primary instanceof String && !((String) primary).isEmpty() ? (String) primary : null;
        Object list = reply.get("manager-list");
        if (list instanceof Object[] && ((Object[]) list).length > 0)
        {
            List<String> managers = new ArrayList<String>();
            for (Object o : (Object[]) list)
                managers.add(String.valueOf(o));
            m_managers = managers;
        }
    }

    /** Calls the primary manager, else the next one in turn; null if it can't be reached. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, Map<String, Object> request)
    {
        String manager = m_primary != null ? m_primary : m_managers.get(m_next++ % m_managers.size());
        try
        {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(manager.endsWith("/xmlrpc") ? manager : manager + "/xmlrpc"));
            config.setConnectionTimeout(10000);
            config.setReplyTimeout(30000);
            return (Map<String, Object>) m_client.execute(config, method, new Object[] { request });
        }
        catch (XmlRpcException | MalformedURLException | ClassCastException e)
        {
            LOGGER.warn(method + " to " + manager + " failed: " + e.getMessage());
            m_primary = null;
            return null;
        }
    }

    private static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
