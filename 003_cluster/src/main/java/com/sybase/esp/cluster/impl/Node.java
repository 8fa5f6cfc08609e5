/*
 * Builds and runs one cluster node. The static initialize overloads turn a property map, an XML
 * file, stream or document, or a Config into a NodeConfig, then into a Node whose instance
 * initialize sets up the property, admin, security, RPC and cache services and two clients; any
 * failure logs a fatal message and yields null or false. start and stop bring those services up
 * and down under the write side of m_rpcReadWriteLock, while every RPC handler holds the read
 * side, so no request runs while the RPC service is starting or stopping. Most handlers first
 * validate the caller's session or authorization, either locally on a manager node or by a proxied
 * Manager.isValidSession or Manager.isAuthorized call through the cache service, and then delegate
 * to the cache or security service. A failed check travels as an RpcAuthException whose prepared
 * failure map becomes the handler's reply.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.ApplicationService;
import com.sybase.esp.cluster.ApplicationType;
import com.sybase.esp.cluster.AuthService;
import com.sybase.esp.cluster.BuildInfo;
import com.sybase.esp.cluster.ClusterService;
import com.sybase.esp.cluster.EncryptionService;
import com.sybase.esp.cluster.MacroService;
import com.sybase.esp.cluster.Services;
import com.sybase.esp.cluster.User;
import com.sybase.esp.cluster.UserService;
import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.config.ConfigException;
import com.sybase.esp.cluster.config.LegacyConfig;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.policy.Privilege;
import com.sybase.esp.cluster.policy.PrivilegeType;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Implements both the public node interface and Services, so getServices can hand back this same
 * object.
 */
public class Node implements com.sybase.esp.cluster.Node, Services {

	/**
	 * Shared by the static factory methods and the instance code; log text comes from Message
	 * constants and is written through this logger.
	 */
	private static Logger LOGGER = Logger.getLogger(Node.class);

	/**
	 * Picks the configuration source from "config-type": "file" parses the XML named by "file",
	 * while "jdbc", also used when the key is absent, loads a Config from the configuration
	 * database. Every failure path logs a fatal message and returns null rather than throwing.
	 */
	public static com.sybase.esp.cluster.Node initialize(Map<String, Object> properties) {

		// Works on a sorted copy, so the caller's map is not changed by anything this path adds.
		Map<String, Object> config_properties = new TreeMap<>(properties);

		DatabaseConnection.Factory cf = null;
		// Error code 1 is tolerated and leaves the factory null; only the jdbc branch needs a
		// factory, and it tests for null again before use.
		try {
			cf = Utils.getDatabaseConnectionFactory(config_properties);
		} catch (Utils.ExceptionMessage ex) {
			// null is OK, but anything else... fatal
			if (ex.getCode() != 1) {
				Message._700258.fatal(LOGGER, ex);
				return null;
			}
		}

		// Compared case-insensitively below, so "FILE" or "Jdbc" select the same branches as the
		// lower-case forms.
		String config_type = ((String) config_properties.get("config-type"));
		if (config_type == null) {
			config_type = "jdbc";
		}

		if (config_type.equalsIgnoreCase("file")) {
			String config_file = ((String) config_properties.get("file"));
			if (config_file == null) {
				Message._700259.fatal(LOGGER);
				return null;
			}
			// Parse errors and initialization errors in this branch share one fatal message; the
			// parsed document is passed on with these properties, so "doc-is-legacy" and
			// "file-is-legacy" still decide its format.
			try {
				File f = new File(config_file);
				return initialize((Utils.getDocumentBuilder()).parse(f), config_properties);
			} catch (Exception ex) {
				Message._700416.fatal(LOGGER, ex);
				return null;
			}
		} else if (config_type.equalsIgnoreCase("jdbc")) {
			// initialize persistence
			if (cf == null) {
				Message._700260.fatal(LOGGER);
				return null;
			}

			// The manager is kept and handed to the private overload, which stores it in the
			// properties so NodeConfig can pick it up and stop can later shut it down.
			ConfigDatabaseManager cdm = new ConfigDatabaseManager(1, cf);
			Config cfg;
			try {
				// An absent or blank version loads without a version argument; anything else must
				// parse as a long of at least 1. Example: "0" is rejected with the value logged,
				// "abc" throws NumberFormatException caught below, and " 5 " also fails because
				// only the emptiness test trims, not Long.valueOf.
				String s = (String) config_properties.get("config-version");
				if (s == null || s.trim().isEmpty()) {
					cfg = cdm.load();
				} else {
					long l = -1;
					l = Long.valueOf(s);
					if (l < 1) {
						Message._700417.fatal(LOGGER, Long.toString(l));
						return null;
					}
					cfg = cdm.load(l);
				}
			} catch (ConfigException | NumberFormatException ex) {
				Message._700418.fatal(LOGGER, ex);
				return null;
			}
			// Only this branch supplies a configuration database manager; nodes built from files
			// or documents have none.
			return initialize(cfg, config_properties, cdm);
		} else {
			Message._700261.fatal(LOGGER, config_type);
			return null;
		}

	}

	/**
	 * Passes no properties on, so the document is read in the legacy format.
	 */
	public static com.sybase.esp.cluster.Node initialize(File file) {
		try {
			return initialize(Utils.getDocumentBuilder().parse(file));
		} catch (Exception ex) {
			Message._700015.fatal(LOGGER, ex);
			return null;
		}
	}

	/**
	 * The second argument goes to the parser unchanged; as with the File overload, the document is
	 * read in the legacy format.
	 */
	public static com.sybase.esp.cluster.Node initialize(InputStream input, String x) {
		try {
			return initialize(Utils.getDocumentBuilder().parse(input, x));
		} catch (Exception ex) {
			Message._700016.fatal(LOGGER, ex);
			return null;
		}
	}

	/**
	 * A null property map makes the next overload treat the document as legacy.
	 */
	public static com.sybase.esp.cluster.Node initialize(Document doc) {
		return initialize(doc, null);
	}

	/**
	 * Chooses the legacy reader when there are no properties or when either "doc-is-legacy" or
	 * "file-is-legacy" is true, each defaulting to false; otherwise the current format is parsed.
	 */
	public static com.sybase.esp.cluster.Node initialize(Document doc, Map<String, Object> properties) {

		boolean legacy = false;
		if (properties == null) {
			/* assume legacy if there is no properties */
			legacy = true;
		} else if (Utils.isTrue((String) properties.get("doc-is-legacy"), false)) {
			legacy = true;
		} else if (Utils.isTrue((String) properties.get("file-is-legacy"), false)) {
			legacy = true;
		}

		// Parse errors in either format end in the same fatal message and a null node.
		Config config;
		try {
			if (legacy) {
				config = LegacyConfig.fromXml(doc);
			} else {
				config = Config.fromXml(doc);
			}
		} catch (Exception ex) {
			Message._700262.fatal(LOGGER, ex);
			return null;
		}

		return initialize(config, properties);

	}

	/**
	 * Public entry for an already built Config; no configuration database manager is attached.
	 */
	public static com.sybase.esp.cluster.Node initialize(Config config, Map<String, Object> properties) {
		return initialize(config, properties, null);
	}

	/**
	 * Last step of every static path: NodeConfig.configure checks and absorbs the Config plus
	 * properties, then a fresh Node initializes its services from it. A false result from either
	 * step yields null.
	 */
	private static com.sybase.esp.cluster.Node initialize(Config config, Map<String, Object> properties,
			ConfigDatabaseManager configDatabaseManager) {
		NodeConfig nodeConfig = new NodeConfig();

		// Copies again so the "config-database-manager" entry added next stays out of the caller's
		// map; the jdbc path always passes a non-null map here.
		if (properties != null) {
			properties = new TreeMap<String, Object>(properties);
		}

		if (configDatabaseManager != null) {
			properties.put("config-database-manager", configDatabaseManager);
		}

		if (!nodeConfig.configure(config, properties)) {
			return null;
		}

		Node node = new Node();

		if (!node.initialize(nodeConfig)) {
			return null;
		}

		return node;
	}

	/**
	 * Walks the DOM tree depth first and logs one debug line per element, listing its attributes,
	 * with four more spaces of indent per level. Example: called on a document whose root is a
	 * with x="1" and one child b, it logs "element[a], attr[x=1]" and then "    element[b]".
	 */
	protected static void dumpNode(org.w3c.dom.Node node, String indent) {

		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			org.w3c.dom.Node child = children.item(i);
			// Text, comment and other non-element children are neither logged nor descended into.
			if (child.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
				continue;
			}

			String dump = String.format("%selement[%s]", indent, child.getNodeName());
			if (child.hasAttributes()) {
				NamedNodeMap attributes = null;
				attributes = child.getAttributes();
				for (int j = 0; j < attributes.getLength(); j++) {
					org.w3c.dom.Node attribute = attributes.item(j);
					dump += String.format(", attr[%s=%s]", attribute.getNodeName(), attribute.getNodeValue());
				}
			}

			Message._799998.debug(LOGGER, dump);

			dumpNode(child, indent + "    ");

		}

	}

	private class NodeEncryptionService implements EncryptionService {

		// Encryption is not implemented; always returns null.
		@Override
		public byte[] encrypt(byte[] input) {
			return null;
		}

	}

	/**
	 * Set once by the instance initialize; every config accessor in this class reads through
	 * getConfig.
	 */
	private NodeConfig m_nodeConfig;
	/**
	 * Volatile so ping handlers on RPC threads see the latest value; start sets it true only after
	 * registration, and stop clears it before any teardown.
	 */
	private volatile boolean m_running = false;
	/**
	 * Holds sessions, policies and application state, and carries the proxy calls used when this
	 * node is not a manager.
	 */
	private com.sybase.esp.cluster.impl.CacheService m_hazelcastService;
	/**
	 * Supplies this node's RPC and admin URLs and the in-process handlers returned by
	 * getClusterService and getNodeService.
	 */
	private com.sybase.esp.cluster.impl.RpcService m_xmlrpcService;
	/**
	 * Both clients are pointed at this node's own RPC address during initialize.
	 */
	private ClusterServiceClient m_clusterService;
	private com.sybase.esp.cluster.impl.NodeServiceClient m_nodeService;
	private com.sybase.esp.cluster.impl.SecurityService m_securityService;

	/**
	 * Write side is taken only while the RPC service starts or stops; every RPC handler takes the
	 * read side, so handlers run concurrently with each other but never overlap those transitions.
	 */
	private ReentrantReadWriteLock m_rpcReadWriteLock = new ReentrantReadWriteLock();

	/**
	 * Monitor shared by asyncStop, which notifies it, and the waiter thread created in start,
	 * which waits on it.
	 */
	private Object m_asyncStopTrigger = new Object();

	protected Node() {
	}

	protected NodeConfig getConfig() {
		return m_nodeConfig;
	}

	protected String expandMacros(String input) {
		return getConfig().expandMacros(input);
	}

	@Override
	public MacroService getMacroService() {
		return getConfig().m_macroConfig.m_macroManager;
	}

	/**
	 * Builds the services in a fixed order: property and admin services, a role check, then
	 * security, RPC, cache and the two clients. The clients need getAddress, which reads the RPC
	 * service's URL, so the RPC service must be initialized before them.
	 */
	public boolean initialize(NodeConfig nodeConfig) {

		m_nodeConfig = nodeConfig;

		// Created before the role check, so these two exist even when initialize later returns
		// false.
		m_adminService = new NodeAdminService();
		m_propertyService = new PropertyService();

		m_propertyService.initialize();

		// A node with neither the manager nor the controller role is rejected; the
		// service-provider role alone is not enough.
		if (getConfig().m_managerConfig.m_enabled || getConfig().m_controllerConfig.m_enabled) {
			// Manager or Controller enabled
		} else {
			Message._700017.fatal(LOGGER);
			return false;
		}

		m_securityService = new SecurityService();
		if (!m_securityService.initialize(this)) {
			Message._700021.fatal(LOGGER);
			return false;
		}

		m_xmlrpcService = new RpcService();
		if (!m_xmlrpcService.initialize(this)) {
			Message._700018.fatal(LOGGER);
			return false;
		}

		m_hazelcastService = new com.sybase.esp.cluster.impl.CacheService();
		if (!m_hazelcastService.initialize(this)) {
			Message._700019.fatal(LOGGER);
			// The cache service may have created its map store before failing, so it is released
			// here.
			if (m_hazelcastService.m_mapStore != null) {
				m_hazelcastService.m_mapStore.deinitialize();
			}
			return false;
		}

		m_clusterService = new ClusterServiceClient();
		// getAddress reads the RPC URL, which is only available after the RPC service initialized
		// above.
		if (!m_clusterService.initialize(getAddress())) {
			Message._700020.fatal(LOGGER);
			return false;
		}

		m_nodeService = new com.sybase.esp.cluster.impl.NodeServiceClient();
		if (!m_nodeService.initialize(getAddress())) {
			Message._700203.fatal(LOGGER);
			return false;
		}

		return true;
	}

	@Override
	public boolean isManager() {
		return getConfig().m_managerConfig.m_enabled;
	}

	@Override
	public boolean isController() {
		return getConfig().m_controllerConfig.m_enabled;
	}

	@Override
	public boolean isServiceProvider() {
		return getConfig().m_serviceProviderConfig.m_enabled;
	}

	@Override
	public boolean isRunning() {
		return m_running;
	}

	@Override
	public synchronized void start() throws Exception {

		// These are JVM-wide system properties and are set before the cache service starts; they
		// affect every component in the process, not just this node.
		System.setProperty("hazelcast.mancenter.enabled", "false");
		System.setProperty("hazelcast.memcache.enabled", "false");
		System.setProperty("hazelcast.rest.enabled", "false");
		System.setProperty("hazelcast.version.check.enabled", "false");

		Message._700022.info(LOGGER);

		m_hazelcastService.start();

		m_securityService.start();

		try {
			// Holding the write lock while the RPC service starts keeps every handler, which takes
			// the read lock, from running against a half-started service.
			m_rpcReadWriteLock.writeLock().lock();
			m_xmlrpcService.start();

			// Waits for asyncStop() and then stops the node
			Thread waiter = new Thread(new Runnable() {
				@Override
				public void run() {
					// The thread parks on the trigger monitor until asyncStop notifies it, then
					// calls stop from its own thread; stop, being synchronized, waits if start
					// still holds the node's monitor.
					synchronized (m_asyncStopTrigger) {
						try {
							m_asyncStopTrigger.wait();
							Node.this.stop();
						} catch (Exception ex) {
							// Stop failed; ignored.
						}
					}
				}
			});
			// Daemon, so a node that is never stopped does not keep the JVM alive through this
			// thread.
			waiter.setDaemon(true);
			waiter.start();
		} finally {
			m_rpcReadWriteLock.writeLock().unlock();
		}

		// Registration happens only after the RPC service is listening.
		m_hazelcastService.registerNode();
		m_running = true;
		Message._700023.info(LOGGER);
	}

	@Override
	public synchronized void stop() throws Exception {
		Message._700024.info(LOGGER);

		m_running = false;

		m_hazelcastService.unregisterNode();

		try {
			// Waits for every in-flight handler to release its read lock before the RPC service
			// stops.
			m_rpcReadWriteLock.writeLock().lock();
			m_xmlrpcService.stop();
		} catch (Exception ex) {

		} finally {
			m_rpcReadWriteLock.writeLock().unlock();
		}

		try {
			m_hazelcastService.stop();
		} catch (Exception ex) {

		}

		// Present only for nodes configured through the jdbc path.
		if (m_nodeConfig.m_configDatabaseManager != null) {
			m_nodeConfig.m_configDatabaseManager.shutdown();
		}
		if (m_hazelcastService.m_mapStore != null) {
			m_hazelcastService.m_mapStore.deinitialize();
		}

		if (m_securityService != null) {
			m_securityService.deinitialize();
		}
		if (m_nodeConfig.m_databaseConnectionFactory != null) {
		}
		Message._700025.info(LOGGER);
	}

	/**
	 * Returns at once; the stop itself runs on the waiter thread started in start. A handler
	 * calling stop directly would deadlock, because it holds the read lock and
	 * ReentrantReadWriteLock cannot upgrade a read lock to the write lock that stop needs.
	 */
	public void asyncStop() throws Exception {
		synchronized (m_asyncStopTrigger) {
			m_asyncStopTrigger.notify();
		}
	}

	@Override
	public String getAddress() {
		return m_xmlrpcService.getUrl().getProtocol() + "://" + m_xmlrpcService.getUrl().getAuthority();
	}

	@Override
	public String getAdminAddress() {
		// Same construction as getAddress, but from the admin URL.
		return m_xmlrpcService.getAdminUrl().getProtocol() + "://" + m_xmlrpcService.getAdminUrl().getAuthority();
	}

	@Override
	public int getRpcPort() {
		return m_xmlrpcService.getUrl().getPort();
	}

	@Override
	public int getAdminRpcPort() {
		return m_xmlrpcService.getAdminUrl().getPort();
	}

	@Override
	public String getClusterName() {
		// The cluster name comes from configuration, while the cluster and node instances come
		// from the running cache service.
		return getConfig().m_hazelcastConfig.m_name;
	}

	@Override
	public String getClusterInstance() {
		return m_hazelcastService.getClusterInstance();
	}

	@Override
	public String getNodeName() {
		return getConfig().m_name;
	}

	@Override
	public String getNodeInstance() {
		return m_hazelcastService.getNodeInstance();
	}

	/*
	 *
	 * Service accessor
	 */

	@Override
	public ClusterService getClusterService() {
		// A manager answers cluster calls in-process through the RPC service's handler; other
		// nodes use the client that initialize pointed at this node's own address.
		if (isManager()) {
			return m_xmlrpcService.m_clusterServiceHandler;
		} else {
			return m_clusterService;
		}
	}

	@Override
	public NodeService getNodeService() {
		return m_xmlrpcService.m_nodeServiceHandler;
	}

	@Override
	public com.sybase.esp.cluster.RpcService getRpcService() {
		return m_xmlrpcService;
	}

	@Override
	public com.sybase.esp.cluster.Services getServices() {
		return this;
	}

	/*
	 * Internal accessors to shared resources.
	 */

	protected com.sybase.esp.cluster.impl.CacheInfoApplicationInstanceId getApplicationInstance(Id id) {
		// These accessors delegate to the cache service and give the inner service classes and
		// other classes in this package one route to the shared cluster state.
		return m_hazelcastService.getApplicationInstance(id);
	}

	protected com.sybase.esp.cluster.impl.CacheInfoSession getSession(String p_id) {
		return m_hazelcastService.getSession(p_id);
	}

	protected String putSession(com.sybase.esp.cluster.impl.CacheInfoSession session) {
		return m_hazelcastService.putSession(session);
	}

	protected com.sybase.esp.cluster.impl.CacheInfoSession removeSession(String sessionId, boolean localBroadcast) {
		// The localBroadcast flag is passed through unchanged; the admin service's removeSession
		// passes false.
		return m_hazelcastService.removeSession(sessionId, localBroadcast);
	}

	protected com.sybase.esp.cluster.impl.CacheInfoPolicy getPolicy(String p_resource) {
		return m_hazelcastService.getPolicy(p_resource);
	}

	protected void putPolicy(com.sybase.esp.cluster.impl.CacheInfoPolicy p_info) {
		m_hazelcastService.putPolicy(p_info);
	}

	protected void removePolicy(String p_resource) {
		m_hazelcastService.removePolicy(p_resource);
	}

	protected void clearPolicy() {
		m_hazelcastService.clearPolicy();
	}

	protected boolean updatePolicies(Map<String, com.sybase.esp.cluster.impl.CacheInfoPolicy> policies) {
		return m_hazelcastService.updatePolicies(policies);
	}

	protected void initializePolicies(Map<String, com.sybase.esp.cluster.impl.CacheInfoPolicy> policies) {
		m_hazelcastService.initializePolicies(policies);
	}

	protected void uploadKeystore(Map<String, Object> map) {
		m_securityService.reloadKeystore(map);
	}

	protected void publishToTopic(Map<String, Object> map) {
		m_hazelcastService.publishToTopic(map);
	}

	protected Map<String, Object> invalidSessionError() {
		// Shared failure reply for every session check in this class.
		return Utils.rpcFailure(Message._710001);
	}

	protected Map<String, Object> clusterPing(Map<String, Object> map) {

		// Needs no session, so any caller can ask whether the node is running; the flag is
		// reported as the string "true" or "false".
		try {
			m_rpcReadWriteLock.readLock().lock();

			Map<String, Object> ret_map;
			ret_map = new TreeMap<String, Object>();

			if (isRunning()) {
				ret_map.put("node-is-running", "true");
			} else {
				ret_map.put("node-is-running", "false");
			}

			ret_map.put("rpc-status", "success");
			return ret_map;
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> invalidAuthorizationError(Map<String, Object> map) {
		// Missing policy keys pass through as null into the failure message.
		return invalidAuthorizationError((String) map.get("policy-privilege"), (String) map.get("policy-privilege-type"),
				(String) map.get("policy-resource-type"), (String) map.get("policy-resource"));
	}

	protected Map<String, Object> invalidAuthorizationError(String privilege, String privilege_type,
			String resource_type, String resource) {
		return Utils.rpcFailure(Message._710005, privilege, privilege_type, resource_type, resource);
	}

	protected Map<String, Object> clusterLogin(Map<String, Object> map) {
		// Login and logout run without a prior session check; the security service handles
		// credentials and session creation or removal itself.
		try {
			m_rpcReadWriteLock.readLock().lock();

			return m_securityService.rpcClusterLogin(map);
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterLogout(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			return m_securityService.rpcClusterLogout(map);
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterAddApplication(Map<String, Object> map) {
		// Pattern shared by most handlers below: take the read lock, validate the session,
		// delegate, and return the map from any RpcAuthException as the reply. The finally block
		// releases the read lock whether the delegate returns or throws.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterAddApplication(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterRemoveApplication(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			// Like every check in this family, on a non-manager node this costs a proxied round
			// trip through the cache service before any work starts.
			checkSession(map);

			return m_hazelcastService.rpcClusterRemoveApplication(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetApplications(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterGetApplications(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterStartApplication(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterStartApplication(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterStopApplication(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterStopApplication(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterWaitForApplication(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterWaitForApplication(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterAddWorkspace(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterAddWorkspace(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterRemoveWorkspace(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterRemoveWorkspace(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetWorkspaces(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterGetWorkspaces(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetControllers(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterGetControllers(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetManagers(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterGetManagers(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetServiceProviders(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterGetServiceProviders(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetNodes(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterGetNodes(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterResolveKeys(Map<String, Object> map) {
		// Uses the same cache call as managerResolveKeys, but a plain session is enough here,
		// while the manager variant demands a privileged one.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterResolveKeys(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetApplicationTypes(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterGetApplicationTypes(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetServiceTypes(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterGetServiceTypes(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterExecuteService(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterExecuteService(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterDeployRsaPublicKey(Map<String, Object> map) {
		// Key deployment goes to the security service, not the cache service.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_securityService.rpcDeployRsaPublicKey(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetPublicKey(Map<String, Object> map) {
		// No session check, so the public key is available before login.
		try {
			m_rpcReadWriteLock.readLock().lock();

			return m_securityService.rpcGetPublicKey(map);
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterEncrypt(Map<String, Object> map) {
		// The session failure is returned from the inner catch; any other exception from the
		// security call still passes through the finally that releases the lock.
		try {
			m_rpcReadWriteLock.readLock().lock();
			try {
				checkSession(map);
			} catch (RpcAuthException ex) {
				return ex.getRetMap();
			}

			return m_securityService.rpcEncryptText(map);
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterEncryptText(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_securityService.rpcEncryptText(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterCheckRoles(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_securityService.rpcCheckRoles(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected String managerDumpHazelcast() {
		try {
			m_rpcReadWriteLock.readLock().lock();

			return "true";
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> controllerStartApplication(Map<String, Object> map) {
		// Controller operations accept only node sessions: checkNodeSession adds
		// "session-must-be-node" to the request before validating.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkNodeSession(map);

			return m_hazelcastService.rpcControllerStartApplication(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> controllerStopApplication(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkNodeSession(map);

			return m_hazelcastService.rpcControllerStopApplication(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> managerAssociateApplication(Map<String, Object> map) {
		// Associate, register and heartbeat calls accept only application sessions, flagged
		// through checkApplicationSession.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkApplicationSession(map);

			return m_hazelcastService.rpcManagerAssociateApplication(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> managerRegisterApplication(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkApplicationSession(map);

			return m_hazelcastService.rpcManagerRegisterApplication(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> managerHeartbeatApplication(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkApplicationSession(map);

			return m_hazelcastService.rpcManagerHeartbeatApplication(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> managerRegisterSessionUsage(Map<String, Object> map) {
		// Accepts only privileged sessions, which checkPrivilegedSession enforces by adding a flag
		// to the request.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkPrivilegedSession(map);

			return m_hazelcastService.rpcManagerRegisterSessionUsage(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> managerResolveKeys(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkPrivilegedSession(map);

			return m_hazelcastService.rpcClusterResolveKeys(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> managerIsValidSession(Map<String, Object> map) {
		// Server side of checkSession's proxy path. Two sessions are involved: the caller's own,
		// which must be privileged, and the one described by "session-properties", which is the
		// one being judged.
		try {
			m_rpcReadWriteLock.readLock().lock();

			try {
				checkPrivilegedSession(map);
			} catch (RpcAuthException ex) {
				return ex.getRetMap();
			}

			Map<String, Object> ret_map = new TreeMap<String, Object>();
			// Defaults to "false", so an invalid judged session still yields rpc-status "success",
			// with the verdict in session-valid.
			ret_map.put("session-valid", "false");

			Map<String, Object> session_props = (Map) map.get("session-properties");
			if (m_securityService.isValidSession(session_props)) {
				ret_map.put("session-valid", "true");
			}

			ret_map.put("rpc-status", "success");
			return ret_map;
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> managerIsAuthorized(Map<String, Object> map) {
		// Server side of checkAuth's proxy path. is-authorized is evaluated only for a valid
		// session, so replies are false/false, true/false or true/true for session-valid and
		// is-authorized.
		try {
			m_rpcReadWriteLock.readLock().lock();

			try {
				checkPrivilegedSession(map);
			} catch (RpcAuthException ex) {
				return ex.getRetMap();
			}

			Map<String, Object> ret_map = new TreeMap<String, Object>();
			ret_map.put("session-valid", "false");
			ret_map.put("is-authorized", "false");

			Map<String, Object> authz_props = (Map) map.get("authorization-properties");
			if (m_securityService.isValidSession(authz_props)) {
				ret_map.put("session-valid", "true");
				if (m_securityService.isAuthorized(authz_props)) {
					ret_map.put("is-authorized", "true");
				}
			}

			ret_map.put("rpc-status", "success");
			return ret_map;
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> managerDecrypt(Map<String, Object> map) {
		// Decryption requires a privileged session, whereas the encrypt handlers accept any valid
		// session.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkPrivilegedSession(map);

			return m_securityService.rpcDecrypt(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> managerDecryptText(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkPrivilegedSession(map);

			return m_securityService.rpcDecryptText(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> managerUpdateKeys(Map<String, Object> map) {
		// Key updates are accepted only from application sessions.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkApplicationSession(map);

			return m_hazelcastService.rpcManagerUpdateKeys(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> nodePing(Map<String, Object> map) {
		// No session check. When the node is stopped the reply carries only node-is-running
		// "false" and rpc-status; the name and instance fields are added only while running.
		try {
			m_rpcReadWriteLock.readLock().lock();

			Map<String, Object> ret_map = new TreeMap<String, Object>();

			if (isRunning()) {
				ret_map.put("node-is-running", "true");
				ret_map.put("node-name", getNodeName());
				ret_map.put("node-instance", getNodeInstance());
				ret_map.put("cluster-name", getClusterName());
				ret_map.put("cluster-instance", getClusterInstance());
			} else {
				ret_map.put("node-is-running", "false");
			}

			ret_map.put("rpc-status", "success");
			return ret_map;
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> nodeLogin(Map<String, Object> map) {
		// A manager logs in locally. Other nodes wrap the request as a "Node.login" proxy call of
		// type "proxy-type-key-owner"; a failed proxy returns the proxy's own failure map,
		// otherwise the remote reply under "proxy-return" is returned unchanged.
		try {
			m_rpcReadWriteLock.readLock().lock();
			if (isManager()) {
				return m_securityService.rpcClusterLogin(map);
			}
			Map<String, Object> tmp_map = new TreeMap<String, Object>();
			tmp_map.put("proxy-type", "proxy-type-key-owner");
			tmp_map.put("proxy-method", "Node.login");
			tmp_map.put("proxy-properties", map);
			Map<String, Object> ret_map = m_hazelcastService.rpcProxy(tmp_map);
			if (!"success".equals((String) ret_map.get("rpc-status"))) {
				return ret_map;
			}
			return (Map<String, Object>) ret_map.get("proxy-return");

		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> nodeLogout(Map<String, Object> map) {
		// Same local-or-proxied split as nodeLogin, with "Node.logout" as the proxied method.
		try {
			m_rpcReadWriteLock.readLock().lock();
			if (isManager()) {
				return m_securityService.rpcClusterLogout(map);
			}
			Map<String, Object> tmp_map = new TreeMap<String, Object>();
			tmp_map.put("proxy-type", "proxy-type-key-owner");
			tmp_map.put("proxy-method", "Node.logout");
			tmp_map.put("proxy-properties", map);
			Map<String, Object> ret_map = m_hazelcastService.rpcProxy(tmp_map);
			if (!"success".equals((String) ret_map.get("rpc-status"))) {
				return ret_map;
			}
			return (Map<String, Object>) ret_map.get("proxy-return");
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> adminStopNode(Map<String, Object> map) {
		// Requires "stop" authorization on the node resource named after this node. Optional
		// node-name and node-instance values are lowercased and must equal this node's values.
		// Example: "NodeA" matches a node named "nodea", while "other" fails with _710138.
		try {
			m_rpcReadWriteLock.readLock().lock();

			// Thrown outside the inner try, so its failure is caught by the outer catch.
			checkAuthorization((String) map.get("session-id"), "stop", "node", getNodeName(), false);

			Map<String, Object> retMap = new TreeMap<String, Object>();

			try {
				String node_name = Utils.toLowerCase(Utils.getStringValue(map, "node-name", true));
				String node_inst = Utils.toLowerCase(Utils.getStringValue(map, "node-instance", true));

				if (node_name != null && !node_name.equals(getNodeName())) {
					return Utils.rpcFailure(retMap, Message._710138);
				}

				if (node_inst != null && !node_inst.equals(getNodeInstance())) {
					return Utils.rpcFailure(retMap, Message._710139);
				}

				// Writes the name back into the caller's request map when it was omitted.
				if (node_name == null) {
					// If the node name was not specified, set it.
					map.put("node-name", getNodeName());
				}

				// The reply is sent before the node actually stops, because the stop waits for
				// this handler to release its read lock.
				asyncStop();

				retMap.put("rpc-status", "success");
				return (TreeMap) retMap;
			} catch (RpcAuthException ex) {
				return ex.getRetMap();
			} catch (Exception ex) {
				return Utils.rpcFailure(retMap, Message._705005, ex);
			}
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> nodeGetNode(Map<String, Object> map) {
		// Overwrites any node-name in the request with this node's name, narrowing the
		// cluster-wide node query to this node.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			map.put("node-name", getNodeName());

			return m_hazelcastService.rpcClusterGetNodes(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> nodeGetNodes(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterGetNodes(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> nodeGetProperties(Map<String, Object> map) {
		// Requires "view" on the cluster resource type with no resource name. Each entry of
		// "property-list" is trimmed; a null result is skipped, "*" copies every stored property,
		// and any other name is looked up individually. Example: ["os.name", "foo"] returns
		// os.name with its value and foo mapped to null.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkAuthorization((String) map.get("session-id"), "view", "cluster", null, false);

			Map<String, Object> retMap = new TreeMap<String, Object>();

			Object plist_array[] = (Object[]) map.get("property-list");
			// A missing property list is a failure, not an empty result.
			if (plist_array == null) {
				return Utils.rpcFailure(retMap, Message._710125);
			}

			Map<String, String> property_map = new TreeMap<String, String>();

			for (int i = 0; i < plist_array.length; i++) {
				String k = Utils.trim((String) plist_array[i]);
				if (k == null) {
					continue;
				}

				if (k.equals("*")) {
					for (String s : m_propertyService.keySet()) {
						property_map.put(s, m_propertyService.get(s));
					}
				} else {

					property_map.put(k, m_propertyService.get(k));
				}

			}

			// Keys come back sorted, because the result is a TreeMap.
			retMap.put("property-map", property_map);

			retMap.put("rpc-status", "success");

			return retMap;
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> nodeCheckRoles(Map<String, Object> map) {
		// A manager checks the session and roles locally. Other nodes forward as "Node.checkRoles"
		// without a local session check, so the remote node's handler does that validation.
		try {
			m_rpcReadWriteLock.readLock().lock();

			if (isManager()) {
				try {
					checkSession(map);
				} catch (RpcAuthException ex) {
					return ex.getRetMap();
				}

				return m_securityService.rpcCheckRoles(map);
			}
			Map<String, Object> tmp_map = new TreeMap<String, Object>();
			tmp_map.put("proxy-type", "proxy-type-key-owner");
			tmp_map.put("proxy-method", "Node.checkRoles");
			tmp_map.put("proxy-properties", map);
			Map<String, Object> ret_map = m_hazelcastService.rpcProxy(tmp_map);
			if (!"success".equals((String) ret_map.get("rpc-status"))) {
				return ret_map;
			}
			return (Map<String, Object>) ret_map.get("proxy-return");

		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> nodeCheckAuthorization(Map<String, Object> map) {
		// On success the reply holds only rpc-status; any failure arrives through the
		// RpcAuthException map.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkAuth(map);

			Map<String, Object> retMap = new TreeMap<String, Object>();

			retMap.put("rpc-status", "success");

			return retMap;
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	//
	// UTILITY FUNCTIONS
	//

	private void checkApplicationSession(Map<String, Object> map) throws RpcAuthException {
		// These three helpers write their flag into the caller's request map itself, so the flag
		// reaches checkSession and, on a non-manager, travels to the manager inside
		// "session-properties".
		map.put("session-must-be-application", "true");
		checkSession(map);
	}

	private void checkPrivilegedSession(Map<String, Object> map) throws RpcAuthException {
		map.put("session-must-be-privileged", "true");
		checkSession(map);
	}

	private void checkNodeSession(Map<String, Object> map) throws RpcAuthException {
		map.put("session-must-be-node", "true");
		checkSession(map);
	}

	private void checkSession(Map<String, Object> map) throws RpcAuthException {
		// A manager validates locally. Otherwise a "Manager.isValidSession" proxy call is built,
		// with this node's own session id from the cache service as the outer session and the
		// request map as the session to judge. Three failures are distinguished: the proxy call
		// failed, the remote handler failed, or session-valid was not true.
		if (isManager()) {
			if (!m_securityService.isValidSession(map)) {
				throw new RpcAuthException(invalidSessionError());
			}
		} else {
			Map<String, Object> tmp_map = new TreeMap<String, Object>();
			tmp_map.put("proxy-type", "proxy-type-key-owner");
			tmp_map.put("proxy-method", "Manager.isValidSession");
			Map<String, Object> params_map = new TreeMap<String, Object>();
			// This outer session must pass the remote handler's privileged check before the
			// request's own session is judged.
			params_map.put("session-id", m_hazelcastService.getSessionId());
			params_map.put("session-properties", map);
			tmp_map.put("proxy-properties", params_map);
			Map<String, Object> ret_map = m_hazelcastService.rpcProxy(tmp_map);
			if (!"success".equals((String) ret_map.get("rpc-status"))) {
				throw new RpcAuthException(ret_map);
			}
			Map<String, Object> proxy_ret_map = (Map<String, Object>) ret_map.get("proxy-return");
			if (!"success".equals((String) proxy_ret_map.get("rpc-status"))) {
				throw new RpcAuthException(proxy_ret_map);
			}
			if (!Utils.isTrue((String) proxy_ret_map.get("session-valid"))) {
				throw new RpcAuthException(invalidSessionError());
			}
		}
	}

	private void checkAuth(Map<String, Object> map) throws RpcAuthException {
		// Same shape as checkSession, adding authorization: a manager checks validity and then
		// authorization locally, other nodes ask a manager through "Manager.isAuthorized" and read
		// both flags of its reply.
		if (isManager()) {
			if (!m_securityService.isValidSession(map)) {
				throw new RpcAuthException(invalidSessionError());
			}

			if (!m_securityService.isAuthorized(map)) {
				throw new RpcAuthException(invalidAuthorizationError(map));
			}
		} else {
			Map<String, Object> tmp_map = new TreeMap<String, Object>();
			tmp_map.put("proxy-type", "proxy-type-key-owner");
			tmp_map.put("proxy-method", "Manager.isAuthorized");
			Map<String, Object> params_map = new TreeMap<String, Object>();
			params_map.put("session-id", m_hazelcastService.getSessionId());
			params_map.put("authorization-properties", map);
			tmp_map.put("proxy-properties", params_map);
			Map<String, Object> ret_map = m_hazelcastService.rpcProxy(tmp_map);
			if (!"success".equals((String) ret_map.get("rpc-status"))) {
				throw new RpcAuthException(ret_map);
			}
			Map<String, Object> proxy_ret_map = (Map<String, Object>) ret_map.get("proxy-return");
			if (!"success".equals((String) proxy_ret_map.get("rpc-status"))) {
				throw new RpcAuthException(proxy_ret_map);
			}
			if (!Utils.isTrue((String) proxy_ret_map.get("session-valid"))) {
				throw new RpcAuthException(invalidSessionError());
			}
			if (!Utils.isTrue((String) proxy_ret_map.get("is-authorized"))) {
				throw new RpcAuthException(invalidAuthorizationError(map));
			}
		}
	}

	@Override
	public void dumpHz() {
		// Delegates to the cache service's own dump routine.
		m_hazelcastService.dumpCache();
	}

	/* Admin */
	private class PropertyService {

		/**
		 * Sorted map filled once by initialize; nothing in this class writes to it afterwards.
		 */
		Map<String, String> m_properties = new TreeMap<String, String>();

		/**
		 * Collects OS facts and the server build details from system properties, and the cluster
		 * build details from BuildInfo. Because put drops null values, unset system properties
		 * simply do not appear. The result is always true.
		 */
		private boolean initialize() {

			boolean retval = true;

			put("os.name", System.getProperty("os.name"));
			put("os.arch", System.getProperty("os.arch"));
			put("os.version", System.getProperty("os.version"));

			put("esp.cluster.buildinfo.bits", BuildInfo.getBits());
			put("esp.cluster.buildinfo.date", BuildInfo.getDate());
			put("esp.cluster.buildinfo.date.license", BuildInfo.getDateLicense());
			put("esp.cluster.buildinfo.ebf", BuildInfo.getEbf());
			put("esp.cluster.buildinfo.full.version", BuildInfo.getFullVersion());
			put("esp.cluster.buildinfo.id", BuildInfo.getId());
			put("esp.cluster.buildinfo.os", BuildInfo.getOs());
			put("esp.cluster.buildinfo.server.type", BuildInfo.getServerType());
			put("esp.cluster.buildinfo.version", BuildInfo.getVersion());

			put("esp.server.buildinfo.bits", System.getProperty("esp.server.buildinfo.bits"));
			put("esp.server.buildinfo.date", System.getProperty("esp.server.buildinfo.date"));
			put("esp.server.buildinfo.date.license", System.getProperty("esp.server.buildinfo.date.license"));
			put("esp.server.buildinfo.ebf", System.getProperty("esp.server.buildinfo.ebf"));
			put("esp.server.buildinfo.full.version", System.getProperty("esp.server.buildinfo.full.version"));
			put("esp.server.buildinfo.id", System.getProperty("esp.server.buildinfo.id"));
			put("esp.server.buildinfo.os", System.getProperty("esp.server.buildinfo.os"));
			put("esp.server.buildinfo.server.type", System.getProperty("esp.server.buildinfo.server.type"));
			put("esp.server.buildinfo.version", System.getProperty("esp.server.buildinfo.version"));

			return retval;

		}

		/**
		 * A null key or value is ignored and reported as false, so the map never holds nulls.
		 */
		private boolean put(String p_key, String p_value) {
			if (p_key == null || p_value == null) {
				return false;
			}

			m_properties.put(p_key, p_value);
			return true;
		}

		private String get(String p_key) {
			// A null key gives null instead of reaching the TreeMap, which would throw on a null
			// key.
			if (p_key != null) {
				return m_properties.get(p_key);
			}
			return null;
		}

		private Set<String> keySet() {
			// A live view of the backing map, not a snapshot.
			return m_properties.keySet();
		}

	}

	/* PUBLIC SERVICES */

	private class NodeAdminService implements com.sybase.esp.cluster.AdminService {

		/**
		 * One user service and one application service per admin service; the auth service is
		 * reached through the user service.
		 */
		private NodeApplicationService m_apps = new NodeApplicationService();
		private NodeUserService m_user = new NodeUserService();

		@Override
		public AuthService getAuthService() {
			return m_user.m_auth;
		}

		@Override
		public UserService getUserService() {
			return m_user;
		}

		@Override
		public ApplicationService getApplicationService() {
			return m_apps;
		}

		@Override
		public String newAdminSession(String app_name) {

			CacheInfoSession session = new CacheInfoSession();
			session.setAdmin(app_name);
			session.setToken("admin");

			return putSession(session);
		}

		@Override
		public String newPrivilegedSession(String app_name) {

			CacheInfoSession session = new CacheInfoSession();
			session.setPrivileged(app_name);
			session.setToken("privileged");

			return putSession(session);
		}

		@Override
		public String newPrivilegedUserSession(String user_name) {

			CacheInfoSession session = new CacheInfoSession();
			session.setPrivilegedUser(user_name);
			session.setToken("privilegedUser");

			return putSession(session);
		}

		@Override
		public void removeSession(String session_id) {

			CacheInfoSession session = getSession(session_id);
			if (session == null) {
				return;
			}

			switch (session.getType()) {
			case 3:
			case 4:
			case 6:
				// Only remove sessions of the following types
				break;
			default:
				return;
			}

			Node.this.removeSession(session_id, false);

		}

	}

	/**
	 * Both fields are assigned in the instance initialize, before the role check.
	 */
	private NodeAdminService m_adminService;

	private PropertyService m_propertyService;

	@Override
	public com.sybase.esp.cluster.AdminService getAdminService() {
		return m_adminService;
	}

	/* USER SERVICE */

	private class NodeUserService implements UserService {

		/**
		 * Held only in memory in m_users; roles are a HashSet, so adding a role twice has no
		 * effect.
		 */
		private class NodeUser implements User {

			private String m_name;
			private char[] m_password;
			private Set<String> m_roles = new HashSet<String>();

			@Override
			public String getName() {
				return m_name;
			}

			@Override
			public void addRole(String p_role) {
				m_roles.add(p_role);
			}

			@Override
			public boolean hasRole(String p_role) {
				return m_roles.contains(p_role);
			}

		}

		/**
		 * Synchronized sorted map; the explicit synchronized blocks on it make the get-then-put in
		 * addUser atomic.
		 */
		private Map<String, NodeUser> m_users = Collections.synchronizedSortedMap(new TreeMap<String, NodeUser>());

		private class NodeAuthService implements AuthService {

			@Override
			public boolean authenticate(String p_name, char[] p_password) {

				// The name goes through the same Utils.trim as in addUser, so both use the same
				// lookup key.
				String name = Utils.trim(p_name);

				if (name == null) {
					return false;
				}

				NodeUser node_user;

				synchronized (m_users) {
					node_user = m_users.get(name);
				}
				if (node_user == null) {
					return false;
				}

				// Stored passwords are never null because addUser copies the given array, so a
				// null password here always fails.
				if (Arrays.equals(node_user.m_password, p_password)) {
					return true;
				}

				return false;
			}

		}

		private AuthService m_auth = new NodeAuthService();

		@Override
		public User addUser(String name, char[] password) {

			// A name that trims to null, or one already present, yields null and leaves the
			// existing user unchanged. The password array is copied, so later changes to the
			// caller's array do not affect the stored user.
			String trimmed_name = null;
			trimmed_name = Utils.trim(name);
			if (trimmed_name == null) {
				return null;
			}

			synchronized (m_users) {
				NodeUser node_user = m_users.get(trimmed_name);
				if (node_user != null) {
					return null;
				}

				node_user = new NodeUser();
				node_user.m_name = trimmed_name;
				node_user.m_password = Arrays.copyOf(password, password.length);
				m_users.put(trimmed_name, node_user);
				return node_user;
			}
		}

	};

	/* APPLICATION SERVICE */

	private class NodeApplicationService implements ApplicationService {

		@Override
		public ApplicationType getApplicationType(String p_name) {
			// Application types are read from the cache service's shared state.
			return m_hazelcastService.getApplicationType(p_name);
		}

	};

	protected Map<String, Object> clusterAddDataService(Map<String, Object> map) {
		// The data-service handlers follow the same lock, session check and cache delegation
		// pattern as the application handlers.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterAddDataService(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterRemoveDataService(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterRemoveDataService(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetDataServices(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterGetDataServices(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterUpdateDataService(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcClusterUpdateDataService(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> managerGetDataService(Map<String, Object> map) {
		// Reading one data service on the manager side requires a privileged session.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkPrivilegedSession(map);

			return m_hazelcastService.rpcManagerGetDataService(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> nodeExecuteService(Map<String, Object> map) {
		// Uses a node-level execute call, separate from clusterExecuteService's cluster-level one.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_hazelcastService.rpcNodeExecuteService(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGrantPolicy(Map<String, Object> map) {
		// Policy, role and user management need only a valid session at this point; everything
		// after that is decided inside the security service.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_securityService.rpcClusterGrantPolicy(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterRevokePolicy(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_securityService.rpcClusterRevokePolicy(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetPolicies(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_securityService.rpcClusterGetPolicies(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterAddRole(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_securityService.rpcClusterAddRole(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterRemoveRole(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_securityService.rpcClusterRemoveRole(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetRoles(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_securityService.rpcClusterGetRoles(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterGetUsers(Map<String, Object> map) {
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			return m_securityService.rpcClusterGetUsers(map);
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterReadConfig(Map<String, Object> map) {
		// After the session check it also demands Read on the System "config" resource. It works
		// only with a configuration database manager, which exists only on the jdbc path, and
		// returns the deployed version as XML, with a separate failure message for each step.
		// Example: a deployed version of 0 or less yields _710218.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			checkAuthorization((String) map.get("session-id"), Privilege.Read.getText(),
					PrivilegeType.System.getText(), "config", false);

			ConfigDatabaseManager cdm = getConfig().m_configDatabaseManager;
			if (cdm == null) {
				return Utils.rpcFailure(Message._710214);
			}

			long a_version;
			try {
				a_version = cdm.deployedVersion();
				if (a_version <= 0) {
					return Utils.rpcFailure(Message._710218);
				}
			} catch (ConfigException ex) {
				return Utils.rpcFailure(Message._705051, ex);
			}

			Config a_config;
			try {
				a_config = cdm.load(a_version);
			} catch (ConfigException ex) {
				return Utils.rpcFailure(Message._705046, ex, Long.toString(a_version));
			}

			String cluster_config;
			try {
				cluster_config = a_config.toXml();
			} catch (ConfigException ex) {
				return Utils.rpcFailure(Message._705047, ex);
			}

			Map<String, Object> retMap = new TreeMap<String, Object>();
			retMap.put("cluster-config", cluster_config);
			retMap.put("rpc-status", "success");
			return retMap;

		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	protected Map<String, Object> clusterWriteConfig(Map<String, Object> map) {
		// Requires Write on the System "config" resource. The XML is parsed, stored with the
		// session's user and the comment, and the stored version is then deployed.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkSession(map);

			checkAuthorization((String) map.get("session-id"), Privilege.Write.getText(),
					PrivilegeType.System.getText(), "config", false);

			Map<String, Object> retMap = new TreeMap<String, Object>();

			ConfigDatabaseManager cdm = getConfig().m_configDatabaseManager;
			if (cdm == null) {
				return Utils.rpcFailure(retMap, Message._710215);
			}

			String cluster_config = Utils.getStringValue(map, "cluster-config");
			String cluster_config_comment = Utils.getStringValue(map, "cluster-config-comment");

			// The session's user is recorded in the store and deploy calls.
			CacheInfoSession as = getSession(Utils.getStringValue(map, "session-id"));

			Config new_config;

			try {
				new_config = Config.fromXml(cluster_config);
			} catch (ConfigException ex) {
				return Utils.rpcFailure(retMap, Message._705048, ex);
			}

			long stored_version;

			try {
				stored_version = cdm.store(new_config, as.getUser(), cluster_config_comment);
			} catch (ConfigException ex) {
				return Utils.rpcFailure(retMap, Message._705049, ex);
			}

			// A negative stored version is treated as a failure even though no exception was
			// thrown.
			if (stored_version < 0) {
				return Utils.rpcFailure(retMap, Message._710216);
			}

			// Added before deployment, so the map passed to rpcFailure on a deploy failure already
			// holds this version. Example: a stored version 7 whose deploy returns false reports
			// _710217 with "7".
			retMap.put("cluster-config-stored-version", Long.toString(stored_version));

			try {

				boolean a_status = cdm.deploy(stored_version, as.getUser(), cluster_config_comment);

				if (a_status == false) {
					return Utils.rpcFailure(retMap, Message._710217, Long.toString(stored_version));
				}
			} catch (ConfigException ex) {
				return Utils.rpcFailure(retMap, Message._705050, ex, Long.toString(stored_version));
			}

			// After a successful deploy the stored, current and deployed versions are the same
			// number.
			retMap.put("cluster-config-version", Long.toString(stored_version));
			retMap.put("cluster-config-deployed-version", Long.toString(stored_version));

			retMap.put("rpc-status", "success");
			return retMap;

		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}

	}

	protected Map<String, Object> clusterCheckAuthorization(Map<String, Object> map) {
		// Same behaviour as nodeCheckAuthorization: rpc-status alone on success.
		try {
			m_rpcReadWriteLock.readLock().lock();

			checkAuth(map);

			Map<String, Object> retMap = new TreeMap<String, Object>();

			retMap.put("rpc-status", "success");

			return retMap;
		} catch (RpcAuthException ex) {
			return ex.getRetMap();
		} finally {
			m_rpcReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Uses the resource type also as the privilege type. Example: ("stop", "node", name) checks
	 * privilege type "node" on resource type "node".
	 */
	protected void checkAuthorization(String session_id, String op, String r_type, String r_name, boolean success)
			throws RpcAuthException {
		checkAuthorization(session_id, op, r_type, r_type, r_name, success);
	}

	/**
	 * A manager checks the session and then authorization, passing the success flag on. Other
	 * nodes build a policy-* request with policy-audit as a lowercase "true" or "false" and run it
	 * through checkAuth, which proxies it to a manager as Manager.isAuthorized.
	 */
	protected void checkAuthorization(String session_id, String op, String p_type, String r_type, String r_name,
			boolean success) throws RpcAuthException {

		if (isManager()) {
			if (!m_securityService.isValidSession(session_id)) {
				throw new RpcAuthException(invalidSessionError());
			}

			if (!m_securityService.isAuthorized(session_id, op, r_type, r_name, success)) {
				throw new RpcAuthException(invalidAuthorizationError(op, p_type, r_type, r_name));
			}
		} else {
			Map<String, Object> tmp_map = new TreeMap<String, Object>();
			tmp_map.put("session-id", session_id);
			tmp_map.put("policy-privilege", op);
			tmp_map.put("policy-privilege-type", p_type);
			tmp_map.put("policy-resource", r_name);
			tmp_map.put("policy-resource-type", r_type);
			tmp_map.put("policy-audit", Boolean.toString(success).toLowerCase());

			checkAuth(tmp_map);
		}
	}
};
