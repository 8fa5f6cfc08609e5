package com.sybase.esp.cluster.impl;

import com.hazelcast.client.ClientConfig;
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
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MembershipEvent;
import com.sybase.esp.cluster.ApplicationType;
import com.sybase.esp.cluster.ServiceType;
import com.sybase.esp.cluster.i18n.Message;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClient;

public class CacheService
{
    private static Logger LOGGER = Logger.getLogger(CacheService.class);
    private static Logger DEVLOGGER = Logger.getLogger("dev."+CacheService.class.getName());

    public static final String s_mapClusterProperties = "ClusterProperties";

    public static final String s_mapMembers = "Members";
    public static final String s_mapNodesById = "NodesById";
    public static final String s_mapNodeIdsByName = "NodeIdsByName";

    public static final String s_mapManagerMembersById = "ManagerMembersById";
    public static final String s_mapControllerMembersById = "ControllerMembersById";

    public static final String s_mapControllerIdsByName = "ControllerIdsByName";
    public static final String s_mapControllersById = "ControllersById";

    public static final String s_mapWorkspacesByName = "WorkspacesByNames";

    public static final String s_mapApplicationTypes = "ApplicationTypes";
    public static final String s_mapApplicationsById = "ApplicationsById";
    public static final String s_mapApplicationRuntimes = "ApplicationRuntimes";

    public static final String s_mapApplicationHeartbeats = "ApplicationHeartbeats";
    public static final String s_mapControllerHeartbeats = "ControllerHeartbeats";
    public static final String s_mapSessionHeartbeats = "SessionHeartbeats";

    public static final String s_mapActiveSessionIds = "ActiveSessions";
    public static final String s_mapActiveSessionIdsByApplicationId = "ActiveSessionIdsByApplicationId";

    public static final String s_mapKeyMapsById = "KeyMapsById";

    public static final String s_multimapControllerIdsByApplicationType = "ControllerIdsByApplicationType";


    public static final String s_idGeneratorObjectId = "ObjectId";
    public static final String s_idGeneratorRequestId = "RequestId";
    public static final String s_idGeneratorSaltId = "SaltId";

    public static final String s_mapprefixApplicationsPerWorkspace = "Applications.";
    public static final String s_prefixControllerIdsPerApplicationType = "ApplicationsType.";


    public static final String s_mapSessionBySessionId = "SessionBySessionId";
    public static final String s_mapPolicyByPolicyId = "PolicyByPolicyId";
    public static final String s_mapSaltBySaltId = "SaltBySaltId";
    public static final String s_mapDataServiceByName = "DataServiceByName";

    public static final String s_mapApplicationsByWorkspaceAndName = "ApplicationsByWorkspaceAndName";

    public static final String s_mapApplicationNameSetsByWorkspace = "ApplicationsSetsByWorkspace";
    public static final String s_setprefixApplicationNamesByWorkspace = "ApplicationNamesByWorkspace.";
    public static final String s_setprefixDataServiceNamesByWorkspace = "DataServiceNamesByWorkspace.";

    public static final String s_mapApplicationTypesByName = "ApplicationsTypesByName";

    public static final String s_setprefixControllerIdsByApplicationType = "ApplicationsType.";

    public static final String s_setFailedApplicationIds = "FailedApplicationIds";
    public static final String s_queueFailedApplicationIds = "FailedApplicationIds";

    public static final String s_mapApplicationFailoverIds = "ApplicationRecoveryIds";
    public static final String s_queueApplicationFailoverIds = "ApplicationRecoveryIds";

    public static final String s_topicManagerCommandExecution = "ManagerCommandExecution";

    public static final String s_mapServicesByName = "ServicesByName";
    public static final String s_mapServiceProviderIdsByName = "ServiceProviderIdsByName";
    public static final String s_mapServiceTypesByName = "ServiceTypesByName";

    public static final String s_mapServiceTypesList = "ServiceTypesByName";

    // new maps for services
    public static final String s_mapServicesById = "ServicesById";
    public static final String s_mapprefixServicesPerWorkspace = "Services.";
    public static final String s_setprefixServiceNamesByWorkspace = "ServiceNamesByWorkspace.";

    public static final String s_mapServiceProvidersById = "ServiceProvidersById";
    public static final String s_setprefixServiceIdsByServiceType = "ServiceType.";
    public static final String s_setprefixServiceProviderIdsByServiceType = "ServiceType.";

    // Returns the CacheService attached to the config of a Hazelcast instance

    protected static CacheService getService(HazelcastInstance instance)
    {
        if (instance == null)
            throw new NullPointerException("Hz instance is null");

        Config config = instance.getConfig();
        if (config == null)
            throw new NullPointerException("Hz instance config is null");

        if (config instanceof CacheExtendedConfig)
            return ((CacheExtendedConfig) config).m_service;

        throw new NullPointerException("Hz instance config not instance of CacheExtendedConfig");
    }

    protected Node m_node;

    protected HazelcastInstance m_instance;

    protected CacheExtendedConfig m_config;

    // Client only

    protected ClientConfig m_clientConfig;
    protected Id m_id;

    protected Map<String, XmlRpcClient> m_nodeClients;

    // Application types for local agent only
    protected Map<String, ApplicationTypeWrapper> m_applicationTypes;

    // Service types for service providers only
    protected Map<String, ServiceTypeWrapper> m_serviceTypes;

    // Monitors for local agent only

    protected Map<Id, ProcessMonitor> m_monitors;

    // Controller threads

    protected ControllerHeartbeatPump m_controllerHeartbeatPump;
    protected ControllerHeartbeatMonitor m_nodeHeartbeatMonitor;

    // Manager threads

    protected ApplicationHeartbeatMonitor m_applicationHeartbeatMonitor;
    protected SessionHeartbeatMonitor m_sessionHeartbeatMonitor;

    protected CacheMapStore m_mapStore;
    protected ApplicationFailoverMapMonitor m_applicationFailoverMapMonitor;
    protected ApplicationFailoverQueueMonitor m_applicationFailoverQueueMonitor;
    protected CommandDistributionTopic m_commandDistributionTopic;

    // Launcher threads

    protected ApplicationHeartbeatPump m_childApplicationHeartbeatPump;
    protected WebSocketApplicationHeartbeatPump m_webSocketApplicationHeartbeatPump;

    protected Set<Id> m_childApplications;

    protected String m_nodeInstance;
    protected String m_clusterInstance;

    // *** Cached info ***

    private String m_nodeSessionId;

    private AtomicLong m_websocketUserContextTicketer = new AtomicLong();
    private ConcurrentMap<Long, WebSocketUserContext> m_websocketUserContextMap = new ConcurrentHashMap<Long, WebSocketUserContext>();

    private ConcurrentMap<String, CacheInfoSession> m_sessionCache = new ConcurrentHashMap<String, CacheInfoSession>();

    protected Random m_random;

    private static Logger s_applicationLogger = Logger.getLogger("com.sybase.esp.cluster.applications");

    /**
     * Builds the Hazelcast setup for this node and loads the locally enabled application and
     * service types. A manager gets a full member config in m_config, and any other node gets a
     * client config in m_clientConfig. Returns false, after logging a fatal message, when the
     * cluster name is invalid, the map store fails, a client has no member addresses, or a
     * non-manager ends with no usable application type. m_node is set only on success.
     */
    protected boolean initialize(Node config)
    {
        // The node name is checked before anything is built, so a bad name leaves every field
        // untouched.
        if (!Utils.isValidName(config.getConfig().m_name))
        {
            Message._700065.fatal(LOGGER, config.getConfig().m_name);
            return false;
        }

        if (config.isManager())
        {
            GroupConfig groupConfig = new GroupConfig();
            groupConfig.setName(config.getConfig().m_hazelcastConfig.m_name);
            groupConfig.setPassword(config.getConfig().m_hazelcastConfig.m_password);

            Join join = new Join();

            // Multicast and TCP/IP discovery are exclusive here. Whichever one is chosen, the
            // other is explicitly disabled on the Join.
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
                // An empty or null member list leaves the TCP/IP join enabled with no seed
                // addresses.
                if (config.getConfig().m_hazelcastConfig.m_members != null
                        && config.getConfig().m_hazelcastConfig.m_members.size() > 0)
                    tcpIpConfig.setMembers(config.getConfig().m_hazelcastConfig.m_members);

                join.setTcpIpConfig(tcpIpConfig);
                join.getMulticastConfig().setEnabled(false);
            }

            NetworkConfig networkConfig = new NetworkConfig();
            // The member binds only to the configured interface when an address is given.
            // Otherwise interface selection is left to Hazelcast.
            if (config.getConfig().m_hazelcastConfig.m_ipAddress != null)
            {
                Interfaces interfaces = new Interfaces();
                interfaces.addInterface(config.getConfig().m_hazelcastConfig.m_ipAddress);
                interfaces.setEnabled(true);
                networkConfig.setInterfaces(interfaces);
            }

	        // SSL is always off for the member network, whatever the node config says.
	        SSLConfig sslConfig = new SSLConfig();
	        sslConfig.setEnabled(false);
	        networkConfig.setSSLConfig(sslConfig);

            networkConfig.setJoin(join);

            // Holds the per-map configs, keyed by map name. The "default" entry applies to every
            // map not named here, so all maps keep 3 backups.
            TreeMap<String, MapConfig> maps = new TreeMap<String, MapConfig>();
            MapConfig defaultConfig = new MapConfig();
            defaultConfig.setName("default");
            defaultConfig.setBackupCount(3);
            maps.put("default", defaultConfig);

            // With persistence on, each store that CacheMapStore provides backs exactly one named
            // map. A store that returns null leaves its map memory-only under the default config.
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
                    // A write delay of 0 makes the store write-through: each put is persisted
                    // before it returns, not batched.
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

            // m_service links the config back to this object so getService can recover the
            // CacheService from a HazelcastInstance. This must be set before any instance is
            // created from m_config.
            m_config = new CacheExtendedConfig();
            m_config.m_service = this;
            m_config.setMapConfigs(maps);
            m_config.setGroupConfig(groupConfig);
            m_config.setNetworkConfig(networkConfig);
            m_config.setPort(config.getConfig().m_hazelcastConfig.m_port);
            // Port auto-increment is off, so a taken port fails startup rather than silently
            // moving to the next port.
            m_config.setPortAutoIncrement(false);
            m_config.setLiteMember(false);
            m_config.setReuseAddress(true);

            // Inside the manager branch this test is always true, so the member is never lite
            // here. The earlier setLiteMember(false) already gives the same result.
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
            // A client cannot discover the cluster by multicast and needs at least one member
            // address to connect.
            if (config.getConfig().m_hazelcastConfig.m_members == null
                    || config.getConfig().m_hazelcastConfig.m_members.size() == 0)
            {
                Message._700071.fatal(LOGGER);
                return false;
            }

            m_clientConfig = new ClientConfig();
            m_clientConfig.getGroupConfig().setName(config.getConfig().m_hazelcastConfig.m_name)
                    .setPassword(config.getConfig().m_hazelcastConfig.m_password);

            // use deprecated method
            m_clientConfig.setShuffle(true);
            // Shuffle spreads clients across the listed members. Auto-update lets the client
            // follow membership changes beyond the initial address list.
            m_clientConfig.setUpdateAutomatic(true);
            m_clientConfig.setAddresses(config.getConfig().m_hazelcastConfig.m_members);
        }

        // This map is synchronized and sorted by node name, so it can be shared between threads.
        m_nodeClients = Collections.synchronizedSortedMap(new TreeMap<String, XmlRpcClient>());

        if (config.isController())
        {
            m_monitors = Collections.synchronizedSortedMap(new TreeMap<Id, ProcessMonitor>());

            // Each enabled application type is loaded by class name and initialized. Any failure
            // (class missing, wrong type, initialize false or throwing) skips only that type with
            // a warning, and the loop continues.
            Iterator iter = config.getConfig().m_controllerConfig.m_applicationTypes.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, ControllerConfig.ApplicationTypeConfig> entry = (Map.Entry<String, ControllerConfig.ApplicationTypeConfig>) iter.next();
                ControllerConfig.ApplicationTypeConfig applicationTypeConfig = entry.getValue();

                if (!applicationTypeConfig.m_enabled)
                    continue;

                String classname = applicationTypeConfig.m_class;
                ApplicationType applicationType = null;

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

                ApplicationTypeWrapper wrapper = new ApplicationTypeWrapper();
                wrapper.m_appType = applicationType;
                wrapper.m_stdLog = applicationTypeConfig.m_stdStreamLog;

                // A later config entry with the same name replaces the earlier wrapper.
                m_applicationTypes.put(applicationTypeConfig.m_name, wrapper);
            }
        }

        if (config.isServiceProvider())
        {
            // Service types follow the same load-then-initialize rules as application types.
            // m_serviceTypes stays null when none succeed.
            Iterator iter = config.getConfig().m_serviceProviderConfig.m_serviceTypes.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, ServiceProviderConfig.ServiceTypeConfig> entry = (Map.Entry<String, ServiceProviderConfig.ServiceTypeConfig>) iter.next();
                ServiceProviderConfig.ServiceTypeConfig serviceTypeConfig = entry.getValue();

                if (!serviceTypeConfig.m_enabled) continue;

                String classname = serviceTypeConfig.m_class;
                ServiceType serviceType = null;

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

                ServiceTypeWrapper wrapper = new ServiceTypeWrapper();
                wrapper.m_serviceType = serviceType;

                m_serviceTypes.put(serviceTypeConfig.m_name, wrapper);
            }
        }

        // Every non-manager node must end up with at least one working application type, even one
        // that is not a controller, where m_applicationTypes is never filled and so startup always
        // fails.
        if (!config.isManager())
        {
            if (m_applicationTypes == null)
            {
                Message._700075.fatal(LOGGER);
                return false;
            }
        }

        // Seeded from the clock, so two nodes started in the same millisecond get the same
        // sequence.
        m_random = new Random(System.currentTimeMillis());

        m_node = config;

        return true;
    }

    protected String getClusterName()
    {
        return m_node.getClusterName();
    }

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
     * Authorization uses localOverride = false by default.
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
     * Turns the exception-based check into a boolean. Only RpcAuthException means "denied"; other
     * runtime exceptions still propagate.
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
     * m_monitors exists only on controllers. On any other node these monitor methods throw
     * NullPointerException.
     */
    protected void monitorApplication(CacheInfoApplication.Instance appInstance, Process process)
    {
        ProcessMonitor monitor = new ProcessMonitor(appInstance, process);

        // An explicit lock is held even though the map is a synchronized wrapper, matching the
        // iteration-style locking in ApplicationHeartbeatPump.
        synchronized (m_monitors)
        {
            m_monitors.put(appInstance.getId(), monitor);
        }
    }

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
     * This is a no-op while m_childApplications is null.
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

    public class WebSocketUserContext
    {
        private CacheInfoSession m_session;
        private long m_ticket;
        private volatile long m_heartbeatTime; 
        /**
         * Defaults are in milliseconds: 60000 equals 60 s as the maximum gap between heartbeats,
         * and 12000 equals 12 s.
         */
        private long m_maxHeartbeatInterval = 60000;
        private long m_advanceHeartbeatTime = 12000;
        private ApplicationInstanceEntryListener m_entryListener;
    }

    public class ApplicationTypeWrapper
    {
        protected ApplicationType m_appType;
        protected boolean m_stdLog;
    }

    public class ServiceTypeWrapper
    {
        protected ServiceType m_serviceType;
        protected boolean m_stdLog;
    }

    // ********************************************************************************************
    private class ControllerHeartbeatPump extends HeartbeatPump 
    {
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
            pumpControllerHeartbeat(m_id, 0, true);
        }

        /**
         * One heartbeat is sent with the final flag false before the pump thread starts, so the
         * entry exists before the first periodic heartbeat.
         */
        @Override
        public void start()
        {
            pumpControllerHeartbeat(m_id, 0, false);
            super.start();
        }
    }

    private class ControllerHeartbeatMonitor extends HeartbeatMonitor<Id>
    {
        private IMap<Id, Long> m_heartbeatMap;

        @Override
        public boolean initialize()
        {
            if (!super.initialize())
                return false;

            m_heartbeatMap = m_instance.getMap("ControllerHeartbeats");
            setName("ControllerHeartbeatMonitor");

            return true;
        }

        @Override
        public IMap<Id, Long> getHeartbeatMap()
        {
            return m_heartbeatMap;
        }

        @Override
        public void handleHeartbeatExpiration(Id id)
        {
            Message._700107.info(LOGGER, id.toString());

            cleanupNode(id);

            m_heartbeatMap.evict(id);
        }
    }

    private class ApplicationHeartbeatPump extends HeartbeatPump 
    {
        @Override
        public boolean initialize()
        {
            // The interval must be set before super.initialize(), which may rely on it. 2000 ms
            // means one heartbeat pass every 2 seconds.
            m_interval = 2000;

            if (!super.initialize())
                return false;
            
            return true;
        }

        @Override
        public void pumpHeartbeat()
        {
            Set<Id> set = null;

            // The ids are copied under the lock, and heartbeats are sent outside it, so slow
            // cluster calls do not block monitor add and remove. An id removed after the copy may
            // still get one more heartbeat.
            synchronized (m_monitors)
            {
                if (m_monitors.isEmpty())
                    return;

                set = new HashSet<Id>(m_monitors.keySet());
            }

            Iterator<Id> iter = set.iterator();
            while (iter.hasNext())
            {
                pumpApplicationHeartbeat(iter.next(), 0, true);
            }
        }
    }

    private class MembershipListener implements com.hazelcast.core.MembershipListener
    {
        public void memberAdded(MembershipEvent membershipEvent)
        {
            Message._700101.info(LOGGER, membershipEvent.getMember().toString());
        }

        /**
         * Every member logs the removal, but only a manager whose local member owns the partition
         * of the departed member runs cleanup. That way one node does the work, not all of them.
         */
        public void memberRemoved(MembershipEvent membershipEvent)
        {
            Message._700102.info(LOGGER, membershipEvent.getMember().toString());

            // Clean up only if this node owns the removed member's partition

            if (isManager() && m_instance.getPartitionService().getPartition(membershipEvent.getMember()).getOwner().localMember())
            {
                Message._700103.info(LOGGER, membershipEvent.getMember().toString());

                cleanupMember(membershipEvent.getMember());
            }
        }
    }

    private MembershipListener m_membershipListener;

}
