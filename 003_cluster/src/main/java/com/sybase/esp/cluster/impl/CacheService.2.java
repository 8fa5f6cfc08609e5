package com.sybase.esp.cluster.impl;

import com.hazelcast.client.ClientConfig;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.core.AtomicNumber;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.core.MembershipEvent;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.system.nio.charset.StandardCharsets;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

@SuppressWarnings("deprecation")
public class CacheService
{

	private static Logger LOGGER = Logger.getLogger(CacheService.class);

	protected Node								m_node;
	protected HazelcastInstance					m_instance;
	protected CacheExtendedConfig				m_config;
	protected ClientConfig						m_clientConfig;
	protected Id								m_id;

	protected Map<String, XmlRpcClient>			m_nodeClients;
	protected Map<String, ApplicationTypeWrapper>	m_applicationTypes;
	protected Map<String, ServiceTypeWrapper>	m_serviceTypes;
	protected Map<Id, ProcessMonitor>			m_monitors;

	protected ControllerHeartbeatPump					m_controllerHeartbeatPump;
	protected ControllerHeartbeatMonitor				m_nodeHeartbeatMonitor;
	protected ApplicationHeartbeatMonitor			m_applicationHeartbeatMonitor;
	protected SessionHeartbeatMonitor			m_sessionHeartbeatMonitor;

	protected CacheMapStore						m_mapStore;
	protected ApplicationFailoverMapMonitor		m_applicationFailoverMapMonitor;
	protected ApplicationFailoverQueueMonitor	m_applicationFailoverQueueMonitor;
	protected CommandDistributionTopic			m_commandDistributionTopic;
	protected ApplicationHeartbeatPump			m_childApplicationHeartbeatPump;
	protected WebSocketApplicationHeartbeatPump	m_webSocketApplicationHeartbeatPump;

	protected String							m_nodeInstance;
	protected String							m_clusterInstance;

	private String								m_nodeSessionId;
	private ConcurrentMap<String,CacheInfoSession>	m_sessionCache = new ConcurrentHashMap<>();
	private MembershipListener					m_membershipListener;

	private class MembershipListener implements com.hazelcast.core.MembershipListener
	{

		@Override
		public void memberAdded(final MembershipEvent event)
		{
			Message._700101.info(LOGGER, event.getMember().toString());
		}

		@Override
		public void memberRemoved(final MembershipEvent event)
		{
			Message._700102.info(LOGGER, event.getMember().toString());

			// Only the local member that owns the partition of the removed member does
			// the cleanup, so it is done only once.
			if (isManager())
			{
				// Every manager receives the same event, and the removed member's partition has
				// exactly one owner, so only the manager owning it runs cleanupMember.
				if (m_instance.getPartitionService().getPartition(event.getMember()).getOwner().localMember())
				{
					Message._700103.info(LOGGER, event.getMember().toString());
					cleanupMember(event.getMember());
				}
			}
		}
	}

	protected XmlRpcClient getNodeClient(final String address)
	{
		XmlRpcClient client = null;

		synchronized (m_nodeClients)
		{
			client = m_nodeClients.get(address);
			if (client == null)
			{
				URL url = null;
				try
				{
					url = new URL(address + "/xmlrpc");
				}
				catch (final MalformedURLException exception)
				{
					return null;
				}

				final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
				config.setServerURL(url);
				config.setEnabledForExtensions(true);
				config.setConnectionTimeout(60 * 1000);
				config.setReplyTimeout(60 * 1000);

				client = new XmlRpcClient();
				client.setConfig(config);

				m_nodeClients.put(address, client);
			}
		}

		return client;
	}

	protected void start()
	{
		AtomicNumber number;
		long prevTimeout;
		long actualTimeout;
		CacheExtendedConfig config;

		Message._700076.info(LOGGER);

		m_nodeInstance = UUID.randomUUID().toString();

		if (m_node.isManager())
		{
			config = (CacheExtendedConfig)m_config;
			m_instance = Hazelcast.newHazelcastInstance(config);

			// putIfAbsent lets only the first manager set the cluster id, and every later node
			// reads that one value.
			m_instance.getMap("ClusterProperties").putIfAbsent("ClusterId", UUID.randomUUID().toString());
			m_clusterInstance = (String)m_instance.getMap("ClusterProperties").get("ClusterId");

			if (m_node.getConfig().m_hazelcastConfig.m_persistenceEnabled)
			{
				// Synchronize on PersistenceRecoveryLock and only do the recovery once
				// if it hasn't been done already using PersistenceRecoveryFlag.
				final ILock recoveryLock = m_instance.getLock("PersistenceRecoveryLock");

				// The lock together with the flag makes the map store recovery run once for the
				// whole cluster, even when several managers start at the same moment; the flag is
				// set only after start returns, so a throwing recovery leaves it at 0 for the next
				// manager.
				recoveryLock.lock();
				try
				{
					number = m_instance.getAtomicNumber("PersistenceRecoveryFlag");
					if (number.get() == 0)
					{
						m_mapStore.start(m_instance);

						number.set(1);
					}
				}
				finally
				{
					recoveryLock.unlock();
				}
			}

			m_commandDistributionTopic = new CommandDistributionTopic();
			m_commandDistributionTopic.initialize();
			m_applicationFailoverQueueMonitor = new ApplicationFailoverQueueMonitor();
			m_applicationFailoverQueueMonitor.start();
			m_applicationFailoverMapMonitor = new ApplicationFailoverMapMonitor();
			m_applicationFailoverMapMonitor.start();

			// This will allow the manager to clean up after a member has been removed.
			m_membershipListener = new MembershipListener();
			// The listener is added after the monitors have started, so a removal seen here can
			// rely on them being present.
			m_instance.getCluster().addMembershipListener(m_membershipListener);

			m_nodeHeartbeatMonitor = new ControllerHeartbeatMonitor();
			m_nodeHeartbeatMonitor.initialize();
			m_nodeHeartbeatMonitor.start();

			// Use a shared value to make sure all managers use the same timeout.
			prevTimeout = 0;
			actualTimeout = 0;
			final ILock timeoutLock = m_instance.getLock("ApplicationHeartbeatTimeoutLock");
			timeoutLock.lock();
			try
			{
				// The first manager to take the lock sets the shared timeout from its own config,
				// and later managers adopt that value. A configured timeout of 0 looks the same as
				// unset and is stored as 0.
				number = m_instance.getAtomicNumber("ApplicationHeartbeatTimeout");
				if (number.get() == 0)
					number.set(m_node.getConfig().m_managerConfig.m_applicationHeartbeatTimeout);

				actualTimeout = number.get();
			}
			finally
			{
				timeoutLock.unlock();
			}

			// A manager whose configured timeout differs from the shared value logs a warning and
			// still uses the shared value.
			if (actualTimeout != m_node.getConfig().m_managerConfig.m_applicationHeartbeatTimeout)
			{
				Message._700207.warn(
					LOGGER,
					Long.toString(m_node.getConfig().m_managerConfig.m_applicationHeartbeatTimeout),
					Long.toString(actualTimeout));
			}

			m_applicationHeartbeatMonitor = new ApplicationHeartbeatMonitor();
			m_applicationHeartbeatMonitor.m_max = actualTimeout;
			m_applicationHeartbeatMonitor.initialize();
			m_applicationHeartbeatMonitor.start();

			m_sessionHeartbeatMonitor = new SessionHeartbeatMonitor();
			m_sessionHeartbeatMonitor.initialize();
			m_sessionHeartbeatMonitor.start();

			m_webSocketApplicationHeartbeatPump = new WebSocketApplicationHeartbeatPump();
			m_webSocketApplicationHeartbeatPump.initialize();
			m_webSocketApplicationHeartbeatPump.start();
		}
		else
		{
			m_instance = HazelcastClient.newHazelcastClient(m_clientConfig);
			// Clients never create the cluster id, so this is null until a manager has started.
			m_clusterInstance = (String)m_instance.getMap("ClusterProperties").get("ClusterId");

			m_applicationFailoverQueueMonitor = null;
			m_applicationFailoverMapMonitor = null;
			m_nodeHeartbeatMonitor = null;
			m_applicationHeartbeatMonitor = null;
			m_sessionHeartbeatMonitor = null;

			m_commandDistributionTopic = new CommandDistributionTopic();
			m_commandDistributionTopic.initialize();
		}

		if (m_node.isController())
		{
		}

		Message._700077.info(LOGGER);
	}

	@SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
	protected void stop()
	{
		Iterator<Id> iterator;

		Message._700078.info(LOGGER);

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

		if (m_monitors != null)
		{
			// The monitor map is locked while it is walked, so no monitor can be added or removed
			// during the stop loop.
			synchronized (m_monitors)
			{
				iterator = m_monitors.keySet().iterator();
				while (iterator.hasNext())
					m_monitors.get(iterator.next()).stop();
			}
		}

		// The Hazelcast instance is shut down last, since the pumps and monitors stopped above may
		// still use it.
		m_instance.getLifecycleService().shutdown();

		Message._700079.info(LOGGER);
	}

	/**
	 * Hashes a clear text session id with the salt stored for its salt id.
	 * Returns null if the id is malformed or its salt is unknown.
	 */
	private String hashSessionId(final String sessionId)
	{
		if (sessionId == null)
			return null;

		// Tokenize sessionId.
		final String[] strings = sessionId.split("_", 3);
		// A limit of 3 keeps any further underscores inside the third token, so only ids with at
		// least two underscores pass; "1_abc" yields two tokens and is rejected here.
		if (strings.length != 3)
			return null;

		// The first token is the version.
		// The second token is the salt id.
		final String version = strings[0]; // Session id version number.
		final String saltId = strings[1]; // Salt id.

		// The salt lookup is keyed by the second token, so a session id only hashes while its salt
		// entry still exists; removeSession deletes that entry, after which every lookup of the
		// same clear text id returns null.
		final String salt = (String)m_instance.getMap("SaltBySaltId").get(saltId);
		if (salt == null)
			return null;

		// The stored key keeps the version and salt id in clear and replaces only the third part
		// with a salted SHA-256, so removeSession can still split a hashed key and recover the
		// salt id from its second token.
		return version + "_" + saltId + "_" + Utils.getBase64SHA256(
				salt.getBytes(StandardCharsets.UTF_8),
				sessionId.getBytes(StandardCharsets.UTF_8));
	}

	protected String getSessionId()
	{
		return m_nodeSessionId;
	}

	// This can only be given a clear text session id.
	protected CacheInfoSession getSession(final String sessionId)
	{
		return getSession(sessionId, false);
	}

	protected CacheInfoSession getSession(String sessionId, final boolean cacheId)
	{
		if (!cacheId)
			sessionId = hashSessionId(sessionId);

		if (sessionId == null)
			return null;

		CacheInfoSession session = null;

		// The local cache is checked first and is filled only on a hit, so a session missing from
		// the cluster map is never cached; entries leave it only through the purge message.
		session = m_sessionCache.get(sessionId);
		if (session == null)
			session = (CacheInfoSession)m_instance.getMap("SessionBySessionId").get(sessionId);

		if (session != null)
		{
			m_sessionCache.putIfAbsent(sessionId, session);
			// Every successful lookup refreshes the session heartbeat, which keeps a session alive
			// while it is in use.
			pumpSessionHeartbeat(session.getId(), 0, false);
		}

		return session;
	}

	// Returned string is always a clear text session id.
	protected String putSession(final CacheInfoSession session)
	{
		String saltId;
		String salt;
		String sessionId;

		do
		{
			salt = UUID.randomUUID().toString();
			saltId = UUID.randomUUID().toString();
			sessionId = session.setId(saltId, salt, UUID.randomUUID().toString());
		} while ((m_instance.getMap("SessionBySessionId").putIfAbsent(session.getId(), session) != null) ||
				(m_instance.getMap("SaltBySaltId").putIfAbsent(saltId, salt) != null));

		pumpSessionHeartbeat(session.getId(), 0, false);

		return sessionId;
	}

	// Accepts either clear text session id or a cache id.
	// Returns the session object that was removed or null if the session was not found in
	// the cache.
	protected CacheInfoSession removeSession(String sessionId, final boolean cacheId)
	{
		CacheInfoSession session = null;

		if (!cacheId)
			sessionId = hashSessionId(sessionId);

		if ((sessionId != null) && !sessionId.isEmpty())
		{
			final Map<String,Object> message = new HashMap<>();

			// Tokenize sessionId.
			final String[] strings = sessionId.split("_", 3);

			// The second token is the salt id.
			final String saltId = strings[1]; // Salt id.

			session = (CacheInfoSession)m_instance.getMap("SessionBySessionId").remove(sessionId);
			m_instance.getMap("ActiveSessions").remove(sessionId);
			m_instance.getMap("SaltBySaltId").remove(saltId);

			// The other nodes get a purge message so they can drop their local copies of this
			// session, which the removals above do not touch.
			message.put("manager-command", "purge-session");
			message.put("session-id", sessionId);
			publishToTopic(message);
		}

		return session;
	}

	protected void registerSession(final String sessionId, final Id id, final String ticket)
	{
		final String cacheId = hashSessionId(sessionId);
		if (cacheId == null)
			return;

		CacheInfoApplicationIdSessions tickets = null;
		CacheInfoActiveSession tickets2 = null;
		IMap<Id, CacheInfoApplicationIdSessions> sessionsMap;
		IMap<String, CacheInfoActiveSession> sessionsMap2;

		pumpSessionHeartbeat(cacheId, 0, false);

		sessionsMap = m_instance.getMap("ActiveSessionIdsByApplicationId");
		// The key lock makes the read, change and write of this entry atomic across the cluster;
		// without it two nodes adding tickets at once could overwrite each other.
		sessionsMap.lock(id);
		try
		{
			tickets = sessionsMap.get(id);
			if (tickets == null)
				tickets = new CacheInfoApplicationIdSessions();
			tickets.add(cacheId, ticket);

			sessionsMap.put(id, tickets);
		}
		finally
		{
			sessionsMap.unlock(id);
		}

		sessionsMap2 = m_instance.getMap("ActiveSessions");
		sessionsMap2.lock(cacheId);
		try
		{
			tickets2 = sessionsMap2.get(cacheId);
			if (tickets2 == null)
				tickets2 = new CacheInfoActiveSession();
			tickets2.add(id, ticket);

			sessionsMap2.put(cacheId, tickets2);
		}
		finally
		{
			sessionsMap2.unlock(cacheId);
		}
	}

	protected void unregisterSession(final String sessionId, final Id id, final String ticket)
	{
		final String cacheId = hashSessionId(sessionId);
		if (cacheId == null)
			return;

		CacheInfoApplicationIdSessions tickets = null;
		CacheInfoActiveSession tickets2 = null;
		IMap<String, CacheInfoActiveSession> sessionsMap2;
		IMap<Id, CacheInfoApplicationIdSessions> sessionsMap;

		pumpSessionHeartbeat(cacheId, 0, false);

		// Entries are removed in the reverse order of registerSession, and the active session
		// entry is deleted once its usage count reaches 0.
		sessionsMap2 = m_instance.getMap("ActiveSessions");
		sessionsMap2.lock(cacheId);
		try
		{
			tickets2 = sessionsMap2.get(cacheId);
			if (tickets2 == null)
				return;
			tickets2.remove(id, ticket);
			if (tickets2.getUsageCount() > 0)
				sessionsMap2.put(cacheId, tickets2);
			else
				sessionsMap2.remove(cacheId);
		}
		finally
		{
			sessionsMap2.unlock(cacheId);
		}

		sessionsMap = m_instance.getMap("ActiveSessionIdsByApplicationId");
		sessionsMap.lock(id);
		try
		{
			tickets = sessionsMap.get(id);
			// An early return here still runs the unlock in the finally block.
			if (tickets == null)
				return;
			tickets.remove(cacheId, ticket);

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

		sessionsMap = m_instance.getMap("ActiveSessionIdsByApplicationId");
		sessionsMap.lock(id);
		try
		{
			tickets = sessionsMap.get(id);
			if (tickets == null)
				return;

			final Set<String> sessions = tickets.getSessions();
			if (sessions != null)
			{
				sessionsMap2 = m_instance.getMap("ActiveSessions");

				for (final String session : sessions)
				{
					try
					{
						// The application id lock is held while each session key is locked, which
						// is always the opposite order from unregisterSession.
						sessionsMap2.lock(session);
						// The lock succeeds even if the key doesn't exist, so the
						// session tickets can be null here.
						tickets2 = sessionsMap2.get(session);
						if (tickets2 != null)
						{
							pumpSessionHeartbeat(session, 0, false);

							final Set<String> tickets3 = tickets.getTickets(session);
							if (tickets3 != null)
							{
								for (final String ticket : tickets3)
									tickets2.remove(id, ticket);
							}
							sessionsMap2.put(session, tickets2);
						}
					}
					finally
					{
						sessionsMap2.unlock(session);
					}
				}
			}

			// The application entry is removed even if some of its sessions had already expired.
			sessionsMap.remove(id);
		}
		finally
		{
			sessionsMap.unlock(id);
		}
	}

	protected CacheInfoPolicy getPolicy(final String id)
	{
		return (CacheInfoPolicy)m_instance.getMap("PolicyByPolicyId").get(id);
	}

	protected void putPolicy(final CacheInfoPolicy policy)
	{
		m_instance.getMap("PolicyByPolicyId").putIfAbsent(policy.getId(), policy);
	}

	protected void removePolicy(final String id)
	{
		m_instance.getMap("PolicyByPolicyId").remove(id);
	}

	protected void clearPolicy()
	{
		m_instance.getMap("PolicyByPolicyId").clear();
	}

	protected boolean updatePolicies(final Map<String, CacheInfoPolicy> policies)
	{
		boolean success = false;
		Iterator<Map.Entry<String, CacheInfoPolicy>> iterator;
		Map.Entry<String, CacheInfoPolicy> entry;
		IMap<String, CacheInfoPolicy> cache;

		// Null or empty input returns false and leaves the cached policies unchanged.
		if ((policies != null) && (policies.size() > 0))
		{
			cache = m_instance.getMap("PolicyByPolicyId");
			// Waits at most 15 seconds for the map lock and returns false on timeout; the clear
			// and refill then run under the lock, so readers on other nodes never see a
			// half-filled set.
			if (cache.lockMap(15, TimeUnit.SECONDS))
			{
				try
				{
					cache.clear();

					iterator = policies.entrySet().iterator();
					while (iterator.hasNext())
					{
						entry = iterator.next();
						cache.put(entry.getKey(), entry.getValue());
					}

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

	protected void initializePolicies(final Map<String, CacheInfoPolicy> policies)
	{
		AtomicNumber number;

		final ILock lock = m_instance.getLock("PolicyInitializationLock");
		lock.lock();
		try
		{
			number = m_instance.getAtomicNumber("PolicyInitializationFlag");
			if (number.get() == 0)
			{
				// The flag is set only if the update succeeded, so a lock timeout lets a later
				// call try again.
				if (updatePolicies(policies))
					number.set(1);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	protected String generateSessionId(final String origin)
	{
		// getBytes uses the platform default charset here, so the result can differ between nodes
		// whose default charsets differ.
		return UUID.randomUUID() + Utils.getBase64MD5(origin.getBytes());
	}

	protected Id generateObjectId()
	{
		final long id = m_instance.getIdGenerator("ObjectId").newId();
		final long time = m_instance.getCluster().getClusterTime();

		// The id pairs a cluster-unique counter with the cluster time, so ids stay distinct across
		// nodes.
		return new Id(id, time);
	}

	protected Id generateRequestId()
	{
		final long id = m_instance.getIdGenerator("RequestId").newId();
		final long time = m_instance.getCluster().getClusterTime();

		return new Id(id, time);
	}

	protected void registerServiceTypes()
	{
		Iterator<String>		iterator;
		CacheInfoService		service;
		String					key;

		if (m_serviceTypes != null)
		{
			iterator = m_serviceTypes.keySet().iterator();
			while (iterator.hasNext())
			{
				key = iterator.next();

				m_instance.getMap("ServiceTypesByName").put(key, key);
				m_instance.getSet("ServiceType." + key).add(m_id);

				service = new CacheInfoService();
				service.setName(key);
				service.setServiceClass(m_serviceTypes.get(key).m_serviceType.getClass().getName());
				putService(service);

			}
		}
	}

	protected void registerApplicationTypes()
	{
		Iterator<String> iterator;
		String key;

		if ((m_applicationTypes != null) && (m_applicationTypes.size() > 0))
		{
			iterator = m_applicationTypes.keySet().iterator();
			while (iterator.hasNext())
			{
				key = iterator.next();
				m_instance.getMap("ApplicationsTypesByName").put(key, key);
				m_instance.getSet("ApplicationsType." + key).add(m_id);
			}
		}
	}

	protected void unregisterApplicationTypes()
	{
		unregisterApplicationTypes(m_id);
	}

	protected void unregisterApplicationTypes(final Id id)
	{
		if (id != null)
		{
			// The raw cast is needed because getMap returns an untyped map; the keys are the type
			// names stored by registerApplicationTypes.
			for (final String typeName : (Set<String>)(Set)m_instance.getMap("ApplicationsTypesByName").keySet())
				m_instance.getSet("ApplicationsType." + typeName).remove(id);
		}
	}

	protected void unRegisterServiceTypes()
	{
		unRegisterServiceTypes(m_id);
	}

	protected void unRegisterServiceTypes(final Id id)
	{
		if (id != null)
		{
			for (final String typeName : (Set<String>)(Set)m_instance.getMap("ServiceTypesByName").keySet())
				m_instance.getSet("ServiceType." + typeName).remove(id);
		}
	}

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

		// The id is generated before any registration, because the session, node record and
		// heartbeat pump all use it.
		m_id = generateObjectId();

		session = new CacheInfoSession();
		session.setNode(getNodeName(), m_id);
		session.setToken(getNodeName());
		m_nodeSessionId = putSession(session);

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

		m_instance.getMap("NodesById").put(m_id, node);

		// The node record is written before the name check, so a duplicate name throws only after
		// this node's entry and session are already stored.
		if (m_instance.getMap("NodeIdsByName").putIfAbsent(getNodeName(), m_id) != null)
			throw new Exception("The node name [" + getNodeName() + "] already exists");

		if (isManager())
		{
			membersById = m_instance.getMap("Members");
			managerMembers = m_instance.getMap("ManagerMembersById");
			member = m_instance.getCluster().getLocalMember();

			// The lock keeps this put from overlapping a removal made by membership cleanup on
			// another manager.
			membersById.lock(member);
			membersById.put(member, m_id);
			membersById.unlock(member);

			managerMembers.put(m_id, member);
		}
		else
		{
			m_controllerHeartbeatPump = new ControllerHeartbeatPump();
			m_controllerHeartbeatPump.m_id = m_id;
			m_controllerHeartbeatPump.initialize();
			m_controllerHeartbeatPump.start();
		}

		if (isController())
		{
			controller = new CacheInfoController();
			controller.setName(getNodeName());
			controller.setStatus("started");
			controller.setLoad(0);
			m_instance.getMap("ControllersById").put(m_id, controller);

			if (m_instance.getMap("ControllerIdsByName").putIfAbsent(getNodeName(), m_id) != null)
				throw new Exception("The controller name [" + getNodeName() + "] already exists");

			registerApplicationTypes();
		}

		if (isServiceProvider())
		{
			provider = new CacheInfoServiceProvider();
			provider.setName(getNodeName());
			registerServiceTypes();
		}
	}

	// Pumps the controller heartbeat of this node.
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

		@Override
		public void start()
		{
			// Pump the heartbeat once before the thread starts.
			pumpControllerHeartbeat(m_id, 0, false);
			super.start();
		}

	}

	// Only run on the manager.
	private class ControllerHeartbeatMonitor extends HeartbeatMonitor<Id>
	{

		private IMap<Id,Long> m_heartbeatMap;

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
		public void handleHeartbeatExpiration(final Id id)
		{
			Message._700107.info(LOGGER, id.toString());

			cleanupNode(id);

			// The heartbeat is evicted after cleanup, so an expired id is handled once and not
			// again on the next check.
			m_heartbeatMap.evict(id);
		}
	}
}
