/*
 * Implements a server handle that opens a gateway session identified by an integer token, caches
 * the server's managers, controllers, workspaces and applications, and hands out per-project
 * objects. In DIRECT access mode each call runs at once under a read-write lock. In CALLBACK and
 * SELECT modes the server registers with an updater's monitor, and connect, disconnect and close
 * are queued as commands for update(), which also refreshes the caches for subscribed event types
 * and turns changes and failures into server events. The state moves among CLOSED, OPENED,
 * CONNECTED and STALE; an I/O failure either drops the connection or, while retries remain, marks
 * it STALE so that update() reconnects. A virtual server stands for one project at a host and port
 * and never opens a gateway session, and nested classes parse gateway result maps into
 * applications, instances, affinities, data services, controllers and managers.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.cluster.policy.Permission;
import com.sybase.esp.cluster.policy.RolePermission;
import com.sybase.esp.cluster.policy.UserPermission;
import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.ProjectOptions;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.SdkEventError;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.ServerController;
import com.sybase.esp.sdk.ServerEvent;
import com.sybase.esp.sdk.ServerOptions;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.InternalErrorException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.sdk.internal.ServerGateway;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.SelectableChannel;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.login.LoginException;

/**
 * Event types come from ServerEvent.Type; every instance reports isSelectable() false and a null
 * channel.
 */
public final class ServerImpl extends DispatchableEntityImpl<ServerEvent.Type, ServerEvent> implements Server {
  /**
   * Builds a non-virtual server whose URI supplies the manager URLs that doConnect hands to the
   * gateway; nothing connects until connect(). The asserts check for null only when assertions are
   * enabled.
   */
  public static ServerImpl createInstance(Uri uri, Credentials creds, ServerOptions options) {
    assert uri != null;
    assert creds != null;
    ServerImpl retval = new ServerImpl(uri, creds, options);
    return retval;
  }

  /**
   * Builds a virtual server for the single project at host and port; its URI is built with a fixed
   * manager entry, and it never opens a gateway session.
   */
  public static ServerImpl createInstance(String host, int port, Credentials creds, ServerOptions options) {
    ServerImpl retval = new ServerImpl(host, port, creds, options);
    return retval;
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#connect()
   */
  @Override
  public void connect() throws IOException, LoginException {
    // Returns at once when already CONNECTED or STALE and throws when CLOSED. In DIRECT mode the
    // session is opened now under the write lock; otherwise a CONNECT command is queued and the
    // monitor is asked for an update, so the result arrives later as a CONNECTED or ERROR event
    // from update().
    try {
      m_lock.writeLock().lock();
      // Enum order is CLOSED, OPENED, CONNECTED, STALE, so a result of zero or more covers both a
      // live and a stale connection.
      if (m_state.state.compareTo(State.CONNECTED_STATE) >= 0) {
        return;
      }
      if (m_state.state == State.CLOSED_STATE) {
        throw new IllegalStateException("Server is closed");
      }
      if (m_accessMode == SDK.AccessMode.DIRECT) {
        doConnect();
      } else {
        assert m_updater != null;
        // The queue is drained by update(), which takes the same write lock, so the command runs
        // only after this method releases it.
        m_commands.add(Command.CONNECT_CMD);
        m_updater.getMonitor().triggerUpdate(this);
      }
    } finally {
      m_lock.writeLock().unlock();
    }
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#disconnect()
   */
  @Override
  public void disconnect() throws IOException {
    // Does nothing unless CONNECTED or STALE. DIRECT mode tears down now through doDisconnect,
    // which returns the state to OPENED and closes active projects; other modes queue DISCONNECT,
    // and update() also fires a DISCONNECTED event.
    try {
      m_lock.writeLock().lock();
      if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
        return;
      }
      if (m_accessMode == SDK.AccessMode.DIRECT) {
        doDisconnect();
      } else {
        assert m_updater != null;
        m_commands.add(Command.DISCONNECT_CMD);
        m_updater.getMonitor().triggerUpdate(this);
      }
    } finally {
      m_lock.writeLock().unlock();
    }
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#close()
   */
  @Override
  public void close() throws IOException {
    // Closing twice is a no-op. In DIRECT mode a connected server is disconnected first, then
    // doClose marks it CLOSED and stops monitoring, and closeEntity is called last.
    try {
      m_lock.writeLock().lock();
      if (m_state.state == State.CLOSED_STATE) {
        return;
      }
      if (m_accessMode == SDK.AccessMode.DIRECT) {
        // STALE cannot occur in DIRECT mode here, because processIOException only calls doStale
        // outside DIRECT mode, so checking CONNECTED alone is enough.
        if (m_state.state == State.CONNECTED_STATE) {
          doDisconnect();
        }
        this.doClose();
        closeEntity();
      } else {
        // Outside DIRECT mode update() handles CLOSE by disconnecting if needed, closing, firing
        // events and returning false.
        m_commands.add(Command.CLOSE_CMD);
        m_updater.getMonitor().triggerUpdate(this);
      }
    } finally {
      m_lock.writeLock().unlock();
    }
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#isClosed()
   */
  @Override
  public boolean isClosed() {
    // Reads the state without taking the lock.
    return this.m_state.state == State.CLOSED_STATE;
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#isVirtual()
   */
  @Override
  public boolean isVirtual() {
    return m_virtualServer;
  }

  /**
   * Only checks that the server is non-virtual and connected; it returns null in every case that
   * passes the checks.
   */
  @Deprecated
  public Manager getActiveManager() {
    if (m_virtualServer) {
      throw new UnsupportedOperationException("Not valid for virtual server");
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    return null;
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#getConnectedURL()
   */
  @Override
  public URL getConnectedURL() {
    // The token is meaningful only while connected, which is why the state is checked before
    // asking the gateway for the URL of this session.
    if (m_virtualServer) {
      throw new UnsupportedOperationException("Not valid for virtual server");
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    return ServerGateway.INSTANCE.getConnectedURL(this.m_token);
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#getServerController()
   */
  @Override
  public ServerController getServerController() {
    if (m_virtualServer) {
      throw new UnsupportedOperationException("Not valid for virtual server");
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    // Created lazily once per connection; doDisconnect and doStale reset it to null, so the next
    // call builds one bound to the new token.
    if (null == this.m_serverController) {
      this.m_serverController = new ServerControllerImpl(this.m_token, this);
    }
    return m_serverController;
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#getManagers()
   */
  @Override
  public Manager[] getManagers() throws IOException, ServerErrorException {
    // A virtual server reports none. In DIRECT mode the set is refreshed from the gateway first;
    // in other modes only the cache is read, and it stays empty until update() has run
    // doUpdateManagerList for a subscribed MANAGER_LIST_CHANGE.
    if (m_virtualServer) {
      return EMPTY_MANAGER_ARRAY;
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    if (m_accessMode == SDK.AccessMode.DIRECT) {
      try {
        this.m_lock.writeLock().lock();
        doUpdateManagerList();
      } catch (IOException e) {
        // In DIRECT mode processIOException disconnects, clearing every cache and closing
        // projects, before the exception reaches the caller.
        this.processIOException(e);
        throw e;
      } finally {
        m_lock.writeLock().unlock();
      }
    }
    // The write lock is released before the read lock is taken, so another thread can change the
    // set in between; the returned array is a separate copy.
    m_lock.readLock().lock();
    try {
      return (m_activeManagers == null ? EMPTY_MANAGER_ARRAY : m_activeManagers.toArray(EMPTY_MANAGER_ARRAY));
    } finally {
      m_lock.readLock().unlock();
    }
  }

  /**
   * Runs in every access mode, unlike the list getters, and sends the reload request for this
   * session; an I/O error is passed through processIOException and then rethrown.
   */
  public void reloadPolicy() throws Exception {
    if (m_virtualServer) {
      throw new UnsupportedOperationException("Not valid for virtual server");
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    try {
      this.m_lock.writeLock().lock();
      ServerGateway.INSTANCE.reloadPolicy(m_token);
    } catch (IOException e) {
      this.processIOException(e);
      throw e;
    } finally {
      m_lock.writeLock().unlock();
    }
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#getControllers()
   */
  @Override
  public Controller[] getControllers() throws IOException, ServerErrorException {
    // Same pattern as getManagers: DIRECT mode refreshes under the write lock, other modes read
    // what update() last stored.
    if (m_virtualServer) {
      return EMPTY_CONTROLLER_ARRAY;
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    if (m_accessMode == SDK.AccessMode.DIRECT) {
      try {
        this.m_lock.writeLock().lock();
        doUpdateControllerList();
      } catch (IOException e) {
        this.processIOException(e);
        throw e;
      } finally {
        m_lock.writeLock().unlock();
      }
    }
    m_lock.readLock().lock();
    try {
      return (m_controllers == null ? EMPTY_CONTROLLER_ARRAY : this.m_controllers.toArray(EMPTY_CONTROLLER_ARRAY));
    } finally {
      m_lock.readLock().unlock();
    }
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#getWorkspaces()
   */
  @Override
  public String[] getWorkspaces() throws IOException, ServerErrorException {
    // Same pattern again; outside DIRECT mode the workspace list is filled only when update()
    // polls WORKSPACE_LIST_CHANGE.
    if (m_virtualServer) {
      return EMPTY_STRING_ARRAY;
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    if (m_accessMode == SDK.AccessMode.DIRECT) {
      try {
        this.m_lock.writeLock().lock();
        this.doUpdateWorkspaceList();
      } catch (IOException e) {
        this.processIOException(e);
        throw e;
      } finally {
        m_lock.writeLock().unlock();
      }
    }
    m_lock.readLock().lock();
    try {
      return this.m_workspaces == null ? EMPTY_STRING_ARRAY : this.m_workspaces.toArray(EMPTY_STRING_ARRAY);
    } finally {
      m_lock.readLock().unlock();
    }
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#getRegisteredApplications()
   */
  @Override
  public Application[] getRegisteredApplications() throws IOException, ServerErrorException {
    // There is no virtual-server check here because doUpdateAppList gives a virtual server its
    // single application on first call. The keys of m_applications are returned; each key maps to
    // itself.
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    if (m_accessMode == SDK.AccessMode.DIRECT) {
      try {
        this.m_lock.writeLock().lock();
        doUpdateAppList();
      } catch (IOException e) {
        this.processIOException(e);
        throw e;
      } finally {
        m_lock.writeLock().unlock();
      }
    }
    m_lock.readLock().lock();
    try {
      return (m_applications == null ? EMPTY_APPLICATION_ARRAY : this.m_applications.keySet().toArray(
          EMPTY_APPLICATION_ARRAY));
    } finally {
      m_lock.readLock().unlock();
    }
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#getProject(java.lang.String, java.lang.String)
   */
  @Override
  public Project getProject(String workspace, String name) throws EntityNotFoundException, IOException,
      ServerErrorException {
    // Delegates with options built by a fresh ProjectOptions builder with no settings changed.
    return getProject(workspace, name, new ProjectOptions.Builder().create());
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#getProject(java.lang.String, java.lang.String, com.sybase.esp.sdk.ProjectOptions)
   */
  @Override
  public Project getProject(String workspace, String name, ProjectOptions options) throws EntityNotFoundException,
      IOException, ServerErrorException {
    // Closed projects are pruned first so a closed one is never returned. The lookup key matches
    // on lower-cased workspace and name only, so "WS"/"Proj" finds the entry stored for
    // "ws"/"proj". A cached open project is returned as is; otherwise DIRECT mode loads the
    // application list if it is empty and builds a project from the server's entry, while other
    // modes can use only the list last stored by update().
    if (m_virtualServer) {
      throw new UnsupportedOperationException("Not valid for virtual server");
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    this.m_lock.writeLock().lock();
    // Keys are gathered first and removed afterward because removing from a HashMap while
    // iterating its entry set throws ConcurrentModificationException.
    List<Application> deadProjects = new Vector<Application>();
    for (Map.Entry<Application, ProjectImpl> entry : this.m_activeProjects.entrySet()) {
      if (entry.getValue().isClosed()) {
        // garbage collect closed projects
        deadProjects.add(entry.getKey());
      }
    }
    for (Application key : deadProjects) {
      this.m_activeProjects.remove(key);
    }
    deadProjects.clear();
    m_lock.writeLock().unlock();

    // The type passed here takes no part in equals or hashCode, so it does not narrow the match.
    Application projectApp = new ApplicationImpl(workspace, name, Application.Type.ESP_PROJECT);
    this.m_lock.readLock().lock();
    try {
      if (m_activeProjects.containsKey(projectApp)) {
        return m_activeProjects.get(projectApp);
      }
    } finally {
      m_lock.readLock().unlock();
    }
    if (m_accessMode == SDK.AccessMode.DIRECT) {
      try {
        this.m_lock.writeLock().lock();
        // A missing or empty list is fetched once; a non-empty list is used as it stands, so a
        // project added on the server since the last fetch is reported as not found until the list
        // is refreshed, for example by getRegisteredApplications().
        if (m_applications == null || m_applications.size() == 0) {
          doUpdateAppList();
        }
        if (!m_applications.containsKey(projectApp)) {
          throw new EntityNotFoundException("The project " + workspace + "/" + name + " does not exist on the server.");
        }
        // The server's own entry supplies the real application type and becomes the map key; it
        // equals projectApp, so later lookups with a built key still find it.
        Application app = m_applications.get(projectApp);
        Project retval = new ProjectImpl(this, workspace, name, app.getType(), this.m_token, this.m_creds, options);
        m_activeProjects.put(app, (ProjectImpl) retval);
        return retval;
      } catch (IOException e) {
        this.processIOException(e);
        throw e;
      } finally {
        m_lock.writeLock().unlock();
      }
    } else {
      // can't really check cache validity
      this.m_lock.writeLock().lock();
      try {
        // Without a fetch the cached list decides; when update() has not yet stored applications
        // the map is null and the call ends in EntityNotFoundException. The project is built with
        // the key's fixed project type rather than the server's.
        if (m_applications != null && m_applications.containsKey(projectApp)) {
          Project retval = new ProjectImpl(this, workspace, name, projectApp.getType(), this.m_token, this.m_creds,
              options);
          m_activeProjects.put(projectApp, (ProjectImpl) retval);
          return retval;
        }
      } finally {
        m_lock.writeLock().unlock();
      }
    }
    throw new EntityNotFoundException("Requested project not on server");
  }

  /**
   * Valid only for a virtual server. The key has workspace "virtual" and name host:port; host "h1"
   * with port 9000 gives "h1:9000", the same key doUpdateAppList creates. The project is built
   * from host and port with the credentials and options, and no token.
   */
  public Project getProject(ProjectOptions options) throws IOException, EntityNotFoundException, ServerErrorException {
    if (!m_virtualServer) {
      throw new InternalErrorException("retrieving standalone project for non virtual server");
    }
    this.m_lock.writeLock().lock();
    List<Application> deadProjects = new Vector<Application>();
    for (Map.Entry<Application, ProjectImpl> entry : this.m_activeProjects.entrySet()) {
      if (entry.getValue().isClosed()) {
        // garbage collect closed projects
        deadProjects.add(entry.getKey());
      }
    }
    for (Application key : deadProjects) {
      this.m_activeProjects.remove(key);
    }
    deadProjects.clear();
    m_lock.writeLock().unlock();

    // virtual project case
    Application projectApp = new ApplicationImpl("virtual", m_singleProjectHost + ":" + m_singleProjectPort,
        Application.Type.ESP_SINGLE_PROJECT);
    // See if it already exists
    if (m_activeProjects.containsKey(projectApp)) {
      return m_activeProjects.get(projectApp);
    }
    // In DIRECT mode the one-entry map is created on first use. In other modes it exists only
    // after update() has run doUpdateAppList while connected, so before that the call ends in
    // EntityNotFoundException.
    if (m_accessMode == SDK.AccessMode.DIRECT) {
      try {
        this.m_lock.writeLock().lock();
        if (m_applications == null || m_applications.size() == 0) {
          doUpdateAppList();
        }
      } catch (IOException e) {
        this.processIOException(e);
        throw e;
      } finally {
        m_lock.writeLock().unlock();
      }
    }
    if (m_applications != null && m_applications.containsKey(projectApp)) {
      Project retval = new ProjectImpl(this, m_singleProjectHost, m_singleProjectPort, this.m_creds, options);
      m_activeProjects.put(projectApp, (ProjectImpl) retval);
      return retval;
    }
    throw new EntityNotFoundException("Requested project not on server");
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#getConnectionUri()
   */
  @Override
  public Uri getConnectionUri() {
    return this.m_uri;
  }

  /* (non-Java docs)
   * @see com.sybase.esp.sdk.Server#getOptions()
   */
  @Override
  public ServerOptions getOptions() {
    return this.m_options;
  }

  /* Internal implementation */

  void closeProject(Project project) {
    // no-op
  }

  /**
   * Supplies an empty set of server event types.
   */
  @Override
  EnumSet<ServerEvent.Type> getNewEnumSet() {
    return EnumSet.noneOf(ServerEvent.Type.class);
  }

  /**
   * The server offers no channel for selection, so getChannel() below returns null to match.
   */
  @Override
  public boolean isSelectable() {
    return false;
  }

  @Override
  public SelectableChannel getChannel() {
    return null;
  }

  /**
   * Starts OPENED with no token. CALLBACK mode takes both the updater and the dispatcher from the
   * options and registers for polled monitoring; SELECT mode registers the same way without a
   * dispatcher; DIRECT mode takes neither, so m_updater stays null. The casts require the options
   * to carry the implementation classes.
   */
  ServerImpl(Uri uri, Credentials creds, ServerOptions options) {
    this.m_uri = uri;
    m_virtualServer = false;
    m_singleProjectHost = null;
    m_singleProjectPort = -1;
    // These URLs are the only input doConnect passes to the gateway; an empty array makes
    // doConnect throw an IOException.
    m_initManagerURLSet = this.m_uri.getManagerUrls();
    this.m_creds = creds;
    m_state = new ServerState();
    m_state.state = State.OPENED_STATE;
    m_accessMode = options.getAccessMode();
    this.m_options = options;
    m_lock = new ReentrantReadWriteLock();
    // Cleared at construction and signalled by doClose.
    m_stopped.unsignal();

    if (this.m_options.getAccessMode() == SDK.AccessMode.CALLBACK) {
      m_updater = (GenericMultiUpdaterImpl) this.m_options.getUpdater();
      m_updater.getMonitor().registerForPolledMonitoring(this);
      m_dispatcher = (DispatcherImpl) this.m_options.getDispatcher();
    } else if (this.m_options.getAccessMode() == SDK.AccessMode.SELECT) {
      m_updater = (GenericMultiUpdaterImpl) this.m_options.getUpdater();
      m_updater.getMonitor().registerForPolledMonitoring(this);
    }
  }

  /**
   * m_initManagerURLSet is left null; doConnect returns before reading it because the server is
   * virtual.
   */
  ServerImpl(String host, int port, Credentials creds, ServerOptions options) {
    this.m_uri = new Uri.Builder(Uri.UriType.SERVER).setManager("esp_virtual_server", 0).create();
    m_virtualServer = true;
    m_singleProjectHost = host;
    m_singleProjectPort = port;
    this.m_creds = creds;
    m_state = new ServerState();
    m_state.state = State.OPENED_STATE;
    m_accessMode = options.getAccessMode();
    this.m_options = options;
    m_lock = new ReentrantReadWriteLock();
    m_stopped.unsignal();

    if (this.m_options.getAccessMode() == SDK.AccessMode.CALLBACK) {
      m_updater = (GenericMultiUpdaterImpl) this.m_options.getUpdater();
      m_updater.getMonitor().registerForPolledMonitoring(this);
      m_dispatcher = (DispatcherImpl) this.m_options.getDispatcher();
    } else if (this.m_options.getAccessMode() == SDK.AccessMode.SELECT) {
      m_updater = (GenericMultiUpdaterImpl) this.m_options.getUpdater();
      m_updater.getMonitor().registerForPolledMonitoring(this);
    }
  }

  /**
   * Probes the session by listing controllers into a throwaway vector; success means the token
   * still answers, and the IOException or ServerErrorException it may throw is what update()
   * reacts to.
   */
  void checkConnection() throws ServerErrorException, IOException {
    Vector<String> retval = new Vector<String>();
    ServerGateway.INSTANCE.getControllers(m_token, retval);
    // the data is ignored; only errors are reported
  }

  /**
   * In DIRECT mode the connection is always dropped and no event is fired. In other modes, with
   * retries left, the server is marked STALE and a STALE event fired, leaving update() to
   * reconnect on later polls; with none left it disconnects and fires DISCONNECTED. With
   * connectionRetries set to 0 the first failure disconnects. Every caller shown holds the write
   * lock when calling it.
   */
  void processIOException(IOException e) {
    if (m_accessMode == SDK.AccessMode.DIRECT) {
      doDisconnect();
    } else {
      if (this.m_retriesRemaining > 0) {
        doStale();
        this.informDistributionOfUpdate(new ServerEvent(this, ServerEvent.Type.STALE));
      } else {
        doDisconnect();
        this.informDistributionOfUpdate(new ServerEvent(this, ServerEvent.Type.DISCONNECTED));
      }
    }
    return;
  }

  /**
   * Reports a buffer size of zero.
   */
  @Override
  int getBufferSize() {
    return 0;
  }

  @Override
  public boolean update() {
    Command cmd = null;
    m_lock.writeLock().lock();
    try {
    while ((cmd = this.m_commands.poll()) != null) {
      switch (cmd) {
        case CONNECT_CMD:
          // Runs for any state below CONNECTED; a repeated CONNECT for a server already connected
          // or stale is ignored.
          if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
            try {
              this.doConnect();
            } catch (IOException e) {
              // Each kind of failure is reported as an ERROR event naming CONNECTED as the failed
              // operation, and continue skips the state change so the server keeps its previous
              // state.
              ServerEvent event = new ServerEvent(this, ServerEvent.Type.ERROR);
              event.m_error = new SdkEventError<ServerEvent.Type>("Connection error", e, ServerEvent.Type.CONNECTED);
              this.informDistributionOfUpdate(event);
              continue;
            } catch (LoginException e) {
              ServerEvent event = new ServerEvent(this, ServerEvent.Type.ERROR);
              event.m_error = new SdkEventError<ServerEvent.Type>("Authentication error", e,
                  ServerEvent.Type.CONNECTED);
              this.informDistributionOfUpdate(event);
              continue;
            } catch (Exception e) {
              ServerEvent event = new ServerEvent(this, ServerEvent.Type.ERROR);
              event.m_error = new SdkEventError<ServerEvent.Type>("Unexpected exception", e,
                  ServerEvent.Type.CONNECTED);
              this.informDistributionOfUpdate(event);
              continue;
            }
            // doConnect sets CONNECTED itself for a real server; setting it here also covers a
            // virtual server, whose doConnect returns without changing the state.
            this.m_state.state = State.CONNECTED_STATE;
            this.informDistributionOfUpdate(new ServerEvent(this, ServerEvent.Type.CONNECTED));
          }
          break;
        case DISCONNECT_CMD:
          if (m_state.state.compareTo(State.CONNECTED_STATE) >= 0) {
            this.doDisconnect();
            this.informDistributionOfUpdate(new ServerEvent(this, ServerEvent.Type.DISCONNECTED));
          }
          break;
        case CLOSE_CMD:
          // CLOSE first disconnects, which sets OPENED, so the OPENED check below also runs and
          // closes. A STALE server is disconnected and closed the same way.
          if (m_state.state.compareTo(State.CONNECTED_STATE) >= 0) {
            this.doDisconnect();
            this.informDistributionOfUpdate(new ServerEvent(this, ServerEvent.Type.DISCONNECTED));
          }
          if (m_state.state == State.OPENED_STATE) {
            try {
              this.doClose();
            } catch (IOException e) {
              // ignore
            }
            this.informDistributionOfUpdate(new ServerEvent(this, ServerEvent.Type.CLOSED));
          }
          // Returning inside the loop still releases the lock through the finally block.
          return false;
      }
    }
    // Interest types are handled in EnumSet order, the declaration order of ServerEvent.Type.
    if (m_state.state == State.CONNECTED_STATE) {
      for (ServerEvent.Type type : m_interestSet) {
        switch (type) {
          case DISCONNECTED:
          case STALE:
            if (m_virtualServer) {
              // no connection state, so neither state can be triggered
              break;
            }
            // The same probe serves DISCONNECTED and STALE, so with both subscribed it runs twice
            // per poll.
            try {
              this.checkConnection();
            } catch (IOException e) {
              this.processIOException(e);
              // After an I/O failure the rest of the interest set is skipped for this poll, since
              // processIOException has just reset the state and the caches.
              return true;
            } catch (ServerErrorException e) {
              ServerEvent event = new ServerEvent(this, ServerEvent.Type.ERROR);
              // A server-side error leaves the connection state alone and is reported as ERROR
              // with no failed operation.
              event.m_error = new SdkEventError<ServerEvent.Type>("Server error", e, null);
              this.informDistributionOfUpdate(event);
            }
            break;
          case APPLICATION_LIST_CHANGE:
            try {
              // The first refresh after connecting always reports a change, because the map was
              // null and is created fresh.
              if (this.doUpdateAppList()) {
                this.informDistributionOfUpdate(new ServerEvent(this, ServerEvent.Type.APPLICATION_LIST_CHANGE));
              }
            } catch (IOException e) {
              this.processIOException(e);
              return true;
            } catch (ServerErrorException e) {
              ServerEvent event = new ServerEvent(this, ServerEvent.Type.ERROR);
              event.m_error = new SdkEventError<ServerEvent.Type>("Server error", e,
                  ServerEvent.Type.APPLICATION_LIST_CHANGE);
              this.informDistributionOfUpdate(event);
            }
            break;
          case MANAGER_LIST_CHANGE:
            try {
              // doUpdateManagerList may also add new manager URLs to the session before the event
              // fires.
              if (this.doUpdateManagerList()) {
                this.informDistributionOfUpdate(new ServerEvent(this, ServerEvent.Type.MANAGER_LIST_CHANGE));
              }
            } catch (IOException e) {
              this.processIOException(e);
              return true;
            } catch (ServerErrorException e) {
              ServerEvent event = new ServerEvent(this, ServerEvent.Type.ERROR);
              event.m_error = new SdkEventError<ServerEvent.Type>("Server error", e,
                  ServerEvent.Type.MANAGER_LIST_CHANGE);
              this.informDistributionOfUpdate(event);
            }
            break;
          case CONTROLLER_LIST_CHANGE:
            try {
              if (this.doUpdateControllerList()) {
                this.informDistributionOfUpdate(new ServerEvent(this, ServerEvent.Type.CONTROLLER_LIST_CHANGE));
              }
            } catch (IOException e) {
              this.processIOException(e);
              return true;
            } catch (ServerErrorException e) {
              ServerEvent event = new ServerEvent(this, ServerEvent.Type.ERROR);
              event.m_error = new SdkEventError<ServerEvent.Type>("Server error", e,
                  ServerEvent.Type.CONTROLLER_LIST_CHANGE);
              this.informDistributionOfUpdate(event);
            }
            break;
          case WORKSPACE_LIST_CHANGE:
            try {
              if (this.doUpdateWorkspaceList()) {
                this.informDistributionOfUpdate(new ServerEvent(this, ServerEvent.Type.WORKSPACE_LIST_CHANGE));
              }
            } catch (IOException e) {
              this.processIOException(e);
              return true;
            } catch (ServerErrorException e) {
              ServerEvent event = new ServerEvent(this, ServerEvent.Type.ERROR);
              event.m_error = new SdkEventError<ServerEvent.Type>("Server error", e,
                  ServerEvent.Type.WORKSPACE_LIST_CHANGE);
              this.informDistributionOfUpdate(event);
            }
            break;
          default:
            break;
        }
      }
    } else if (m_state.state == State.STALE_STATE) {
      // With connectionRetries of 2, a failed probe marks the server STALE with 2 left; a failed
      // reconnect on the next poll leaves 1, another leaves 0, and the poll after that disconnects
      // and fires DISCONNECTED. A successful doConnect reloads the count, and UPTODATE fires only
      // if subscribed; the emptied caches are fetched again on the following poll.
      if (this.m_retriesRemaining > 0) {
        try {
          this.doConnect();
        } catch (Exception e) {
          this.m_retriesRemaining--;
          return true;
        }
        if (this.m_interestSet.contains(ServerEvent.Type.UPTODATE)) {
          this.informDistributionOfUpdate(new ServerEvent(this, ServerEvent.Type.UPTODATE));
        }
      } else {
        this.doDisconnect();
        this.informDistributionOfUpdate(new ServerEvent(this, ServerEvent.Type.DISCONNECTED));
      }
    }
    // otherwise, nothing to do
    return true;
    } finally {
      m_lock.writeLock().unlock();
    }
  }

  /* implementation */
  void doConnect() throws IOException, LoginException {
    // A virtual server has nothing to connect. The gateway receives all seed URLs and the
    // credentials and returns the session token; on success the state becomes CONNECTED and the
    // retry count is reloaded from the options, so one successful reconnect restores the full
    // count. On failure the exception propagates with the token and state unchanged.
    if (m_virtualServer) {
      // we are already "connected" since we are already a project
      return;
    }
    // A STALE server passes this check, which is how update() reconnects it.
    if (this.m_state.state == State.CONNECTED_STATE) {
      return;
    }
    if (this.m_initManagerURLSet.length == 0) {
      throw new IOException("No valid URLs specified");
    }
    // Will finally throw errors or succeed
    m_token = ServerGateway.INSTANCE.connect(m_initManagerURLSet, m_creds);
    m_state.state = State.CONNECTED_STATE;
    m_retriesRemaining = m_options.getConnectionRetries();
  }

  /**
   * Rebuilds the manager set from the gateway's display names and reports whether it changed. Each
   * name is parsed into a ManagerImpl that is equal by URL; removing it from the old set shows
   * whether it was known. Example: old {a,b}, server reports {b,c}: b is removed, c is new and its
   * URL is added to the session, a is left over, so the result is true and the set becomes {b,c}.
   */
  boolean doUpdateManagerList() throws IOException, ServerErrorException {
    if (m_virtualServer) {
      return false;
    }
    boolean changed = false;
    if (null == m_activeManagers) {
      m_activeManagers = new HashSet<Manager>();
      changed = true;
    }
    List<String> newManagerDisplayNames = new LinkedList<String>();
    ServerGateway.INSTANCE.getManagersDisplayNames(m_token, newManagerDisplayNames);
    // ManagerImpl constructor will throw exception if URL malformed
    List<Manager> newManagers = new Vector<Manager>();
    for (String name : newManagerDisplayNames) {
      // A name that does not form a URL throws MalformedURLException, an IOException, which
      // callers pass through processIOException.
      ManagerImpl newManager = new ManagerImpl(name);
      newManagers.add(newManager);
      if (!m_activeManagers.remove(newManager)) {
        // unknown manager: register its url with the connection
        ServerGateway.INSTANCE.addConnectionURL(m_token, newManager.getUrl());
        changed = true;
      }
    }
    if (!changed && m_activeManagers.size() > 0) {
      // leftover managers are no longer reported by the server
      changed = true;
    }
    // The old set is emptied and refilled, so the same Set object stays in place.
    m_activeManagers.clear();
    m_activeManagers.addAll(newManagers);
    newManagers.clear();
    return changed;
  }

  boolean doUpdateControllerList() throws IOException, ServerErrorException {
    if (m_virtualServer) {
      return false;
    }
    boolean changed = false;
    if (null == m_controllers) {
      m_controllers = new HashSet<Controller>();
      changed = true;
    }
    List<String> newDisplayNameControllers = new LinkedList<String>();
    ServerGateway.INSTANCE.getControllersDisplayNames(m_token, newDisplayNameControllers);

    List<Controller> newControllers = new Vector<Controller>();
    for (String name : newDisplayNameControllers) {
      ControllerImpl newController = new ControllerImpl(name);
      newControllers.add(newController);
      if (!m_controllers.remove(newController)) {
        changed = true;
      }
    }
    if (!changed && m_controllers.size() > 0) {
      // remove is clearing elements
      changed = true;
    }
    m_controllers.clear();
    m_controllers.addAll(newControllers);
    newControllers.clear();
    return changed;
  }

  /**
   * A virtual server's map is created once with its single "virtual"/host:port entry, and true is
   * returned only that time. Otherwise the gateway is asked with "*" for three filter arguments
   * and its results replace the map.
   */
  boolean doUpdateAppList() throws IOException, ServerErrorException {
    if (m_virtualServer) {
      if (null == m_applications) {
        m_applications = new HashMap<Application, Application>();
        Application app = new ApplicationImpl("virtual", m_singleProjectHost + ":" + m_singleProjectPort,
            Application.Type.ESP_SINGLE_PROJECT);
        m_applications.put(app, app);
        return true;
      } else {
        return false;
      }
    } else {
      boolean changed = false;
      if (null == m_applications) {
        m_applications = new HashMap<Application, Application>();
        changed = true;
      }
      List<Application> newApps = new ArrayList<Application>();
      ServerGateway.INSTANCE.getApplicationsAndParse(m_token, "*", "*", "*", null, newApps);
      // these are the "new" versions of the old applications that we knew about
      if (m_accessMode == SDK.AccessMode.DIRECT) {
        m_applications.clear();
        for (Application newApp : newApps) {
          m_applications.put(newApp, newApp);
        }
      } else {
        // check if for each new application, we already knew about it
        for (Application app : newApps) {
          Application pruned = m_applications.remove(app);
          if (null == pruned || !app.isSameState(pruned)) {
            // either we didn't have it or it was different
            changed = true;
          }
        }
        // unmatched old elements require changed
        if (m_applications.size() > 0) {
          changed = true;
        }
        // clear the apps we had prior
        m_applications.clear();
        for (Application newApp : newApps) {
          m_applications.put(newApp, newApp);
        }
      }
      newApps.clear();
      return changed;
    }
  }

  /**
   * Unlike the manager and controller diffs, the loop stops at the first unknown workspace since
   * the answer is already true; the set is rebuilt from the server list either way. Example: old
   * {a,b}, new {a,c}: a is removed, c is unknown, result true, set becomes {a,c}.
   */
  boolean doUpdateWorkspaceList() throws IOException, ServerErrorException {
    if (m_virtualServer) {
      return false;
    }
    boolean changed = false;
    if (null == m_workspaces) {
      m_workspaces = new HashSet<String>();
      changed = true;
    }
    List<String> newWorkspaces = new LinkedList<String>();
    ServerGateway.INSTANCE.getWorkspaces(m_token, newWorkspaces);
    for (String ws : newWorkspaces) {
      if (!m_workspaces.remove(ws)) {
        changed = true;
        break;
      }
    }
    if (!changed && m_workspaces.size() > 0) {
      // will clear current at m_workspace.clear()
      changed = true;
    }
    m_workspaces.clear();
    m_workspaces.addAll(newWorkspaces);
    // no stale entries in local list
    return changed;
  }

  /**
   * Gateway errors on disconnect are ignored. The token is reset to -1, the state returns to
   * OPENED, every cache is emptied and set to null so the next fetch reports a change, and each
   * active project is closed, with DIRECT mode waiting for each close. An interruption or I/O
   * error ends the loop early, and the project map is cleared regardless.
   */
  void doDisconnect() {
    if (m_virtualServer) {
      return;
    }
    try {
      ServerGateway.INSTANCE.disconnect(m_token);
    } catch (ServerErrorException e) {
      // ignore, since we're going away
    } catch (IOException e) {
      // ignore, since we're going away ...
    }
    m_token = -1;
    m_state.state = State.OPENED_STATE;
    if (null != m_activeManagers) {
      m_activeManagers.clear();
    }
    m_activeManagers = null;
    if (null != m_controllers) {
      m_controllers.clear();
    }
    m_controllers = null;
    if (null != m_workspaces) {
      m_workspaces.clear();
    }
    m_workspaces = null;
    if (null != m_applications) {
      m_applications.clear();
    }
    m_applications = null;
    m_serverController = null;
    try {
      for (ProjectImpl project : m_activeProjects.values()) {
        if (null == project) {
          continue;
        }
        project.close();
        if (this.m_options.getAccessMode() == SDK.AccessMode.DIRECT) {
          project.waitClose();
        }
      }
    } catch (InterruptedException e) {
      // ignore, we're going away
    } catch (IOException e) {
      // ignore
    }
    m_activeProjects.clear();
  }

  /**
   * Same teardown as doDisconnect but the state becomes STALE and active projects are left open
   * and in the map, so update() can reconnect while they remain.
   */
  void doStale() {
    if (m_virtualServer) {
      return;
    }
    try {
      ServerGateway.INSTANCE.disconnect(m_token);
    } catch (ServerErrorException e) {
      // ignore, since we're "stale"
    } catch (IOException e) {
      // ignore, since we're "stale"
    }
    m_token = -1;
    m_state.state = State.STALE_STATE;
    if (null != m_activeManagers) {
      m_activeManagers.clear();
    }
    m_activeManagers = null;
    if (null != m_controllers) {
      m_controllers.clear();
    }
    m_controllers = null;
    if (null != m_workspaces) {
      m_workspaces.clear();
    }
    m_workspaces = null;
    if (null != m_applications) {
      m_applications.clear();
    }
    m_applications = null;
    m_serverController = null;
  }

  /**
   * Marks CLOSED, stops monitoring and drops the updater, then signals m_stopped. It does not
   * disconnect, so callers disconnect first.
   */
  void doClose() throws IOException {
    this.m_state.state = State.CLOSED_STATE;
    if (null != m_updater) {
      m_updater.getMonitor().stopMonitoring(this);
      m_updater = null;
    }
    m_stopped.signal();
  }

  // data services
  @Override
  public DataService[] getDataServices(DataServiceFilter filter) throws IOException, ServerErrorException {
    // Only DIRECT mode queries the gateway; in other modes the list stays empty and an empty array
    // is returned. Results are keyed by "workspace.name" in a TreeMap, so the array is sorted by
    // that key and a later entry with the same key replaces an earlier one; a null workspace gives
    // the key ".name".
    if (m_virtualServer) {
      return EMPTY_DATASERVICE_ARRAY;
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    List<Map<String, Object>> dataServiceMaps = new LinkedList<Map<String, Object>>();
    if (m_accessMode == SDK.AccessMode.DIRECT) {
      ServerGateway.INSTANCE.getDataServices(m_token, toXmlRpc(filter), dataServiceMaps);
    }
    if (dataServiceMaps.size() > 0) {
      Map<String, DataService> map = new TreeMap<String, DataService>();
      for (Map<String, Object> dataserviceMap : dataServiceMaps) {
        DataServiceImpl dataService = DataServiceImpl.fromXmlRpc(dataserviceMap);
        map.put((dataService.getWorkspace() == null ? "" : dataService.getWorkspace()) + '.' + dataService.getName(),
            dataService);
      }
      return map.values().toArray(EMPTY_DATASERVICE_ARRAY);
    }
    return EMPTY_DATASERVICE_ARRAY;
  }

  // permissions
  @Override
  public UserPermission[] getPermissionsForUser(String username) throws IOException, ServerErrorException,
      LoginException {
    // Filters policies by the given user as grantee of type "user"; outside DIRECT mode nothing is
    // fetched and an empty array is returned.
    if (m_virtualServer) {
      return EMPTY_USER_PERMISSION_ARRAY;
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    List<Map<String, Object>> policyMaps = new LinkedList<Map<String, Object>>();
    if (m_accessMode == SDK.AccessMode.DIRECT) {
      Map<String, Object> filter = new HashMap<String, Object>();
      filter.put("policy-grantee", username);
      filter.put("policy-grantee-type", "user");
      ServerGateway.INSTANCE.getPolicies(m_token, filter, policyMaps);
    }
    if (policyMaps.size() > 0) {
      // now build permissions from those
      List<UserPermission> userPermissions = new LinkedList<UserPermission>();
      for (Map<String, Object> policyMap : policyMaps) {
        Permission p = new Permission();
        p.setPrivilege((String) policyMap.get("policy-privilege"));
        p.setPrivilegeType((String) policyMap.get("policy-privilege-type"));
        p.setResource((String) policyMap.get("policy-resource"));
        p.setResourceType((String) policyMap.get("policy-resource-type"));
        UserPermission up = new UserPermission();
        up.setPermission(p);
        up.setFromRole((String) policyMap.get("policy-role"));
        up.setGrantor((String) policyMap.get("policy-grantor"));
        // Boolean.valueOf gives true only for "true" in any letter case; null or any other text
        // gives false.
        up.setGrantOption(Boolean.valueOf((String) policyMap.get("policy-grant-option")));
        userPermissions.add(up);
      }
      return userPermissions.toArray(EMPTY_USER_PERMISSION_ARRAY);
    }
    return EMPTY_USER_PERMISSION_ARRAY;
  }

  @Override
  public RolePermission[] getPermissionsForRole(String role) throws IOException, ServerErrorException, LoginException {
    // Same as getPermissionsForUser with grantee type "role"; each policy becomes a RolePermission
    // carrying its role, without grantor or grant option.
    if (m_virtualServer) {
      return EMPTY_ROLE_PERMISSION_ARRAY;
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    List<Map<String, Object>> policyMaps = new LinkedList<Map<String, Object>>();
    if (m_accessMode == SDK.AccessMode.DIRECT) {
      Map<String, Object> filter = new HashMap<String, Object>();
      filter.put("policy-grantee", role);
      filter.put("policy-grantee-type", "role");
      ServerGateway.INSTANCE.getPolicies(m_token, filter, policyMaps);
    }
    if (policyMaps.size() > 0) {
      // now build permissions from those
      List<RolePermission> rolePermissions = new LinkedList<RolePermission>();
      for (Map<String, Object> policyMap : policyMaps) {
        Permission p = new Permission();
        p.setPrivilege((String) policyMap.get("policy-privilege"));
        p.setPrivilegeType((String) policyMap.get("policy-privilege-type"));
        p.setResource((String) policyMap.get("policy-resource"));
        p.setResourceType((String) policyMap.get("policy-resource-type"));
        RolePermission rp = new RolePermission();
        rp.setPermission(p);
        rp.setRole((String) policyMap.get("policy-role"));
        rolePermissions.add(rp);
      }
      return rolePermissions.toArray(EMPTY_ROLE_PERMISSION_ARRAY);
    }
    return EMPTY_ROLE_PERMISSION_ARRAY;
  }

  // Policy user/role
  @Override
  public String[] getRoles() throws IOException, ServerErrorException, LoginException {
    return getRoles(null);
  }

  @Override
  public String[] getRoles(String user) throws IOException, ServerErrorException, LoginException {
    // Outside DIRECT mode nothing is fetched and an empty array is returned; otherwise the
    // gateway's list is copied into an array.
    if (m_virtualServer) {
      return EMPTY_STRING_ARRAY;
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    List<String> roleList = new LinkedList<String>();
    if (m_accessMode == SDK.AccessMode.DIRECT) {
      ServerGateway.INSTANCE.getRoles(m_token, user, roleList);
    }
    if (roleList.size() > 0) {
      return roleList.toArray(EMPTY_STRING_ARRAY);
    }
    return EMPTY_STRING_ARRAY;
  }

  @Override
  public String[] getUsers() throws IOException, ServerErrorException, LoginException {
    // Same shape as getRoles: the gateway fills the list only in DIRECT mode.
    if (m_virtualServer) {
      return EMPTY_STRING_ARRAY;
    }
    if (m_state.state.compareTo(State.CONNECTED_STATE) < 0) {
      throw new IllegalStateException("Server not connected");
    }
    List<String> userList = new LinkedList<String>();
    if (m_accessMode == SDK.AccessMode.DIRECT) {
      ServerGateway.INSTANCE.getUsers(m_token, userList);
    }
    if (userList.size() > 0) {
      return userList.toArray(EMPTY_STRING_ARRAY);
    }

    return EMPTY_STRING_ARRAY;
  }

  // For policy filter data service

  private Map<String, Object> toXmlRpc(DataServiceFilter filter) {
    // Builds the parameter map sent with a data service query; a null filter gives an empty map.
    // Name and workspace are added only when set.
    Map<String, Object> params = new HashMap<String, Object>();
    if (filter != null) {
      // The mask flag is inverted into an unmask flag: getMaskProtected() true sends "false".
      // Booleans travel as lower-case strings.
      params.put("dataservice-unmask-protected", Boolean.toString(!filter.getMaskProtected()).toLowerCase());
      params.put("dataservice-list-only", Boolean.toString(filter.getListOnly()).toLowerCase());
      if (filter.getName() != null) {
        params.put("dataservice-name", filter.getName());
      }
      if (filter.getWorkspace() != null) {
        params.put("workspace-name", filter.getWorkspace());
      }
      // gather attributes
      Map<String, String> andAttrs = new HashMap<String, String>();
      Map<String, String> orAttrs = new HashMap<String, String>();
      // Attributes are split by type into AND and OR maps; any other type is dropped, and each map
      // is added only when non-empty.
      for (String k : filter.attributeKeySet()) {
        DataServiceFilter.Attribute attr = filter.getAttribute(k);
        switch (attr.getType()) {
          case AND:
            andAttrs.put(attr.getName(), attr.getValue());
            break;
          case OR:
            orAttrs.put(attr.getName(), attr.getValue());
            break;
          default:
            break;
        }
      }
      if (andAttrs.size() > 0) {
        params.put("dataservice-and-attributes", andAttrs);
      }
      if (orAttrs.size() > 0) {
        params.put("dataservice-or-attributes", orAttrs);
      }
    }
    return params;
  }

  /* members */
  final Uri m_uri;
  final Credentials m_creds;
  final ServerOptions m_options;
  /**
   * Written by the do* methods and update() under the write lock, but read by the getters'
   * precondition checks without it.
   */
  ServerState m_state = null;
  /**
   * Gateway session token; -1 whenever there is no session.
   */
  int m_token = -1;
  /**
   * Reconnect attempts left while STALE; reloaded from the options by each successful doConnect
   * and decremented by each failed reconnect in update().
   */
  int m_retriesRemaining = 0;
  final ReadWriteLock m_lock;
  /**
   * Decides between the single-project behaviour and the managed-server behaviour throughout.
   */
  final boolean m_virtualServer;
  /**
   * Set only for a virtual server, with m_singleProjectPort; null and -1 otherwise. Together they
   * form the host:port name of its one application.
   */
  final String m_singleProjectHost;
  final int m_singleProjectPort;
  /**
   * Open projects keyed by application; closed ones are pruned by the next getProject, and
   * doDisconnect closes and removes all of them.
   */
  final Map<Application, ProjectImpl> m_activeProjects = new HashMap<Application, ProjectImpl>();
  /**
   * Commands are added and drained while the write lock is held.
   */
  final Queue<Command> m_commands = new ConcurrentLinkedQueue<Command>();
  URL[] m_initManagerURLSet = null;
  /**
   * These caches are null until first fetched after connecting and go back to null on disconnect
   * or stale, which makes the first refresh report a change.
   */
  Set<Manager> m_activeManagers = null;
  Set<Controller> m_controllers = null;
  Set<String> m_workspaces = null;
  /**
   * Maps each application to itself so the server's copy, with its real type and instances, can be
   * fetched by a built key that matches on workspace and name.
   */
  Map<Application, Application> m_applications = null;
  ServerControllerImpl m_serverController = null;

  private static final Project[] EMPTY_PROJECT_ARRAY = new Project[0];
  /**
   * Zero-length arrays passed to toArray, which then sizes a new array to fit, and returned
   * directly when there is nothing to report.
   */
  private static final Application[] EMPTY_APPLICATION_ARRAY = new Application[0];
  private static final Manager[] EMPTY_MANAGER_ARRAY = new Manager[0];
  private static final Controller[] EMPTY_CONTROLLER_ARRAY = new Controller[0];
  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  private static final DataService[] EMPTY_DATASERVICE_ARRAY = new DataService[0];
  private static final RolePermission[] EMPTY_ROLE_PERMISSION_ARRAY = new RolePermission[0];
  private static final UserPermission[] EMPTY_USER_PERMISSION_ARRAY = new UserPermission[0];

  /* end members */

  /* internal classes */

  public static final class DataServiceImpl extends DataService {

    public DataServiceImpl(String name) {
      super(name);
    }

    public DataServiceImpl(String workspace, String name) {
      super(workspace, name);
    }

    public void setVersion(Version version) {
      super.setVersion(version);
    }

    /**
     * Builds a data service from one gateway result map; version, attributes and properties are
     * each read only when present. For a property the unmasked flag counts only when the property
     * is protected, both flags being the string "true". A default value is added only when it
     * converts; node, OS name, OS family and OS type values are added for every entry, even when
     * the value converts to null.
     */
    public static DataServiceImpl fromXmlRpc(Map<String, Object> xmlRpcMap) {
      String name = (String) xmlRpcMap.get("dataservice-name");
      String workspace = (String) xmlRpcMap.get("workspace-name");
      DataServiceImpl retval = new DataServiceImpl(workspace, name);
      Map<String, Object> versionMap = (Map<String, Object>) xmlRpcMap.get("dataservice-version");
      if (versionMap != null) {
        String instance = (String) versionMap.get("instance");
        // The revision is cast to Integer and unboxed into the int parameter of Version.
        Integer revisionNo = (Integer) versionMap.get("revision");
        retval.setVersion(retval.new Version(instance, revisionNo));
      }
      Map<String, String> attrsMap = (Map<String, String>) xmlRpcMap.get("dataservice-attributes");
      if (attrsMap != null) {
        for (Map.Entry<String, String> entry : attrsMap.entrySet()) {
          retval.addAttribute(retval.new Attribute(entry.getKey(), entry.getValue()));
        }
      }
      Map<String, Map<String, Object>> propsMap = (Map<String, Map<String, Object>>) xmlRpcMap
          .get("dataservice-properties");
      if (propsMap != null) {
        for (Map.Entry<String, Map<String, Object>> entry : propsMap.entrySet()) {
          Property property = retval.new Property(entry.getKey());
          Map<String, Object> entryMap = entry.getValue();
          boolean unmasked = false;
          if ("true".equals(entryMap.get("protected"))) {
            property.setProtected(true);
            if ("true".equals(entryMap.get("unmasked"))) {
              unmasked = true;
            }
          }
          Property.ValueObject value = getValue(property, unmasked, entryMap.get("default-value"));
          if (value != null) {
            property.addValue(property.new DefaultValue(value));
          }
          Map<String, Object> nodevalueMap = (Map<String, Object>) entryMap.get("node-values");
          if (nodevalueMap != null) {
            for (Map.Entry<String, Object> nvEntry : nodevalueMap.entrySet()) {
              value = getValue(property, unmasked, nvEntry.getValue());
              property.addValue(property.new NodeValue(nvEntry.getKey(), value));
            }
          }
          Map<String, Object> osnamevalueMap = (Map<String, Object>) entryMap.get("os-name-values");
          if (osnamevalueMap != null) {
            for (Map.Entry<String, Object> nvEntry : osnamevalueMap.entrySet()) {
              value = getValue(property, unmasked, nvEntry.getValue());
              property.addValue(property.new OsNameValue(nvEntry.getKey(), value));
            }
          }
          Map<String, Object> osfamilyvalueMap = (Map<String, Object>) entryMap.get("os-family-values");
          if (osfamilyvalueMap != null) {
            for (Map.Entry<String, Object> nvEntry : osfamilyvalueMap.entrySet()) {
              value = getValue(property, unmasked, nvEntry.getValue());
              property.addValue(property.new OsFamilyValue(nvEntry.getKey(), value));
            }
          }
          Map<String, Object> ostypevalueMap = (Map<String, Object>) entryMap.get("os-type-values");
          if (ostypevalueMap != null) {
            for (Map.Entry<String, Object> nvEntry : ostypevalueMap.entrySet()) {
              value = getValue(property, unmasked, nvEntry.getValue());
              property.addValue(property.new OsTypeValue(nvEntry.getKey(), value));
            }
          }
          retval.addProperty(property);
        }
      }
      return retval;
    }

    /**
     * Converts a raw value by its runtime type: a String or byte[] is wrapped directly, an
     * Object[] must hold only strings and becomes a list, and null or any other type gives null.
     * Example: {"a","b"} gives a two-string list; {"a", 1} throws IllegalArgumentException.
     */
    private static Property.ValueObject getValue(Property property, boolean unmasked, Object value) {
      Property.ValueObject val = null;
      if (value != null) {
        if (value instanceof String) {
          val = property.new ValueObject((String) value, unmasked);
        } else if (value instanceof byte[]) {
          val = property.new ValueObject((byte[]) value, unmasked);
        } else if (value instanceof Object[]) {
          Object[] array = (Object[]) value;
          List<String> strings = new LinkedList<String>();
          for (Object obj : array) {
            if (!(obj instanceof String)) {
              throw new IllegalArgumentException("List item not a string");
            }
            strings.add((String) obj);
          }
          val = property.new ValueObject(strings, unmasked);
        }
      }
      return val;
    }

    /**
     * Subclassed here so fromXmlRpc can create versions through retval.new Version.
     */
    public class Version extends Server.DataService.Version {

      public Version(String instance, int revision) {
        super(instance, revision);
      }
    }
  }

  /**
   * Identity is workspace plus name, both lower-cased, so type and instances take no part in
   * equals or hashCode; isSameState compares the instances.
   */
  public static final class ApplicationImpl implements Application {
    public ApplicationImpl(Map<String, Object> applicationMap) {
      m_workspace = ((String) applicationMap.get("workspace-name")).toLowerCase();
      m_name = ((String) applicationMap.get("application-name")).toLowerCase();
      m_type = Application.Type.parseString((String) applicationMap.get("application-type"));
      m_instanceCount = (Integer) applicationMap.get("application-instance-count");
      // && binds tighter than ||, so a missing instance list alone is enough to treat the
      // top-level map as the one instance; a project with one instance is handled the same way
      // even when a list is present.
      if ((m_type == Type.ESP_PROJECT) && (m_instanceCount == 1)
          || applicationMap.get("application-instance-list") == null) {
        // convert to a list
        InstanceImpl inst = new InstanceImpl(applicationMap);
        m_instances.add(inst);
      } else {
        // Each element of the list is cast to a map without a check.
        Object[] instanceObjects = (Object[]) applicationMap.get("application-instance-list");
        for (Object instanceObject : instanceObjects) {
          InstanceImpl inst = new InstanceImpl((Map<String, Object>) instanceObject);
          m_instances.add(inst);
        }
      }
    }

    /**
     * Builds a lookup key with no instances and an instance count of 0.
     */
    public ApplicationImpl(String workspace, String name, Type type) {
      this.m_workspace = workspace.toLowerCase();
      this.m_name = name.toLowerCase();
      this.m_type = type;
      this.m_instanceCount = 0;
    }

    /**
     * Returns workspace
     * 
     * @return String
     */
    @Override
    public String getWorkspace() {
      return m_workspace;
    }

    /**
     * Returns name
     * 
     * @return String
     */
    @Override
    public String getName() {
      return m_name;
    }

    @Override
    @Deprecated
    public Type getType() {
      return m_type;
    }

    @Override
    public String getTypeName() {
      return m_type.string();
    }

    @Override
    public int getInstanceCount() {
      return m_instanceCount;
    }

    @Override
    public Instance[] getInstances() {
      return m_instances.toArray(EMPTY_INSTANCE_ARRAY);
    }

    @Override
    public boolean isSameState(Application app) {
      // compares the instances pairwise, in order
      if (m_instanceCount != app.getInstanceCount()) {
        return false;
      }
      for (int i = 0; i < m_instanceCount; i++) {
        if (!m_instances.get(i).equals(app.getInstances()[i])) {
          return false;
        }
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Uses the same two fields as equals, which keeps hash map lookups with built keys
      // consistent.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((m_name == null) ? 0 : m_name.hashCode());
      result = prime * result + ((m_workspace == null) ? 0 : m_workspace.hashCode());
      return result;
    }

    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("application [workspace=" + this.m_workspace) //
          .append(", name=" + this.m_name) //
          .append(", type=" + this.m_type.string()) //
          .append(", instance-count=" + this.m_instanceCount) //
          .append("]");
      for (int i = 0; i < m_instances.size(); i++) {
        buf.append("\n    ").append(m_instances.get(i).toString());
      }
      return buf.toString();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      // The exact-class check means only ApplicationImpl objects can equal one another.
      if (getClass() != obj.getClass()) {
        return false;
      }
      ApplicationImpl other = (ApplicationImpl) obj;
      if (m_name == null) {
        if (other.m_name != null) {
          return false;
        }
      } else if (!m_name.equals(other.m_name)) {
        return false;
      }
      if (m_workspace == null) {
        if (other.m_workspace != null) {
          return false;
        }
      } else if (!m_workspace.equals(other.m_workspace)) {
        return false;
      }
      return true;
    }

    /* members */
    final String m_workspace;
    final String m_name;
    final Type m_type;
    final int m_instanceCount;

    static final Instance[] EMPTY_INSTANCE_ARRAY = new Instance[0];

    List<Instance> m_instances = new ArrayList<Instance>();

    /* end members */

    final static class InstanceImpl implements Instance {
      /* members */
      String m_name = "<none>";
      String m_controller = "<none>";
      AffinityStrength m_affinityStrength;
      List<Application.Affinity> m_affinities = new Vector<Application.Affinity>();
      Status m_currentStatus;
      Status m_requestedStatus;
      int m_failoverInterval;
      int m_failuresPerInterval;

      private static final Affinity[] EMPTY_AFFINITIES_ARRAY = new Affinity[0];

      /* end members */

      InstanceImpl(Map<String, Object> instanceMap) {
        if (instanceMap.get("application-instance-name") != null) {
          m_name = (String) instanceMap.get("application-instance-name");
        }
        if (instanceMap.get("controller-name") != null) {
          m_controller = (String) instanceMap.get("controller-name");
        }
        if (instanceMap.get("controller-affinity-strength") != null) {
          m_affinityStrength = AffinityStrength.parseString((String) instanceMap.get("controller-affinity-strength"));
        }
        if (instanceMap.get("current-status") != null) {
          m_currentStatus = Status.parseString((String) instanceMap.get("current-status"));
        }
        if (instanceMap.get("requested-status") != null) {
          m_requestedStatus = Status.parseString((String) instanceMap.get("requested-status"));
        }
        if (instanceMap.get("failover-failures-interval") != null) {
          m_failoverInterval = Integer.parseInt((String) instanceMap.get("failover-failures-interval"));
        }
        if (instanceMap.get("failover-failures-per-interval") != null) {
          m_failuresPerInterval = Integer.parseInt((String) instanceMap.get("failover-failures-per-interval"));
        }
        if (instanceMap.get("affinity-list") != null) {
          Object[] affinityArray = (Object[]) instanceMap.get("affinity-list");
          for (Object affinityObject : affinityArray) {
            AffinityImpl inst = new AffinityImpl((Map<String, Object>) affinityObject);
            m_affinities.add(inst);
          }
        }
      }

      @Override
      public String getName() {
        return m_name;
      }

      @Override
      public String getControllerName() {
        return m_controller;
      }

      @Override
      public Status getCurrentStatus() {
        return m_currentStatus;
      }

      @Override
      public Status getRequestedStatus() {
        return m_requestedStatus;
      }

      @Override
      public boolean isFailoverEnabled() {
        // Failover counts as enabled whenever failures-per-interval is positive; the interval is
        // not consulted.
        return m_failuresPerInterval > 0;
      }

      @Override
      public int getFailoverInterval() {
        return m_failoverInterval;
      }

      @Override
      public int getFailuresPerInterval() {
        return m_failuresPerInterval;
      }

      @Override
      public Affinity[] getAffinities() {
        return m_affinities.toArray(EMPTY_AFFINITIES_ARRAY);
      }

      @Override
      @Deprecated
      public boolean isSslEnabled() {
        return false;
      }

      @Override
      public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("- " + m_name) //
            .append(" [controller=" + m_controller) //
            .append(", current-status=" + m_currentStatus.status()) //
            .append(", requested-status=" + m_requestedStatus.status()) //
            .append(", failover-interval=" + m_failoverInterval) //
            .append(", failures-per-interval=" + m_failuresPerInterval) //
            .append("]");
        for (Affinity aff : m_affinities) {
          buf.append("\n  ").append(aff.toString());
        }
        return buf.toString();
      }

      /**
       * Hash and equals cover every field except the affinity list, so two instances that differ
       * only in affinities are equal and isSameState reports no change for them.
       */
      @Override
      public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_affinityStrength == null) ? 0 : m_affinityStrength.hashCode());
        result = prime * result + ((m_controller == null) ? 0 : m_controller.hashCode());
        result = prime * result + ((m_currentStatus == null) ? 0 : m_currentStatus.hashCode());
        result = prime * result + m_failoverInterval;
        result = prime * result + m_failuresPerInterval;
        result = prime * result + ((m_name == null) ? 0 : m_name.hashCode());
        result = prime * result + ((m_requestedStatus == null) ? 0 : m_requestedStatus.hashCode());
        return result;
      }

      @Override
      public boolean equals(Object obj) {
        if (this == obj) {
          return true;
        }
        if (obj == null) {
          return false;
        }
        if (getClass() != obj.getClass()) {
          return false;
        }
        InstanceImpl other = (InstanceImpl) obj;
        if (m_affinityStrength != other.m_affinityStrength) {
          return false;
        }
        if (m_controller == null) {
          if (other.m_controller != null) {
            return false;
          }
        } else if (!m_controller.equals(other.m_controller)) {
          return false;
        }
        if (m_currentStatus != other.m_currentStatus) {
          return false;
        }
        if (m_failoverInterval != other.m_failoverInterval) {
          return false;
        }
        if (m_failuresPerInterval != other.m_failuresPerInterval) {
          return false;
        }
        if (m_name == null) {
          if (other.m_name != null) {
            return false;
          }
        } else if (!m_name.equals(other.m_name)) {
          return false;
        }
        if (m_requestedStatus != other.m_requestedStatus) {
          return false;
        }
        return true;
      }
    }

    final static class AffinityImpl implements Affinity {
      /* members */
      AffinityStrength m_strength;
      AffinityCharge m_charge;
      AffinityType m_type;
      String m_subject;

      /* end members */

      AffinityImpl(Map<String, Object> affinityMap) {
        // All four keys are optional; absent ones stay null.
        if (affinityMap.get("affinity-strength") != null) {
          m_strength = AffinityStrength.parseString((String) affinityMap.get("affinity-strength"));
        }
        if (affinityMap.get("affinity-type") != null) {
          m_type = AffinityType.parseString((String) affinityMap.get("affinity-type"));
        }
        if (affinityMap.get("affinity-charge") != null) {
          m_charge = AffinityCharge.parseString((String) affinityMap.get("affinity-charge"));
        }
        if (affinityMap.get("affinity-subject") != null) {
          m_subject = (String) affinityMap.get("affinity-subject");
        }
      }

      @Override
      public AffinityType getType() {
        return m_type;
      }

      @Override
      public AffinityCharge getCharge() {
        return m_charge;
      }

      @Override
      public AffinityStrength getStrength() {
        return m_strength;
      }

      @Override
      public String getSubject() {
        return m_subject;
      }

      /**
       * Hash and equals cover all four fields, with the enum fields compared by identity.
       */
      @Override
      public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_charge == null) ? 0 : m_charge.hashCode());
        result = prime * result + ((m_strength == null) ? 0 : m_strength.hashCode());
        result = prime * result + ((m_subject == null) ? 0 : m_subject.hashCode());
        result = prime * result + ((m_type == null) ? 0 : m_type.hashCode());
        return result;
      }

      @Override
      public boolean equals(Object obj) {
        if (this == obj) {
          return true;
        }
        if (obj == null) {
          return false;
        }
        if (getClass() != obj.getClass()) {
          return false;
        }
        AffinityImpl other = (AffinityImpl) obj;
        if (m_charge != other.m_charge) {
          return false;
        }
        if (m_strength != other.m_strength) {
          return false;
        }
        if (m_subject == null) {
          if (other.m_subject != null) {
            return false;
          }
        } else if (!m_subject.equals(other.m_subject)) {
          return false;
        }
        if (m_type != other.m_type) {
          return false;
        }
        return true;
      }

      @Override
      public String toString() {
        return "   -  affinity [strength=" + m_strength //
            + ", charge=" + m_charge //
            + ", type=" + m_type //
            + ", subject=" + m_subject //
            + "]";
      }
    }
  }

  static final class ControllerImpl implements Controller {
    /**
     * The name is the part before the first "@", so "c1@n2" gives name "c1"; without "@" the whole
     * string is the name. Equality and hash use the name alone, while the display name keeps the
     * full text.
     */
    ControllerImpl(String displayName) {
      // a qualified display name has the form <name>@<location>
      if (displayName.matches(".*@.*")) {
        m_display_name = displayName;
        // strip off location
        m_name = m_display_name.substring(0, m_display_name.indexOf('@'));
      } else {
        m_display_name = displayName;
        m_name = m_display_name;
      }
    }

    @Override
    public String getName() {
      return m_name;
    }

    @Override
    public String getDisplayName() {
      return m_display_name;
    }

    @Override
    public String toString() {
      return "Controller [name=" + m_name + "]";
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((m_name == null) ? 0 : m_name.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      ControllerImpl other = (ControllerImpl) obj;
      if (m_name == null) {
        if (other.m_name != null) {
          return false;
        }
      } else if (!m_name.equals(other.m_name)) {
        return false;
      }
      return true;
    }

    final String m_name;
    final String m_display_name;
    /* end members */
  }

  static final class ManagerImpl implements Manager {
    ManagerImpl(String name) throws MalformedURLException {
      m_displayName = name;

      int slashIndex = 0;
      if (name.matches(".*@.*")) {
        // strip off everything up to and including '@'
        slashIndex = name.indexOf('@') + 1;
      }
      String location = name.substring(slashIndex);
      if (location.startsWith("http")) {
        m_url = new URL(location);
      } else {
        String fixupLocation = "http://" + location;
        m_url = new URL(fixupLocation);
      }
    }

    /**
     * The display name is the URL's string form.
     */
    ManagerImpl(URL url) {
      m_url = url;
      m_displayName = m_url.toString();
    }

    @Override
    public URL getUrl() {
      return m_url;
    }

    @Override
    public String getDisplayName() {
      return m_displayName;
    }

    @Override
    public String toString() {
      return "Manager [" + m_url + "]";
    }

    /**
     * Hash and equals use the URL alone; java.net.URL's own equals and hashCode may resolve host
     * names.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((m_url == null) ? 0 : m_url.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      ManagerImpl other = (ManagerImpl) obj;
      if (m_url == null) {
        if (other.m_url != null) {
          return false;
        }
      } else if (!m_url.equals(other.m_url)) {
        return false;
      }
      return true;
    }

    final URL m_url;
    final String m_displayName;
    /* end members */
  }

  /**
   * Holds the current State for the enclosing server.
   */
  class ServerState {
    State state;
  }

  /* end internal classes */
  enum State {
    /**
     * Declaration order matters: comparing with CONNECTED_STATE treats zero or more as CONNECTED
     * or STALE and less than zero as CLOSED or OPENED.
     */
    CLOSED_STATE, OPENED_STATE, CONNECTED_STATE, STALE_STATE;
  }

  /**
   * Commands queued by connect(), disconnect() and close() for update() to run.
   */
  enum Command {
    CONNECT_CMD, DISCONNECT_CMD, CLOSE_CMD, UPDATE_MANAGERS_CMD, UPDATE_CONTROLLERS_CMD, UPDATE_WS_CMD, UPDATE_APPS_CMD
  }
}
