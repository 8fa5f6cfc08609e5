/*
 * Keeps one node's share of cluster state in named Hazelcast maps, sets, queues and a topic, and
 * serves the cluster, controller, manager and data-service RPCs that read and change it.
 * initialize builds the configuration (a full member with optional map stores on managers, a
 * client elsewhere) and loads application and service types; start joins the cluster and launches
 * the background threads; registerNode then publishes this node under a fresh Id, and the calls
 * must come in that order. Mutating handlers check authorization first, then lock the workspace
 * key before the application key, change the object and write it back before unlocking. Pumps
 * write cluster time plus an extension into heartbeat maps, and monitors on each manager scan the
 * keys that manager owns, expiring stale nodes, sessions and application instances. Expired
 * instances with failover enabled go onto a recovery map and queue, whose monitor restarts them
 * through rpcClusterStartApplication.
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.client.ClientConfig;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.Interfaces;
import com.hazelcast.config.Join;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.SSLConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.AtomicNumber;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ISet;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MessageListener;
import com.hazelcast.partition.Partition;
import com.sybase.esp.cluster.ApplicationType;
import com.sybase.esp.cluster.ServiceType;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.CacheInfoApplication.Instance;
import com.sybase.esp.cluster.policy.Privilege;
import com.sybase.esp.cluster.policy.PrivilegeType;
import com.sybase.esp.cluster.websocket.WebSocketContext;
import com.sybase.esp.cluster.websocket.WebSocketOnClose;
import com.sybase.esp.system.nio.charset.StandardCharsets;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * ESP Cluster cache service.
 * <p>
 * Cluster RPC handlers that read and update shared Hazelcast maps and sets. Each handler returns a
 * result map that always carries "rpc-status" ("success", "rpc-list", "timeout" or a failure set
 * by Utils.rpcFailure), and mutating handlers hold the matching cluster lock while they read,
 * change and write back cache entries.
 */
@SuppressWarnings("deprecation")
public class CacheService
{
    /**
     * LOGGER receives the coded Message entries used throughout the class; DEVLOGGER takes the
     * class name under a "dev." prefix, so its level can be set apart from the main category in
     * the log4j configuration.
     */
    private static Logger LOGGER = Logger.getLogger(CacheService.class);
    private static Logger DEVLOGGER = Logger.getLogger("dev."+CacheService.class.getName());

    /**
     * These constants name the distributed structures, but most methods below pass the same
     * literal text straight to getMap, getSet or getQueue. Renaming a constant alone therefore
     * does not move any data; the literal at each call site has to change with it, or the two will
     * point at different structures.
     */
    public static final String s_mapClusterProperties = "ClusterProperties";

    /**
     * Maps a Hazelcast Member to the Id of the manager node running on it; registerNode writes it
     * under a per-member key lock, and cleanupMember uses it to find which node a departed member
     * was.
     */
    public static final String s_mapMembers = "Members";
    /**
     * NodesById holds the CacheInfoNode record for every registered node, and NodeIdsByName maps a
     * node name to its Id so names stay unique; cleanupNode removes the name only while it still
     * points at the Id being cleaned.
     */
    public static final String s_mapNodesById = "NodesById";
    public static final String s_mapNodeIdsByName = "NodeIdsByName";

    /**
     * Reverse of the Members map for managers, Id to Member, so cleanupNode can find the member
     * entry to remove when only the node Id is known.
     */
    public static final String s_mapManagerMembersById = "ManagerMembersById";
    /**
     * In the code shown this map is only read, by dumpHazelcast, to print its contents.
     */
    public static final String s_mapControllerMembersById = "ControllerMembersById";

    /**
     * ControllerIdsByName maps a controller name to its node Id (claimed with putIfAbsent, so
     * names are unique), and ControllersById holds its CacheInfoController record;
     * allocateController resolves affinity subjects through the first map.
     */
    public static final String s_mapControllerIdsByName = "ControllerIdsByName";
    public static final String s_mapControllersById = "ControllersById";

    /**
     * The map name text is "WorkspacesByNames" with a trailing s, which is the string passed to
     * getMap elsewhere; on managers with persistence it may be backed by a map store.
     */
    public static final String s_mapWorkspacesByName = "WorkspacesByNames";

    /**
     * ApplicationsById maps a running instance's Id to its CacheInfoApplicationInstanceId record,
     * and ApplicationRuntimes maps a runtime Id to the runtime payload an application was added
     * with.
     */
    public static final String s_mapApplicationTypes = "ApplicationTypes";
    public static final String s_mapApplicationsById = "ApplicationsById";
    public static final String s_mapApplicationRuntimes = "ApplicationRuntimes";

    /**
     * Each heartbeat map holds key to a deadline in cluster time (time of the pump plus its
     * extension); a HeartbeatMonitor expires a key once cluster time exceeds that value by more
     * than its m_max.
     */
    public static final String s_mapApplicationHeartbeats = "ApplicationHeartbeats";
    public static final String s_mapControllerHeartbeats = "ControllerHeartbeats";
    public static final String s_mapSessionHeartbeats = "SessionHeartbeats";

    /**
     * ActiveSessions maps a hashed session id to the tickets each application holds on it, and
     * ActiveSessionIdsByApplicationId is the reverse index from application Id to its sessions and
     * tickets; registerSession and unregisterSession keep both in step.
     */
    public static final String s_mapActiveSessionIds = "ActiveSessions";
    public static final String s_mapActiveSessionIdsByApplicationId = "ActiveSessionIdsByApplicationId";

    /**
     * Holds the key/value pairs each application instance registers or updates, keyed by instance
     * Id; resolveApplicationKeys reads them back.
     */
    public static final String s_mapKeyMapsById = "KeyMapsById";

    /**
     * A MultiMap from application type to controller Ids; in the code shown only dumpHazelcast
     * reads it.
     */
    public static final String s_multimapControllerIdsByApplicationType = "ControllerIdsByApplicationType";


    /**
     * Cluster-wide id generators; generateObjectId and generateRequestId pair the generated number
     * with the current cluster time to form an Id.
     */
    public static final String s_idGeneratorObjectId = "ObjectId";
    public static final String s_idGeneratorRequestId = "RequestId";
    public static final String s_idGeneratorSaltId = "SaltId";

    /**
     * Prefix for per-workspace application maps; dumpHazelcast builds names like
     * "Applications.<workspace>" from it.
     */
    public static final String s_mapprefixApplicationsPerWorkspace = "Applications.";
    /**
     * This prefix and s_setprefixControllerIdsByApplicationType share the text
     * "ApplicationsType.", so both name the same per-type set of controller Ids that
     * registerApplicationTypes fills and allocateController reads.
     */
    public static final String s_prefixControllerIdsPerApplicationType = "ApplicationsType.";


    /**
     * SessionBySessionId maps a hashed session id (see hashSessionId) to its CacheInfoSession,
     * never the clear-text id a client holds.
     */
    public static final String s_mapSessionBySessionId = "SessionBySessionId";
    public static final String s_mapPolicyByPolicyId = "PolicyByPolicyId";
    /**
     * SaltBySaltId holds the random salt for each salt id; losing the salt makes every session
     * under that salt id unresolvable, since hashSessionId returns null without it.
     */
    public static final String s_mapSaltBySaltId = "SaltBySaltId";
    /**
     * Keys are "workspace.name" for workspace-scoped data services and just "name" for global
     * ones, as built by getDataServiceKey.
     */
    public static final String s_mapDataServiceByName = "DataServiceByName";

    /**
     * The main application store, keyed "workspace.name" (see getApplicationKey); on managers with
     * persistence it can be backed by a map store.
     */
    public static final String s_mapApplicationsByWorkspaceAndName = "ApplicationsByWorkspaceAndName";

    /**
     * Per-workspace sets named with these prefixes list the application and data-service names in
     * each workspace; rpcClusterRemoveWorkspace refuses to remove a workspace while either set is
     * non-empty.
     */
    public static final String s_mapApplicationNameSetsByWorkspace = "ApplicationsSetsByWorkspace";
    public static final String s_setprefixApplicationNamesByWorkspace = "ApplicationNamesByWorkspace.";
    public static final String s_setprefixDataServiceNamesByWorkspace = "DataServiceNamesByWorkspace.";

    /**
     * Used as a set of known application type names (key and value are the same string);
     * unregisterApplicationTypes walks its keys to reach every per-type controller set.
     */
    public static final String s_mapApplicationTypesByName = "ApplicationsTypesByName";

    public static final String s_setprefixControllerIdsByApplicationType = "ApplicationsType.";

    /**
     * Set and queue share the text "FailedApplicationIds"; Hazelcast keeps sets and queues in
     * separate namespaces, so the same name does not make them one structure.
     */
    public static final String s_setFailedApplicationIds = "FailedApplicationIds";
    public static final String s_queueFailedApplicationIds = "FailedApplicationIds";

    /**
     * Map and queue share "ApplicationRecoveryIds": expireApplication puts a failover record in
     * the map and the instance Id in the queue, the queue monitor restarts what it polls, and the
     * map monitor requeues records left past their retry time.
     */
    public static final String s_mapApplicationFailoverIds = "ApplicationRecoveryIds";
    public static final String s_queueApplicationFailoverIds = "ApplicationRecoveryIds";

    /**
     * Topic on which managers exchange commands such as purge-session; see
     * CommandDistributionTopic.
     */
    public static final String s_topicManagerCommandExecution = "ManagerCommandExecution";

    /**
     * ServicesByName holds CacheInfoService definitions that registerServiceTypes publishes, and
     * ServiceProviderIdsByName maps a provider node name to its Id.
     */
    public static final String s_mapServicesByName = "ServicesByName";
    public static final String s_mapServiceProviderIdsByName = "ServiceProviderIdsByName";
    public static final String s_mapServiceTypesByName = "ServiceTypesByName";

    /**
     * Shares the text "ServiceTypesByName" with s_mapServiceTypesByName, so both name one map of
     * service type names.
     */
    public static final String s_mapServiceTypesList = "ServiceTypesByName";

    // new maps for services
    public static final String s_mapServicesById = "ServicesById";
    /**
     * Per-workspace service structures, named with these prefixes plus the workspace name.
     */
    public static final String s_mapprefixServicesPerWorkspace = "Services.";
    public static final String s_setprefixServiceNamesByWorkspace = "ServiceNamesByWorkspace.";

    public static final String s_mapServiceProvidersById = "ServiceProvidersById";
    /**
     * Both prefixes are "ServiceType.", so each "ServiceType.<type>" set holds the Ids of nodes
     * providing that type; registerServiceTypes adds to it and chooseServiceProvider reads it.
     */
    public static final String s_setprefixServiceIdsByServiceType = "ServiceType.";
    public static final String s_setprefixServiceProviderIdsByServiceType = "ServiceType.";

    // Returns the CacheService attached to the config of a Hazelcast instance

    protected static CacheService getService(HazelcastInstance instance)
    {
        // Each failure raises NullPointerException with its own message instead of returning null,
        // so a caller never proceeds with a missing service.
        if (instance == null)
            throw new NullPointerException("Hz instance is null");

        Config config = instance.getConfig();
        if (config == null)
            throw new NullPointerException("Hz instance config is null");

        // Only managers build their instance from a CacheExtendedConfig, and initialize sets its
        // m_service to this object, which is how code holding just the HazelcastInstance gets back
        // to the service.
        if (config instanceof CacheExtendedConfig)
            return ((CacheExtendedConfig) config).m_service;

        throw new NullPointerException("Hz instance config not instance of CacheExtendedConfig");
    }

    /**
     * Assigned at the very end of a successful initialize; the accessors below dereference it, so
     * they cannot be used before initialize returns true.
     */
    protected Node m_node;

    /**
     * A full cluster member on managers and a Hazelcast client on every other node, created in
     * start; almost every method dereferences it, so nothing touching the cluster may run before
     * start.
     */
    protected HazelcastInstance m_instance;

    /**
     * Built only on managers; non-managers use m_clientConfig instead.
     */
    protected CacheExtendedConfig m_config;

    // Client only

    protected ClientConfig m_clientConfig;
    /**
     * This node's Id, created in registerNode; it marks heartbeats, type registrations and topic
     * messages as this node's, and nodePing and chooseServiceProvider compare against it to
     * recognise the local node.
     */
    protected Id m_id;

    /**
     * XML-RPC clients cached by base address; getNodeClient creates them on first use.
     */
    protected Map<String, XmlRpcClient> m_nodeClients;

    // Application types for local agent only
    protected Map<String, ApplicationTypeWrapper> m_applicationTypes;

    // Service types for service providers only
    protected Map<String, ServiceTypeWrapper> m_serviceTypes;

    // Monitors for local agent only

    protected Map<Id, ProcessMonitor> m_monitors;

    // Controller threads

    protected ControllerHeartbeatPump m_controllerHeartbeatPump;
    /**
     * Started by start on managers only; the controller heartbeat monitor expires nodes whose
     * pumps stopped writing.
     */
    protected ControllerHeartbeatMonitor m_nodeHeartbeatMonitor;

    // Manager threads

    protected ApplicationHeartbeatMonitor m_applicationHeartbeatMonitor;
    protected SessionHeartbeatMonitor m_sessionHeartbeatMonitor;

    /**
     * Created in initialize only when persistence is enabled, and started once per cluster from
     * start.
     */
    protected CacheMapStore m_mapStore;
    protected ApplicationFailoverMapMonitor m_applicationFailoverMapMonitor;
    protected ApplicationFailoverQueueMonitor m_applicationFailoverQueueMonitor;
    protected CommandDistributionTopic m_commandDistributionTopic;

    // Launcher threads

    protected ApplicationHeartbeatPump m_childApplicationHeartbeatPump;
    protected WebSocketApplicationHeartbeatPump m_webSocketApplicationHeartbeatPump;

    /**
     * addChild and removeChild do nothing while this set is null.
     */
    protected Set<Id> m_childApplications;

    /**
     * m_nodeInstance is a fresh random UUID each time start runs; m_clusterInstance is the
     * cluster-wide ClusterId read from ClusterProperties.
     */
    protected String m_nodeInstance;
    protected String m_clusterInstance;

    // *** Cached info ***

    private String m_nodeSessionId;

    /**
     * The ticketer hands each WebSocket user context a unique number, and the map keyed by that
     * number is what WebSocketApplicationHeartbeatPump walks to keep associated applications
     * alive.
     */
    private AtomicLong m_websocketUserContextTicketer = new AtomicLong();
    private ConcurrentMap<Long, WebSocketUserContext> m_websocketUserContextMap = new ConcurrentHashMap<Long, WebSocketUserContext>();

    /**
     * Node-local cache of sessions keyed by hashed id, filled by getSession; other managers evict
     * entries by publishing a purge-session command.
     */
    private ConcurrentMap<String, CacheInfoSession> m_sessionCache = new ConcurrentHashMap<String, CacheInfoSession>();

    /**
     * Seeded in initialize and used for random picks among controllers and service providers.
     */
    protected Random m_random;

    /**
     * Its effective level decides in startProcess whether child process output is captured to a
     * log file.
     */
    private static Logger s_applicationLogger = Logger.getLogger("com.sybase.esp.cluster.applications");

    /**
     * Returns false on any fatal configuration problem, leaving m_node unassigned; on managers it
     * prepares a member config with group, join, network and map settings, on other nodes a client
     * config, then loads the enabled application and service types by reflection.
     */
    protected boolean initialize(Node config)
    {
        // The cluster name is checked before anything else, so a bad name fails without building
        // any configuration.
        if (!Utils.isValidName(config.getConfig().m_name))
        {
            Message._700065.fatal(LOGGER, config.getConfig().m_name);
            return false;
        }

        // Only managers become full members; they hold the map partitions and their backups, while
        // other nodes connect as clients.
        if (config.isManager())
        {
            GroupConfig groupConfig = new GroupConfig();
            groupConfig.setName(config.getConfig().m_hazelcastConfig.m_name);
            groupConfig.setPassword(config.getConfig().m_hazelcastConfig.m_password);

            Join join = new Join();

            // Multicast and TCP/IP join are exclusive: whichever is chosen is enabled and the
            // other explicitly disabled.
            if (config.getConfig().m_hazelcastConfig.m_multicastEnabled)
            {
                Message._700066.info(LOGGER);

                MulticastConfig multicastConfig = new MulticastConfig();
                multicastConfig.setEnabled(true);
                multicastConfig.setMulticastGroup(config.getConfig().m_hazelcastConfig.m_multicastGroup);
                multicastConfig.setMulticastPort(config.getConfig().m_hazelcastConfig.m_multicastPort);

                join.setMulticastConfig(multicastConfig);
                join.getTcpIpConfig().setEnabled(false);
            }
            else
            {
                Message._700068.info(LOGGER);

                TcpIpConfig tcpIpConfig = new TcpIpConfig();
                tcpIpConfig.setEnabled(true);
                // A missing or empty member list leaves the TCP/IP join enabled without preset
                // members.
                if (config.getConfig().m_hazelcastConfig.m_members != null
                        && config.getConfig().m_hazelcastConfig.m_members.size() > 0)
                    tcpIpConfig.setMembers(config.getConfig().m_hazelcastConfig.m_members);

                join.setTcpIpConfig(tcpIpConfig);
                join.getMulticastConfig().setEnabled(false);
            }

            NetworkConfig networkConfig = new NetworkConfig();
            // Binding to a single interface happens only when an IP address is configured;
            // otherwise Hazelcast chooses its own interfaces.
            if (config.getConfig().m_hazelcastConfig.m_ipAddress != null)
            {
                Interfaces interfaces = new Interfaces();
                interfaces.addInterface(config.getConfig().m_hazelcastConfig.m_ipAddress);
                interfaces.setEnabled(true);
                networkConfig.setInterfaces(interfaces);
            }

	        // SSL is set to disabled explicitly for the member network.
	        SSLConfig sslConfig = new SSLConfig();
	        sslConfig.setEnabled(false);
	        networkConfig.setSSLConfig(sslConfig);

            networkConfig.setJoin(join);

            // The "default" entry applies to every map without its own entry and keeps three
            // backup copies of each partition.
            TreeMap<String, MapConfig> maps = new TreeMap<String, MapConfig>();
            MapConfig defaultConfig = new MapConfig();
            defaultConfig.setName("default");
            defaultConfig.setBackupCount(3);
            maps.put("default", defaultConfig);

            // With persistence on, the map store must initialize or the whole node fails; each of
            // the four stores it can supply is attached only when present.
            if (config.getConfig().m_hazelcastConfig.m_persistenceEnabled)
            {
                m_mapStore = new CacheMapStore();
                if (!m_mapStore.initialize(config))
                {
                    Message._700069.fatal(LOGGER);
                    return false;
                }

                if (m_mapStore.getWorkspacesStore()!=null)
                {
                    MapStoreConfig mapStoreConfig = new MapStoreConfig();
                    mapStoreConfig.setEnabled(true);
                    mapStoreConfig.setImplementation(m_mapStore.getWorkspacesStore());
                    // A write delay of zero makes the store write-through, so each put reaches the
                    // store before the put returns.
                    mapStoreConfig.setWriteDelaySeconds(0);

                    MapConfig mapConfig = new MapConfig();
                    mapConfig.setName(s_mapWorkspacesByName);
                    mapConfig.setBackupCount(3);
                    mapConfig.setMapStoreConfig(mapStoreConfig);
                    maps.put(s_mapWorkspacesByName, mapConfig);
                }

                if (m_mapStore.getDataServicesStore()!=null)
                {
                    MapStoreConfig mapStoreConfig = new MapStoreConfig();
                    mapStoreConfig.setEnabled(true);
                    mapStoreConfig.setImplementation(m_mapStore.getDataServicesStore());
                    mapStoreConfig.setWriteDelaySeconds(0);

                    MapConfig mapConfig = new MapConfig();
                    mapConfig.setName(s_mapDataServiceByName);
                    mapConfig.setBackupCount(3);
                    mapConfig.setMapStoreConfig(mapStoreConfig);
                    maps.put(s_mapDataServiceByName, mapConfig);
                }

                if (m_mapStore.getApplicationsStore()!=null)
                {
                    MapStoreConfig mapStoreConfig = new MapStoreConfig();
                    mapStoreConfig.setEnabled(true);
                    mapStoreConfig.setImplementation(m_mapStore.getApplicationsStore());
                    mapStoreConfig.setWriteDelaySeconds(0);

                    MapConfig mapConfig = new MapConfig();
                    mapConfig.setName(s_mapApplicationsByWorkspaceAndName);
                    mapConfig.setBackupCount(3);
                    mapConfig.setMapStoreConfig(mapStoreConfig);
                    maps.put(s_mapApplicationsByWorkspaceAndName, mapConfig);
                }

                if (m_mapStore.getApplicationRuntimesStore()!=null)
                {
                    MapStoreConfig mapStoreConfig = new MapStoreConfig();
                    mapStoreConfig.setEnabled(true);
                    mapStoreConfig.setImplementation(m_mapStore.getApplicationRuntimesStore());
                    mapStoreConfig.setWriteDelaySeconds(0);

                    MapConfig mapConfig = new MapConfig();
                    mapConfig.setName(s_mapApplicationRuntimes);
                    mapConfig.setBackupCount(3);
                    mapConfig.setMapStoreConfig(mapStoreConfig);

                    maps.put(s_mapApplicationRuntimes, mapConfig);
                }

                Message._700070.info(LOGGER);
            }

            // Linking the config back to this service lets getService(HazelcastInstance) recover
            // the service from an instance.
            m_config = new CacheExtendedConfig();
            m_config.m_service = this;
            m_config.setMapConfigs(maps);
            m_config.setGroupConfig(groupConfig);
            m_config.setNetworkConfig(networkConfig);
            m_config.setPort(config.getConfig().m_hazelcastConfig.m_port);
            // With auto-increment off, a busy port makes the member fail to start instead of
            // moving to the next free port.
            m_config.setPortAutoIncrement(false);
            m_config.setLiteMember(false);
            m_config.setReuseAddress(true);

            // This block sits inside the manager branch, where isManager() is true, so the member
            // is configured as a full (non-lite) member.
            if (config.isManager())
            {
                m_config.setLiteMember(false);
            }
            else
            {
                m_config.setLiteMember(true);
            }
        }
        else
        {
            // A client can only connect to listed addresses, so a non-manager without members is
            // fatal.
            if (config.getConfig().m_hazelcastConfig.m_members == null
                    || config.getConfig().m_hazelcastConfig.m_members.size() == 0)
            {
                Message._700071.fatal(LOGGER);
                return false;
            }

            // The group name and password must match the managers' GroupConfig or the client
            // cannot join.
            m_clientConfig = new ClientConfig();
            m_clientConfig.getGroupConfig().setName(config.getConfig().m_hazelcastConfig.m_name)
                    .setPassword(config.getConfig().m_hazelcastConfig.m_password);

            // use deprecated method
            m_clientConfig.setShuffle(true);
            // Automatic updates let the client learn about members beyond the listed addresses as
            // the cluster changes.
            m_clientConfig.setUpdateAutomatic(true);
            m_clientConfig.setAddresses(config.getConfig().m_hazelcastConfig.m_members);
        }

        // A synchronized sorted map; getNodeClient also synchronizes on it explicitly so the
        // lookup and insertion of a new client happen as one step.
        m_nodeClients = Collections.synchronizedSortedMap(new TreeMap<String, XmlRpcClient>());

        // Controllers load their application types here; m_monitors exists only on controllers,
        // which is where application processes are spawned.
        if (config.isController())
        {
            m_monitors = Collections.synchronizedSortedMap(new TreeMap<Id, ProcessMonitor>());

            // Entries are read as raw Map.Entry values and cast to the config type.
            Iterator iter = config.getConfig().m_controllerConfig.m_applicationTypes.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, ControllerConfig.ApplicationTypeConfig> entry = (Map.Entry<String, ControllerConfig.ApplicationTypeConfig>) iter.next();
                ControllerConfig.ApplicationTypeConfig applicationTypeConfig = entry.getValue();

                // Disabled types are skipped without any message.
                if (!applicationTypeConfig.m_enabled)
                    continue;

                String classname = applicationTypeConfig.m_class;
                ApplicationType applicationType = null;

                // A type whose class cannot be loaded or instantiated is logged and skipped, so
                // one bad type does not fail the node.
                try
                {
                    Class clazz = Class.forName(classname);
                    applicationType = (ApplicationType) clazz.newInstance();
                }
                catch (Exception t)
                {
                    Message._700072.warn(LOGGER, t);
                    continue;
                }

                try
                {
                    // A type whose initialize returns false or throws is also skipped; only types
                    // that initialize are stored under their configured name.
                    if (!applicationType.initialize(applicationTypeConfig.m_properties, config))
                    {
                        Message._700073.warn(LOGGER, applicationTypeConfig.m_name);
                        continue;
                    }
                }
                catch (Exception t)
                {
                    Message._700074.warn(LOGGER, t, applicationTypeConfig.m_name);
                    continue;
                }

                // Do this only after applicationType.initialize! (can throw exceptions)

                if (m_applicationTypes == null)
                    m_applicationTypes = new TreeMap<String, ApplicationTypeWrapper>();

                // The wrapper keeps the stdStreamLog flag next to the type;
                // rpcControllerStartApplication uses it to decide whether process output is
                // captured.
                ApplicationTypeWrapper wrapper = new ApplicationTypeWrapper();
                wrapper.m_appType = applicationType;
                wrapper.m_stdLog = applicationTypeConfig.m_stdStreamLog;

                m_applicationTypes.put(applicationTypeConfig.m_name, wrapper);
            }
        }

        // Service types follow the same load, initialize and skip pattern; the wrapper's m_stdLog
        // is left at its default false.
        if (config.isServiceProvider())
        {
            Iterator iter = config.getConfig().m_serviceProviderConfig.m_serviceTypes.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, ServiceProviderConfig.ServiceTypeConfig> entry = (Map.Entry<String, ServiceProviderConfig.ServiceTypeConfig>) iter.next();
                ServiceProviderConfig.ServiceTypeConfig serviceTypeConfig = entry.getValue();

                // Disabled service types are skipped.
                if (!serviceTypeConfig.m_enabled) continue;

                String classname = serviceTypeConfig.m_class;
                ServiceType serviceType = null;

                // Class loading failures are logged and the type skipped.
                try
                {
                    Class clazz = Class.forName(classname);
                    serviceType = (ServiceType) clazz.newInstance();
                }
                catch (Exception t)
                {
                    Message._700255.warn(LOGGER, t);
                    continue;
                }

                try
                {
                    // Initialization failures are logged and the type skipped.
                    if (!serviceType.initialize(serviceTypeConfig.m_properties, config))
                    {
                        Message._700256.warn(LOGGER, serviceTypeConfig.m_name);
                        continue;
                    }
                }
                catch (Exception t)
                {
                    Message._700257.warn(LOGGER, t, serviceTypeConfig.m_name);
                    continue;
                }

                // Do this only after serviceType.initialize! (can throw exceptions)
                if (m_serviceTypes == null)
                    m_serviceTypes = new TreeMap<String, ServiceTypeWrapper>();

                // Only successfully initialized service types reach the map.
                ServiceTypeWrapper wrapper = new ServiceTypeWrapper();
                wrapper.m_serviceType = serviceType;

                m_serviceTypes.put(serviceTypeConfig.m_name, wrapper);
            }
        }

        // A non-manager must end up with at least one working application type; for example, a
        // non-manager whose configured types are all disabled or all fail to load makes initialize
        // return false.
        if (!config.isManager())
        {
            if (m_applicationTypes == null)
            {
                Message._700075.fatal(LOGGER);
                return false;
            }
        }

        // Seeding with the current time makes the random controller and provider picks differ
        // between runs.
        m_random = new Random(System.currentTimeMillis());

        // Assigned last so m_node is set only when every earlier check passed.
        m_node = config;

        return true;
    }

    protected String getClusterName()
    {
        return m_node.getClusterName();
    }

    /**
     * Null until start has read the ClusterId from the cluster.
     */
    protected String getClusterInstance()
    {
        return m_clusterInstance;
    }

    protected boolean isManager()
    {
        return m_node.isManager();
    }

    protected boolean isController()
    {
        return m_node.isController();
    }

    protected boolean isServiceProvider()
    {
        return m_node.isServiceProvider();
    }

    protected String getNodeName()
    {
        return m_node.getNodeName();
    }

    /**
     * Null until start generates it; each start produces a new value.
     */
    protected String getNodeInstance()
    {
        return m_nodeInstance;
    }

    protected String getAddress()
    {
        return m_node.getAddress();
    }

    protected String getAdminAddress()
    {
        return m_node.getAdminAddress();
    }

    /**
     * Delegates with localOverride false; the node performs the check and throws RpcAuthException
     * on denial.
     */
    protected void checkAuthorization(String workspaceName, String objectName, String actionName, String clientId) throws RpcAuthException
    {
        checkAuthorization(workspaceName, objectName, actionName, clientId, false);
    }
    
    protected void checkAuthorization(String workspaceName, String objectName, String actionName, String clientId, boolean localOverride) throws RpcAuthException
    {
        m_node.checkAuthorization(workspaceName, objectName, actionName, clientId, localOverride);
    }

    protected boolean isAuthorized(String workspaceName, String objectName, String actionName, String clientId)
    {
        return isAuthorized(workspaceName, objectName, actionName, clientId, false);
    }

    /**
     * Turns a denial into false instead of an exception, for list handlers that filter out what
     * the caller may not see rather than failing the whole request.
     */
    protected boolean isAuthorized(String workspaceName, String objectName, String actionName, String clientId, boolean localOverride)
    {
        try
        {
            checkAuthorization(workspaceName, objectName, actionName, clientId, localOverride);
            return true;
        }
        catch (RpcAuthException e)
        {
            return false;
        }
    }


    /**
     * Returns null on nodes that are not controllers, when no types loaded, or when the name is
     * unknown.
     */
    protected ApplicationType getApplicationType(String typeName)
    {
        if (isController() && m_applicationTypes != null)
        {
            ApplicationTypeWrapper wrapper = m_applicationTypes.get(typeName);
            if (wrapper != null)
                return wrapper.m_appType;
        }

        return null;
    }

    /**
     * Returns null on nodes that are not service providers, when no types loaded, or when the name
     * is unknown.
     */
    protected ServiceType getServiceType(String typeName)
    {
        if (isServiceProvider() && m_serviceTypes != null)
        {
            ServiceTypeWrapper wrapper = m_serviceTypes.get(typeName);
            if (wrapper != null)
                return wrapper.m_serviceType;
        }

        return null;
    }

    /**
     * The ProcessMonitor constructor starts its watch thread before the monitor is registered; the
     * map is keyed by the instance Id so getMonitor and removeMonitor can find it later.
     */
    protected void monitorApplication(CacheInfoApplication.Instance appInstance, Process process)
    {
        ProcessMonitor monitor = new ProcessMonitor(appInstance, process);

        // m_monitors is a synchronized map, but explicit synchronization is kept here so these
        // operations use the same lock that stop and ApplicationHeartbeatPump hold while reading
        // the keys.
        synchronized (m_monitors)
        {
            m_monitors.put(appInstance.getId(), monitor);
        }
    }

    /**
     * Returns null when no process is monitored under the Id.
     */
    protected ProcessMonitor getMonitor(Id id)
    {
        synchronized (m_monitors)
        {
            return m_monitors.get(id);
        }
    }

    protected void removeMonitor(Id id)
    {
        synchronized (m_monitors)
        {
            m_monitors.remove(id);
        }
    }

    /**
     * A null child set means child tracking is off, and the call does nothing.
     */
    protected void addChild(Id id)
    {
        if (m_childApplications != null)
        {
            synchronized (m_childApplications)
            {
                m_childApplications.add(id);
            }
        }

    }

    protected void removeChild(Id id)
    {
        if (m_childApplications != null)
        {
            synchronized (m_childApplications)
            {
                m_childApplications.remove(id);
            }
        }
    }

    /**
     * Per-socket state created by rpcManagerAssociateApplication: the associated session, the
     * ticket under which it sits in m_websocketUserContextMap, and the time of the application's
     * last heartbeat over the socket.
     */
    public class WebSocketUserContext
    {
        private CacheInfoSession m_session;
        private long m_ticket;
        /**
         * Volatile because RPC threads write it on each register or heartbeat while
         * WebSocketApplicationHeartbeatPump reads it from its own thread.
         */
        private volatile long m_heartbeatTime; 
        /**
         * Once 60000 ms pass without a socket heartbeat, the pump stops extending the
         * application's heartbeat entry, so the application then expires normally.
         */
        private long m_maxHeartbeatInterval = 60000;
        /**
         * Each pump round pushes the application heartbeat deadline 12000 ms past the current
         * cluster time.
         */
        private long m_advanceHeartbeatTime = 12000;
        /**
         * Not assigned in the code shown.
         */
        private ApplicationInstanceEntryListener m_entryListener;
    }

    /**
     * Pairs a loaded application type with whether its process output should go to a log file.
     */
    public class ApplicationTypeWrapper
    {
        protected ApplicationType m_appType;
        protected boolean m_stdLog;
    }

    /**
     * Pairs a loaded service type with a log flag that initialize leaves false.
     */
    public class ServiceTypeWrapper
    {
        protected ServiceType m_serviceType;
        protected boolean m_stdLog;
    }

    // ********************************************************************************************
    private class ControllerHeartbeatPump extends HeartbeatPump 
    {
        /**
         * Must be set before start, because start immediately writes the first heartbeat under
         * this Id.
         */
        private Id m_id;
    
        @Override
        public boolean initialize()
        {
            if (!super.initialize())
                return false;

            return true;
        }

        @Override
        public void pumpHeartbeat()
        {
            // Periodic pumps pass checkExists true, so once a monitor has expired and removed this
            // controller's entry the pump does not bring it back.
            pumpControllerHeartbeat(m_id, 0, true);
        }

        @Override
        public void start()
        {
            // The first heartbeat is written unconditionally (checkExists false) to create the
            // entry before the periodic thread starts.
            pumpControllerHeartbeat(m_id, 0, false);
            super.start();
        }
    }

    /**
     * Uses the default 500 ms scan interval and 7500 ms limit from HeartbeatMonitor; with the 1000
     * ms pump and zero extension, a controller is expired after about 7.5 seconds of silence.
     */
    private class ControllerHeartbeatMonitor extends HeartbeatMonitor<Id>
    {
        private IMap<Id, Long> m_heartbeatMap;

        @Override
        public boolean initialize()
        {
            if (!super.initialize())
                return false;

            // Same map that pumpControllerHeartbeat writes to.
            m_heartbeatMap = m_instance.getMap("ControllerHeartbeats");
            setName("ControllerHeartbeatMonitor");

            return true;
        }

        @Override
        public IMap<Id, Long> getHeartbeatMap()
        {
            return m_heartbeatMap;
        }

        /**
         * Expiry cleans up every cluster entry of the node and then drops its heartbeat entry so
         * the scan does not report it again.
         */
        @Override
        public void handleHeartbeatExpiration(Id id)
        {
            Message._700107.info(LOGGER, id.toString());

            // cleanupNode returns early if the node record is already gone, so repeated expiry of
            // the same Id is harmless.
            cleanupNode(id);

            // evict removes the entry from the map, so this controller's key leaves the scan.
            m_heartbeatMap.evict(id);
        }
    }

    /**
     * Controllers run this pump for the processes they monitor, keeping each monitored instance's
     * application heartbeat alive.
     */
    private class ApplicationHeartbeatPump extends HeartbeatPump 
    {
        @Override
        public boolean initialize()
        {
            // The 2000 ms interval is set before super.initialize, which leaves it unchanged.
            m_interval = 2000;

            if (!super.initialize())
                return false;
            
            return true;
        }

        @Override
        public void pumpHeartbeat()
        {
            Set<Id> set = null;

            // The Ids are copied under the lock and pumped after releasing it, so the distributed
            // calls never hold up monitorApplication or removeMonitor.
            synchronized (m_monitors)
            {
                if (m_monitors.isEmpty())
                    return;

                // The snapshot may include an Id whose process exits meanwhile; checkExists true
                // below keeps such an entry from being recreated after expiry removed it.
                set = new HashSet<Id>(m_monitors.keySet());
            }

            Iterator<Id> iter = set.iterator();
            while (iter.hasNext())
            {
                pumpApplicationHeartbeat(iter.next(), 0, true);
            }
        }
    }

    /**
     * Registered only on managers in start; it logs joins and cleans up after members that leave.
     */
    private class MembershipListener implements com.hazelcast.core.MembershipListener
    {
        public void memberAdded(MembershipEvent membershipEvent)
        {
            Message._700101.info(LOGGER, membershipEvent.getMember().toString());
        }

        /**
         * Runs on every manager that sees the departure, but only one does the cleanup.
         */
        public void memberRemoved(MembershipEvent membershipEvent)
        {
            Message._700102.info(LOGGER, membershipEvent.getMember().toString());

            // Clean up only if this node owns the removed member's partition

            if (isManager() && m_instance.getPartitionService().getPartition(membershipEvent.getMember()).getOwner().localMember())
            {
                // The partition of the removed Member has exactly one owner, so exactly one
                // surviving manager takes this path.
                Message._700103.info(LOGGER, membershipEvent.getMember().toString());

                cleanupMember(membershipEvent.getMember());
            }
        }
    }

    /**
     * Kept so the listener object stays reachable for the lifetime of the service.
     */
    private MembershipListener m_membershipListener;

	/**
	 * Returns the cached client for an address or builds one; the whole lookup and insertion run
	 * under the map's lock so two threads cannot both create a client for one address.
	 */
	protected XmlRpcClient getNodeClient(final String address)
	{
		XmlRpcClient client = null;

		synchronized (m_nodeClients)
		{
			client = m_nodeClients.get(address);
			// Clients are cached forever by the exact address string, so the same host written two
			// ways gets two clients.
			if (client == null)
			{
				URL url = null;
				try
				{
					url = new URL(address + "/xmlrpc");
				}
				catch (final MalformedURLException exception)
				{
					// A malformed address yields null and nothing is cached, so every later call
					// tries again; callers treat null as unreachable.
					return null;
				}

				final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
				config.setServerURL(url);
				// Extensions let requests carry values outside plain XML-RPC types, such as the Id
				// objects placed in start requests.
				config.setEnabledForExtensions(true);
				// Both connection and reply wait up to 60 seconds, which bounds how long nodePing
				// and synchronous waits on async calls can hang on a dead node.
				config.setConnectionTimeout(60 * 1000);
				config.setReplyTimeout(60 * 1000);

				client = new XmlRpcClient();
				client.setConfig(config);

				// Stored only after full configuration, so other threads never see a half-built
				// client.
				m_nodeClients.put(address, client);
			}
		}

		return client;
	}

	/**
	 * Joins the cluster and starts the background threads; managers start the full set, other
	 * nodes only the command topic.
	 */
	protected void start()
	{
		AtomicNumber number;
		long prevTimeout;
		long actualTimeout;
		CacheExtendedConfig config;

		Message._700076.info(LOGGER);

		// Each start gets a new node instance UUID, so a restarted node can be told apart from its
		// earlier run.
		m_nodeInstance = UUID.randomUUID().toString();

		if (m_node.isManager())
		{
			config = (CacheExtendedConfig)m_config;
			m_instance = Hazelcast.newHazelcastInstance(config);

			// putIfAbsent lets the first manager define the cluster id; every later manager and
			// client reads the same value.
			m_instance.getMap("ClusterProperties").putIfAbsent("ClusterId", UUID.randomUUID().toString());
			// Read back after putIfAbsent so every manager holds the winning value, not its own
			// candidate.
			m_clusterInstance = (String)m_instance.getMap("ClusterProperties").get("ClusterId");

			// The lock and flag make map store recovery run once for the whole cluster; the flag
			// stays at 1, so managers that join later skip it.
			if (m_node.getConfig().m_hazelcastConfig.m_persistenceEnabled)
			{
				// Synchronize on PersistenceRecoveryLock and only do the recovery once
				// if it hasn't been done already using PersistenceRecoveryFlag.
				final ILock recoveryLock = m_instance.getLock("PersistenceRecoveryLock");

				recoveryLock.lock();
				try
				{
					// The atomic number is cluster-wide and starts at 0.
					number = m_instance.getAtomicNumber("PersistenceRecoveryFlag");
					if (number.get() == 0)
					{
						m_mapStore.start(m_instance);

						// Set only after m_mapStore.start returns, so if start throws the flag
						// stays 0 and the next manager retries the recovery.
						number.set(1);
					}
				}
				finally
				{
					recoveryLock.unlock();
				}
			}

			// Managers subscribe to the topic as part of initialize.
			m_commandDistributionTopic = new CommandDistributionTopic();
			m_commandDistributionTopic.initialize();
			// The queue monitor restarts instances queued for failover, and the map monitor
			// requeues failover records left past their retry time.
			m_applicationFailoverQueueMonitor = new ApplicationFailoverQueueMonitor();
			m_applicationFailoverQueueMonitor.start();
			m_applicationFailoverMapMonitor = new ApplicationFailoverMapMonitor();
			m_applicationFailoverMapMonitor.start();

			// This will allow the manager to clean up after a member has been removed.
			m_membershipListener = new MembershipListener();
			// Lets the partition owner of a departed member clean up that member's node entries.
			m_instance.getCluster().addMembershipListener(m_membershipListener);

			// Expires controllers whose heartbeats stop.
			m_nodeHeartbeatMonitor = new ControllerHeartbeatMonitor();
			m_nodeHeartbeatMonitor.initialize();
			m_nodeHeartbeatMonitor.start();

			// Use a shared value to make sure all managers use the same timeout.
			prevTimeout = 0;
			// The first manager to get the lock stores its configured timeout; later managers
			// adopt the stored value, so all managers expire applications alike.
			actualTimeout = 0;
			final ILock timeoutLock = m_instance.getLock("ApplicationHeartbeatTimeoutLock");
			timeoutLock.lock();
			try
			{
				number = m_instance.getAtomicNumber("ApplicationHeartbeatTimeout");
				// 0 means unset, so a configured timeout of 0 is never stored and the next manager
				// may store its own value.
				if (number.get() == 0)
					number.set(m_node.getConfig().m_managerConfig.m_applicationHeartbeatTimeout);

				actualTimeout = number.get();
			}
			finally
			{
				timeoutLock.unlock();
			}

			// For example, if the first manager stored 30000 and this one is configured with
			// 20000, it logs the warning and uses 30000.
			if (actualTimeout != m_node.getConfig().m_managerConfig.m_applicationHeartbeatTimeout)
			{
				Message._700207.warn(
					LOGGER,
					Long.toString(m_node.getConfig().m_managerConfig.m_applicationHeartbeatTimeout),
					Long.toString(actualTimeout));
			}

			m_applicationHeartbeatMonitor = new ApplicationHeartbeatMonitor();
			// m_max must be set before start; ApplicationHeartbeatMonitor.initialize leaves it
			// alone, and rpcManagerRegisterApplication reports it to applications as their
			// heartbeat timeout.
			m_applicationHeartbeatMonitor.m_max = actualTimeout;
			m_applicationHeartbeatMonitor.initialize();
			m_applicationHeartbeatMonitor.start();

			// Session expiry uses its own 3 s scan and 300 s limit set in its initialize.
			m_sessionHeartbeatMonitor = new SessionHeartbeatMonitor();
			m_sessionHeartbeatMonitor.initialize();
			m_sessionHeartbeatMonitor.start();

			// Extends application heartbeats for applications connected over WebSockets, which
			// this manager serves.
			m_webSocketApplicationHeartbeatPump = new WebSocketApplicationHeartbeatPump();
			m_webSocketApplicationHeartbeatPump.initialize();
			m_webSocketApplicationHeartbeatPump.start();
		}
		else
		{
			// A client reads the ClusterId a manager stored; the value is null if no manager has
			// set it yet.
			m_instance = HazelcastClient.newHazelcastClient(m_clientConfig);
			// Clients never write ClusterId, so the value comes from a manager.
			m_clusterInstance = (String)m_instance.getMap("ClusterProperties").get("ClusterId");

			// These stay null on non-managers, which is what lets stop skip them.
			m_applicationFailoverQueueMonitor = null;
			m_applicationFailoverMapMonitor = null;
			m_nodeHeartbeatMonitor = null;
			m_applicationHeartbeatMonitor = null;
			m_sessionHeartbeatMonitor = null;

			// Non-managers can publish to the topic but do not subscribe to it.
			m_commandDistributionTopic = new CommandDistributionTopic();
			m_commandDistributionTopic.initialize();
		}

		if (m_node.isController())
		{
		}

		Message._700077.info(LOGGER);
	}

	/**
	 * Shuts down threads before the Hazelcast instance so none of them is left calling into a dead
	 * instance; each shutdown waits up to three intervals before interrupting.
	 */
	@SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
	protected void stop()
	{
		Iterator<Id> iterator;

		Message._700078.info(LOGGER);

		// Every reference is null-checked because which threads exist depends on the node's roles.
		if (m_childApplicationHeartbeatPump != null)
			m_childApplicationHeartbeatPump.shutdown();

		if (m_applicationFailoverMapMonitor != null)
			m_applicationFailoverMapMonitor.shutdown();

		if (m_applicationFailoverQueueMonitor != null)
			m_applicationFailoverQueueMonitor.shutdown();

		if (m_nodeHeartbeatMonitor != null)
			m_nodeHeartbeatMonitor.shutdown();

		if (m_applicationHeartbeatMonitor != null)
			m_applicationHeartbeatMonitor.shutdown();

		if (m_sessionHeartbeatMonitor != null)
			m_sessionHeartbeatMonitor.shutdown();

		if (m_commandDistributionTopic != null)
			m_commandDistributionTopic.shutdown();

		if (m_webSocketApplicationHeartbeatPump != null)
			m_webSocketApplicationHeartbeatPump.shutdown();

		// ProcessMonitor.stop sets the thread's stop flag and interrupts it, so the thread leaves
		// its loop without expiring the application; the processes themselves are not destroyed
		// here.
		if (m_monitors != null)
		{
			synchronized (m_monitors)
			{
				iterator = m_monitors.keySet().iterator();
				// Iterating inside the lock is safe because removeMonitor takes the same lock and
				// would wait for this loop to finish.
				while (iterator.hasNext())
					m_monitors.get(iterator.next()).stop();
			}
		}

		// The instance goes down last; after this every map access on m_instance fails.
		m_instance.getLifecycleService().shutdown();

		Message._700079.info(LOGGER);
	}

	/**
	 * Hashes a clear text session id with the salt stored for its salt id.
	 * Returns null if the id is malformed or its salt is unknown.
	 */
	private String hashSessionId(final String sessionId)
	{
		// For example "v_abc_rest" splits into version "v", salt id "abc" and the rest; the result
		// is "v_abc_" followed by the base64 SHA-256 of the whole clear id salted with the stored
		// salt, so clear and hashed ids share their first two tokens.
		if (sessionId == null)
			return null;

		// Tokenize sessionId.
		final String[] strings = sessionId.split("_", 3);
		// Anything without at least two underscores is rejected; split with limit 3 keeps any
		// further underscores inside the third token.
		if (strings.length != 3)
			return null;

		// The first token is the version.
		// The second token is the salt id.
		final String version = strings[0]; // Session id version number.
		final String saltId = strings[1]; // Salt id.

		// A salt id with no stored salt (never issued or already removed) makes the session
		// unresolvable.
		final String salt = (String)m_instance.getMap("SaltBySaltId").get(saltId);
		if (salt == null)
			return null;

		// Both salt and clear id are encoded as UTF-8, so the same clear id always hashes to the
		// same cache id on every node.
		return version + "_" + saltId + "_" + Utils.getBase64SHA256(
				salt.getBytes(StandardCharsets.UTF_8),
				sessionId.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The clear-text id of this node's own session, created by registerNode and sent with each
	 * controller request.
	 */
	protected String getSessionId()
	{
		return m_nodeSessionId;
	}

	// This can only be given a clear text session id.
	protected CacheInfoSession getSession(final String sessionId)
	{
		// The one-argument form always hashes the argument first.
		return getSession(sessionId, false);
	}

	/**
	 * With cacheId false the argument is hashed first; with true it must already be the hashed
	 * form. Null, malformed or unsalted ids return null.
	 */
	protected CacheInfoSession getSession(String sessionId, final boolean cacheId)
	{
		// After this line sessionId always holds the hashed form used as the map key.
		if (!cacheId)
			sessionId = hashSessionId(sessionId);

		if (sessionId == null)
			return null;

		CacheInfoSession session = null;

		// The node-local cache is checked before the distributed map, so a cached session keeps
		// being served until a purge-session command or another removal evicts it.
		session = m_sessionCache.get(sessionId);
		if (session == null)
			session = (CacheInfoSession)m_instance.getMap("SessionBySessionId").get(sessionId);

		if (session != null)
		{
			// putIfAbsent keeps whichever object was cached first when two threads race.
			m_sessionCache.putIfAbsent(sessionId, session);
			// Each lookup refreshes the session's heartbeat (extension 0, created if absent) so
			// active sessions do not expire.
			pumpSessionHeartbeat(session.getId(), 0, false);
		}

		return session;
	}

	// Returned string is always a clear text session id.
	protected String putSession(final CacheInfoSession session)
	{
		// Returns the clear-text id to give to the client; session.getId() holds the hashed id
		// used as the key.
		String saltId;
		String salt;
		String sessionId;

		// Salt, salt id and the random part are all regenerated on each pass, so a retry starts
		// from completely new values.
		do
		{
			salt = UUID.randomUUID().toString();
			saltId = UUID.randomUUID().toString();
			// setId records the hashed id on the session and returns the clear-text one.
			sessionId = session.setId(saltId, salt, UUID.randomUUID().toString());
		} while ((m_instance.getMap("SessionBySessionId").putIfAbsent(session.getId(), session) != null) ||
				(m_instance.getMap("SaltBySaltId").putIfAbsent(saltId, salt) != null));

		// The heartbeat is written after the session is stored, giving a new session a full window
		// before SessionHeartbeatMonitor can expire it.
		pumpSessionHeartbeat(session.getId(), 0, false);

		return sessionId;
	}

	// Accepts either clear text session id or a cache id.
	// Returns the session object that was removed or null if the session was not found in
	// the cache.
	protected CacheInfoSession removeSession(String sessionId, final boolean cacheId)
	{
		// Returns the removed session, or null when the id is null, empty, malformed or unknown.
		CacheInfoSession session = null;

		// Hashing takes the clear form to the map key; cleanupNode and the monitors already hold
		// the hashed form and pass true.
		if (!cacheId)
			sessionId = hashSessionId(sessionId);

		// An id hashSessionId rejected arrives here as null and skips all removals.
		if ((sessionId != null) && !sessionId.isEmpty())
		{
			// The command map is published to other managers after the local removals.
			final Map<String,Object> message = new HashMap<>();

			// Tokenize sessionId.
			final String[] strings = sessionId.split("_", 3);

			// The second token is the salt id.
			final String saltId = strings[1]; // Salt id.

			// The session, its active usage entry and its salt are removed from the shared maps;
			// removing the salt makes the clear id unresolvable anywhere in the cluster.
			session = (CacheInfoSession)m_instance.getMap("SessionBySessionId").remove(sessionId);
			m_instance.getMap("ActiveSessions").remove(sessionId);
			m_instance.getMap("SaltBySaltId").remove(saltId);

			// Other managers receive this and drop the session from their node-local caches;
			// CommandDistributionTopic does not run it on the publishing node.
			message.put("manager-command", "purge-session");
			message.put("session-id", sessionId);
			publishToTopic(message);
		}

		return session;
	}

	/**
	 * Records that an application holds a ticket on a session, in both indexes; each map is locked
	 * on its own key and released before the next is locked, so the two locks are never held
	 * together.
	 */
	protected void registerSession(final String sessionId, final Id id, final String ticket)
	{
		// Unresolvable session ids are ignored without error.
		final String cacheId = hashSessionId(sessionId);
		if (cacheId == null)
			return;

		CacheInfoApplicationIdSessions tickets = null;
		CacheInfoActiveSession tickets2 = null;
		IMap<Id, CacheInfoApplicationIdSessions> sessionsMap;
		IMap<String, CacheInfoActiveSession> sessionsMap2;

		// Refreshing the heartbeat first keeps the session from expiring while it is being
		// registered as in use.
		pumpSessionHeartbeat(cacheId, 0, false);

		// Per-application index: the application Id maps to its sessions and the tickets held on
		// each.
		sessionsMap = m_instance.getMap("ActiveSessionIdsByApplicationId");
		sessionsMap.lock(id);
		try
		{
			tickets = sessionsMap.get(id);
			if (tickets == null)
				tickets = new CacheInfoApplicationIdSessions();
			// A new index object is created for an application's first session.
			tickets.add(cacheId, ticket);

			sessionsMap.put(id, tickets);
		}
		finally
		{
			sessionsMap.unlock(id);
		}

		// Per-session usage: the hashed id maps to the applications and tickets using it;
		// SessionHeartbeatMonitor will not remove a session while its usage count is above zero.
		sessionsMap2 = m_instance.getMap("ActiveSessions");
		sessionsMap2.lock(cacheId);
		try
		{
			tickets2 = sessionsMap2.get(cacheId);
			if (tickets2 == null)
				tickets2 = new CacheInfoActiveSession();
			// The updated object must be put back, since changing what get returned does not
			// change the map.
			tickets2.add(id, ticket);

			sessionsMap2.put(cacheId, tickets2);
		}
		finally
		{
			sessionsMap2.unlock(cacheId);
		}
	}

	/**
	 * Reverses registerSession, releasing the session side first and then the application side,
	 * again one lock at a time.
	 */
	protected void unregisterSession(final String sessionId, final Id id, final String ticket)
	{
		final String cacheId = hashSessionId(sessionId);
		if (cacheId == null)
			return;

		CacheInfoApplicationIdSessions tickets = null;
		CacheInfoActiveSession tickets2 = null;
		IMap<String, CacheInfoActiveSession> sessionsMap2;
		IMap<Id, CacheInfoApplicationIdSessions> sessionsMap;

		// Refreshing the heartbeat gives the session a fresh window now that its use may be
		// ending.
		pumpSessionHeartbeat(cacheId, 0, false);

		// Session side first: the usage entry is dropped once no application holds a ticket.
		sessionsMap2 = m_instance.getMap("ActiveSessions");
		sessionsMap2.lock(cacheId);
		try
		{
			tickets2 = sessionsMap2.get(cacheId);
			if (tickets2 == null)
				return;
			// Removing one ticket leaves other tickets of the same application in place.
			tickets2.remove(id, ticket);
			// When the count reaches 0 the entry is removed rather than stored empty, which lets
			// SessionHeartbeatMonitor remove the session once its heartbeat lapses.
			if (tickets2.getUsageCount() > 0)
				sessionsMap2.put(cacheId, tickets2);
			else
				sessionsMap2.remove(cacheId);
		}
		finally
		{
			sessionsMap2.unlock(cacheId);
		}

		// Application side second; nothing is done if this application had no index entry.
		sessionsMap = m_instance.getMap("ActiveSessionIdsByApplicationId");
		sessionsMap.lock(id);
		try
		{
			tickets = sessionsMap.get(id);
			if (tickets == null)
				return;
			// The application's index is written back even when it has no sessions left.
			tickets.remove(cacheId, ticket);

			// The put is needed because the change was made on a copy returned by get.
			sessionsMap.put(id, tickets);
		}
		finally
		{
			sessionsMap.unlock(id);
		}
	}

	/**
	 *
	 * @param id Indicates the app id of the app that is being cleaned.
	 */
	protected void cleanupSessions(final Id id)
	{
		CacheInfoApplicationIdSessions tickets = null;
		CacheInfoActiveSession tickets2 = null;
		IMap<Id, CacheInfoApplicationIdSessions> sessionsMap;
		IMap<String, CacheInfoActiveSession> sessionsMap2;

		// Holds the application's key lock for the whole sweep and takes each session's lock
		// inside it.
		sessionsMap = m_instance.getMap("ActiveSessionIdsByApplicationId");
		sessionsMap.lock(id);
		try
		{
			tickets = sessionsMap.get(id);
			if (tickets == null)
				return;

			// A null session set means the application held nothing, and only its index entry is
			// removed below.
			final Set<String> sessions = tickets.getSessions();
			if (sessions != null)
			{
				sessionsMap2 = m_instance.getMap("ActiveSessions");

				// Each session is handled under its own lock so concurrent register or unregister
				// calls on that session wait.
				for (final String session : sessions)
				{
					try
					{
						// The lock is taken inside the try so the finally always unlocks what was
						// locked.
						sessionsMap2.lock(session);
						// The lock succeeds even if the key doesn't exist, so the
						// session tickets can be null here.
						tickets2 = sessionsMap2.get(session);
						if (tickets2 != null)
						{
							// Refreshing the heartbeat gives the session, whose usage may have
							// just dropped, a full window before SessionHeartbeatMonitor can
							// remove it.
							pumpSessionHeartbeat(session, 0, false);

							// Only tickets this application holds on this session are removed;
							// other applications' tickets on the same session stay.
							final Set<String> tickets3 = tickets.getTickets(session);
							if (tickets3 != null)
							{
								for (final String ticket : tickets3)
									tickets2.remove(id, ticket);
							}
							// Here the usage entry is stored back even when empty, unlike
							// unregisterSession, which removes it.
							sessionsMap2.put(session, tickets2);
						}
					}
					finally
					{
						sessionsMap2.unlock(session);
					}
				}
			}

			// The application's index entry is removed while its lock is still held.
			sessionsMap.remove(id);
		}
		finally
		{
			sessionsMap.unlock(id);
		}
	}

	/**
	 * Returns null for an unknown id.
	 */
	protected CacheInfoPolicy getPolicy(final String id)
	{
		return (CacheInfoPolicy)m_instance.getMap("PolicyByPolicyId").get(id);
	}

	protected void putPolicy(final CacheInfoPolicy policy)
	{
		// putIfAbsent leaves an existing policy with the same id unchanged; updatePolicies is the
		// path that replaces policies.
		m_instance.getMap("PolicyByPolicyId").putIfAbsent(policy.getId(), policy);
	}

	protected void removePolicy(final String id)
	{
		// Removing an unknown id does nothing.
		m_instance.getMap("PolicyByPolicyId").remove(id);
	}

	protected void clearPolicy()
	{
		// Clears every policy with no lock; updatePolicies clears under a map lock instead.
		m_instance.getMap("PolicyByPolicyId").clear();
	}

	/**
	 * Replaces the whole policy map with the given one; returns false for null or empty input, or
	 * when the map lock cannot be had within 15 seconds, leaving the map untouched in both cases.
	 */
	protected boolean updatePolicies(final Map<String, CacheInfoPolicy> policies)
	{
		boolean success = false;
		Iterator<Map.Entry<String, CacheInfoPolicy>> iterator;
		Map.Entry<String, CacheInfoPolicy> entry;
		IMap<String, CacheInfoPolicy> cache;

		// An empty map returns false instead of wiping every policy.
		if ((policies != null) && (policies.size() > 0))
		{
			cache = m_instance.getMap("PolicyByPolicyId");
			// lockMap locks the entire map, blocking per-key operations from other nodes while it
			// is held.
			if (cache.lockMap(15, TimeUnit.SECONDS))
			{
				try
				{
					// Clear and refill happen under the same map lock, so other lock holders never
					// see a half-replaced set.
					cache.clear();

					iterator = policies.entrySet().iterator();
					while (iterator.hasNext())
					{
						entry = iterator.next();
						cache.put(entry.getKey(), entry.getValue());
					}

					// Set only after every entry is written; a failed put leaves success false but
					// still unlocks.
					success = true;
				}
				finally
				{
					cache.unlockMap();
				}
			}
		}

		return success;
	}

	/**
	 * Loads policies once per cluster: the lock serialises callers and the flag records
	 * completion.
	 */
	protected void initializePolicies(final Map<String, CacheInfoPolicy> policies)
	{
		AtomicNumber number;

		// A cluster-wide lock, so only one node at a time checks and sets the flag.
		final ILock lock = m_instance.getLock("PolicyInitializationLock");
		lock.lock();
		try
		{
			number = m_instance.getAtomicNumber("PolicyInitializationFlag");
			// The flag starts at 0 and is set to 1 only by a successful update, so a failed or
			// empty update leaves it 0 and lets the next caller try again.
			if (number.get() == 0)
			{
				// If updatePolicies cannot get the map lock within 15 seconds, this call gives up
				// and the flag stays 0.
				if (updatePolicies(policies))
					number.set(1);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * A random UUID followed by the base64 MD5 of origin's bytes in the platform default charset;
	 * origin must not be null.
	 */
	protected String generateSessionId(final String origin)
	{
		return UUID.randomUUID() + Utils.getBase64MD5(origin.getBytes());
	}

	/**
	 * The generated number is unique across the cluster, and the cluster time is paired with it to
	 * build the Id.
	 */
	protected Id generateObjectId()
	{
		// The "ObjectId" generator is shared cluster-wide, so no two nodes get the same number
		// from it.
		final long id = m_instance.getIdGenerator("ObjectId").newId();
		final long time = m_instance.getCluster().getClusterTime();

		return new Id(id, time);
	}

	/**
	 * Same construction as generateObjectId, with a separate counter for request ids.
	 */
	protected Id generateRequestId()
	{
		final long id = m_instance.getIdGenerator("RequestId").newId();
		final long time = m_instance.getCluster().getClusterTime();

		return new Id(id, time);
	}

	/**
	 * Publishes this provider's service types: the type name, this node's Id in the type's
	 * provider set, and a CacheInfoService definition; m_id must already be set, so this runs from
	 * registerNode.
	 */
	protected void registerServiceTypes()
	{
		Iterator<String>		iterator;
		CacheInfoService		service;
		String					key;

		// Nodes with no loaded service types publish nothing.
		if (m_serviceTypes != null)
		{
			iterator = m_serviceTypes.keySet().iterator();
			while (iterator.hasNext())
			{
				key = iterator.next();

				// Key and value are both the name, so the map serves as a cluster-wide set of type
				// names.
				m_instance.getMap("ServiceTypesByName").put(key, key);
				// Adding to a set is idempotent, so re-registration does not duplicate this node.
				m_instance.getSet("ServiceType." + key).add(m_id);

				// The definition records the implementing class name; putService overwrites any
				// earlier definition with the same name.
				service = new CacheInfoService();
				service.setName(key);
				service.setServiceClass(m_serviceTypes.get(key).m_serviceType.getClass().getName());
				putService(service);

			}
		}
	}

	/**
	 * Adds this controller's Id to each loaded type's controller set, which allocateController
	 * draws candidates from.
	 */
	protected void registerApplicationTypes()
	{
		Iterator<String> iterator;
		String key;

		// Nodes without application types register nothing.
		if ((m_applicationTypes != null) && (m_applicationTypes.size() > 0))
		{
			iterator = m_applicationTypes.keySet().iterator();
			while (iterator.hasNext())
			{
				key = iterator.next();
				// Type names stay in this map after every controller leaves; only the per-type
				// sets shrink.
				m_instance.getMap("ApplicationsTypesByName").put(key, key);
				m_instance.getSet("ApplicationsType." + key).add(m_id);
			}
		}
	}

	protected void unregisterApplicationTypes()
	{
		unregisterApplicationTypes(m_id);
	}

	/**
	 * Walks every known type name and removes the Id from each type's set, since the caller may
	 * not know which types the node had; a null Id does nothing.
	 */
	protected void unregisterApplicationTypes(final Id id)
	{
		if (id != null)
		{
			// The double cast only changes the compile-time type of the key set.
			for (final String typeName : (Set<String>)(Set)m_instance.getMap("ApplicationsTypesByName").keySet())
				m_instance.getSet("ApplicationsType." + typeName).remove(id);
		}
	}

	protected void unRegisterServiceTypes()
	{
		unRegisterServiceTypes(m_id);
	}

	/**
	 * Same sweep for service types, removing the Id from every "ServiceType." set.
	 */
	protected void unRegisterServiceTypes(final Id id)
	{
		if (id != null)
		{
			for (final String typeName : (Set<String>)(Set)m_instance.getMap("ServiceTypesByName").keySet())
				m_instance.getSet("ServiceType." + typeName).remove(id);
		}
	}

	/**
	 * Registers this node cluster-wide: a new Id, a node session, the node record and unique name,
	 * then role-specific entries. It throws on an invalid or duplicate node or controller name,
	 * and must run after start.
	 */
	protected void registerNode() throws Exception
	{
		CacheInfoNode node;
		CacheInfoController controller;
		CacheInfoServiceProvider provider;
		CacheInfoSession session;
		IMap<Id, Member> managerMembers;
		IMap<Member, Id> membersById;
		Member member;

		// Check node name is valid.
		if (!Utils.isValidName(getNodeName()))
			throw new Exception("The node name [" + getNodeName() + "] is invalid");

		// A fresh Id on every registration, so a restarted node never reuses its previous
		// identity.
		m_id = generateObjectId();

		// The node's own session is named by the node and bound to its Id; its clear id goes into
		// controller requests as session-id.
		session = new CacheInfoSession();
		session.setNode(getNodeName(), m_id);
		session.setToken(getNodeName());
		// putSession returns the clear id; only the hashed id (session.getId()) is stored in the
		// node record, which is what cleanupNode passes to removeSession.
		m_nodeSessionId = putSession(session);

		// The record carries roles and addresses that node lists and nodePing read.
		node = new CacheInfoNode();
		node.setManager(isManager());
		node.setController(isController());
		node.setServiceProvider(isServiceProvider());
		node.setName(getNodeName());
		node.setInstance(getNodeInstance());
		node.setAddress(getAddress());
		node.setAdminAddress(getAdminAddress());
		node.setClusterName(getClusterName());
		node.setClusterInstance(getClusterInstance());
		node.setSessionId(session.getId());

		// The record is stored before the name is claimed.
		m_instance.getMap("NodesById").put(m_id, node);

		// putIfAbsent makes the name claim atomic; a second node with the same name gets the
		// exception.
		if (m_instance.getMap("NodeIdsByName").putIfAbsent(getNodeName(), m_id) != null)
			throw new Exception("The node name [" + getNodeName() + "] already exists");

		// Managers are tracked through Hazelcast membership and need no heartbeat; other nodes
		// start a controller heartbeat pump that managers monitor.
		if (isManager())
		{
			membersById = m_instance.getMap("Members");
			managerMembers = m_instance.getMap("ManagerMembersById");
			member = m_instance.getCluster().getLocalMember();

			// The member key is locked around the put, matching cleanupNode's lock before its
			// compare-and-remove on the same key.
			membersById.lock(member);
			membersById.put(member, m_id);
			membersById.unlock(member);

			managerMembers.put(m_id, member);
		}
		else
		{
			// The pump is built, given the Id and started, in that order.
			m_controllerHeartbeatPump = new ControllerHeartbeatPump();
			m_controllerHeartbeatPump.m_id = m_id;
			m_controllerHeartbeatPump.initialize();
			// start writes the first heartbeat synchronously before the periodic thread begins.
			m_controllerHeartbeatPump.start();
		}

		// Controllers publish their record and claim their name before advertising application
		// types, so a controller id found in a type set can be resolved.
		if (isController())
		{
			controller = new CacheInfoController();
			controller.setName(getNodeName());
			controller.setStatus("started");
			controller.setLoad(0);
			m_instance.getMap("ControllersById").put(m_id, controller);

			// Controller names are claimed atomically, like node names.
			if (m_instance.getMap("ControllerIdsByName").putIfAbsent(getNodeName(), m_id) != null)
				throw new Exception("The controller name [" + getNodeName() + "] already exists");

			// After this the controller can be chosen by allocateController.
			registerApplicationTypes();
		}

		// Service providers record their provider entry and then publish their service types.
		if (isServiceProvider())
		{
			provider = new CacheInfoServiceProvider();
			provider.setName(getNodeName());
			m_instance.getMap("ServiceProvidersById").put(m_id, provider);
			// A plain put, so a later provider with the same name replaces this mapping.
			m_instance.getMap("ServiceProviderIdsByName").put(getNodeName(), m_id);
			registerServiceTypes();
		}
	}

    // Unregisters this node's information from the cluster maps
    protected void unregisterNode () {
        // Stops this node's heartbeat pump first so it does not write new heartbeats while the
        // entries are being removed.
        if (!isManager()) {
            try {
                if (m_controllerHeartbeatPump != null) {
                    m_controllerHeartbeatPump.interrupt();
                    // Waits at most 10 ms for the pump thread to finish.
                    m_controllerHeartbeatPump.join(10L);
                }
            } catch(Exception e) {
                // Welp, did our best without an exception
            }
        }
        // Without a Hazelcast instance there is nothing to remove.
        if (m_instance == null) {
            return;
        }
        // cleanupNode removes the session, manager member entries, controller entries and node
        // name; the steps after it repeat some of these and cover service provider entries.
        cleanupNode(m_id);
        // The local member entry is removed under its key lock, matching registerNode.
        if (isManager()) {
            m_instance.getMap("ManagerMembersById").remove(m_id);
            IMap<Member,Id> map = m_instance.getMap("Members");
            Member member = m_instance.getCluster().getLocalMember();
            map.lock(member);
            map.remove(member);
            map.unlock(member);
        }
        // Name mappings are removed only while they still point at this Id, so a newer node that
        // took the name keeps it.
        if (isController()) {
            unregisterApplicationTypes();
            m_instance.getMap("ControllersById").remove(m_id);
            Id id2 = (Id)m_instance.getMap("ControllerIdsByName").get(getNodeName());
            // The same Id comparison protects name mappings in both branches.
            if (id2 != null && id2.equals(m_id)) {
                m_instance.getMap("ControllerIdsByName").remove(getNodeName());
            }
        }
        if (isServiceProvider()) {
            unRegisterServiceTypes();
            m_instance.getMap("ServiceProvidersById").remove(m_id);
            Id id2 = (Id)m_instance.getMap("ServiceProviderIdsByName").get(getNodeName());
            if (id2 != null && id2.equals(m_id)) {
                m_instance.getMap("ServiceProviderIdsByName").remove(getNodeName());
            }
        }
        // The node record goes last, after every entry that refers to this Id.
        m_instance.getMap("NodesById").remove(m_id);
    }

    // Cleans up the data associated with a node when it's registration
    // expired
    protected void cleanupNode (Id id) {
        // Null Ids come from cleanupMember when a departed member had no registered node.
        if (id == null) {
            return;
        }
        if (m_instance == null) {
            return;
        }
        // A missing node record means the node was already cleaned up, so the call does nothing.
        CacheInfoNode node = (CacheInfoNode)m_instance.getMap("NodesById").get(id);
        if (node == null) {
            return;
        }
        // The record holds the hashed session id, hence cacheId true.
        removeSession(node.getSessionId(),true);
        // Manager cleanup finds the Member through ManagerMembersById and removes the Members
        // entry only if it still maps to this Id.
        if (node.getManager()) {
            Id id2;
            Member member = (Member)m_instance.getMap("ManagerMembersById").get(id);
            // With no member entry only the Id-keyed entry is removed.
            if (member != null) {
                IMap<Member,Id> map = m_instance.getMap("Members");
                map.lock(member);
                id2 = (Id)map.get(member);
                // The compare runs under the member's key lock, so a registration that rewrote the
                // entry meanwhile is not undone.
                if (id2 != null && id2.equals(id)) {
                    map.remove(member);
                }
                map.unlock(member);
            }
            m_instance.getMap("ManagerMembersById").remove(id);
        }
        // Controller cleanup removes the Id from every type set, the controller record, and the
        // name mapping when it still points at this Id.
        if (node.getController()) {
            unregisterApplicationTypes(id);
            m_instance.getMap("ControllersById").remove(id);
            Id id2 = (Id)m_instance.getMap("ControllerIdsByName").get(node.getName());
            if (id2!= null && id2.equals(id)) {
                m_instance.getMap("ControllerIdsByName").remove(node.getName());
            }
        }
        // Name mappings are removed only when they still refer to this Id, so a node re-registered
        // under the same name keeps its mapping.
        m_instance.getMap("NodesById").remove(id);
        Id id2 = (Id)m_instance.getMap("NodeIdsByName").get(node.getName());
        if (id2!= null && id2.equals(id)) {
            m_instance.getMap("NodeIdsByName").remove(node.getName());
        }
    }

    // Cleans up the data for a node when it's registration expires based
    // on it's local cluster member
    protected void cleanupMember (Member member) {
        // Resolves the departed member to its node Id; cleanupNode treats a null Id as nothing to
        // do.
        cleanupNode((Id)m_instance.getMap("Members").get(member));
    }

    // Returns the member of the cluster that is the owner of the given key
    protected Member getKeyOwner (Object key) {
        // Owner of the partition holding the key; every key maps to one partition with one owner.
        return m_instance.getPartitionService().getPartition(key).getOwner();
    }

    // Dumps all of the hazelcast maps for this node to the given
    // writer. Each line in the text is prefixed with the owner which
    // allows you to collect the hazelcast contents between multiple
    // nodes and sort them.
    protected void dumpHazelcast(PrintWriter writer) {
        // Each printed line names the owner of the key's partition, so dumps from several nodes
        // can be merged and sorted.
        writer.println();
        // Iterating entrySet pulls entries from every partition across the cluster, so a large map
        // produces a long dump.
        Iterator<Map.Entry<Member,Id>> it1 = m_instance.<Member,Id>getMap("Members").entrySet().iterator();
        writer.println("Dumping Hazelcast Map Members");
        while (it1.hasNext()) {
            Map.Entry<Member,Id> entry = it1.next();
            writer.println("Owner= " + getKeyOwner(entry.getKey()) + " Member=" + entry.getKey() + " Id=" + entry.getValue());
        }
        writer.println();
        Iterator<Map.Entry<Id,CacheInfoNode>> it2 = m_instance.<Id,CacheInfoNode>getMap("NodesById").entrySet().iterator();
        writer.println("Dumping Hazelcast Map NodesById");
        while (it2.hasNext()) {
            Map.Entry<Id,CacheInfoNode> entry = it2.next();
            writer.println("Owner= " + getKeyOwner(entry.getKey()) + " Id=" + entry.getKey() + " NodeInfo=" + entry.getValue());
        }
        writer.println();
        Iterator<Map.Entry<Id,Member>> it3 = m_instance.<Id,Member>getMap("ManagerMembersById").entrySet().iterator();
        writer.println("Dumping Hazelcast Map ManagerMembersById");
        while (it3.hasNext()) {
            Map.Entry<Id,Member> entry = it3.next();
            writer.println("Owner= " + getKeyOwner(entry.getKey()) + " Id=" + entry.getKey() + " Member=" + entry.getValue());
        }
        writer.println();
        Iterator<Map.Entry<Id,Object>> it6 = m_instance.<Id,Object>getMap("ControllerMembersById").entrySet().iterator();
        writer.println("Dumping Hazelcast Map ControllerMembersById");
        while (it6.hasNext()) {
            Map.Entry<Id,Object> entry = it6.next();
            writer.println("Owner= " + getKeyOwner(entry.getKey()) + " Id=" + entry.getKey() + " Member=" + entry.getValue());
        }
        writer.println();
        Iterator<Map.Entry<Id,CacheInfoController>> it4 = m_instance.<Id,CacheInfoController>getMap("ControllersById").entrySet().iterator();
        writer.println("Dumping Hazelcast Map ControllersById");
        while (it4.hasNext()) {
            Map.Entry<Id,CacheInfoController> entry = it4.next();
            writer.println("Owner= " + getKeyOwner(entry.getKey()) + " Id=" + entry.getKey() + " ControllerInfo=" + entry.getValue());
        }
        writer.println();
        Iterator<Map.Entry<String,Id>>it5 = m_instance.<String,Id>getMap("ControllerIdsByName").entrySet().iterator();
        writer.println("Dumping Hazelcast Map ControllerIdsByName");
        while (it5.hasNext()) {
            Map.Entry<String,Id> entry = it5.next();
            writer.println("Owner= " + getKeyOwner(entry.getKey()) + " Name=" + entry.getKey() + " Id=" + entry.getValue());
        }
        writer.println();
        // A MultiMap entry set yields one entry per value, so a type with several controllers
        // prints several lines.
        Iterator<Map.Entry<String,Id>> it6b = m_instance.<String,Id>getMultiMap("ControllerIdsByApplicationType").entrySet().iterator();
        writer.println("Dumping Hazelcast MultiMap ControllerIdsByApplicationType");
        while (it6b.hasNext()) {
            Map.Entry<String,Id> entry = it6b.next();
            writer.println("Owner= " + getKeyOwner(entry.getKey()) + " AppType=" + entry.getKey() + " ControllerId=" + entry.getValue());
        }
        writer.println();
        // The workspace entry set is kept so the second loop can reach each workspace's
        // per-workspace map.
        Set<Map.Entry<String,CacheInfoWorkspace>> workspacesSet = m_instance.<String,CacheInfoWorkspace>getMap("WorkspacesByNames").entrySet();
        Iterator<Map.Entry<String,CacheInfoWorkspace>> it7 = workspacesSet.iterator();
        writer.println("Dumping Hazelcast Map WorkspacesByNames");
        while (it7.hasNext()) {
            Map.Entry<String,CacheInfoWorkspace> entry = it7.next();
            writer.println("Owner= " + getKeyOwner(entry.getKey()) + " Name=" + entry.getKey() + " Id=" + entry.getValue());
        }
        writer.println();
        // Per-workspace map names are built as "Applications." plus the workspace name.
        for (Map.Entry<String,CacheInfoWorkspace> entry : workspacesSet) {
            String mapName = "Applications." + entry.getValue().getName();
            Iterator<Map.Entry<String,Object>> it8 = m_instance.<String,Object>getMap(mapName).entrySet().iterator();
            writer.println("Dumping Hazelcast Map " + mapName);
            while (it8.hasNext()) {
                Map.Entry<String,Object> e8 = it8.next();
                writer.println("Owner= " + getKeyOwner(e8.getKey()) + " Name=" + e8.getKey() + " Id=" + e8.getValue());
            }
            writer.println();
        }
    }

    /**
     * A null Id returns null instead of reaching the map.
     */
    private CacheInfoKeyMap getKeyMap(Id id) {
        if (id != null) {
            return (CacheInfoKeyMap)m_instance.getMap("KeyMapsById").get(id);
        } else {
            return null;
        }
    }

    /**
     * Returns false and stores nothing for a null Id.
     */
    private boolean putKeyMap(Id id, CacheInfoKeyMap keyMap) {
        if (id != null) {
            m_instance.getMap("KeyMapsById").put(id,keyMap);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null Id takes no lock, and the matching unlock likewise skips it.
     */
    private void lockKeyMap(Id id) {
        if (id != null) {
            m_instance.getMap("KeyMapsById").lock(id);
        }
    }

    private void unlockKeyMap(Id id) {
        if (id != null) {
            m_instance.getMap("KeyMapsById").unlock(id);
        }
    }

    // Builds the map key for an application from its workspace and name.
    private String getApplicationKey(String workspace, String name) {
        // Both parts are trimmed, not lowercased; for example " prod " and "app1 " give
        // "prod.app1". Callers lowercase names beforehand.
        return workspace.trim() + "." + name.trim();
    }

    /**
     * Adds the instance index for messages; for example "prod", "app1", 2 gives "prod.app1.2".
     */
    private String getApplicationName(String workspace, String name, int index) {
        return workspace.trim() + "." + name.trim() + "." + index;
    }

    /**
     * Blank or null workspace or name returns null without a map lookup.
     */
    private CacheInfoApplication getApplication(String workspace, String name) {
        if (workspace == null || workspace.trim().isEmpty() || name == null || name.trim().isEmpty()) {
            return null;
        }
        String appKey = getApplicationKey(workspace,name);
        return (CacheInfoApplication)m_instance.getMap("ApplicationsByWorkspaceAndName").get(appKey);
    }

    /**
     * Overwrites the stored application with the given object, so callers must hold the
     * application lock while they read, change and write it back; blank names are refused with
     * false.
     */
    private boolean putApplication(
        CacheInfoApplication application) {
        if (application.getWorkspace() == null ||
            application.getWorkspace().trim().isEmpty() ||
            application.getName() == null ||
            application.getName().trim().isEmpty()) {
            return false;
        }
        // The key is rebuilt from the object's own workspace and name.
        String appKey = getApplicationKey(application.getWorkspace(),application.getName());
        m_instance.getMap("ApplicationsByWorkspaceAndName").put(appKey, application);
        return true;
    }

    /**
     * Blank names take no lock, and unlockApplication makes the same check, so lock and unlock
     * stay paired.
     */
    private void lockApplication(String workspace, String name) {
        if (workspace == null || workspace.trim().isEmpty() || name == null || name.trim().isEmpty()) {
            return;
        }
        // The workspace lock is taken before the application lock.
        lockWorkspace(workspace);
        // Hazelcast key locks are re-entrant for the holding thread, so callers that already
        // locked the workspace, such as rpcClusterRemoveApplication, can call this safely and must
        // unlock as often as they locked.
        String appKey = getApplicationKey(workspace,name);
        m_instance.getMap("ApplicationsByWorkspaceAndName").lock(appKey);
    }

    /**
     * Unlocks in reverse order of lockApplication.
     */
    private void unlockApplication(String workspace, String name) {
        if (workspace == null || workspace.trim().isEmpty() || name == null || name.trim().isEmpty()) {
            return;
        }
        String appKey = getApplicationKey(workspace,name);
        m_instance.getMap("ApplicationsByWorkspaceAndName").unlock(appKey);
        // The workspace lock is released after the application lock.
        unlockWorkspace(workspace);
    }

    /**
     * Returns the instance record or null; a null Id returns null.
     */
    protected CacheInfoApplicationInstanceId getApplicationInstance(Id id) {
        if (id != null) {
            return (CacheInfoApplicationInstanceId)m_instance.getMap("ApplicationsById").get(id);
        } else {
            return null;
        }
    }

    /**
     * Returns false and stores nothing for a null Id.
     */
    private boolean putApplicationInstance(
        Id id, CacheInfoApplicationInstanceId appId) {
        if (id != null) {
            m_instance.getMap("ApplicationsById").put(id, appId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null Ids take no lock; unlockApplicationInstance has the same check.
     */
    private void lockApplicationInstance(Id id) {
        if (id != null) {
            m_instance.getMap("ApplicationsById").lock(id);
        }
    }

    private void unlockApplicationInstance(Id id) {
        if (id != null) {
            m_instance.getMap("ApplicationsById").unlock(id);
        }
    }

    // Return service definition (CacheInfoService bean) by name.
    private CacheInfoService getService(String name) {
        // The name must not be null, since it is trimmed before the lookup.
        String serviceKey = name.trim();
        return (CacheInfoService)m_instance.getMap("ServicesByName").get(serviceKey);
    }

    /**
     * Always returns true; the definition is stored under its trimmed name and replaces any
     * earlier one.
     */
    private boolean putService(CacheInfoService service) {
        String serviceKey = service.getName().trim();
        m_instance.getMap("ServicesByName").put(serviceKey, service);
        return true;
    }

    /**
     * Null or blank names take no lock.
     */
    private void lockService(String name) {
        if (Utils.trim(name) == null) {
            return;
        }
        String serviceKey = name.trim();
        m_instance.getMap("ServicesByName").lock(serviceKey);
    }

    /**
     * Null or blank names are not unlocked, matching lockService.
     */
    private void unlockService(String name) {
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        String serverKey = name.trim();
        m_instance.getMap("ServicesByName").unlock(serverKey);
    }

    /**
     * Returns the stored workspace, whichever thread created it; null or blank names return null.
     */
    private CacheInfoWorkspace addWorkspace(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        CacheInfoWorkspace workspace = new CacheInfoWorkspace();
        workspace.setName(name.trim());
        // putIfAbsent returns the existing entry when another caller created the workspace first,
        // and that entry is returned instead of the new object.
        CacheInfoWorkspace result = (CacheInfoWorkspace)m_instance.getMap("WorkspacesByNames").putIfAbsent(workspace.getName(),workspace);
        if (result != null) {
            return result;
        } else {
            return workspace;
        }
    }

    /**
     * The name is trimmed but not lowercased; callers lowercase first.
     */
    private CacheInfoWorkspace getWorkspace(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        return (CacheInfoWorkspace)m_instance.getMap("WorkspacesByNames").get(name.trim());
    }

    /**
     * Null or blank names take no lock; unlockWorkspace has the same check.
     */
    private void lockWorkspace(String name) {
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        m_instance.getMap("WorkspacesByNames").lock(name.trim());
    }

    private void unlockWorkspace(String name) {
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        m_instance.getMap("WorkspacesByNames").unlock(name.trim());
    }

    /**
     * Null Ids return null.
     */
    private CacheInfoController getController(Id id) {
        if (id != null) {
            return (CacheInfoController)m_instance.getMap("ControllersById").get(id);
        } else {
            return null;
        }
    }

    /**
     * Unknown names resolve to a null Id and therefore a null controller.
     */
    private CacheInfoController getController(String name) {
        return getController(getControllerId(name));
    }

    /**
     * Trims but does not lowercase, so names must already be lowercase to match registered
     * controllers.
     */
    private Id getControllerId(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        } else {
            return (Id)m_instance.getMap("ControllerIdsByName").get(name.trim());
        }
    }

    // Picks a controller id that an instance of an application could be run on. This
    // is driven by the affinities of the instance and the controllers that support
    // the application type.
    protected Id allocateController(Instance instance) {
        // Normal allocation, not a failover test.
        return allocateController(instance,false);
    }

    /**
     * With testFailover, the instance's current controller is held in other and chosen again only
     * if nodePing shows it alive. Strong positive controller affinities are checked first, then
     * controllers of running instances with weak positive affinities, then the type's controllers
     * minus excluded ones, picked from weighted pools.
     */
    protected Id allocateController(Instance instance, boolean testFailover) {
        List<Instance.Affinity> result = null;
        Id other = null;
        // A null instance is logged at debug level and gives null.
        if (instance == null) {
            Message._700080.debug(LOGGER);
            return null;
        }
        // other stays null for normal starts, so every equals(other) check below is false and no
        // ping is made.
        if (testFailover) {
            other = getControllerId(instance.getController());
        }
        // The first affinity returned by getAffinities(2, 1, 1) decides on its own: its controller
        // is returned even when the name resolves to null.
        result = instance.getAffinities(2, 1, 1);
        Iterator<Instance.Affinity> it;
        if (result != null) {
            it = result.iterator();
            // Only the first returned affinity is used; any further ones are ignored.
            if (it.hasNext()) {
                Id id = getControllerId(((Instance.Affinity)it.next()).getSubject());
                // If the named controller is the current one and it does not answer a ping,
                // allocation fails outright instead of falling back.
                if (id != null && id.equals(other) && !nodePing(id)) {
                    return null;
                } else {
                    return id;
                }
            }
        }
        // For affinities from getAffinities(1, 1, 1), the subject is another instance of the same
        // application, found by index.
        result = instance.getAffinities(1, 1, 1);
        if (result != null) {
            for (Instance.Affinity affinity : result) {
                // A null instance at the subject index is skipped.
                Instance otherInstance = instance.getApplication().getInstance(affinity.getSubjectIndex());
                if (otherInstance != null) {
                    String otherStatus = otherInstance.getCurrentStatus();
                    // Only instances whose current status starts with "start" count as running,
                    // which covers "starting", "started" and "started-running".
                    if (otherStatus != null && otherStatus.startsWith("start")) {
                        Id id = getControllerId(otherInstance.getController());
                        // The running instance's controller is returned unless it is the current
                        // controller and does not answer a ping.
                        if (id != null && (!id.equals(other) || nodePing(id))) {
                            return id;
                        }
                    }
                }
            }
        }
        // Candidates are all controllers registered for the application's type; toArray copies
        // them out of the distributed set.
        Object[] ids = m_instance.getSet("ApplicationsType."+instance.getApplication().getType()).toArray();
        if (ids == null) {
            return null;
        }
        // A LinkedList, so candidates can be removed by value below.
        List<Id> availIds = new LinkedList<Id>();
        for (Object object : ids) {
            availIds.add((Id)object);
        }
        // Strong non-affinities, we take out any strong anti-affinity from
        // the available list.
        result = instance.getAffinities(2, 1, 2);
        // remove on a null Id, from an unknown controller name, does nothing.
        if (result != null) {
            for (Instance.Affinity affinity : result) {
                availIds.remove(getControllerId(affinity.getSubject()));
            }
        }
        // Weak non-affinities, we take out the controller of the other
        // instance from the available list if that instance is running.
        result = instance.getAffinities(1, 1, 2);
        // A negative affinity to another instance counts only while that instance is running.
        if (result != null) {
            for (Instance.Affinity affinity : result) {
                Instance otherInstance = instance.getApplication().getInstance(affinity.getSubjectIndex());
                if (otherInstance != null) {
                    String otherStatus = otherInstance.getCurrentStatus();
                    if (otherStatus != null && otherStatus.startsWith("start")) {
                        // Removes the running instance's controller from the unweighted
                        // candidates.
                        availIds.remove(getControllerId(otherInstance.getController()));
                    }
                }
            }
        }

        // Sort the controllers named by the remaining affinities into a
        // positive, a negative and a both list by the charge of each affinity.
        List<Id> weightedPositive = new LinkedList<Id>();
        // For example, a controller named by one positive and one negative affinity ends up only
        // in weightedBoth, and one named only by positive affinities appears once in
        // weightedPositive.
        List<Id> weightedNegative = new LinkedList<Id>();
        List<Id> weightedBoth = new LinkedList<Id>();
        // Every returned affinity is classified here, whatever its strength.
        result = instance.getAffinities(0, 3, 0);
        if (result != null) {
            for (Instance.Affinity affinity : result) {
                Id id = null;
                // Affinities of type 1 point at an instance; they count only while that instance
                // is running.
                if (affinity.getType() == 1) {
                    Instance otherInstance = instance.getApplication().getInstance(affinity.getSubjectIndex());
                    if (otherInstance == null) {
                        continue;
                    }
                    String otherStatus = otherInstance.getCurrentStatus();
                    if (otherStatus == null || !otherStatus.startsWith("start")) {
                        continue;
                    }
                    // The running instance's current controller stands in for the affinity.
                    id = getControllerId(otherInstance.getController());
                } else {
                    // Other affinity types name a controller directly.
                    id = getControllerId(affinity.getSubject());
                }
                // Unknown controller names are skipped.
                if (id == null) {
                    continue;
                }
                // Ok, we remove this controller from any pool it might be in.
                availIds.remove(id);
                // Charge 1 is the positive case, as the branch's comments state.
                if (affinity.getCharge() == 1) {
                    // If this contoller is negative, remove it from the
                    // negative list and put it into the both list.
                    if (weightedNegative.contains(id)) {
                        weightedNegative.remove(id);
                        if (!weightedBoth.contains(id)) {
                            weightedBoth.add(id);
                        }
                    } else {
                        // If this is the first time we see it with a charge,
                        // then it goes to the positive list, and if it's
                        // already been seen for some reason, we just omit it.
                        if (!weightedBoth.contains(id) && !weightedPositive.contains(id)) {
                            weightedPositive.add(id);
                        }
                    }
                } else {
                    // If the controller was positive already, take it out
                    // and put it in the both list.
                    if (weightedPositive.contains(id)) {
                        weightedPositive.remove(id);
                        if (!weightedBoth.contains(id)) {
                            weightedBoth.add(id);
                        }
                    } else {
                        // Same as the above, but for negative. Add it if we
                        // haven't seen it before.
                        if (!weightedBoth.contains(id) && !weightedNegative.contains(id)) {
                            weightedNegative.add(id);
                        }
                    }
                }
            }
        }
        // Pick at random from the lists in order of preference: positive,
        // unweighted, both, negative. The current controller is only picked
        // again if it answers a ping.
        while (weightedPositive.size() > 0) {
            // Picks at random, so each positive controller is equally likely; a failed current
            // controller is dropped and another pick is made.
            Id id = weightedPositive.get(m_random.nextInt(weightedPositive.size()));
            // The current controller is reused only if it answers a ping; otherwise it leaves the
            // pool.
            if (id.equals(other)) {
                if (nodePing(id)) {
                    return id;
                } else {
                    weightedPositive.remove(id);
                    continue;
                }
            } else {
                return id;
            }
        }
        // Unweighted candidates come next, with the same ping rule for the current controller.
        while (availIds.size() > 0) {
            Id id = availIds.get(m_random.nextInt(availIds.size()));
            if (id.equals(other)) {
                if (nodePing(id)) {
                    return id;
                } else {
                    availIds.remove(id);
                    continue;
                }
            } else {
                return id;
            }
        }
        // Controllers with mixed charges come after the unweighted ones.
        while (weightedBoth.size() > 0) {
            Id id = weightedBoth.get(m_random.nextInt(weightedBoth.size()));
            if (id.equals(other)) {
                if (nodePing(id)) {
                    return id;
                } else {
                    weightedBoth.remove(id);
                    continue;
                }
            } else {
                return id;
            }
        }
        // Negatively weighted controllers are the last resort before failure.
        while (weightedNegative.size() > 0) {
            Id id = weightedNegative.get(m_random.nextInt(weightedNegative.size()));
            if (id.equals(other)) {
                if (nodePing(id)) {
                    return id;
                } else {
                    weightedNegative.remove(id);
                    continue;
                }
            } else {
                return id;
            }
        }
        // Null means no controller qualified, for example when the type has no registered
        // controllers.
        return null;
    }

    //  Chooses a controller without respect to affinities, just to spread
    //  the load.
    protected Id chooseController(Instance instance, Id other) {
        // Picks a random controller of the instance's type, stepping to the next one when it hits
        // other.
        Object[] ids = m_instance.getSet("ApplicationsType."+instance.getApplication().getType()).toArray();
        if (ids == null) {
            return null;
        }
        // For example with [A, B, C] and other B: a random pick of B returns C; with other C and a
        // pick of C the index wraps to A; a single controller equal to other gives null.
        if (ids.length > 0) {
            // Only one retry step is made, so a list of two where both picks land on other still
            // returns the other controller.
            int index = m_random.nextInt(ids.length);
            Id id = (Id)ids[index];
            if (other == null) {
                return id;
            }
            // Unlike allocateController, no ping is made here.
            if (id.equals(other)) {
                // Stepping past the end wraps to index 0, except when there is only one
                // controller.
                if (++index == ids.length) {
                    return ((ids.length > 1) ? (Id)ids[0] : null);
                } else {
                    return (Id)ids[index];
                }
            } else {
                return id;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns true when id is this node, or when the node answers Node.ping with rpc-status
     * success; any lookup, transport, interrupt or status failure returns false.
     */
    protected boolean nodePing(Id id) {
        // If we're pinging ourself, then return true (success)
        if (m_id.equals(id)) {
            // Pinging this node needs no RPC.
            return true;
        }
        // An unregistered node cannot be pinged.
        CacheInfoNode node = getNode(id);
        if (node == null) {
            return false;
        }
        // A null client means the stored address was malformed.
        XmlRpcClient client = getNodeClient(node.getAddress());
        if (client == null) {
            return false;
        }
        // Node.ping takes a single, empty request map.
        HashMap<String, Object> request = new HashMap<String, Object>();
        Vector<Object> params = new Vector<Object>();
        params.add(request);
        RpcAsyncReturn returnObj = new RpcAsyncReturn();
        try {
            // The call is asynchronous but waited on at once, so this thread blocks for up to the
            // client's 60-second timeouts.
            client.executeAsync("Node.ping", params, returnObj);
        } catch(XmlRpcException e) {
            Message._700081.info(LOGGER,e,node.getName());
            return false;
        }
        try {
            // An interrupt counts as an unreachable node.
            returnObj.waitForResult();
        } catch(InterruptedException e) {
            return false;
        }
        // Transport or fault errors reported through the async return count as failure.
        if (returnObj.hasError() == true) {
            return false;
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> response = (Map<String, Object>)returnObj.getResult();
            // Any status other than "success" counts as failure.
            if (!((String)response.get("rpc-status")).equals("success")) {
                return false;
            }
        }
        return true;
    }

    // Returns the CacheInfoServiceProvider associated with the given id.
    private CacheInfoServiceProvider getServiceProvider(Id id) {
        // Null Ids return null.
        if (id != null) {
            return (CacheInfoServiceProvider)m_instance.getMap("ServiceProvidersById").get(id);
        } else {
            return null;
        }
    }

    // Returns the CacheInfoServiceProvider associated with the given node
    // name.
    private CacheInfoServiceProvider getServiceProvider(String name) {
        // Unknown names resolve to null.
        return getServiceProvider(getServiceProviderId(name));
    }

    // Returns the id for the CacheInfoServiceProvider associated with the
    // given name.
    private Id getServiceProviderId(String name) {
        // Trims but does not lowercase the name.
        if (name == null || name.trim().isEmpty()) {
            return null;
        } else {
            return (Id)m_instance.getMap("ServiceProviderIdsByName").get(name.trim());
        }
    }

    // Chooses a service provider with the given service type, honouring a
    // bind to a named node and avoiding the given id where possible.
    protected Id chooseServiceProvider(
        String serviceName, String serviceBindName,
        String serviceBindStrength, Id other) {
        // With a bind name, a providing bound node always wins; a strong binding fails (null) when
        // that node is unknown or does not provide the type, while a weak one falls through.
        // Otherwise the local node is preferred, then a random provider avoiding other.
        Id id;
        // The double cast only changes the compile-time type; no type has providers means null.
        Set<Id> ids = (Set<Id>)(Set)m_instance.getSet("ServiceType."+serviceName);
        if (ids == null || ids.size() == 0) {
            return null;
        }
        // For example, with bind name "n1" and strength "strong", null is returned unless "n1"
        // exists and is in the provider set.
        if (serviceBindName != null) {
            id = getNodeId(serviceBindName);
            if (id == null) {
                // The strength comparison ignores case; anything other than "strong", including
                // null, acts as weak.
                if (serviceBindStrength != null &&
                    serviceBindStrength.equalsIgnoreCase(
                        "strong")) {
                    return null;
                }
            } else {
                // A bound node that provides the type is returned even if it equals other.
                if (ids.contains(id)) {
                    return id;
                }
                // A strong binding to a node that does not provide the type fails.
                if (serviceBindStrength != null &&
                    serviceBindStrength.equalsIgnoreCase(
                    "strong")) {
                    return null;
                }
            }
        }
        // The local node is preferred over remote providers, so execution avoids a proxy hop.
        if (ids.contains(m_id)) {
            return m_id;
        }
        // A snapshot of the distributed set, so the random index stays inside the copy.
        Id[] array = ids.toArray(new Id[0]);
        if (array.length > 0) {
            // For example with three providers and a pick equal to other at the last index, the
            // first provider is returned; one provider equal to other gives null.
            int index = m_random.nextInt(array.length);
            id = array[index];
            if (other == null) {
                return id;
            }
            // One step forward, wrapping to index 0, skips other.
            if (id.equals(other)) {
                if (++index == array.length) {
                    return array.length > 1 ? array[0] : null;
                } else {
                    return array[index];
                }
            } else {
                return id;
            }
        } else {
            return null;
        }
    }
	
	// Convenience methods...

	protected Id getNodeId(String name)
	{
		// The name is used exactly as given, without trimming or lowercasing.
		return (Id) m_instance.getMap("NodeIdsByName").get(name);
	}

	/**
	 * Returns null when the name is unknown or its record is gone.
	 */
	protected CacheInfoNode getNode(String name)
	{
		Id                              id;
		CacheInfoNode			node;

		// Two lookups: name to Id, then Id to record.
		id = getNodeId(name);
		if (id == null) {
			return null;
		}
		node = (CacheInfoNode) m_instance.getMap("NodesById").get(id);
		return node;
	}

	/**
	 * Returns null when the Id has no record.
	 */
	protected CacheInfoNode getNode(Id id)
	{
		CacheInfoNode			node;

		node = (CacheInfoNode) m_instance.getMap("NodesById").get(id);
		return node;
	}

	// Helper functions for application and workspace RPCs.

	protected boolean addApplicationInstanceProperties(CacheInfoApplication application, Map<String, Object> request, Map<String, Object> response)
	{
		// Adds one instance from request values, sets its affinities and failover settings, and
		// leaves it stopped. Returns false after writing a failure into response when the instance
		// name, an affinity or a failover value is rejected.
		CacheInfoApplication.Instance           instance;
		String                                  controllerName;
		Object[]                                affinityList;
		Map                                     affinity;
		String                                  mustExist;
		String                                  affinityStrength;
		Integer                                 failoverFailuresInt;
		Long                                    failoverFailuresLong;
		Integer                                 failoverFailuresPerInterval;
		boolean                                 failoverEnabled;

		// Add the instance; fails if the application rejects the instance name.

		instance = application.addInstance(Utils.toLowerCase(Utils.trim((String) request.get("application-instance-name"))));
		// addInstance returns null for an instance name the application rejects.
		if (instance == null) {
			Utils.rpcFailure(response, Message._710051);
			return false;
		}

		// If a list of affinities is provided use it, otherwise if a controller name
		// is provided use it to create a simple affinity.

		controllerName = Utils.toLowerCase(Utils.trim((String) request.get("controller-name")));

		// An explicit affinity list takes precedence; controller-name is then ignored.
		affinityList = (Object[]) request.get("affinity-list");
		if (affinityList != null) {
			for (Object obj : affinityList) {
				affinity = (Map) obj;
				// One rejected affinity fails the whole request.
				if (!instance.addAffinity(affinity)) {
					Utils.rpcFailure(response, Message._710052);
					return false;
				}
			}
		} else if (controllerName != null) {
			// Otherwise a named controller becomes a single controller affinity.
			affinity = new HashMap<String, Object>();

			affinity.put("affinity-type", "controller");
			affinity.put("affinity-subject", controllerName);

			// controller-must-exist "true" forces a strong affinity whatever strength was asked
			// for.
			mustExist = (String) request.get("controller-must-exist");
			// Only the exact text "true" counts.
			if (mustExist != null && mustExist.equals("true")) {
				// Overrides affinity-strength provided by user
				affinity.put("affinity-subject-must-exist", "true");
				affinity.put("affinity-strength", "strong");
			} else {
				// Anything but the exact text "strong", including a missing value, gives a weak
				// affinity.
				affinityStrength = (String) request.get("controller-affinity-strength");
				if (affinityStrength != null && affinityStrength.equals("strong")) {
					affinity.put("affinity-strength", "strong");
				} else {
					affinity.put("affinity-strength", "weak");
				}
			}

			// The built affinity's result is not checked, unlike the list case.
			instance.addAffinity(affinity);
		}

		// If a failover-failures-per-interval is provided the property failover-enabled
		// is implied.  The failover-failures-interval property is optional (default is no interval).

		failoverEnabled = false;

		// The interval is given in seconds and stored in milliseconds below.
		failoverFailuresInt = Utils.getIntegerValue(request, "failover-failures-interval");
		failoverFailuresPerInterval = Utils.getIntegerValue(request, "failover-failures-per-interval");
		failoverFailuresLong = null;
		// Failover is enabled only when failures-per-interval is supplied; an interval given alone
		// is ignored.
		if (failoverFailuresPerInterval != null) {
			// Zero or negative counts are refused.
			if (failoverFailuresPerInterval.intValue() < 1) {
				Utils.rpcFailure(response, Message._710053);
				return false;
			}
			// The interval is optional; without it failures are never aged out in
			// startApplicationInstance.
			if (failoverFailuresInt != null) {
				if (failoverFailuresInt.intValue() < 1) {
					Utils.rpcFailure(response, Message._710054);
					return  false;
				}
				// Multiplying as long avoids int overflow; for example 60 seconds becomes 60000
				// ms, and 3,000,000 seconds gives 3,000,000,000 ms, beyond int range.
				failoverFailuresLong = Long.valueOf(((long) failoverFailuresInt.intValue()) * 1000L);
			}
			// Reached only with a valid per-interval count, which startApplicationInstance relies
			// on when it reads that count during failover.
			failoverEnabled = true;
		}

		// New instances begin stopped on both sides, so they run only after an explicit start.
		instance.setRequestedStatus("stopped");
		instance.setCurrentStatus("stopped");
		instance.setFailoverEnabled(failoverEnabled);
		instance.setFailuresInterval(failoverFailuresLong);
		instance.setFailuresPerInterval(failoverFailuresPerInterval);
		// No failure history at first; expireApplication creates the list on the first failure.
		instance.setFailures(null);

		return true;
	}

	/**
	 * Validates and lowercases names, checks authorization, builds the application and its
	 * instances, then under the workspace lock creates the workspace if allowed and inserts the
	 * application and its runtime. The response carries workspace-added as "false" or "true".
	 */
	protected Map<String, Object> rpcClusterAddApplication(Map<String, Object> request) throws RpcAuthException
	{
		String                                  sessionId;
		Map<String, Object>                     response;
		String                                  applicationName;
		String                                  workspaceName;
		String                                  applicationType;
		String                                  mustExist;
		Map                                     instance;
		Object[]                                instances;
		CacheInfoApplication                    application;
		Object                                  runtimeValue;
		CacheInfoApplicationRuntime             runtime;
		Id                                      runtimeId;
		String                                  id;
		CacheInfoApplication                    replacedInfo;
		CacheInfoWorkspace                      workspaceInfo;

		// The session id is passed to authorization and never stored.
		sessionId = (String) request.get("session-id");

		response = new TreeMap<String, Object>();
		// Set first so every early failure response still carries the field.
		response.put("workspace-added", "false");

		// Names are trimmed and lowercased, so "App1 " and "app1" name the same application.
		applicationName = Utils.toLowerCase(Utils.trim((String) request.get("application-name")));

		if (!Utils.isValidName(applicationName)) {
			return Utils.rpcFailure(response, Message._710055);
		}

		// The type name must also be a valid name.
		applicationType = Utils.toLowerCase(Utils.trim((String) request.get("application-type")));

		if (!Utils.isValidName(applicationType)) {
			return Utils.rpcFailure(response, Message._710056);
		}

		// The workspace name is normalised like the application name.
		workspaceName = Utils.toLowerCase(Utils.trim((String) request.get("workspace-name")));

		if (!Utils.isValidName(workspaceName)) {
			return Utils.rpcFailure(response, Message._710057);
		}

		//  Check authorization before any locks.
        checkAuthorization(sessionId, "add", "application", workspaceName + "/" + applicationName);

		// Instances of application.

		application = new CacheInfoApplication();
		// The application object is built fully before any lock is taken.
		application.setName(applicationName);
		application.setWorkspace(workspaceName);
		application.setType(applicationType);

		// Either a list of instance maps is given, or the request itself describes a single
		// instance.
		instances = (Object[]) request.get("application-instance-list");

		// Each entry is validated in turn; the first failure returns at once, with nothing yet
		// written to the cluster.
		if (instances != null) {
			for (int i = 0; i < instances.length; i++) {
				instance = (Map) instances[i];
				if (!addApplicationInstanceProperties(application, instance, response)) {
					return response;
				}
			}
		} else {
			// Without a list, the request's own fields are read as the only instance.
			if (!addApplicationInstanceProperties(application, request, response)) {
				return response;
			}
		}

		// Validate the affinities and that every 'controller-must-exist' controller exists.

		if (!application.validateAffinities()) {
			// Affinity validation runs before any lock is held.
			return Utils.rpcFailure(response, Message._710058);
		}

		// Controllers named with controller-must-exist are checked before the workspace is
		// locked, so this lookup does not hold the lock.
		if (application.m_controllerMustExist != null) {
			// Every controller named with controller-must-exist must be registered at this moment.
			for (String name : application.m_controllerMustExist) {
				// Lookup by name; an unknown controller fails the request.
				if (getController(name) == null) {
					return Utils.rpcFailure(response, Message._710059);
				}
			}
		}

		// Lock and create or add to the workspace.  The workspace lock
		// is released in the finally clause, also when an exception is thrown.

		lockWorkspace(workspaceName);

		// From here on the finally releases the workspace lock on every path.
		try {
			// The workspace is checked under its lock, so two concurrent adds cannot both create
			// it.
			workspaceInfo = getWorkspace(workspaceName);
			if (workspaceInfo == null) {
				// workspace-must-exist "true" refuses to create a missing workspace.
				mustExist = (String)request.get("workspace-must-exist");
				if (mustExist != null && mustExist.equals("true")) {
					return Utils.rpcFailure(response, Message._710060);
				}
                // Creating the workspace needs its own permission; if this throws, the finally
                // still releases the lock.
                checkAuthorization(sessionId, "add", "workspace", workspaceName);
				// addWorkspace returns the stored workspace even if another caller created it.
				workspaceInfo = addWorkspace(workspaceName);
				response.put("workspace-added", "true");
			}

			// Null here means the name was blank, which isValidName already ruled out above.
			if (workspaceInfo == null) {
				return Utils.rpcFailure(response, Message._710061);
			}

			// Create the application; fail if it already exists.

			if (getApplication(workspaceName, applicationName) != null) {
				return Utils.rpcFailure(response, Message._710062);
			}

			// The type was already set when the object was built; this repeats it.
			application.setType(applicationType);

			// An optional runtime payload is stored separately under a new object Id, and the
			// application keeps only that Id.
			runtimeValue = request.get("application-runtime");
			if (runtimeValue != null) {
				runtime = new CacheInfoApplicationRuntime();

				runtime.setRuntime(runtimeValue);

				// A fresh object Id avoids clashes with other stored runtimes.
				runtimeId = generateObjectId();
				application.setRuntimeId(runtimeId);

				// Written before the application, so the Id the application holds always resolves
				// once it is visible.
				m_instance.getMap("ApplicationRuntimes").put(runtimeId, runtime);
			}

			// The key is rebuilt from the object's own fields.
			id = getApplicationKey(application.getWorkspace(), application.getName());
			// putIfAbsent is the final guard against a duplicate key added by a path that does not
			// take this workspace lock.
			replacedInfo = (CacheInfoApplication) m_instance.getMap("ApplicationsByWorkspaceAndName").putIfAbsent(id, application);
			// The name is added to the workspace's name set that list and remove-workspace
			// operations read.
			m_instance.getSet("ApplicationNamesByWorkspace." + application.getWorkspace()).add(application.getName());

			// Fail if another application was put in under the same key since the
			// getApplication call above.

			if (replacedInfo != null) {
				// On collision the runtime written above is removed again, so no orphan remains.
				if (application.getRuntimeId() != null) {
					m_instance.getMap("ApplicationRuntimes").remove(application.getRuntimeId());
				}
				return Utils.rpcFailure(response, Message._710063);
			}
		} catch (Exception e) {
			// Any other exception becomes a failure naming "workspace.application".
			return Utils.rpcFailure(response, Message._705006, e, workspaceName + "." + applicationName);
		} finally {
			// Only the unlock belongs here; anything that may throw could leave the workspace locked.

			unlockWorkspace(workspaceName);
		}

		// Success is set only after every step above completed.
		response.put("rpc-status", "success");
		return response;
	}

	/**
	 * Removes an application only when every instance is stopped, under the workspace and
	 * application locks; its runtime is removed with it.
	 */
	protected Map<String, Object> rpcClusterRemoveApplication(Map<String, Object> request) throws RpcAuthException
	{
		String                               sessionId;
		Map<String, Object>                	response;
		String                              applicationName;
		String                              workspaceName;
		CacheInfoApplication                application;
		CacheInfoApplication.Instance       instance;
		String                              applicationKey;
		Id                                  runtimeId;

		// Read for authorization only.
		sessionId = (String) request.get("session-id");
		response = new TreeMap<String, Object>();

		// Names are normalised as in rpcClusterAddApplication, so the same key is found.
		applicationName = Utils.toLowerCase(Utils.trim((String) request.get("application-name")));

		if (!Utils.isValidName(applicationName)) {
			return Utils.rpcFailure(response, Message._710064);
		}

		workspaceName = Utils.toLowerCase(Utils.trim((String) request.get("workspace-name")));

		if (!Utils.isValidName(workspaceName)) {
			return Utils.rpcFailure(response, Message._710065);
		}

		//  Check authorization before any locks.
		checkAuthorization(sessionId, "remove", "application", workspaceName + "/" + applicationName);

		// Lock the workspace and application.

		lockWorkspace(workspaceName);

		// The workspace lock is held explicitly, and lockApplication takes it again (re-entrantly)
		// along with the application key.
		try {
			// Unlocked in the inner finally, in reverse order of locking.
			lockApplication(workspaceName, applicationName);

			// The inner finally releases the application lock on every exit, including the early
			// returns below.
			try {
				// Only remove application if all instances of the application
				// are in the stopped state.

				application = getApplication(workspaceName, applicationName);
				// Unknown applications fail.
				if (application == null) {
					return Utils.rpcFailure(response, Message._710066);
				}
				// Any instance not in a stopped state blocks removal.
				for (int i = 0; i < application.getInstanceCount(); i++) {
					instance = application.getInstance(i);
					// startsWith accepts every stopped variant, such as "stopped-failed" and
					// "stopped-failed-start".
					if (!instance.getCurrentStatus().startsWith("stopped")) {
						// Multi-instance and single-instance applications get different failure
						// messages.
						if (application.getInstanceCount() > 1) {
							return Utils.rpcFailure(response, Message._710067);
						}
						return Utils.rpcFailure(response, Message._710068);
					}
				}

				// The application entry and its name in the workspace set are removed together
				// while both locks are held.
				applicationKey = getApplicationKey(workspaceName, applicationName);
				m_instance.getMap("ApplicationsByWorkspaceAndName").remove(applicationKey);
				// The name is removed from the set named after the stored application's workspace.
				m_instance.getSet("ApplicationNamesByWorkspace." + application.getWorkspace()).remove(applicationName);

				// Applications without a runtime have a null runtime Id.
				runtimeId = application.getRuntimeId();
				if (runtimeId != null) {
					m_instance.getMap("ApplicationRuntimes").remove(runtimeId);
				}
			} finally {
				// Released before the workspace lock, mirroring lockApplication.
				unlockApplication(workspaceName, applicationName);
			}
		} finally {
			unlockWorkspace(workspaceName);
		}

		// Success once both locks are released.
		response.put("rpc-status", "success");
		return response;
	}

	/**
	 * Lists applications filtered by optional workspace, name, controller and type; entries the
	 * caller may not view are left out rather than failing the call, and results are sorted by
	 * "workspace.name".
	 */
	protected Map<String, Object> rpcClusterGetApplications(Map<String, Object> request)
	{
		String                              sessionId;
		Map<String, Object>                	response;
		String                              applicationName;
		String                              workspaceName;
		String                              controllerName;
		CacheInfoApplication.Instance       instance;
		String                              applicationType;
		List<CacheInfoApplication>                     applications;
		Map<String, Object>                     applicationList;
		Map<String, Object>                     applicationMap;
		List<Map> instances;
		int				    instanceCount;
		Map<String, Object>                     instanceMap;
		Map<String, String>                     affinityMap;

		// Used for the per-application view check below.
		sessionId = (String) request.get("session-id");
		response = new TreeMap<String, Object>();

		// Every filter is optional, but one that is given must be a valid name.
		applicationName = Utils.toLowerCase(Utils.trim((String) request.get("application-name")));
		if (applicationName != null) {
			if (!Utils.isValidName(applicationName)) {
				return Utils.rpcFailure(response, Message._710069);
			}
		}

		workspaceName = Utils.toLowerCase(Utils.trim((String) request.get("workspace-name")));
		if (workspaceName != null) {
			if (!Utils.isValidName(workspaceName)) {
				return Utils.rpcFailure(response, Message._710070);
			}
		}

		controllerName = Utils.toLowerCase(Utils.trim((String) request.get("controller-name")));
		if (controllerName != null) {
			if (!Utils.isValidName(controllerName)) {
				return Utils.rpcFailure(response, Message._710071);
			}
		}

		applicationType = Utils.toLowerCase(Utils.trim((String) request.get("application-type")));
		if (applicationType != null) {
			if (!Utils.isValidName(applicationType)) {
				return Utils.rpcFailure(response, Message._710072);
			}
		}

		// Collected first, then filtered and formatted.
		applications = new LinkedList<CacheInfoApplication>();

		// With both workspace and name a single lookup is enough.
		if (workspaceName != null && applicationName != null) {
			CacheInfoApplication app = getApplication(workspaceName, applicationName);
			if (app != null) {
				applications.add(app);
			}
		} else {
			// Without a workspace every workspace is walked; with a name only that name is looked
			// up in each.
			if (workspaceName == null) {
				// The key set of the workspace map gives every workspace name in the cluster.
				for (String wsName : (Set<String>) (Set) m_instance.getMap("WorkspacesByNames").keySet()) {
					if (applicationName != null) {
						CacheInfoApplication app = getApplication(wsName, applicationName);
						if (app != null) {
							applications.add(app);
						}
					} else {
						// Names come from the workspace's name set; names whose application is
						// gone are skipped.
						@SuppressWarnings("unchecked")
						Set<String> appNames = m_instance.getSet("ApplicationNamesByWorkspace." + wsName);
						for (String appName : appNames) {
							CacheInfoApplication app = getApplication(wsName, appName);
							if (app != null) {
								applications.add(app);
							}
						}
					}
				}
			} else {
				// With only a workspace, just its name set is walked.
				@SuppressWarnings("unchecked")
				Set<String> appNames = m_instance.getSet("ApplicationNamesByWorkspace." + workspaceName);
				// Names without a stored application are skipped.
				for (String appName : appNames) {
					CacheInfoApplication app = getApplication(workspaceName, appName);
					if (app != null) {
						applications.add(app);
					}
				}
			}
		}

		// Massage app+instance data into application data format which
		// contains an instance list.  If a controller is specified
		// skip apps which do not contain it.

		applicationList = new TreeMap<String, Object>();

		// The type filter applies to the whole application.
		for (CacheInfoApplication app : applications) {
			// Applications whose type differs from a given type are skipped.
			if (applicationType != null && !applicationType.equals(app.getType())) {
				continue;
			}

			// The count is the application's full instance count, even when the controller filter
			// keeps fewer instances.
			instanceCount = app.getInstanceCount();

			// The application map is created only when an instance passes the controller filter,
			// so an application with no matching instance is left out.
			applicationMap = null;
			instances = null;

			// Each instance is checked against the controller filter on its own.
			for (int i = 0; i < instanceCount; i++) {
				instance = app.getInstance(i);

				// An instance that has never been placed has a null controller and matches no
				// controller filter.
				if (controllerName != null && !controllerName.equals(instance.getController())) {
					continue;
				}

				// Built lazily on the first matching instance.
				if (applicationMap == null) {
					applicationMap = new TreeMap<String, Object>();

					applicationMap.put("application-name", app.getName());
					applicationMap.put("workspace-name", app.getWorkspace());
					applicationMap.put("application-type", app.getType());
					// The reported count is the full instance count, not the number shown after
					// filtering.
					applicationMap.put("application-instance-count", instanceCount);

					// Only multi-instance applications get an instance list.
					if (instanceCount > 1) {
						instances = new ArrayList<Map>();
					}
				}

				// Single-instance applications put the instance fields straight into the
				// application map.
				instanceMap = applicationMap;
				// Multi-instance applications get a separate map per instance.
				if (instanceCount > 1) {
					instanceMap = new HashMap<String, Object>();
				}

				// Instances never started have no Id and report none.
				if (instance.getId() != null) {
					instanceMap.put("application-id", instance.getId().toString());
				}
				// String concatenation turns a null name into the text "null".
				instanceMap.put("application-instance-name", "" + instance.getName());
				instanceMap.put("application-instance-index", Integer.valueOf(i));
				// Likewise a never-placed instance reports controller "null".
				instanceMap.put("controller-name", "" + instance.getController());

				// getAffinities(0, 0, 0) returns the instance's affinities to report.
				List<CacheInfoApplication.Instance.Affinity> qualifiedAffinities = instance.getAffinities(0, 0, 0);
				if (qualifiedAffinities != null) {
					List<Map<String,String>> affinityMaps = new LinkedList<Map<String,String>>();
					for (CacheInfoApplication.Instance.Affinity affinity : qualifiedAffinities) {
						affinityMap = new HashMap<String,String>();
						affinityMap.put("affinity-type", affinity.getTypeAsString());
						affinityMap.put("affinity-strength", affinity.getStrengthAsString());
						affinityMap.put("affinity-charge", affinity.getChargeAsString());
						// Affinities of type 1 name their subject by index.
						if (affinity.getType() == 1) {
							affinityMap.put("affinity-subject", Integer.toString(affinity.getSubjectIndex()));
						} else {
							affinityMap.put("affinity-subject", affinity.getSubject());
						}
						affinityMaps.add(affinityMap);

					}
					// Affinities are sent as an array of string maps.
					instanceMap.put("affinity-list", affinityMaps.toArray());
				}
				instanceMap.put("current-status", instance.getCurrentStatus());
				instanceMap.put("requested-status", instance.getRequestedStatus());
				// Failover settings are reported only when enabled, with the interval in seconds;
				// for example 60000 ms becomes "60".
				if (instance.getFailoverEnabled()) {
					instanceMap.put("failover-enabled", "true");
					if (instance.getFailuresInterval() != null) {
						// Integer division by 1000 turns milliseconds back into the seconds the
						// caller gave.
						instanceMap.put("failover-failures-interval", Long.valueOf(instance.getFailuresInterval().longValue() / 1000L).toString());
					}
					if (instance.getFailuresPerInterval() != null) {
						instanceMap.put("failover-failures-per-interval", instance.getFailuresPerInterval().toString());
					}
				} else {
					instanceMap.put("failover-enabled", "false");
				}

				// Only multi-instance applications collect instance maps here.
				if (instances != null) {
					instances.add(instanceMap);
				}
			}

			// Applications left without a map matched no instance.
			if (applicationMap != null) {
				if (instances != null) {
					applicationMap.put("application-instance-list", instances.toArray());
				}

                // View permission is checked per application; a denial only leaves it out.
                if (isAuthorized(sessionId, Privilege.View.getText(), PrivilegeType.Application.getText(),
                		app.getWorkspace() + "/" + app.getName())) {
                	// Keyed by "workspace.name", so the TreeMap sorts the output.
                	applicationList.put(getApplicationKey(app.getWorkspace(), app.getName()), applicationMap);
                }
			}
		}

		response.put("rpc-status", "success");
		// Only the values are returned, as an array in key order.
		response.put("application-list", applicationList.values().toArray());
		return response;
	}

	protected Map<String, Object> rpcClusterStartApplication(Map<String, Object> request) throws RpcAuthException
	{
		// A regular start: authorization is checked and failover limits do not apply.
		return rpcClusterStartApplication(request, false);
	}

	/**
	 * Starts one instance (application-instance-index) or all of them under the application lock,
	 * then waits for the controllers' replies after unlocking. failover skips authorization and
	 * applies failover limits; application-recovery "true" marks a recovery start.
	 */
	protected Map<String, Object> rpcClusterStartApplication(Map<String, Object> request, boolean failover) throws RpcAuthException
	{
		String                              sessionId;
		Map<String, Object>                response;
		String                              applicationName;
		String                              workspaceName;
		Integer                             instanceIndex;
		List<Object>                        errors;
		boolean                             recovery;
		String                              recoveryValue;
		CacheInfoApplication                application;
		Map<String, Object>                errorResponse;
		Map<String, Object>                result;
		RpcAsyncReturn                      asyncReturn;

		// Used for authorization only.
		sessionId = (String) request.get("session-id");
		response = new TreeMap<String, Object>();

		applicationName = Utils.toLowerCase(Utils.trim((String) request.get("application-name")));
		if (!Utils.isValidName(applicationName)) {
			return Utils.rpcFailure(response, Message._710073);
		}

		workspaceName = Utils.toLowerCase(Utils.trim((String) request.get("workspace-name")));
		if (!Utils.isValidName(workspaceName)) {
			return Utils.rpcFailure(response, Message._710074);
		}

		//  Check authorization before any locks.
		//  Failover requests skip the authorization check.
        if (!failover) {
        	// A denied start throws before any lock is taken.
        	checkAuthorization(sessionId, "start", "application", workspaceName + "/" + applicationName);
        }

		// Recovery is on only for the exact text "true".
		recovery = false;

		// The value is trimmed before the comparison.
		recoveryValue = Utils.trim((String) request.get("application-recovery"));
		if (recoveryValue != null && recoveryValue.equals("true")) {
			recovery = true;
		}

		// Holds per instance either a finished response map or an RpcAsyncReturn still waiting for
		// its controller.
		errors = new LinkedList<Object>();

		// The lock covers reading, changing and writing back the application, including the
		// controller calls being launched.
		lockApplication(workspaceName, applicationName);
		try {
			// Read under the lock so the status checks and the write-back below see one consistent
			// application.
			application = getApplication(workspaceName, applicationName);
			if (application == null) {
				return Utils.rpcFailure(response, Message._710075);
			}
			// A given index selects one instance; an out-of-range index yields a null instance,
			// which startApplicationInstance reports as a failure.
			instanceIndex = Utils.getIntegerValue(request, "application-instance-index");
			if (instanceIndex != null) {
				// The single result still goes into the list so the decoding below handles both
				// cases alike.
				errors.add(startApplicationInstance(application.getInstance(instanceIndex.intValue()), failover, recovery));
			} else {
				// Every instance gets a start attempt; one failure does not stop the others.
				for (int i = 0; i < application.getInstanceCount(); i++) {
					errors.add(startApplicationInstance(application.getInstance(i), failover, recovery));
				}
			}
			// Writes back the status, Id and controller changes startApplicationInstance made to
			// the instances.
			putApplication(application);
		} finally {
			// The lock is released before waiting on controller replies, so slow controllers do
			// not block other operations on the application.
			unlockApplication(workspaceName, applicationName);
		}

		// Decode asynchronous returns obtained during the loop above.

		for (int i = 0; i < errors.size(); i++) {
			// Entries that are already maps, such as validation failures or success no-ops, are
			// left as they are.
			if (errors.get(i) instanceof RpcAsyncReturn) {
				errorResponse = new HashMap<String, Object>();

				asyncReturn = (RpcAsyncReturn) errors.get(i);

				// Blocks until the controller replies or the client times out.
				try {
					asyncReturn.waitForResult();
				} catch (InterruptedException e) {
					// The name in the message uses the list position i.
					Utils.rpcFailure(errorResponse, Message._705007, e, getApplicationName(workspaceName, applicationName, i));
					errors.set(i, errorResponse);
					continue;
				}

				// Transport failures become failure maps naming the instance.
				if (asyncReturn.hasError()) {
					Utils.rpcFailure(errorResponse, Message._705008, asyncReturn.getError(), getApplicationName(workspaceName, applicationName, i));
					errors.set(i, errorResponse);
					continue;
				}

				// Map the result to:
				//   <rpc-status>success</rpc-status>
				//   or
				//   the response from the controller

				result = (Map<String, Object>) asyncReturn.getResult();
				// A controller failure response is passed through unchanged.
				if (!((String) result.get("rpc-status")).equals("success")) {
					errors.set(i, result);
					continue;
				}

				// A controller success is reduced to a plain success map.
				errorResponse.put("rpc-status", "success");
				errors.set(i, errorResponse);
			}
		}

		// Map application instance + error array to:
		//   <rpc-list>...</rpc-list>

		if (errors.size() > 1) {
			// For example, three instances give rpc-status "rpc-list" and an array of three
			// per-instance results.
			response.put("rpc-status", "rpc-list");
			response.put("rpc-list", errors.toArray());
		} else if (errors.size() > 0) {
			// A single result is merged into the response, so it reads like a direct reply.
			response.putAll((Map<String, Object>) errors.get(0));
		}

		// An application with zero instances returns a response with no rpc-status.
		return response;
	}

	/**
	 * Returns a finished response map (failure or success no-op) or an RpcAsyncReturn for the
	 * started controller call. It checks state and failover limits, picks a controller, gives the
	 * instance a new Id and session, records it, starts its heartbeat and calls
	 * Controller.startApplication.
	 */
	protected Object startApplicationInstance(CacheInfoApplication.Instance instance, boolean failover, boolean recovery)
	{
		CacheInfoController                 controller;
		Id                                  instanceId;
		Id                                  requestId;
		Id                                  controllerId;
		Id                                  runtimeId;
		CacheInfoApplicationInstanceId      instanceRecord;
		CacheInfoSession                    session;
		Map<String, Object>                 response;
		long                                clusterTime;
		CacheInfoNode                       node;
		XmlRpcClient                        client;
		Map<String, Object>                 requestMap;
		RpcAsyncReturn                      asyncReturn;
		Vector<Object>                      vector;

		// Used for every early result.
		response = new TreeMap<String, Object>();

		// Read once so failure ageing uses a single moment.
		clusterTime = m_instance.getCluster().getClusterTime();

		// Fail fast unless instance found and in the appropriate state.

		if (instance == null) {
			// An index past the application's instances arrives as null.
			return Utils.rpcFailure(response, Message._710076);
		}
		// Groups as (!recovery && !failover) || requested status not "stopped". A plain start, or
		// a failover or recovery of an instance still wanted running, must find it stopped; for a
		// failover or recovery the else branch below handles an instance since requested stopped.
		if (!recovery && !failover || !instance.getRequestedStatus().equals("stopped")) {
			// An instance that is running or starting is not started twice.
			if (!instance.getCurrentStatus().startsWith("stopped")) {
				// For failover or recovery an instance already up counts as done.
				if (recovery || failover) {
					response.put("rpc-status", "success");
					return response;
				}
				// A plain start of a running instance is an error.
				return Utils.rpcFailure(response, Message._710077);
			}
		} else {
			// A failover or recovery of an instance requested to be stopped does not start it.

			response.put("rpc-status", "success");
			// Reached when failover or recovery finds the instance requested stopped.
			return response;
		}

		// If failing over perform check if number of failures within interval has been exceeded.
		// If so the restart is denied but as a rpc-status:success.

		if (failover) {
			// Check if failover will be considered.

			if (!instance.getFailoverEnabled()) {
				// Failover for an instance with failover disabled is a silent success.
				response.put("rpc-status", "success");
				return response;
			}

			// Remove failures more than failure-interval in the past if
			// failure-interval is not null.

			if (instance.getFailures() != null) {
				// Without an interval failures never age out and only a non-failover start clears
				// them.
				if (instance.getFailuresInterval() != null) {
					// Failures are kept oldest first, so ageing stops at the first failure still
					// inside the interval.
					while (true) {
						// peekFirst returns null on an empty list, which ends the loop.
						Long instant = (Long) instance.getFailures().peekFirst();
						if (instant == null) break;
						// For example, with interval 60000 at cluster time 75000, failures at 0
						// and 10000 (75000 and 65000 ms old) are dropped and one at 20000 (55000
						// ms old) stops the loop.
						if (clusterTime - instant.longValue() < instance.getFailuresInterval().longValue()) {
							break;
						}
						// Removes the aged-out failure from the head.
						instance.getFailures().removeFirst();
					}
				}

				// Reject failover attempt if the failure count exceeds the number of failures per interval.

				if (instance.getFailures().size() > instance.getFailuresPerInterval().intValue()) {
					// For example, with 3 allowed per interval, a fourth recent failure (size 4 >
					// 3) denies the restart, still answered as success; expireApplication already
					// appended the current failure before this runs.
					response.put("rpc-status", "success");
					return response;
				}
			}
		}

		// Allocate a controller and create an instance id and associated request id.

		controllerId = allocateController(instance, failover);
		// No qualifying controller fails this instance only.
		if (controllerId == null) {
			return Utils.rpcFailure(response, Message._710078);
		}
		// The controller record and node record must both exist, since the node gives the address
		// to call.
		controller = getController(controllerId);
		if (controller == null) {
			return Utils.rpcFailure(response, Message._710079);
		}

		// The node record holds the address the controller is called on.
		node = getNode(controllerId);
		if (node == null) {
			return Utils.rpcFailure(response, Message._710080);
		}

		// Update both the application instance and application instance id objects.

		instanceId = generateObjectId();
		// A new Id per start, so replies and registrations carrying an older Id are recognised as
		// stale.
		instance.setId(instanceId);
		instance.setRequestedStatus("started-running");
		instance.setCurrentStatus("starting");
		// History is reset only for starts that are not failovers.
		if (!failover) {
			// Don't track failover interval failure history for non-failover requests.

			instance.setFailures(null);
		}

		// The Id-keyed record is what heartbeat, register and stop handlers look up by instance
		// Id.
		instanceRecord = new CacheInfoApplicationInstanceId();
		instanceRecord.setName(instance.getApplication().getName());
		instanceRecord.setWorkspace(instance.getApplication().getWorkspace());
		instanceRecord.setIndex(instance.getIndex());
		instanceRecord.setRequestedStatus("started-running");
		instanceRecord.setCurrentStatus("starting");
		// The record names the controller by node name.
		instanceRecord.setController(node.getName());

		// Get client to controller.

		client = getNodeClient(node.getAddress());
		// A malformed controller address fails before anything is written for the new Id.
		if (client == null) {
			return Utils.rpcFailure(response, Message._710081);
		}

		// The request id is sent along with the start request.
		requestId = generateRequestId();

		// Create the Controller.startApplication request.

		requestMap = new HashMap<String, Object>();

		// This node's own clear-text session id travels with the request.
		requestMap.put("session-id", getSessionId());
		requestMap.put("application-name", instance.getApplication().getName());
		requestMap.put("workspace-name", instance.getApplication().getWorkspace());
		// The controller checks this Id against the stored instance to reject stale starts.
		requestMap.put("application-id", instanceId);
		requestMap.put("request-id", requestId);
		requestMap.put("instance-index", instance.getIndex());

		// The runtime payload is sent only when the application was added with one.
		runtimeId = instance.getApplication().getRuntimeId();
		if (runtimeId != null) {
			// The stored runtime is looked up by the Id the application holds.
			requestMap.put("application-runtime", ((CacheInfoApplicationRuntime) m_instance.getMap("ApplicationRuntimes").get(runtimeId)).getRuntime());
		}

		// Each start gets its own application session; the controller receives the clear id, and
		// the record keeps the hashed id so expiry can remove the session.
		session = new CacheInfoSession();
		session.setApplication(instance.getApplication().getWorkspace(), instance.getApplication().getName(), instanceId);
		session.setToken(controller.getName());
		// putSession returns the clear-text id.
		requestMap.put("application-session-id", putSession(session));
		// getId returns the hashed id once putSession has run.
		instanceRecord.setSessionId(session.getId());

		// The record is written before the heartbeat, so register and heartbeat handlers can find
		// the instance.
		putApplicationInstance(instanceId, instanceRecord);

		// Start the heartbeat pump for the new instance (15000 ms) as soon as the cache is updated.

		pumpApplicationHeartbeat(instanceId, 15000, false);

		// Make the asynchronous call to the controller.

		instance.setController(controller.getName());

		// XML-RPC parameters go in a Vector with the request map as the only parameter.
		vector = new Vector<Object>();
		vector.add(requestMap);

		// The reply arrives later; rpcClusterStartApplication waits on it after releasing the
		// lock.
		asyncReturn = new RpcAsyncReturn();
		try {
			// If the call fails after the record and heartbeat were written, no registration
			// follows, so on managers the heartbeat lapses and expireApplication marks the
			// instance "stopped-failed-start".
			client.executeAsync("Controller.startApplication", vector, asyncReturn);
		} catch (XmlRpcException e) {
			// The instance name in the message is built from the record's fields.
			return Utils.rpcFailure(response, Message._705009, e, getApplicationName(instanceRecord.getWorkspace(),
					instanceRecord.getName(), instanceRecord.getIndex()));
		}

		// The caller decodes this into a response map.
		return asyncReturn;
	}

    /**
     * Attempt to stop an application. Arguments to this rpc method are:
     * <ul>
     * <li><code>application-name</code>: The name of the application to stop.
     * </li>
     * <li><code>workspace-name</code>: The name of the workspace in which the
     * application resides.</li>
     * <li>(optional) <code>application-instance-index</code>: The instance-index
     * of the instance to be stopped. If not given, all instances will be
     * stopped, regardless of where they are located</li>
     * </ul>
     *
     * @param arg
     *            call arguments
     * @throws RpcAuthException
     *             on authentication/authorization failure
     */
    protected Map<String, Object> rpcClusterStopApplication(Map<String, Object> arg) throws RpcAuthException {

        // Used for authorization only.
        String credential = (String) arg.get("session-id");
        Map<String, Object> ret = new TreeMap<String, Object>();

        // Names are normalised as in the other application handlers.
        String applicationName = Utils.toLowerCase(Utils.trim((String) arg.get("application-name")));
        if (!Utils.isValidName(applicationName)) {
            return Utils.rpcFailure(ret, Message._710082);
        }

        String workspaceName = Utils.toLowerCase(Utils.trim((String) arg.get("workspace-name")));
        if (!Utils.isValidName(workspaceName)) {
            return Utils.rpcFailure(ret, Message._710083);
        }

        // Authorization is checked before any lock.
        checkAuthorization(credential, "stop",
                "application", workspaceName + "/" + applicationName);

        // Holds per-instance results, decoded after unlocking as in rpcClusterStartApplication.
        List<Object> reslist = new LinkedList<Object>();

        // The lock covers the status changes and the write-back.
        lockApplication(workspaceName, applicationName);
        try {
            // Read under the lock.
            CacheInfoApplication application = getApplication(workspaceName, applicationName);
            if (application == null) {
                return Utils.rpcFailure(ret, Message._710084);
            }

            // A given index stops one instance; otherwise every instance is stopped.
            Integer instIndex = Utils.getIntegerValue(arg, "application-instance-index");
            if (instIndex != null) {
                // An out-of-range index yields a null instance, reported as a failure.
                reslist.add(stopApplicationInstance(application.getInstance(instIndex)));
            } else {
                for (int i = 0; i < application.getInstanceCount(); i++) {
                    reslist.add(stopApplicationInstance(application.getInstance(i)));
                }
            }
            // Writes back the requested and current statuses stopApplicationInstance changed.
            putApplication(application);
        } finally {
            unlockApplication(workspaceName, applicationName);
        }

        // Results that are still async returns are decoded the same way as for starts; maps pass
        // unchanged.
        for (int i = 0; i < reslist.size(); i++) {
            // Finished maps are skipped.
            if (!(reslist.get(i) instanceof RpcAsyncReturn)) {
                continue;
            }
            Map<String, Object> err = new HashMap<String, Object>();
            RpcAsyncReturn ac = (RpcAsyncReturn) reslist.get(i);
            try {
                // Waits outside the lock for the reply.
                ac.waitForResult();
            } catch (InterruptedException e) {
                Utils.rpcFailure(err, Message._705010, e, getApplicationName(
                        workspaceName, applicationName, i));
                reslist.set(i, err);
                continue;
            }
            if (ac.hasError()) {
                Utils.rpcFailure(err, Message._705011, ac.getError(),
                        getApplicationName(workspaceName, applicationName, i));
                reslist.set(i, err);
                continue;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> resmap = (Map<String, Object>) ac.getResult();
            // Failure responses pass through unchanged.
            if (!((String) resmap.get("rpc-status")).equals("success")) {
                reslist.set(i, resmap);
                continue;
            }

            err.put("rpc-status", "success");
            reslist.set(i, err);
        }

        // Several results become an rpc-list; one is merged into the response.
        if (reslist.size() > 1) {
            ret.put("rpc-status", "rpc-list");
            ret.put("rpc-list", reslist.toArray());
        } else if (reslist.size() > 0) {
            ret.putAll((Map<String, Object>) reslist.get(0));
        }

        return ret;
    }

    /**
     * Marks a running instance to be stopped by setting its requested status in both the
     * application and the Id-keyed record; the process learns of it when its next register or
     * heartbeat reply says requested-status "stopped".
     */
    protected Object stopApplicationInstance(CacheInfoApplication.Instance instance) {
        // Used for every result.
        Map<String, Object> rpcret = new TreeMap<String, Object>();
        if (instance == null) {
            return Utils.rpcFailure(rpcret, Message._710085);
        }
        // Only instances wanted running can be stopped; a second stop of the same instance fails
        // here.
        if (!instance.getRequestedStatus().equals(
                "started-running")) {
            return Utils.rpcFailure(rpcret, Message._710086);
        }
        // An instance not yet started is either already stopped or still in transition.
        if (!instance.getCurrentStatus().startsWith(
                "started")) {
            // Already stopped, so there is nothing to signal.
            if (instance.getCurrentStatus().startsWith(
                    "stopped")) {
                // Changed on the application object, which the caller writes back.
                instance.setRequestedStatus("stopped");
                // An instance that is already stopped only needs its
                // requested status updated
                rpcret.put("rpc-status", "success");
                return rpcret;
            }
            // Instances still starting or already stopping are refused.
            return Utils.rpcFailure(rpcret, Message._710087);
        }

        // We'll also update the id cache
        lockApplicationInstance(instance.getId());
        // The Id-keyed record is updated under its own lock while the caller holds the application
        // lock.
        try {
            // A missing record (already expired) leaves only the application to update.
            CacheInfoApplicationInstanceId cacheInstanceId = getApplicationInstance(instance.getId());
            if (cacheInstanceId != null) {
                cacheInstanceId.setRequestedStatus("stopped");
                // rpcManagerHeartbeatApplication reads this requested status and answers "stopped"
                // to the application.
                putApplicationInstance(instance.getId(), cacheInstanceId);
            }
        } finally {
            unlockApplicationInstance(instance.getId());
        }

        // Changed on the application object, which the caller writes back.
        instance.setRequestedStatus("stopped");
        // Stays "stopping" until expireApplication sees the instance go and sets "stopped".
        instance.setCurrentStatus("stopping");

        // Return success
        rpcret.put("rpc-status", "success");
        return rpcret;
    }

    /**
     * Wait until an application is started or stopped. Arguments to this rpc
     * method are:
     * <ul>
     * <li><code>application-name</code>: The name of application to wait for.
     * </li>
     * <li><code>workspace-name</code>: The name of the workspace in which the
     * application resides.</li>
     * <li>(optional) <code>application-instance-index</code>: The instance-index
     * of the instance to wait for. If not given, all instances will be waited
     * for, regardless of where they are located</li>
     * <li><code>application-wait-for-status</code>: The status to wait for. Can
     * be one of "<code>started</code>" or "<code>stopped</code>".</li>
     * <li><code>application-wait-for-timeout</code>: The timeout (in
     * milliseconds) how long to wait for the instance to reach the desired
     * status. Default: <code>60000</code> ms (1 minute).</li>
     * </ul>
     *
     * @param arg
     *            call arguments
     * @throws RpcAuthException
     *             on authentication/authorization failure
     */
    protected Map<String, Object> rpcClusterWaitForApplication(Map<String, Object> arg) throws RpcAuthException {

        // Used for the view check.
        String credential = (String) arg.get("session-id");
        // A HashMap, since the response is assembled from per-instance results.
        Map<String, Object> rpcret = new HashMap<String, Object>();

        String applicationName = Utils.toLowerCase(Utils.trim((String) arg.get("application-name")));
        if (!Utils.isValidName(applicationName)) {
            return Utils.rpcFailure(rpcret, Message._710088);
        }

        String workspaceName = Utils.toLowerCase(Utils.trim((String) arg.get("workspace-name")));
        if (!Utils.isValidName(workspaceName)) {
            return Utils.rpcFailure(rpcret, Message._710089);
        }

        checkAuthorization(credential, Privilege.View.getText(),
                PrivilegeType.Application.getText(), workspaceName + "/" + applicationName);

        // The status to wait for is required and must be "started" or "stopped".
        String waitForStatus = (String) arg.get("application-wait-for-status");
        if (waitForStatus == null) {
            return Utils.rpcFailure(rpcret, Message._710090);
        }

        // Any other value fails before polling starts.
        if (!(waitForStatus.equals("started") || waitForStatus.equals("stopped"))) {
            return Utils.rpcFailure(rpcret, Message._710091);
        }

        // The timeout must be an Integer in milliseconds; another value type fails on this cast.
        Integer timeoutMsec = (Integer) arg.get("application-wait-for-timeout");
        if (timeoutMsec == null) {
            // Defaults to 60000 ms.
            timeoutMsec = 60 * 1000;
        }
        // Zero or negative timeouts are refused.
        if (timeoutMsec <= 0) {
            return Utils.rpcFailure(rpcret, Message._710092);
        }

        // Results keyed by instance index, so the list comes back sorted.
        TreeMap<Integer, Object> instResult = new TreeMap<Integer, Object>();

        // The pending set; null means "all instances", filled on the first pass.
        TreeSet<Integer> instIndices = null;

        // A given index restricts the wait to that instance.
        Integer index = Utils.getIntegerValue(arg, "application-instance-index");
        if (index != null) {
            instIndices = new TreeSet<Integer>();
            instIndices.add(index);
        }

        // Wall-clock time, not cluster time, bounds the wait.
        long startWait = System.currentTimeMillis();
        // Each round re-reads the application, so changes by other nodes become visible.
        do {
            // Read without a lock; the wait only observes.
            CacheInfoApplication app = getApplication(workspaceName, applicationName);
            if (app == null) {
                return Utils.rpcFailure(rpcret, Message._710093);
            }

            // Filled once with every index; later rounds keep only the unresolved ones.
            if (instIndices == null) {
                instIndices = new TreeSet<Integer>();
                for (int i = 0; i < app.getInstanceCount(); i++) {
                    instIndices.add(i);
                }
            }

            // Also checks the info, and adds it to the rpc-res
            boolean rpcChanged = false;
            // Only still-pending instances are examined.
            for (Integer idx : instIndices) {
                CacheInfoApplication.Instance inst = app.getInstance(idx);
                // An index beyond the application's instances fails the whole call.
                if (inst == null) {
                    return Utils.rpcFailure(rpcret, Message._710094);
                }

                // Waiting for "started": the instance must still be wanted running, must not have
                // stopped, and succeeds once it reports "started-running"; "starting" and
                // "started" keep waiting.
                if (waitForStatus.equals("started")) {
                    // The instance is no longer wanted running, so waiting cannot succeed.
                    if (!inst.getRequestedStatus().equals("started-running")) {
                        // Each failure entry gets its own map, tagged with the instance index.
                        Map<String, Object> res = Utils.rpcFailure(new HashMap<String, Object>(), Message._710095);
                        res.put("application-instance-index", idx);
                        instResult.put(idx, res);
                        rpcChanged = true;
                    } else if (inst.getCurrentStatus().startsWith("stopped")) {
                        Map<String, Object> res = Utils.rpcFailure(new HashMap<String, Object>(), Message._710096);
                        res.put("application-instance-index", idx);
                        instResult.put(idx, res);
                        rpcChanged = true;
                    } else if (inst.getCurrentStatus().equals("started-running")) {
                        Map<String, Object> res = new HashMap<String, Object>();
                        res.put("rpc-status", "success");
                        res.put("application-instance-index", idx);
                        instResult.put(idx, res);
                        rpcChanged = true;
                    }
                } else if (waitForStatus.equals("stopped")) {
                    // Waiting for "stopped": the instance must be wanted stopped and succeeds on
                    // any stopped variant; "stopping" keeps waiting.
                    if (!inst.getRequestedStatus().equals("stopped")) {
                        Map<String, Object> res = Utils.rpcFailure(new HashMap<String, Object>(), Message._710097);
                        res.put("application-instance-index", idx);
                        instResult.put(idx, res);
                        rpcChanged = true;
                    } else if (inst.getCurrentStatus().startsWith("stopped")) {
                        Map<String, Object> res = new HashMap<String, Object>();
                        res.put("rpc-status", "success");
                        res.put("application-instance-index", idx);
                        instResult.put(idx, res);
                        rpcChanged = true;
                    }
                }
            }
            // Resolved instances leave the pending set.
            if (rpcChanged) {
                // For example, pending {0, 1} with instance 0 now running leaves {1} for the next
                // round.
                instIndices.removeAll(instResult.keySet());
            }
            // Every index resolved ends the wait at once.
            if (instIndices.size() == 0) {
                // Every instance has a result
                break;
            }
            // Polling every 100 ms keeps load low while staying responsive.
            try {
                // An interrupt fails the call and drops results collected so far.
                Thread.sleep(100); // quasi busy wait
            } catch (InterruptedException e) {
                return Utils.rpcFailure(rpcret, Message._710098);
            }
        } while ((System.currentTimeMillis() - startWait) < timeoutMsec);

        // Instances still pending at the deadline get rpc-status "timeout".
        if (instIndices.size() > 0) {
            for (Integer idx : instIndices) {
                Map<String, Object> res = new HashMap<String, Object>();
                res.put("rpc-status", "timeout");
                instResult.put(idx, res);
            }
        }

        // Several results form an rpc-list in index order; one is merged into the response.
        if (instResult.size() > 1) {
            Collection<Object> res = instResult.values();
            rpcret.put("rpc-status", "rpc-list");
            rpcret.put("rpc-list", res.toArray());
        } else if (instResult.size() > 0) {
            // The only result is copied into the response.
            rpcret.putAll((Map<String, Object>) instResult.firstEntry().getValue());
        }

        return rpcret;
    }

    /**
     * Adds a new workspace. Arguments to this rpc method are:
     * <ul>
     * <li><code>workspace-name</code>: The name of workspace to add.</li>
     * <li>(optional) <code>workspace-must-not-exist</code>: If "<code>true</code>"
     * and the workspace already exists, a failure is returned. Otherwise an
     * existing workspace is accepted and success is returned (which is the
     * default behavior).
     * </li>
     * </ul>
     *
     * @param arg
     *            call arguments
     * @throws RpcAuthException
     *             on authentication/authorization failure
     */
    protected Map<String, Object> rpcClusterAddWorkspace(Map<String, Object> arg) throws RpcAuthException {

        // Used for authorization only.
        String credential = (String) arg.get("session-id");
        Map<String, Object> ret = new TreeMap<String, Object>();
        // Stays "false" when the workspace already existed.
        ret.put("workspace-added", "false");

        String workspaceName = Utils.toLowerCase(Utils.trim((String) arg.get("workspace-name")));
        if (!Utils.isValidName(workspaceName)) {
            return Utils.rpcFailure(ret, Message._710099);
        }

        checkAuthorization(credential, "add",
                "workspace", workspaceName);

        // Checking and adding under the lock keeps concurrent adds from both reporting the
        // workspace as added.
        lockWorkspace(workspaceName);
        try {
            // A missing workspace is created, and the response reports it.
            if (getWorkspace(workspaceName) == null) {
                addWorkspace(workspaceName);
                ret.put("workspace-added", "true");
            } else {
                // An existing workspace is an error only when workspace-must-not-exist is "true".
                String mustNotExist = (String) arg.get("workspace-must-not-exist");
                if (mustNotExist != null && mustNotExist.equals("true")) {
                    return Utils.rpcFailure(ret, Message._710100);
                }
                // We're OK if it exists
            }
        } finally {
            unlockWorkspace(workspaceName);
        }
        ret.put("rpc-status", "success");
        return ret;
    }

    /**
     * Removes a workspace. Arguments to this rpc method are:
     * <ul>
     * <li><code>workspace-name</code>: The name of workspace to remove.</li>
     * <li>(optional) <code>workspace-must-exist</code>: If "<code>true</code>"
     * and the workspace does not exist, a failure is returned. Otherwise a
     * missing workspace is accepted and success is returned (which is the
     * default behavior).
     * </li>
     * </ul>
     * A workspace that still holds applications or data services is not
     * removed.
     *
     * @param arg
     *            call arguments
     * @throws RpcAuthException
     *             on authentication/authorization failure
     */
    protected Map<String, Object> rpcClusterRemoveWorkspace(Map<String, Object> arg) throws RpcAuthException {

        // Used for authorization only.
        String credential = (String) arg.get("session-id");
        Map<String, Object> ret = new TreeMap<String, Object>();
        ret.put("workspace-removed", "false");

        String workspaceName = Utils.toLowerCase(Utils.trim((String) arg.get("workspace-name")));
        if (!Utils.isValidName(workspaceName)) {
            return Utils.rpcFailure(ret, Message._710101);
        }

        checkAuthorization(credential, "remove",
                "workspace", workspaceName);

        // The lock keeps applications and data services from being added while the workspace is
        // checked and removed.
        lockWorkspace(workspaceName);
        try {
            // A missing workspace is an error only with workspace-must-exist "true".
            if (getWorkspace(workspaceName) == null) {
                String mustExist = (String) arg.get("workspace-must-exist");
                if (mustExist != null && mustExist.equals("true")) {
                    return Utils.rpcFailure(ret, Message._710102);
                }
                // We're OK if it does not exist
            } else {
                // A workspace holding any application or data service names is not removed.
                ISet<String> apps = m_instance.getSet("ApplicationNamesByWorkspace." + workspaceName);
                if (apps.size() > 0) {
                    return Utils.rpcFailure(ret, Message._710103);
                }
                // Data service names are kept in their own set.
                ISet<String> dataServices = m_instance.getSet("DataServiceNamesByWorkspace." + workspaceName);
                if (dataServices.size() > 0) {
                    return Utils.rpcFailure(ret, Message._710166);
                }
                // Both sets are empty here; destroying them removes the distributed objects
                // themselves.
                apps.destroy();
                dataServices.destroy();
                // Remove the workspace from the cache
                m_instance.getMap("WorkspacesByNames").remove(workspaceName);
                // Reported only when a workspace was actually removed.
                ret.put("workspace-removed", "true");
            }
        } finally {
            unlockWorkspace(workspaceName);
        }
        ret.put("rpc-status", "success");
        return ret;
    }

    /**
     * Retrieve all available workspaces
     *
     * @param arg
     *            call arguments
     */
    protected Map<String, Object> rpcClusterGetWorkspaces(Map<String, Object> arg) {

        // Used for the per-workspace view check.
        String credential = (String) arg.get("session-id");
        Map<String, Object> ret = new TreeMap<String, Object>();

        // Key set of the workspace map: every workspace name in the cluster.
        Set<String> result = m_instance.<String, Object>getMap("WorkspacesByNames").keySet();

        // Copied into a TreeSet so the list is sorted and can be filtered without touching the
        // distributed key set.
        Set<String> resultSorted = new TreeSet<String>();
        resultSorted.addAll(result);

        Iterator<String> it = resultSorted.iterator();
        while (it.hasNext()) {
            String next = it.next();
            // Denied workspaces are dropped through the iterator.
            if (!isAuthorized(credential, Privilege.View.getText(),
                    PrivilegeType.Workspace.getText(), next)) {
                // Not all workspaces are visible to each user
                it.remove();
            }
        }

        ret.put("workspace-list", resultSorted.toArray());
        ret.put("rpc-status", "success");
        return ret;
    }

    /**
     * Resolves each controller name to its node record; names whose node record is gone (for
     * example during cleanup) are skipped.
     */
    protected List<CacheInfoNode> getControllersNodeList() {
        Iterator<String> it = m_instance.<String, Object>getMap("ControllerIdsByName").keySet().iterator();
        List<CacheInfoNode> resultlist = new LinkedList<CacheInfoNode>();
        while (it.hasNext()) {
            String nodeName = it.next();
            // A second lookup per name, so a name removed meanwhile gives a null Id and its node
            // is skipped.
            Id id = (Id) m_instance.getMap("ControllerIdsByName").get(nodeName);
            CacheInfoNode node = (CacheInfoNode) m_instance.getMap("NodesById").get(id);
            // A missing node record is skipped rather than reported.
            if (node == null) {
                continue;
            }
            resultlist.add(node);
        }
        return resultlist;
    }

    /**
     * Retrieve the list of controllers.
     *
     * @param arg
     *            call arguments
     * @throws RpcAuthException
     *             on authentication/authorization failure
     */
    protected Map<String, Object> rpcClusterGetControllers(Map<String, Object> arg) throws RpcAuthException {

        // Requires view permission on the cluster; no object name is passed.
        String credential = (String) arg.get("session-id");
        checkAuthorization(credential, Privilege.View.getText(),
                PrivilegeType.Cluster.getText(), null);

        Map<String, Object> ret = new TreeMap<String, Object>();
        List<String> controllers = new LinkedList<String>();
        List<Map<String, Object>> nodes = new LinkedList<Map<String, Object>>();
        Iterator<CacheInfoNode> it = getControllersNodeList().iterator();
        while (it.hasNext()) {
            CacheInfoNode node = it.next();

            String controller = node.getName();
            if (controller != null) {
                controllers.add(controller);
            }

            // getListItem returns null only for a null node, which the list never holds.
            Map<String, Object> item = getListItem(node);
            if (item != null) {
                nodes.add(item);
            }
        }

        ret.put("controller-list", controllers.toArray());
        ret.put("node-list", nodes.toArray());

        ret.put("rpc-status", "success");
        return ret;
    }

    /**
     * Finds the address of the manager owning the partition of a key.
     *
     * @param ctrl
     *            the key whose partition owner is looked up
     * @return the address of the owning manager, or null if unknown
     */
    private String getManagerAddress(Object ctrl) {
        // The manager owning a key's partition; for an application Id this is the manager whose
        // ApplicationHeartbeatMonitor scans that Id's heartbeat, since localKeySet returns keys
        // whose partitions the member owns.
        Member ret = m_instance.getPartitionService().getPartition(ctrl).getOwner();
        // When this manager is the owner its own address is returned without a lookup.
        if (isManager() && ret.localMember()) {
            return getAddress();
        }
        // Otherwise the owning member is resolved through Members to its node; an owner without a
        // registered node gives null.
        Id id = (Id) m_instance.getMap("Members").get(ret);
        if (id == null) {
            return null;
        }
        CacheInfoNode node = (CacheInfoNode) m_instance.getMap("NodesById").get(id);
        if (node == null) {
            return null;
        }
        return node.getAddress();
    }

    /**
     * Manager nodes keyed by name in a TreeMap, so the list is sorted by name.
     */
    protected List<CacheInfoNode> getManagersNodeList() {
        Iterator<Id> it = m_instance.<Id, Object>getMap("ManagerMembersById").keySet().iterator();
        Map<String, CacheInfoNode> managers = new TreeMap<String, CacheInfoNode>();
        while (it.hasNext()) {
            Id id = it.next();
            CacheInfoNode managerNode = (CacheInfoNode) m_instance.getMap("NodesById").get(id);
            if (managerNode == null) {
                continue;
            }
            // Managers with the same name collapse into one entry.
            managers.put(managerNode.getName(), managerNode);
        }
        // Copied into a list in name order.
        return new LinkedList<CacheInfoNode>(managers.values());
    }

    /**
     * Collects the managers' addresses in the order of the given list, skipping null entries.
     */
    protected List<String> getManagersAddressList(List<CacheInfoNode> nodes) {
        Iterator<CacheInfoNode> it = nodes.iterator();
        List<String> managers = new LinkedList<String>();
        while (it.hasNext()) {
            CacheInfoNode mgr = it.next();
            if (mgr == null) {
                continue;
            }
            managers.add(mgr.getAddress());
        }
        return managers;
    }

    /**
     * Addresses of all managers, sorted by manager name.
     */
    protected List<String> getManagersAddressList() {
        return getManagersAddressList(getManagersNodeList());
    }

    /**
     * Retrieve the list of managers.
     *
     * @param arg
     *            call arguments
     * @throws RpcAuthException
     *             on authentication/authorization failure
     */
    protected Map<String, Object> rpcClusterGetManagers(Map<String, Object> arg) throws RpcAuthException {

        // Requires view permission on the cluster.
        String credential = (String) arg.get("session-id");
        checkAuthorization(credential, Privilege.View.getText(),
                PrivilegeType.Cluster.getText(), null);

        Map<String, Object> ret = new TreeMap<String, Object>();
        List<String> managers = new LinkedList<String>();
        List<Map<String, Object>> nodes = new LinkedList<Map<String, Object>>();
        Iterator<CacheInfoNode> it = getManagersNodeList().iterator();
        while (it.hasNext()) {
            CacheInfoNode mgrnode = it.next();

            String mgr = mgrnode.getAddress();
            if (mgr != null) {
                managers.add(mgr);
            }

            Map<String, Object> item = getListItem(mgrnode);
            if (item != null) {
                nodes.add(item);
            }
        }

        ret.put("manager-list", managers.toArray());
        ret.put("node-list", nodes.toArray());

        ret.put("rpc-status", "success");
        return ret;
    }

    /**
     * Builds the list entry describing a node.
     *
     * @param node
     *            the node to describe, may be null
     * @return the node information, or null if no node was given
     */
    private Map<String, Object> getListItem(CacheInfoNode node) {

        // Describes a node for list responses; returns null for a null node.
        Map<String, Object> _item = null;
        if (node != null) {
            _item = new TreeMap<String, Object>();
            _item.put("node-is-manager", node.getManager());
            _item.put("node-is-controller", node.getController());
            _item.put("node-is-service-provider",
                    node.getServiceProvider());

            _item.put("node-name", node.getName());
            _item.put("node-instance",
                    node.getInstance());
            _item.put("node-url", node.getAddress());
            _item.put("node-admin-url",
                    node.getAdminAddress());
            _item.put("cluster-name",
                    node.getClusterName());
            _item.put("cluster-instance",
                    node.getClusterInstance());
        }

        return _item;
    }

    /**
     * Every node record in the cluster.
     */
    private List<CacheInfoNode> getNodesNodeList() {
        List<CacheInfoNode> nodes = new LinkedList<CacheInfoNode>();
        Iterator<Map.Entry<Object, Object>> it = m_instance.getMap(
                "NodesById").entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Object> next = it.next();
            CacheInfoNode node = (CacheInfoNode) next.getValue();
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * node-name wins over node-type: "*" or a name selects nodes directly; otherwise node-type
     * picks managers, controllers or "*", and with neither every node is returned. An unknown type
     * or name gives an empty list.
     */
    private List<Map<String, Object>> getNodes(Map<String, Object> arg) {
        List<Map<String, Object>> nodeList = new LinkedList<Map<String, Object>>();
        List<CacheInfoNode> nodes = null;

        // The name is lowercased before lookup.
        String name = Utils.toLowerCase(Utils.getStringValue(arg, "node-name", true));
        if (name != null) {
            // "*" selects every node.
            if (name.equals("*")) {
                nodes = getNodesNodeList();
            } else {
                CacheInfoNode node = getNode(name);
                if (node != null) {
                    nodes = new LinkedList<CacheInfoNode>();
                    nodes.add(node);
                }
            }
        } else {
            // The type is read only when no node-name is given.
            name = Utils.toLowerCase(Utils.getStringValue(arg, "node-type", true));
            if (name != null) {
                // The type comparisons ignore case.
                if (name.equalsIgnoreCase("node-type-manager")) {
                    nodes = getManagersNodeList();
                } else if (name.equalsIgnoreCase("node-type-controller")) {
                    nodes = getControllersNodeList();
                } else if (name.equals("*")) {
                    nodes = getNodesNodeList();
                }
            } else {
                // With no filter at all every node is listed.
                nodes = getNodesNodeList();
            }
        }

        // A null list (no match) gives an empty result.
        if (nodes != null) {
            for (CacheInfoNode node : nodes) {
                Map<String, Object> nodeMap = getListItem(node);
                if (nodeMap != null) {
                    nodeList.add(nodeMap);
                }
            }
        }

        return nodeList;
    }

    protected Map<String, Object> rpcClusterGetNodes(Map<String, Object> arg) throws RpcAuthException {

        // Requires view permission on the cluster.
        String credential = (String) arg.get("session-id");
        checkAuthorization(credential, Privilege.View.getText(),
                PrivilegeType.Cluster.getText(), null);

        Map<String, Object> ret = new TreeMap<String, Object>();
        ret.put("node-list", getNodes(arg).toArray());
        ret.put("rpc-status", "success");
        return ret;
    }

    /**
     * Resolves an application's keys.
     * <p>
     * The following arguments should be provided:
     * </p>
     * <ul>
     * <li><code>resolve-type</code>: "<code>application</code>"</li>
     * <li><code>application-name</code>: The name of the application in
     * question.</li>
     * <li><code>workspace-name</code>: The workspace in which the application
     * resides.</li>
     * <li><code>resolve-key-list</code>: A list of keys to resolve (use "<code>*</code>" to resolve all keys).</li>
     * <li>(optional) <code>application-instance-index</code>: The index of the
     * application instance to resolve the keys for. If not given, the keys of
     * all instances are resolved.</li>
     * </ul>
     * <p>
     * For a single instance the result holds the resolved key/value pairs in
     * <code>application-keys</code>. It could look like this:
     * </p>
     *
     * <pre>
     * retValue = {
     *      ["rpc-status] = "success",
     *      ["application-instance-index"] = 0,
     *      ["application-keys"] = {
     *          key1 = "hello",
     *          key2 = "world"
     *      }
     * }
     * </pre>
     * <p>
     * For several instances the per-instance results are returned in
     * <code>application-instance-list</code>.
     * </p>
     *
     * @param arg
     *            the arguments to the RPC
     * @return the RPC's result
     * @throws RpcAuthException
     *             when an authorization error occurs
     */
    protected Map<String, Object> rpcClusterResolveKeys(Map<String, Object> arg)
            throws RpcAuthException {

        // Only the resolve type "application" is supported.
        String resolveType = Utils.trim((String) arg.get("resolve-type"));
        // Any other or missing type fails.
        if ("application".equals(resolveType)) {
            return resolveApplicationKeys(arg);
        } else {
            return Utils.rpcFailure(Message._710104);
        }
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> resolveApplicationKeys(Map<String, Object> arg)
            throws RpcAuthException {

        // Filled as described in the method's documentation.
        Map<String, Object> ret = new TreeMap<String, Object>();

        // The key list is required; an empty list gives empty key maps.
        Object[] resolveKeyList = (Object[]) arg.get("resolve-key-list");
        if (resolveKeyList == null) {
            return Utils.rpcFailure(ret, Message._710105);
        }

        String applicationName = Utils.toLowerCase(Utils.trim((String) arg.get("application-name")));
        if (!Utils.isValidName(applicationName)) {
            return Utils.rpcFailure(ret, Message._710106);
        }

        String workspaceName = Utils.toLowerCase(Utils.trim((String) arg.get("workspace-name")));
        if (!Utils.isValidName(workspaceName)) {
            return Utils.rpcFailure(ret, Message._710107);
        }

        checkAuthorization((String) arg.get("session-id"), Privilege.View.getText(),
                PrivilegeType.Application.getText(), workspaceName + "/"
                + applicationName);

        // Read without a lock.
        CacheInfoApplication cacheApplication = getApplication(workspaceName, applicationName);
        if (cacheApplication == null) {
            return Utils.rpcFailure(ret, Message._710108);
        }

        // Keyed by instance index, so results come out sorted.
        TreeMap<Integer, Object> instanceKeys = new TreeMap<Integer, Object>();

        // See if only one application instance is requested
        int startIndex = 0;
        // By default every instance; a given index narrows it to one.
        int endIndex = cacheApplication.getInstanceCount();
        Integer appInstanceIndex = Utils.getIntegerValue(arg, "application-instance-index");
        // For example index 2 makes the loop run only for i = 2.
        if (appInstanceIndex != null) {
            startIndex = appInstanceIndex;
            endIndex = startIndex + 1;
        }

        // An out-of-range index gives a null instance and fails the call.
        for (int i = startIndex; i < endIndex; i++) {
            CacheInfoApplication.Instance inst = cacheApplication.getInstance(i);
            if (inst == null) {
                return Utils.rpcFailure(ret, Message._710109);
            }

            // An instance that has never registered keys has no key map and returns an empty map.
            CacheInfoKeyMap id = getKeyMap(inst.getId());
            Map<String, Object> keys = new HashMap<String, Object>();

            // A missing key map skips the lookups.
            if (id != null) {
                for (int j = 0; j < resolveKeyList.length; j++) {
                    String key = (String) resolveKeyList[j];
                    // "*" returns every key with a non-null value and stops at once, so keys
                    // listed after it are ignored; for example ["a", "*"] yields all keys.
                    if (key.equals("*")) {
                        // Resolve all keys
                        for (String keyName : id.keySet()) {
                            String value = id.get(keyName);
                            if (value == null) {
                                continue;
                            }
                            keys.put(keyName, value);
                        }
                        // break ends the key loop after "*".
                        break;
                    }
                    // Keys not present are simply omitted.
                    String value = id.get(key);
                    if (value != null) {
                        keys.put(key, value);
                    }
                }
            }

            Map<String, Object> instanceResult = new HashMap<String, Object>();
            instanceResult.put("application-keys", keys);
            instanceResult.put("application-instance-index", i);
            // Keyed by the instance's own index.
            instanceKeys.put(inst.getIndex(), instanceResult);
        }

        // Several instances give a list; one gives its keys at the top level.
        if (instanceKeys.size() > 1) {
            ret.put("application-instance-list",
                    instanceKeys.values().toArray());
        } else if (instanceKeys.size() > 0) {
            // The single instance's index and keys are lifted to the top level.
            ret.put("application-instance-index", instanceKeys.firstKey());
            Map<String, Object> r = (Map<String, Object>) instanceKeys.firstEntry().getValue();
            ret.put("application-keys", r.get("application-keys"));
        }

        ret.put("rpc-status", "success");
        return ret;
    }

    protected Map<String, Object> rpcClusterGetApplicationTypes(
            Map<String, Object> arg) throws RpcAuthException {

        // Requires view permission on the cluster.
        String credential = (String) arg.get("session-id");
        checkAuthorization(credential, Privilege.View.getText(),
                PrivilegeType.Cluster.getText(), null);

        Map<String, Object> ret = new TreeMap<String, Object>();

        // Every type any controller ever registered, since names are not removed when controllers
        // leave.
        ret.put("application-type-list", m_instance.getMap(
                "ApplicationsTypesByName").keySet().toArray());
        ret.put("rpc-status", "success");
        return ret;
    }

    /**
     * Resolves provider names to node records, skipping names whose record is gone.
     */
    protected List<CacheInfoNode> getServiceProvidersNodeList() {
        Iterator<String> it = m_instance.<String, Object>getMap("ServiceProviderIdsByName").keySet().iterator();
        List<CacheInfoNode> resultlist = new LinkedList<CacheInfoNode>();
        while (it.hasNext()) {
            String nodeName = it.next();

            // A second lookup per name, so entries removed meanwhile are skipped.
            Id id = (Id) m_instance.getMap("ServiceProviderIdsByName").get(nodeName);
            CacheInfoNode node = (CacheInfoNode) m_instance.getMap("NodesById").get(id);
            if (node == null) {
                continue;
            }
            resultlist.add(node);
        }
        return resultlist;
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
    // Requires view permission on the cluster.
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
    // Requires view permission on the cluster.
    checkAuthorization((String) properties.get("session-id"), Privilege.View
        .getText(), PrivilegeType.Cluster.getText(), null);

    // Key set of the type name map.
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

    // Runs on the controller chosen by startApplicationInstance: it checks the Id, marks the
    // instance "started", builds the process with the application type, and puts it under a
    // ProcessMonitor, all under the application lock.
    Map<String, Object> response = new TreeMap<String, Object>();

    String nodeName = getNodeName();

    // Values come from the request the manager built; they are not normalised again here.
    String applicationName = (String) properties.get("application-name");
    String workspaceName = (String) properties.get("workspace-name");
    String applicationSessionId = (String) properties
        .get("application-session-id");
    Id applicationId = (Id) properties.get("application-id");
    Id requestId = (Id) properties.get("request-id");
    Integer instanceIndex = (Integer) properties.get("instance-index");

    // request-id must be present, since toString is called on it.
    Message._700082.debug(LOGGER, requestId.toString());

    // Without an index the instance cannot be found.
    if (instanceIndex == null) {
      Message._700083.warn(LOGGER);
      return Utils.rpcFailure(response, Message._710110);
    }

    // The application lock keeps the status change and the process launch in step with other
    // updates.
    lockApplication(workspaceName, applicationName);
    try {
      // Read under the lock.
      CacheInfoApplication applicationInfo = getApplication(workspaceName,
          applicationName);
      // The index selects the instance the manager allocated.
      CacheInfoApplication.Instance applicationInstance = applicationInfo
          .getInstance(instanceIndex);
      // A different Id means the instance was restarted or expired after this request was sent, so
      // this stale start is refused.
      if (!applicationInstance.getId().equals(applicationId)) {
        return Utils.rpcFailure(response, Message._710111);
      }

      Message._700084.debug(LOGGER, applicationId.toString());

      // "started" means the process is being launched; registration later moves it to
      // "started-running".
      applicationInstance.setCurrentStatus("started");
      // Written back before launching the process.
      putApplication(applicationInfo);

      // Everything the application type needs to build its process command.
      Map<String, Object> applicationProperties = new TreeMap<String, Object>();
      // Applications get every manager's address to reach the cluster.
      applicationProperties.put("manager-list", getManagersAddressList());
      // The primary manager is the one owning the instance Id's partition.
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

      // Passed through from the manager's request.
      Object appRuntime = properties.get("application-runtime");
      if (appRuntime != null) {
        applicationProperties.put("application-runtime", appRuntime);
      }

      // The wrapper for the application's type on this controller.
      ApplicationTypeWrapper wrapper = m_applicationTypes.get(applicationInfo
          .getType());
      ApplicationType applicationType = wrapper.m_appType;

      // The application type turns the properties into a ProcessBuilder.
      ProcessBuilder processBuilder = applicationType.factoryProcessBuilder(
          applicationProperties);

      Process applicationProcess = null;
      try {
        Message._700085.debug(LOGGER);
        // With the log flag on, output is captured through startProcess; otherwise the process
        // starts with default streams.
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

      // From here on ProcessMonitor expires the instance when the process exits.
      monitorApplication(applicationInstance, applicationProcess);

    } finally {
      // Released on every path, including launch failures.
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

    // Null means no capture; a null logger is ignored by checkinLogger.
    Logger streamLogger = null;
    // The effective level includes any level inherited from parent loggers.
    Level level = s_applicationLogger.getEffectiveLevel();
    if (level != null) {
      // Capture happens when the application logger's effective level is INFO or above in log4j's
      // ordering.
      if (level.isGreaterOrEqual(Level.INFO)) {
        // One log file per working directory, shared and reference-counted by LoggerPool.
        streamLogger = LoggerPool.checkoutLogger(processBuilder.directory()
            .getAbsolutePath()
            + File.separator + "stdstreams.log");
        if (streamLogger != null) {
          if (streamLogger.isInfoEnabled()) {
          }
          // Merging stderr into stdout lets one reader thread capture both streams.
          processBuilder.redirectErrorStream(true);
        }
      }
    }

    Process applicationProcess = null;
    try {
      // A throw here goes to the finally with applicationProcess still null, which returns the
      // logger to the pool.
      applicationProcess = processBuilder.start();
      try {
        if (applicationProcess != null) {
          // The StreamReader returns the logger to the pool when the stream ends.
          if (streamLogger != null) {
            new StreamReader(applicationProcess.getInputStream(), streamLogger)
                .start();
          }
        }
      } catch (Exception e) {
        Message._700091.info(LOGGER, e);
      }
    } finally {
      // The logger is returned here only when the process never started.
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

    // Checks that the Id matches and that a monitor exists; it does not signal the process itself.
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

    // Checked under the application lock so the Id comparison sees the current instance.
    lockApplication(workspaceName, applicationName);
    try {
      CacheInfoApplication applicationInfo = getApplication(workspaceName,
          applicationName);
      CacheInfoApplication.Instance applicationInstance = applicationInfo
          .getInstance(instanceIndex);
      // A different Id means the request is for an instance that has since been replaced.
      if (!applicationInstance.getId().equals(applicationId)) {
        return Utils.rpcFailure(response, Message._710114);
      }
      Message._700094.debug(LOGGER, applicationId.toString());

      // Having no monitor means this controller is not running the instance.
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

    // Binds a WebSocket to an application session: the session must resolve and have type 1; the
    // old context on this socket is replaced, and the new one is registered for heartbeat pumping.
    Map<String, Object> response = new TreeMap<String, Object>();

    // Only valid on a call made over a WebSocket.
    WebSocketContext wsContext = WebSocketContext.getContext();
    if (wsContext == null) {
      return Utils.rpcFailure(response, Message._710126);
    }

    // The clear-text session id the application received at start.
    String sessionId = Utils.getStringValue(properties, "session-id");
    if (sessionId == null) {
      return Utils.rpcFailure(response, Message._710127);
    }

    // Resolves through hashing and the session cache.
    CacheInfoSession sessionInfo = getSession(sessionId);
    if (sessionInfo == null) {
      return Utils.rpcFailure(response, Message._710128);
    }

    // only sessions of type 1 may be associated
    if (sessionInfo.getType() != 1) {
      // Sessions of any other type are refused.
      return Utils.rpcFailure(response, Message._710129);
    }

    // An earlier association on the same socket is replaced.
    WebSocketUserContext userContext = (WebSocketUserContext) wsContext
        .getUserContext();
    if (userContext != null) {
      // Removing the old ticket stops the pump from extending the previous context.
      m_websocketUserContextMap.remove(userContext.m_ticket);
    }

    // A fresh context per association.
    userContext = new WebSocketUserContext();
    userContext.m_session = sessionInfo;
    // getAndIncrement gives each context a ticket unique within this service.
    userContext.m_ticket = m_websocketUserContextTicketer.getAndIncrement();
    // Starts the socket heartbeat clock so the pump extends the application's heartbeat
    // immediately.
    userContext.m_heartbeatTime = System.currentTimeMillis();

    // Later calls on this socket find the context through the WebSocketContext.
    wsContext.setUserContext(userContext);
    // On close the handler removes the context and, except for code 3101, expires the application.
    wsContext.setOnClose(new WebSocketOnCloseHandler());

    // Registered last, once the context is complete.
    m_websocketUserContextMap.put(userContext.m_ticket, userContext);

    // The primary manager owns the application Id's partition; null when the owner has no
    // registered node.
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

    // Called by a started application: it marks the Id-keyed record running with its address and
    // keys, then checks the application. It answers requested-status "stopped" when the instance
    // was removed, replaced or is no longer wanted, otherwise "running" with managers and
    // heartbeat timeout.
    Map<String, Object> response = new TreeMap<String, Object>();

    Id applicationId = null;

    // Over a WebSocket the application Id comes from the associated session; otherwise from the
    // application-id field.
    WebSocketContext wsContext = WebSocketContext.getContext();
    WebSocketUserContext userContext = null;
    // Over a socket an association is required first.
    if (wsContext != null) {
      Object userContextObject = wsContext.getUserContext();
      if (userContextObject == null) {
        return Utils.rpcFailure(response, Message._710131);
      }
      if (!(userContextObject instanceof WebSocketUserContext)) {
        return Utils.rpcFailure(response, Message._710132);
      }
      userContext = (WebSocketUserContext) userContextObject;
      // The session's application Id.
      applicationId = userContext.m_session.getApplication();
      if (applicationId == null) {
        return Utils.rpcFailure(response, Message._710133);
      }
    } else {
      // Without a socket the Id arrives as text.
      String applicationIdString = (String) properties.get("application-id");
      // Text that is not a valid Id gives null and a failure.
      applicationId = Id.fromString(applicationIdString);
      if (applicationId == null) {
        return Utils.rpcFailure(response, Message._710116, applicationIdString);
      }
    }

    Message._700095.debug(LOGGER, applicationId.toString());

    // The address is trimmed; it may be null.
    String applicationAddress = (String) properties
        .get("application-address");
    applicationAddress = Utils.trim(applicationAddress);

    // Keys are optional; without them no key map is written.
    Map<String, Object> applicationKeys = (Map<String, Object>) properties
        .get("application-keys");

    CacheInfoKeyMap keyMap = null;
    // The given keys replace any stored key map.
    if (applicationKeys != null) {
      keyMap = new CacheInfoKeyMap();
      keyMap.putAll(applicationKeys);
    } else {
      Message._700096.debug(LOGGER);
    }

    CacheInfoApplicationInstanceId applicationInstanceId;

    // Instance lock only for the record update; it is released before the application lock is
    // taken.
    lockApplicationInstance(applicationId);
    try {
      applicationInstanceId = getApplicationInstance(applicationId);
      if (applicationInstanceId == null) {
        return Utils.rpcFailure(response, Message._710117);
      }

      // The record is marked running with its address.
      applicationInstanceId.setCurrentStatus("started-running");
      applicationInstanceId.setAddress(applicationAddress);

      // The record and key map are written under the instance lock.
      putApplicationInstance(applicationId, applicationInstanceId);
      if (keyMap != null) {
        putKeyMap(applicationId, keyMap);
      }
    } finally {
      unlockApplicationInstance(applicationId);
    }

    CacheInfoApplication applicationInfo;
    // Taken after the instance lock is released, the same sequence expireApplication follows.
    lockApplication(applicationInstanceId.getWorkspace(),
        applicationInstanceId.getName());
    try {
      applicationInfo = getApplication(applicationInstanceId.getWorkspace(),
          applicationInstanceId.getName());
      // An application removed meanwhile tells the process to stop.
      if (applicationInfo == null) {
        response.put("requested-status", "stopped");
        response.put("rpc-status", "success");
        return response;
      }

      // The instance at the record's index.
      CacheInfoApplication.Instance applicationInstance = applicationInfo
          .getInstance(applicationInstanceId.getIndex());

      if (applicationInstance == null) {
        response.put("requested-status", "stopped");
        response.put("rpc-status", "success");
        return response;
      }

      // A mismatched Id means this process belongs to an instance that was expired or restarted,
      // so it is told to stop.
      if (!applicationInstance.getId().equals(applicationId)) {
        response.put("requested-status", "stopped");
        response.put("rpc-status", "success");
        return response;
      }

      // If a stop was requested before registration, the instance is marked stopped and the
      // process told to stop.
      if (!applicationInstance.getRequestedStatus().equals("started-running")) {
        applicationInstance.setCurrentStatus("stopped");
        putApplication(applicationInfo);
        response.put("requested-status", "stopped");
        response.put("rpc-status", "success");
        return response;
      }

      // The instance is now fully running.
      applicationInstance.setCurrentStatus("started-running");
      putApplication(applicationInfo);
    } finally {
      unlockApplication(applicationInstanceId.getWorkspace(),
          applicationInstanceId.getName());
    }

    // Over a socket the heartbeat time is refreshed and the pump extends the heartbeat.
    if (userContext != null) {
      userContext.m_heartbeatTime = System.currentTimeMillis();
    } else {

      // A 10-second extension, but only if the heartbeat entry still exists; if expiry already
      // removed it, the process is told to stop.
      if (!pumpApplicationHeartbeat(applicationId, 10000L, true)) {
        response.put("requested-status", "stopped");
        response.put("rpc-status", "success");
        return response;
      }
    }

    // The primary manager for this instance.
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
    // The shared heartbeat timeout in ms, as an int; it is read from the manager's monitor.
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

    // Answers a heartbeat with requested-status "running" or "stopped"; missing record, expired
    // heartbeat, a requested stop and stopped or stopping states all answer "stopped".
    Map<String, Object> response = new TreeMap<String, Object>();

    Id applicationId = null;

    WebSocketContext wsContext = WebSocketContext.getContext();
    WebSocketUserContext userContext = null;
    // Over a WebSocket the Id comes from the associated session, as in register.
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

    // A record removed by expiry tells the process to stop.
    CacheInfoApplicationInstanceId instanceId = getApplicationInstance(applicationId);
    if (instanceId == null) {
      response.put("requested-status", "stopped");
      response.put("rpc-status", "success");
      return response;
    }

    // Socket heartbeats only update the time; the pump thread writes the map.
    if (userContext != null) {
      userContext.m_heartbeatTime = System.currentTimeMillis();
    } else {
      // No extension, and only when the entry exists; an expired heartbeat is not revived.
      if (!pumpApplicationHeartbeat(applicationId, 0L, true)) {
        response.put("requested-status", "stopped");
        response.put("rpc-status", "success");
        return response;
      }
    }

    // A requested stop, set by stopApplicationInstance, reaches the process here.
    if (!instanceId.getRequestedStatus().equals("started-running")) {
      response.put("requested-status", "stopped");
      response.put("rpc-status", "success");
      return response;
    }

    // Stopped states of any kind also answer "stopped".
    if (instanceId.getCurrentStatus().startsWith("stopped")) {
      response.put("requested-status", "stopped");
      response.put("rpc-status", "success");
      return response;
    } else if (instanceId.getCurrentStatus().equals("stopping")) {
      response.put("requested-status", "stopped");
      response.put("rpc-status", "success");
      return response;
    }

    // A running instance gets the current primary manager and manager list with each heartbeat.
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

    // Registers or unregisters session tickets for one application instance; unknown actions are
    // ignored.
    Map<String, Object> response = new TreeMap<String, Object>();

    // The Id arrives as text and must parse and belong to an existing instance record.
    String applicationIdString = (String) properties.get("application-id");
    Id applicationId = Id.fromString(applicationIdString);
    if (applicationId == null) {
      return Utils.rpcFailure(response, Message._710122, applicationIdString);
    }

    CacheInfoApplicationInstanceId inst = getApplicationInstance(applicationId);
    if (inst == null) {
      return Utils.rpcFailure(response, Message._710123, applicationIdString);
    }

    // A missing list is not an error.
    Object[] params = (Object[]) properties.get("session-list");
    if (params != null) {
      for (int i = 0; i < params.length; i += 1) {
        Map<String, Object> entry = (Map<String, Object>) params[i];
        String sessionId = (String) entry.get("session-id");
        String sessionTicket = (String) entry.get("session-ticket");
        String sessionAction = (String) entry.get("session-action");
        // Session ids here are clear text; register and unregister hash them.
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
    // The same handler as the cluster RPC, including its authorization check.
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

    // Merges keys into an instance's key map; existing keys not mentioned are kept.
    Map<String, Object> response = new TreeMap<String, Object>();

    // The Id must parse and belong to an existing instance record.
    String applicationIdString = (String) properties.get("application-id");
    Id applicationId = Id.fromString(applicationIdString);
    if (applicationId == null) {
      return Utils.rpcFailure(response, Message._710119, applicationIdString);
    }

    Map<String, Object> applicationKeys = (Map<String, Object>) properties
        .get("application-keys");
    // A keys map is required.
    if (applicationKeys == null) {
      return Utils.rpcFailure(response, Message._710120);
    }

    // The instance lock keeps the record from being expired between the check and the update.
    lockApplicationInstance(applicationId);
    try {
      CacheInfoApplicationInstanceId instanceInfo = getApplicationInstance(applicationId);
      if (instanceInfo == null) {
        return Utils.rpcFailure(response, Message._710121, applicationIdString);
      }

      // Key map lock nested inside the instance lock.
      lockKeyMap(applicationId);
      try {
        // A missing key map starts empty.
        CacheInfoKeyMap keyMap = getKeyMap(applicationId);
        if (keyMap == null) {
          keyMap = new CacheInfoKeyMap();
        }
        // Given keys overwrite existing ones with the same name.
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

    // Forwards a call to another node and waits for it; the reply is wrapped as proxy-return under
    // a success status.
    Map<String, Object> props = (Map<String, Object>) properties
        .get("proxy-properties");
    String proxyMethod = Utils.trim((String) properties.get("proxy-method"));
    String proxyType = Utils.trim((String) properties.get("proxy-type"));

    Map<String, Object> response = new TreeMap<String, Object>();

    XmlRpcClient client = null;

    Id nodeId = null;
    // key-owner sends to the manager owning the partition of this node's own Id.
    if ("proxy-type-key-owner".equals(proxyType)) {
      // The owning member is resolved to a node Id through Members.
      IMap<Member, Id> members = m_instance.getMap("Members");
      // The key looked up is m_id, not a key from the request.
      Partition partition = m_instance.getPartitionService().getPartition(m_id);
      Member member = partition.getOwner();
      nodeId = (Id) members.get(member);
    } else if ("proxy-type-known-id".equals(proxyType)) {
      // known-id uses the Id given in the request.
      nodeId = (Id) properties.get("proxy-id");
    }

    // An unknown node or a bad address leaves client null.
    if (nodeId != null) {
      CacheInfoNode node = getNode(nodeId);
      if (node != null) {
        client = getNodeClient(node.getAddress());
      }
    }

    // No client, whatever the cause, gives one failure.
    if (client == null) {
      return Utils.rpcFailure(response, Message._710124);
    }

    // Filled when the remote node replies.
    RpcAsyncReturn rpcReturn = new RpcAsyncReturn();

    try {
      Vector<Object> params = new Vector<Object>();
      params.add(props);
      // The proxied properties are sent as the single parameter.
      client.executeAsync(proxyMethod, params, rpcReturn);
    } catch (XmlRpcException e) {
      return Utils.rpcFailure(response, Message._705026, e);
    }

    try {
      // Blocks until the reply or the client timeout.
      rpcReturn.waitForResult();
    } catch (InterruptedException e) {
      return Utils.rpcFailure(response, Message._705027, e);
    }

    if (rpcReturn.hasError()) {
      return Utils.rpcFailure(response, Message._705028, rpcReturn.getError());
    }

    Object object = rpcReturn.getResult();
    Map<String, Object> result = (Map<String, Object>) object;

    // A remote failure response still comes back wrapped under success; callers must check
    // proxy-return themselves.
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
    // Writes cluster time plus extendMsec under the key's lock; with checkExists only an existing
    // entry is refreshed. For example, cluster time 1,000,000 and extension 10,000 store
    // 1,010,000, and with a 7500 ms limit the key expires once cluster time passes 1,017,500.
    boolean performed = false;

    // Values are cluster times in milliseconds.
    IMap<KeyType, Long> map = m_instance.getMap(mapName);
    // The key lock keeps the exists-check and put from interleaving with a monitor's eviction.
    map.lock(key);
    try {
      // Equivalent to !checkExists || containsKey(key).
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
    // Controller heartbeats, keyed by node Id.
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
    // Application heartbeats, keyed by instance Id.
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
    // Only session ids starting with one of these four prefixes get a heartbeat entry.
    if (key.startsWith("USER_") || key.startsWith("SYSUSER_")
        || key.startsWith("MONUSER_") || key.startsWith("PRIVUSER_")) {
    } else {
      // Other sessions report success without any write and are never expired by
      // SessionHeartbeatMonitor.
      return true;
      // other sessions don't require a heartbeat
    }
    return pumpHeartbeat("SessionHeartbeats", key, extendMsec, checkExists);
  }

    /**
     * Marks an instance gone in two steps: the Id-keyed record under the instance lock, then the
     * application under the application lock. It picks the stopped status and, when failover
     * applies, records the failure and queues a restart before giving the instance a new Id.
     */
    private void expireApplication(Id instId) {
        // The lock is taken before the try, so the finally always has something to release.
        lockApplicationInstance(instId);
        CacheInfoApplicationInstanceId instIdStruct = null;
        try {
            // An Id without a record has already been expired or removed.
            instIdStruct = getApplicationInstance(instId);
            if (instIdStruct == null) {
                return;
            }
            // A set stopped time means an earlier expiry already handled the record; later calls
            // keep that first time.
            if (instIdStruct.getStoppedTime() == null) {
                instIdStruct.setCurrentStatus("stopped");
                instIdStruct.setStoppedTime(m_instance.getCluster().getClusterTime());
                // The instance's session is evicted and unlinked from the record.
                if (instIdStruct.getSessionId() != null) {
                    m_instance.getMap("SessionBySessionId").evict(instIdStruct.getSessionId());
                    instIdStruct.setSessionId(null);
                }
                // Written under the instance lock.
                putApplicationInstance(instId, instIdStruct);
            }
        } finally {
            unlockApplicationInstance(instId);
        }
        // The instance lock was released before this lock, the same sequence
        // rpcManagerRegisterApplication follows.
        CacheInfoApplication app = null;
        // The application lock covers the status mapping, failover record and Id change.
        lockApplication(instIdStruct.getWorkspace(), instIdStruct.getName());
        try {
            // A removed application is logged and left alone.
            app = getApplication(instIdStruct.getWorkspace(), instIdStruct.getName());
            if (app == null) {
                Message._700097.debug(LOGGER);
                return;
            }
            // The instance at the record's index.
            CacheInfoApplication.Instance inst = app.getInstance(instIdStruct.getIndex());
            if (inst == null) {
                Message._700098.debug(LOGGER);
                return;
            }
            // A different Id means the instance was already restarted, so this old Id's expiry
            // must not touch it.
            if (!inst.getId().equals(instId)) {
                Message._700099.debug(LOGGER);
                return;
            }
            // Running instances become "stopped-failed" if still wanted running, else "stopped";
            // "starting" and "started" become "stopped-failed-start" or "stopped"; "stopping"
            // always becomes "stopped".
            if (inst.getCurrentStatus().equals("started-running")) {
                if (inst.getRequestedStatus().equals("started-running")) {
                    inst.setCurrentStatus("stopped-failed");
                } else {
                    inst.setCurrentStatus("stopped");
                }
            } else if (inst.getCurrentStatus().equals("starting")) {
                if (inst.getRequestedStatus().equals("started-running")) {
                    inst.setCurrentStatus("stopped-failed-start");
                } else {
                    inst.setCurrentStatus("stopped");
                }
            } else if (inst.getCurrentStatus().equals("started")) {
                if (inst.getRequestedStatus().equals("started-running")) {
                    inst.setCurrentStatus("stopped-failed-start");
                } else {
                    inst.setCurrentStatus("stopped");
                }
            } else if (inst.getCurrentStatus().equals("stopping")) {
                if (inst.getRequestedStatus().equals("started-running")) {
                    inst.setCurrentStatus("stopped");
                } else {
                    inst.setCurrentStatus("stopped");
                }
            } else if (inst.getCurrentStatus().startsWith("stopped")) {
                // Already stopped
            } else {
                Message._700100.info(LOGGER, inst.getRequestedStatus(), inst.getCurrentStatus());
            }
            // Failover applies only when enabled and the instance is still wanted running, so an
            // explicit stop never triggers a restart.
            if (inst.getFailoverEnabled() && (inst.getRequestedStatus().equals("started-running"))) {
                // The failure list is created on first failure.
                if (inst.getFailures() == null) {
                    inst.setFailures(new LinkedList<Long>());
                }
                // The record names the instance by workspace, name and index, not by Id, so the
                // restart finds it after the Id changes.
                CacheInfoApplicationFailoverId failoverId = new CacheInfoApplicationFailoverId();
                failoverId.setName(app.getName());
                failoverId.setWorkspace(app.getWorkspace());
                failoverId.setIndex(instIdStruct.getIndex());
                failoverId.setFailedTime(instIdStruct.getStoppedTime());
                // The first retry is 30 seconds after the stop; ApplicationFailoverMapMonitor
                // requeues it once cluster time is more than 30 seconds past that.
                failoverId.setRetryTime(instIdStruct.getStoppedTime() + (30 * 1000));
                // Appended before the restart runs, so startApplicationInstance counts this
                // failure.
                inst.getFailures().addLast(instIdStruct.getStoppedTime());
                // Keyed by the old Id; putIfAbsent keeps an earlier record for the same Id.
                m_instance.getMap("ApplicationRecoveryIds").putIfAbsent(inst.getId(), failoverId);
                // The queue monitor polls this Id and restarts the instance.
                m_instance.getQueue("ApplicationRecoveryIds").add(inst.getId());
            }
            // Replaced so late messages carrying the expired Id no longer match the instance.
            inst.setId(new Id());
            // Written back under the application lock.
            putApplication(app);
        } finally {
            unlockApplication(instIdStruct.getWorkspace(), instIdStruct.getName());
        }
    }

    /**
     * Failures are logged and swallowed so callers such as removeSession finish their local work.
     */
    protected void publishToTopic(Map<String, Object> message) {
        try {
            // The topic stamps the message with this node's Id.
            m_commandDistributionTopic.publish(message);
        } catch (Exception ex) {
            Message._700117.warn(LOGGER, ex);
        }
    }

    /**
     * Prints every session heartbeat key to standard output.
     */
    public void dumpCache() {
        System.out.println("dumpCache() entered");
        @SuppressWarnings("unchecked")
        Iterator entries = m_instance.getMap("SessionHeartbeats").keySet().iterator();
        while (entries.hasNext()) {
            String key = (String) entries.next();
            System.out.println("session hearbeat key=[" + key + "]");
        }
        System.out.println("dumpCache() leaving");
    }

    /**
     * Add a new data service definition.
     *
     * @param requestMap
     *            Map containing arguments.
     * @return Map with results.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> rpcClusterAddDataService(Map<String, Object> requestMap) throws RpcAuthException {
        // Used for authorization only.
        String rpcSessionId = (String) requestMap.get("session-id");

        // Carries workspace-added from the start, as in rpcClusterAddApplication.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("workspace-added", "false");

        // Check arguments
        String dataServiceName = Utils.toLowerCase(Utils.trim((String) requestMap.get("dataservice-name")));
        // A missing name and an invalid name get different failures.
        if (dataServiceName == null) {
            return Utils.rpcFailure(result, Message._710143);
        }
        // The normalised name must be valid.
        if (!Utils.isValidName(dataServiceName)) {
            return Utils.rpcFailure(result, Message._710144);
        }

        // No workspace means a global data service.
        String workspaceName = (String) requestMap.get("workspace-name");
        // Given workspaces are normalised and validated like other names.
        if (workspaceName != null) {
            workspaceName = Utils.toLowerCase(Utils.trim(workspaceName));
            if (!Utils.isValidName(workspaceName)) {
                return Utils.rpcFailure(result, Message._710167);
            }
            // Authorization names "workspace/name" for scoped services and the bare name for
            // global ones.
            checkAuthorization(rpcSessionId, "add", "dataservice",
                    workspaceName + "/" + dataServiceName);
        } else {
            checkAuthorization(rpcSessionId, "add", "dataservice", dataServiceName);
        }

        // Construct the new data service definition
        CacheInfoDataService dataService = new CacheInfoDataService();
        // newVersion sets the instance and revision that rpcClusterUpdateDataService compares to
        // detect concurrent edits.
        dataService.setHazelcastInstance(m_instance);
        // Each new definition starts a fresh version.
        dataService.newVersion();
        dataService.setName(dataServiceName);
        dataService.setWorkspace(workspaceName);

        // Get the attributes
        Map<String, Object> attributes = (Map<String, Object>) requestMap.get("dataservice-attributes");
        // Attributes are optional; a null value fails the whole request.
        if (attributes != null) {
            Iterator<Entry<String, Object>> entries = attributes.entrySet().iterator();
            while (entries.hasNext()) {
                String attrName = null;
                String attrValue = null;
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) entries.next();
                attrName = entry.getKey();
                // Values are stored as strings via toString.
                if (entry.getValue() == null) {
                    return Utils.rpcFailure(result, Message._710145);
                }
                attrValue = entry.getValue().toString();
                dataService.putAttribute(attrName, attrValue);
            }
        }

        // Get the properties
        Map<String, Object> properties = (Map<String, Object>) requestMap.get("dataservice-properties");
        // Properties are required, even if empty.
        if (properties == null) {
            return Utils.rpcFailure(result, Message._710146);
        }
        // Any parse error in the properties, such as a wrong value type, becomes one failure.
        try {
            Iterator<Entry<String, Object>> entries = properties.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) entries.next();
                String propName = (String) entry.getKey();
                // Property is an inner class, so it is created through the data service.
                CacheInfoDataService.Property prop = dataService.new Property();
                Map<String, Object> xProp = (Map<String, Object>) entry.getValue();
                // The protected flag defaults to false.
                prop.setProtected(Utils.getBooleanValue(xProp, "protected", Boolean.FALSE));
                // Optional default value.
                Map<String, Object> xDef = (Map<String, Object>) xProp.get("default-value");
                if (xDef != null) {
                    prop.setDefault(prop.valueFromXmlRpc(xDef));
                }
                // Values per OS name, each parsed from its XML-RPC map; null entries are skipped.
                Map<String, Object> xOsNames = (Map<String, Object>) xProp.get("os-name-values");
                if (xOsNames != null) {
                    Iterator<Entry<String, Object>> osNames = xOsNames.entrySet().iterator();
                    while (osNames.hasNext()) {
                        Map.Entry<String, Object> osName = (Map.Entry<String, Object>) osNames.next();
                        Map<String, Object> xValue = (Map<String, Object>) osName.getValue();
                        if (xValue != null) {
                            CacheInfoDataService.Property.Value value = prop.valueFromXmlRpc(xValue);
                            prop.setOsName((String)osName.getKey(), value);
                        }
                    }
                }
                // Values per OS family.
                Map<String, Object> xOsFamilies = (Map<String, Object>) xProp.get("os-family-values");
                if (xOsFamilies != null) {
                    Iterator<Entry<String, Object>> osFamilies = xOsFamilies.entrySet().iterator();
                    while (osFamilies.hasNext()) {
                        Map.Entry<String, Object> osFamily = (Map.Entry<String, Object>) osFamilies.next();
                        Map<String, Object> xValue = (Map<String, Object>) osFamily.getValue();
                        if (xValue != null) {
                            CacheInfoDataService.Property.Value value = prop.valueFromXmlRpc(xValue);
                            prop.setOsFamily((String)osFamily.getKey(), value);
                        }
                    }
                }
                // Values per OS type.
                Map<String, Object> xOsTypes = (Map<String, Object>) xProp.get("os-type-values");
                if (xOsTypes != null) {
                    Iterator<Entry<String, Object>> osTypes = xOsTypes.entrySet().iterator();
                    while (osTypes.hasNext()) {
                        Map.Entry<String, Object> osType = (Map.Entry<String, Object>) osTypes.next();
                        Map<String, Object> xValue = (Map<String, Object>) osType.getValue();
                        if (xValue != null) {
                            CacheInfoDataService.Property.Value value = prop.valueFromXmlRpc(xValue);
                            prop.setOsType((String)osType.getKey(), value);
                        }
                    }
                }
                // Values per node name.
                Map<String, Object> xNodes = (Map<String, Object>) xProp.get("node-values");
                if (xNodes != null) {
                    Iterator<Entry<String, Object>> nodes = xNodes.entrySet().iterator();
                    while (nodes.hasNext()) {
                        Map.Entry<String, Object> node = (Map.Entry<String, Object>) nodes.next();
                        Map<String, Object> xValue = (Map<String, Object>) node.getValue();
                        if (xValue != null) {
                            CacheInfoDataService.Property.Value value = prop.valueFromXmlRpc(xValue);
                            prop.setNode((String)node.getKey(), value);
                        }
                    }
                }
                // Stored under the key the caller used for it.
                dataService.putProperty(propName, prop);
            }
        } catch (Exception ex) {
            // Nothing has been written to the cluster yet.
            return Utils.rpcFailure(result, Message._710148);
        }

        // Add data service to cache (thread-safe)
        if (workspaceName != null) {
            // Only workspace-scoped services lock their workspace.
            lockWorkspace(workspaceName);
        }
        // The finally releases the workspace lock on every path.
        try {
            if (workspaceName != null) {
                CacheInfoWorkspace workspace = getWorkspace(workspaceName);
                // A missing workspace is created unless workspace-must-exist is "true".
                if (workspace == null) {
                    // Only the exact text "true" counts.
                    String workspaceMustExist = (String) requestMap.get("workspace-must-exist");
                    if ((workspaceMustExist != null) && workspaceMustExist.equals("true")) {
                        return Utils.rpcFailure(result, Message._710168);
                    }
                    // addWorkspace returns the stored workspace even if another caller created it.
                    workspace = addWorkspace(workspaceName);
                    result.put("workspace-added", "true");
                }
                if (workspace == null) {
                    return Utils.rpcFailure(result, Message._710169);
                }
            }
            // For example workspace "prod" and name "db" give "prod.db", and a global "db" gives
            // "db".
            String key = getDataServiceKey(workspaceName, dataServiceName);
            // putIfAbsent makes a duplicate name fail without overwriting.
            if (m_instance.getMap("DataServiceByName").putIfAbsent(key, dataService) != null) {
                return Utils.rpcFailure(result, Message._710149);
            }
            // Scoped services are listed in their workspace's name set, which blocks removing that
            // workspace.
            if (workspaceName != null) {
                m_instance.getSet("DataServiceNamesByWorkspace." + workspaceName).add(dataServiceName);
            }
        } finally {
            if (workspaceName != null) {
                unlockWorkspace(workspaceName);
            }
        }

        result.put("rpc-status", "success");
        return result;
    }

    /**
     * Remove an existing data service definition.
     *
     * @param requestMap
     *            Map containing arguments.
     * @return Map with results.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> rpcClusterRemoveDataService(Map<String, Object> requestMap) throws RpcAuthException {
        // Used for authorization only.
        String rpcSessionId = (String) requestMap.get("session-id");

        // Create result object
        Map<String, Object> result = new HashMap<String, Object>();

        // Check arguments
        String dataServiceName = Utils.toLowerCase(Utils.trim((String) requestMap.get("dataservice-name")));
        // A missing name and an invalid name get different failures.
        if (dataServiceName == null) {
            return Utils.rpcFailure(result, Message._710152);
        }
        if (!Utils.isValidName(dataServiceName)) {
            return Utils.rpcFailure(result, Message._710153);
        }
        // The workspace is optional, as in add.
        String workspaceName = (String) requestMap.get("workspace-name");
        if (workspaceName != null) {
            workspaceName = Utils.toLowerCase(Utils.trim(workspaceName));
            if (!Utils.isValidName(workspaceName)) {
                return Utils.rpcFailure(result, Message._710170);
            }
            checkAuthorization(rpcSessionId, "remove", "dataservice",
                    workspaceName + "/" + dataServiceName);
        } else {
            checkAuthorization(rpcSessionId, "remove", "dataservice",
                    dataServiceName);
        }

        // Remove data service from cache (thread-safe)
        if (workspaceName != null) {
            // Only workspace-scoped services lock their workspace.
            lockWorkspace(workspaceName);
        }
        // The outer finally releases the workspace lock.
        try {
            // lockDataService takes a key lock only when a workspace is given, so global services
            // are removed without one.
            lockDataService(workspaceName, dataServiceName);
            try {
                // The same key rule as add.
                String key = getDataServiceKey(workspaceName, dataServiceName);
                CacheInfoDataService dataService = (CacheInfoDataService) m_instance.getMap("DataServiceByName")
                        .get(key);
                // An unknown service fails.
                if (dataService == null) {
                    return Utils.rpcFailure(result, Message._710171);
                }
                // The entry and its name in the workspace set are removed together.
                m_instance.getMap("DataServiceByName").remove(key);
                if (workspaceName != null) {
                    m_instance.getSet("DataServiceNamesByWorkspace." + workspaceName).remove(dataServiceName);
                }
            } catch (Exception ex) {
                // Any exception becomes one failure; the finally still unlocks.
                return Utils.rpcFailure(result, Message._710154);
            } finally {
                unlockDataService(workspaceName, dataServiceName);
            }
        } finally {
            if (workspaceName != null) {
                unlockWorkspace(workspaceName);
            }
        }

        // Prepare the result object
        result.put("rpc-status", "success");

        // Return to caller
        return result;
    }

    /**
     * Get a list of data service definitions.
     *
     * @param requestMap
     *            Map containing arguments.
     * @return Map with results.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> rpcClusterGetDataServices(Map<String, Object> requestMap) {
        // Used for the per-service view or read checks.
        String rpcSessionId = (String) requestMap.get("session-id");

        Map<String, Object> result = new HashMap<String, Object>();

        String dataServiceName = null;
        // An optional name filter, normalised like other names.
        dataServiceName = Utils.toLowerCase(Utils.trim((String) requestMap.get("dataservice-name")));
        if (dataServiceName != null) {
            if (!Utils.isValidName(dataServiceName)) {
                return Utils.rpcFailure(result, Message._710150);
            }
        }

        // Workspace selector: absent walks global and workspace services, "*global" only global
        // ones, "*workspace" every workspace-scoped one, and a name only that workspace.
        boolean walkGlobal = false;
        boolean walkWorkspace = false;
        String workspaceName = null;
        // Normalised before the special values are compared.
        workspaceName = Utils.toLowerCase(Utils.trim((String) requestMap.get("workspace-name")));
        if (workspaceName != null) {
            // The special selectors leave workspaceName null for the filters below.
            if ("*global".equals(workspaceName)) {
                walkGlobal = true;
                workspaceName = null;
            } else if ("*workspace".equals(workspaceName)) {
                walkWorkspace = true;
                workspaceName = null;
            } else if (!Utils.isValidName(workspaceName)) {
                return Utils.rpcFailure(result, Message._710172);
            } else {
                walkWorkspace = true;
            }
        } else {
            // With no selector both kinds are walked.
            walkGlobal = true;
            walkWorkspace = true;
        }

        // Protected values are masked unless dataservice-unmask-protected is true.
        boolean unmaskProtected = Utils.getBooleanValue(requestMap, "dataservice-unmask-protected", false);
        // List-only mode returns names only and needs view rather than read permission.
        boolean listOnly = Utils.getBooleanValue(requestMap, "dataservice-list-only", false);

        // Or-attributes match when any pair matches; and-attributes need every pair to match.
        Map<String, Object> orAttributes = (Map<String, Object>) requestMap.get("dataservice-or-attributes");
        Map<String, Object> andAttributes = (Map<String, Object>) requestMap.get("dataservice-and-attributes");
        // Candidates sorted by key.
        Map<String, CacheInfoDataService> dataServiceInfo = new TreeMap<String, CacheInfoDataService>();
        Map<String, String> andAttrs = new TreeMap<String, String>();
        Map<String, String> orAttrs = new TreeMap<String, String>();

        // Any exception while building the result becomes one failure.
        try {
            Map<String, Map<String, Object>> availableDataService = new TreeMap<String, Map<String, Object>>();
            // Shown in place of protected values when they are not unmasked.
            String maskedPassword = "**********";
            // With a name and either a named workspace or the global selector, one direct lookup
            // is enough; for example name "db" with no selector finds only the global "db".
            if ((dataServiceName != null) && (walkGlobal || (workspaceName != null))) {
                String key = getDataServiceKey(workspaceName, dataServiceName);
                CacheInfoDataService dataService = (CacheInfoDataService) m_instance
                        .getMap("DataServiceByName").get(key);
                if (dataService != null) {
                    // Keyed by the bare name on this path.
                    dataServiceInfo.put(dataServiceName, dataService);
                }
            } else {
                // Otherwise every stored service is walked and filtered.
                Iterator<Entry<String, CacheInfoDataService>> i = m_instance.<String, CacheInfoDataService> getMap(
                        "DataServiceByName").entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String, CacheInfoDataService> e = (Map.Entry<String, CacheInfoDataService>) i.next();
                    CacheInfoDataService cacheDataService = e.getValue();
                    boolean matched = false;
                    // Global services (no workspace) match only when global ones are walked.
                    if (cacheDataService.getWorkspace() == null) {
                        matched = walkGlobal;
                    } else {
                        matched = walkWorkspace;
                        // A named workspace excludes services of other workspaces.
                        if ((workspaceName != null) && (!workspaceName.equals(cacheDataService.getWorkspace()))) {
                            continue;
                        }
                    }
                    // The name filter applies on the walking path too.
                    if ((dataServiceName != null) && (!dataServiceName.equals(cacheDataService.getName()))) {
                        continue;
                    }
                    // Kept under its map key.
                    if (matched) {
                        dataServiceInfo.put(e.getKey(), e.getValue());
                    }
                }
            }
            // Only string values are used as filters; others are ignored.
            if (orAttributes != null) {
                for (Iterator<Map.Entry<String, Object>> i = orAttributes.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<String, Object> e = (Map.Entry<String, Object>) i.next();
                    // Non-string filter values are dropped.
                    if (e.getValue() instanceof String) {
                        orAttrs.put((String) e.getKey(), (String) e.getValue());
                    }
                }
            }
            if (andAttributes != null) {
                for (Iterator<Map.Entry<String, Object>> i = andAttributes.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<String, Object> e = (Map.Entry<String, Object>) i.next();
                    if (e.getValue() instanceof String) {
                        andAttrs.put((String) e.getKey(), (String) e.getValue());
                    }
                }
            }
            // Filters, authorization and output formatting run per candidate.
            Iterator<Entry<String, CacheInfoDataService>> i = dataServiceInfo.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, CacheInfoDataService> e = (Map.Entry<String, CacheInfoDataService>) i.next();
                CacheInfoDataService dataService = (CacheInfoDataService) e.getValue();
                Map<String, String> attributes = dataService.getAttributes();
                // With or-attributes a service without attributes never matches.
                if (orAttrs.size() > 0) {
                    if (attributes == null) {
                        continue;
                    }
                    // For example, or-filters {env: prod, tier: db} match a service with env=prod
                    // even when tier differs.
                    boolean matched = false;
                    for (Iterator<Map.Entry<String, String>> ii = orAttrs.entrySet().iterator(); ii.hasNext();) {
                        Map.Entry<String, String> ee = (Map.Entry<String, String>) ii.next();
                        String value = (String) attributes.get(ee.getKey());
                        if (((String) ee.getValue()).equals(value)) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        continue;
                    }
                }
                // Every and-filter must equal the service's attribute; with no and-filters the
                // service matches.
                boolean matched = true;
                for (Iterator<Map.Entry<String, String>> ii = andAttrs.entrySet().iterator(); ii.hasNext();) {
                    Map.Entry<String, String> ee = (Map.Entry<String, String>) ii.next();
                    String value = (String) attributes.get(ee.getKey());
                    if (!((String) ee.getValue()).equals(value)) {
                        matched = false;
                        break;
                    }
                }
                if (!matched) {
                    continue;
                }
                // List-only entries need only view permission.
                if (listOnly) {
                    // Denied services are skipped silently.
                    if (!isAuthorized(rpcSessionId, Privilege.View.getText(), PrivilegeType.DataService.getText(),
                            dataService.getQualifiedName())) {
                        continue;
                    }
                    Map<String, Object> dataServiceLister = new HashMap<String, Object>();
                    dataServiceLister.put("dataservice-name", ((CacheInfoDataService) e.getValue()).getName());
                    if (((CacheInfoDataService) e.getValue()).getWorkspace() != null) {
                        dataServiceLister.put("workspace-name", ((CacheInfoDataService) e.getValue()).getWorkspace());
                    }
                    availableDataService.put(e.getKey(), dataServiceLister);
                } else {
                    // Full entries need read permission.
                    if (!isAuthorized(rpcSessionId, Privilege.Read.getText(), PrivilegeType.DataService.getText(),
                            dataService.getQualifiedName())) {
                        continue;
                    }
                    // The version lets a client send a later update that passes the optimistic
                    // check.
                    Map<String, Object> dataServiceVersion = new TreeMap<String, Object>();
                    dataServiceVersion.put("instance", dataService.getInstance());
                    dataServiceVersion.put("revision", dataService.getRevision());
                    Map<String, String> attrs = new TreeMap<String, String>();
                    Iterator<Entry<String, String>> a = dataService.getAttributes().entrySet().iterator();
                    while (a.hasNext()) {
                        Map.Entry<String, String> ee = (Map.Entry<String, String>) a.next();
                        // Null keys and values are left out of the output.
                        if ((ee.getKey() != null) && (ee.getValue() != null)) {
                            attrs.put(ee.getKey(), ee.getValue());
                        }
                    }
                    Map<String, Object> props = new TreeMap<String, Object>();
                    Iterator<Entry<String, CacheInfoDataService.Property>> p = dataService.getProperties().entrySet()
                            .iterator();
                    while (p.hasNext()) {
                        Map.Entry<String, CacheInfoDataService.Property> ee = (Map.Entry<String, CacheInfoDataService.Property>) p
                                .next();
                        String key = ee.getKey();
                        Map<String, Object> desc = new TreeMap<String, Object>();
                        // Protected properties carry both flags, so clients can tell a mask from a
                        // real value.
                        boolean protectedProperty = ee.getValue().isProtected();
                        // Unmasked protected values are returned in their encrypted form, not as
                        // plain text.
                        if (protectedProperty) {
                            desc.put("protected", "true");
                            if (unmaskProtected) {
                                desc.put("unmasked", "true");
                            } else {
                                desc.put("unmasked", "false");
                            }
                        } else {
                            desc.put("protected", "false");
                        }
                        CacheInfoDataService.Property.Value value;
                        // Defaults follow the same masking rule.
                        if ((value = ee.getValue().getDefault()) != null) {
                            // Protected defaults are either encrypted or masked.
                            if (protectedProperty) {
                                if (unmaskProtected) {
                                    desc.put("default-value", (Object)value.getEncryptedValue());
                                } else {
                                    desc.put("default-value", (Object)maskedPassword);
                                }
                            } else {
                                desc.put("default-value", (Object)value.getValue());
                            }
                        }
                        // Per-node values follow the same masking rule.
                        Set<String> nodes = ee.getValue().getNodes();
                        if (nodes.size() > 0) {
                            Map<String, Object> sub = new TreeMap<String, Object>();
                            for (Iterator<String> n = nodes.iterator(); n.hasNext();) {
                                String node = (String) n.next();
                                if (protectedProperty) {
                                    if (unmaskProtected) {
                                        sub.put(node, (Object)ee.getValue().getNode(node).getEncryptedValue());
                                    } else {
                                        sub.put(node, (Object)maskedPassword);
                                    }
                                } else {
                                    sub.put(node, (Object)ee.getValue().getNode(node).getValue());
                                }
                            }
                            if (sub.size() > 0) {
                                desc.put("node-values", (Object)sub);
                            }
                        }
                        // Per-OS-name values, masked the same way.
                        Set<String> oses = ee.getValue().getOsNames();
                        if (oses.size() > 0) {
                            Map<String, Object> sub = new TreeMap<String, Object>();
                            for (Iterator<String> o = oses.iterator(); o.hasNext();) {
                                String os = (String) o.next();
                                if (protectedProperty) {
                                    if (unmaskProtected) {
                                        sub.put(os, (Object)ee.getValue().getOsName(os).getEncryptedValue());
                                    } else {
                                        sub.put(os, (Object)maskedPassword);
                                    }
                                } else {
                                    sub.put(os, (Object)ee.getValue().getOsName(os).getValue());
                                }
                            }
                            if (sub.size() > 0) {
                                desc.put("os-name-values", (Object)sub);
                            }
                        }
                        // Per-OS-family values, masked the same way.
                        Set<String> osFamilies = ee.getValue().getOsFamilies();
                        if (osFamilies.size() > 0) {
                            Map<String, Object> sub = new TreeMap<String, Object>();
                            for (Iterator<String> o = osFamilies.iterator(); o.hasNext();) {
                                String os = (String) o.next();
                                if (protectedProperty) {
                                    if (unmaskProtected) {
                                        sub.put(os, (Object)ee.getValue().getOsFamily(os).getEncryptedValue());
                                    } else {
                                        sub.put(os, (Object)maskedPassword);
                                    }
                                } else {
                                    sub.put(os, (Object)ee.getValue().getOsFamily(os).getValue());
                                }
                            }
                            if (sub.size() > 0) {
                                desc.put("os-family-values", (Object)sub);
                            }
                        }
                        // Per-OS-type values, masked the same way.
                        Set<String> osTypes = ee.getValue().getOsTypes();
                        if (osTypes.size() > 0) {
                            Map<String, Object> sub = new TreeMap<String, Object>();
                            for (Iterator<String> o = osTypes.iterator(); o.hasNext();) {
                                String os = (String) o.next();
                                if (protectedProperty) {
                                    if (unmaskProtected) {
                                        sub.put(os, (Object)ee.getValue().getOsType(os).getEncryptedValue());
                                    } else {
                                        sub.put(os, (Object)maskedPassword);
                                    }
                                } else {
                                    sub.put(os, (Object)ee.getValue().getOsType(os).getValue());
                                }
                            }
                            if (sub.size() > 0) {
                                desc.put("os-type-values", (Object)sub);
                            }
                        }
                        props.put(key, (Object)desc);
                    }
                    // Workspace is present only for scoped services.
                    Map<String, Object> dataServiceInfoStruct = new HashMap<String, Object>();
                    if (((CacheInfoDataService) e.getValue()).getWorkspace() != null) {
                        dataServiceInfoStruct.put("workspace-name", ((CacheInfoDataService) e.getValue()).getWorkspace());
                    }
                    dataServiceInfoStruct.put("dataservice-name", ((CacheInfoDataService) e.getValue()).getName());
                    dataServiceInfoStruct.put("dataservice-version", (Object)dataServiceVersion);
                    if (attrs.size() > 0) {
                        dataServiceInfoStruct.put("dataservice-attributes", (Object)attrs);
                    }
                    if (props.size() > 0) {
                        dataServiceInfoStruct.put("dataservice-properties", (Object)props);
                    }
                    availableDataService.put(e.getKey(), dataServiceInfoStruct);
                }
            }
            // Output sorted by the candidates' keys.
            result.put("dataservice-list", availableDataService.values().toArray());
        } catch (Exception ex) {
            // Any exception fails the whole listing.
            return Utils.rpcFailure(result, Message._710151);
        }

        result.put("rpc-status", "success");
        return result;
    }

    /**
     * Null or blank keys return null.
     */
    private CacheInfoDataService getDataService(String key) {
        if (key == null) {
            return null;
        } else {
            // The key is trimmed before lookup.
            key = key.trim();
            if (key.isEmpty()) {
                return null;
            } else {
                return (CacheInfoDataService) m_instance.getMap("DataServiceByName").get(key);
            }
        }
    }

    /**
     * A null workspace gives the bare name, so global and scoped services with the same name have
     * different keys.
     */
    private String getDataServiceKey(String workspace, String dataService) {
        if (workspace == null) {
            return dataService.trim();
        } else {
            return workspace.trim() + "." + dataService.trim();
        }
    }

    /**
     * Locks only when both workspace and name are non-blank.
     */
    private void lockDataService(String workspace, String app) {
        // Global services (null workspace) take no key lock.
        if ((workspace != null) && (!workspace.trim().isEmpty())) {
            if ((app != null) && (!app.trim().isEmpty())) {
                String key = getDataServiceKey(workspace, app);
                m_instance.getMap("DataServiceByName").lock(key);
            }
        }
    }

    /**
     * Called when an associated WebSocket closes.
     */
    public class WebSocketOnCloseHandler
        implements WebSocketOnClose
    {
        @Override
        public void onClose(WebSocketContext context, int code, String reason)
        {
            // Assumes the socket was associated, so a WebSocketUserContext is present.
            WebSocketUserContext ctx = (WebSocketUserContext)context.getUserContext();

            // Removing the ticket stops the pump from extending this application's heartbeat.
            m_websocketUserContextMap.remove(ctx.m_ticket);

            // Unless the socket was closed with code 3101, expire the application.
            if (3101 != code)
            {
                Message._700226.debug(LOGGER, ctx.m_session.getApplication().toString());

                // Expiry may start failover through expireApplication.
                expireApplication(ctx.m_session.getApplication());
            }
        }
    }

    /**
     * Sends Application.stop over a WebSocket when an instance record's requested status changes
     * to "stopped"; every other event is ignored.
     */
    public class ApplicationInstanceEntryListener implements EntryListener<Id,CacheInfoApplicationInstanceId>
    {
        /**
         * The socket whose client receives the stop call.
         */
        private WebSocketContext m_context;

        @Override
        public void entryAdded(EntryEvent<Id, CacheInfoApplicationInstanceId> event)
        {
        }

        @Override
        public void entryEvicted(EntryEvent<Id, CacheInfoApplicationInstanceId> event)
        {
        }

        @Override
        /**
         * An entry was removed.  Just ignore it.
         */
        public void entryRemoved(EntryEvent<Id, CacheInfoApplicationInstanceId> event)
        {
        }

        /**
         * Only the change to "stopped" sends the stop; repeated "stopped" updates send nothing.
         */
        @Override
        public void entryUpdated(EntryEvent<Id, CacheInfoApplicationInstanceId> event)
        {
            // An entry has been updated, compare the requestedStatus (from the new value) to the old one.
            // If the new one is "stopped" and they don't match, then call Application.stop
            if(
                    "stopped".equals(event.getValue().getRequestedStatus())
                 && (!event.getValue().getRequestedStatus().equals(event.getOldValue().getRequestedStatus()))
              )
            {
                // Send a stop to the running application instance.
                Vector<Object>args = new Vector<Object>();
                // Application.stop takes an empty request map.
                HashMap<String,Object> ho = new HashMap<String,Object>();
                args.add(ho);
                try
                {
                    Message._700233.debug(LOGGER, event.getKey().toString());
                    // A synchronous call on the socket's client; failures are only logged at debug
                    // level.
                    m_context.getClient().execute("Application.stop", args);
                }
                catch (XmlRpcException e)
                {
                    Message._700234.debug(LOGGER, e, event.getKey().toString());
                }
            }

        }

    }

    /**
     * Carries manager commands across the cluster; each message is stamped with its publisher so
     * the sender does not run its own command.
     */
    private class CommandDistributionTopic implements MessageListener<Map<String, Object>>
    {
        /**
         * The shared topic, set in initialize.
         */
        private ITopic<Map<String, Object>> m_topic;

        public CommandDistributionTopic()
        {
        }

        /**
         * Every node can publish; only managers subscribe.
         */
        public boolean initialize()
        {
            // Same topic name on every node.
            m_topic = m_instance.getTopic("ManagerCommandExecution");

            // Only the Managers listen for the distributed commands.
            if (isManager())
            {
                m_topic.addMessageListener(this);
            }

            return true;
        }

        /**
         * Only managers unsubscribe, matching initialize.
         */
        public void shutdown()
        {
            // Only the Managers listen for the distributed commands.
            if (isManager())
            {
                if (m_topic != null)
                {
                    m_topic.removeMessageListener(this);
                }
            }
        }

        /**
         * The command map is changed in place by adding the publisher Id.
         */
        public void publish(Map<String, Object> command)
        {
            // m_id must already be set, so publishing happens only after registerNode.
            command.put("message-publisher", m_id);
            m_topic.publish(command);
        }

        /**
         * Runs on each subscribed manager.
         */
        @Override
        public void onMessage(com.hazelcast.core.Message<Map<String, Object>> message)
        {
            Map<String, Object> command = message.getMessageObject();
            // The publisher Id stamped by publish.
            Id publisher = (Id) command.get("message-publisher");
            // Commands published by this node are not executed again.
            if (!m_id.equals(publisher))
            {
                // Commands run on the listener thread.
                executeCommand(command);
            }
        }

        /**
         * Unknown command names are ignored.
         */
        private void executeCommand(Map<String, Object> command)
        {
            try
            {
                // A missing command name throws, and the catch below logs it.
                String commandName = (String) command.get("manager-command");
                // purge-session drops the session from this node's local cache, which otherwise
                // keeps serving it.
                if (commandName.equals("purge-session"))
                {
                    // A user session has been purged, remove its cached entry
                    String sessionId = (String) command.get("session-id");
                    CacheService.this.m_sessionCache.remove(sessionId);
                }
                else if (commandName.equals("upload-keystore"))
                {
                    // upload-keystore is handed to the node with a null argument.
                    CacheService.this.m_node.uploadKeystore(null);
                }
            }
            catch (Exception e)
            {
                // Failures are logged so the listener keeps running.
                Message._700116.warn(LOGGER, e);
            }

        }

    }

    /**
     * Unlocks the data service in hazelcast.
     */
    private void unlockDataService(String workspaceName, String dataServiceName)
    {
        // Mirrors lockDataService: only workspace-scoped services are unlocked.
        if ((dataServiceName != null) && !dataServiceName.trim().isEmpty())
        {
            // Global services took no lock, so none is released.
            if ((workspaceName != null) && !workspaceName.trim().isEmpty())
            {
                String key = getDataServiceKey(workspaceName, dataServiceName);
                m_instance.getMap("DataServiceByName").unlock(key);
            }
        }
    }

    /**
     * Updates a data service under optimistic concurrency: the client's instance and revision must
     * match the stored ones, the revision is incremented, and attributes and properties are
     * changed as requested before the whole object is written back.
     */
    protected Map<String, Object> rpcClusterUpdateDataService(Map<String, Object> args) throws RpcAuthException
    {
        // Used for authorization only.
        String session = (String) args.get("session-id");
        Map<String, Object> rc = new HashMap<String, Object>();

        // A missing name fails; the name is normalised.
        String dataServiceName = (String) Utils.toLowerCase(Utils.trim((String) args.get("dataservice-name")));
        if (null == dataServiceName) return Utils.rpcFailure(rc, Message._710155);

        // Optional workspace, as in add.
        String workspaceName = (String) args.get("workspace-name");
        if (workspaceName != null)
        {
            workspaceName = (String) Utils.toLowerCase(Utils.trim(workspaceName));
            if (!Utils.isValidName(workspaceName))
            {
                return Utils.rpcFailure(rc, Message._710173);
            }
            // Write permission on "workspace/name" or the bare name.
            checkAuthorization(session, "write", "dataservice", workspaceName + "/"
                    + dataServiceName);
        }
        else
        {
            checkAuthorization(session, "write", "dataservice", dataServiceName);
        }

        // The same key rule as add.
        String name = getDataServiceKey(workspaceName, dataServiceName);

        // Lock the resource first so no other node or client can modify the dataservice until
        // we are done with the update.
        lockDataService(workspaceName, dataServiceName);
        // The finally releases the key lock on every path.
        try
        {
            // Looked up with the trimmed key.
            CacheInfoDataService dataService = getDataService(name);
            if (null == dataService) return Utils.rpcFailure(rc, Message._710156);

            // The version the client read is required.
            Map<String, Object> version = (Map<String, Object>) args.get("dataservice-version");
            if (null == version) return Utils.rpcFailure(rc, Message._710157);

            // Instance and revision from the client's copy.
            String instance = Utils.getStringValue(version, "instance");
            Integer revision = Utils.getIntegerValue(version, "revision");

            // Verify if the instance and revision values match.
            if (!dataService.getInstance().equals(instance) || !dataService.getRevision().equals(revision))
            {
                // For example, a client holding revision 4 after another update made it 5 is
                // refused and must re-read.
                return Utils.rpcFailure(rc, Message._710158);
            }

            // The revision is bumped before the changes, so a successful write carries the new
            // revision.
            dataService.incrementRevision();

            // Process the attributes arguments.
            if (Utils.getBooleanValue(args, "dataservice-attributes-remove-all", false))
            {
                // remove-all clears every attribute; otherwise the listed ones are removed.
                dataService.clearAttributes();
            }
            else
            {
                // Removals run before the updates below, so a name both removed and given ends up
                // with the new value.
                Object[] attrsToRemove = (Object[]) args.get("dataservice-attributes-remove");
                if (null != attrsToRemove)
                {
                    for (Object item : attrsToRemove)
                    {
                        String tmpS = item.toString();
                        dataService.removeAttribute(tmpS);
                    }
                }
            }

            // Given attributes are set or replaced.
            Map<String, Object> attrsToUpdate = (Map<String, Object>) args.get("dataservice-attributes");
            // No attribute map means attributes beyond removals are unchanged.
            if (attrsToUpdate != null)
            {
                for (Entry<String, Object> entry : attrsToUpdate.entrySet())
                {
                    // A null value fails the update.
                    if (entry.getValue() == null)
                    {
                        return Utils.rpcFailure(rc, Message._710159);
                    }

                    String value = entry.getValue().toString();
                    dataService.putAttribute(entry.getKey(), value);
                }
            }

            // Process the properties arguments.
            Map<String, CacheInfoDataService.Property> properties = dataService.getProperties();
            // remove-all clears every property before the updates below.
            if (Utils.getBooleanValue(args, "dataservice-properties-remove-all", false))
            {
                // Cleared on the live property map, so later adds start from empty.
                properties.clear();
            }

            // Loop over all the properties supplied.
            Map<String, Object> propertiesToUpdate = (Map<String, Object>) args.get("dataservice-properties");
            // Any exception while applying property changes becomes one failure.
            try
            {
                // No property map means nothing more changes.
                if (propertiesToUpdate != null)
                {
                    for (Entry<String, Object> propertyEntry : propertiesToUpdate.entrySet())
                    {
                        // Each entry describes one action on one property.
                        Map<String, Object> propertyMap = (Map<String, Object>) propertyEntry.getValue();
                        // Operations are : "add", "update", "remove".
                        // If the key is not there, or null, set it to "add".
                        String uid = propertyEntry.getKey();
                        // The action is trimmed; a missing one means "add".
                        String action = Utils.getStringValue(propertyMap, "action", true);
                        // Missing or null becomes "add".
                        if (action == null) action = "add";

                        // Exactly one of the three flags can be true; any other action fails
                        // below.
                        boolean remove = "remove".equals(action);
                        boolean update = "update".equals(action);
                        boolean add = "add".equals(action);

                        // Removing an unknown property does nothing.
                        if (remove)
                        {
                            properties.remove(uid);
                        }
                        else if (update)
                        {
                            // Updating an unknown property fails.
                            CacheInfoDataService.Property property = properties.get(uid);
                            if (property == null)
                            {
                                return Utils.rpcFailure(rc, Message._710160);
                            }

                            // Protection can be turned on, or left on, but never turned off.
                            Boolean protectedValue = Utils.getBooleanValue(propertyMap, "protected");
                            // Without a protected value the flag is unchanged.
                            if (protectedValue != null)
                            {
                                // If the protected flag is "false" but the property is currently protected
                                // then return an error.  We cannot change a property from protected to unprotected.
                                if (!protectedValue && property.isProtected())
                                {
                                    // Refused because the property is protected.
                                    return Utils.rpcFailure(rc, Message._710161);
                                }
                                // Else, set it to the appropriate value
                                property.setProtected(protectedValue);
                            }

                            // Process the default values.
                            if (Utils.getBooleanValue(propertyMap, "default-value-remove", false))
                            {
                                // Asked for default to be removed.  Set it to null.
                                property.setDefault(null);
                            }
                            else
                            {
                                // A given default replaces the old one; otherwise it stays.
                                Object tmpO = propertyMap.get("default-value");
                                if (tmpO != null)
                                {
                                    CacheInfoDataService.Property.Value value = property
                                            .valueFromXmlRpc((Map<String, Object>) tmpO);
                                    property.setDefault(value);
                                }
                            }

                            // Process the node values that needs to be added.
                            if (Utils.getBooleanValue(propertyMap, "node-values-remove-all", false))
                            {
                                // remove-all clears node values; otherwise only the listed nodes
                                // are set to null.
                                property.removeAllNodes();
                            }
                            else
                            {
                                // Each listed node name is cleared.
                                Object[] tmpArray = (Object[]) propertyMap.get("node-values-remove");
                                if (null != tmpArray)
                                {
                                    for (Object item : tmpArray)
                                    {
                                        String tmpS = item.toString();
                                        // Listed names are set to null.
                                        property.setNode(tmpS, null);
                                    }
                                }
                            }
                            // Given node values are set after the removals.
                            Map<String, Object> nodeValues = (Map<String, Object>) propertyMap.get("node-values");
                            if (nodeValues != null)
                            {
                                for (Entry<String, Object> nodeEntry : nodeValues.entrySet())
                                {
                                    CacheInfoDataService.Property.Value value = property
                                            .valueFromXmlRpc((Map<String, Object>) nodeEntry.getValue());
                                    property.setNode(nodeEntry.getKey(), value);
                                }
                            }

                            // Process the OS name values that needs to be added.
                            if (Utils.getBooleanValue(propertyMap, "os-name-values-remove-all", false))
                            {
                                // The same pattern for OS name values.
                                property.removeAllOsNames();
                            }
                            else
                            {
                                Object[] tmpArray = (Object[]) propertyMap.get("os-name-values-remove");
                                if (null != tmpArray)
                                {
                                    for (Object item : tmpArray)
                                    {
                                        String tmpS = item.toString();
                                        property.setOsName(tmpS, null);
                                    }
                                }
                            }
                            // Given OS name values are set after the removals.
                            nodeValues = (Map<String, Object>) propertyMap.get("os-name-values");
                            if (nodeValues != null)
                            {
                                for (Entry<String, Object> nodeEntry : nodeValues.entrySet())
                                {
                                    CacheInfoDataService.Property.Value value = property
                                            .valueFromXmlRpc((Map<String, Object>) nodeEntry.getValue());
                                    property.setOsName(nodeEntry.getKey(), value);
                                }
                            }

                            // Process the OS Family values that needs to be added.
                            if (Utils.getBooleanValue(propertyMap, "os-family-values-remove-all", false))
                            {
                                // The same pattern for OS family values.
                                property.removeAllOsFamilies();
                            }
                            else
                            {
                                Object[] tmpArray = (Object[]) propertyMap.get("os-family-values-remove");
                                if (null != tmpArray)
                                {
                                    for (Object item : tmpArray)
                                    {
                                        String tmpS = item.toString();
                                        property.setOsFamily(tmpS, null);
                                    }
                                }
                            }
                            nodeValues = (Map<String, Object>) propertyMap.get("os-family-values");
                            if (nodeValues != null)
                            {
                                for (Entry<String, Object> nodeEntry : nodeValues.entrySet())
                                {
                                    CacheInfoDataService.Property.Value value = property
                                            .valueFromXmlRpc((Map<String, Object>) nodeEntry.getValue());
                                    property.setOsFamily(nodeEntry.getKey(), value);
                                }
                            }

                            // Process the OS Type values that needs to be added.
                            if (Utils.getBooleanValue(propertyMap, "os-type-values-remove-all", false))
                            {
                                // The same pattern for OS type values.
                                property.removeAllOsTypes();
                            }
                            else
                            {
                                Object[] tmpArray = (Object[]) propertyMap.get("os-type-values-remove");
                                if (null != tmpArray)
                                {
                                    for (Object item : tmpArray)
                                    {
                                        String tmpS = item.toString();
                                        property.setOsType(tmpS, null);
                                    }
                                }
                            }
                            nodeValues = (Map<String, Object>) propertyMap.get("os-type-values");
                            if (nodeValues != null)
                            {
                                for (Entry<String, Object> nodeEntry : nodeValues.entrySet())
                                {
                                    CacheInfoDataService.Property.Value value = property
                                            .valueFromXmlRpc((Map<String, Object>) nodeEntry.getValue());
                                    property.setOsType(nodeEntry.getKey(), value);
                                }
                            }
                        }
                        else if (add)
                        {
                            // A new property built from the request; an existing one with the same
                            // key is replaced.
                            CacheInfoDataService.Property property = (CacheInfoDataService.Property)dataService.new Property();
                            // The protected flag defaults to false.
                            property.setProtected(Utils.getBooleanValue(propertyMap, "protected", false));
                            // The default is parsed from whatever default-value holds.
                            property.setDefault(property.valueFromXmlRpc((Map<String, Object>) propertyMap
                                    .get("default-value")));

                            // Process the node values that needs to be added.
                            Map<String, Object> nodeValues = (Map<String, Object>) propertyMap.get("node-values");
                            if (nodeValues != null)
                            {
                                for (Entry<String, Object> nodeEntry : nodeValues.entrySet())
                                {
                                    CacheInfoDataService.Property.Value value = property
                                            .valueFromXmlRpc((Map<String, Object>) nodeEntry.getValue());
                                    property.setNode(nodeEntry.getKey(), value);
                                }
                            }

                            // Process the OS name values that needs to be added.
                            nodeValues = (Map<String, Object>) propertyMap.get("os-name-values");
                            if (nodeValues != null)
                            {
                                for (Entry<String, Object> nodeEntry : nodeValues.entrySet())
                                {
                                    CacheInfoDataService.Property.Value value = property
                                            .valueFromXmlRpc((Map<String, Object>) nodeEntry.getValue());
                                    property.setOsName(nodeEntry.getKey(), value);
                                }
                            }

                            // Process the OS family values that needs to be added.
                            nodeValues = (Map<String, Object>) propertyMap.get("os-family-values");
                            if (nodeValues != null)
                            {
                                for (Entry<String, Object> nodeEntry : nodeValues.entrySet())
                                {
                                    CacheInfoDataService.Property.Value value = property
                                            .valueFromXmlRpc((Map<String, Object>) nodeEntry.getValue());
                                    property.setOsFamily(nodeEntry.getKey(), value);
                                }
                            }

                            // Process the OS type values that needs to be added.
                            nodeValues = (Map<String, Object>) propertyMap.get("os-type-values");
                            if (nodeValues != null)
                            {
                                for (Entry<String, Object> nodeEntry : nodeValues.entrySet())
                                {
                                    CacheInfoDataService.Property.Value value = property
                                            .valueFromXmlRpc((Map<String, Object>) nodeEntry.getValue());
                                    property.setOsType(nodeEntry.getKey(), value);
                                }
                            }

                            // Assign the property back to data service.
                            dataService.putProperty(uid, property);
                        }
                        else
                        {
                            // Any other action fails the update.
                            return Utils.rpcFailure(rc, Message._710162);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // A failure here returns without writing, so the stored object keeps its earlier
                // revision.
                return Utils.rpcFailure(rc, Message._710163);
            }

            // Update the data service in the cache.
            m_instance.getMap("DataServiceByName").put(name, dataService);

            // Return success.
            rc.put("rpc-status", "success");
            // Success after the object is written back.
            return rc;
        }
        finally
        {
            // Unlocks the data service record.
            unlockDataService(workspaceName, dataServiceName);
        }
    }

    protected Map<String, Object> rpcClusterExecuteService(Map<String, Object> args) throws RpcAuthException
    {
        // Runs a service method on a node providing the service type, locally or through the
        // proxy.
        TreeMap<String, Object> rc = new TreeMap<String, Object>();

        // The type name is required and must be valid.
        String serviceType = (String) Utils.toLowerCase(Utils.trim((String) args.get("service-type")));
        if (!Utils.isValidName(serviceType))
        {
            return Utils.rpcFailure(rc, Message._710208);
        }

        // See what nodes provide the requested service type.
        String target = (String) Utils.toLowerCase(Utils.trim((String) args.get("node-name")));
        // Optional binding to a node name and its strength.
        String strength = (String) Utils.toLowerCase(Utils.trim((String) args.get("affinity-strength")));

        // No node to avoid; see chooseServiceProvider for the binding rules.
        Id id = chooseServiceProvider(serviceType, target, strength, null);
        // No provider means failure.
        if (id == null)
        {
            return Utils.rpcFailure(rc, Message._710209, serviceType);
        }
        else if (id.equals(m_id))
        {
            // They are asking for the service on the current node.
            return rpcNodeExecuteService(args);
        }
        else
        {
            // They need the service for a different node, so use the proxy
            Map<String, Object> proxyRequest = new TreeMap<String, Object>();

            // Forwarded to the chosen node's Node.executeService.
            proxyRequest.put("proxy-type", "proxy-type-known-id");
            proxyRequest.put("proxy-id", id);
            proxyRequest.put("proxy-method", "Node.executeService");
            proxyRequest.put("proxy-properties", args);

            // Waits for the remote node.
            Map<String, Object> proxyResponse = rpcProxy(proxyRequest);
            // Proxy failures are returned as they are.
            if (!"success".equals((String) proxyResponse.get("rpc-status"))) return proxyResponse;
            // The remote node's own response is returned in place of the proxy wrapper.
            return (Map<String, Object>)proxyResponse.get("proxy-return");
        }
    }

    protected Map<String, Object> rpcManagerGetDataService(Map<String, Object> args)
    {
        // Returns a data service's attributes and each property's value resolved for a node and
        // OS; properties with no applicable value are left out.
        Map<String, Object> rc = new HashMap<String, Object>();

        // A name is required.
        String dataServiceName = (String) Utils.toLowerCase(Utils.trim((String) args.get("dataservice-name")));
        if (null == dataServiceName) return Utils.rpcFailure(rc, Message._710164);

        // Optional workspace, normalised and validated.
        String workspaceName = (String) args.get("workspace-name");
        if (workspaceName != null)
        {
            workspaceName = (String) Utils.toLowerCase(Utils.trim(workspaceName));
            if (!Utils.isValidName(workspaceName))
            {
                return Utils.rpcFailure(rc, Message._710174);
            }
        }

        // OS and node selectors, normalised.
        String osName = (String) Utils.toLowerCase(Utils.trim((String) args.get("os-name")));
        String osFamily = (String) Utils.toLowerCase(Utils.trim((String) args.get("os-family")));
        String osType = (String) Utils.toLowerCase(Utils.trim((String) args.get("os-type")));
        // The caller's node selector.
        String node = (String) Utils.toLowerCase(Utils.trim((String) args.get("node")));

        // See if we can find a current application for this websocket so we can
        // figure out workspace and node.
        WebSocketContext wsc = WebSocketContext.getContext();
        // A WebSocket associated with an application overrides the node and workspace with the
        // instance's controller and workspace.
        if (wsc != null)
        {
            Object c = wsc.getUserContext();
            if (null != c)
            {
                if (c instanceof WebSocketUserContext)
                {
                    Id appId = ((WebSocketUserContext)c).m_session.getApplication();
                    if (null != appId)
                    {
                        // Values from the instance record replace what the request gave.
                        CacheInfoApplicationInstanceId appInstance = getApplicationInstance(appId);
                        if (appInstance != null)
                        {
                            // The controller name serves as the node.
                            node = appInstance.getController();
                            workspaceName = appInstance.getWorkspace();
                        }
                    }
                }
            }
        }

        // Check if the data service exists.
        String name = getDataServiceKey(workspaceName, dataServiceName);
        // The workspace-scoped service is tried first.
        CacheInfoDataService dataService = (CacheInfoDataService) m_instance.getMap("DataServiceByName").get(name);
        if (null == dataService)
        {
            // Try again looking for a global dataservice.
            if (workspaceName != null)
            {
                // Then the global service with the same name.
                name = getDataServiceKey(null, dataServiceName);
                dataService = (CacheInfoDataService) m_instance.getMap("DataServiceByName").get(name);
            }

            // Neither found fails.
            if (null == dataService)
            {
                return Utils.rpcFailure(rc, Message._710165);
            }
        }

        // Get its list of attributes.
        Map<String, String> attributes = dataService.getAttributes();
        // Attributes are included only when there are some.
        if ((attributes != null) && (attributes.size() > 0))
        {
            rc.put("dataservice-attributes", attributes);
        }

        // Get the hashmap of properties, process for the correct node, and copy the values into
        // the rpc property.
        Map<String, Object> properties = new TreeMap<String, Object>();
        // Each property resolves its value for the given node and OS.
        for (Entry<String, CacheInfoDataService.Property> entry : dataService.getProperties().entrySet())
        {
            String uid = entry.getKey();
            // Resolution order is up to Property.getValue.
            CacheInfoDataService.Property.Value value = entry.getValue().getValue(node, osName, osFamily, osType);
            // Properties with no value for this target are omitted.
            if (value != null)
            {
                properties.put(uid, value.getValue());
            }
        }

        // Add all this to the rpc results.
        rc.put("dataservice-name", dataServiceName);
        rc.put("dataservice-properties", properties);

        // Send back the success.
        rc.put("rpc-status", "success");
        return rc;
    }

    protected Map<String, Object> rpcNodeExecuteService(Map<String, Object> args) throws RpcAuthException
    {
        // Used for authorization.
        String session = (String) args.get("session-id");
        Map<String, Object> rc = new TreeMap<String, Object>();

        // Type, method and arguments are passed to the service type.
        String serviceType = (String) Utils.toLowerCase(Utils.trim((String) args.get("service-type")));
        String serviceMethod = (String) Utils.trim((String) args.get("service-method"));
        Map<String, Object> serviceArgs = (Map<String, Object>) args.get("service-args");

        // The type must be a valid name.
        if (!Utils.isValidName(serviceType))
        {
            return Utils.rpcFailure(rc, Message._710210);
        }

        // Look up the service type on this node.
        ServiceTypeWrapper impl = m_serviceTypes.get(serviceType);
        // This node must provide the type.
        if (null == impl) return Utils.rpcFailure(rc, Message._710211, serviceType);

        // Authorization is checked after the type lookup.
        checkAuthorization(session, "execute", "service", serviceType);

        try
        {
            // The service's own result map.
            Map<String, Object> result = impl.m_serviceType.execute(serviceMethod, serviceArgs);
            // A null result counts as failure.
            if (null == result)
            {
                return Utils.rpcFailure(rc, Message._710212);
            }

            rc.put("service-result", result);
        }
        catch (Exception e)
        {
            return Utils.rpcFailure(rc, Message._710213);
        }

        // Return the results.
        rc.put("rpc-status", "success");
        return rc;
    }

    /**
     * Returns null if encryption throws; errors are not reported.
     */
    protected byte[] encrypt(byte[] input)
    {
        // null marks failure to the caller.
        byte[] enc = null;
        try
        {
            // Uses the node's configured cipher service.
            enc = m_node.getConfig().m_securityConfig.m_cipherService.encrypt(input);
        }
        catch (Exception e)
        {
        }
        return enc;
    }

    /**
     * Returns null if decryption throws.
     */
    protected byte[] decrypt(byte[] input)
    {
        byte[] dec = null;
        try
        {
            dec = m_node.getConfig().m_securityConfig.m_cipherService.decrypt(input);
        }
        catch (Exception e)
        {
        }
        return dec;
    }

    /**
     * String form; returns null on failure.
     */
    protected String encrypt(String input)
    {
        String ret = null;
        try
        {
            ret = m_node.getConfig().m_securityConfig.m_cipherService.encrypt(input);
        }
        catch (Exception ex)
        {
        }
        return ret;
    }
    /**
     * Returns null on failure.
     */
    protected String decryptToString(String input)
    {
        String ret = null;
        try
        {
            ret = m_node.getConfig().m_securityConfig.m_cipherService.decryptToString(input);
        }
        catch (Exception ex)
        {
        }
        return ret;
    }

    /**
     * Restarts instances queued for failover: it polls the queue, looks up the record and calls
     * rpcClusterStartApplication with failover true, removing the record afterwards whatever the
     * result.
     */
    private class ApplicationFailoverQueueMonitor extends Thread
    {
        /**
         * Set by shutdown; the loop checks it between polls.
         */
        private boolean m_done = false;
        private int m_interval = 1 * 1000; // 1 second

        public ApplicationFailoverQueueMonitor() {
        }

        /**
         * Waits up to three poll intervals (3 s), then interrupts and waits for the thread to end.
         */
        public void shutdown()
        {
            m_done = true;

            try
            {
                // The poll timeout bounds how long the loop takes to notice the flag.
                join(3*m_interval);
                // A thread still alive after the wait is interrupted.
                if(this.isAlive()) {
                    interrupt();
                    join();
                }
            } 
            catch(InterruptedException e)
            {
                Message._700112.warn(LOGGER, e);
            }
        }

        /**
         * Runs on every manager; each polled Id is handled by the manager that took it.
         */
        @SuppressWarnings("unchecked")
        public void run() {
            // The queue filled by expireApplication and the map monitor.
            IQueue<Id> queue = m_instance.getQueue("ApplicationRecoveryIds");
            // The failover records.
            IMap<Id, CacheInfoApplicationFailoverId> m_recoverMap = m_instance.getMap("ApplicationRecoveryIds");
            Id id;

            while(!m_done && !interrupted()) {
                try {
                    // Waits up to one second so the done flag is checked regularly.
                    id = queue.poll(m_interval,TimeUnit.MILLISECONDS);
                    if(id==null) {
                        continue;
                    }
                    // A missing record means the restart was already handled.
                    CacheInfoApplicationFailoverId fid = m_recoverMap.get(id);
                    // Skipped without further action.
                    if(fid==null) {
                        continue;
                    }
                    Message._700113.info(LOGGER, id.toString());
                    
                    // The restart is addressed by workspace, name and index, since the instance
                    // has a new Id.
                    Map<String,Object> map = new HashMap<String,Object>();
                    map.put("workspace-name", fid.getWorkspace());
                    map.put("application-name", fid.getName());
                    map.put("application-instance-index", fid.getIndex());
                    
                    // failover true skips authorization and applies failure limits.
                    @SuppressWarnings("rawtypes")
                    Map result = rpcClusterStartApplication(map,true);
                    // Failures are logged at debug level.
                    if(!((String)result.get("rpc-status")).equals("success")) {
                        Message._700114.debug(LOGGER, fid.getWorkspace() + "." + fid.getName() + "." + fid.getIndex(), (String)result.get("rpc-failure"));
                    }
                    // Removed after any attempt, so a failed restart is not retried from here.
                    m_recoverMap.remove(id);
                } catch(Exception e) {
                    // Exceptions are logged and the loop continues.
                    Message._700115.warn(LOGGER, e);
                }
            }
        }
    }

    /**
     * Requeues failover records still present after their retry time: every second it scans the
     * keys this manager owns and pushes each overdue record's retry time 30 seconds later.
     */
    private class ApplicationFailoverMapMonitor extends Thread
    {
        private boolean m_done = false;
        private int m_interval = 1 * 1000; // one second
        /**
         * A record is requeued once cluster time is more than 30 seconds past its retry time.
         */
        private long m_retryTime = (long)30*1000; // 30 seconds
 
        public ApplicationFailoverMapMonitor() {
        }

        public void shutdown()
        {
            m_done = true;

            try
            {
                join(3*m_interval);
                if(this.isAlive()) {
                    interrupt();
                    join();
                }
            } 
            catch(InterruptedException e)
            {
                Message._700109.warn(LOGGER, e);
            }
        }

        @SuppressWarnings("unchecked")
        public void run() {
            IQueue<Id> queue = m_instance.getQueue("ApplicationRecoveryIds");
            IMap<Id, CacheInfoApplicationFailoverId> m_recoverMap = m_instance.getMap("ApplicationRecoveryIds");

            while(!m_done && !interrupted()) {
                try {
                    // Checks once per second.
                    sleep(m_interval);
                    // Cluster time is read once per scan.
                    long clusterTime = m_instance.getCluster().getClusterTime();

                    // Only locally owned keys, so each record is examined by exactly one manager.
                    Set<Id> keys = m_recoverMap.localKeySet();

                    Iterator<Id> it = keys.iterator();
                    while(it.hasNext()) {
                        // The done flag and interrupts are checked between keys.
                        if(m_done || interrupted()) {
                            return;
                        }
                        Id id = it.next();
                        // Read without a lock; a missing record is skipped.
                        CacheInfoApplicationFailoverId rid = m_recoverMap.get(id);
                        if(rid==null) {
                            continue;
                        }

                        // For example, retry time T+30000 is requeued once cluster time passes
                        // T+60000, and the new retry time is T+60000.
                        if((clusterTime - rid.getRetryTime()) > m_retryTime) {
                            // The lock and the containsKey check keep a record removed meanwhile
                            // from being requeued.
                            m_recoverMap.lock(id);
                            try {
                                // Checked again under the lock.
                                if(m_recoverMap.containsKey(id)) {
                                    // add an entry to the queue
                                    Message._700110.info(LOGGER, id.toString());
                                    // Pushes the retry time forward so the next requeue is 30
                                    // seconds later.
                                    rid.setRetryTime(rid.getRetryTime() + (long)30*1000);
                                    // The queue monitor will try the restart.
                                    queue.add(id);
                                    // The updated record is written back.
                                    m_recoverMap.put(id, rid);
                                }
                            } finally {
                                m_recoverMap.unlock(id);
                            }
                        }
                    }
                } catch(Exception e) {
                    Message._700111.warn(LOGGER, e);
                }
            }
        }
    }

    /**
     * Removes active-usage entries whose session no longer exists, scanning locally owned keys
     * once a second; errors are ignored.
     */
    private class ActiveSessionMapMonitor extends Thread
    {
        private boolean m_done = false;
        private int m_interval = 1 * 1000; // 1 second
 
        public ActiveSessionMapMonitor() {
        }

        public void shutdown()
        {
            m_done = true;

            try
            {
                join(3*m_interval);
                if(this.isAlive()) {
                    interrupt();
                    join();
                }
            } 
            catch(InterruptedException e)
            {
            }
        }

        public void run() {
            // The usage map and the session map it is checked against.
            IMap<String, CacheInfoActiveSession> m_activeMap = m_instance.getMap("ActiveSessions");
            IMap<String, CacheInfoSession> m_sessionMap = m_instance.getMap("SessionBySessionId");

            while(!m_done && !interrupted()) {
                try {
                    sleep(m_interval);

                    // Only keys owned by this member.
                    Set<String> keys = m_activeMap.localKeySet();
                    Iterator<String> it = keys.iterator();
                    while(it.hasNext()) {
                        if(m_done || interrupted()) {
                            return;
                        }
                        String sessionId = it.next();
                        if(sessionId==null) {
                            continue;
                        }
                        // Usage entries are dropped once their session has gone.
                        if(!m_sessionMap.containsKey(sessionId)) {
                            // drop active entries whose session no longer exists
                            m_activeMap.remove(sessionId);
                        }
                    }
                } catch(Exception e) {
                }
            }
        }
    }

    /**
     * On managers, extends the application heartbeat of every WebSocket-associated instance every
     * 2 seconds while its socket keeps sending heartbeats.
     */
    private class WebSocketApplicationHeartbeatPump extends HeartbeatPump
    {
        private WebSocketApplicationHeartbeatPump() {
        }

        public boolean initialize()
        {
            // Set before super.initialize.
            m_interval = 2 * 1000L;
            return super.initialize();
        }

        public void pumpHeartbeat()
        {
            // Local wall time, compared with the socket heartbeat times.
            long now = System.currentTimeMillis();
            
            // A concurrent map, so contexts can be added or removed while it is walked.
            for(Long key : m_websocketUserContextMap.keySet()) {
                // A context removed between the key and the get is skipped.
                WebSocketUserContext ctx = m_websocketUserContextMap.get(key);
                if (ctx == null) {
                    continue;
                }
                // After 60000 ms without a socket heartbeat the context is no longer pumped, so
                // its application heartbeat lapses and the instance expires.
                if (now - ctx.m_heartbeatTime >= ctx.m_maxHeartbeatInterval) {
                    Message._700232.debug(LOGGER, ctx.m_session.getApplication().toString());
                    continue;
                }
                
                try {
                    // Extends by 12000 ms but only while the entry exists, so an expired instance
                    // is not revived.
                    pumpApplicationHeartbeat(ctx.m_session.getApplication(), ctx.m_advanceHeartbeatTime, true);
                } catch(Exception e) {
                    Message._700231.debug(LOGGER, e, ctx.m_session.getApplication().toString());
                }
            }
        }
    }
    
    /**
     * Base for threads that call pumpHeartbeat every m_interval milliseconds until interrupted.
     */
    private abstract class HeartbeatPump extends Thread
    {
        /**
         * Set by shutdown, which then relies on the interrupt to end the loop.
         */
        private boolean m_done = false;
        /**
         * Subclasses may change the interval in initialize before the thread starts.
         */
        protected long m_interval = 1 * 1000L; // default pump interval to be 1 second

        public HeartbeatPump()
        {
        }

        public boolean initialize()
        {
            return true;
        }

        public abstract void pumpHeartbeat();

        /**
         * Waits up to three intervals, then interrupts and joins.
         */
        public void shutdown()
        {
            m_done = true;

            try
            {
                // For a 1000 ms pump this waits up to 3 seconds.
                join(3L*m_interval);
                if(this.isAlive()) {
                    interrupt();
                    join();
                }
            } 
            catch(InterruptedException e)
            {
                Message._700429.warn(LOGGER, e);
            }
        }

        /**
         * Only an interrupt ends the loop; pump exceptions other than InterruptedException end the
         * thread.
         */
        public void run()
        {
            try
            {
                // interrupted() also clears the flag.
                while(!interrupted()) {
                    // The first pump comes one interval after start.
                    sleep(m_interval);
			
                    pumpHeartbeat();
                }
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    /**
     * Expires sessions whose heartbeat is more than 300 seconds old, unless an application still
     * uses them.
     */
    private class SessionHeartbeatMonitor extends HeartbeatMonitor<String>
    {
        private IMap<String, Long> m_heartbeatMap;
        private IMap<String, CacheInfoActiveSession> m_activeSessionMap;

        private SessionHeartbeatMonitor()
        {
        }

        public boolean initialize()
        {
            if(super.initialize()==false) {
               return false;
            }

            // Turns off the debug flag defined in HeartbeatMonitor.
            m_debug = false;
            // Scans every 3 seconds.
            m_interval = 3 * 1000L; // scan for expiration every three seconds
            // A session expires 300 seconds after its last pump.
            m_max = 300 * 1000L; // Expire sessions after 300 seconds

            m_heartbeatMap = m_instance.getMap("SessionHeartbeats");
            m_activeSessionMap = m_instance.getMap("ActiveSessions");
            setName("SessionHeartbeatMonitor");
            return true;
        }

        public IMap<String, Long> getHeartbeatMap()
        {
            return m_heartbeatMap;
        }

        /**
         * Removes the session only when no application holds a ticket; either way the heartbeat
         * entry is removed, so a session still in use leaves the scan until something pumps it
         * again.
         */
        public void handleHeartbeatExpiration(String s)
        {
            Message._700189.debug(LOGGER, s);

            // Usage is checked in ActiveSessions.
            CacheInfoActiveSession active = (CacheInfoActiveSession)m_activeSessionMap.get(s);
            // No usage entry, or usage 0, means the session can go.
            if(active==null || active.getUsageCount() == 0) {
                m_activeSessionMap.remove(s);
                // The key is the hashed id, hence cacheId true.
                CacheInfoSession session = removeSession(s,true);
                if(session!=null) {
                    // The expired session's user is logged to the security audit logger.
                    Message._701003.warn(Loggers.SECURITY_AUDIT_LOGGER, session.getUser());
                }
            }
            // Removed in both cases so the scan does not fire again for this key.
            m_heartbeatMap.evict(s);
        }
    }

    /**
     * Expires application instances whose heartbeat is older than the shared timeout set in start.
     */
    private class ApplicationHeartbeatMonitor extends HeartbeatMonitor<Id>
    {
        private IMap<Id, Long> m_heartbeatMap;
        private IMap<Id, CacheInfoApplicationInstanceId> m_applicationMap;
        private IMap<Id, CacheInfoKeyMap> m_applicationKeyMap;

        private ApplicationHeartbeatMonitor()
        {
        }

        public boolean initialize()
        {
            if(super.initialize()==false)
               return false;

            m_heartbeatMap = m_instance.getMap("ApplicationHeartbeats");
            m_applicationMap = m_instance.getMap("ApplicationsById");
            m_applicationKeyMap = m_instance.getMap("KeyMapsById");
            setName("ApplicationHeartbeatMonitor");
            return true;
        }

        public IMap<Id, Long> getHeartbeatMap()
        {
            return m_heartbeatMap;
        }

        /**
         * Expires the instance, then removes its session tickets, key map, record and heartbeat.
         */
        public void handleHeartbeatExpiration(Id id)
        {
            Message._700108.info(LOGGER,id.toString());

            // expireApplication may queue failover before the record is removed.
            expireApplication(id);

            // Lock the application entry
            lockApplicationInstance(id);
            // Cleanup runs under the instance lock.
            try {
                // Remove residual client session
                cleanupSessions(id);
                // Sessions first, then the Id-keyed entries, the heartbeat last.
                m_applicationKeyMap.evict(id);
                // The record goes after failover was decided from it.
                m_applicationMap.evict(id);
                m_heartbeatMap.evict(id);
            } finally {
                unlockApplicationInstance(id);
            }
        }
    }

    /**
     * Base for monitors that scan their heartbeat map's locally owned keys every m_interval ms and
     * hand keys older than m_max to handleHeartbeatExpiration.
     */
    private abstract class HeartbeatMonitor<KeyType> extends Thread
    {
        private boolean m_done = false;
        /**
         * Subclasses may turn it off.
         */
        protected boolean m_debug = true ;
        /**
         * Subclasses may change both values in initialize; ApplicationHeartbeatMonitor's limit is
         * set from start.
         */
        protected long m_interval = 500L; // .5 seconds is default interval
        /**
         * Expiry happens when cluster time minus the stored deadline exceeds this.
         */
        protected long m_max = 7500L;

        public HeartbeatMonitor()
        {
        }

        public boolean initialize()
        {
            return true;
        }

        public abstract IMap<KeyType, Long> getHeartbeatMap();

        public abstract void handleHeartbeatExpiration(KeyType key);

        /**
         * Waits up to three intervals, then interrupts and joins.
         */
        public void shutdown()
        {
            m_done = true;

            try
            {
                join(3L*m_interval);
                if(this.isAlive()) {
                    interrupt();
                    join();
                }
            } 
            catch(InterruptedException e)
            {
                Message._700105.warn(LOGGER, e);
            }
        }

        /**
         * Each scan sleeps, reads cluster time once, then checks every local key.
         */
        public void run()
        {
            try
            {
                // Fetched once; subclasses set it in initialize.
                IMap<KeyType,Long> heartbeatMap = getHeartbeatMap();
                while(!m_done && !interrupted()) {
                    Iterator<KeyType> it;
                    // A sleep interrupted by shutdown ends the thread.
                    sleep(m_interval);

                    // Cluster time is the same reference the pumps write with.
                    long clusterTime = m_instance.getCluster().getClusterTime();

                    // Check the local key set entries
                    Set<KeyType> keys = heartbeatMap.localKeySet();
                    // Each manager examines only keys in the partitions it owns.
                    it = keys.iterator();
                    while(it.hasNext()) {
                        if(m_done || interrupted()) {
                            return;
                        }
				
                        KeyType key = it.next();
                        // The value can go missing between localKeySet and get, and such
                        // keys are skipped.
                        Long time = heartbeatMap.get(key);
                        // Removed entries are skipped.
                        if (time == null) {
                            continue;
                        }

                        // For example, stored 1,010,000 and limit 7500 expire once cluster time
                        // exceeds 1,017,500.
                        if ((clusterTime - time.longValue()) > m_max) {
                            Message._700106.debug(LOGGER,key.toString(),Long.toString(clusterTime - time.longValue()),Long.toString(m_max));
							
                            // Handler exceptions are swallowed so one bad key does not stop the
                            // scan.
                            try {
                                handleHeartbeatExpiration(key);
                            } catch(Exception e) {}
                        }
                    }
                }
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    /* This class monitors a local process and cleans up all resources associated with an Id */
    private class ProcessMonitor
    {
        /**
         * Copied from the instance at creation, so later changes to the instance do not affect the
         * monitor.
         */
        private String m_workspaceName;
        private String m_applicationName;
        private Id m_id;
        private int m_index;
        private Process m_process; // We keep around a process handle to get the exit code
        /**
         * Waits for the process to exit and then cleans up.
         */
        private ProcessMonitorThread m_thread;

        /**
         * Starts the watch thread and returns only once the thread is running.
         */
        public ProcessMonitor(CacheInfoApplication.Instance instance, Process process)
        {
            m_workspaceName = instance.getApplication().getWorkspace();
            m_applicationName = instance.getApplication().getName();
            m_id = instance.getId();
            m_index = instance.getIndex();
            m_process = process;

            // A daemon thread, so it does not keep the JVM alive.
            m_thread = new ProcessMonitorThread();
            // Set before start.
            m_thread.setDaemon(true);
            // The constructor holds the thread's monitor across start, so the thread's notify
            // cannot run until wait has released it and the signal cannot be missed.
            synchronized(m_thread) {
                m_thread.start();
                try {
                    // An interrupt here just ends the wait.
                    m_thread.wait();
                }
                catch(InterruptedException e) {}
            }
        }

        /**
         * Makes the thread leave its loop without expiring the application.
         */
        private void stop()
        {
            m_thread.m_stop = true;
            m_thread.interrupt();
        }

        /**
         * Waits for the process to exit, then expires the instance and removes its monitor.
         */
        private class ProcessMonitorThread extends Thread
        {
            /**
             * Set by stop; checked before each wait.
             */
            private boolean m_stop = false;

            public ProcessMonitorThread() {
            }

            /**
             * Handles one process exit and then ends.
             */
            public void run()
            {
                int exitValue = 0;
                boolean closeProcess = false;

                // Wakes the constructor waiting in ProcessMonitor.
                synchronized(this) {
                    notify(); // Tell caller we started
                }

                // An interrupt without stop loops back and waits again.
                while(!m_stop) {
                    try {
                        if(m_process!=null) {
                            // Blocks until the process exits.
                            exitValue = m_process.waitFor();
                            closeProcess = true;

                            Message._700104.info(LOGGER,getApplicationName(m_workspaceName,m_applicationName,m_index),Integer.toString(exitValue));
                        }

                        // Clean up
                        expireApplication(m_id);

                        // Remove pump and monitor and process structs
                        removeMonitor(m_id);

                        // Ends once the exit is handled.
                        break;
                    }
                    catch(InterruptedException e) {
                    }
                    finally {
                        // Clears the interrupt flag so the next wait does not fail at once.
                        interrupted();
                        // After an exit the process's streams are closed and it is destroyed,
                        // releasing its resources.
                        if (closeProcess) {
                            close(m_process.getErrorStream());
                            close(m_process.getOutputStream());
                            close(m_process.getInputStream());
                            m_process.destroy();
                            m_process = null;
                        }
                    }
                }
            }

            /**
             * Close errors are ignored.
             */
            private void close(Closeable closeable) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (IOException exc) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Shares one log4j logger per output file with a reference count, and recycles loggers whose
     * file is no longer used so the number of logger names stays bounded.
     */
    static class LoggerPool
    {
        /**
         * Reference count per file name.
         */
        private static Map<String, Integer> s_refCount = new HashMap<String, Integer>();
        /**
         * File name to the logger writing it.
         */
        private static Map<String, Logger> s_loggers = new HashMap<String, Logger>();
        /**
         * Logger to its file name, used on check-in.
         */
        private static Map<Logger, String> s_appenders = new HashMap<Logger, String>();
        /**
         * Idle loggers ready for reuse.
         */
        private static List<Logger> s_pool = new LinkedList<Logger>();
        /**
         * Numbers new logger names.
         */
        private static int s_count = 0;
        /**
         * Guards all of the pool's maps.
         */
        private static Object s_mutex = new Object();

        /**
         * Returns the logger already writing fileName with its count raised, or a new one with a
         * rolling file appender; returns null if the appender cannot be set up.
         */
        private static Logger checkoutLogger(String fileName)
        {
            Logger logger;

            synchronized(s_mutex) {
                // An existing logger for the file is shared.
                if ((logger = s_loggers.get(fileName) ) != null) {
                    //if there already exists a logger for this name
                    //then use it, increment the ref count and return
                    int refCount = s_refCount.get(fileName);
                    s_refCount.put(fileName, ++refCount);
                    return logger;
                }

                // Reuses an idle logger before making a new one.
                if (s_pool.size() != 0) {
                    logger = s_pool.remove(0);
                }
                else {
                    // New loggers get a numbered name under the application logger's category.
                    String t = "com.sybase.esp.cluster.applications.count" + s_count++;
                    logger = Logger.getLogger(t);
                }

                // An unbuffered appender with immediate flush, so each line reaches the file at
                // once.
                RollingFileAppender m_rolling;
                try {
                    m_rolling = new RollingFileAppender();
                    m_rolling.setLayout(new PatternLayout("%m%n"));
                    m_rolling.setFile(fileName);
                    m_rolling.setAppend(true);
                    m_rolling.setBufferedIO(false);
                    m_rolling.setImmediateFlush(true);
                    m_rolling.setName(fileName);
                    // activateOptions opens the file.
                    m_rolling.activateOptions();
                } catch(Exception e) {
                    Message._700090.info(LOGGER, e);
                    // The logger goes back to the pool on failure.
                    s_pool.add(logger);
                    return null;
                }

                // Recorded before the appender is added.
                s_appenders.put(logger, fileName);
                s_refCount.put(fileName, 1);
                s_loggers.put(fileName, logger);

                // The appender is named after the file, so check-in can find it by name.
                logger.addAppender(m_rolling);
                return logger;
            }
        }

        /**
         * Lowers the file's count; at zero the appender is removed and closed, and the logger
         * returns to the pool.
         */
        private static void checkinLogger(Logger logger)
        {
            String name;
            int refCount;

            if (logger == null) {
                return;
            }

            synchronized(s_mutex) {

                // Unknown or already returned loggers are ignored.
                if ((name = s_appenders.get(logger)) == null) {
                    //logger already checked back in, return.
                    return;
                }

                // Only loggers in s_appenders reach this point, so the count exists.
                refCount = s_refCount.get(name);
                // The last user removes and closes the appender.
                if (--refCount == 0) {
                    s_refCount.remove(name);
                    s_appenders.remove(logger);

                    // The appender was named after the file.
                    Appender appender = logger.getAppender(name);

                    s_loggers.remove(name);
                    logger.removeAppender(appender);
                    appender.close();

                    // The logger is returned for reuse with no appender.
                    s_pool.add(logger);
                } else {
                    s_refCount.put(name, refCount);
                }
            }
        }
    }

    /**
     * Copies each line from a process stream into a logger, then closes the stream and returns the
     * logger to the pool.
     */
    class StreamReader extends Thread
    {
        private InputStream m_in;
        private Logger m_logger;

        public StreamReader(InputStream in, Logger logger)
        {
            m_in = in;
            m_logger = logger;
        }

        /**
         * Runs until the stream ends or fails.
         */
        public void run()
        {
            InputStreamReader isr = null;
            BufferedReader br = null;
            String line;
            try
            {
                isr = new InputStreamReader(m_in);
                br = new BufferedReader(isr);
                // Each line is logged at INFO level.
                while ( (line = br.readLine()) != null)
                    m_logger.info(line);
            }
            catch(Exception e)
            {
                Message._700088.debug(LOGGER, e);
            }
            finally {
                try {
                    if (br != null)
                        br.close();
                } catch (Exception e) {}
                try {
                    if (isr != null)
                        isr.close();
                } catch (Exception e) {}
                // Returned even when reading failed.
                LoggerPool.checkinLogger(m_logger);
            }

            // Logged once the reader finishes.
            Message._700089.info(LOGGER);
        }
    }

}
