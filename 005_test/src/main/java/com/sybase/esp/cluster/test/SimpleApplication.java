/*
 * Test application process launched by the cluster that serves an XML-RPC "Application" handler
 * and keeps itself registered with a manager. start reads its instance id, session id and first
 * manager address from environment variables, starts an embedded web server on a free port, then
 * starts the heartbeat thread. That thread registers with the manager and every two seconds sends
 * a heartbeat, either to the primary manager or rotating through the manager list. Outgoing
 * clients are cached per address in getClient, and println writes timestamped lines to log.txt.
 * The process exits when the manager asks it to stop or registration fails.
 */
package com.sybase.esp.cluster.test;

import com.sybase.esp.cluster.Application;
import com.sybase.esp.cluster.impl.Utils;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

@SuppressWarnings("unchecked")
public class SimpleApplication
{
    private static String           s_managers  = "--managers=";
    private static String           s_id        = "--applicationId=";
    private static SimpleApplication m_app;

    private PrintStream             m_ps;
    private DateFormat              m_dateFormat;

    private WebServer               m_ws;
    private HeartbeatManager        m_hm;

    /**
     * Client cache keyed by base address; access is guarded by locking the map itself.
     */
    private Map<String, XmlRpcClient> m_clients       = new TreeMap<String, XmlRpcClient>();

    public SimpleApplication() throws Exception
    {

        // The log file is opened in the current working directory and truncated on each start.
        FileOutputStream ostream = new FileOutputStream("log.txt");
        m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        m_ps = new PrintStream(ostream);
    }

    public void println(String s)
    {
        // SimpleDateFormat is not thread-safe, and both the heartbeat thread and server request
        // threads log, so formatting and writing happen under one lock.
        synchronized (m_dateFormat)
        {
            String timeLine = m_dateFormat.format(Long.valueOf(System.currentTimeMillis()));
            m_ps.println(timeLine + " : " + s);
        }
    }

    public static void main(String[] args) throws Exception
    {
        m_app = new SimpleApplication();
        m_app.start(args);
    }

    public void start(String[] myArgs) throws Exception
    {
        m_hm = new HeartbeatManager();
        // SimpleApplicationType puts these variables into the launched process's environment; the
        // primary manager address becomes a one-element initial manager list.
        m_hm.m_id = System.getenv("ESP_APPLICATION_INSTANCE_ID");
        m_hm.m_sessionId = System.getenv("ESP_APPLICATION_SESSION_ID");
        List<String> manager = new ArrayList<String>();
        manager.add(System.getenv("ESP_APPLICATION_PRIMARY_MANAGER"));
        // toArray gives an Object[], matching the Object[] manager lists that later replies put in
        // its place.
        m_hm.m_managers = manager.toArray();

        println("configuring web server");

        // Routes every request for the "Application" handler to one shared MyXmlrpcHandler
        // instance instead of a new object per call.
        MyRequestProcessorFactoryFactory factoryFactory = new MyRequestProcessorFactoryFactory();
        factoryFactory.addFactory(MyXmlrpcHandler.class.getName(),
                new MyRequestProcessorFactory(new MyXmlrpcHandler()));

        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.setRequestProcessorFactoryFactory(factoryFactory);
        mapping.addHandler("Application", MyXmlrpcHandler.class);

        // start the web server with XML-RPC support
        m_ws = new WebServer(0);
        XmlRpcServer server = m_ws.getXmlRpcServer();
        server.setHandlerMapping(mapping);
        // Returning null for the extension "serializable" tag means no parser is supplied for
        // Java-serialized values, while the other extension types stay available.
        server.setTypeFactory(new TypeFactoryImpl(server) {
            @Override
            public TypeParser getParser(XmlRpcStreamConfig pConfig, NamespaceContextImpl pContext, String pURI, String pLocalName)
            {
                if (XmlRpcWriter.EXTENSIONS_URI.equals(pURI) && SerializableSerializer.SERIALIZABLE_TAG.equals(pLocalName))
                {
                    return null;
                }
                return super.getParser(pConfig, pContext, pURI, pLocalName);
            }
        });
        XmlRpcServerConfigImpl config = (XmlRpcServerConfigImpl) server.getConfig();

        // Extensions are enabled on the server side, matching the clients built by getClient.
        config.setEnabledForExtensions(true);

        // Replies are required to carry a content length.
        config.setContentLengthOptional(false);

        println("starting web server");

        // The web server was created with port 0, so the system picks a free port, which can be
        // read only after start.
        m_ws.start();

        // push the port onto the heartbeat manager
        m_hm.m_port = m_ws.getPort();

        // Started only once the port is known, because registration advertises it.
        m_hm.m_thread.start();

        println("open for business");
    }

    /**
     * Returns the cached client for an address, creating and caching one on first use; a malformed
     * address returns null and caches nothing. The lock covers the whole lookup, so two threads
     * never build separate clients for one address.
     */
    private XmlRpcClient getClient(String address) {

        XmlRpcClient client = null;

        synchronized (m_clients) {
            client = m_clients.get(address);

            if(client == null) {
                URL url = null;

                try
                {
                    url = new URL(address + "/xmlrpc");
                }
                catch (MalformedURLException e)
                {
                    return null;
                }

                XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
                config.setServerURL(url);
                config.setEnabledForExtensions(true);
                config.setConnectionTimeout(60000);
                config.setReplyTimeout(60000);

                client = new XmlRpcClient();
                client.setConfig(config);

                m_clients.put(address, client);
            }
        }

        return client;

    }


    /**
     * Holds registration and heartbeat state; start writes the id, session id, first manager list
     * and port before the thread runs, and afterwards the thread is the only writer.
     */
    private class HeartbeatManager
    {

        private class HeartbeatThread extends Thread
        {

            @Override
            public void run()
            {
                println("port=" + m_port);

                for (int i = 0; i < m_managers.length; i++)
                {
                    println("manager=" + m_managers[i]);
                }

                // Registration goes to the first entry of the initial list, the primary manager
                // taken from the environment.
                m_client = getClient((String)m_managers[0]);

                //
                // construct application registration
                //

                Map<String, Object> parameters = new HashMap<String, Object>();

                parameters.put("session-id", m_sessionId);
                parameters.put("application-id", m_id);
                // The advertised address is localhost with the port the web server bound.
                parameters.put("application-address", "localhost:" + m_port);

                Map<String, String> keys = new HashMap<String, String>();

                keys.put("address", "localhost:" + m_port);
                keys.put("key1", "value1");
                keys.put("key2", "value2");
                keys.put("key3", "value3");
                keys.put("key4", "value4");

                parameters.put("application-keys", keys);

                Vector<Object> params = new Vector<Object>();

                params.add(parameters);

                // register this application with the manager
                try
                {
                    println("registering application");

                    Map<String, Object> results = (Map<String, Object>) (m_client.execute("Manager.registerApplication", params));

                    println("registering application returned");

                    String status = (String) results.get("rpc-status");
                    // A failed registration is only logged; the thread still reads the manager
                    // list and primary from the reply and goes on to heartbeats.
                    if (!status.equals("success"))
                    {
                        println("FAILURE: " + (String) results.get("rpc-failure"));
                    }

                    // These replace the initial one-address list and set the primary manager used
                    // by the heartbeat loop.
                    m_managers = (Object[]) results.get("manager-list");
                    m_primary = (String) results.get("manager-primary");

                    System.out.println("primary manager address returned as " + m_primary);

                }
                catch (XmlRpcException xre)
                {
                    println(Utils.getStackTrace(xre));

                    // Any exception during registration ends the process with status 1.
                    System.exit(1);
                }
                catch (Exception ex)
                {
                    println(Utils.getStackTrace(ex));

                    System.exit(1);
                }

                //
                // construct heartbeat
                //

                Map<String, Object> params2 = new HashMap<String, Object>();
                params2.put("session-id", m_sessionId);
                params2.put("application-id", m_id);

                Vector<Object> params3 = new Vector<Object>();

                params3.add(params2);

                // Index of the next manager to try in rotation mode; it persists across loop
                // rounds.
                int managerIx = 0;

                for (;;)
                {

                    try
                    {
                        println("sleeping...");
                        // One heartbeat every 2000 ms; an interrupt ends the thread without
                        // exiting the process.
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                        println("Heartbeat thread was interrupted");
                        return;
                    }

                    println("getting client for heartbeat");

                    // With no known primary, managers are tried in turn; with three managers the
                    // index runs 0, 1, 2 and wraps back to 0 once it reaches 3.
                    if (m_primary == null || m_primary.isEmpty()) {
                        // get a client for the next manager (round robin)

                        if (m_managers.length == 0) {
                            println("no managers addresses available");
                            System.exit(1);
                        }

                        if (managerIx + 1 > m_managers.length) {
                            managerIx = 0;
                        }

                        m_client = getClient((String)m_managers[managerIx]);

                        // Left one past the manager just used, which the failure branch below uses
                        // to recover that address.
                        managerIx++;

                    } else {
                        // try to use primary

                        m_client = getClient(m_primary);
                    }

                    // send heartbeat
                    try
                    {

                        println("sending heartbeat");

                        Map<String, Object> results = (Map<String, Object>) (m_client.execute( "Manager.heartbeatApplication", params3));

                        String status = (String) results.get("rpc-status");

                        if (status.equals("success"))
                        {
                            // Each successful reply refreshes the primary, which may come back
                            // null or empty and so switches the next round to rotation.
                            m_primary = (String) results.get("manager-primary");

                            Object[] managerList = (Object[]) results.get("manager-list");

                            // A missing or empty list keeps the previous one, so rotation keeps
                            // the last known addresses.
                            if (managerList != null && managerList.length != 0) {
                                m_managers = managerList;
                            }

                            String requestedStatus = (String) results.get("requested-status");
                            // A "stopped" requested status ends the process with status 0.
                            if (requestedStatus != null && requestedStatus.equals("stopped"))
                            {
                                println("received request to stop via heartbeat");
                                System.exit(0);
                            }

                        }
                        else {
                            println("FAILURE: " + (String) results.get("rpc-failure"));
                            // On a failure status the primary becomes the manager at managerIx -
                            // 1, the last one chosen by rotation, clamped at 0 when no rotation
                            // has happened yet.
                            m_primary = (String)m_managers[Math.max(managerIx - 1, 0)];
                        }

                    }
                    catch (XmlRpcException xre)
                    {
                        println(Utils.getStackTrace(xre));
                        // A transport error clears the primary, so the next round falls back to
                        // rotating through the manager list.
                        m_primary = null;
                    }
                }
            }
        }

        private HeartbeatThread m_thread = new HeartbeatThread();

        private Object[]        m_managers;

        private String          m_id;
        private String          m_sessionId;
        private int             m_port;

        private String          m_primary;

        private XmlRpcClient    m_client;

    }

    /**
     * Hands back the same object it was built with for every request, so the server shares one
     * handler across all requests.
     */
    private class MyRequestProcessorFactory implements RequestProcessorFactoryFactory.RequestProcessorFactory
    {
        private MyRequestProcessorFactory(Object pObject)
        {
            m_object = pObject;
        }

        public Object getRequestProcessor(XmlRpcRequest pRequest) throws XmlRpcException
        {
            return m_object;
        }

        Object m_object;
    }

    /**
     * Looks factories up by handler class name; a class with no registered factory yields null.
     */
    private class MyRequestProcessorFactoryFactory implements RequestProcessorFactoryFactory
    {
        TreeMap<String, RequestProcessorFactoryFactory.RequestProcessorFactory> m_factoryMap = new TreeMap<String, RequestProcessorFactoryFactory.RequestProcessorFactory>();

        private void addFactory(String pClassName, RequestProcessorFactoryFactory.RequestProcessorFactory pFactory)
        {
            m_factoryMap.put(pClassName, pFactory);
        }

        public RequestProcessorFactoryFactory.RequestProcessorFactory getRequestProcessorFactory(Class pClass) throws XmlRpcException
        {
            try
            {
                return m_factoryMap.get(pClass.getName());
            }
            catch (Exception ex)
            {
                throw new XmlRpcException(null, ex);
            }
        }

    }

    private class MyXmlrpcHandler implements Application
    {

        @Override
        public Map<Object, Object> stop(Map<Object, Object> pArgs)
        {
            return null;
        }

        @Override
        public Map<Object, Object> getStatus(Map<Object, Object> pArgs)
        {
            return null;
        }

        /**
         * Writes the text to log.txt and returns it unchanged.
         */
        public String echo(String pEcho)
        {
            println(pEcho);
            return pEcho;
        }

    }
}
