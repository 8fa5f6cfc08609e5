/*
 * Command-line tool that logs into a cluster manager over XML-RPC and prints the pid of each
 * instance of one application. The constructor parses five arguments and builds the client, login
 * stores the session id returned by "Cluster.login", and printPID sends that id with a
 * "Cluster.resolveKeys" request and reads pids from the reply. The calls must run in that order
 * because the session id is passed between them through a field. The nested CertTrustProvider
 * registers a trust manager factory under its own algorithm name that hands back the trust
 * managers of the platform PKIX factory.
 */
package com.sybase.esp.cluster.test;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class PIDFinder
{
    /**
     * Built once in the constructor and reused by both login and printPID.
     */
    private XmlRpcClient  _client;
    private String        _uri;
    private String        _workspace;
    private String        _project;
    /**
     * Null until login succeeds; printPID sends whatever value it holds at that time.
     */
    private String        _sessionId;
    private String        _user;
    private String        _password;

    // Logs in and prints the pid of each instance of the given application
    public static void main(String[] args) throws Exception
    {
        PIDFinder pidFinder = new PIDFinder(args);
        pidFinder.login();
        pidFinder.printPID();
    }

    public PIDFinder(String[] args) throws Exception
    {
        // On a wrong count the constructor only prints usage and returns, so every field stays
        // null.
        if(args.length != 5)
        {
            System.err.println("args must be: protocol://host:port workspace project username password");
            System.err.println("#args = "+args.length);
            return;
        }

        // Arguments are read in the fixed order address, workspace, project, user, password.
        int j = 0;
        _uri = args[j++];
        _workspace = args[j++];
        _project = args[j++];
        _user = args[j++];
        _password = args[j++];
        
        // Intializes, creates the XmlRpcClient
        _client = newClient(_uri);
    }
 
    private XmlRpcClient newClient(String uri) throws Exception
    {
        if (uri != null)
        {

            // Only http and https addresses are accepted; anything else ends the process with
            // status -1 instead of throwing.
            if (!uri.startsWith("https:") && !uri.startsWith("http:"))
            {
                System.err.println("unrecognized protocol in specified url");
                System.exit(-1);
            }
         
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            // The XML-RPC endpoint is the base address plus "/xmlrpc"; extensions are off and both
            // timeouts are 60 seconds.
            config.setServerURL(new URL(uri + "/xmlrpc"));
            config.setEnabledForExtensions(false);
            config.setConnectionTimeout(60000);
            config.setReplyTimeout(60000);

            XmlRpcClient client = new XmlRpcClient();
            client.setConfig(config);

            return client;
        }

        // Reached only when uri is null.
        throw new IllegalArgumentException("Must provide valid url");
    }
    

    
    private void printPID() throws Exception
    {

        Map<String, Object> parameters = null;
        Vector<Object> params = new Vector<Object>();

        // setup parameters
       
        parameters = new HashMap<String, Object>();
        parameters.put("workspace-name", _workspace);
        parameters.put("application-name", _project);
        parameters.put("session-id", _sessionId);
        // A single "*" entry is sent as the key list, with "application" as the resolve type; the
        // reply is then read for each instance's "pid" key.
        parameters.put("resolve-key-list", new String[]{ "*" } );
        parameters.put("resolve-type", "application");
                      

        params.add(parameters);

        // make the call
        @SuppressWarnings("unchecked")
        Map<String, Object> results = (Map<String, Object>) _client.execute("Cluster.resolveKeys", params);

        // check results status
        String status = (String) results.get("rpc-status");
        // Only a "success" status produces output on standard out; otherwise the workspace,
        // project and failure text go to standard error.
        if (status.equals("success"))
        {         
                // The reply has two shapes: an instance list with one key map per entry, or a
                // single top-level key map when the list is absent.
                Object[] applicationKeys= (Object[]) results.get("application-instance-list");  
                if(applicationKeys != null)
                {
                    for (Object s : applicationKeys)
                    {
                        // Each entry is a struct whose "application-keys" member is itself a
                        // struct of string keys; one line is printed per instance, and an entry
                        // without a pid key prints "null".
                        Map<String, String> keymap = (Map<String, String>) ((Map<String, Object>)s).get("application-keys");
                        String pid = (String) keymap.get("pid");
                        System.out.println(pid);
                    }
                }
                else
                {
                    Map<String, String> keymap = (Map<String, String>) results.get("application-keys");
                    String pid = (String) keymap.get("pid");
                    System.out.println(pid);
                }
         }
        else
        {
            System.err.println("FAILED: " + _workspace + " " + _project);
            System.err.println("FAILURE: " + (String) results.get("rpc-failure"));
        }
    }
    
    private void login() throws Exception
    {
        Vector<Object> params = new Vector<Object>();

        Map<String, Object> parameters = new HashMap<String, Object>();
        // The user name and password are sent as UTF-8 byte arrays under a "user" login type.
        parameters.put("login-type", "user");
        try
        {
            parameters.put("login-user", _user.getBytes("UTF-8"));
            parameters.put("login-password", _password.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            // Every Java platform is required to support UTF-8, so this exit path is not expected
            // to run.
            System.exit(-1);
        }
        params.add(parameters);

        // make the call
        @SuppressWarnings("unchecked")
        Map<String, Object> results = (Map<String, Object>) _client.execute("Cluster.login", params);

        // check results status
        if (((String) results.get("rpc-status")).equals("success"))
        {
            // Kept for the later resolveKeys call; on failure the field keeps its previous value,
            // null on the first call, and main still goes on to printPID.
            _sessionId = (String) results.get("session-id");
        }
        else
        {
            System.err.println("FAILED: Manager.login");
            System.err.println("FAILURE: " + (String) results.get("rpc-failure"));
        }
    }

    // Class CertTrustProvider
    public static final class CertTrustProvider extends Provider
    {

        private static final long serialVersionUID = 1L;
        private static final String s_name = "SybaseESP";
        private static final double s_version = 1.0;
        private static final String s_info = "Auto certificate trust provider";
        
        /**
         * Registers, inside doPrivileged, one "TrustManagerFactory.CertTrust509" service entry
         * naming CertTrustProviderFactory, so a lookup of that algorithm through this provider
         * instantiates the factory class by name.
         */
        public CertTrustProvider()
        {
            super(s_name, s_version, s_info);

            AccessController.doPrivileged(new PrivilegedAction<Object>()
            {
                @Override
                public Object run()
                {
                    put("TrustManagerFactory." + CertTrustProviderFactory.getAlgorithm(), CertTrustProviderFactory.class.getName());
                    return null;
                }
            });
        }

        /**
         * Inserts the provider at the highest priority position once per JVM, checked by provider
         * name, and sets "ssl.TrustManagerFactory.algorithm" to its algorithm so
         * TrustManagerFactory.getDefaultAlgorithm returns it afterwards.
         */
        public static void install()
        {
            if (Security.getProvider(s_name) == null)
            {
                Security.insertProviderAt(new CertTrustProvider(), 1);
                Security.setProperty("ssl.TrustManagerFactory.algorithm", CertTrustProviderFactory.getAlgorithm());
            }
        }
        
        public static final class CertTrustProviderFactory extends TrustManagerFactorySpi
        {
            public static String getAlgorithm()
            {
                return "CertTrust509";
            }
            
            /**
             * Null until engineInit with a KeyStore runs; engineGetTrustManagers refuses to answer
             * before then.
             */
            private TrustManagerFactory m_delegate;

            @Override
            protected void engineInit(KeyStore keyStore) throws KeyStoreException
            {
                try
                {
                    // All trust decisions go to the platform PKIX factory initialized with the
                    // same key store; a missing PKIX algorithm is rethrown as KeyStoreException to
                    // fit the method signature.
                    m_delegate = TrustManagerFactory.getInstance("PKIX");
                }
                catch (NoSuchAlgorithmException e)
                {
                    throw new KeyStoreException(e);
                }
                m_delegate.init(keyStore);
            }
            
            @Override
            protected void engineInit(ManagerFactoryParameters managerFactoryParameters) throws InvalidAlgorithmParameterException
            {
                // Only the KeyStore form of initialization is supported.
                throw new InvalidAlgorithmParameterException("SybaseESP does not use ManagerFactoryParameters");
            }

            @Override
            protected TrustManager[] engineGetTrustManagers()
            {
                if (m_delegate == null)
                {
                    throw new IllegalStateException("TrustManagerFactory is not initialized");
                }
                return m_delegate.getTrustManagers();
            }
        }
    }
    
}
