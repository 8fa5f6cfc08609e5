/*
 * Keeps a process-wide table of logged-in admin sessions to a server reached over XML-RPC, and
 * turns most admin operations into a single RPC call against the session's current URL. connect
 * logs in, stores a ClientConnection under a new integer token and returns that token. Each later
 * operation takes the token, looks the connection up under the shared read lock, puts the session
 * id into a parameter map and sends it through makeRpcCall, which moves to backup URLs on
 * communication failures and promotes the one that answers. Replies are maps judged by isError or
 * hasSuccess; server-side failures become ServerErrorException, most operations drop the token
 * once every URL has failed, and disconnect logs out and removes the token.
 */
package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.sdk.impl.ServerImpl;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.login.LoginException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfig;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * All connection state lives in static fields shared by the whole process, while the XmlRpcClient
 * is one per instance; each call passes the connection's own config, so that one client serves
 * every connection and the config alone decides which URL is contacted.
 */
public final class ServerGateway {

	// Singleton instance
	public static ServerGateway INSTANCE = new ServerGateway();
	/**
	 * Maps connection tokens to their connection state. Entries are added only by the two connect
	 * methods and removed by disconnect or after a failed call; the concurrent map lets those
	 * failure-path removals run outside m_lock without corrupting the table.
	 */
	protected static Map<Integer, ClientConnection> m_connections = new ConcurrentHashMap<Integer, ClientConnection>();
	/**
	 * The read lock covers token lookups and the write lock covers token creation and disconnect's
	 * removal, so a lookup never runs while a counter increment and its map insertion are half
	 * done.
	 */
	protected static ReadWriteLock m_lock = new ReentrantReadWriteLock();
	/**
	 * Last token handed out. It is pre-incremented under the write lock, so the first connect
	 * returns 1, the next 2, and no connection ever gets 0; tokens of removed connections are not
	 * handed out again.
	 */
	protected static int m_tokenCount = 0;

	// XMLRPC client object
	final XmlRpcClient m_client = new XmlRpcClient();

	/**
	 * Returns the session id the server issued at login for this token, or null when the token is
	 * unknown, instead of the IllegalStateException most other lookups throw. The lock covers only
	 * the lookup; the field is read afterwards through the reference already obtained.
	 */
	public String getServerSessionId(int token) 
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(token);
			if (null == cc) {
				return null;
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		return cc.m_serverSessionId;
	}
	
	public int connect(URL [] uriList, Credentials credentials) throws LoginException, IOException
	{
			ClientConnection cc = new ClientConnection();
					
			//
			// Create the server config. The first URL in the list is the primary admin url.
			// All others are backups.
			//
			boolean SSLRequired = false;

			// Primary - Admin (XMLRPC on top of HTTP)
			cc.m_serverUrl = new URL(uriList[0], "/xmlrpc");
			// Only the primary's protocol is checked here; the backup loop below checks the
			// others, so SSL setup happens when any URL in the list uses https.
			if ( cc.m_serverUrl.getProtocol().compareTo("https") == 0 ) {
			    SSLRequired = true;
			}
			
			// Configure the client with connection and reply timeouts.
			//
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(cc.m_serverUrl);
			// Both timeouts are in milliseconds, so a connection attempt or a reply taking longer
			// than 60 seconds fails the call.
			config.setConnectionTimeout(60000);
			config.setReplyTimeout(60000);
			// Turns off the library's vendor extensions, so only standard XML-RPC types are sent
			// and accepted, and the library refuses null values inside requests.
			config.setEnabledForExtensions(false);
			// The connection keeps this very config object; makeRpcCall later rewrites its server
			// URL when it fails over, so it holds the URL most recently tried.
			cc.m_serverConfig = config;

			// The loop starts at 1 because entry 0 is already the primary; a one-element array
			// leaves the backup list empty, and makeRpcCall then has nowhere to fail over.
			for (int i=1; i<uriList.length; i++) {
				cc.m_serverBackupUrlList.add(new URL(uriList[i], "/xmlrpc"));
				if ( uriList[i].getProtocol().compareTo("https") == 0 ) {
				    SSLRequired = true;
				}
			}
			
			// Initialize the cert trust provider
			if (SSLRequired == true) {
				// Installation is skipped once the flag shared through SDK reads true, so several
				// https connections do not install the provider again; the flag itself is handed
				// to the installer.
				if (!SDK.g_sslProviderInstalled.get()) {
					CertTrustProvider.install(SDK.g_sslProviderInstalled);
				}
			}
															
			// Now (if any) retrieve the public key
			byte[] publicKey = null;
			try {
				// The key is fetched over the same failover path as the login and before the
				// credentials are formatted, because formatServerCredentials receives it.
				publicKey = getPublicKey(cc);
			} catch (ServerErrorException e) {
				// A failure reported by the server while fetching the key counts as a refused
				// login, while a network failure becomes a plain IOException with a fixed message
				// that carries neither the original message nor its cause.
				throw new LoginException(e.getLocalizedMessage());
			} catch (IOException e) {
				throw new IOException("Failed to login server");
			}
			
			//
			// Create the arguments to pass to the server. Login parameter map is processed by the credentials
			// implementation in the way appropriate to the specific scheme it implements.
			//
			Map<Object,Object> loginMap = new HashMap<Object,Object>();
			// Passes true where the deprecated host-and-port connect passes false; the credentials
			// object fills loginMap in place, and that single map is the entire login argument.
			credentials.formatServerCredentials(true, publicKey, loginMap);
			Object [] params = {loginMap};

			//
			// And login
			//
			Map<String,Object> loginResult = null;
			try {
				// makeRpcCall has already turned communication failures into IOException, so any
				// XmlRpcException reaching here is some other failure, and it is also reported to
				// the caller as IOException.
				loginResult = makeRpcCall(cc, ServerConstants.Method.LOGIN.method(), params);
			} catch (IOException e) {
				throw e;
			} catch (XmlRpcException e) {
				throw new IOException(e.getLocalizedMessage());
			}
			
			// The whole login reply goes to the credentials object, which yields the session id
			// sent with every later request on this connection.
			cc.m_serverSessionId = credentials.interpretServerResponse(loginResult);
			
			//
			// Save the server session identifier for future requests and make a new connection token.
			//						
			try {
				// Increment and insertion happen under one write lock so two concurrent logins
				// cannot receive the same token; the connection is stored only now, after login
				// succeeded, so a failed login leaves no entry, and the finally still releases the
				// lock after the return.
				m_lock.writeLock().lock();
				m_connections.put(++m_tokenCount, cc);
				return m_tokenCount;
			} finally {
				m_lock.writeLock().unlock();
			}					
	}

	/**
	 * Returns the URL the connection currently treats as primary. After a failover in makeRpcCall
	 * this is the backup that answered, not necessarily uriList[0] from connect.
	 */
	public URL getConnectedURL(int connectionToken)
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:"
						+ connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		return cc.m_serverUrl;
	}
	
	/**
	 * Appends one backup, resolved against "/xmlrpc" like those given to connect; it goes to the
	 * end of the list, so makeRpcCall tries it after the existing backups. A malformed uri throws
	 * before the list is touched. The list is a Vector, whose add is synchronized on its own; only
	 * the read lock of m_lock is held here.
	 */
	public void addConnectionURL(int connectionToken, URL uri) throws MalformedURLException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:"
						+ connectionToken);
			}		

			cc.m_serverBackupUrlList.add(new URL(uri, "/xmlrpc"));
			
		} finally {
			m_lock.readLock().unlock();
		}
	}
	
	/**
	 * Login to the server over HTTP at the given address and admin port.
	 * 
	 * @param serverAddress
	 * @param engineAdminPort
	 * @param credentials
	 * @return the connection token
	 */
	@Deprecated
	public int connect(final String serverAddress, int engineAdminPort, Credentials credentials) throws IOException, LoginException {
		
		// Construct and configure the client
				
		StringBuilder url_str = new StringBuilder();
		Formatter formatter = new Formatter(url_str);
		formatter.format("http://%s:%d/xmlrpc", serverAddress, engineAdminPort);

		//
		// Create the server config
		//
		URL url = new URL(formatter.toString());
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(url);
		config.setConnectionTimeout(60000);
		config.setReplyTimeout(60000);

		//
		// Install the SDK trust provider when no trust store is configured
		//
		String trustpass = System.getProperty("javax.net.ssl.trustStorePassword");
		String trustfile = System.getProperty("javax.net.ssl.trustStore");
		// The trust provider is installed whenever either trust-store system property is missing,
		// with no once-only flag; when both properties are set, the default SSL setup built from
		// them is left to decide which certificates are trusted.
		if ( ( trustpass == null ) || ( trustfile == null ) ) {
			CertTrustProvider.install();
		}

		config.setEnabledForExtensions(false);
		// Now retrieve the public key
		byte[] publicKey = null;
		try {
			// Uses the config-based getPublicKey, which calls the client directly without
			// failover; a server-side failure is reported as a refused login.
			publicKey = getPublicKey(config);
		} catch (ServerErrorException e) {
			throw new LoginException(e.getLocalizedMessage());
		}
		
		//
		// Create the arguments to pass to the server. Login parameter map is processed by the credentials
		// implementation in the way appropriate to the specific scheme it implements.
		//
		Map<Object,Object> loginMap = new HashMap<Object,Object>();
		credentials.formatServerCredentials(false, publicKey, loginMap);
		Object [] params = {loginMap};

		//
		// And login
		//
		Map<String,Object> loginResult;
		try {
			// The cast is checked only against Map at run time, so a reply that is not a map
			// throws ClassCastException. Any XmlRpcException, communication errors included,
			// becomes an IOException whose message names the URL and the cause.
			loginResult = (Map<String, Object>) m_client.execute(config,
					ServerConstants.Method.LOGIN.method(), params);
		} catch (XmlRpcException e) {
			throw new IOException("Login failed: " + formatter.toString() +
					" (" + e.getMessage() + ")");
		}
		String sessionId = credentials.interpretServerResponse(loginResult);
		
		// Built only after the login reply has been interpreted, so a failed login stores nothing;
		// its backup list stays empty, which makes makeRpcCall give up on the first communication
		// error.
		ClientConnection cc = new ClientConnection();
		cc.m_serverUrl = url;
		cc.m_serverConfig = config;
		cc.m_serverSessionId = sessionId;

		//
		// Save the server session identifier for future requests and make a new
		// connection token.
		//
		try {
			m_lock.writeLock().lock();

			// Shares m_tokenCount with the other connect, so tokens from both methods come from
			// one sequence and never clash.
			m_connections.put(++m_tokenCount, cc);
			return m_tokenCount;
		} finally {
			m_lock.writeLock().unlock();
		}
	}
	
	
	
	/**
	 * Logs the session out and removes the token even when the logout call fails. An unknown token
	 * returns without contacting the server, so a second disconnect with the same token is a
	 * no-op. Failures are held in local variables until the removal is done and only then
	 * rethrown.
	 */
	public void disconnect(int connectionToken) throws ServerErrorException, IOException
	{		
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();
			
			cc = m_connections.get(connectionToken);
			if (null == cc) {
				return;
			}			
		}
		finally
		{
			m_lock.readLock().unlock();
		}
		
		// The logout request carries only the session id; the token itself never leaves this
		// process.
		Map<String,Object> params = new HashMap<String,Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		
		Object [] oparams = {params};
		
		IOException ioLogoutExc = null;
		ServerErrorException seLogoutExc = null;
	
		try {
			Map<String,?> logoutResult = makeRpcCall(cc, ServerConstants.Method.LOGOUT.method(), oparams);
			
			// Anything other than an exact "success" status counts as a failed logout, including
			// an "rpc-list" reply that isError would instead inspect entry by entry.
			if (! "success".equals(logoutResult.get("rpc-status")))
			{
				seLogoutExc = new ServerErrorException(logoutResult);
			}
		}
		catch (IOException ioExc) {
			ioLogoutExc = ioExc;			
		}
		catch (XmlRpcException xmlExc) {
			seLogoutExc = new ServerErrorException(xmlExc.getLocalizedMessage());
		} finally {
			// Always remove the connection from the map...
			try {
				// This finally runs whether the call returned, failed or threw something
				// unchecked, so the token does not outlive a disconnect attempt; the write lock
				// keeps the removal from overlapping a lookup under the read lock.
				m_lock.writeLock().lock();
				m_connections.remove(Integer.valueOf(connectionToken));
			} finally {
				m_lock.writeLock().unlock();
			}
		}
		// Now (if needed) re-throw any exceptions
		if (ioLogoutExc != null)
		{
			throw ioLogoutExc;
		}
		else if (seLogoutExc != null)
		{
			throw seLogoutExc;
		}		
	}
	
	/**
	 * Lists manager names. Most operations below follow the same steps: look the token up under
	 * the read lock and throw IllegalStateException if it is unknown, send a map holding at least
	 * "session-id" through makeRpcCall, drop the token when every URL failed with a communication
	 * error (IOException), wrap any other XmlRpcException in ServerErrorException, and raise
	 * ServerErrorException built from the reply whenever isError rejects it.
	 */
	public void getManagers(int connectionToken, List<String> managerList) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:"
						+ connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);

		Object[] oparams = { params };

		Map<String, ?> getMgrsResult = null;
		try {
			getMgrsResult = makeRpcCall(cc, ServerConstants.Method.GET_MANAGERS.method(), oparams);
		}
		catch (IOException ioExc) {
			// The removal runs outside m_lock; the concurrent map keeps it atomic. From then on
			// any call with this token throws IllegalStateException until the caller connects
			// again and uses the new token.
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}

		if (isError(getMgrsResult)) {
			throw new ServerErrorException(getMgrsResult);
		}

		// Names are appended to the caller's list without clearing it, so repeated calls on the
		// same list accumulate duplicates; each array element is cast to String.
		Object[] managers = (Object[]) getMgrsResult.get("manager-list");
		for (Object manager : managers) {
			managerList.add((String) manager);
		}
	}
	
	
	/**
	 * Sends the same GET_MANAGERS request as getManagers but reads the "node-list" part of the
	 * reply, producing one "name@url" string per node in the order of the reply array.
	 */
	public void getManagersDisplayNames(int connectionToken, List<String> managerList) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:"
						+ connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);

		Object[] oparams = { params };

		Map<String, ?> getMgrsResult = null;
		try {
			getMgrsResult = makeRpcCall(cc, ServerConstants.Method.GET_MANAGERS.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}

		if (isError(getMgrsResult)) {
			throw new ServerErrorException(getMgrsResult);
		}

		Object[] nodemaps = (Object[])getMgrsResult.get("node-list");
		for (Object nodemapobject : nodemaps) {
			@SuppressWarnings("unchecked")
			Map<String,Object> nodemap = (Map<String,Object>)nodemapobject;
			managerList.add(nodemap.get("node-name") + "@" + nodemap.get("node-url"));
		}
	}
	
	/**
	 * Same request shape as getManagers, using GET_CONTROLLERS and the "controller-list" array of
	 * names; results are appended to whatever controllerList already holds.
	 */
	public void getControllers(int connectionToken, List<String> controllerList) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);

		Object[] oparams = { params };

		Map<String, ?> getControllersResult = null;
		try {
			getControllersResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_CONTROLLERS.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}

		if (isError(getControllersResult)) {
			throw new ServerErrorException(getControllersResult);
		}

		Object[] controllers = (Object[])getControllersResult.get("controller-list");
		for (Object controller : controllers) {
			controllerList.add((String) controller);
		}
	}

	/**
	 * Controller counterpart of getManagersDisplayNames: the same GET_CONTROLLERS request as
	 * getControllers, but reading "node-list" instead of "controller-list".
	 */
	public void getControllersDisplayNames(int connectionToken, List<String> controllerList) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);

		Object[] oparams = { params };

		Map<String, ?> getControllersResult = null;
		try {
			getControllersResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_CONTROLLERS.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}

		if (isError(getControllersResult)) {
			throw new ServerErrorException(getControllersResult);
		}

		Object[] nodemaps = (Object[])getControllersResult.get("node-list");
		for (Object nodemapobject : nodemaps) {
			@SuppressWarnings("unchecked")
			Map<String,Object> nodemap = (Map<String,Object>)nodemapobject;
			// Same "name@url" format as the manager variant, so both lists can be split at the '@'
			// the same way.
			controllerList.add(nodemap.get("node-name") + "@" + nodemap.get("node-url"));
		}
	}

	/**
	 * Reads workspace names from the "workspace-list" array and appends them to workspaceList in
	 * the order of the reply array, without clearing it first.
	 */
	public void getWorkspaces(int connectionToken, List<String> workspaceList) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);

		Object[] oparams = { params };

		Map<String, ?> getWorkspacesResult = null;
		try {
			getWorkspacesResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_WORKSPACES.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}

		if (isError(getWorkspacesResult)) {
			throw new ServerErrorException(getWorkspacesResult);
		}

		Object[] wsnames = (Object[])getWorkspacesResult.get("workspace-list");
		for (Object wsname : wsnames) {
			workspaceList.add((String) wsname);
		}
	}
	
	/**
	 * Deploy public key on the server.
	 * 
	 * @param connectionToken
	 * @param keyalias
	 * @param keyarray
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */
	public void deployPublicKey(int connectionToken, String keyalias, byte [] keyarray) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:"
						+ connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		// The request holds "session-id", the alias and a nested map whose single "cert" entry
		// carries the raw key bytes, the same nested "cert" shape getPublicKey reads from the
		// server.
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		params.put("cert-alias", keyalias);

		// Add the key
		Map<String,Object> certData = new HashMap<String,Object>(1);
		certData.put("cert", keyarray);
		params.put("cert", certData);

		Object[] oparams = { params };

		Map<String, ?> deployKeyResult = null;
		try {
			deployKeyResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_DEPLOYKEY.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}

		// Nothing but the reply's status is used; a deployment that the server reports as failed
		// surfaces as ServerErrorException.
		if (isError(deployKeyResult)) {
			throw new ServerErrorException(deployKeyResult);
		}				
	}

	
	/**
	 * Reload security policies on the server.
	 * 
	 * @param connectionToken
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */
	public void reloadPolicy(int connectionToken) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		
		Object[] oparams = { params };

		Map<String, ?> deployKeyResult = null;
		try {
			// This call goes straight to the client with the stored config rather than through
			// makeRpcCall, so no backup URL is tried and the primary is not rotated. Any
			// XmlRpcException, whether a network failure or a server fault, drops the token and
			// becomes an IOException with no message.
			deployKeyResult = (Map<String, ?>) m_client.execute(cc.m_serverConfig, ServerConstants.Method.RELOAD_POLICY.method(), oparams);
		}
		catch (XmlRpcException e) {
			m_connections.remove(connectionToken);
			throw new IOException();
		}

		// Only the reply's status is checked; a reload refused by the server keeps the token and
		// raises ServerErrorException.
		if (isError(deployKeyResult)) {
			throw new ServerErrorException(deployKeyResult);
		}				
	}

	/**
	 * Encrypt text on the server.
	 *  
	 * @param connectionToken
	 * @param text
	 * @param encDataList
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */
	public void getEncryptedText(int connectionToken, String text, List<byte []> encDataList) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

        // Format outgoing RPC call parameters
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		// getBytes() with no argument encodes with the platform default charset, so the bytes sent
		// for non-ASCII text depend on the JVM's default encoding; a null text throws
		// NullPointerException here, before anything is sent.
		params.put("clear-text", text.getBytes());		
		Object[] oparams = { params };

		// Call the encrypt function of the server
		Map<String, ?> getEncryptedKeyResult = null;
		try {
			getEncryptedKeyResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_ENCTEXT.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}

		// Check method call status
		if (isError(getEncryptedKeyResult)) {
			throw new ServerErrorException(getEncryptedKeyResult);
		}

		// Get encryped data and pass back to caller
		Object result = getEncryptedKeyResult.get("encrypted-text");
		// A reply without "encrypted-text" adds nothing, so callers can tell that case by the
		// list's size being unchanged; a present value is added as a single byte array.
		if ( result != null ) {
			byte [] encdata = (byte [])(result);
			encDataList.add(encdata);
		}		
	}

	
	/**
	 * Add a workspace.
	 * 
	 * @param connectionToken
	 * @param workspaceName
	 * @param failIfExisting
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */
	public void addWorkspace(int connectionToken, String workspaceName, boolean failIfExisting) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);

			}
		} finally {
			m_lock.readLock().unlock();
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		params.put("workspace-name", workspaceName);
		// With failIfExisting false the key is left out of the request entirely rather than sent
		// as "false".
		if (failIfExisting) {
			params.put("workspace-must-not-exist", "true");
		}
		
		Object[] oparams = { params };
		
		Map<String, ?> addWorkspaceResult = null;
		try {
			addWorkspaceResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.ADD_WORKSPACE.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}

		if (isError(addWorkspaceResult)) {
			throw new ServerErrorException(addWorkspaceResult);
		}				
	}
	
	/**
	 * Remove a workspace.
	 * 
	 * @param connectionToken
	 * @param workspaceName
	 * @param failIfNonExisting
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */
	public void removeWorkspace(int connectionToken, String workspaceName, boolean failIfNonExisting) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		params.put("workspace-name", workspaceName);
		// As in addWorkspace, the flag is sent only when requested, as the string "true", and
		// omitted otherwise.
		if (failIfNonExisting) {
			params.put("workspace-must-exist", "true");
		}
		
		Object[] oparams = { params };
		
		Map<String, ?> removeWorkspaceResult = null;
		try {
			removeWorkspaceResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.REMOVE_WORKSPACE.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}

		if (isError(removeWorkspaceResult)) {
			throw new ServerErrorException(removeWorkspaceResult);
		}		
	}

	/**
	 * Get a list of applications. The result list is a list of dictionaries, which represent
	 * the application properties returned from the server. The arguments are filters that can be
	 * null or '*' which means match all.
	 * 
	 * @param connectionToken
	 * @param controllerName
	 * @param workspaceName
	 * @param applicationName
	 * @param applicationType
	 * @param applicationList
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */	
	public void getApplications(int connectionToken, String controllerName, String workspaceName, String applicationName, 
			String applicationType, List<Map<String, String>> applicationList) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Pass call parameters to the server.
		Map<String, Object> params = new HashMap<String, Object>(10);
		params.put("session-id", cc.m_serverSessionId);		
		// A null or "*" filter is left out of the request, so the server receives no constraint on
		// that field; any other value, the empty string included, is sent as given.
		if ((null != controllerName) && !("*".equals(controllerName))) {
			params.put("controller-name", controllerName);
		}
		if ((null != workspaceName) && !("*".equals(workspaceName))) {
			params.put("workspace-name", workspaceName);
		}
		if ((null != applicationName) && !("*".equals(applicationName))) {
			params.put("application-name", applicationName);
		}
		if ((null != applicationType) && !("*".equals(applicationType))) {
			params.put("application-type", applicationType);
		}
		Object[] oparams = { params };
		
		// Check the server response
		Map<String, ?> getApplicationsResult = null;
		try {
			getApplicationsResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_APPLICATIONS.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(getApplicationsResult)) {
			throw new ServerErrorException(getApplicationsResult);
		}
		
		// Convert the resultant list of maps to string maps and return
		Object[] validResult = (Object[])getApplicationsResult.get("application-list");
		// Only String-valued properties are copied; numbers, arrays and nested maps from the
		// server are dropped. A reply entry holding one String property and one Integer property
		// yields a map with just the String one. Entries are appended to applicationList, which is
		// not cleared.
		for (Object serverApplication : validResult) {
			@SuppressWarnings("unchecked")
			Map<String, Object> serverAppRespProperties = (Map<String, Object>) serverApplication;
			Map<String, String> appProperties = new HashMap<String, String>();
			for (Object key : serverAppRespProperties.keySet()) {
				Object value = serverAppRespProperties.get(key);
				if (value instanceof String) {
					appProperties.put((String) key, (String) value);
				}
			}
			applicationList.add(appProperties);
		}
	}
	
	
	
	/**
	 * Get a list of applications as application objects. The arguments are filters that can be
	 * null or '*' which means match all.
	 * 
	 * @param connectionToken
	 * @param controllerName
	 * @param workspaceName
	 * @param applicationName
	 * @param applicationType
	 * @param applicationList
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */	
	@SuppressWarnings("unchecked")
	public void getApplicationsAndParse(int connectionToken, String controllerName, String workspaceName, String applicationName, 
			String applicationType, List<Server.Application> applicationList) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		// Pass call parameters to the server.
		Map<String, Object> params = new HashMap<String, Object>(10);
		params.put("session-id", cc.m_serverSessionId);		
		// Same filter rule as getApplications: null and "*" both mean no constraint.
		if ((null != controllerName) && !("*".equals(controllerName))) {
			params.put("controller-name", controllerName);
		}
		if ((null != workspaceName) && !("*".equals(workspaceName))) {
			params.put("workspace-name", workspaceName);
		}
		if ((null != applicationName) && !("*".equals(applicationName))) {
			params.put("application-name", applicationName);
		}
		if ((null != applicationType) && !("*".equals(applicationType))) {
			params.put("application-type", applicationType);
		}
		Object[] oparams = { params };

		// Check the server response
		Map<String, ?> getApplicationsResult = null;
		try {
			getApplicationsResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_APPLICATIONS.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(getApplicationsResult)) {
			throw new ServerErrorException(getApplicationsResult);
		}

		// Convert the resultant list of maps to application objects
		Object[] validResult = (Object[])getApplicationsResult.get("application-list");
		for (Object serverApplication : validResult) {
			// Each raw reply map goes to ServerImpl.ApplicationImpl unchanged, so non-string
			// properties are kept, unlike the String-only maps getApplications builds.
			Server.Application validApp = new ServerImpl.ApplicationImpl( (Map<String, Object>) serverApplication );
			applicationList.add(validApp);
		}
	}

	
	
	/**
	 * Add an application to the server.
	 * 
	 * @param connectionToken
	 * @param workspaceName
	 * @param applicationName
	 * @param applicationType
	 * @param applicationAutoLoad
	 * @param applicationServer
	 * @param strength
	 * @param applicationServerMustExist
	 * @param applicationProperties
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */
	@Deprecated
	public void addApplication(int connectionToken, String workspaceName, String applicationName, 
			Server.Application.Type applicationType, boolean applicationAutoLoad, 
			String applicationServer, Server.AffinityStrength strength, 
			boolean applicationServerMustExist,  Map<Object, Object> applicationProperties) throws IOException, ServerErrorException
	{
		// Builds the request from separate arguments: the two failover settings are lifted out of
		// applicationProperties to the top level, and whatever remains in that map is sent nested
		// under "application-runtime".
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		// Add parameters to the server request
		Map<String, Object> params = new HashMap<String, Object>(10);
		params.put("session-id", cc.m_serverSessionId);		
		params.put("workspace-name", workspaceName);
		params.put("application-name", applicationName);
		// A null applicationType throws NullPointerException here, before any request is made.
		params.put("application-type", applicationType.string());
		
		// remove() takes the key out of the caller's map, so the caller sees the map changed; a
		// value that is not an Integer throws ClassCastException before anything is sent.
		// Properties {failover-failures-per-interval=3, k=v} send failover-failures-per-interval=3
		// at the top level and application-runtime={k=v}.
		Integer failoverFailuresPerInterval = (Integer)applicationProperties.remove("failover-failures-per-interval");
		if (null != failoverFailuresPerInterval) {
			params.put("failover-failures-per-interval", failoverFailuresPerInterval);
		}
		Integer failoverFailuresInterval = (Integer)applicationProperties.remove("failover-failures-interval");
		if (null != failoverFailuresInterval) {
			params.put("failover-failures-interval", failoverFailuresInterval);
		}

		// Controller name and affinity strength are optional and sent only when non-null; the
		// must-exist flag is sent only when true, as the string "true".
		if (null != applicationServer) {
			params.put("controller-name", applicationServer);
		}
		if (null != strength) {
			params.put("controller-affinity-strength", strength.string());
		}
		if (applicationServerMustExist) {
			params.put("controller-must-exist", "true");
		}
		
		params.put("application-runtime", applicationProperties);
	
		// Object in which to store the request
		Object[] oparams = { params };

		// Send the request and check the result
		Map<String, ?> addApplicationResult = null;
		try {
			addApplicationResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.ADD_APPLICATION.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(addApplicationResult)) {
			throw new ServerErrorException(addApplicationResult);
		}
	}

	
	/**
	 * Add an application to the server.
	 *
	 * @param connectionToken
	 * @param applicationProperties
	 * @throws IOException
	 * @throws ServerErrorException
	 */

	public void addApplication(int connectionToken, Map<String, Object> applicationProperties) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		// The session id is written into the caller's own map, which becomes the whole request, so
		// it overwrites any "session-id" already there and stays in the map after the call.
		applicationProperties.put("session-id", cc.m_serverSessionId);

		// Object in which to store the request
		Object[] oparams = { applicationProperties };

		// Send the request and check the result
		Map<String, ?> addApplicationResult = null;
		try {
			addApplicationResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.ADD_APPLICATION.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(addApplicationResult)) {
			throw new ServerErrorException(addApplicationResult);
		}
	}

	
	/**
	 * Remove an application
	 * 
	 * @param connectionToken
	 * @param workspaceName
	 * @param applicationName
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */
	public void removeApplication(int connectionToken, String workspaceName, String applicationName) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		// Add parameters to the removal request
		Map<String, Object> params = new HashMap<String, Object>(2);
		// Workspace and application name together name the application; the reply is used only for
		// its status.
		params.put("session-id", cc.m_serverSessionId);
		params.put("workspace-name", workspaceName);
		params.put("application-name", applicationName);
		
		// Object in which to store the request
		Object[] oparams = { params };
		
		// Send the request and check result
		Map<String, ?> removeApplicationResult = null;
		try {
			removeApplicationResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.REMOVE_APPLICATION.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}

		if (isError(removeApplicationResult)) {
			throw new ServerErrorException(removeApplicationResult);
		}
	}
	
	/**
	 * Start an application
	 * 
	 * @param connectionToken
	 * @param workspaceName
	 * @param applicationName
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */	
	public void startApplication(int connectionToken, String workspaceName, String applicationName) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Add parameters to the start request
		Map<String, Object> params = new HashMap<String, Object>(2);
		// No instance index is sent here; the overload below adds "application-instance-index" to
		// name one instance.
		params.put("session-id", cc.m_serverSessionId);
		params.put("workspace-name", workspaceName);
		params.put("application-name", applicationName);
		
		// Object in which to store the request
		Object[] oparams = { params };
		
		// Send the request and check result
		Map<String, ?> startApplicationResult = null;
		try {
			startApplicationResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.START_APPLICATION.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(startApplicationResult)) {
			throw new ServerErrorException(startApplicationResult);
		}
	}

	/**
	 * Start an application
	 * 
	 * @param connectionToken
	 * @param workspaceName
	 * @param applicationName
	 * @param instanceIndex
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */	
	public void startApplication(int connectionToken, String workspaceName, String applicationName, int instanceIndex) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Add parameters to the start request
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		params.put("workspace-name", workspaceName);
		params.put("application-name", applicationName);
		// The index is boxed to Integer so the request map carries it as an XML-RPC int.
		params.put( "application-instance-index", Integer.valueOf(instanceIndex) );
		
		// Object in which to store the request
		Object[] oparams = { params };
		
		// Send the request and check result
		Map<String, ?> startApplicationResult = null;
		try {
			startApplicationResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.START_APPLICATION.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(startApplicationResult)) {
			throw new ServerErrorException(startApplicationResult);
		}
	}	

	/**
	 * Stop an application
	 * 
	 * @param connectionToken
	 * @param workspaceName
	 * @param applicationName
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */	
	public void stopApplication(int connectionToken, String workspaceName, String applicationName) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Add parameters to the stop request
		Map<String, Object> params = new HashMap<String, Object>(2);
		// Same parameters as the matching startApplication, sent with STOP_APPLICATION.
		params.put("session-id", cc.m_serverSessionId);
		params.put("workspace-name", workspaceName);
		params.put("application-name", applicationName);
		
		// Object in which to store the request
		Object[] oparams = { params };
		
		// Send the request and check result
		Map<String, ?> stopApplicationResult = null;
		try {
			stopApplicationResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.STOP_APPLICATION.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(stopApplicationResult)) {
			throw new ServerErrorException(stopApplicationResult);
		}
	}
	
	/**
	 * Stop an application
	 * 
	 * @param connectionToken
	 * @param workspaceName
	 * @param applicationName
	 * @param instanceIndex
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */	
	public void stopApplication(int connectionToken, String workspaceName, String applicationName, int instanceIndex) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Add parameters to the stop request
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		params.put("workspace-name", workspaceName);
		params.put("application-name", applicationName);
		// Same instance-index key and boxing as the indexed startApplication.
		params.put( "application-instance-index", Integer.valueOf(instanceIndex) );
		
		// Object in which to store the request
		Object[] oparams = { params };
		
		// Send the request and check result
		Map<String, ?> stopApplicationResult = null;
		try {
			stopApplicationResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.STOP_APPLICATION.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(stopApplicationResult)) {
			throw new ServerErrorException(stopApplicationResult);
		}
	}	
 	
	/** 
	 * Resolve application key fields from the server.
	 * 
	 * @param connectionToken
	 * @param workspaceName
	 * @param applicationName
	 * @param keyOpts
	 * @param refKVMap
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */
	@Deprecated
	public void resolveApplicationKeys(int connectionToken, String workspaceName, String applicationName,
			EnumSet<ServerConstants.ApplicationKey> keyOpts, Map<String, String> refKVMap) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Add parameters
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		params.put("workspace-name", workspaceName);
		params.put("application-name", applicationName);

		// Add in the list of keys to resolve
		List<String> keylist = new LinkedList<String>();
		// EnumSet iterates in the enum's declaration order, so key names are sent in that order
		// however keyOpts was built; an empty set sends an empty list.
		for ( ServerConstants.ApplicationKey key : keyOpts ) {
			keylist.add(key.key());
		}
		params.put("resolve-key-list", keylist);
		// This list applies to application key resolution
		params.put("resolve-type", "application");
				
		// Object in which to store the request
		Object[] oparams = { params };
		
		// Send the request and check result
		Map<String, ?> resolveApplicationKeysResult = null;
		try {
			resolveApplicationKeysResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.RESOLVE_KEYS.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(resolveApplicationKeysResult)) {
			throw new ServerErrorException(resolveApplicationKeysResult);
		}
		
		@SuppressWarnings("unchecked")
		Map<String, String> kvMap = (Map<String, String>)resolveApplicationKeysResult.get("application-keys");

		// The "application-keys" map is merged into refKVMap, replacing values for keys already
		// present and keeping the rest; the unchecked cast does not verify that the values are
		// Strings.
		refKVMap.putAll(kvMap);
	}
	
	
	/**
	 * Like resolveApplicationKeys but yields a list: one map per application instance when the
	 * reply has "application-instance-list", otherwise a single map built from "application-keys".
	 * Each map is appended to refKVList, which is not cleared.
	 */
	public void resolveApplicationKeyList(int connectionToken, String workspaceName, String applicationName,
			EnumSet<ServerConstants.ApplicationKey> keyOpts, List<Map<String, Object>> refKVList) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Add parameters
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		params.put("workspace-name", workspaceName);
		params.put("application-name", applicationName);

		// Add in the list of keys to resolve
		List<String> keylist = new LinkedList<String>();
		for ( ServerConstants.ApplicationKey key : keyOpts ) {
			keylist.add(key.key());
		}
		params.put("resolve-key-list", keylist);
		// This list applies to application key resolution
		params.put("resolve-type", "application");
				
		// Object in which to store the request
		Object[] oparams = { params };
		
		// Send the request and check result
		Map<String, ?> resolveApplicationKeysResult = null;
		try {
			resolveApplicationKeysResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.RESOLVE_KEYS.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(resolveApplicationKeysResult)) {
			throw new ServerErrorException(resolveApplicationKeysResult);
		}
		
		// The server may return one key map per application instance
		if (resolveApplicationKeysResult.get("application-instance-list") != null)
		{
			// Each instance map is copied into a new HashMap, so the caller's list holds its own
			// maps rather than objects from the reply.
			Object[] instances = (Object[])resolveApplicationKeysResult.get("application-instance-list");
			for(Object appInstance:instances)
			{
				Map<String,Object> kvInstance = new HashMap<String,Object>();
				kvInstance.putAll((Map<String,Object>) appInstance);
				refKVList.add(kvInstance);	
			}
		}
	
		else
		{
		// Otherwise a single key map is returned
			Map<String, Object> kvMap = (Map<String, Object>)resolveApplicationKeysResult.get("application-keys");
			// Same copying for the single-map form; the caller always receives a list, here of one
			// element.
			Map<String, Object> kvApplication = new HashMap<String,Object>();
			kvApplication.putAll(kvMap);
			refKVList.add(kvApplication);
		}
	}
	
	
	
	/**
	 * Stop a node with the given name. The node is looked up on the server and the stop request
	 * is sent directly to its admin URL.
	 * 
	 * @param connectionToken
	 * @param nodeName
	 * @throws IOException 
	 * @throws ServerErrorException 
	 */
	public void stopNode(int connectionToken, String nodeName) throws IOException, ServerErrorException
	{
		// Looks the node up first, then sends the stop request to that node's own admin URL rather
		// than to the connection's server.
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:"
						+ connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Get a list of the nodes and its properties
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		params.put("node-name", nodeName);
		
		Object[] oparams = { params };

		Map<String, ?> getNodesResult = null;
		try {
			getNodesResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_NODES.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}		
		if (isError(getNodesResult)) {
			throw new ServerErrorException(getNodesResult);
		}
		
		Object[] nodelistobj = (Object[])getNodesResult.get("node-list");
		// Exactly one node must match nodeName; zero matches and several matches both end here and
		// nothing is stopped.
		if ( nodelistobj.length != 1 ) {
			throw new ServerErrorException("Could not find requested node to stop");
		}
		// The node's "node-admin-url" gets "/xmlrpc" appended as plain text, not resolved like
		// connect's URLs. The params map, already held by oparams, then gains "node-instance", so
		// the stop request carries the session id, the node name and the instance.
		Map<String,?> nodeproperties = (Map<String,?>) (nodelistobj[0]);
		
		// Create the new URI for the client connection to the node
		URL url = new URL((String)nodeproperties.get("node-admin-url")+ "/xmlrpc");

		// Add node instance to the admin credentials
		params.put("node-instance", nodeproperties.get("node-instance"));		

		//
		// Create the server config
		//
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		// A fresh config with the same 60 second timeouts, used for this single call and never
		// stored, so failover and primary rotation do not apply to it.
		config.setServerURL(url);
		config.setConnectionTimeout(60000);
		config.setReplyTimeout(60000);
		config.setEnabledForExtensions(false);

		// Do the request
		Map<String, ?> stopNodeResult = null;
		try {
			// Errors here never drop the token: communication failures become IOException and
			// every other XmlRpcException becomes ServerErrorException.
			stopNodeResult = (Map<String, ?>) m_client.execute(config, ServerConstants.AdminMethod.STOP_NODE.method(), oparams);
			
			// Caught if server returned error
			if (isError(stopNodeResult)) {
				throw new ServerErrorException(stopNodeResult);
			}		
		}
		catch (XmlRpcException e) {
			if (isCommError(e)) {
				throw new IOException(e.getLocalizedMessage());
			}
			throw new ServerErrorException(e.getLocalizedMessage());
		}					
	}
	
	/**
	 * Asks the server to wait until the application reaches targetStatus, passing statusTimeout
	 * through unchanged. The result check depends on the target: for a reply listing [success,
	 * error], waiting for STARTED passes while any other target throws.
	 */
	public void waitStatus(int connectionToken, String workspaceName, String applicationName, Server.Status targetStatus, int statusTimeout) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:"
						+ connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}

		// Add parameters to the wait request
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		params.put("workspace-name", workspaceName);
		params.put("application-name", applicationName);
		params.put("application-wait-for-status", targetStatus.status());
		params.put("application-wait-for-timeout", Integer.valueOf(statusTimeout));

		// Object in which to store the request
		Object[] oparams = { params,  };

		// Send the request and check result
		Map<String, ?> waitForStatusResult = null;
		try {
			waitForStatusResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.WAIT_APPLICATION_STATUS.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		// Other targets fall to isError, which fails as soon as a single entry, at any nesting
		// depth, is not a success.
		if (targetStatus == Server.Status.STARTED) {
			// Waiting for STARTED succeeds if at least one entry succeeded.
			if (! hasSuccess(waitForStatusResult)) {
				throw new ServerErrorException(waitForStatusResult);
			}
		}
		else if (isError(waitForStatusResult)) {
			throw new ServerErrorException(waitForStatusResult);
		}
	}
	
	/**
	 * Same as the overload above with "application-instance-index" added to name one instance.
	 */
	public void waitStatus(int connectionToken, String workspaceName, String applicationName, Server.Status targetStatus, int instanceIndex, int statusTimeout) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Add parameters to the wait request
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("session-id", cc.m_serverSessionId);
		params.put("workspace-name", workspaceName);
		params.put("application-name", applicationName);
		params.put("application-wait-for-status", targetStatus.status());
		params.put("application-wait-for-timeout", Integer.valueOf(statusTimeout));
		params.put( "application-instance-index", Integer.valueOf(instanceIndex) );

		// Object in which to store the request
		Object[] oparams = { params,  };

		// Send the request and check result
		Map<String, ?> waitForStatusResult = null;
		try {
			waitForStatusResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.WAIT_APPLICATION_STATUS.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		// Same STARTED rule as the overload above: one successful entry is enough.
		if (targetStatus == Server.Status.STARTED) {
			// Waiting for STARTED succeeds if at least one entry succeeded.
			if (! hasSuccess(waitForStatusResult)) {
				throw new ServerErrorException(waitForStatusResult);
			}
		}
		else if (isError(waitForStatusResult)) {
			throw new ServerErrorException(waitForStatusResult);
		}		
	}
		
	/**
	 * Fetches the server's public key over the connection's failover path. The request is an empty
	 * map without a session id, since connect calls this before any session exists. The key is
	 * read from the nested map under "cert", entry "cert".
	 */
	@SuppressWarnings("unchecked")
	public byte [] getPublicKey(ClientConnection con) throws IOException, ServerErrorException
	{
		// This is where we store each certificate's data
		Map<String,Object> certData = new HashMap<String,Object>();
		Object [] params = {certData};
		Map<String, ?> certResult = null;

		try {
			certResult = makeRpcCall(con, ServerConstants.Method.GET_PUBLIC_KEY.method(), params);
		} catch (IOException e) {
			// An IOException here means every URL failed; connect replaces it with its own fixed
			// message.
			throw e;
		} catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}

		if (isError(certResult)) {
			throw new ServerErrorException(certResult);
		}
		
		Map<String,byte []> certmap = (Map<String,byte []>)(certResult.get("cert"));
		return (byte [])(certmap.get("cert"));
	}
	
	/**
	 * Deprecated counterpart used by the host-and-port connect: same empty request and nested
	 * "cert" extraction, but sent straight to the given config with no failover, and every
	 * XmlRpcException, network failures included, becomes ServerErrorException.
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public byte [] getPublicKey(XmlRpcClientConfig config) throws IOException, ServerErrorException
	{
		Map<String,Object> certData = new HashMap<String,Object>();
		Object [] params = {certData};
		Map<String, ?> certResult = null;

		try {
			certResult = (Map<String, ?>) m_client.execute(config, ServerConstants.Method.GET_PUBLIC_KEY.method(), params);
		} catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}

		if (isError(certResult)) {
			throw new ServerErrorException(certResult);
		}
		
		Map<String,byte []> certmap = (Map<String,byte []>)(certResult.get("cert"));
		return (byte [])(certmap.get("cert"));
	}
	
	
	/**
	 * Executes the call, falling back to the backup URLs on communication errors.
	 */
	@SuppressWarnings("unchecked")
	Map<String,Object> makeRpcCall(ClientConnection con, String method, Object [] p) throws IOException, XmlRpcException
	{		
		// url_list_index counts the backups tried so far: 0 means the request went to whatever URL
		// the config holds, k means it went to backup k-1.
		Map<String,Object> server_resp = null;
		int url_list_index = 0;
		
		while (true) 
		{
			try
			{
				// A non-communication XmlRpcException thrown by this call goes back to the caller
				// unchanged, with no retry.
				server_resp = (Map<String,Object>)(m_client.execute(con.m_serverConfig, method, p));
				
				if (url_list_index > 0)
				{	
					//
					// Server returned OK with a different URL, swap primary and backup here
					// 
					URL new_master = con.m_serverBackupUrlList.remove(url_list_index - 1);
					con.m_serverBackupUrlList.add(con.m_serverUrl);
					con.m_serverUrl = new_master;
				}
				break;
			} 
			catch (XmlRpcException xmlExc)
			{
				// Server did not perform... check for communications errors
				XmlRpcClientConfigImpl tmpConfig = null;
				if (isCommError(xmlExc))
				{
					// Stops once every backup has been tried: with two backups the test succeeds
					// at index 2; with none, size()-1 is -1 and the first communication error
					// throws at once. When it gives up, the config keeps the last URL tried while
					// m_serverUrl stays unchanged.
					if (url_list_index > (con.m_serverBackupUrlList.size() -1) )
					{
						throw new IOException(xmlExc.getLocalizedMessage());
					}				
					// Both connect methods create their configs as XmlRpcClientConfigImpl, which
					// lets the URL be changed in place instead of building a new config.
					tmpConfig = (XmlRpcClientConfigImpl)(con.m_serverConfig);	
					tmpConfig.setServerURL(con.m_serverBackupUrlList.get(url_list_index++));					
				}
				else
				{
					// Any other failure, such as a fault returned by the server, goes back to the
					// caller without trying another URL.
					throw xmlExc;
				}	
			}
		}
		return server_resp;
	}
	
	/**
	 * Returns true if the rpc response is an error
	 * 
	 * @param rpcresp
	 * @return
	 */
	static boolean isError(Map<String,?> rpcresp)
	{
		// "success" is no error; "rpc-list" is an error only if some entry is, checked
		// recursively; any other status, a missing one included, is an error. So an empty rpc-list
		// counts as success, and [success, {rpc-list: [success, failed]}] is an error through its
		// nested entry.
		if ( "success".equals(rpcresp.get("rpc-status")) ) {
			return false;
		} else if ( "rpc-list".equals(rpcresp.get("rpc-status")) ) {
			// rpc-list: recurse for each entry looking for any error
			Object[] rpclistobj = (Object[])rpcresp.get("rpc-list");
			for ( Object statusmapobj : rpclistobj ) {
				if ( isError((Map<String,?>)statusmapobj) ) {
					return true;
				}
			}
			// no errors found
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns true if the rpc response, or at least one entry of an rpc-list, is a success
	 * 
	 * @param rpcresp
	 * @return
	 */
	static boolean hasSuccess(Map<String,?> rpcresp)
	{
		// Mirror of isError: an empty rpc-list or a missing status gives false. For [error,
		// success] this returns true while isError on the same reply also returns true, which is
		// why waitStatus picks one or the other by target.
		if ( "success".equals(rpcresp.get("rpc-status")) ) {
			return true;
		} else if ( "rpc-list".equals(rpcresp.get("rpc-status")) ) {
			// rpc-list: recurse for each entry looking for at least one success
			Object[] rpclistobj = (Object[])rpcresp.get("rpc-list");
			for ( Object statusmapobj : rpclistobj ) {
				if ( hasSuccess((Map<String,?>)statusmapobj) ) {
					return true;
				}
			}
			// no success found
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the exception was caused by a communication failure.
	 * 
	 * @param e
	 * @return
	 */
	static boolean isCommError(XmlRpcException e)
	{
		// Only the directly linked cause is inspected. ConnectException, NoRouteToHostException
		// and PortUnreachableException all extend SocketException, so that last test also covers
		// them; UnknownHostException does not and is matched by its own test. A
		// SocketTimeoutException as linked cause does not match, since it is not a
		// SocketException, so it triggers no failover.
		if ( (null != e.linkedException) && (
				(e.linkedException instanceof ConnectException) 				||  //	connection refused
				(e.linkedException instanceof UnknownHostException) 		||	//	could not resolve host address
				(e.linkedException instanceof NoRouteToHostException) 	|| 	//	could not route to host/port
				(e.linkedException instanceof PortUnreachableException) ||	//	port not reachable
				(e.linkedException instanceof SocketException) 					//	socket error
			)
		) {
			return true;
		} else {
			return false;
		}
	}
	
	public void addDataService(int connectionToken,  Map<String,Object> dspec) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// The caller's dspec is itself the request; "session-id" is written into it, so the
		// caller's map keeps that entry after the call.
		dspec.put("session-id", cc.m_serverSessionId);

		Object[] oparams = { dspec };

		// Make request and check result
		Map<String, ?> addDataServiceResult = null;
		try {
			addDataServiceResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.ADD_DATASERVICE.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(addDataServiceResult)) {
			throw new ServerErrorException(addDataServiceResult);
		}				
	}
	
	public void removeDataService(int connectionToken, Map<String,Object> dspec) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Same request handling as addDataService, sent with REMOVE_DATASERVICE; the caller's map
		// gains "session-id" here too.
		dspec.put("session-id", cc.m_serverSessionId);
		
		Object [] oparams = {dspec};
		
		// Make request and check result
		Map<String, ?> removeDataServiceResult = null;
		try {
			removeDataServiceResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.REMOVE_DATASERVICE.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(removeDataServiceResult)) {
			throw new ServerErrorException(removeDataServiceResult);
		}		
	}
	
	public void updateDataService(int connectionToken, Map<String,Object> dspec) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Same request handling as addDataService, sent with UPDATE_DATASERVICE.
		dspec.put("session-id", cc.m_serverSessionId);
		
		Object [] oparams = {dspec};
		
		// Make request and check result
		Map<String, ?> addDataServiceResult = null;
		try {
			addDataServiceResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.UPDATE_DATASERVICE.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(addDataServiceResult)) {
			throw new ServerErrorException(addDataServiceResult);
		}		
	}
	
	@SuppressWarnings("unchecked")
	public void getDataServices(int connectionToken, Map<String,Object> params, List<Map<String, Object>> dslist) throws ServerErrorException, IOException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		params.put("session-id", cc.m_serverSessionId);
		
		Object [] op = { params };
		
		// Make request and check result
		Map<String, ?> addDataServiceResult = null;
		try {
			addDataServiceResult = makeRpcCall(cc, ServerConstants.Method.GET_DATASERVICES.method(), op);
		}
		catch (IOException io) {
			m_connections.remove(connectionToken);
			throw io;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(addDataServiceResult)) {
			throw new ServerErrorException(addDataServiceResult);
		}
		
		// dslist is cleared only after the call and the status check succeed, so on any exception
		// the caller's list keeps its previous contents; entries are added as returned, without
		// copying.
		dslist.clear();
		Object[] dsents = (Object[])addDataServiceResult.get("dataservice-list");
		for (Object ds : dsents) {
			dslist.add((Map<String,Object>)ds);
		}
	}
	
	public void addRole(int connectionToken, Map<String,Object> params) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// The caller's map is the request and gains "session-id"; the reply is used only for its
		// status.
		params.put("session-id", cc.m_serverSessionId);
		
		Object[] oparams = { params };
		Map<String, ?> addRoleResult = null;
		try {
			addRoleResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.ADD_ROLE.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(addRoleResult)) {
			throw new ServerErrorException(addRoleResult);
		}		
	}
	
	public void removeRole(int connectionToken, Map<String,Object> params) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Mirror of addRole with REMOVE_ROLE; the caller's map is modified the same way.
		params.put("session-id", cc.m_serverSessionId);
		
		Object[] oparams = { params };
		Map<String, ?> removeRoleResult = null;
		try {
			removeRoleResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.REMOVE_ROLE.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(removeRoleResult)) {
			throw new ServerErrorException(removeRoleResult);
		}		
	}
	
	@SuppressWarnings("unchecked")
	public void getRoles(int connectionToken, String grantee, List<String> roles) throws ServerErrorException, IOException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("session-id", cc.m_serverSessionId);
		
		// A null grantee sends no "policy-grantee" filter at all.
		if ( grantee != null ){
			params.put("policy-grantee", grantee);
		}
		
		Object[] o = { params };
		Map<String, ?> getRoleResult = null;
		try {
			getRoleResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_ROLES.method(), o);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(getRoleResult)) {
			throw new ServerErrorException(getRoleResult);
		}		
		// Cleared only once the reply passed isError, so a failed call leaves the caller's roles
		// untouched.
		roles.clear();
		Object[] roleInfos = (Object[])getRoleResult.get("policy-role-list");
		for ( Object role : roleInfos ) {
			roles.add((String) role);
		}		
	}
	
	@SuppressWarnings("unchecked")
	public void getUsers(int connectionToken, List<String> users) throws ServerErrorException, IOException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// No filter is sent; the request holds nothing but the session id.
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("session-id", cc.m_serverSessionId);
		
		Object[] o = { params };
		Map<String, ?> res = null;
		try {
			res = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_USERS.method(), o);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(res)) {
			throw new ServerErrorException(res);
		}		
		// Cleared after a successful reply and refilled from "policy-user-list", each entry cast
		// to String.
		users.clear();
		Object[] uinfos = (Object[])res.get("policy-user-list");
		for ( Object user : uinfos ) {
			users.add((String) user);
		}		
	}
	
	public void grantPolicy(int connectionToken, Map<String,Object> params) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// The caller's map is sent as the request and gains "session-id".
		params.put("session-id", cc.m_serverSessionId);
		
		Object[] oparams = { params };
		Map<String, ?> grantPolicyResult = null;
		try {
			grantPolicyResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GRANT_POLICY.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(grantPolicyResult)) {
			throw new ServerErrorException(grantPolicyResult);
		}				
	}
	
	public void revokePolicy(int connectionToken, Map<String,Object> params) throws IOException, ServerErrorException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Mirror of grantPolicy with REVOKE_POLICY; the caller's map gains "session-id" the same
		// way.
		params.put("session-id", cc.m_serverSessionId);
		
		Object[] oparams = { params };
		Map<String, ?> revokePolicyResult = null;
		try {
			revokePolicyResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.REVOKE_POLICY.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(revokePolicyResult)) {
			throw new ServerErrorException(revokePolicyResult);
		}		
	}
	
	@SuppressWarnings("unchecked")
	public void getPolicies(int connectionToken, Map<String,Object> params, List<Map<String,Object>> grantList) throws ServerErrorException, IOException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// The list-returning overload below returns an empty list when the reply has no
		// "policy-grant-list"; this one reads the array without that check and replaces
		// grantList's contents only after a successful reply.
		params.put("session-id", cc.m_serverSessionId);
		
		Object[] oparams = { params };
		Map<String, ?> getPoliciesResult = null;
		try {
			getPoliciesResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_POLICIES.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(getPoliciesResult)) {
			throw new ServerErrorException(getPoliciesResult);
		}
		grantList.clear();
		Object[] privs = (Object[])getPoliciesResult.get("policy-grant-list");
		for ( Object priv : privs ) {
			grantList.add((Map<String,Object>) priv);
		}
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> executeService(int connectionToken, String serviceName, String methodName, Map<String,Object> fieldMap) throws ServerErrorException, IOException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		
		// Arg map of all inputs
		Map<String,Object> am = new HashMap<String,Object>();
		// Unlike the data-service and policy calls, a new map is built here and the caller's
		// fields are nested under "service-args", so fieldMap itself gains no "session-id".
		am.put("session-id", cc.m_serverSessionId);
		am.put("service-type", serviceName);
		am.put("service-method", methodName);
		am.put("service-args", fieldMap);	
		Object o[] = {am};

		Map<String, Object> getServiceResult = null;
		try {
			getServiceResult = (Map<String, Object>) makeRpcCall(cc, ServerConstants.Method.EXECUTE_SERVICE.method(), o);
			// A null reply is rejected before isError, which could not inspect it.
			if ( getServiceResult == null ) {
				throw new ServerErrorException("ExecuteService result is null");
			}
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(getServiceResult)) {
			throw new ServerErrorException(getServiceResult);
		}
		
		// The inner map carries its own rpc-status, checked by the same isError rule; a missing
		// inner status counts as an error, and this inner map is what the caller receives.
		Map<String,Object> serviceResult = (Map<String,Object>)getServiceResult.get("service-result");
		if ( serviceResult == null ) {
			throw new ServerErrorException("ExecuteService service-result is null");
		}
		if ( isError(serviceResult) ) {
			throw new ServerErrorException(serviceResult);
		}
	
		return serviceResult;
	}
	
	/**
	 * The lookup-or-IllegalStateException step that the older methods repeat inline; only the two
	 * overloads below call it.
	 */
	private ClientConnection getClientConnection(int connectionToken) throws IllegalStateException
	{
		ClientConnection cc = null;
		try {
			m_lock.readLock().lock();

			cc = m_connections.get(connectionToken);
			if (null == cc) {
				throw new IllegalStateException("Client not connected. Token:" + connectionToken);
			}
		} finally {
			m_lock.readLock().unlock();
		}
		return cc;
	}

	private void addSessionIDToMap(Map<String,Object> callmap,  String sessionid)
	{
		// Overwrites any "session-id" already present in callmap.
		callmap.put("session-id", sessionid);
	}

	@SuppressWarnings("unchecked")
	public List<Map<String,Object>> getPolicies(int connectionToken, Map<String,Object> params) throws IOException, ServerErrorException{
		// A null params map returns null before the token is even looked up, so an unknown token
		// does not throw in that case. The result is a new list; reply entries are added without
		// copying, and a reply lacking "policy-grant-list" gives an empty list.
		if (params == null) return null;
		ClientConnection cc = getClientConnection(connectionToken);

		addSessionIDToMap(params, cc.m_serverSessionId);
		Object[] oparams = { params };
		Map<String, ?> getPoliciesResult = null;
		try {
			getPoliciesResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_POLICIES.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(getPoliciesResult)) {
			throw new ServerErrorException(getPoliciesResult);
		}
		Object[] privs = (Object[])getPoliciesResult.get("policy-grant-list");
		List<Map<String,Object>> ret = new ArrayList<Map<String,Object>>();
		if(privs == null) return ret;

		for (int i=0;i<privs.length;i++) {
		  ret.add((Map<String,Object>) privs[i]);
		 }
		 return ret;
	}

	public List<String> getRoles(int connectionToken, Map<String,Object> params) throws IOException, ServerErrorException{
		// Same contract as the getPolicies overload above, for role names read from
		// "policy-role-list", each cast to String.
		if (params == null) return null;
		ClientConnection cc = getClientConnection(connectionToken);
		addSessionIDToMap(params, cc.m_serverSessionId);
		Object[] oparams = { params };
		Map<String, ?> getRoleResult = null;
		try {
			getRoleResult = (Map<String, ?>) makeRpcCall(cc, ServerConstants.Method.GET_ROLES.method(), oparams);
		}
		catch (IOException ioExc) {
			m_connections.remove(connectionToken);
			throw ioExc;
		}
		catch (XmlRpcException e) {
			throw new ServerErrorException(e.getLocalizedMessage());
		}
		if (isError(getRoleResult)) {
			throw new ServerErrorException(getRoleResult);
		}
		Object[] roles = (Object[])getRoleResult.get("policy-role-list");
		List<String> ret = new ArrayList<String>();
		if(roles == null) return ret;

		for (int i=0;i<roles.length;i++) {
		  ret.add((String) roles[i]);
		 }
		 return ret;
	}

	// Connection state: primary URL, backup URLs, session id and client config
	protected static class ClientConnection {
		/**
		 * Current primary URL; makeRpcCall replaces it with the backup that answered after a
		 * failover.
		 */
		public URL m_serverUrl;
		/**
		 * Backups tried front to back; after a promotion the old primary goes to the end. As a
		 * Vector, each single add or remove is synchronized.
		 */
		public List<URL> m_serverBackupUrlList = new Vector<URL>();
		/**
		 * Issued at login and sent as "session-id" with every request that needs a session; the
		 * public-key fetch sends none.
		 */
		public String m_serverSessionId;
		/**
		 * Config whose server URL makeRpcCall rewrites in place during failover; both connect
		 * methods create it as XmlRpcClientConfigImpl.
		 */
		public XmlRpcClientConfig m_serverConfig;
	}

}
