/*
 * Runs an interactive console that reads one command per line from standard input and turns it
 * into either a local action or a remote call on a cluster service. handleCommand splits each line
 * into tokens, puts the !using service in front when one is set, and dispatches on the first
 * token. Each service handler builds one parameter struct, copies the stored session-id into it,
 * and sends it through ClientWrapper, which uses the open websocket if there is one and otherwise
 * the XML-RPC client built by newClient. A successful login stores its session-id in m_map for
 * later calls. XML parameter files are walked recursively into nested maps, arrays and scalar
 * values.
 */
package com.sybase.esp.cluster.test;

import com.sybase.esp.cluster.impl.Utils;
import com.sybase.esp.cluster.websocket.WebSocketClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This simple test client provides basic command line access to a collection of Sybase ESP Cluster RPC
 * interfaces via XML-RPC.  The basic flow is to enter a URL which specifies the protocol to be used
 * along with the host and port on which the RPC service is running.  This specified URL is used with
 * the Apache XML-RPC client.  A URL may be specified on the command line when launching this client.
 * If no URL is provided, you can set one by using the command "!url <protocol>://<host>:<port>".
 * To stop the client, enter "!quit".
 * <p>
 * RPC commands are of the form "<object> <method> param1 param2 ... paramN".  The <object> is the
 * name of the service against which RPC methods will be delivered, i.e. "cluster", "manager",
 * "controller", "node" or "project".  The <method> is the RPC method name.
 * An example: <u>"cluster getNodes"</u>
 * <p>
 * Local commands are prefaced with a '!' character:
 * <ul>
 * <li>!using <object> \t\t --- prefixes all following non-local commands with the object (Cluster, Manager, Controller or Node); "!using clear" removes it
 * <li>!map get <key> \t\t --- this gets the value with the specified key from the client's map used for RPC calls
 * <li>!map put <key> <value> \t\t --- this puts the specified key/value pair in the client's map used for RPC calls
 * <li>!map remove <key> \t\t --- this removes the entry with the key from the client's map used for RPC calls
 * <li>!map getall \t\t --- this shows the value of all the keys/values in the client's map used for RPC calls
 * <li>!map clear \t\t --- this clears all the keys/values in the client's map used for RPC calls
 * <li>!rt ... \t\t --- same modifiers as !map, for the runtime properties sent when adding an application
 * <li>!failover get|getall|set|remove|clear \t\t --- manages the failover options sent when adding an application
 * <li>!sysprop get|getall|set|clear \t\t --- manages the JVM system properties
 * </ul>
 * 
 * <p>
 * Failover option names:
 * <ul>
 * <li>enabled .... whether failover is enabled
 * <li>failures-interval ... the interval for failures
 * <li>failures-per-interval .... the number of failures per interval
 * </ul>
 * 
 * <p>
 * Processing commands:
 * <ul>
 * <li>!url <url> \t\t --- this sets the url used for RPC calls when making XML-RPC calls
 * <li>!open \t\t --- this opens a websocket client against the url
 * <li>!close \t\t --- this closes the currently open websocket client
 * </ul>
 * 
 * <p>
 * Control commands:
 * <ul>
 * <li>!quit \t\t --- this quits the client
 * </ul>
 *
 */
public class ClusterClient
{

	// all RPC calls go through the ClienetWrapper client
	private ClientWrapper m_client = new ClientWrapper();
	
	/**
	 * Wraps standard input; start creates it once and reads one line from it on each pass of the
	 * loop.
	 */
	private BufferedReader m_lineReader;
	/**
	 * Loop flag for start; handleCommand clears it on !quit or at end of input.
	 */
	private boolean m_running = false;
	
	/**
	 * Service name put in front of every command that does not start with '!', and shown before
	 * the prompt; null means no prefix. handleUsingCommand only ever sets it to one of four fixed
	 * capitalized names or back to null.
	 */
	private String m_using;
	
	// map of "properties"
	private Map<String,String> m_map = new TreeMap<String,String>();
	
	// map of "runtime" properties
	private Map<String,String> m_rt = new TreeMap<String,String>();
	
	/**
	 * Failover options that addApplication copies into its params under a 'failover-' prefix.
	 * handleFailoverCommand stores 'enabled' as a String and the two interval keys as Integers.
	 * Being a TreeMap, getAll lists the keys in sorted order.
	 */
	private Map<String,Object> m_failover = new TreeMap<String,Object>(); 
	
	/**
	 * Any exception from start propagates out of main. start catches per-command errors itself, so
	 * only setup failures escape, such as a malformed URL given on the command line.
	 */
	public static void main(String[] args) throws Exception
	{
		new ClusterClient().start(args);
	}

	/**
	 * Takes at most one argument, the base URL. With none, remote commands have no XML-RPC client
	 * until a later !url sets one. It then loops, reading and handling commands until m_running is
	 * cleared.
	 */
	public void start(String[] args) throws Exception
	{
		System.out.println("hello...version 0.2.1");
		
		// Two or more arguments end the run before any client or reader is created.
		if ( args.length > 1 )
		{
			System.out.println("Error:  too many args - protocol://host:port must be supplied (in that format)");
			return;
		}
		
		if ( args.length == 1 )
		{
			// Builds the XML-RPC client now, so the first typed command can call out at once.
			newClient(args[0]);
		}
		
		m_lineReader = new BufferedReader(new InputStreamReader(System.in));
		
		m_running = true;
		// Each pass prints the prompt, reads a line and handles it. The catch below prints any
		// failure in one command, including runtime exceptions from bad casts or number parsing,
		// without ending the session.
		while ( m_running )
		{
			try
			{
				// prompt for our next command...
				if ( m_using != null )
				{
					// The prompt shows the active service, e.g. 'Cluster> ' after '!using
					// cluster'.
					System.out.print(m_using);
				}
				System.out.print("> ");
				
				// readLine returns null at end of input, and handleCommand treats that as a
				// request to quit.
				handleCommand(m_lineReader.readLine());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Base URL as typed, without the '/xmlrpc' suffix; openWebSocket uses it unchanged. It is only
	 * updated when the scheme is http or https.
	 */
	String m_url;
	/**
	 * Builds a new XML-RPC client for the URL and puts it in the wrapper in place of the old one.
	 * A null url changes nothing. An unrecognized scheme prints a message and also leaves the old
	 * client and m_url as they were.
	 */
	private void newClient(String url) throws Exception
	{
		if ( url != null )
		{
			// For https, the SDK trust provider's install is called before the client is created,
			// so it is in place ahead of the first connection.
			if ( url.startsWith("https:") )
			{
				com.sybase.esp.sdk.internal.CertTrustProvider.install();
				
			}
			else if ( !url.startsWith("http:") )
			{
				// Schemes are matched case-sensitively, so a URL beginning 'HTTP:' is rejected
				// here.
				System.out.println("unrecognized protocol in specified url");
				return;
			}
			
			// save the url to use for websocket connections
			m_url = url;
			
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		    config.setServerURL(new URL(url+"/xmlrpc"));
		    // With extensions off, calls use only standard XML-RPC types; byte[] values such as
		    // the login and ccx data travel as base64.
		    config.setEnabledForExtensions(false);
		    // Connection and reply each time out after 60 * 1000 = 60000 milliseconds, that is,
		    // one minute.
		    config.setConnectionTimeout(60 * 1000);
		    config.setReplyTimeout(60 * 1000);

		    // Replaces only the XML-RPC client. If a websocket is open, ClientWrapper.execute
		    // keeps using it until !close.
		    m_client.m_xmlrpc = new XmlRpcClient();
		    m_client.m_xmlrpc.setConfig(config);
		}
	}
	
	/**
	 * Opens a websocket against the last URL that newClient accepted. From then on
	 * ClientWrapper.execute sends every call through it instead of XML-RPC.
	 */
	private void openWebSocket() throws Exception
	{
		m_client.m_websocket = WebSocketClient.open(m_url);
		
		System.out.println("now using websocket client");
	}
		
	/**
	 * Closes the websocket opened by !open with close code 3102 and a reason text, so that calls
	 * fall back to the XML-RPC client.
	 */
	private void closeWebSocket() throws Exception
	{
		m_client.m_websocket.close(3102, "Client closing");
		// Setting the field to null is what switches ClientWrapper.execute back to XML-RPC.
		m_client.m_websocket = null;
		
		System.out.println("now using xmlrpc client");
	}
		
	/**
	 * Turns one input line into tokens and dispatches on the first one. Lines starting with '!'
	 * are local and never get the !using prefix. Other lines get the active service put in front,
	 * so with '!using node' the line 'getNodes' becomes ['Node', 'getNodes'].
	 */
	private void handleCommand(String line) throws Exception
	{
		String cmd = null;
		
		if ( line != null )
			cmd = line.trim();
		
		// A null line (end of input) ends the session as "!quit" does. A blank line does nothing.
		// A line starting with "//" is treated as a comment, which lets scripted input carry notes.
		if ( cmd == null )
			m_running = false;
		// The '//' test looks at the raw line, not the trimmed one, so a '//' that follows leading
		// spaces is not skipped and is parsed as a command.
		if ( (cmd == null) || line.startsWith("//") || (cmd.length() == 0) )
		{
			return;
		}
		
		boolean forceLocal = false;
		
		// Only the first character decides. A '!' command skips the service prefix even while
		// !using is active.
		if ( cmd.startsWith("!") )
		{
			// starts with a !, forcing use of the client...
			forceLocal = true;
		}
		
		String tmp = cmd;
		
		// Splitting on runs of spaces collapses repeated spaces, but tabs stay inside tokens.
		// Because cmd is already trimmed, no empty leading token appears.
		String[] tokens = cmd.split(" +");
		
		String[] tok_new;
		
		int j = 0;
		
		// The array gets one extra leading slot only when a prefix will be inserted. This keeps
		// the service at index 0 and the method at index 1 for every handler.
		if ( !forceLocal && (m_using != null) )
		{
			// there are no force local indicators and a service is set, so
			// prefix the command with that service
			tok_new = new String[tokens.length+1];
			tok_new[j++] = m_using;
		}
		else
		{
			tok_new = new String[tokens.length];
		}
		
		// add all the original tokens...
		for ( int i=0; i<tokens.length; i++ )
		{
			if ( !forceLocal && (m_using != null) )
			{
				// Shifted by one so that index 0 stays free for the prefix.
				tok_new[i+1] = tokens[i].trim();
			}
			else
			{
				tok_new[i] = tokens[i].trim();
			}
		}
		
		// how the command is parsed depends upon the first token...this is the service or method name
		String service = tok_new[0];
		
		// Service names match case-insensitively, but each handler compares method names
		// case-sensitively. A first token that matches none of the branches does nothing and
		// prints nothing.
		if ( service.equalsIgnoreCase("cluster") )
		{
			handleClusterCommands(tok_new);
		}
		else if ( service.equalsIgnoreCase("manager") )
		{
			handleManagerCommands(tok_new);
		}
		else if ( service.equalsIgnoreCase("controller") )
		{
			handleControllerCommands(tok_new);
		}
		else if ( service.equalsIgnoreCase("node") )
		{
			handleNodeCommands(tok_new);
		}
		else if ( service.equalsIgnoreCase("project") )
		{
			handleProjectCommands(tok_new);
		}
		else if ( service.equalsIgnoreCase("!using") )
		{
			handleUsingCommand(tok_new);
		}
		else if ( service.equalsIgnoreCase("!url") )
		{
			// !url without an argument is rejected before newClient runs, so the current client
			// stays as it is.
			if ( tok_new.length < 2 )
			{
				System.out.println("No url specified");
				return;
			}
			
			newClient(tok_new[1]);
		}
		else if ( service.equalsIgnoreCase("!open") )
		{
			openWebSocket();
		}
		else if ( service.equalsIgnoreCase("!close") )
		{
			closeWebSocket();
		}
		else if ( service.equalsIgnoreCase("!map") )
		{
			// !map and !rt share one handler and differ only in the target map. m_map supplies the
			// session-id and keystore settings; m_rt supplies the addApplication runtime data.
			handleMapCommand(tok_new, m_map);
		}
		else if ( service.equalsIgnoreCase("!rt") )
		{
			handleMapCommand(tok_new, m_rt);
		}
		else if (service.equalsIgnoreCase("!failover"))
		{
			handleFailoverCommand(tok_new);
		}
		else if (service.equalsIgnoreCase("!sysprop"))
		{
			handleSyspropCommand(tok_new);
		}
		else if (service.equalsIgnoreCase("!quit"))
		{
			// quit under all circumstances
			m_running = false;
		}
	}
	
	/**
	 * Stores a canonical capitalized name, so '!using CLUSTER' stores 'Cluster', which the
	 * case-insensitive dispatch still matches. 'project' is not accepted here, and an unknown name
	 * leaves the prefix unchanged without any message.
	 */
	private void handleUsingCommand(String[] tokens)
	{
		// next token is the object to "use"...
		if ( tokens.length < 2 )
		{
			System.out.println("no modifier for using command supplied");
			return;
		}
		
		if ( tokens[1].equalsIgnoreCase("Cluster") )
		{
			m_using = "Cluster";
		}
		else if ( tokens[1].equalsIgnoreCase("Manager") )
		{
			m_using = "Manager";
		}
		else if ( tokens[1].equalsIgnoreCase("Controller") )
		{
			m_using = "Controller";
		}
		else if ( tokens[1].equalsIgnoreCase("Node") )
		{
			m_using = "Node";
		}
		else if ( tokens[1].equalsIgnoreCase("clear") )
		{
			m_using = null;
		}
	}
	
	/**
	 * Maintains m_failover, which addApplication later copies into its params. Modifiers match
	 * case-insensitively; key names match case-sensitively.
	 */
	private void handleFailoverCommand(String[] tokens)
	{
		// next token is the failover modifier...
		if (tokens.length < 2)
		{
			System.out.println("no modifier for failover command supplied");
			return;
		}
		
		if (tokens[1].equalsIgnoreCase("get"))
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no key name for failover get supplied");
				return;
			}
			
			Object value = m_failover.get(tokens[2]);
			System.out.println("failover[" + tokens[2] + "]=[" + value + "]");
		}
		else if (tokens[1].equalsIgnoreCase("getAll"))
		{
			// show all items
			Iterator<Entry<String, Object>> iter = m_failover.entrySet().iterator();
			
			while (iter.hasNext())
			{
				Entry<String, Object> entry = iter.next();
				
				System.out.println("failover[" + entry.getKey() + "]=[" + entry.getValue() + "]");
			}
		}
		else if (tokens[1].equalsIgnoreCase("set"))
		{
			// set accepts only three key names. Once the argument count checks pass, any other key
			// is ignored without a message.
			if ( tokens.length < 3 )
			{
				System.out.println("no key name/value for failover set supplied");
				return;
			}
			
			if ( tokens.length < 4 )
			{
				System.out.println("no value for failover set supplied");
				return;
			}
			
			// place it in the map
			if (tokens[2].equals("enabled"))
			{
				// 'enabled' is stored as the raw token, e.g. the String 'true', not as a Boolean.
				m_failover.put(tokens[2], tokens[3]);
				
				Object value = m_failover.get(tokens[2]);
				System.out.println("failover[" + tokens[2] + "]=[" + value + "]");
			}
			else if (tokens[2].equals("failures-interval") || tokens[2].equals("failures-per-interval"))
			{
				// The interval keys are stored as Integer so they go out as XML-RPC ints.
				// Non-numeric text throws NumberFormatException before the put, leaving the map
				// unchanged, and start prints the trace.
				Integer i = Integer.parseInt(tokens[3]);
				m_failover.put(tokens[2], i);
				
				Object value = m_failover.get(tokens[2]);
				System.out.println("failover[" + tokens[2] + "]=[" + value + "]");
			}
		}
		else if (tokens[1].equalsIgnoreCase("remove"))
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no key name for failover remove supplied");
				return;
			}
			
			// remove the key with the specified name from the map
			System.out.println("failover[" + tokens[2] + "] removed");
			// Removing a key that is not there is harmless; the message is printed either way.
			m_failover.remove(tokens[2]);
		}
		else if (tokens[1].equalsIgnoreCase("clear"))
		{
			System.out.println("clearing all failover options");
			m_failover.clear();
		}
		else
		{
			System.out.println("unknown modifier");
		}
	}
	
	/**
	 * Reads and writes the system properties of this client's own JVM, so a set value is seen by
	 * any later code in the process that reads that property. An unknown modifier is ignored
	 * without a message.
	 */
	private void handleSyspropCommand(String[] tokens)
	{
		// next token is the sysprop modifier...
		if (tokens.length < 2)
		{
			System.out.println("no modifier for sysprop command supplied");
			return;
		}

		if (tokens[1].equalsIgnoreCase("get"))
		{
			if (tokens.length > 2)
			{
				// A property that is not set prints as [null].
				String value = System.getProperty(tokens[2]);
				System.out.println("System property[" + tokens[2] + "]=[" + value + "]");
			}
			else
			{
				System.out.println("no property name for sysprop get supplied");
			}		}
		else if (tokens[1].equalsIgnoreCase("getAll"))
		{
			// show all sysprops
			for (String key : System.getProperties().stringPropertyNames())
			{
				// stringPropertyNames lists only keys whose key and value are both Strings, in no
				// set order.
				String value = System.getProperty(key);
				System.out.println("System property[" + key + "]=[" + value + "]");			
			}
		}
		else if (tokens[1].equalsIgnoreCase("set"))
		{
			if (tokens.length > 2)
			{
				if (tokens.length > 3)
				{
					// place it in the system properties
					System.setProperty(tokens[2], tokens[3]);
					
					String value = System.getProperty(tokens[2]);
					System.out.println("System property[" + tokens[2] + "]=[" + value + "]");
				}
				else
				{
					System.out.println("no value for sysprop set supplied");
				}
			}
			else
			{
				System.out.println("no property name/value for sysprop set supplied");
			}
		}
		else if (tokens[1].equalsIgnoreCase("clear"))
		{
			if (tokens.length > 2)
			{
				// clear the specified sysprop name
				System.clearProperty(tokens[2]);
				// Clearing a name that is not set prints the same confirmation.
				System.out.println("System property[" + tokens[2] + "] cleared");
			}
			else
			{
				System.out.println("no property name for sysprop clear supplied");
			}
		}
	}
		
	/**
	 * Works on whichever map is passed in, m_map or m_rt, so get, getAll, put, remove and clear
	 * have the same syntax for both. A value is a single token because the line is split on
	 * spaces, so it cannot contain a space. An unknown modifier is ignored without a message.
	 */
	private void handleMapCommand(String[] tokens, Map<String,String> map)
	{
		// next token is the map modifier...
		if ( tokens.length < 2 )
		{
			System.out.println("no modifier for map command supplied");
			return;
		}
		
		if ( tokens[1].equalsIgnoreCase("get") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no key for map get supplied");
				return;
			}
			
			// A missing key prints as [null].
			String value = (String)map.get(tokens[2]);
			System.out.println("map[" + tokens[2] + "]=[" + value + "]");
		}
		else if ( tokens[1].equalsIgnoreCase("getAll") )
		{
			// show all items
			Iterator<Entry<String,String>> iter = map.entrySet().iterator();
			
			while ( iter.hasNext() )
			{
				Entry<String,String> entry = iter.next();
				
				System.out.println("map[" + entry.getKey() + "]=[" + entry.getValue() + "]");
			}
		}
		else if ( tokens[1].equalsIgnoreCase("put") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no key/value for map put supplied");
				return;
			}

			if ( tokens.length < 4 )
			{
				System.out.println("no value for map put supplied");
				return;
			}
			
			// place it in the map
			map.put(tokens[2], tokens[3]);
			
			// Reading back after put echoes the stored value. Tokens after the value are dropped,
			// so 'put k a b' stores 'a'.
			String value = (String)map.get(tokens[2]);
			System.out.println("map[" + tokens[2] + "]=[" + value + "]");
		}
		else if ( tokens[1].equalsIgnoreCase("remove") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no key for map remove supplied");
				return;
			}
			
			// remove the key with the specified name from the map
			map.remove(tokens[2]);
			System.out.println("map[" + tokens[2] + "] removed");
		}
		else if ( tokens[1].equalsIgnoreCase("clear") )
		{
			System.out.println("clearing map");
			map.clear();
		}
	}
	
	/**
	 * Copies the session-id from m_map into the outgoing params when one is stored, whether it
	 * came from a login or from '!map put session-id ...'. With none stored, the key is simply
	 * left out.
	 */
	private void setSessionId(Map<String,Object> map)
	{
		String sessionId = null;
		
		if ( m_map.containsKey("session-id") )
		{
			sessionId = m_map.get("session-id");
			
			// insert the session-id into the map
			map.put("session-id", sessionId);
		}
	}
	
	/**
	 * Returns the stored session-id, or an empty string when none is stored. It serves calls that
	 * take the id as a bare positional argument rather than a struct key.
	 */
	private String getSessionId()
	{
		String sessionId = "";
		
		if ( m_map.containsKey("session-id") )
		{
			sessionId = m_map.get("session-id");
		}
		
		return sessionId;
	}
	
	/**
	 * Handles methods of the Cluster service. Each branch checks its positional tokens, builds one
	 * params struct, adds the session-id and sends the struct as the only element of the argument
	 * list. Results are cast to maps whose 'rpc-status' decides what is printed. An unknown method
	 * name prints only the 'Executing' line.
	 */
	private void handleClusterCommands(String[] tokens) throws XmlRpcException
	{
		// second token is the method
		if ( tokens.length < 2 )
		{
			System.out.println("no method supplied for Cluster command");
			return;
		}
		
		String method = tokens[1];
		
		System.out.println("Executing Cluster." + method + " command");
		
		if ( method.equals("getNodes") )
		{
			Map<String,Object> params = new HashMap<String,Object>();
			
			// Three forms: no argument lists all nodes, one token is a node name, and a specifier
			// plus a value selects by type or name. For example 'byType manager' sends node-type
			// 'node-type-manager', and 'byName n1' sends node-name 'n1'.
			if ( tokens.length > 2 )
			{
				// token tells us how to specify
				if ( tokens.length > 3 )
				{
					if ( tokens[2].equalsIgnoreCase("byType") )
					{
						// Type values are compared case-sensitively, while the specifier word is
						// not.
						if ( tokens[3].equals("manager") )
						{
							params.put("node-type","node-type-manager");
						}
						else if ( tokens[3].equals("controller") )
						{
							params.put("node-type","node-type-controller");
						}
						else if ( tokens[3].equals("*") )
						{
							params.put("node-type", "*");
						}
						else
						{
							System.out.println("Unrecognized node type specified '" + tokens[3] + "'");
							return;
						}
					}
					else if ( tokens[2].equalsIgnoreCase("byName") )
					{
						params.put("node-name", tokens[3]);
					}
					else
					{
						System.out.println("Unrecognized node specifier '" + tokens[2] + "'");
						return;
					}
				}
				else
				{
					// just specify the name of the node
					params.put("node-name", tokens[2]);
				}
			}

			Vector<Object> v = new Vector<Object>();

			v.add(params);

			// The params map is already in the vector, so the session-id added here still reaches
			// the call, because the vector holds the same map object.
			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + method, v);

			// Only the exact status 'success' counts as success; any other value prints FAILED.
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				System.out.println("SUCCESS:  Cluster." + method);

				// node-list arrives as an Object[] of structs, one per node. Each is printed
				// between separator lines.
				Object[] nodeList = (Object[])result.get("node-list");

				for ( int i=0; i<nodeList.length; i++ )
				{
					Map<String,Object> node = (Map<String,Object>)nodeList[i];
					
					System.out.println("============================================================");
					System.out.println("Node name = " + node.get("node-name"));
					System.out.println("Node URL = " + node.get("node-url"));
					System.out.println("Node cluster = " + node.get("cluster-name"));
					System.out.println("Node is a manager = " + node.get("node-is-manager"));
					System.out.println("Node is a controller = " + node.get("node-is-controller"));
				}
				System.out.println("============================================================");
			}
			else
				System.out.println("FAILED: Cluster." + method);
		}
		else if ( method.equals("getManagers") )
		{
			Vector<Object> v = new Vector<Object>();

			Map<String,Object> params = new HashMap<String,Object>();
			
			v.add(params);

			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + method, v);
			
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				System.out.println("SUCCESS:  Cluster." + method);

				Object[] managerList = (Object[])result.get("manager-list");

				for ( int i=0; i<managerList.length; i++ )
				{
					System.out.println("Manager[" + i + "] " + managerList[i]);
				}
			}
			else
			{
				System.out.println("FAILED: Cluster." + method);
				// On failure the whole result struct is dumped through print.
				print(result);
			}
		}
		else if ( method.equals("getControllers") )
		{
			Vector<Object> v = new Vector<Object>();

			Map<String,Object> params = new HashMap<String,Object>();
			v.add(params);
			
			setSessionId(params);
			
			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + method, v);

			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				System.out.println("SUCCESS:  Cluster." + method);

				Object[] controllerList = (Object[])result.get("controller-list");

				for ( int i=0; i<controllerList.length; i++ )
				{
					System.out.println("Controller[" + i + "] " + controllerList[i]);
				}
			}
			else
				System.out.println("FAILED: Cluster." + method);
		}
		else if ( method.equals("getWorkspaces") )
		{
			Vector<Object> v = new Vector<Object>();

			Map<String,Object> params = new HashMap<String,Object>();
			
			v.add(params);

			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + method, v);
			
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				System.out.println("SUCCESS:  Cluster." + method);

				Object[] workspaceList = (Object[])result.get("workspace-list");

				for ( int i=0; i<workspaceList.length; i++ )
				{
					System.out.println("Workspace[" + i + "] " + workspaceList[i]);
				}
			}
			else
				System.out.println("FAILED: Cluster." + method);
		}
		else if ( method.equals("getApplications") )
		{
			// Takes up to four optional positional filters: workspace, application, type and
			// controller. '*' skips a filter but keeps the later positions, e.g. 'getApplications
			// * app1' filters by application name only.
			Map<String,Object> params = new HashMap<String,Object>();

			if ( tokens.length > 2 )
			{
				String tmp = tokens[2];
				
				if ( !tmp.equals("*") )
				{
					params.put("workspace-name", tmp);
				}
			}

			if ( tokens.length > 3 )
			{
				String tmp = tokens[3];
				
				if ( !tmp.equals("*") )
				{
					params.put("application-name", tmp);
				}
			}

			if ( tokens.length > 4 )
			{
				String tmp = tokens[4];
				
				if ( !tmp.equals("*") )
				{
					params.put("application-type", tmp);
				}
			}

			if ( tokens.length > 5 )
			{
				String tmp = tokens[5];
				
				if ( !tmp.equals("*") )
				{
					params.put("controller-name", tmp);
				}
			}

			Vector<Object> v = new Vector<Object>();
			v.add(params);

			setSessionId(params);
			
			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + method, v);

			// The result is printed raw through print, with no status check.
			print(result);
		}
		else if ( method.equals("addWorkspace") || method.equals("removeWorkspace") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no workspace name supplied for " + method + " command");
				return;
			}

			String wsName = tokens[2];
			
			Map<String,Object> params = new HashMap<String,Object>();
			
			params.put("workspace-name", wsName);

			// The optional fourth token is checked per method. addWorkspace accepts only
			// 'must-not-exist' and removeWorkspace only 'must-exist'; anything else ends the
			// command before the call.
			if ( tokens.length > 3 )
			{
				// these certain modifiers for a workspace add...
				if ( method.equals("addWorkspace") )
				{
					if ( tokens[3].equals("must-not-exist") )
					{
						params.put("workspace-must-not-exist", "true");
					}
					else
					{
						System.out.println("unknown option '" + tokens[3] + "' specified");
						return;
					}
				}
				else if ( method.equals("removeWorkspace") )
				{
					if ( tokens[3].equals("must-exist") )
					{
						params.put("workspace-must-exist", "true");
					}
					else
					{
						System.out.println("unknown option '" + tokens[3] + "' specified");
						return;
					}
				}
			}
			
			Vector<Object> v = new Vector<Object>();

			v.add(params);

			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + method, v);
			
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				System.out.println("SUCCESS:  Cluster." + method);

				if ( method.equals("addWorkspace") )
				{
					String wsAdded = (String)result.get("workspace-added");

					// The flag comes back as a string and Utils.isTrue decides it. Otherwise the
					// workspace is reported as already there.
					if ( Utils.isTrue(wsAdded) )
					{
						System.out.println("workspace was added");
					}
					else
					{
						System.out.println("workspace already existed");
					}
				}
				else if ( method.equals("removeWorkspace") )
				{
					String wsRemoved = (String)result.get("workspace-removed");

					if ( Utils.isTrue(wsRemoved) )
					{
						System.out.println("workspace was removed");
					}
					else
					{
						System.out.println("workspace did not exist");
					}
				}
			}
			else
				System.out.println("FAILED: Cluster." + method + " " + wsName);
		}
		else if ( method.equals("addApplicationByFile") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no file name supplied for " + method + " command");
				return;
			}

			String fileName = tokens[2];

			Vector<Object> v = new Vector<Object>();

			// The whole params struct comes from the XML file's 'elements' root. The call goes out
			// as Cluster.addApplication, not under the typed method name.
			Map<String,Object> params = parse(fileName);
			v.add(params);

			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster.addApplication", v);
			
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				System.out.println("SUCCESS:  Cluster." + method);
			}
			else
			{
				System.out.println("FAILED: Cluster.addApplication - by file " + fileName);
				System.out.println("FAILURE: " + ((String)result.get("rpc-failure")));
			}

		}
		else if ( method.equals("addApplication") || method.equals("removeApplication") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no workspace name supplied for " + method + " command");
				return;
			}

			String wsName = tokens[2];

			if ( tokens.length < 4 )
			{
				System.out.println("no application name supplied for " + method + " command");
				return;
			}

			String appName = tokens[3];

			Vector<Object> v = new Vector<Object>();

			Map<String,Object> params = new HashMap<String,Object>();
			
			params.put("workspace-name", wsName);
			params.put("application-name", appName);

			// Only addApplication takes the type, controller, affinity, runtime and failover
			// arguments. removeApplication sends just the workspace and application names.
			if ( method.equals("addApplication") )
			{
				if ( tokens.length < 5 )
				{
					if ( method.equals("addApplication") )
					{
						System.out.println("no application type supplied for " + method + " command");
						return;
					}
				}

				// Token positions: 4 is the application type, 5 the controller name and 6 the
				// affinity strength.
				params.put("application-type", tokens[4]);
				
				if ( tokens.length > 5 )
				{
					if ( method.equals("addApplication") )
					{
						params.put("controller-name", tokens[5]);
					}
				}
				
				if ( tokens.length > 6 )
				{
					if ( method.equals("addApplication") )
					{
						String aff = tokens[6];

						// The affinity word is matched case-insensitively and sent in lower case.
						// An unknown value prints an error, but the call still goes out without
						// the affinity key.
						if ( aff.equalsIgnoreCase("weak") )
						{
							params.put("controller-affinity-strength", "weak");
						}
						else if ( aff.equalsIgnoreCase("strong") )
						{
							params.put("controller-affinity-strength", "strong");
						}
						else
						{
							System.out.println("ERROR: unknown controller affinity strength [" + aff + "]");
						}
					}
				}
				
				// we may have to send the runtime data for instances in the application...
				Map<String,Object> rtParams = new HashMap<String,Object>();
				
				// Each m_rt entry becomes a runtime parameter. The values of 'ccx' and 'ccr' are
				// file paths whose contents are sent as bytes; every other value is sent as the
				// stored string.
				Iterator<Entry<String,String>> iter = m_rt.entrySet().iterator();
				while ( iter.hasNext() )
				{
					Entry<String,String> entry = iter.next();
					
					String key = (String)entry.getKey();
					
					if ( key.equals("ccx") )
					{
						// this key is special in that we must read from the file ourselves
						// and send the bytes...
						File ccxFile = new File((String)entry.getValue());
						
						// A missing or unreadable file ends the whole command before any call is
						// made.
						if ( !ccxFile.exists() )
						{
							System.out.println("ERROR:  ccx file  [" + ccxFile.getPath() + "] does not exist");
							return;
						}
						
						if ( !ccxFile.canRead() )
						{
							System.out.println("ERROR:  cannot read ccx file [" + ccxFile.getPath() + "]");
							return;
						}
						
						try
						{
							FileInputStream ccInputStream = new FileInputStream(ccxFile);

							// The buffer is sized from the file channel's size and filled by one
							// read call.
							byte[] bytes = new byte[(int)ccInputStream.getChannel().size()];

							ccInputStream.read(bytes);
							
							rtParams.put("ccx", bytes);
						}
						catch (Exception e)
						{
							System.out.println("ERROR:  exception reading ccx file [" + ccxFile.getPath() + "]");
							e.printStackTrace();
							return;
						}
					}
					else if ( key.equals("ccr") )
					{
						// this key is special in that we must read from the file ourselves
						// and send the bytes...
						File ccrFile = new File((String)entry.getValue());
						
						if ( !ccrFile.exists() )
						{
							System.out.println("ERROR:  ccr file  [" + ccrFile.getPath() + "] does not exist");
							return;
						}
						
						if ( !ccrFile.canRead() )
						{
							System.out.println("ERROR:  cannot read ccr file [" + ccrFile.getPath() + "]");
							return;
						}
						
						try
						{
							FileInputStream ccInputStream = new FileInputStream(ccrFile);

							byte[] bytes = new byte[(int)ccInputStream.getChannel().size()];

							ccInputStream.read(bytes);
							
							rtParams.put("ccr", bytes);
						}
						catch (Exception e)
						{
							System.out.println("ERROR:  exception reading ccr file [" + ccrFile.getPath() + "]");
							e.printStackTrace();
							return;
						}
					}
					else
					{
						// normal property...
						rtParams.put(entry.getKey(), entry.getValue());
					}
				}
				
				// The runtime struct is added only when it has entries, so an empty m_rt sends no
				// application-runtime key.
				if ( rtParams.size() > 0 )
				{
					params.put("application-runtime", rtParams);
				}
				
				// also add any failover info in
				Iterator<Entry<String, Object>> failoverIter = m_failover.entrySet().iterator();
				while (failoverIter.hasNext())
				{
					Entry<String, Object> entry = failoverIter.next();
					
					// Each failover key gets a 'failover-' prefix, e.g. 'enabled' becomes
					// 'failover-enabled'. The value keeps its stored type, String or Integer.
					params.put("failover-" + entry.getKey(), entry.getValue());
				}
			}

			v.add(params);

			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + method, v);
			
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				System.out.println("SUCCESS:  Cluster." + method);
			}
			else
			{
				System.out.println("FAILED: Cluster." + method + " " + wsName + " " + appName);
				System.out.println("FAILURE: " + ((String)result.get("rpc-failure")));
			}
		}
		else if ( method.equals("startApplication") || method.equals("stopApplication") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no workspace name supplied for " + method + " command");
				return;
			}

			String wsName = tokens[2];

			if ( tokens.length < 4 )
			{
				System.out.println("no application name supplied for " + method + " command");
				return;
			}

			String appName = tokens[3];

			Integer index = null;
			
			if ( tokens.length > 4 )
			{
				// An optional fifth token selects one instance by index. Integer.valueOf throws on
				// non-numeric text, which ends the command before the call.
				index = Integer.valueOf(tokens[4]);
			}

			Vector<Object> v = new Vector<Object>();

			Map<String,Object> params = new HashMap<String,Object>();
			
			params.put("workspace-name", wsName);
			params.put("application-name", appName);
			// Without an index, no application-instance-index key is sent.
			if ( index != null )
				params.put("application-instance-index", index);

			v.add(params);

			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + method, v);
			
			String status = (String)result.get("rpc-status");
			 
			// The status 'rpc-list' means the server returned one result per instance under the
			// 'rpc-list' key. Each result is reported with its position, and a status other than
			// the three known ones prints nothing.
			if ( status.equals("rpc-list") )
			{
				Object[] results = (Object[])result.get("rpc-list");

				if ( results != null )
				{
					for ( int idx=0; idx<results.length; idx++ )
					{
						Map<String,Object> map = (Map<String,Object>)results[idx];

						status = (String)map.get("rpc-status");

						if ( status.equals("success") )
						{
							System.out.println("SUCCESS[" + idx + "]:  Cluster." + method);
						}
						else if ( status.equals("failure") )
						{
							System.out.println("FAILED[" + idx + "]: Cluster." + method + " " + wsName + " " + appName);
							System.out.println("FAILURE[" + idx + "]: " + map.get("rpc-failure"));
						}
						else if ( status.equals("exception") )
						{
							System.out.println("ERROR[" + idx + "]: Cluster." + method + " " + wsName + " " + appName);
							System.out.println("EXCEPTION[" + idx + "]: " + map.get("rpc-exception"));
						}
					}
				}
				else
				{
					System.out.println("Missing rpc list");
				}
			}
			else if ( status.equals("success") )
			{
				System.out.println("SUCCESS:  Cluster." + method);
			}
			else
			{
				System.out.println("FAILED: Cluster." + method + " " + wsName + " " + appName);

				// printStatus prints the status line and, for 'failure', the failure details.
				printStatus(result);
			}
		}
		else if ( method.equals("waitForApplicationStarted") || method.equals("waitForApplicationStopped") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no workspace name supplied for " + method + " command");
				return;
			}

			String wsName = tokens[2];

			if ( tokens.length < 4 )
			{
				System.out.println("no application name supplied for " + method + " command");
				return;
			}

			String appName = tokens[3];

			Vector<Object> v = new Vector<Object>();

			Map<String,Object> params = new HashMap<String,Object>();
			
			params.put("workspace-name", wsName);
			params.put("application-name", appName);

			// Both wait variants call Cluster.waitForApplication; only the wanted status string
			// differs.
			if ( method.equals("waitForApplicationStarted") )
			{
				params.put("application-wait-for-status", "started");
			}
			else if ( method.equals("waitForApplicationStopped") )
			{
				params.put("application-wait-for-status", "stopped");
			}
			
			if ( tokens.length > 4 )
			{
				// The optional timeout token is parsed to an int and sent under
				// application-wait-for-timeout. Non-numeric text throws before the call.
				params.put("application-wait-for-timeout", Integer.parseInt(tokens[4]));
			}
			
			v.add(params);

			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + "waitForApplication", v);
			
			String status = (String)result.get("rpc-status");
			
			if ( status.equals("success") )
			{
				System.out.println("SUCCESS:  Cluster." + method);
			}
			else
			{
				System.out.println("FAILED: Cluster." + method + " " + wsName + " " + appName);

				status = (String)result.get("rpc-failure");
				System.out.println("FAILURE: " + status);
			}
		}
		else if ( method.equals("resolveApplicationKeys") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no workspace name supplied for " + method + " command");
				return;
			}

			String wsName = tokens[2];

			if ( tokens.length < 4 )
			{
				System.out.println("no application name supplied for " + method + " command");
				return;
			}

			String appName = tokens[3];

			Vector<Object> v = new Vector<Object>();

			Map<String,Object> params = new HashMap<String,Object>();
			
			params.put("workspace-name", wsName);
			params.put("application-name", appName);
			
			// need to get the command line keys here...
			if ( tokens.length < 5 )
			{
				System.out.println("no application keys supplied for " + method + " command");
				return;
			}
			
			LinkedList<String> keysList = new LinkedList<String>();
			
			// Every token from index 4 on is a key name, e.g. 'resolveApplicationKeys ws app host
			// command-port' asks for two keys.
			for ( int i=4; i<tokens.length; i++ )
			{
				keysList.add(tokens[i]);
			}
			
			// toArray turns the list into an Object[], which the call sends as an XML-RPC array.
			params.put("resolve-key-list", keysList.toArray());
			params.put("resolve-type", "application");
			
			v.add(params);

			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + "resolveKeys", v);

			String status = (String)result.get("rpc-status");
			
			if ( status.equals("success") )
			{
				System.out.println("SUCCESS:  Cluster." + method);
				
				// When the server answers per instance, it sends application-instance-list, and
				// each instance's keys are printed with an index tag. Otherwise one
				// application-keys struct is printed after a count.
				Object[] instances = (Object[])result.get("application-instance-list");
				if ( instances != null )
				{
					boolean firstTime = true;
					
					for ( Object obj : instances )
					{
						if ( firstTime )
						{
							firstTime = false;
						}
						else
						{
							System.out.println("-----------------------------");
						}
						
						Map<String,Object> map = (Map<String,Object>)obj;
						
						// this is an array of keys
						String idx = "index[" + map.get("application-instance-index") + "]";
						
						// Each instance struct carries its own index and its own key map.
						Map<String,String> keysMap = (Map<String,String>)map.get("application-keys");
						
						Set<Entry<String,String>> entries = keysMap.entrySet();
						
						for ( Entry<String,String> entry : entries )
						{
							System.out.println(idx + " " + entry.getKey() + "=" + entry.getValue());
						}
					}
				}
				else
				{
					Map<String,String> keysMap = (Map<String,String>)result.get("application-keys");
					
					Set<Entry<String,String>> entries = keysMap.entrySet();
					System.out.println("resolved " + entries.size() + " keys");

					for ( Entry<String,String> entry : entries )
					{
						System.out.println(entry.getKey() + "=" + entry.getValue());
					}
				}
			}
			else
			{
				System.out.println("FAILED: Cluster." + method + " " + wsName + " " + appName);
				
				status = (String)result.get("rpc-failure");
				System.out.println("FAILURE: " + status);
			}
		}
		else if ( method.equals("login") )
		{
			/*
			 * params:
			 * login-type (string, required)
			 * 
			 * login-user (binary, optional)
			 * login-password (binary, optional)
			 * 
			 * login-data (binary, optional)
			 * login-signature (binary, optional)
			 * login-digest (binary, optional)
			 * 
			 * returns:
			 * session-id (string, required)
			 * 
			 */
			if ( tokens.length < 3 )
			{
				System.out.println("no login type supplied for " + method + " command");
				return;
			}
			
			String loginType = tokens[2];
			
			Vector<Object> v = new Vector<Object>();
			Map<String,Object> params = new HashMap<String,Object>();
			
			// The login type matches case-insensitively. An unrecognized type still sends the
			// call, with an empty params struct.
			if ( loginType.equalsIgnoreCase("user") )
			{
				// user name-password login...
				
				if ( tokens.length < 4 )
				{
					System.out.println("no user name supplied for " + method + " command");
					return;
				}
				
				String user = tokens[3];
				
				if ( tokens.length < 5 )
				{
					System.out.println("no password specified" + "for " + method + " command");
					return;
				}
				
				String password = tokens[4];
				
				params.put("login-type", "user");
				
				// convert to bytes...
				try
				{
					// Name and password are sent as UTF-8 bytes, which XML-RPC carries as base64
					// values.
					params.put("login-user", user.getBytes("UTF-8"));
					params.put("login-password", password.getBytes("UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					return;
				}
			}
			else if ( loginType.equalsIgnoreCase("rsa") )
			{
				if ( tokens.length < 4 )
				{
					System.out.println("no alias supplied for " + method + " command");
					return;
				}
				
				String alias = tokens[3];
				
				if ( tokens.length < 5 )
				{
					System.out.println("no key password supplied for " + method + " command");
					return;
				}
				
				String keyPassword = tokens[4];
				
				// private keystore for the current node
				String keystoreFile = m_map.get("keystore-file");
				
				// The keystore file, password and algorithm are read from m_map, so they must be
				// stored with '!map put' before an rsa login. Missing entries are passed on as
				// null.
				String ksPassword = m_map.get("keystore-password");
				
				String ksAlgorithm = m_map.get("keystore-algorithm");
				
				// note that we are volunteering the actual data here, but we would
				// normally have a challenge/response protocol here...
				
				// this is the data to be encrypted (signed)...
				String messageToSign = "Sybase An SAP Company";
				
				// getBytes uses the platform default charset. The same bytes that are signed are
				// also sent as login-data, next to the signature and the digest.
				byte[] data = messageToSign.getBytes();
				
				// compute the digest of the data to be used by the server to
				// verify the encryption...
				byte[] digest = SecurityManager.digest(data);
								
				byte[] signature = null;
				
				try
				{
					// get the encrypted version of the data...we just do not hang
					// onto the private key between calls (done from static method for now)...
					signature = SecurityManager.getSignature(keystoreFile, ksPassword, ksAlgorithm, alias, keyPassword, data);
				}
				catch (Exception e)
				{
					System.out.println("Cannot get signature for " + method + " command");
					System.out.println("exception = " + e.getMessage());
					return;
				}
				
				// A null signature or digest ends the command before any call.
				if ( signature == null || digest == null )
				{
					System.out.println("The signature value is NULL for " + method + " command");
					return;
				}
				
				params.put("login-type", "rsa");
				
				try
				{
					params.put("login-user", alias.getBytes("UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					return;
				}
								
				params.put("login-data", data);
				params.put("login-signature", signature);
				params.put("login-digest", digest);
			}
			
			// Login adds no stored session-id to its params; a successful login produces a new one
			// instead.
			v.add(params);
			
			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + method, v);
			
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				// get the session-id
				String sessionId = (String)result.get("session-id");
				
				// On success the new id goes into m_map in place of any earlier one, so later
				// calls pick it up through setSessionId.
				System.out.println("SUCCESS:  Cluster." + method + " session id=[" + sessionId + "]");
				
				// insert the session-id into the map
				m_map.put("session-id", sessionId);
			}
			else
			{
				System.out.println("FAILED: Cluster." + method);
				
				printStatus(result);
				
				System.out.println("FAILURE: " + ((String)result.get("rpc-failure")));
			}
		}
		else if ( method.equals("logout") )
		{
			Vector<Object> v = new Vector<Object>();

			Map<String,Object> params = new HashMap<String,Object>();
			
			v.add(params);
			
			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + method, v);
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				System.out.println("SUCCESS:  Cluster." + method);
			}
			else
			{
				System.out.println("FAILED: Cluster." + method);
			}
		}
		else if ( method.equals("byFile") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no method supplied for " + method + " command");
				return;
			}
			
			String mthd = tokens[2];

			if ( tokens.length < 4 )
			{
				System.out.println("no file name supplied for " + mthd + " command");
				return;
			}

			String fileName = tokens[3];

			// call the specified method with the params read from the file
			Vector<Object> v = new Vector<Object>();

			Map<String,Object> params = parse(fileName);

			v.add(params);

			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + mthd, v);
			print(result);
		}
		else if ( method.equals("stopNode") )
		{
			Vector<Object> v = new Vector<Object>();

			Map<String,Object> params = new HashMap<String,Object>();
			
			// Without a name, the struct is sent with no node-name key.
			if ( tokens.length > 2 )
			{
				// specific node name to stop...
				params.put("node-name", tokens[2]);
			}

			v.add(params);
			
			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster." + method, v);
			print(result);
		}
	}
	
	/**
	 * Finds a project's command endpoint by resolving its 'host' and 'command-port' keys through
	 * Cluster.resolveKeys. It then calls getGateway on the project directly, through a separate
	 * XML-RPC client that lives only for this call. Method names other than getGateway are
	 * ignored.
	 */
	private void handleProjectCommands(String[] tokens) throws XmlRpcException, MalformedURLException
	{
		// second token is the method
		if ( tokens.length < 2 )
		{
			System.out.println("no method supplied for Project command");
			return;
		}
		
		String method = tokens[1];
		
		if ( method.equals("getGateway") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no workspace name supplied for " + method + " command");
				return;
			}

			String wsName = tokens[2];

			if ( tokens.length < 4 )
			{
				System.out.println("no application name supplied for " + method + " command");
				return;
			}

			String appName = tokens[3];

			Vector<Object> v = new Vector<Object>();

			Map<String,Object> params = new HashMap<String,Object>();
			
			// The struct goes into the vector before it is filled. The puts below still reach the
			// call because the vector holds the same map object.
			v.add(params);
			
			setSessionId(params);

			List<String> keysList = new LinkedList<String>();
			keysList.add("host");
			keysList.add("command-port");
			
			params.put("workspace-name", wsName);
			params.put("application-name", appName);
			
			params.put("resolve-key-list", keysList.toArray());
			params.put("resolve-type", "application");
			
			Map<String,Object> result = (Map<String,Object>)m_client.execute("Cluster.resolveKeys", v);
			
			boolean status = ((String)result.get("rpc-status")).equals("success");
			
			if ( !status )
			{
				System.out.println("FAILED: Cluster.resolveKeys for " + method);
				return;
			}
			
			System.out.println("SUCCESS:  Cluster.resolveKeys for " + method);
			
			Map<String,String> resolvedKeys = (Map<String,String>)result.get("application-keys");
			
			String host = (String)resolvedKeys.get("host");
			String port = (String)resolvedKeys.get("command-port");
			String projectUrl = "http://" + host + ":" + port + "/RPC2";
			
			System.out.println("Using projectUrl=" + projectUrl);

			// Uses the same 60-second timeouts as newClient. This client bypasses ClientWrapper,
			// so an open websocket is not used for the project call.
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		    config.setServerURL(new URL(projectUrl));
		    config.setEnabledForExtensions(false);
		    config.setConnectionTimeout(60 * 1000);
		    config.setReplyTimeout(60 * 1000);

		    XmlRpcClient gatewayClient = new XmlRpcClient();
		    gatewayClient.setConfig(config);
		    
			Vector<Object> gv = new Vector<Object>();
			// This call takes the session-id as a bare string argument, which is empty when none
			// is stored.
			gv.add(getSessionId());		    
		    
		    Map<String,Object> gatewayResult = (Map<String,Object>)gatewayClient.execute("cimarron.getGateway", gv);
		    
		    // Here the status is an int and 0 means success, unlike the string rpc-status of the
		    // cluster calls.
		    int gstatus = ((Integer)gatewayResult.get("status")).intValue();
		    
		    if ( gstatus == 0 )
		    {
		    	System.out.println("Gateway port=" + gatewayResult.get("port"));
		    	System.out.println("Gateway host=" + gatewayResult.get("host"));
		    }
		    else
		    {
		    	System.out.println("FAILED: cimarron.getGateway");
		    }
		}
	}
	/**
	 * Handles two Manager methods; any other method name does nothing.
	 */
	private void handleManagerCommands(String[] tokens) throws XmlRpcException
	{
		// second token is the method
		if ( tokens.length < 2 )
		{
			System.out.println("no method supplied for Manager command");
			return;
		}
		
		String method = tokens[1];
		
		if ( method.equals("dumpHazelcast") )
		{
			Vector<Object> v = new Vector<Object>();

			// This method takes no arguments and returns plain text, which is printed as it is.
			String result = (String)m_client.execute("Manager." + method, v);

			System.out.println(result);
		}
		else if ( method.equals("registerSessionUsage") )
		{
			// Accepts '<action> <appId> <ticket>', which uses the stored session-id, or '<action>
			// <sessionId> <appId> <ticket>', which gives one explicitly. The token count decides
			// which form applies.
			if ( tokens.length < 5 )
			{
				System.out.println("no enough args supplied for " + method + " command");
				return;
			}

			String sessionAction = tokens[2];
			
			String sessionId = null;
			String appId = null;
			String token = null;
			
			if ( tokens.length > 5 )
			{
				sessionId = tokens[3];
				appId = tokens[4];
				token = tokens[5];
			}
			else
			{
				// no session id supplied, so use the stored one
				sessionId = m_map.get("session-id");
				
				appId = tokens[3];
				token = tokens[4];
			}
			
			Map<String,Object> session = new HashMap<String,Object>();
			session.put("session-id", sessionId);
			session.put("session-ticket", token);
			session.put("session-action", sessionAction);
			
			// The single session struct is sent as a one-element array under session-list.
			List<Object> slist = new LinkedList<Object>();
			slist.add(session);
			
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("application-id", appId);
			params.put("session-list", slist.toArray());
			
			Vector<Object> v = new Vector<Object>();
			v.add(params);
			
			// No top-level session-id is added here; the id travels inside the session struct.
			Map<String,Object> result = (Map<String,Object>)m_client.execute("Manager." + "registerSessionUsage", v);
			
			print(result);
		}
	}
		
	/**
	 * Needs both a method and one argument. Only echoString is handled: it sends the argument
	 * string and prints the string returned.
	 */
	private void handleControllerCommands(String[] tokens) throws XmlRpcException
	{
		// second token is the method
		if ( tokens.length < 3 )
		{
			System.out.println("no method supplied for Controller command");
			return;
		}
		
		String method = tokens[1];
		String param = tokens[2];
		
		if ( method.equals("echoString") )
		{
			Vector<Object> v = new Vector<Object>();
			
			v.add(param);
			
			String result = (String)m_client.execute("Controller." + method, v);
			
			System.out.println(result);
		}
	}
	
	/**
	 * Sends Node commands to the shared handler under the 'Node' service prefix.
	 */
	private void handleNodeCommands(String[] tokens) throws XmlRpcException
	{
		handleCommands("Node", tokens);
	}
	
	/**
	 * Prints a struct in key order by copying it into a TreeMap. Each value is printed one indent
	 * level deeper through print, which recurses into nested structs and arrays.
	 */
	public static void printStruct(String indent, Map<String,Object> map)
	{
		TreeMap<String,Object> tmap = new TreeMap<String,Object>(map);
		Set<Entry<String,Object>> entries = tmap.entrySet();
		
		System.out.println("type=struct");

		for ( Entry<String,Object> entry : entries )
		{
			System.out.print(indent + "struct" + " entry: name=" + entry.getKey() + ", ");
			print(indent + "    ", (Object)entry.getValue());
		}
	}
	
	/**
	 * Prints each array element with its position and hands the element to print one indent level
	 * deeper.
	 */
	public static void printList(String indent, Object[] objList)
	{
		System.out.println("type=list");

		for ( int idx=0; idx<objList.length; idx++ )
		{
			System.out.print(indent + "list" + " entry: index=" + idx + ", ");
			
			print(indent + "    ", objList[idx]);
		}
	}
	
	public static void print(Object obj)
	{
		print("", obj);
	}
	
	/**
	 * Dispatches on the runtime type. The first output of each value finishes the 'entry:' line
	 * that printStruct or printList began with print rather than println. Each level of nesting
	 * adds four spaces of indent.
	 */
	public static void print(String indent, Object obj)
	{
		if ( obj == null )
		{
			System.out.println("NULL");
		}
		else if ( obj instanceof String )
		{
			System.out.println("type=string, value=" + obj.toString());
		}
		else if ( obj instanceof Integer )
		{
			System.out.println("type=int, value=" + obj.toString());
		}
		else if ( obj instanceof Boolean )
		{
			System.out.println("type=boolean, value=" + obj.toString());
		}
		else if ( obj instanceof Map )
		{
			printStruct(indent, (Map<String,Object>)obj);
		}
		else if ( obj instanceof Object[] )
		{
			printList(indent, (Object[])obj);
		}
		else
		{
			// Any other type prints its class name and default toString. A byte[] therefore shows
			// as '[B' plus an identity string, not its bytes.
			System.out.println("type=" + obj.getClass().getName() + ", " + "value" + "=" + obj.toString());
		}
	}
	
	// element and attribute names used in parameter files
	public final static String ELEMENTS				= "elements";
	public final static String ELEMENT				= "element";
	public final static String NAME					= "name";
	public final static String TYPE					= "type";
	public final static String VALUE				= "value";
	/**
	 * The type attribute takes one of the last seven values. Struct and list elements hold further
	 * 'element' children instead of a value attribute.
	 */
	public final static String STRUCT				= "struct";
	public final static String LIST					= "list";
	public final static String STRING				= "string";
	public final static String BOOLEAN				= "boolean";
	public final static String INT					= "int";
	public final static String LONG					= "long";
	public final static String FILE					= "file";
	
	/**
	 * Builds a map from the 'element' children, keyed by their name attribute. Non-element nodes
	 * such as whitespace text, and children with other tags, are skipped. If a name repeats, the
	 * later value wins.
	 */
	private Map<String,Object> parseStruct(Element element)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		Object obj = null;
		
		NodeList list = element.getChildNodes();
		
		for ( int i=0; i<list.getLength(); i++ )
		{
			if ( list.item(i).getNodeType() != Node.ELEMENT_NODE ) continue;
			
			Element el = (Element)list.item(i);
			
			if ( !ELEMENT.equals(el.getTagName()) ) continue;
			
			map.put(el.getAttribute(NAME), parse(el));
		}
		
		return map;
	}
	
	/**
	 * Filters children the same way as parseStruct but keeps document order, ignores names and
	 * returns an Object[].
	 */
	private Object[] parseList(Element element)
	{
		List<Object> list = new LinkedList<Object>();
		Object obj = null;
		
		NodeList nlist = element.getChildNodes();
		
		for ( int i=0; i<nlist.getLength(); i++ )
		{
			if ( nlist.item(i).getNodeType() != Node.ELEMENT_NODE ) continue;
			
			Element el = (Element)nlist.item(i);
			
			if ( !ELEMENT.equals(el.getTagName()) ) continue;
			
			obj = parse(el);
			
			list.add(obj);
		}
		
		return list.toArray();
	}
	
	private String parseString(Element element)
	{
		// The value attribute is returned as is; a string-typed element with no value attribute
		// gives the DOM's result for a missing attribute.
		return element.getAttribute(VALUE);
	}
	
	private Boolean parseBoolean(Element element)
	{
		String value = element.getAttribute(VALUE);
		
		// Boolean.valueOf gives true only for 'true' in any letter case; anything else gives
		// false.
		return Boolean.valueOf(value);
	}
	
	private Integer parseInt(Element element)
	{
		String value = element.getAttribute(VALUE);
		
		// Integer.valueOf throws NumberFormatException on non-numeric text. Nothing here catches
		// it, so it reaches parse(String), which prints it and returns null.
		return Integer.valueOf(value);
	}
	
	private Long parseLong(Element element)
	{
		String value = element.getAttribute(VALUE);
		
		return Long.valueOf(value);
	}
	
	/**
	 * Reads the file named by the value attribute into a byte array. A missing, unreadable or
	 * failing file prints a message and yields null for that entry instead of stopping the whole
	 * parse.
	 */
	private byte[] parseFile(Element element)
	{
		String value = element.getAttribute(VALUE);
		
		File file = new File(value);
		
		if ( !file.exists() )
		{
			System.out.println("file  [" + file.getPath() + "] does not exist");
			return null;
		}
		
		if ( !file.canRead() )
		{
			System.out.println("cannot read file [" + file.getPath() + "]");
			return null;
		}
		
		try
		{
			FileInputStream inputStream = new FileInputStream(file);

			byte[] bytes = new byte[(int) inputStream.getChannel().size()];

			inputStream.read(bytes);
			
			return bytes;
		}
		catch (Exception e)
		{
			System.out.println("exception reading file [" + file.getPath() + "]");
			e.printStackTrace();
			return null;
		}
	}
	
	private Object parse(Element element)
	{
		// Dispatches on the type attribute, matched case-sensitively. An unknown or absent type
		// prints a message and yields null for that entry.
		String type = element.getAttribute(TYPE);

		Object obj = null;
		
		if ( STRUCT.equals(type) )
		{
			obj = parseStruct(element);
		}
		else if ( LIST.equals(type) )
		{
			obj = parseList(element);
		}
		else if ( STRING.equals(type) )
		{
			obj = parseString(element);
		}
		else if ( BOOLEAN.equals(type) )
		{
			obj = parseBoolean(element);
		}
		else if ( INT.equals(type) )
		{
			obj = parseInt(element);
		}
		else if ( LONG.equals(type) )
		{
			obj = parseLong(element);
		}
		else if ( FILE.equals(type) )
		{
			obj = parseFile(element);
		}
		else
		{
			System.out.println("unknown element type '" + type + "'");
		}
		
		return obj;
	}
	
	/**
	 * The root tag must be 'elements', and its children are read as a struct. Any other root
	 * prints an error and returns null.
	 */
	private Map<String,Object> parse(Document doc)
	{		
		Element root = doc.getDocumentElement();
		
		if ( !ELEMENTS.equals(root.getNodeName()) )
		{
			System.out.println("Error:  Root node named '" + root.getNodeName() + "' but was expected to be '" + ELEMENTS + "'");
			return null;
		}

		return parseStruct(root);
	}
	
	/**
	 * Parses the named XML file into the params struct. Any I/O, XML or value-parse error is
	 * printed and gives a null result.
	 */
	private Map<String,Object> parse(String fileName)
	{
		try
		{
		    DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		    // XInclude is enabled, so included documents are merged into the tree before it is
		    // walked.
		    dbfactory.setXIncludeAware(true);
		    dbfactory.setNamespaceAware(true);
		    // do not resolve external entities
		    dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		    DocumentBuilder builder = dbfactory.newDocumentBuilder();
			
			Document doc = builder.parse(new File(fileName));
			
			return parse(doc);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Handles the methods shared by node-level services; here it is used for 'Node'. The service
	 * name goes in front of each method, e.g. 'login' is called as 'Node.login'. Its login, logout
	 * and byFile branches work like the matching branches of handleClusterCommands.
	 */
	private void handleCommands(String service, String[] tokens) throws XmlRpcException
	{
		// second token is the method
		if ( tokens.length < 2 )
		{
			System.out.println("no method supplied for " + service + " command");
			return;
		}
		
		String method = tokens[1];
		
		System.out.println("Executing " + service + "." + method + " command");
		
		if ( method.equals("login") )
		{
			/*
			 * params:
			 * login-type (string, required)
			 * 
			 * login-user (binary, optional)
			 * login-password (binary, optional)
			 * 
			 * login-data (binary, optional)
			 * login-signature (binary, optional)
			 * login-digest (binary, optional)
			 * 
			 * returns:
			 * session-id (string, required)
			 * 
			 */
			if ( tokens.length < 3 )
			{
				System.out.println("no login type supplied for " + service + "." + method + " command");
				return;
			}
			
			String loginType = tokens[2];
			
			Vector<Object> v = new Vector<Object>();
			Map<String,Object> params = new HashMap<String,Object>();
			
			// As in the cluster login, an unrecognized type still sends the call, with an empty
			// struct.
			if ( loginType.equalsIgnoreCase("user") )
			{
				// user name-password login...
				
				if ( tokens.length < 4 )
				{
					System.out.println("no user name supplied for " + service + "." + method + " command");
					return;
				}
				
				String user = tokens[3];
				
				if ( tokens.length < 5 )
				{
					System.out.println("no password specified" + "for " + service + "." + method + " command");
					return;
				}
				
				String password = tokens[4];
				
				params.put("login-type", "user");
				
				// convert to bytes...
				try
				{
					params.put("login-user", user.getBytes("UTF-8"));
					params.put("login-password", password.getBytes("UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					return;
				}
			}
			else if ( loginType.equalsIgnoreCase("rsa") )
			{
				if ( tokens.length < 4 )
				{
					System.out.println("no alias supplied for " + service + "." + method + " command");
					return;
				}
				
				String alias = tokens[3];
				
				if ( tokens.length < 5 )
				{
					System.out.println("no key password supplied for " + service + "." + method + " command");
					return;
				}
				
				String keyPassword = tokens[4];
				
				// private keystore for the current node
				String keystoreFile = m_map.get("keystore-file");
				
				String ksPassword = m_map.get("keystore-password");
				
				String ksAlgorithm = m_map.get("keystore-algorithm");
				
				// note that we are volunteering the actual data here, but we would
				// normally have a challenge/response protocol here...
				
				// this is the data to be encrypted (signed)...
				String messageToSign = "Sybase An SAP Company";
				
				byte[] data = messageToSign.getBytes();
				
				// compute the digest of the data to be used by the server to
				// verify the encryption...
				byte[] digest = SecurityManager.digest(data);
								
				byte[] signature = null;
				
				try
				{
					// get the encrypted version of the data...we just do not hang
					// onto the private key between calls (done from static method for now)...
					signature = SecurityManager.getSignature(keystoreFile, ksPassword, ksAlgorithm, alias, keyPassword, data);
				}
				catch (Exception e)
				{
					System.out.println("Cannot get signature for " + service + "." + method + " command");
					System.out.println("exception = " + e.getMessage());
					return;
				}
				
				if ( signature == null || digest == null )
				{
					System.out.println("The signature value is NULL for " + method + " command");
					return;
				}
				
				params.put("login-type", "rsa");
				
				try
				{
					params.put("login-user", alias.getBytes("UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					return;
				}
								
				params.put("login-data", data);
				params.put("login-signature", signature);
				params.put("login-digest", digest);
			}
			
			v.add(params);
			
			Map<String,Object> result = (Map<String,Object>)m_client.execute(service + "." + method, v);
			
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				// get the session-id
				String sessionId = (String)result.get("session-id");
				
				// The id from a node login also replaces the one in m_map, so later Cluster calls
				// carry it as well.
				System.out.println("SUCCESS:  " + service + "." + method + " session id=[" + sessionId + "]");
				
				// insert the session-id into the map
				m_map.put("session-id", sessionId);
			}
			else
			{
				System.out.println("FAILED: " + service + "." + method);
				
				printStatus(result);
			}
		}
		else if ( method.equals("logout") )
		{
			Vector<Object> v = new Vector<Object>();
			Map<String,Object> params = new HashMap<String,Object>();

			v.add(params);
			
			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute(service + "." + method, v);
			
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				System.out.println("SUCCESS: " + service + "." + method);
			}
			else
			{
				System.out.println("FAILED: " + service + "." + method);
				
				printStatus(result);
			}
		}
		else if ( method.equals("getNode") || method.equals("getNodes") )
		{
			Map<String,Object> params = new HashMap<String,Object>();
			
			// Only getNodes uses the optional name. getNode ignores extra tokens and sends no
			// filter.
			if ( method.equals("getNodes") )
			{
				// if an argument is supplied, then get the node specified
				if ( tokens.length > 2 )
				{
					String nodeName = tokens[2];
					
					params.put("node-name", nodeName);
				}
			}
			
			Vector<Object> v = new Vector<Object>();

			v.add(params);
			
			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute(service + "." + method, v);
			
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				System.out.println("SUCCESS: " + service + "." + method);

				Object[] nodeList = (Object[])result.get("node-list");

				for ( int i=0; i<nodeList.length; i++ )
				{
					Map<String,Object> map = (Map<String,Object>)nodeList[i];
					
					System.out.println("============================================================");
					System.out.println("Node name = " + map.get("node-name"));
					// The node listing here also prints instance fields that the Cluster listing
					// leaves out.
					System.out.println("Node instance = " + map.get("node-instance"));
					System.out.println("Node URL = " + map.get("node-url"));
					System.out.println("Node cluster = " + map.get("cluster-name"));
					System.out.println("Node cluster instance= " + map.get("cluster-instance"));
					System.out.println("Node is a manager = " + map.get("node-is-manager"));
					System.out.println("Node is a controller = " + map.get("node-is-controller"));	
				}
				System.out.println("============================================================");
			}
			else
			{
				System.out.println("FAILED: " + service + "." + method);
				
				printStatus(result);
			}
		}
		else if ( method.equals("getProperties") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no property keys supplied for " + method + " command");
				return;
			}
			
			Vector<Object> v = new Vector<Object>();
			Map<String,Object> params = new HashMap<String,Object>();

			// need to get the command line keys here...
			LinkedList<String> keysList = new LinkedList<String>();
			
			// Every token from index 2 on is a property name, e.g. 'getProperties a b' sends ['a',
			// 'b'] as property-list.
			for ( int i=2; i<tokens.length; i++ )
			{
				keysList.add(tokens[i]);
			}
			
			params.put("property-list", keysList.toArray());
			
			v.add(params);
			
			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute(service + "." + method, v);
			
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				System.out.println("SUCCESS:  " + service + "." + method);
				
				Map<String,String> propsMap = (Map<String,String>)result.get("property-map");
				
				Set<Entry<String,String>> entries = propsMap.entrySet();
				
				for ( Entry<String,String> entry : entries )
				{
					System.out.println(entry.getKey() + "=" + entry.getValue());
				}
			}
			else
			{
				System.out.println("FAILED: " + service + "." + method);

				printStatus(result);
			}
		}
		else if ( method.equals("checkRoles") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no property keys supplied for " + method + " command");
				return;
			}
			
			Vector<Object> v = new Vector<Object>();
			Map<String,Object> params = new HashMap<String,Object>();

			// need to get the command line keys here...
			LinkedList<String> keysList = new LinkedList<String>();
			
			for ( int i=2; i<tokens.length; i++ )
			{
				keysList.add(tokens[i]);
			}
			
			// checkRoles uses the same token layout under role-list, and the reply maps each role
			// to a Boolean.
			params.put("role-list", keysList.toArray());
			
			v.add(params);
			
			setSessionId(params);
			
			Map<String,Object> result = (Map<String,Object>)m_client.execute(service + "." + method, v);
			
			if ( ((String)result.get("rpc-status")).equals("success") )
			{
				System.out.println("SUCCESS:  " + service + "." + method);
				
				Map<String,Boolean> roleMap = (Map<String,Boolean>)result.get("role-map");
				
				Set<Entry<String,Boolean>> entries = roleMap.entrySet();
				
				for ( Entry<String,Boolean> entry : entries )
				{
					System.out.println(entry.getKey() + "=" + entry.getValue());
				}
			}
			else
			{
				System.out.println("FAILED: " + service + "." + method);

				printStatus(result);
			}
		}
		else if ( method.equals("byFile") )
		{
			if ( tokens.length < 3 )
			{
				System.out.println("no method supplied for " + service + "." + method + " command");
				return;
			}
			
			String mthd = tokens[2];

			if ( tokens.length < 4 )
			{
				System.out.println("no file name supplied for " + service + "." + mthd + " command");
				return;
			}

			String fileName = tokens[3];

			// call the specified method with the params read from the file
			Vector<Object> v = new Vector<Object>();

			Map<String,Object> params = parse(fileName);

			v.add(params);

			setSessionId(params);

			Map<String,Object> result = (Map<String,Object>)m_client.execute(service + "." + mthd, v);
			
			print(result);
		}
	}
	
	/**
	 * Prints rpc-status, and adds the failure text, code and exception only when the status equals
	 * 'failure'. Other non-success statuses print just the status line, and a result with no
	 * status prints nothing.
	 */
	public static void printStatus(Map<String,Object> result)
	{
		String status = (String)result.get("rpc-status");
		
		if ( status != null )
		{
			System.out.println("rpc-status=" + status);
			
			if ( !status.equals("success") && status.equals("failure") )
			{
				System.out.println("rpc-failure=" + result.get("rpc-failure"));
				System.out.println("rpc-failure-code=" + result.get("rpc-failure-code"));
				System.out.println("rpc-exception=" + result.get("rpc-exception"));
			}
		}
	}

	/**
	 * Holds both transports. The outer class writes both fields: newClient sets the XML-RPC
	 * client, and !open and !close set and clear the websocket.
	 */
	private class ClientWrapper
	{
		private XmlRpcClient m_xmlrpc;
		private WebSocketClient m_websocket;
		
		/**
		 * Uses the websocket whenever one is open and the XML-RPC client otherwise, printing which
		 * one it uses before each call. Both receive the same 'Service.method' name and positional
		 * parameter list.
		 */
		Object execute(String method, List params) throws XmlRpcException
		{
			if ( m_websocket != null )
			{
				System.out.println("websocket client call...");
				return m_websocket.execute(method, params);
			}
			else
			{
				System.out.println("xmlrpc client call...");
				return m_xmlrpc.execute(method, params);
			}
		}
	}
	
	/**
	 * This trust provider validates certificates with the platform's PKIX trust manager.
	 *
	 */
	public static final class CertTrustProvider extends Provider {

	    private static final long serialVersionUID = 1L;

	    /**
	     * install looks for this provider name so that the provider is registered only once per
	     * JVM.
	     */
	    private static final String s_name = "SybaseESP";
	    private static final double s_version = 1.0;
	    private static final String s_info = "Auto certificate trust provider";

	    /**
	     * Registers CertTrustProviderFactory as the TrustManagerFactory service for the
	     * 'CertTrust509' algorithm. It uses the standard provider key form
	     * 'TrustManagerFactory.<algorithm>', mapped to the factory's class name.
	     */
	    public CertTrustProvider() {
	        super(s_name, s_version, s_info);

	        // Running put inside doPrivileged makes the permission check for changing provider
	        // entries use this class's own permissions rather than those of its callers.
	        AccessController.doPrivileged(new PrivilegedAction<Object>() {
	            @Override
	            public Object run() {
	                put("TrustManagerFactory." + CertTrustProviderFactory.getAlgorithm(),
	                    CertTrustProviderFactory.class.getName());
	                return null;
	            }
	        });
	    }

	    /**
	     * Inserts this provider at the first position in the JVM, if it is not already installed.
	     */
	    public static void install() {
			// Because install checks by name first, repeated calls do nothing.
			if ( Security.getProvider("SybaseESP") == null )
			{
	            // Position 1 makes this provider the most preferred one.
	            Security.insertProviderAt(new CertTrustProvider(), 1);
				// The security property makes 'CertTrust509' the value
				// TrustManagerFactory.getDefaultAlgorithm returns, so default SSL setup builds its
				// trust managers through this factory.
				Security.setProperty("ssl.TrustManagerFactory.algorithm", CertTrustProviderFactory.getAlgorithm());
			}

	    }

	    /**
	     * A TrustManagerFactory implementation that wraps a PKIX factory. It can only be
	     * initialized from a KeyStore, and it hands out the delegate's trust managers.
	     */
	    public static final class CertTrustProviderFactory extends TrustManagerFactorySpi {

	        private TrustManagerFactory m_delegate;

	        public static String getAlgorithm() {
	            return "CertTrust509";
	        }

	        @Override
	        protected void engineInit(KeyStore ks) throws KeyStoreException {
	            try {
	                // A null ks makes the PKIX factory fall back to the platform's default trust
	                // store.
	                TrustManagerFactory delegate = TrustManagerFactory.getInstance("PKIX");
	                delegate.init(ks);
	                // The field is set only after init succeeds, so a failed init leaves the
	                // factory uninitialized.
	                m_delegate = delegate;
	            } catch (NoSuchAlgorithmException e) {
	                // A missing PKIX algorithm is reported as a KeyStoreException, the only
	                // checked exception this method may throw.
	                throw new KeyStoreException(e);
	            }
	        }

	        @Override
	        protected void engineInit(ManagerFactoryParameters mfp) throws InvalidAlgorithmParameterException {
	            // Initialization with parameters is refused, so only the KeyStore form works.
	            throw new InvalidAlgorithmParameterException("SybaseESP does not use ManagerFactoryParameters");
	        }

	        @Override
	        protected TrustManager[] engineGetTrustManagers() {
	            // Asking for trust managers before a successful init throws IllegalStateException
	            // rather than returning nothing.
	            if ( m_delegate == null ) {
	                throw new IllegalStateException("TrustManagerFactory is not initialized");
	            }
	            return m_delegate.getTrustManagers();
	        }
	    }
	}
}
