package com.sybase.esp.sdk;

import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.Subscriber;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.InternalErrorException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.sdk.impl.SelectorImpl;
import com.sybase.esp.sdk.impl.ServerImpl;
import com.sybase.esp.sdk.internal.ServerGateway;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.login.LoginException;

/**
 * Process-wide entry point; start() and stop() are reference counted, so the default updater and
 * dispatcher run while at least one start is unmatched.
 */
public final class SDK {
    public static enum AccessMode {
        DIRECT, CALLBACK, SELECT
    };

    private static SDK sdk;
    static final String DEFAULT_APPLICATION_ID = "esp_sdk_default_context";
    public static AtomicBoolean g_sslProviderInstalled = new AtomicBoolean(
            false);

    /**
     * The central access point of the SDK. All actions regarding servers, projects, input processors and
     * output processors are accessed via this instance.
     * 
     */
    public static final SDK getInstance() {
        // Lazy creation with no synchronization, so two threads calling this at once for the first
        // time can each build an instance.
        if (null == sdk) {
            sdk = new SDK();
        }
        return sdk;
    }

    /**
     * Validate credentials and return a session id
     * @param serviceLocator URI of the server
     * @param credentials for the server
     * @return a session id for the server
     * @throws LoginException  if the credentials are bad
     * @throws IOException if there were communication errors
     */
    public static String getSessionId(Uri serviceLocator, Credentials credentials) throws LoginException, IOException
     {
        // Each call opens a new gateway connection; the returned session id is the only handle to
        // it, kept in the static map below until logoffSession.
        Integer id = ServerGateway.INSTANCE.connect(serviceLocator.getManagerUrls(), credentials );
        String sessionId = ServerGateway.INSTANCE.getServerSessionId(id);
        // If the gateway returns a session id already in the map, the older connection id is
        // replaced and can no longer be reached through logoffSession.
        m_sessionIds.put(sessionId, id);
        return sessionId;
    }

    /**
     * Logs off the session
     * @param sessionId the session
     * @throws ServerErrorException 
     * @throws IOException 
     */
    public static void logoffSession( String sessionId ) throws ServerErrorException, IOException
    {
        // Removing before disconnecting means a second logoff of the same id throws
        // IllegalArgumentException instead of disconnecting twice, even if the first disconnect
        // failed.
        Integer connectionId = m_sessionIds.remove(sessionId);
        if( null == connectionId )
            throw new IllegalArgumentException("Invalid session id");
        
        ServerGateway.INSTANCE.disconnect(connectionId);
    }

    /**
     * Gets a representation of a server that is in the process of being constructed.
     * 
     * @param targetURI
     *            The URI of the server.
     * @param creds
     *            The credentials to use for authentication.
     * @return A new server object.
     */
    public Server getServer(Uri targetURI, Credentials creds) {
        return getServer(targetURI, creds, new ServerOptions.Builder().create());
    }

    /**
     * Gets a representation of a server that is in the process of being
     * constructed.
     * 
     * @param targetURI
     *            The URI of the server.
     * @param creds
     *            The credentials to use for authentication.
     * @param options
     *            The options object to use.
     * @return A new server object.
     */
    public Server getServer(Uri targetURI, Credentials creds, ServerOptions options) {
        // Only SERVER-type URIs are accepted; a PROJECT URI must go through getProject(Uri, ...).
        if (null == targetURI || targetURI.getType() != Uri.UriType.SERVER)
            throw new IllegalArgumentException("Uri");

        if (null == creds) {
            throw new IllegalArgumentException("creds");
        }

        // The server is created outside the lock; only the shared list update is serialized.
        ServerImpl server = ServerImpl.createInstance(targetURI, creds, options);
        // Every new server triggers a prune of closed servers, so the list does not grow with
        // servers that were closed without stop().
        synchronized( m_servers ) {
            // Copy the list of known servers and remove closed ones
            List<ServerImpl> validServers = new Vector<ServerImpl>();
            for( ServerImpl s : m_servers ) {
                if( !s.isClosed() )
                    validServers.add(s);
            }
            // Clearing and refilling keeps the same list object, which stop() and getServers()
            // read directly.
            m_servers.clear();
            m_servers.addAll(validServers);
            validServers.clear();
            
            // add new server
            m_servers.add(server);
        }
        return server;
    }

    /**
     * Legacy function. Get access to a project on a specific server.
     * 
     * @param serverName
     *            The name of the server.
     * @param portNumber
     *            The port number of the server.
     * @param creds
     *            The credentials to use for authentication.
     * @return A project object. The project is not connected at this point.
     *         {@link Project#connect(int)} must be called to connect.
     * @throws EntityNotFoundException
     *             If no project exists on the specified server.
     * @throws ServerErrorException 
     * @throws IOException 
     */
    public Project getProject(String serverName, int portNumber, Credentials creds)
            throws IOException, EntityNotFoundException, ServerErrorException {
        // A null workspace and project id -1 are passed, but the overload below uses neither; only
        // the options reach the server.
        return getProject(serverName, portNumber, null, -1, creds, new ProjectOptions.Builder().create() );
    }

    /**
     * Legacy function. Get access to a project on a specific server.
     * 
     * @param serverName
     *            The name of the server.
     * @param portNumber
     *            The port number of the server.
     * @param workspace
     *            The workspace name.
     * @param projectId
     *            The project ID.
     * @param creds
     *            The credentials to use for authentication.
     * @param projOptions
     *            The connection policy/options.
     * @return A project object. The project is not connected at this point.
     *         {@link Project#connect(int)} must be called to connect.
     * @throws EntityNotFoundException
     *             If no project exists on the specified server.
     * @throws ServerErrorException 
     * @throws IOException 
     */
    public Project getProject(String serverName, int portNumber, String workspace, int projectId,
            Credentials creds, ProjectOptions projOptions ) throws IOException, EntityNotFoundException, ServerErrorException {

        // Port 0 passes this check; only negative ports are rejected.
        if (null == serverName || portNumber < 0) {
            throw new IllegalArgumentException("host/port");
        }

        // This server is never added to m_servers, so stop() does not close it and getServers()
        // does not list it.
        ServerImpl server = ServerImpl.createInstance(serverName, portNumber, creds, new ServerOptions.Builder()
                .create());
        return server.getProject( projOptions);
    }

    /**
     * Gets access to a project specified by a URI.
     * 
     * @param targetURI
     *            The URI of the project.
     * @param creds
     *            The credentials to use for authentication.
     * @return A project object. The project is not connected at this point.
     *         {@link Project#connect(int)} must be called to connect.
     * @throws EntityNotFoundException
     *             If no project exists for the specified URI
     * @throws ServerErrorException 
     * @throws LoginException 
     * @throws IOException 
     */
    public Project getProject(Uri targetURI, Credentials creds) throws EntityNotFoundException, IOException, LoginException, ServerErrorException {
        return getProject(targetURI, creds, new ProjectOptions.Builder().create());
    }

    /**
     * Gets access to a project specified by a URI.
     * 
     * @param targetURI
     *            The URI of the project.
     * @param creds
     *            The credentials to use for authentication.
     * @param policy
     *            The options object to use.
     * @return A project object. The project is not connected at this point.
     *         {@link Project#connect(int)} must be called to connect.
     * @throws EntityNotFoundException
     *             If no project exists for the specified URI
     * @throws ServerErrorException 
     * @throws IOException 
     * @throws LoginException 
     */
    public Project getProject(Uri targetURI, Credentials creds, ProjectOptions policy) throws EntityNotFoundException, IOException, LoginException, ServerErrorException {
        if (targetURI == null || targetURI.getType() != Uri.UriType.PROJECT)
            throw new IllegalArgumentException("uri");

        if (null == creds) {
            throw new IllegalArgumentException("creds");
        }

        // The server URI keeps only the host and SSL flag from the project URI; workspace and
        // project name are passed separately below.
        Uri serverUri = new Uri.Builder(Uri.UriType.SERVER).setServer(targetURI.getServerName())
                .setSSL( targetURI.isSSL() ).create();
        // Goes through getServer so the server is tracked and later closed by stop(); options are
        // the defaults, which means DIRECT mode.
        Server server = getServer(serverUri, creds);

        // The server must be connected before the project can be looked up by name.
        server.connect();
        Project prj = server.getProject(targetURI.getWorkspaceName(), targetURI.getProjectName(), policy );

        return prj;
    }

    /**
     * Provides easy, direct, connected access to a subscriber.
     * 
     * @param targetURI
     *            The URI of the project.
     * @param creds
     *            The credentials to use for authentication.
     * @return A subscriber object. The project is already connected.
     * @throws EntityNotFoundException
     *             If the specified project does not exist.
     * @throws ServerErrorException 
     * @throws IOException 
     * @throws LoginException 
     */
    public Subscriber createSubscriber(Uri targetURI, Credentials creds)
            throws EntityNotFoundException, IOException, LoginException, ServerErrorException {
        return createSubscriber(targetURI, creds, new SubscriberOptions.Builder().create());
    }

    /**
     * Provides easy, direct, connected access to a subscriber.
     * 
     * @param targetURI
     *            The URI of the project.
     * @param creds
     *            The credentials to use for authentication.
     * @param options
     *            The options object to use.
     * @return A subscriber object. The project is already connected.
     * @throws EntityNotFoundException
     *             If the specified project does not exist.
     * @throws ServerErrorException 
     * @throws IOException 
     * @throws LoginException 
     */
    public Subscriber createSubscriber(Uri targetURI, Credentials creds,
            SubscriberOptions options) throws EntityNotFoundException, IOException, LoginException, ServerErrorException {
        if (targetURI == null || targetURI.getType() != Uri.UriType.PROJECT)
            throw new IllegalArgumentException("uri");

        if (null == creds) {
            throw new IllegalArgumentException("creds");
        }

        // The caller's options apply to the subscriber only; the project uses default
        // ProjectOptions.
        Project prj = getInstance().getProject(targetURI, creds);
        // Blocks for up to 60000 ms, i.e. one minute, waiting for the project connection.
        prj.connect(60000);
        Subscriber subscriber = prj.createSubscriber(options);
        return subscriber;
    }

    /**
     * Provides easy, direct, connected access to a publisher.
     * 
     * @param targetURI
     *            The URI of the project.
     * @param creds
     *            The credentials to use for the server.
     * @return A publisher object. The project is already connected.
     * @throws EntityNotFoundException
     *             If the specified project does not exist.
     * @throws ServerErrorException 
     * @throws IOException 
     * @throws LoginException 
     */
    public Publisher createPublisher(Uri targetURI, Credentials creds)
            throws EntityNotFoundException, IOException, LoginException, ServerErrorException { 
        return createPublisher(targetURI, creds, new PublisherOptions.Builder().create());
    }

    /**
     * Provides easy, direct, connected access to a publisher.
     * 
     * @param targetURI
     *            The URI of the project.
     * @param creds
     *            The credentials to use for the server.
     * @param options
     *            The options object to use.
     * @return A publisher object. The project is already connected.
     * @throws EntityNotFoundException
     *             If the specified project does not exist.
     * @throws ServerErrorException 
     * @throws IOException 
     * @throws LoginException 
     */
    public Publisher createPublisher(Uri targetURI, Credentials creds, PublisherOptions options) throws EntityNotFoundException, IOException, LoginException, ServerErrorException {
        if (targetURI == null || targetURI.getType() != Uri.UriType.PROJECT)
            throw new IllegalArgumentException("uri");

        if (null == creds) {
            throw new IllegalArgumentException("creds");
        }

        Project prj = getInstance().getProject(targetURI, creds);
        // Same one-minute connect timeout as createSubscriber.
        prj.connect(60000);
        Publisher pub = prj.createPublisher(options);
        return pub;
    }

    /**
     * Gets the default dispatching (i.e. callback) thread manager used for servers operating in CALLBACK mode.
     * 
     * @return The default dispatcher.
     * @see SDK.AccessMode
     */
    public Dispatcher getDefaultDispatcher() {
        return m_defaultDispatcher;
    }

    /**
     * Creates a new dispatcher.
     * The user is responsible to populate the dispatcher with server jobs.
     * 
     * @param name
     *            The name of the dispatcher
     * @return The dispatcher.
     * @see SDK.AccessMode
     */
    public Dispatcher createDispatcher(String name) {
        // User dispatchers can only be created between start() and the matching stop(); the count
        // is read here without the instance lock.
        if (m_startCount <= 0)
            throw new IllegalStateException("SDK is not started");

        Dispatcher dispatcher = new com.sybase.esp.sdk.impl.DispatcherImpl(name);
        // Kept in a synchronized set; stop() does not stop user dispatchers, so the caller owns
        // their lifecycle.
        m_userDispatchers.add(dispatcher);
        return dispatcher;
    }

    /**
     * Gets the default updating (i.e. heart beats) thread manager used for servers operating in CALLBACK or
     * SELECT mode.
     * 
     * @return The default updater.
     * @see SDK.AccessMode
     */
    public Updater getDefaultUpdater() {
        return m_defaultUpdater;
    }

    /**
     * Create a new updater
     * The user is responsible to populate the updater with server jobs.
     * 
     * @param name
     *            The name of the updater
     * @param heartbeat
     *            The heart beat interval
     * @return The updater.
     * @see SDK.AccessMode
     */
    public Updater createUpdater(String name, int heartbeat) {
        if (m_startCount <= 0)
            throw new IllegalStateException("SDK is not started");

        Updater updater = null;
        try {
            // heartbeat is passed to the updater unchanged; the default updater uses 2000.
            updater = new com.sybase.esp.sdk.impl.GenericMultiUpdaterImpl(name, heartbeat);
            m_userUpdaters.add(updater);
        } catch (IOException e) {
            // The checked IOException is rethrown as the SDK's unchecked internal error, so
            // callers do not have to declare it.
            throw new InternalErrorException("Error creating updater", e);
        }
        return updater;
    }

    /**
     * Gets the default selector used for Select mode
     * @return the default select event provider
     */
    public Selector getDefaultSelector() {
        return m_defaultSelector;
    }

    /**
     * Create a new Selector
     * The user is responsible to populate the Selector with server jobs.
     * 
     * @param name
     *            The name of the select handler
     * @return The selector.
     */
    public Selector createSelector(String name) {
        if (m_startCount <= 0)
            throw new IllegalStateException("SDK is not started");

        Selector selector = new SelectorImpl(name);
        m_userSelectors.add(selector);
        return selector;
    }

    /**
     * Starts the SDK by starting the default dispatcher and updater threads.
     */
    public synchronized void start() throws IOException {
        // Only the first start launches the threads; later calls just raise the count that stop()
        // must match.
        m_startCount++;
        if (m_startCount > 1)
            return;

        // If startUpdater throws, the count has already been raised, so isStarted() reports true
        // although the dispatcher never started.
        m_defaultUpdater.startUpdater();
        m_defaultDispatcher.startDispatcher();
    }

    /**
     * Stops the SDK. <br/>
     * Once every start has been matched by a stop, the known servers are closed and
     * the default updater and dispatcher are stopped.
     * 
     */
    public synchronized void stop() {
        // An extra stop() with no matching start() does nothing instead of driving the count
        // negative.
        if (m_startCount == 0)
            return;

        m_startCount--;
        if (m_startCount > 0)
            return;

        try {

            // Servers are closed one at a time, waiting for each to finish before closing the
            // next.
            synchronized (m_servers) {
                for (ServerImpl s : m_servers) {
                    s.close();
                    s.waitClose();
                }
            }

        } catch (IOException ioex) {
            // An I/O or interrupt error abandons the remaining servers, but the finally block
            // still clears the list and stops the default threads.
            return;
        } catch (InterruptedException iex) {
            return;
        } finally {
            synchronized (m_servers) {
                m_servers.clear();
            }

            m_defaultUpdater.stopUpdater();
            m_defaultDispatcher.stopDispatcher();
        }
    }

    /**
     * Gets a list with all servers created via the getServer.
     * 
     * @return The server objects.
     */
    public Server[] getServers() {
        synchronized (m_servers) {
            return m_servers.toArray(EMPTY_SERVER_ARRAY);
        }
    }

    /**
     * Gets the started status of the SDK
     * @return true if the SDK is started and false if it isn't
     */
    public synchronized boolean isStarted() {
        return m_startCount > 0;
    }

    /**
     * Hint to turn tracing on (<code>stream</code> is not null) or off (<code>stream</code> is null). <br/>
     * Setting a valid PrintStream object causes the SDK core to log trace messages to the stream.  <br/>
     *  
     * @param stream The output stream
     */
    public void setTraceStream(PrintStream stream) {
        // Global setting shared by every SDK user in the process; null turns tracing off.
        com.sybase.esp.sdk.internal.Trace.OUT = stream;
    }

    // //////////////////////////////////////////////////////////
    // PRIVATE
    // //////////////////////////////////////////////////////////

    // Creates a new SDK
    private SDK() {
        // Replaces the dispatcher already built by the field initializer below, so one extra
        // DispatcherImpl is constructed and dropped.
        m_defaultDispatcher = new com.sybase.esp.sdk.impl.DispatcherImpl("esp_default_dispatcher");
        try {
            m_defaultUpdater = new com.sybase.esp.sdk.impl.GenericMultiUpdaterImpl(
                    "esp_default_updater", 2000);
        } catch (IOException e) {
            // On failure the error is only printed and m_defaultUpdater stays null; start() and
            // CALLBACK or SELECT defaults would then fail on null.
            e.printStackTrace();
        }
        m_startCount = 0;
    }

    /**
     * Guarded by synchronizing on the list itself in getServer and stop().
     */
    final List<ServerImpl> m_servers = new LinkedList<ServerImpl>();
    final Set<Dispatcher> m_userDispatchers = Collections
            .synchronizedSet(new HashSet<Dispatcher>());
    final Set<Updater> m_userUpdaters = Collections.synchronizedSet(new HashSet<Updater>());
    final Set<Selector> m_userSelectors = Collections.synchronizedSet(new HashSet<Selector>());
    Dispatcher m_defaultDispatcher = new com.sybase.esp.sdk.impl.DispatcherImpl(
            "esp_default_dispatcher");
    Updater m_defaultUpdater;
    Selector m_defaultSelector = new SelectorImpl("esp_default_selector");
    int m_startCount;
    private static final Server[] EMPTY_SERVER_ARRAY = new Server[0];
    /**
     * Static, so session ids are shared by the whole process; a synchronized HashMap used by
     * get/logoff.
     */
    private static final Map<String, Integer> m_sessionIds = Collections.synchronizedMap(new HashMap<String,Integer>());
}
