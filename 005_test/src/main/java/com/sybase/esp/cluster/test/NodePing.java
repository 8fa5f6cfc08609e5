/*
 * Checks whether a cluster node answers over XML-RPC and turns the answer into the process exit
 * code. main builds the client with initialize, then nodePing sends the ping method through
 * execute, which wraps the parameter map as the single positional argument. The exit status is 0
 * only when the reply reports success and a running node; any other reply or any exception exits
 * with 1.
 */
package com.sybase.esp.cluster.test;

import com.sybase.esp.cluster.NodeMethod;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class NodePing
{
    
    protected XmlRpcClient              m_client;

    /**
     * Appends "/xmlrpc" to the given base address and returns false without creating a client when
     * the result is not a valid URL, leaving m_client null. Connection and reply timeouts are both
     * 60 seconds (60000 ms).
     */
    protected boolean initialize(String uri)
    {
        URL url = null;
        
        try
        {
            url = new URL(uri + "/xmlrpc");
        }
        catch (MalformedURLException e)
        {
            return false;
        }

        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(url);
        config.setEnabledForExtensions(false);
        config.setConnectionTimeout(60000);
        config.setReplyTimeout(60000);
        
        m_client = new XmlRpcClient();
        m_client.setConfig(config);

        return true;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> execute(String method, Map<String, Object> params) throws XmlRpcException
    {
        // The server expects one struct argument, so the map becomes element zero of the argument
        // vector.
        Vector<Object> vector = new Vector<Object>();
        vector.add(params);
        return (Map<String, Object>) m_client.execute(method, vector);
    }

    public Map<String, Object> nodePing(Map<String, Object> parameters) throws XmlRpcException
    {
        return execute(NodeMethod.ping.getMethod(), parameters);
    }
                
    public static void main(String[] args)
    {
        NodePing node = new NodePing();
        // The boolean result is ignored; with a bad address m_client stays null, the call below
        // throws, and the catch leads to exit code 1.
        node.initialize(args[0]);
        Map<String, Object> parameters = new HashMap<String, Object>();
        try
        {
            Map<String, Object> results = node.nodePing(parameters);
            // Comparing from the literal side means a missing key yields false instead of a
            // NullPointerException.
            if(("success").equals(results.get("rpc-status"))) 
            {
                if(("true").equals(results.get("node-is-running")))
                {
                    System.exit(0);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }    
        System.exit(1);
    }
}
