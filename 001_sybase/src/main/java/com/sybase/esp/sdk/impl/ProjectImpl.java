/*
 * Client-side handle for one project on a server, with a connection state machine (OPENED,
 * CONNECTED, STALE, CLOSED) guarded by a read/write lock. In DIRECT access mode, connect,
 * disconnect and close run on the caller's thread. In CALLBACK and SELECT modes they are queued as
 * commands and carried out when the polling monitor calls update(), which also pings the project,
 * retries stale connections and emits ProjectEvents. doConnect finds the server's instances or
 * uses a fixed host and port, picks an active deployment, opens a gateway token and loads the
 * project's properties; doUpdateStreamInfo then sorts the project's streams into model,
 * intermediate, system and error maps. Most queries ping first and pass failures to
 * processIOException, which reconnects, marks the project stale, or disconnects.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Clock;
import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.ProjectEvent;
import com.sybase.esp.sdk.ProjectOptions;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.SdkEventError;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.adapter.AdapterController;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.Subscriber;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.sdk.debugger.Debugger;
import com.sybase.esp.sdk.exception.InternalErrorException;
import com.sybase.esp.sdk.exception.ProjectErrorException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.sdk.internal.ProjectGateway;
import com.sybase.esp.sdk.internal.ServerConstants;
import com.sybase.esp.sdk.internal.ServerGateway;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.channels.SelectableChannel;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.login.LoginException;

/**
 * The events this class builds are passed to informDistributionOfUpdate, and getNewEnumSet
 * supplies the empty set of event types that listeners fill with their interests.
 */
public class ProjectImpl extends DispatchableEntityImpl<ProjectEvent.Type, ProjectEvent> implements Project {

    @Override
    public Uri getUri() {
        return m_uri;
    }

    @Override
    public String getName() {
        return m_projectName;
    }

    @Override
    public String getWorkspace() {
        return m_workspaceName;
    }

    @Override
    public Server getServer() {
        return m_server;
    }

    @Override
    public Server.Application.Type getType() {
        return m_projectType;
    }

    /**
     * Returns at once if already connected and rejects a closed project. In DIRECT mode it
     * connects here with the given timeout. Otherwise it queues CONNECT_CMD and wakes the monitor;
     * update() then connects with a fixed 60000 timeout, so the argument has no effect in those
     * modes.
     */
    @Override
    public void connect(int timeout) throws IOException, LoginException {
        try {
            m_lock.writeLock().lock();
            if (m_state == State.CONNECTED_STATE) {
                return;
            }
            if (m_state == State.CLOSED_STATE) {
                throw new IllegalStateException("Project is closed");
            }
            
            if (m_accessMode == SDK.AccessMode.DIRECT) {
                doConnect(timeout);
            } else {
                m_commands.add(Command.CONNECT_CMD);
                m_updater.getMonitor().triggerUpdate(ProjectImpl.this);
            }
        } finally {
            m_lock.writeLock().unlock();
        }
    }
    
    @Override
    public void disconnect() {
        // In non-DIRECT modes this only queues DISCONNECT_CMD, and update() acts on it only if the
        // state is still CONNECTED when the command is drained.
        try {
            m_lock.writeLock().lock();
            if (m_state == State.CLOSED_STATE) {
                throw new IllegalStateException("Project is closed");
            }
            // Uses enum order, so OPENED_STATE returns here quietly and a STALE_STATE project
            // passes through to be disconnected.
            if (m_state.compareTo(State.CONNECTED_STATE) < 0) {
                return;
            }
            
            if (m_accessMode == SDK.AccessMode.DIRECT) {
                doDisconnect();
            } else {
                m_commands.add(Command.DISCONNECT_CMD);
                m_updater.getMonitor().triggerUpdate(ProjectImpl.this);
            }
        } finally {
            // Reset on every path, including early returns and queued commands, so the next
            // doConnect of an HA project picks its instance from scratch instead of rotating to
            // the other one.
            m_connectedInstanceIdx = -1;
            m_lock.writeLock().unlock();
        }
    }
    
    /**
     * In DIRECT mode only a CONNECTED project is disconnected first; then doClose shuts down
     * publishers and subscribers and closeEntity runs. Other modes queue CLOSE_CMD, which update()
     * handles by disconnecting, closing and returning false.
     */
    @Override
    public void close() throws IOException {
        try {
            m_lock.writeLock().lock();
            if (m_state == State.CLOSED_STATE) {
                return;
            }
            
            if (m_accessMode == SDK.AccessMode.DIRECT) {
                if (m_state == State.CONNECTED_STATE) {
                    doDisconnect();
                }
                doClose();
                closeEntity();
            } else {
                m_commands.add(Command.CLOSE_CMD);
                m_updater.getMonitor().triggerUpdate(ProjectImpl.this);
            }
        } finally {
            m_lock.writeLock().unlock();
        }
    }
    
    /**
     * Non-DIRECT modes read the maps that update() built after connecting, with no lock or gateway
     * call, and return an empty array if they do not exist yet. DIRECT mode builds the maps on
     * first use and otherwise pings. An IOException that escapes the recovery below disconnects
     * and is rethrown.
     */
    @Override
    public String[] getModelledStreamNames() throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Project not connected");
        }
        if (m_accessMode != SDK.AccessMode.DIRECT) {
            if (null == m_modelStreams) {
                return EMPTY_STRING_ARRAY;
            }
            return m_modelStreams.keySet().toArray(EMPTY_STRING_ARRAY);
        }
        IOException exception = null;
        m_lock.writeLock().lock();
        try {
            try {
                if (null == m_modelStreams) {
                    doUpdateStreamInfo();
                } else {
                    checkConnection();
                }
            } catch (IOException e) {
                exception = e;
            }
            // After a failed probe, processIOException in DIRECT mode either reconnects an HA
            // project, so the refresh below reattaches the kept streams to the new token, or
            // disconnects and rethrows for other types, so no refresh happens.
            if (null != exception) {
                processIOException(exception);
                doUpdateStreamInfo();
            }
            return m_modelStreams.keySet().toArray(EMPTY_STRING_ARRAY);

        } catch (IOException e) {
            doDisconnect();
            throw e;
        } finally {
            m_lock.writeLock().unlock();
        }
    }
    
    @Override
    public String[] getIntermediateStreamNames() throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Project not connected");
        }
        if (m_accessMode != SDK.AccessMode.DIRECT) {
            if (null == m_intermediateStreams) {
                return EMPTY_STRING_ARRAY;
            }
            return m_intermediateStreams.keySet().toArray(EMPTY_STRING_ARRAY);
        }
        IOException exception = null;
        m_lock.writeLock().lock();
        try {
            try {
                if (null == m_intermediateStreams) {
                    doUpdateStreamInfo();
                } else {
                    checkConnection();
                }
            } catch (IOException e) {
                exception = e;
            }
            if (null != exception) {
                processIOException(exception);
                doUpdateStreamInfo();
            }
            return m_intermediateStreams.keySet().toArray(EMPTY_STRING_ARRAY);

        } catch (IOException e) {
            doDisconnect();
            throw e;
        } finally {
            m_lock.writeLock().unlock();
        }
    }
    
    @Override
    public String[] getSystemStreamNames() throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Project not connected");
        }
        if (m_accessMode != SDK.AccessMode.DIRECT) {
            if (null == m_systemStreams) {
                return EMPTY_STRING_ARRAY;
            }
            return m_systemStreams.keySet().toArray(EMPTY_STRING_ARRAY);
        }
        IOException exception = null;
        m_lock.writeLock().lock();
        try {
            try {
                if (null == m_systemStreams) {
                    doUpdateStreamInfo();
                } else {
                    checkConnection();
                }
            } catch (IOException e) {
                exception = e;
            }
            if (null != exception) {
                processIOException(exception);
                doUpdateStreamInfo();
            }
            return m_systemStreams.keySet().toArray(EMPTY_STRING_ARRAY);

        } catch (IOException e) {
            doDisconnect();
            throw e;
        } finally {
            m_lock.writeLock().unlock();
        }
    }
    
    @Override
    public String[] getErrorStreamNames() throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Project not connected");
        }
        if (m_accessMode != SDK.AccessMode.DIRECT) {
            if (null == m_errorStreams) {
                return EMPTY_STRING_ARRAY;
            }
            return m_errorStreams.keySet().toArray(EMPTY_STRING_ARRAY);
        }
        IOException exception = null;
        m_lock.writeLock().lock();
        try {
            try {
                if (null == m_errorStreams) {
                    doUpdateStreamInfo();
                } else {
                    checkConnection();
                }
            } catch (IOException e) {
                exception = e;
            }
            if (null != exception) {
                processIOException(exception);
                doUpdateStreamInfo();
            }
            return m_errorStreams.keySet().toArray(EMPTY_STRING_ARRAY);

        } catch (IOException e) {
            doDisconnect();
            throw e;
        } finally {
            m_lock.writeLock().unlock();
        }
    }
    
    /**
     * The stream maps must exist first. DIRECT mode builds them through getSystemStreamNames,
     * whose nested write lock is allowed because ReentrantReadWriteLock is reentrant; other modes
     * treat missing maps as an internal error. The lookup order is model, intermediate, system,
     * then error, so a name found in an earlier map wins. An unknown name raises
     * NoSuchElementException.
     */
    @Override
    public Stream getStream(String streamName) throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Project not connected");
        }
        
        m_lock.writeLock().lock();
        Stream s = null;
        try {
            if (null == m_modelStreams || null == m_intermediateStreams || null == m_systemStreams) {
                if (m_accessMode != SDK.AccessMode.DIRECT) {
                    throw new InternalErrorException("Internal stream states not updates");
                }
                getSystemStreamNames();
            } else {
                try {
                    checkConnection();
                } catch (IOException e) {
                    processIOException(e);
                    doUpdateStreamInfo();
                }
            }
            
            if (m_modelStreams.containsKey(streamName)) {
                s = m_modelStreams.get(streamName);
            } else if (m_intermediateStreams.containsKey(streamName)) {
                s = m_intermediateStreams.get(streamName);
            } else if (m_systemStreams.containsKey(streamName)) {
                s = m_systemStreams.get(streamName);
            } else if (m_errorStreams.containsKey(streamName)) {
                s = m_errorStreams.get(streamName);
            } else {
                throw new NoSuchElementException(streamName);
            }            
            
            // Asks the stream for its effective schema before returning it, so any failure from
            // that call surfaces here, inside the lock and the disconnect handling.
            s.getEffectiveSchema();
            
        } catch (ProjectErrorException e) {
          throw e;
        } catch (IOException e) {
            doDisconnect();
            throw e;
        } finally {
            m_lock.writeLock().unlock();
        }
        return s;
    }
    
    /**
     * Works under the read lock. The first gateway call only probes the connection and its result
     * is discarded; if it fails, processIOException may reconnect. The second call fetches the log
     * that is returned, and a failure there disconnects and is rethrown.
     */
    @Override
    public String getLog() throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Project not connected");
        }
        IOException exception = null;
        m_lock.readLock().lock();
        try {
            try {
                ProjectGateway.INSTANCE.getLog(m_token);
            } catch (IOException e) {
                exception = e;
            }
            if (null != exception) {
                processIOException(exception);
            }
            String log;
            try {
                log = ProjectGateway.INSTANCE.getLog(m_token);
            } catch (IOException e) {
                doDisconnect();
                throw e;
            }
            return log;
        } finally {
            m_lock.readLock().unlock();
        }
    }
    
    @Override
    public String getLogfileLines(int lineCount) throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Project not connected");
        }
        IOException exception = null;
        m_lock.readLock().lock();
        try {
            try {
                ProjectGateway.INSTANCE.getLogfileLines(m_token, lineCount);
            } catch (IOException e) {
                exception = e;
            }
            if (null != exception) {
                processIOException(exception);
            }
            String logLines;
            try {
                logLines = ProjectGateway.INSTANCE.getLogfileLines(m_token, lineCount);
            } catch (IOException e) {
                doDisconnect();
                throw e;
            }
            return logLines;
        } finally {
            m_lock.readLock().unlock();
        }
    }
    
    /**
     * Unlike the state checks elsewhere, isConnected pings the project, so a dead connection is
     * disconnected here and reported as IllegalStateException. A gateway IOException disconnects
     * and is rethrown; the broader throws clause lets other exceptions through untouched.
     */
    public int getLatency(String streamName) throws Exception
    {
    	int latency = 0;
        if (!isConnected()) {
            throw new IllegalStateException("Project not connected");
        }
        
        try {
            m_lock.readLock().lock();
	        latency = ProjectGateway.INSTANCE.getLatency(m_token, streamName);
            return latency;
        } catch (IOException e) {
            doDisconnect();
            throw e;
        } finally {
            m_lock.readLock().unlock();
        }
    	
    }
    
    /**
     * Returns the gateway's raw map for the named application, checked the same way as getLatency.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public HashMap getStatistics (String applicationName) throws IOException
    {
        if (!isConnected()) {
            throw new IllegalStateException("Project not connected");
        }

        try {
            m_lock.readLock().lock();
            return ProjectGateway.INSTANCE.getStatistics(m_token, applicationName);
        } catch (IOException e) {
            doDisconnect();
            throw e;
        } finally {
            m_lock.readLock().unlock();
        }    	
    }

       
    @Override
    public boolean isGDStream(String streamName) throws IOException{
    
    	
    	if (!isConnected()) {
            throw new IllegalStateException("Project not connected");
        }
        
        try {
            m_lock.readLock().lock();
            return ProjectGateway.INSTANCE.isGDStream(m_token, streamName);
        } catch (IOException e) {
            doDisconnect();
            throw e;
        } finally {
            m_lock.readLock().unlock();
        }    	
    	
    }
    
    @Override
    public boolean isGDCheckPointStream(String streamName) throws IOException{
    	
    	if (!isConnected()) {
            throw new IllegalStateException("Project not connected");
        }
        
        try {
            m_lock.readLock().lock();
            return ProjectGateway.INSTANCE.isGDCheckPointStream(m_token, streamName);
        } catch (IOException e) {
            doDisconnect();
            throw e;
        } finally {
            m_lock.readLock().unlock();
        }     	
    }
    
    
    /**
     * Unlike the other queries, an unconnected project raises IOException here. The deployment is
     * read after any recovery, so it is null whenever that recovery invalidated without
     * reconnecting, for example after doStale.
     */
    @Override
    public Project.Deployment getCurrentDeployment() throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IOException("Project not connected");
        }
        IOException exception = null;
        try {
            checkConnection();
        } catch (IOException e) {
            exception = e;
        }
        if (null != exception) {
            processIOException(exception);
        }
        return m_activeDeployment;
    }
    
    /**
     * Because of enum order, a STALE project is pinged here as well. A ping failure disconnects
     * and reports false instead of throwing; OPENED and CLOSED report false with no gateway call.
     */
    @Override
    public boolean isConnected() {
        try {
            m_lock.readLock().lock();
            if (m_state.compareTo(State.CONNECTED_STATE) < 0) {
                return false;
            }
            checkConnection();
            return true;
        } catch (IOException e) {
            doDisconnect();
        } finally {
            m_lock.readLock().unlock();
        }
        return false;
    }
    
    @Override
    public boolean isClosed() {
        return m_state == State.CLOSED_STATE;
    }
    
    /**
     * The state check is inside the try so the read lock is still released when the
     * IllegalStateException is thrown. The server's answer is cached in m_quiesced before it is
     * returned.
     */
    @Override
    public boolean isQuiesced() throws IOException {
        try {
            m_lock.readLock().lock();
            if (m_state != State.CONNECTED_STATE) {
                throw new IllegalStateException("Project not connected");
            }
            m_quiesced = ProjectGateway.INSTANCE.isQuiesced(m_token);
        } catch (IOException e) {
            doDisconnect();
            throw e;
        } finally {
            m_lock.readLock().unlock();
        }
        return m_quiesced;
    }
    
    @Override
    public Publisher createPublisher() throws IOException {
        return createPublisher(new PublisherOptions.Builder().create());
    }
    
    /**
     * Only DIRECT mode pings first and lets processIOException reconnect or rethrow. The publisher
     * always writes big-endian, whereas createSubscriber follows the deployment's byte order. Both
     * use the data gateway address and port recorded by doUpdatePropertiesFromProject.
     */
    @Override
    public Publisher createPublisher(PublisherOptions options) throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Project not connected");
        }
        
        if (m_accessMode == SDK.AccessMode.DIRECT) {
            IOException exception = null;
            try {
                checkConnection();
            } catch (IOException e) {
                exception = e;
            }
            if (null != exception) {
                processIOException(exception);
            }
        }
            
        try {
            m_lock.writeLock().lock();
            
            PublisherImplV3 publisher = new PublisherImplV3(this, ByteOrder.BIG_ENDIAN, m_activeDeployment.m_dataGwyHost,
                    m_activeDeployment.m_dataGwyPort, options, m_creds);
            // Closed publishers are removed in batches. Pruning happens only once more than 10
            // have been recorded: after 11 closes, the next create removes all 11 from
            // m_publishers and empties the closed set.
            if (m_closedPublishers.size() > 10) {
                for (PublisherImpl p : m_closedPublishers)
                    m_publishers.remove(p);
                m_closedPublishers.clear();
            }
            m_publishers.add(publisher);
            return publisher;
            
        } finally {
            m_lock.writeLock().unlock();
        }
    }
    
    @Override
    public Subscriber createSubscriber() throws IOException {
        return createSubscriber(new SubscriberOptions.Builder().create());
    }
    
    @Override
    public Subscriber createSubscriber(SubscriberOptions options) throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Project not connected");
        }
        if (m_accessMode == SDK.AccessMode.DIRECT) {
            IOException exception = null;
            try {
                checkConnection();
            } catch (IOException e) {
                exception = e;
            }
            if (null != exception) {
                processIOException(exception);
            }
        }
            
        try {
            m_lock.writeLock().lock();
            // The deployment's byte order comes from isBigEndian, which was queried from the
            // project at connect time.
            SubscriberImplV3 subscriber = new SubscriberImplV3(this, m_activeDeployment.m_bigEndian ? ByteOrder.BIG_ENDIAN
                    : ByteOrder.LITTLE_ENDIAN, m_activeDeployment.m_dataGwyHost, m_activeDeployment.m_dataGwyPort, options,
                    m_creds);
            // Same batch pruning as createPublisher. m_closedSubscribers is a concurrent key set,
            // so subscribers can record themselves through closeSubscriber while this loop
            // iterates.
            if (m_closedSubscribers.size() > 10) {
                for (SubscriberImpl s : m_closedSubscribers)
                    m_subscribers.remove(s);
                m_closedSubscribers.clear();
            }
            m_subscribers.add(subscriber);
            return subscriber;
        } finally {
            m_lock.writeLock().unlock();
        }
    }
    
    /**
     * Created lazily and reused. invalidate nulls m_debugger on disconnect, so the first call
     * after a reconnect builds a new one bound to the new token.
     */
    @Override
    public Debugger getDebugger() throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Project not connected");
        }
        if (m_accessMode == SDK.AccessMode.DIRECT) {
            IOException exception = null;
            try {
                checkConnection();
            } catch (IOException e) {
                exception = e;
            }
            if (null != exception) {
                processIOException(exception);
            }
        }
        if (null == m_debugger) {
            m_debugger = new DebuggerImpl(this, m_token);
        }
        return m_debugger;
    }
    
    /**
     * Same lazy creation as getDebugger: the controller captures the current token, and invalidate
     * drops it so a reconnect produces a fresh one.
     */
    @Override
    public AdapterController getAdapterController() throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Project not connected");
        }
        if (m_accessMode == SDK.AccessMode.DIRECT) {
            IOException exception = null;
            try {
                checkConnection();
            } catch (IOException e) {
                exception = e;
            }
            if (null != exception) {
                processIOException(exception);
            }
        }
        
        if (null == m_adapter) {
            m_adapter = new AdapterControllerImpl(this, m_token);
        }
        return m_adapter;
    }
    
    /**
     * The clock is created during connect by doUpdatePropertiesFromProject and given the current
     * token; it is updated before being returned.
     */
    @Override
    public Clock getClock() throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Project not connected");
        }
        if (m_accessMode == SDK.AccessMode.DIRECT) {
            IOException exception = null;
            try {
                checkConnection();
            } catch (IOException e) {
                exception = e;
            }
            if (null != exception) {
                processIOException(exception);
            }
        }
        m_clock.update();
        return m_clock;
    }
    
    /**
     * When a host is set, doUpdatePropertiesFromProject replaces the data gateway address reported
     * by the project with this one. The override takes effect at the next connect and applies to
     * publishers and subscribers created after that.
     */
    public void setHarnessDetails(String host, int port) {
        m_harnessHost = host;
        m_harnessPort = port;
    }
    
    /**
     * Starts OPENED with no project token. The server token is kept for the ServerGateway lookups
     * in doConnect. CALLBACK and SELECT modes register with the updater's monitor so update() gets
     * polled, and CALLBACK also keeps the dispatcher; DIRECT mode registers nothing and leaves
     * m_updater null.
     */
    protected ProjectImpl(ServerImpl server, String workspace, String project, Server.Application.Type type, int token,
            Credentials credentials, ProjectOptions options) throws IOException {
        assert(server != null);
        assert(workspace != null);
        assert(project != null);
        assert(credentials != null);
        m_server = server;
        m_creds = credentials;
        m_projectName = project;
        m_workspaceName = workspace;
        m_options = options;
        m_serverToken = token;
        m_projectType = type;
        
        // -1 tells doConnect that no HA instance has been chosen yet.
        m_connectedInstanceIdx = -1;
        
        m_uri = new Uri.Builder(Uri.UriType.PROJECT)
            .setServer(m_server.getConnectionUri().getServerName())
            .setWorkspace(m_workspaceName)
            .setProject(m_projectName)
            .setSSL(m_server.getConnectionUri().isSSL())
            .create();
       
        m_accessMode = m_options.getAccessMode();
        m_state = State.OPENED_STATE;
        m_quiesced = false;
        // Cleared here and signalled again by doClose once the project is closed.
        m_stopped.unsignal();
        
        m_lock = new ReentrantReadWriteLock();
        if (m_accessMode == SDK.AccessMode.CALLBACK) {
            m_updater = (GenericMultiUpdaterImpl)m_options.getUpdater();
            m_dispatcher = (DispatcherImpl)m_options.getDispatcher();
            m_updater.getMonitor().registerForPolledMonitoring(this);
        } else if (m_accessMode == SDK.AccessMode.SELECT) {
            m_updater = (GenericMultiUpdaterImpl)m_options.getUpdater();
            m_updater.getMonitor().registerForPolledMonitoring(this);
        }
    }
    
    /**
     * Builds a virtual project for a fixed endpoint. The name is host and port joined by a colon,
     * for example "h1" and 9000 give "h1:9000"; the workspace is "virtual". The type
     * ESP_SINGLE_PROJECT makes doConnect skip all server lookups and connect straight to the
     * deployment built below.
     */
    protected ProjectImpl(ServerImpl server, String host, int port, Credentials c, ProjectOptions o) throws IOException {
        m_server = server;
        m_creds = c;
        m_projectName = host + ":" + port;
        m_workspaceName = "virtual";
        m_options = o;
        m_projectType = Server.Application.Type.ESP_SINGLE_PROJECT;

        m_activeDeployment = new DeploymentImpl(host, port);
        // SSL for the fixed deployment comes from the credentials, since no server instance
        // properties exist for it.
        m_activeDeployment.m_ssl = c.isSsl();
        
        m_uri = new Uri.Builder(Uri.UriType.PROJECT)
            .setServer(m_server.getConnectionUri().getServerName())
            .setWorkspace(m_workspaceName)
            .setProject(m_projectName)
            .setSSL(c.isSsl())
            .create();
        
        m_accessMode = m_options.getAccessMode();
        m_state = State.OPENED_STATE;
        m_quiesced = false;
        m_stopped.unsignal();
        
        m_lock = new ReentrantReadWriteLock();
        if (m_accessMode == SDK.AccessMode.CALLBACK) {
            m_updater = (GenericMultiUpdaterImpl)m_options.getUpdater();
            m_dispatcher = (DispatcherImpl)m_options.getDispatcher();
            m_updater.getMonitor().registerForPolledMonitoring(this);
        } else if (m_accessMode == SDK.AccessMode.SELECT) {
            m_updater = (GenericMultiUpdaterImpl)m_options.getUpdater();
            m_updater.getMonitor().registerForPolledMonitoring(this);
        }
    }
    
    /**
     * The project owns no socket, so it reports no channel and no buffer; the monitor drives it
     * through update() via the polled registration made in the constructor.
     */
    @Override
    int getBufferSize() {
        return 0;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
    
    @Override
    public SelectableChannel getChannel() {
        return null;
    }
    
    /**
     * Polled by the monitor. It drains queued commands under the write lock, then checks liveness
     * while CONNECTED or retries while STALE. It returns false only after handling CLOSE_CMD;
     * every other path returns true.
     */
    @Override
    public boolean update() {
        // While m_event is set, nothing else runs and queued commands stay waiting for a later
        // poll.
        if (m_event != null) {
            return true;
        }
        
        Command cmd;
        while ((cmd = m_commands.poll()) != null) {
            switch (cmd) {
                case CONNECT_CMD: {
                    try {
                        m_lock.writeLock().lock();
                        if (m_state == State.OPENED_STATE) {
                            // Queued connects use a fixed 60000 timeout and also build the stream
                            // maps, which the non-DIRECT name queries then read without contacting
                            // the gateway.
                            doConnect(60000);
                            doUpdateStreamInfo();
                            informDistributionOfUpdate(new ProjectEvent(this, ProjectEvent.Type.CONNECTED));
                        }
                    } catch (IOException e) {
                        // A failed connect is reported as an ERROR event whose SdkEventError
                        // records the exception and names CONNECTED as the event type it concerns.
                        ProjectEvent event = new ProjectEvent(this, ProjectEvent.Type.ERROR);
                        event.m_error = new SdkEventError<>(null, e, ProjectEvent.Type.CONNECTED);
                        informDistributionOfUpdate(event);
                    } catch (LoginException e) {
                        ProjectEvent event = new ProjectEvent(this, ProjectEvent.Type.ERROR);
                        event.m_error = new SdkEventError<>(null, e, ProjectEvent.Type.CONNECTED);
                        informDistributionOfUpdate(event);
                    } finally {
                        m_lock.writeLock().unlock();
                    }
                    break;
                }
                // Disconnecting sets the state back to OPENED, so a connected or stale project
                // falls through to the second check and is closed in the same pass, emitting
                // DISCONNECTED then CLOSED. Returning ends the drain, so commands queued after
                // CLOSE_CMD are not processed.
                case CLOSE_CMD:
                    try {
                        m_lock.writeLock().lock();
                        if (m_state == State.CONNECTED_STATE || m_state == State.STALE_STATE) {
                            doDisconnect();
                            informDistributionOfUpdate(new ProjectEvent(this, ProjectEvent.Type.DISCONNECTED));
                        }
                        if (m_state == State.OPENED_STATE) {
                            doClose();
                            informDistributionOfUpdate(new ProjectEvent(this, ProjectEvent.Type.CLOSED));
                        }
                    } catch (IOException e) {
                        return false;
                    } finally {
                        m_lock.writeLock().unlock();
                    }
                    return false;
                // Only a CONNECTED project is disconnected here; in any other state the command is
                // consumed with no effect.
                case DISCONNECT_CMD:
                    try {
                        m_lock.writeLock().lock();
                        if (m_state == State.CONNECTED_STATE) {
                            doDisconnect();
                            informDistributionOfUpdate(new ProjectEvent(this, ProjectEvent.Type.DISCONNECTED));
                        }
                    } finally {
                        m_lock.writeLock().unlock();
                    }
                    break;
                default:
                    break;
            }
        }
        
        // A ping is made only if listeners registered for STALE or DISCONNECTED, once per such
        // type, so an interest set holding both costs two pings per poll when both succeed.
        if (m_state == State.CONNECTED_STATE) {
            for (ProjectEvent.Type t : m_interestSet) {
                switch (t) {
                    case STALE:
                    case DISCONNECTED: {
                        try {
                            checkConnection();
                        } catch (IOException ex) {
                            // In non-DIRECT modes an HA project reconnects; an ESP_PROJECT either
                            // goes STALE with an event or, with no retries left, disconnects,
                            // emits DISCONNECTED and throws. The thrown case is swallowed because
                            // its event has already been emitted.
                            try {
                                processIOException(ex);
                            } catch (IOException e) {
                                return true; // someone will report this event
                            }
                            return true;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } else if (m_state == State.STALE_STATE) {
            // Each poll makes one reconnect attempt with a 6000 timeout, and each failure uses one
            // retry. With 3 retries configured, three failed polls reach 0, and the next poll
            // disconnects and emits DISCONNECTED. A successful doConnect resets the count and
            // emits UPTODATE only if it is in the interest set.
            if (m_retriesRemaining > 0) {
                try {
                    doConnect(6000);
                    doUpdateStreamInfo();
                } catch (Exception e) {
                    m_retriesRemaining--;
                    return true;
                }
                if (m_interestSet.contains(ProjectEvent.Type.UPTODATE)) {
                    informDistributionOfUpdate(new ProjectEvent(this, ProjectEvent.Type.UPTODATE));
                }
            } else {
                doDisconnect();
                informDistributionOfUpdate(new ProjectEvent(this, ProjectEvent.Type.DISCONNECTED));
            }
        }
        return true;
    }
    
    /**
     * Only records the publisher under the write lock. It stays in m_publishers until a later
     * createPublisher prunes it or doClose clears the set.
     */
    void closePublisher(PublisherImpl pub) {
        try {
            m_lock.writeLock().lock();
            m_closedPublishers.add(pub);
        } finally {
            m_lock.writeLock().unlock();
        }
    }
    
    /**
     * Called by a subscriber that closes while it holds its own lock, so this takes no project lock:
     * a closing project holds that while it closes its subscribers.
     */
    void closeSubscriber(SubscriberImpl sub) {
        // The concurrent key set allows this add without the project lock, even while
        // createSubscriber is iterating the set under the write lock.
        m_closedSubscribers.add(sub);
    }
    
    @Override
    EnumSet<ProjectEvent.Type> getNewEnumSet() {
        return EnumSet.noneOf(ProjectEvent.Type.class);
    }

    /**
     * Pings the current project token. Callers treat any IOException from it as a lost connection
     * and pass it to processIOException or disconnect.
     */
    void checkConnection() throws ProjectErrorException, IOException {
        ProjectGateway.INSTANCE.ping(m_token);
    }
    
    /**
     * Recovery depends on access mode and project type. DIRECT always disconnects, then reconnects
     * an HA project with a 6000 timeout or rethrows ex for any other type. Non-DIRECT reconnects
     * HA projects, and moves an ESP_PROJECT to STALE while retries remain. Any other type returns
     * with no action, so the caller carries on.
     */
    void processIOException(IOException ex) throws IOException {
        if (m_accessMode == SDK.AccessMode.DIRECT) {
            doDisconnect();
            if (m_projectType == Server.Application.Type.ESP_HA_PROJECT) { // Attempt to connect again
                try {
                    doConnect(6000);
                } catch (LoginException le) {
                    // A LoginException from the reconnect is turned into an IOException with the
                    // same message, so callers handle only one failure type.
                    throw new IOException(le.getLocalizedMessage());
                }
            } else {
                throw ex;
            }
        } else {
            if (m_projectType == Server.Application.Type.ESP_HA_PROJECT) { // attempt to reconnect synchronously
                doDisconnect();
                try {
                    doConnect(6000);
                } catch (LoginException e) {
                    throw new IOException(e.getLocalizedMessage());
                }
            } else if (m_projectType == Server.Application.Type.ESP_PROJECT) {
                // When no retries are left, the project disconnects and emits DISCONNECTED, then a
                // new IOException without a message is thrown so the caller stops.
                if (m_retriesRemaining <= 0) {
                    doDisconnect();
                    informDistributionOfUpdate(new ProjectEvent(this, ProjectEvent.Type.DISCONNECTED));
                    throw new IOException();
                }
                doStale();
                informDistributionOfUpdate(new ProjectEvent(this, ProjectEvent.Type.STALE));
            }
        }
    }
    
    /**
     * For server-managed projects, waits up to timeout for the application to reach STARTED, then
     * looks it up and resolves every instance's properties. It builds one deployment per instance,
     * picks the active one, and opens a project token using the server session id. Success resets
     * the retry count and sets CONNECTED.
     */
    void doConnect(int timeout) throws IOException, LoginException {
        if (m_projectType != Server.Application.Type.ESP_SINGLE_PROJECT) {
                try {
                    ServerGateway.INSTANCE.waitStatus(m_serverToken, m_workspaceName, m_projectName, Server.Status.STARTED,
                            timeout);
                    
                    List<Server.Application> flattenedApps = new ArrayList<Server.Application>();
                    ServerGateway.INSTANCE.getApplicationsAndParse(m_serverToken, null, m_workspaceName, m_projectName,
                            null, flattenedApps);
                    
                    // Exactly one application must match the workspace and project; zero or
                    // several matches both fail as not found.
                    if (flattenedApps.size() != 1) {
                        throw new IOException("Application not found on server");
                    }
                    
                    Server.Application app = flattenedApps.get(0);
                    
                    List<Map<String, Object>> instanceList = new ArrayList<Map<String, Object>>();
                    EnumSet<ServerConstants.ApplicationKey> keySet = EnumSet.noneOf(ServerConstants.ApplicationKey.class);
                    keySet.add(ServerConstants.ApplicationKey.ALL);
                    ServerGateway.INSTANCE.resolveApplicationKeyList(m_serverToken, m_workspaceName, m_projectName, keySet,
                            instanceList);
                    
                    // Each instance of the application needs one resolved property map; a
                    // differing count fails with LoginException, which the catches below do not
                    // intercept.
                    if (app.getInstanceCount() != instanceList.size()) {
                        throw new LoginException("Server instance count mismatch");
                    }
                    
                    Server.Application.Instance[] instances = app.getInstances();
                    for (int i = 0; i < instanceList.size(); i++) {
                        // Deployments are paired with instances by position, so entry i of the
                        // resolved list must describe instances[i].
                        m_deployments.add(new DeploymentImpl(instances[i], instanceList.get(i)));
                    }
                    
                    // A plain ESP_PROJECT uses only the first instance and fails if it is not
                    // RUNNING.
                    if (m_projectType == Server.Application.Type.ESP_PROJECT) {
                        if (Server.Status.RUNNING == instances[0].getCurrentStatus()) {
                            m_activeDeployment = m_deployments.get(0);
                        } else {
                            throw new IOException("No instances running");
                        }
                    } else {
                        // On the first choice, a running primary instance 0 wins; a running
                        // non-primary instance 0 yields to instance 1 if that is running and is
                        // kept otherwise; if instance 0 is down, instance 1 must be running. The
                        // index is taken from the deployment's own instance index, and this branch
                        // reads instances[1], so it expects two instances.
                        if (m_connectedInstanceIdx == -1) {
                            if (Server.Status.RUNNING == instances[0].getCurrentStatus()) {
                                if (m_deployments.get(0).m_aaRole.compareTo("primary") == 0) {
                                    m_activeDeployment = m_deployments.get(0);
                                    m_connectedInstanceIdx = m_activeDeployment.m_instanceIndex;
                                } else {
                                    if (Server.Status.RUNNING == instances[1].getCurrentStatus()) {
                                        m_activeDeployment = m_deployments.get(1);
                                        m_connectedInstanceIdx = m_activeDeployment.m_instanceIndex;
                                    } else {
                                        m_activeDeployment = m_deployments.get(0);
                                        m_connectedInstanceIdx = m_activeDeployment.m_instanceIndex;
                                    }
                                }
                            } else {
                                if (Server.Status.RUNNING == instances[1].getCurrentStatus()) {
                                    m_activeDeployment = m_deployments.get(1);
                                    m_connectedInstanceIdx = m_activeDeployment.m_instanceIndex;
                                } else {
                                    throw new IOException("No instances running");
                                }
                            }
                        } else {
                            // On a reconnect the index flips between the two instances: from 0,
                            // (0+1)%2 gives 1; from 1, (1+1)%2 gives 0. The index is advanced
                            // before the status check, so after a failure the following attempt
                            // tries the other instance again unless disconnect has reset it to -1.
                            m_connectedInstanceIdx = (m_connectedInstanceIdx + 1) % 2;
                            if (Server.Status.RUNNING == instances[m_connectedInstanceIdx].getCurrentStatus()) {
                                m_activeDeployment = m_deployments.get(m_connectedInstanceIdx);
                            } else {
                                throw new IOException("No instances running");
                            }
                        }
                    }
                    String sessionId = ServerGateway.INSTANCE.getServerSessionId(m_serverToken);
                    m_token = ProjectGateway.INSTANCE.init(m_activeDeployment.m_host, m_activeDeployment.m_commandPort,
                            m_activeDeployment.m_ssl, m_creds, sessionId);
                    
                    doUpdatePropertiesFromProject();
                    
                } catch (ServerErrorException ex) {
                    m_deployments.clear();
                    m_activeDeployment = null;
                    throw new IOException(ex.getLocalizedMessage());
                } catch (IOException ex) {
                    m_deployments.clear();
                    m_activeDeployment = null;
                    throw ex;
                }
            } else {
                // A fixed single project connects directly to the deployment made by its
                // constructor, with no server lookups or session id.
                m_token = ProjectGateway.INSTANCE.connect(m_activeDeployment.m_host, m_activeDeployment.m_commandPort,
                        m_activeDeployment.m_ssl, m_creds);
                doUpdatePropertiesFromProject();
            }
            m_retriesRemaining = m_options.getConnectionRetries();
            m_state = State.CONNECTED_STATE;
        }

    
    /**
     * Creates any missing map first. If the system map already has entries, it reuses every map
     * and gives the streams in the model, intermediate and system maps the current token, with no
     * gateway call; HA projects rely on this because invalidate keeps their maps. Otherwise it
     * asks the gateway for input, output and local streams in turn and files each one.
     */
    void doUpdateStreamInfo() throws IOException {
        if (null == m_modelStreams) {
            m_modelStreams = new HashMap<String, StreamImpl>();
        }
        if (null == m_systemStreams) {
            m_systemStreams = new HashMap<String, StreamImpl>();
        }
        if (null == m_intermediateStreams) {
            m_intermediateStreams = new HashMap<String, StreamImpl>();
        }
        if (null == m_errorStreams) {
            m_errorStreams = new HashMap<String, StreamImpl>();
        }
        
        if (m_systemStreams.size() > 0) {
            for (StreamImpl s : m_modelStreams.values()) {
                s.setToken(m_token);
            }
            for (StreamImpl s : m_intermediateStreams.values()) {
                s.setToken(m_token);
            }
            for (StreamImpl s : m_systemStreams.values()) {
                s.setToken(m_token);
            }
            return;
        }
        
        // The gateway fills four parallel lists, with one entry per stream at the same index:
        // type, stream name, capability and model name.
        List<String> typeList = new Vector<String>();
        List<String> streamList = new Vector<String>();
        List<String> modelList = new Vector<String>();
        List<Integer> capabilityList = new Vector<Integer>();
        
        ProjectGateway.INSTANCE.getStreams(m_token, ProjectGateway.Method.GET_INPUT_STREAMS, typeList, streamList,
                capabilityList, modelList);
        
        for (int i = 0; i < streamList.size(); i++) {
            // SYSTEM and ERROR_STREAM are filed by type. Any other stream is a model stream when
            // its name equals its model name and intermediate otherwise; for example, Trades with
            // model Trades is modelled, while TradesFiltered with model Trades is intermediate.
            Stream.StreamType type = Stream.StreamType.parseString(typeList.get(i));
            StreamImpl s = new StreamImpl(this, type, Stream.Visibility.INPUT, modelList.get(i), streamList.get(i),
                    capabilityList.get(i), m_token);
            if (type == Stream.StreamType.SYSTEM) {
                m_systemStreams.put(streamList.get(i), s);
            } else if (type == Stream.StreamType.ERROR_STREAM) {
                m_errorStreams.put(streamList.get(i), s);
            } else if (streamList.get(i).compareTo(modelList.get(i)) == 0) {
                m_modelStreams.put(streamList.get(i), s);
            } else {
                m_intermediateStreams.put(streamList.get(i), s);
            }
        }
        // The lists are emptied so the next gateway call fills them from index 0 and indices stay
        // aligned.
        streamList.clear();
        typeList.clear();
        modelList.clear();
        capabilityList.clear();
        
        // Output streams use the same filing rules. put replaces an entry with the same name, so a
        // name returned by several calls ends up with the StreamImpl from the last call: local
        // over output over input.
        ProjectGateway.INSTANCE.getStreams(m_token, ProjectGateway.Method.GET_OUTPUT_STREAMS, typeList, streamList,
                capabilityList, modelList);
        
        for (int i = 0; i < streamList.size(); i++) {
            Stream.StreamType type = Stream.StreamType.parseString(typeList.get(i));
            StreamImpl s = new StreamImpl(this, type, Stream.Visibility.OUTPUT, modelList.get(i), streamList.get(i),
                    capabilityList.get(i), m_token);
            if (type == Stream.StreamType.SYSTEM) {
                m_systemStreams.put(streamList.get(i), s);
            } else if (type == Stream.StreamType.ERROR_STREAM) {
                m_errorStreams.put(streamList.get(i), s);
            } else if (streamList.get(i).compareTo(modelList.get(i)) == 0) {
                m_modelStreams.put(streamList.get(i), s);
            } else {
                m_intermediateStreams.put(streamList.get(i), s);
            }
        }
        streamList.clear();
        typeList.clear();
        modelList.clear();
        capabilityList.clear();
        
        // Local streams are fetched last, so their entries replace input or output entries of the
        // same name.
        ProjectGateway.INSTANCE.getStreams(m_token, ProjectGateway.Method.GET_LOCAL_STREAMS, typeList, streamList,
                capabilityList, modelList);
        
        for (int i = 0; i < streamList.size(); i++) {
            Stream.StreamType type = Stream.StreamType.parseString(typeList.get(i));
            StreamImpl s = new StreamImpl(this, type, Stream.Visibility.LOCAL, modelList.get(i), streamList.get(i),
                    capabilityList.get(i), m_token);
            if (type == Stream.StreamType.SYSTEM) {
                m_systemStreams.put(streamList.get(i), s);
            } else if (type == Stream.StreamType.ERROR_STREAM) {
                m_errorStreams.put(streamList.get(i), s);
            } else if (streamList.get(i).compareTo(modelList.get(i)) == 0) {
                m_modelStreams.put(streamList.get(i), s);
            } else {
                m_intermediateStreams.put(streamList.get(i), s);
            }
        }
        streamList.clear();
        typeList.clear();
        modelList.clear();
        capabilityList.clear();
    }

    /**
     * A single project releases its token with disconnect and sets it to -1; server-managed
     * projects use deinit and leave m_token as it was. invalidate then drops the state tied to the
     * connection, and the project returns to OPENED, never CLOSED, so it can connect again.
     */
    void doDisconnect() {
        if (m_projectType == Server.Application.Type.ESP_SINGLE_PROJECT) {
            ProjectGateway.INSTANCE.disconnect(m_token);
            m_token = -1;
        } else {
            ProjectGateway.INSTANCE.deinit(m_token);
        }
        invalidate();
        m_state = State.OPENED_STATE;
    }
    
    /**
     * Releases the token and invalidates exactly like doDisconnect, but leaves the project STALE
     * so update() keeps retrying the connection.
     */
    void doStale() {
        if (m_projectType == Server.Application.Type.ESP_SINGLE_PROJECT) {
            ProjectGateway.INSTANCE.disconnect(m_token);
            m_token = -1;
        } else {
            ProjectGateway.INSTANCE.deinit(m_token);
        }
        invalidate();
        m_state = State.STALE_STATE;
    }
    
    /**
     * Closes every subscriber, then every publisher, and in DIRECT mode waits for each one to
     * finish closing. An IOException or InterruptedException ends the loop and is swallowed, but
     * the sets are still cleared and the state still becomes CLOSED.
     */
    void doClose() throws IOException {
        try {
            for (SubscriberImpl s : m_subscribers) {
                s.close();
                if (m_options.getAccessMode() == SDK.AccessMode.DIRECT) {
                    s.waitClose();
                }
            }
            for (PublisherImpl p : m_publishers) {
                p.close();
                if (m_options.getAccessMode() == SDK.AccessMode.DIRECT) {
                    p.waitClose();
                }
            }
        } catch (InterruptedException e) {
        } catch (IOException e) {
        }
        m_subscribers.clear();
        m_publishers.clear();
        m_state = State.CLOSED_STATE;
        // The stream maps are dropped and the monitor stops polling this project, so no further
        // update() call reaches it. m_stopped is signalled last, after all the state above has
        // changed.
        if (m_modelStreams != null) {
            m_modelStreams.clear(); m_modelStreams = null;
        }
        if (m_intermediateStreams != null) {
            m_intermediateStreams.clear(); m_intermediateStreams = null;
        }
        if (m_systemStreams != null) {
            m_systemStreams.clear(); m_systemStreams = null;
        }
        if (m_updater != null) {
            m_updater.getMonitor().stopMonitoring(this);
            m_updater = null;
        }
        
        m_stopped.signal();
    }
    
    /**
     * HA projects keep their stream objects and only set their tokens to -1, so doUpdateStreamInfo
     * can reattach them after a reconnect. Other types discard the maps, so the next refresh
     * rebuilds them from the gateway. The debugger and adapter are dropped so they are recreated
     * with the new token; the clock is kept but loses its token.
     */
    void invalidate() {
        m_deployments.clear();
        m_activeDeployment = null;
        if (m_projectType == Server.Application.Type.ESP_HA_PROJECT) {
            if (m_modelStreams != null) {
                for (StreamImpl s : m_modelStreams.values())
                    s.setToken(-1);
            }
            if (m_intermediateStreams != null) {
                for (StreamImpl s : m_intermediateStreams.values())
                    s.setToken(-1);
            }
            if (m_systemStreams != null) {
                for (StreamImpl s : m_systemStreams.values())
                    s.setToken(-1);
            }
        } else {
            if (m_modelStreams != null) {
                m_modelStreams.clear(); m_modelStreams = null;
            }
            if (m_intermediateStreams != null) {
                m_intermediateStreams.clear(); m_intermediateStreams = null;
            }
            if (m_systemStreams != null) {
                m_systemStreams.clear(); m_systemStreams = null;
            }
        }
        
        m_debugger = null;
        m_adapter = null;
        m_clock.setToken(-1);
    }
    
    /**
     * Queries the project for its byte order, address size, money precision, date size and server
     * version, and marks the active deployment valid. It then records the data gateway address
     * that publishers and subscribers use. It needs m_token and m_activeDeployment set, so
     * doConnect calls it last.
     */
    void doUpdatePropertiesFromProject() throws IOException
    {
        m_activeDeployment.m_bigEndian = ProjectGateway.INSTANCE.isBigEndian(m_token);
        m_activeDeployment.m_addressSize = ProjectGateway.INSTANCE.getAddressSize(m_token);
        m_activeDeployment.m_moneyPrecision = ProjectGateway.INSTANCE.getMoneyPrecision(m_token);
        m_activeDeployment.m_dateSize = ProjectGateway.INSTANCE.getDateSize(m_token);
        m_activeDeployment.m_serverVersion = ProjectGateway.INSTANCE.getServerVersion(m_token);
        m_activeDeployment.m_valid = true;
        
        Map<String, Object> gateway = new HashMap<String, Object>();
        ProjectGateway.INSTANCE.getDataGateway(m_token, gateway);
        // The gateway map must hold an Integer under "port" and a String under "host"; a missing
        // port fails when it is unboxed.
        m_activeDeployment.m_dataGwyPort = (Integer) gateway.get("port");
        m_activeDeployment.m_dataGwyHost = (String) gateway.get("host");
        
        // A harness host from setHarnessDetails replaces both the reported host and port.
        if (null != m_harnessHost) {
            m_activeDeployment.m_dataGwyHost = m_harnessHost;
            m_activeDeployment.m_dataGwyPort = m_harnessPort;
        }
        
        // The clock is created on the first connect only and reused afterwards; each connect gives
        // it the new token.
        if (null == m_clock) {
            m_clock = new ClockImpl(this);
        }
        
        m_clock.setToken(m_token);
    }
    
    /**
     * Fetches the current user's GD sessions, either active ones only or inactive ones, depending
     * on the flag. isConnected pings first, so a dead connection is disconnected and reported as
     * IllegalStateException.
     */
    private String[] getGDSessions(boolean activeOnly) throws IOException
    {
    	
    	String user = m_creds.getUser();    	
    	
    	if (!isConnected()) {
            throw new IllegalStateException("Project not connected");
        }
    	
    	try {
            m_lock.readLock().lock();
    		return ProjectGateway.INSTANCE.getGDSessions(m_token, user, activeOnly);
        } catch (IOException e) {
            doDisconnect();
            throw e;
        } finally {
            m_lock.readLock().unlock();
        }
    	
    }
    
    
    /**
     * Sends the current user together with the session id, and returns the gateway's boolean
     * result as is, using the same connect check and error handling as getGDSessions.
     */
    @Override
    public boolean cancelGDSession(String sessionId) throws IOException
    {
    	
    	String user = m_creds.getUser();    	
    	
    	if (!isConnected()) {
            throw new IllegalStateException("Project not connected");
        }
    	
    	try {
            m_lock.readLock().lock();
    		return ProjectGateway.INSTANCE.cancelGDSession(m_token, user, sessionId);
        } catch (IOException e) {
            doDisconnect();
            throw e;
        } finally {
            m_lock.readLock().unlock();
        }    	
    	
    }
    
    
    @Override
    public String[] getActiveGDSessions() throws IOException
    {
    	// Delegates to getGDSessions with activeOnly set, and getInactiveGDSessions below uses the
    	// same method with it cleared.
    	return getGDSessions(true);
    	
    }
    
    @Override
    public String[] getInactiveGDSessions() throws IOException
    {
    	return getGDSessions(false);
    }    
    
    
    /**
     * The write lock covers connection changes and map building; the read lock covers the plain
     * gateway queries.
     */
    final ReadWriteLock m_lock;
    /**
     * OPENED becomes CONNECTED through doConnect, STALE through doStale, OPENED again through
     * doDisconnect, and CLOSED through doClose, after which connect throws.
     */
    State m_state;
    boolean m_quiesced;
    final Credentials m_creds;
    /**
     * Project gateway handle, -1 when there is none. Streams, clock, debugger and adapter each
     * receive a copy, so a reconnect must refresh or drop them.
     */
    int m_token = -1;
    /**
     * Server gateway handle from the first constructor, used for the status, application and
     * session lookups in doConnect.
     */
    int m_serverToken = -1;
    final ServerImpl m_server;
    final ProjectOptions m_options;
    final Uri m_uri;
    final String m_projectName;
    final String m_workspaceName;
    final Server.Application.Type m_projectType;
    /**
     * Reconnect attempts left while STALE; set from the options on each successful doConnect and
     * decremented by failed polls in update().
     */
    int m_retriesRemaining;
    /**
     * The deployment currently connected to; invalidate sets it to null and doConnect chooses it
     * again.
     */
    DeploymentImpl m_activeDeployment;
    /**
     * A concurrent queue, because update() polls it without holding the lock while connect,
     * disconnect and close add to it.
     */
    final Queue<Command> m_commands = new ConcurrentLinkedQueue<Command>();
    /**
     * One entry per server instance, in the same order as the application's instances; invalidate
     * clears it.
     */
    List<DeploymentImpl> m_deployments = new ArrayList<DeploymentImpl>();
    /**
     * HA instance index in use: -1 before the first choice and after disconnect, otherwise 0 or 1.
     */
    int m_connectedInstanceIdx;
    
    DebuggerImpl m_debugger = null;
    AdapterControllerImpl m_adapter = null;
    Map<String, StreamImpl> m_streams = null;
    /**
     * Streams whose name equals their model name; null until doUpdateStreamInfo runs and after a
     * non-HA invalidate.
     */
    Map<String, StreamImpl> m_modelStreams = null;
    /**
     * Streams that are neither system nor error streams and whose name differs from their model
     * name.
     */
    Map<String, StreamImpl> m_intermediateStreams = null;
    Map<String, StreamImpl> m_systemStreams = null;
    /**
     * Error streams. invalidate and doClose leave this map in place, unlike the other three.
     */
    Map<String, StreamImpl> m_errorStreams = null;
    ClockImpl m_clock = null;
    
    /**
     * Live subscribers and publishers, closed by doClose; closed ones stay here until the batch
     * pruning in the create methods removes them.
     */
    final Set<SubscriberImpl> m_subscribers = new HashSet<SubscriberImpl>();
    final Set<PublisherImpl> m_publishers = new HashSet<PublisherImpl>();
    final Set<SubscriberImpl> m_closedSubscribers = ConcurrentHashMap.newKeySet();
    /**
     * Publishers recorded by closePublisher under the write lock, so a plain HashSet is used here.
     */
    final Set<PublisherImpl> m_closedPublishers = new HashSet<PublisherImpl>();
    
    /**
     * Optional override for the data gateway address; a null host means the project's reported
     * address is used.
     */
    String m_harnessHost = null;
    int m_harnessPort = -1;
    
    /**
     * Describes one server instance. Addresses and ports come from the server's instance
     * properties, while byte order, sizes, version and data gateway address are filled by
     * doUpdatePropertiesFromProject after connecting.
     */
    final static class DeploymentImpl implements Project.Deployment {
        @Override
        public String getHost() {
            return m_host;
        }

        @Override
        public int getCommandPort() {
            return m_commandPort;
        }

        @Override
        public int getSqlPort() {
            return m_sqlPort;
        }

        @Override
        public boolean isTopologyIgnored() {
            return m_topologyIgnored;
        }

        @Override
        public int getPid() {
            return m_pid;
        }

        @Override
        public boolean isBigEndian() {
            return m_bigEndian;
        }

        @Override
        public int getLegacyMoneyPrecision() {
            return m_moneyPrecision;
        }

        @Override
        public int getDateSize() {
            return m_dateSize;
        }

        @Override
        public int getAddressSize() {
            return m_addressSize;
        }

        @Override
        public String getServerVersion() {
            return m_serverVersion;
        }

        @Override
        public String getGatewayHost() {
            return m_dataGwyHost;
        }

        @Override
        public int getGatewayPort() {
            return m_dataGwyPort;
        }

        @Override
        public int getPerformanceTimerInterval() {
            return m_performanceTimer;
        }

        @Override
        public boolean isSslEnabled() {
            return m_ssl;
        }

        @Override
        public boolean isAa() {
            return m_isAa;
        }
        
        @Override
        public String getAaRole() {
            return m_aaRole;
        }

        @Override
        public boolean isWsEnabled() {
            return m_wsEnabled;
        }

        @Override
        public String getInstanceId() {
            return m_instanceId;
        }

        @Override
        public int getInstanceIndex() {
            return m_instanceIndex;
        }
        
        /**
         * Builds a deployment from explicit values; it stays invalid until connection properties
         * are loaded.
         */
        DeploymentImpl(String host, int port, int sqlPort, boolean topologyIgnored, int pid, boolean bigEndian,
                int moneyPrecision, int addressSize, int dateSize, String version) {
            m_host = host;
            m_commandPort = port;
            m_sqlPort = sqlPort;
            m_topologyIgnored = topologyIgnored;
            m_pid = pid;
            m_bigEndian = bigEndian;
            m_moneyPrecision = moneyPrecision;
            m_addressSize = addressSize;
            m_dateSize = dateSize;
            m_serverVersion = version;
            m_valid = false;
            m_wsEnabled = false;
        }
        
        /**
         * Every listed key must be present, because Integer.parseInt on a missing port or pid
         * throws NumberFormatException; the instance id is read without a check.
         */
        DeploymentImpl(Map<String, String> gatewayProps, Map<String, String> retreivedProps) {
            m_host = retreivedProps.get(ServerConstants.ApplicationKey.HOST.m_key);
            m_commandPort = Integer.parseInt(retreivedProps.get(ServerConstants.ApplicationKey.COMMAND_PORT.m_key));
            m_sqlPort = Integer.parseInt(retreivedProps.get(ServerConstants.ApplicationKey.SQL_PORT.m_key));
            // Stored as the negation of the use-config-topology flag, so "true" gives false, and a
            // missing or any other value gives true.
            m_topologyIgnored = !Boolean.parseBoolean(retreivedProps.get(
                    ServerConstants.ApplicationKey.USE_CONFIG_TOPOLOGY.m_key));
            m_pid = Integer.parseInt(retreivedProps.get(ServerConstants.ApplicationKey.PID.m_key));
            m_wsEnabled = Boolean.parseBoolean(retreivedProps.get(ServerConstants.ApplicationKey.WS_ENABLED.m_key));
            m_instanceId = retreivedProps.get("instance-id");
        }

        /**
         * Accepts either a wrapper map holding application-instance-index and application-keys, or
         * a flat map of keys, which gets index 0. Only keys that are present are copied, so absent
         * ones keep the Java defaults of null, 0 and false.
         */
        @SuppressWarnings("unchecked")
        DeploymentImpl(Server.Application.Instance instance, Map<String, Object> resolvedProps) {
            Map<String, String> applicationKeys = null;
            
            if (resolvedProps.containsKey("application-instance-index")) {
                m_instanceIndex = (Integer)resolvedProps.get("application-instance-index");
                applicationKeys = (Map<String, String>)resolvedProps.get("application-keys");
            } else {
                m_instanceIndex = 0;
                applicationKeys = (Map<String, String>)(Map<String, ?>)resolvedProps;
            }
            
            // A wrapper without application-keys keeps only its index and leaves every other field
            // at its default.
            if (null == applicationKeys) return;
            
            if (applicationKeys.containsKey(ServerConstants.ApplicationKey.HOST.m_key)) {
                m_host = applicationKeys.get(ServerConstants.ApplicationKey.HOST.m_key);
            }
            if (applicationKeys.containsKey(ServerConstants.ApplicationKey.COMMAND_PORT.m_key)) {
                m_commandPort = Integer.parseInt(applicationKeys
                        .get(ServerConstants.ApplicationKey.COMMAND_PORT.m_key));
            }
            if (applicationKeys.containsKey(ServerConstants.ApplicationKey.SQL_PORT.m_key)) {
                m_sqlPort = Integer.parseInt(applicationKeys.get(ServerConstants.ApplicationKey.SQL_PORT.m_key));
            }
            if (applicationKeys.containsKey(ServerConstants.ApplicationKey.USE_CONFIG_TOPOLOGY.m_key)) {
                m_topologyIgnored = !Boolean.parseBoolean(applicationKeys
                        .get(ServerConstants.ApplicationKey.USE_CONFIG_TOPOLOGY.m_key));
            }
            if (applicationKeys.containsKey(ServerConstants.ApplicationKey.PID.m_key)) {
                m_pid = Integer.parseInt(applicationKeys.get(ServerConstants.ApplicationKey.PID.m_key));
            }
            if (applicationKeys.containsKey("instance-id")) {
                m_instanceId = applicationKeys.get("instance-id");
            }
            if (applicationKeys.containsKey("active-active")) {
                m_isAa = Boolean.parseBoolean(applicationKeys.get("active-active"));
            }
            if (applicationKeys.containsKey("active-active-role")) {
                m_aaRole = applicationKeys.get("active-active-role");
            }            
            if (applicationKeys.containsKey("timer-granularity")) {
               m_performanceTimer = Integer.parseInt(applicationKeys.get("timer-granularity"));
            }
            if (applicationKeys.containsKey("ssl")) {
                m_ssl = Boolean.parseBoolean(applicationKeys.get("ssl"));
            }
            if (applicationKeys.containsKey("ws-enabled")) {
                m_wsEnabled = Boolean.parseBoolean(applicationKeys.get("ws-enabled"));
            }
        }
        
        /**
         * For the fixed single-project endpoint: SQL port and pid are -1, and the deployment
         * counts as valid before any project query.
         */
        DeploymentImpl(String host, int port) {
            m_host = host;
            m_commandPort = port;
            m_topologyIgnored = false;
            m_pid = -1;
            m_sqlPort = -1;
            m_valid = true;
        }
        
        /**
         * Lists the addressing, layout and active-active fields for diagnostics.
         */
        @Override
        public String toString() {
            return "Deployment [host=" +
                m_host +
                ", command-port=" +
                m_commandPort +
                ", sql-port=" +
                m_sqlPort +
                ", topology-ignored=" +
                m_topologyIgnored +
                ", pid=" +
                m_pid +
                ", time-granularity=" +
                m_timeGranularity +
                ", data-port=" +
                m_dataGwyPort +
                ", data-host=" +
                m_dataGwyHost +
                ", big-endian=" +
                m_bigEndian +
                ", money-precision=" +
                m_moneyPrecision +
                ", address-size=" +
                m_addressSize +
                ", instance-id=" +
                m_instanceId +
                ", instance-index=" +
                m_instanceIndex +
                ", aa-role=" +
                m_aaRole +
                ", performance-timer=" +
                m_performanceTimer +
                ", is-aa=" +
                m_isAa +
                " ,date-size=" +
                m_dateSize +
                " ,ssl=" +
                m_ssl +
                ", server-version=" +
                m_serverVersion +
                "]";
        }
        String m_host;
        int m_commandPort;
        int m_sqlPort;
        boolean m_topologyIgnored;
        int m_pid;
        int m_timeGranularity;
        boolean m_utf8; 
        int m_debugLevel;
        boolean m_optimize;
        long m_memory;
        long m_javaHeap;
        String m_javaClasspath;
        int m_rate;
        int m_performanceTimer;
        int m_dataGwyPort;
        String m_dataGwyHost;
        boolean m_ssl;
        boolean m_wsEnabled;
        int m_instanceIndex;
        String m_instanceId;
        boolean m_isAa;
        String m_aaRole;
        boolean m_bigEndian;
        int m_moneyPrecision;
        int m_addressSize;
        int m_dateSize;
        String m_serverVersion;
        /**
         * Set true by doUpdatePropertiesFromProject once the project's properties have been
         * loaded.
         */
        boolean m_valid;
    }
 
    /**
     * Declaration order matters: disconnect and isConnected compare ordinals, so CLOSED ranks
     * below OPENED and STALE ranks above CONNECTED.
     */
    static enum State {
        CLOSED_STATE,
        OPENED_STATE,
        CONNECTED_STATE,
        STALE_STATE;
    }  
    
    /**
     * Work queued by connect, disconnect and close in non-DIRECT modes and carried out by update()
     * in arrival order.
     */
    enum Command {
        CLOSE_CMD,
        CONNECT_CMD,
        DISCONNECT_CMD
    }
    
    private static final Stream[] EMPTY_STREAM_ARRAY = new Stream[0];
}
