package com.sybase.esp.cluster.impl;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.core.Partition;
import com.sybase.esp.cluster.ApplicationType;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.policy.Privilege;
import com.sybase.esp.cluster.policy.PrivilegeType;
import com.sybase.esp.cluster.websocket.WebSocketContext;
import com.sybase.esp.cluster.websocket.WebSocketOnClose;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;

/**
 * ESP Cluster cache service.
 */

public class CacheService {

  private static Logger LOGGER = Logger.getLogger(CacheService.class);

  protected HazelcastInstance m_instance;

  protected Id m_id;

  protected Map<String, ApplicationTypeWrapper> m_applicationTypes;

  protected ApplicationHeartbeatMonitor m_applicationHeartbeatMonitor;

  /**
   * Source of tickets identifying WebSocket user contexts.
   */
  private AtomicLong m_websocketUserContextTicketer = new AtomicLong();

  /**
   * WebSocket user contexts, keyed by ticket.
   */
  private ConcurrentMap<Long, WebSocketUserContext> m_websocketUserContextMap = new ConcurrentHashMap<Long, WebSocketUserContext>();

  /**
   * Logger whose level controls logging of spawned application streams.
   */
  private static Logger s_applicationLogger = Logger
      .getLogger("com.sybase.esp.cluster.applications");

  /**
   * Contains information relevant to a WebSocket-associated heartbeat.
   */
  public class WebSocketUserContext {
    private CacheInfoSession m_session;

    private long m_ticket;

    private volatile long m_heartbeatTime;

    private long m_maxHeartbeatInterval = 60000L;

    private long m_advanceHeartbeatTime = 12000L;

    @SuppressWarnings("unused")
    private ApplicationInstanceEntryListener m_entryListener;
  }

  /**
   * Close handler for WebSocket channels.
   */
  public class WebSocketOnCloseHandler implements WebSocketOnClose {
    @Override
    public void onClose(WebSocketContext context, int code, String reason) {
      WebSocketUserContext wsContext = (WebSocketUserContext) context
          .getUserContext();
      m_websocketUserContextMap.remove(wsContext.m_ticket);
      // close code 3101 does not expire the application
      if (code != 3101) {
        Message._700226.debug(LOGGER, wsContext.m_session.getApplication()
            .toString());
        expireApplication(wsContext.m_session.getApplication());
      }
    }
  }

  /**
   * Wrapper for mapping between application type names and application type
   * interfaces.
   */
  public class ApplicationTypeWrapper {

    protected ApplicationType m_appType;

    protected boolean m_stdLog;
  }

  /**
   * A runnable class for reading application standard output/error streams for
   * spawned applications.
   */
  class StreamReader extends Thread {
    private InputStream m_in;

    private Logger m_logger;

    /**
     * Constructor.
     *
     * @param in
     *          Application standard output/error stream (after merging).
     *
     * @param logger
     *          ESP logger for storing stream data.
     */
    public StreamReader(InputStream in, Logger logger) {
      m_in = in;
      m_logger = logger;
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
      InputStreamReader reader = null;
      BufferedReader bufferedReader = null;
      try {
        reader = new InputStreamReader(m_in);
        bufferedReader = new BufferedReader(reader);
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
          m_logger.info(line);
        }
      } catch (Exception e) {
        Message._700088.debug(LOGGER, e);
      } finally {
        try {
          if (bufferedReader != null) {
            bufferedReader.close();
          }
        } catch (Exception e) {
          // silently ignore close failures
        }
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (Exception e) {
          // silently ignore close failures
        }
        LoggerPool.checkinLogger(m_logger);
      }
      Message._700089.info(LOGGER);
    }
  }

  /**
   * RPC method returning a list of all the service providers.
   *
   * @param properties
   *          Properties sent as part of the RPC request.
   *
   * @return Response properties (service-provider-list, node-list), which will
   *         contain the service provider node names and node descriptions.
   *
   * @throws RpcAuthException
   */
  protected Map<String, Object> rpcClusterGetServiceProviders(
      Map<String, Object> properties) throws RpcAuthException {
    checkAuthorization((String) properties.get("session-id"), Privilege.View
        .getText(), PrivilegeType.Cluster.getText(), null);

    Map<String, Object> response = new TreeMap<String, Object>();

    List<String> serviceProviders = new LinkedList<String>();
    List<Map<String, Object>> nodeList = new LinkedList<Map<String, Object>>();
    for (CacheInfoNode node : getServiceProvidersNodeList()) {
      String nodeName = node.getName();
      if (nodeName != null) {
        serviceProviders.add(nodeName);
      }
      Map<String, Object> nodeProperties = getListItem(node);
      if (nodeProperties != null) {
        nodeList.add(nodeProperties);
      }
    }
    response.put("service-provider-list", serviceProviders.toArray());
    response.put("node-list", nodeList.toArray());
    response.put("rpc-status", "success");
    return response;
  }

  /**
   * RPC method returning a list of all the service types published
   * cluster-wide.
   *
   * @param properties
   *          Properties sent as part of the RPC request.
   *
   * @return Response properties (service-type-list), which will contain a list
   *         of service types.
   *
   * @throws RpcAuthException
   */
  protected Map<String, Object> rpcClusterGetServiceTypes(
      Map<String, Object> properties) throws RpcAuthException {
    checkAuthorization((String) properties.get("session-id"), Privilege.View
        .getText(), PrivilegeType.Cluster.getText(), null);

    Map<Object, Object> serviceTypes = m_instance.getMap("ServiceTypesByName");
    Map<String, Object> response = new TreeMap<String, Object>();
    response.put("service-type-list", serviceTypes.keySet().toArray());
    response.put("rpc-status", "success");
    return response;
  }

  /**
   * RPC method which starts an application instance process on this node.
   *
   * @param properties
   *          Properties sent as part of the RPC request.
   *
   * @return Response properties (success/fail response).
   */
  protected Map<String, Object> rpcControllerStartApplication(
      Map<String, Object> properties) {

    Map<String, Object> response = new TreeMap<String, Object>();

    String nodeName = getNodeName();

    String applicationName = (String) properties.get("application-name");
    String workspaceName = (String) properties.get("workspace-name");
    String applicationSessionId = (String) properties
        .get("application-session-id");
    Id applicationId = (Id) properties.get("application-id");
    Id requestId = (Id) properties.get("request-id");
    Integer instanceIndex = (Integer) properties.get("instance-index");

    Message._700082.debug(LOGGER, requestId.toString());

    if (instanceIndex == null) {
      Message._700083.warn(LOGGER);
      return Utils.rpcFailure(response, Message._710110);
    }

    lockApplication(workspaceName, applicationName);
    try {
      CacheInfoApplication applicationInfo = getApplication(workspaceName,
          applicationName);
      CacheInfoApplication.Instance applicationInstance = applicationInfo
          .getInstance(instanceIndex);
      if (!applicationInstance.getId().equals(applicationId)) {
        return Utils.rpcFailure(response, Message._710111);
      }

      Message._700084.debug(LOGGER, applicationId.toString());

      applicationInstance.setCurrentStatus("started");
      putApplication(applicationInfo);

      Map<String, Object> applicationProperties = new TreeMap<String, Object>();
      applicationProperties.put("manager-list", getManagersAddressList());
      applicationProperties.put("manager-primary",
          getManagerAddress(applicationId));
      applicationProperties.put("application-instance-index", applicationInstance
          .getIndex());
      applicationProperties.put("application-id", applicationId.toString());
      applicationProperties.put("application-session-id",
          applicationSessionId);
      applicationProperties.put("application-name", applicationName);
      applicationProperties.put("workspace-name", workspaceName);
      applicationProperties.put("controller-name", nodeName);

      Object appRuntime = properties.get("application-runtime");
      if (appRuntime != null) {
        applicationProperties.put("application-runtime", appRuntime);
      }

      ApplicationTypeWrapper wrapper = m_applicationTypes.get(applicationInfo
          .getType());
      ApplicationType applicationType = wrapper.m_appType;

      ProcessBuilder processBuilder = applicationType.factoryProcessBuilder(
          applicationProperties);

      Process applicationProcess = null;
      try {
        Message._700085.debug(LOGGER);
        if (wrapper.m_stdLog) {
          applicationProcess = startProcess(processBuilder);
        } else {
          applicationProcess = processBuilder.start();
        }
        Message._700086.debug(LOGGER);
      } catch (IOException e) {
        Message._700087.warn(LOGGER, e);
        return Utils.rpcFailure(response, Message._710112);
      }

      monitorApplication(applicationInstance, applicationProcess);

    } finally {
      unlockApplication(workspaceName, applicationName);
    }

    response.put("rpc-status", "success");
    return response;
  }

  /**
   * Start a process, logging its merged output streams when the application
   * logger is at INFO or above.
   */
  private Process startProcess(ProcessBuilder processBuilder)
      throws IOException {

    Logger streamLogger = null;
    Level level = s_applicationLogger.getEffectiveLevel();
    if (level != null) {
      if (level.isGreaterOrEqual(Level.INFO)) {
        streamLogger = LoggerPool.checkoutLogger(processBuilder.directory()
            .getAbsolutePath()
            + File.separator + "stdstreams.log");
        if (streamLogger != null) {
          if (streamLogger.isInfoEnabled()) {
          }
          processBuilder.redirectErrorStream(true);
        }
      }
    }

    Process applicationProcess = null;
    try {
      applicationProcess = processBuilder.start();
      try {
        if (applicationProcess != null) {
          if (streamLogger != null) {
            new StreamReader(applicationProcess.getInputStream(), streamLogger)
                .start();
          }
        }
      } catch (Exception e) {
        Message._700091.info(LOGGER, e);
      }
    } finally {
      if (applicationProcess == null) {
        LoggerPool.checkinLogger(streamLogger);
      }
    }
    return applicationProcess;
  }

  /**
   * RPC method which checks that an application instance on this node is
   * monitored.
   *
   * @param properties
   *          Properties sent as part of the RPC request.
   *
   * @return Response properties (success/fail response).
   */
  protected Map<String, Object> rpcControllerStopApplication(
      Map<String, Object> properties) {

    Map<String, Object> response = new TreeMap<String, Object>();

    String applicationName = (String) properties.get("application-name");
    String workspaceName = (String) properties.get("workspace-name");
    Id applicationId = (Id) properties.get("application-id");
    Id requestId = (Id) properties.get("request-id");
    Integer instanceIndex = (Integer) properties.get("instance-index");

    Message._700092.debug(LOGGER, requestId.toString());

    if (instanceIndex == null) {
      Message._700093.warn(LOGGER);
      return Utils.rpcFailure(response, Message._710113);
    }

    lockApplication(workspaceName, applicationName);
    try {
      CacheInfoApplication applicationInfo = getApplication(workspaceName,
          applicationName);
      CacheInfoApplication.Instance applicationInstance = applicationInfo
          .getInstance(instanceIndex);
      if (!applicationInstance.getId().equals(applicationId)) {
        return Utils.rpcFailure(response, Message._710114);
      }
      Message._700094.debug(LOGGER, applicationId.toString());

      ProcessMonitor monitor = getMonitor(applicationId);
      if (monitor == null) {
        return Utils.rpcFailure(response, Message._710115, applicationId
            .toString());
      }

    } finally {
      unlockApplication(workspaceName, applicationName);
    }

    response.put("rpc-status", "success");
    return response;
  }

  /**
   * RPC method which associates the current WebSocket channel with an
   * application session.
   *
   * @param properties
   *          Properties sent as part of the RPC request.
   *
   * @return Response properties (success/fail response).
   */
  protected Map<String, Object> rpcManagerAssociateApplication(
      Map<String, Object> properties) {

    Map<String, Object> response = new TreeMap<String, Object>();

    WebSocketContext wsContext = WebSocketContext.getContext();
    if (wsContext == null) {
      return Utils.rpcFailure(response, Message._710126);
    }

    String sessionId = Utils.getStringValue(properties, "session-id");
    if (sessionId == null) {
      return Utils.rpcFailure(response, Message._710127);
    }

    CacheInfoSession sessionInfo = getSession(sessionId);
    if (sessionInfo == null) {
      return Utils.rpcFailure(response, Message._710128);
    }

    // only sessions of type 1 may be associated
    if (sessionInfo.getType() != 1) {
      return Utils.rpcFailure(response, Message._710129);
    }

    WebSocketUserContext userContext = (WebSocketUserContext) wsContext
        .getUserContext();
    if (userContext != null) {
      m_websocketUserContextMap.remove(userContext.m_ticket);
    }

    userContext = new WebSocketUserContext();
    userContext.m_session = sessionInfo;
    userContext.m_ticket = m_websocketUserContextTicketer.getAndIncrement();
    userContext.m_heartbeatTime = System.currentTimeMillis();

    wsContext.setUserContext(userContext);
    wsContext.setOnClose(new WebSocketOnCloseHandler());

    m_websocketUserContextMap.put(userContext.m_ticket, userContext);

    String managerPrimary = getManagerAddress(sessionInfo.getApplication());
    if (managerPrimary != null) {
      response.put("manager-primary", managerPrimary);
    }
    response.put("manager-list", getManagersAddressList());
    response.put("rpc-status", "success");
    Message._700229.debug(LOGGER, sessionInfo.getApplication().toString());
    return response;
  }

  /**
   * RPC method which registers a running application instance, either over
   * an associated WebSocket channel or by application ID.
   *
   * @param properties
   *          Properties sent as part of the RPC request.
   *
   * @return Response properties (success/fail response).
   */
  protected Map<String, Object> rpcManagerRegisterApplication(
      Map<String, Object> properties) {

    Map<String, Object> response = new TreeMap<String, Object>();

    Id applicationId = null;

    WebSocketContext wsContext = WebSocketContext.getContext();
    WebSocketUserContext userContext = null;
    if (wsContext != null) {
      Object userContextObject = wsContext.getUserContext();
      if (userContextObject == null) {
        return Utils.rpcFailure(response, Message._710131);
      }
      if (!(userContextObject instanceof WebSocketUserContext)) {
        return Utils.rpcFailure(response, Message._710132);
      }
      userContext = (WebSocketUserContext) userContextObject;
      applicationId = userContext.m_session.getApplication();
      if (applicationId == null) {
        return Utils.rpcFailure(response, Message._710133);
      }
    } else {
      String applicationIdString = (String) properties.get("application-id");
      applicationId = Id.fromString(applicationIdString);
      if (applicationId == null) {
        return Utils.rpcFailure(response, Message._710116, applicationIdString);
      }
    }

    Message._700095.debug(LOGGER, applicationId.toString());

    String applicationAddress = (String) properties
        .get("application-address");
    applicationAddress = Utils.trim(applicationAddress);

    Map<String, Object> applicationKeys = (Map<String, Object>) properties
        .get("application-keys");

    CacheInfoKeyMap keyMap = null;
    if (applicationKeys != null) {
      keyMap = new CacheInfoKeyMap();
      keyMap.putAll(applicationKeys);
    } else {
      Message._700096.debug(LOGGER);
    }

    CacheInfoApplicationInstanceId applicationInstanceId;

    lockApplicationInstance(applicationId);
    try {
      applicationInstanceId = getApplicationInstance(applicationId);
      if (applicationInstanceId == null) {
        return Utils.rpcFailure(response, Message._710117);
      }

      applicationInstanceId.setCurrentStatus("started-running");
      applicationInstanceId.setAddress(applicationAddress);

      putApplicationInstance(applicationId, applicationInstanceId);
      if (keyMap != null) {
        putKeyMap(applicationId, keyMap);
      }
    } finally {
      unlockApplicationInstance(applicationId);
    }

    CacheInfoApplication applicationInfo;
    lockApplication(applicationInstanceId.getWorkspace(),
        applicationInstanceId.getName());
    try {
      applicationInfo = getApplication(applicationInstanceId.getWorkspace(),
          applicationInstanceId.getName());
      if (applicationInfo == null) {
        response.put("requested-status", "stopped");
        response.put("rpc-status", "success");
        return response;
      }

      CacheInfoApplication.Instance applicationInstance = applicationInfo
          .getInstance(applicationInstanceId.getIndex());

      if (applicationInstance == null) {
        response.put("requested-status", "stopped");
        response.put("rpc-status", "success");
        return response;
      }

      if (!applicationInstance.getId().equals(applicationId)) {
        response.put("requested-status", "stopped");
        response.put("rpc-status", "success");
        return response;
      }

      if (!applicationInstance.getRequestedStatus().equals("started-running")) {
        applicationInstance.setCurrentStatus("stopped");
        putApplication(applicationInfo);
        response.put("requested-status", "stopped");
        response.put("rpc-status", "success");
        return response;
      }

      applicationInstance.setCurrentStatus("started-running");
      putApplication(applicationInfo);
    } finally {
      unlockApplication(applicationInstanceId.getWorkspace(),
          applicationInstanceId.getName());
    }

    if (userContext != null) {
      userContext.m_heartbeatTime = System.currentTimeMillis();
    } else {

      if (!pumpApplicationHeartbeat(applicationId, 10000L, true)) {
        response.put("requested-status", "stopped");
        response.put("rpc-status", "success");
        return response;
      }
    }

    String managerPrimary = getManagerAddress(applicationId);
    if (managerPrimary != null) {
      response.put("manager-primary", managerPrimary);
    }

    response.put("manager-list", getManagersAddressList());

    response.put("requested-status", "running");
    response.put("workspace-name", applicationInfo.getWorkspace());
    response.put("application-name", applicationInfo.getName());
    response.put("application-instance-index", applicationInstanceId
        .getIndex());
    response.put("application-heartbeat-timeout",
        (int) m_applicationHeartbeatMonitor.m_max);
    response.put("rpc-status", "success");
    return response;
  }

  /**
   * RPC method which records a heartbeat for an application instance, either
   * over an associated WebSocket channel or by application ID.
   *
   * @param properties
   *          Properties sent as part of the RPC request.
   *
   * @return Response properties (success/fail response).
   */
  protected Map<String, Object> rpcManagerHeartbeatApplication(
      Map<String, Object> properties) {

    Map<String, Object> response = new TreeMap<String, Object>();

    Id applicationId = null;

    WebSocketContext wsContext = WebSocketContext.getContext();
    WebSocketUserContext userContext = null;
    if (wsContext != null) {
      Object userContextObject = wsContext.getUserContext();
      if (userContextObject == null) {
        return Utils.rpcFailure(response, Message._710135);
      }
      if (!(userContextObject instanceof WebSocketUserContext)) {
        return Utils.rpcFailure(response, Message._710136);
      }
      userContext = (WebSocketUserContext) userContextObject;
      applicationId = userContext.m_session.getApplication();
      if (applicationId == null) {
        return Utils.rpcFailure(response, Message._710137);
      }
    } else {
      String applicationIdString = (String) properties.get("application-id");
      applicationId = Id.fromString(applicationIdString);
      if (applicationId == null) {
        return Utils.rpcFailure(response, Message._710118, applicationIdString);
      }
    }

    CacheInfoApplicationInstanceId instanceId = getApplicationInstance(applicationId);
    if (instanceId == null) {
      response.put("requested-status", "stopped");
      response.put("rpc-status", "success");
      return response;
    }

    if (userContext != null) {
      userContext.m_heartbeatTime = System.currentTimeMillis();
    } else {
      if (!pumpApplicationHeartbeat(applicationId, 0L, true)) {
        response.put("requested-status", "stopped");
        response.put("rpc-status", "success");
        return response;
      }
    }

    if (!instanceId.getRequestedStatus().equals("started-running")) {
      response.put("requested-status", "stopped");
      response.put("rpc-status", "success");
      return response;
    }

    if (instanceId.getCurrentStatus().startsWith("stopped")) {
      response.put("requested-status", "stopped");
      response.put("rpc-status", "success");
      return response;
    } else if (instanceId.getCurrentStatus().equals("stopping")) {
      response.put("requested-status", "stopped");
      response.put("rpc-status", "success");
      return response;
    }

    String managerPrimary = getManagerAddress(applicationId);
    if (managerPrimary != null) {
      response.put("manager-primary", managerPrimary);
    }
    response.put("manager-list", getManagersAddressList());
    response.put("requested-status", "running");
    response.put("rpc-status", "success");
    return response;
  }

  /**
   * RPC method which registers or unregisters session usage by an application
   * instance.
   *
   * @param properties
   *          Properties sent as part of the RPC request.
   *
   * @return Response properties (success/fail response).
   */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> rpcManagerRegisterSessionUsage(
      Map<String, Object> properties) {

    Map<String, Object> response = new TreeMap<String, Object>();

    String applicationIdString = (String) properties.get("application-id");
    Id applicationId = Id.fromString(applicationIdString);
    if (applicationId == null) {
      return Utils.rpcFailure(response, Message._710122, applicationIdString);
    }

    CacheInfoApplicationInstanceId inst = getApplicationInstance(applicationId);
    if (inst == null) {
      return Utils.rpcFailure(response, Message._710123, applicationIdString);
    }

    Object[] params = (Object[]) properties.get("session-list");
    if (params != null) {
      for (int i = 0; i < params.length; i += 1) {
        Map<String, Object> entry = (Map<String, Object>) params[i];
        String sessionId = (String) entry.get("session-id");
        String sessionTicket = (String) entry.get("session-ticket");
        String sessionAction = (String) entry.get("session-action");
        if ("register".equals(sessionAction)) {
          registerSession(sessionId, applicationId, sessionTicket);
        } else if ("unregister".equals(sessionAction)) {
          unregisterSession(sessionId, applicationId, sessionTicket);
        }
      }
    }

    response.put("rpc-status", "success");
    return response;
  }

  /**
   * RPC method which resolves keys; delegates to the cluster key resolution.
   *
   * @param properties
   *          Properties sent as part of the RPC request.
   *
   * @return Response properties (success/fail response).
   *
   * @throws RpcAuthException
   */
  protected Map<String, Object> rpcManagerResolveKeys(
      Map<String, Object> properties) throws RpcAuthException {
    return rpcClusterResolveKeys(properties);
  }

  /**
   * RPC method which merges the supplied keys into an application instance's
   * key map.
   *
   * @param properties
   *          Properties sent as part of the RPC request.
   *
   * @return Response properties (success/fail response).
   */
  protected Map<String, Object> rpcManagerUpdateKeys(
      Map<String, Object> properties) {

    Map<String, Object> response = new TreeMap<String, Object>();

    String applicationIdString = (String) properties.get("application-id");
    Id applicationId = Id.fromString(applicationIdString);
    if (applicationId == null) {
      return Utils.rpcFailure(response, Message._710119, applicationIdString);
    }

    Map<String, Object> applicationKeys = (Map<String, Object>) properties
        .get("application-keys");
    if (applicationKeys == null) {
      return Utils.rpcFailure(response, Message._710120);
    }

    lockApplicationInstance(applicationId);
    try {
      CacheInfoApplicationInstanceId instanceInfo = getApplicationInstance(applicationId);
      if (instanceInfo == null) {
        return Utils.rpcFailure(response, Message._710121, applicationIdString);
      }

      lockKeyMap(applicationId);
      try {
        CacheInfoKeyMap keyMap = getKeyMap(applicationId);
        if (keyMap == null) {
          keyMap = new CacheInfoKeyMap();
        }
        keyMap.putAll(applicationKeys);
        putKeyMap(applicationId, keyMap);
      } finally {
        unlockKeyMap(applicationId);
      }
    } finally {
      unlockApplicationInstance(applicationId);
    }

    response.put("rpc-status", "success");
    return response;
  }

  /**
   * RPC method which forwards an RPC call to another node.
   *
   * @param properties
   *          Properties sent as part of the RPC request.
   *
   * @return Response, issued subsequently to the proxy RPC call.
   */
  protected Map<String, Object> rpcProxy(Map<String, Object> properties) {

    Map<String, Object> props = (Map<String, Object>) properties
        .get("proxy-properties");
    String proxyMethod = Utils.trim((String) properties.get("proxy-method"));
    String proxyType = Utils.trim((String) properties.get("proxy-type"));

    Map<String, Object> response = new TreeMap<String, Object>();

    XmlRpcClient client = null;

    Id nodeId = null;
    if ("proxy-type-key-owner".equals(proxyType)) {
      IMap<Member, Id> members = m_instance.getMap("Members");
      Partition partition = m_instance.getPartitionService().getPartition(m_id);
      Member member = partition.getOwner();
      nodeId = (Id) members.get(member);
    } else if ("proxy-type-known-id".equals(proxyType)) {
      nodeId = (Id) properties.get("proxy-id");
    }

    if (nodeId != null) {
      CacheInfoNode node = getNode(nodeId);
      if (node != null) {
        client = getNodeClient(node.getAddress());
      }
    }

    if (client == null) {
      return Utils.rpcFailure(response, Message._710124);
    }

    RpcAsyncReturn rpcReturn = new RpcAsyncReturn();

    try {
      Vector<Object> params = new Vector<Object>();
      params.add(props);
      client.executeAsync(proxyMethod, params, rpcReturn);
    } catch (XmlRpcException e) {
      return Utils.rpcFailure(response, Message._705026, e);
    }

    try {
      rpcReturn.waitForResult();
    } catch (InterruptedException e) {
      return Utils.rpcFailure(response, Message._705027, e);
    }

    if (rpcReturn.hasError()) {
      return Utils.rpcFailure(response, Message._705028, rpcReturn.getError());
    }

    Object object = rpcReturn.getResult();
    Map<String, Object> result = (Map<String, Object>) object;

    response.put("rpc-status", "success");
    response.put("proxy-return", result);

    return response;
  }

  /**
   * Update a map's heartbeat entry.
   *
   * @param mapName
   *          Map name.
   *
   * @param key
   *          Key being updated.
   *
   * @param extendMsec
   *          Time offset, in milliseconds.
   *
   * @param checkExists
   *          Flag to indicate whether the update should only occur if the
   *          object exists.
   *
   * @return True if the update was performed, otherwise false.
   *
   */
  private <KeyType> boolean pumpHeartbeat(String mapName, KeyType key,
      long extendMsec, boolean checkExists) {
    boolean performed = false;

    IMap<KeyType, Long> map = m_instance.getMap(mapName);
    map.lock(key);
    try {
      if (!checkExists || checkExists && map.containsKey(key)) {
        map.put(key,
            m_instance.getCluster().getClusterTime() + extendMsec);
        performed = true;
      }
    } finally {
      map.unlock(key);
    }

    return performed;
  }

  /**
   * Update the heartbeat for an ESP controller entry.
   *
   * @param key
   *          Controller ID being updated.
   *
   * @param extendMsec
   *          Time extension in milliseconds.
   *
   * @param checkExists
   *          True indicates that heartbeats must only be updated if the entry
   *          exists in the map.
   *
   * @return True if the heartbeat was performed, otherwise false.
   */
  @SuppressWarnings("unused")
  private boolean pumpControllerHeartbeat(Id key, long extendMsec,
      boolean checkExists) {
    return pumpHeartbeat("ControllerHeartbeats", key, extendMsec, checkExists);
  }

  /**
   * Update the heartbeat for an ESP application entry.
   *
   * @param key
   *          Application ID being updated.
   *
   * @param extendMsec
   *          Time extension in milliseconds.
   *
   * @param checkExists
   *          True indicates that heartbeats must only be updated if the entry
   *          exists in the map.
   *
   * @return True if the heartbeat was performed, otherwise false.
   *
   */
  private boolean pumpApplicationHeartbeat(Id key, long extendMsec,
      boolean checkExists) {
    return pumpHeartbeat("ApplicationHeartbeats", key, extendMsec, checkExists);
  }

  /**
   * Update the heartbeat for an ESP session entry.
   *
   * @param key
   *          Session ID being updated.
   *
   * @param extendMsec
   *          Time extension in milliseconds.
   *
   * @param checkExists
   *          True indicates that heartbeats must only be updated if the entry
   *          exists in the map.
   *
   * @return True if the heartbeat was performed, otherwise false.
   *
   */
  private boolean pumpSessionHeartbeat(String key, long extendMsec,
      boolean checkExists) {
    if (key.startsWith("USER_") || key.startsWith("SYSUSER_")
        || key.startsWith("MONUSER_") || key.startsWith("PRIVUSER_")) {
    } else {
      return true;
      // other sessions don't require a heartbeat
    }
    return pumpHeartbeat("SessionHeartbeats", key, extendMsec, checkExists);
  }

}
