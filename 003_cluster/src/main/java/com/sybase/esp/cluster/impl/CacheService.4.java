package com.sybase.esp.cluster.impl;
import com.hazelcast.core.HazelcastInstance;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.policy.Privilege;
import com.sybase.esp.cluster.policy.PrivilegeType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;

public class CacheService {
	protected   HazelcastInstance                                                m_instance;
	
	// Convenience methods...

	protected Id getNodeId(String name)
	{
		return (Id) m_instance.getMap("NodeIdsByName").get(name);
	}

	protected CacheInfoNode getNode(String name)
	{
		Id                              id;
		CacheInfoNode			node;

		id = getNodeId(name);
		if (id == null) {
			return null;
		}
		node = (CacheInfoNode) m_instance.getMap("NodesById").get(id);
		return node;
	}

	protected CacheInfoNode getNode(Id id)
	{
		CacheInfoNode			node;

		node = (CacheInfoNode) m_instance.getMap("NodesById").get(id);
		return node;
	}

	// Helper functions for application and workspace RPCs.

	protected boolean addApplicationInstanceProperties(CacheInfoApplication application, Map<String, Object> request, Map<String, Object> response)
	{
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
		if (instance == null) {
			Utils.rpcFailure(response, Message._710051);
			return false;
		}

		// If a list of affinities is provided use it, otherwise if a controller name
		// is provided use it to create a simple affinity.

		controllerName = Utils.toLowerCase(Utils.trim((String) request.get("controller-name")));

		affinityList = (Object[]) request.get("affinity-list");
		if (affinityList != null) {
			for (Object obj : affinityList) {
				affinity = (Map) obj;
				// Any rejected affinity in the list fails the whole request; the list takes
				// precedence over a controller name.
				if (!instance.addAffinity(affinity)) {
					Utils.rpcFailure(response, Message._710052);
					return false;
				}
			}
		} else if (controllerName != null) {
			affinity = new HashMap<String, Object>();

			affinity.put("affinity-type", "service-provider");
			affinity.put("affinity-subject", controllerName);

			mustExist = (String) request.get("controller-must-exist");
			// Only the exact string "true" enables the requirement, and it forces a strong
			// affinity whatever strength was asked for.
			if (mustExist != null && mustExist.equals("true")) {
				// Overrides affinity-strength provided by user
				affinity.put("affinity-subject-must-exist", "true");
				affinity.put("affinity-strength", "strong");
			} else {
				affinityStrength = (String) request.get("controller-affinity-strength");
				if (affinityStrength != null && affinityStrength.equals("strong")) {
					affinity.put("affinity-strength", "strong");
				} else {
					affinity.put("affinity-strength", "weak");
				}
			}

			// The result is ignored here because the simple affinity is built from fixed fields;
			// validateAffinities checks the whole application later.
			instance.addAffinity(affinity);
		}

		// If a failover-failures-per-interval is provided the property failover-enabled
		// is implied.  The failover-failures-interval property is optional (default is no interval).

		failoverEnabled = false;

		failoverFailuresInt = Utils.getIntegerValue(request, "failover-failures-interval");
		failoverFailuresPerInterval = Utils.getIntegerValue(request, "failover-failures-per-interval");
		failoverFailuresLong = null;
		if (failoverFailuresPerInterval != null) {
			// A per-interval count below 1 is rejected, so an enabled failover always has a limit
			// of at least 1.
			if (failoverFailuresPerInterval.intValue() < 1) {
				Utils.rpcFailure(response, Message._710053);
				return false;
			}
			// The interval is only read when a per-interval count is given; an interval on its own
			// is ignored and failover stays disabled.
			if (failoverFailuresInt != null) {
				if (failoverFailuresInt.intValue() < 1) {
					Utils.rpcFailure(response, Message._710054);
					return  false;
				}
				// The interval arrives in seconds and is stored in milliseconds, e.g. 30 becomes
				// 30000; the multiplication is done in long so large values do not overflow int.
				failoverFailuresLong = Long.valueOf(((long) failoverFailuresInt.intValue()) * 1000L);
			}
			failoverEnabled = true;
		}

		// A new instance always starts out stopped, both requested and current, with an empty
		// failure history.
		instance.setRequestedStatus("stopped");
		instance.setCurrentStatus("stopped");
		instance.setFailoverEnabled(failoverEnabled);
		instance.setFailuresInterval(failoverFailuresLong);
		instance.setFailuresPerInterval(failoverFailuresPerInterval);
		instance.setFailures(null);

		return true;
	}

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

		sessionId = (String) request.get("session-id");

		response = new TreeMap<String, Object>();
		response.put("workspace-added", "false");

		applicationName = Utils.toLowerCase(Utils.trim((String) request.get("application-name")));

		if (!Utils.isValidName(applicationName)) {
			return Utils.rpcFailure(response, Message._710055);
		}

		applicationType = Utils.toLowerCase(Utils.trim((String) request.get("application-type")));

		if (!Utils.isValidName(applicationType)) {
			return Utils.rpcFailure(response, Message._710056);
		}

		workspaceName = Utils.toLowerCase(Utils.trim((String) request.get("workspace-name")));

		if (!Utils.isValidName(workspaceName)) {
			return Utils.rpcFailure(response, Message._710057);
		}

		//  Check authorization before any locks.
        checkAuthorization(sessionId, "add", "application", workspaceName + "/" + applicationName);

		// Instances of application.

		application = new CacheInfoApplication();
		application.setName(applicationName);
		application.setWorkspace(workspaceName);
		application.setType(applicationType);

		instances = (Object[]) request.get("application-instance-list");

		if (instances != null) {
			// Each entry of the instance list is treated as its own request map for the
			// per-instance properties; without a list the top-level request describes the single
			// instance.
			for (int i = 0; i < instances.length; i++) {
				instance = (Map) instances[i];
				if (!addApplicationInstanceProperties(application, instance, response)) {
					return response;
				}
			}
		} else {
			if (!addApplicationInstanceProperties(application, request, response)) {
				return response;
			}
		}

		// Validate the affinities and that every 'controller-must-exist' service provider exists.

		if (!application.validateAffinities()) {
			return Utils.rpcFailure(response, Message._710058);
		}

		// Service providers named with controller-must-exist are checked before the workspace is
		// locked, so this lookup does not hold the lock.
		if (application.m_controllerMustExist != null) {
			for (String name : application.m_controllerMustExist) {
				if (getServiceProvider(name) == null) {
					return Utils.rpcFailure(response, Message._710059);
				}
			}
		}

		// Lock and create or add to the workspace.  The workspace lock
		// is released in the finally clause, also when an exception is thrown.

		lockWorkspace(workspaceName);

		try {
			workspaceInfo = getWorkspace(workspaceName);
			if (workspaceInfo == null) {
				mustExist = (String)request.get("workspace-must-exist");
				if (mustExist != null && mustExist.equals("true")) {
					return Utils.rpcFailure(response, Message._710060);
				}
                // Creating a missing workspace needs its own privilege, checked only when the
                // workspace does not yet exist.
                checkAuthorization(sessionId, "add", "workspace", workspaceName);
				workspaceInfo = addWorkspace(workspaceName);
				response.put("workspace-added", "true");
			}

			// Also catches addWorkspace returning null, for instance when it could not create the
			// workspace.
			if (workspaceInfo == null) {
				return Utils.rpcFailure(response, Message._710061);
			}

			// Create the application; fail if it already exists.

			if (getApplication(workspaceName, applicationName) != null) {
				return Utils.rpcFailure(response, Message._710062);
			}

			// Repeats the type set before locking; it has no effect on the stored value.
			application.setType(applicationType);

			runtimeValue = request.get("application-runtime");
			if (runtimeValue != null) {
				runtime = new CacheInfoApplicationRuntime();

				runtime.setRuntime(runtimeValue);

				runtimeId = generateObjectId();
				application.setRuntimeId(runtimeId);

				m_instance.getMap("ApplicationRuntimes").put(runtimeId, runtime);
			}

			id = getApplicationKey(application.getWorkspace(), application.getName());
			// putIfAbsent keeps an application added concurrently by another node rather than
			// overwriting it; a non-null result means this request lost the race.
			replacedInfo = (CacheInfoApplication) m_instance.getMap("ApplicationsByWorkspaceAndName").putIfAbsent(id, application);
			// The name is added to the workspace set even when putIfAbsent lost; the name then
			// belongs to the existing application, so the set stays consistent.
			m_instance.getSet("ApplicationNamesByWorkspace." + application.getWorkspace()).add(application.getName());

			// Fail if another application was put in under the same key since the
			// getApplication call above.

			if (replacedInfo != null) {
				if (application.getRuntimeId() != null) {
					// The runtime stored above under this request's fresh id is orphaned once the
					// add fails, so it is removed before reporting the conflict.
					m_instance.getMap("ApplicationRuntimes").remove(application.getRuntimeId());
				}
				return Utils.rpcFailure(response, Message._710063);
			}
		} catch (Exception e) {
			return Utils.rpcFailure(response, Message._705006, e, workspaceName + "." + applicationName);
		} finally {
			// Only the unlock belongs here; anything that may throw could leave the workspace locked.

			unlockWorkspace(workspaceName);
		}

		response.put("rpc-status", "success");
		return response;
	}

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

		sessionId = (String) request.get("session-id");
		response = new TreeMap<String, Object>();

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

		// The workspace lock is taken before the application lock, the same order used when
		// adding, so the two calls cannot hold the locks in opposite orders.
		try {
			lockApplication(workspaceName, applicationName);

			try {
				// Only remove application if all instances of the application
				// are in the stopped state.

				application = getApplication(workspaceName, applicationName);
				if (application == null) {
					return Utils.rpcFailure(response, Message._710066);
				}
				for (int i = 0; i < application.getInstanceCount(); i++) {
					instance = application.getInstance(i);
					// Any instance not in a stopped state blocks removal; the message chosen
					// depends only on whether the application has several instances.
					if (!instance.getCurrentStatus().startsWith("stopped")) {
						if (application.getInstanceCount() > 1) {
							return Utils.rpcFailure(response, Message._710067);
						}
						return Utils.rpcFailure(response, Message._710068);
					}
				}

				applicationKey = getApplicationKey(workspaceName, applicationName);
				m_instance.getMap("ApplicationsByWorkspaceAndName").remove(applicationKey);
				// The workspace set is cleaned only after the map entry is removed; a reader in
				// between may see the name with no application, which the list call skips.
				m_instance.getSet("ApplicationNamesByWorkspace." + application.getWorkspace()).remove(applicationName);

				runtimeId = application.getRuntimeId();
				if (runtimeId != null) {
					m_instance.getMap("ApplicationRuntimes").remove(runtimeId);
				}
			} finally {
				unlockApplication(workspaceName, applicationName);
			}
		} finally {
			unlockWorkspace(workspaceName);
		}

		response.put("rpc-status", "success");
		return response;
	}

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

		sessionId = (String) request.get("session-id");
		response = new TreeMap<String, Object>();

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

		applications = new LinkedList<CacheInfoApplication>();

		// Chooses the narrowest lookup: one application by key, all workspaces scanned, or one
		// workspace's name set.
		if (workspaceName != null && applicationName != null) {
			CacheInfoApplication app = getApplication(workspaceName, applicationName);
			if (app != null) {
				applications.add(app);
			}
		} else {
			if (workspaceName == null) {
				// Workspace names are the keys of the workspace map; the raw cast only changes the
				// element type seen by the loop.
				for (String wsName : (Set<String>) (Set) m_instance.getMap("WorkspacesByNames").keySet()) {
					if (applicationName != null) {
						CacheInfoApplication app = getApplication(wsName, applicationName);
						if (app != null) {
							applications.add(app);
						}
					} else {
						@SuppressWarnings("unchecked")
						Set<String> appNames = m_instance.getSet("ApplicationNamesByWorkspace." + wsName);
						for (String appName : appNames) {
							CacheInfoApplication app = getApplication(wsName, appName);
							// Names may outlive their application entry, so missing applications
							// are skipped rather than failing the call.
							if (app != null) {
								applications.add(app);
							}
						}
					}
				}
			} else {
				@SuppressWarnings("unchecked")
				Set<String> appNames = m_instance.getSet("ApplicationNamesByWorkspace." + workspaceName);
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

		for (CacheInfoApplication app : applications) {
			if (applicationType != null && !applicationType.equals(app.getType())) {
				continue;
			}

			instanceCount = app.getInstanceCount();

			applicationMap = null;
			instances = null;

			for (int i = 0; i < instanceCount; i++) {
				instance = app.getInstance(i);

				if (controllerName != null && !controllerName.equals(instance.getController())) {
					continue;
				}

				// An application map is built only once an instance passes the controller filter,
				// so applications with no matching instance are left out entirely.
				if (applicationMap == null) {
					applicationMap = new TreeMap<String, Object>();

					applicationMap.put("application-name", app.getName());
					applicationMap.put("workspace-name", app.getWorkspace());
					applicationMap.put("application-type", app.getType());
					// The count reported is the application's full instance count, even when the
					// controller filter leaves out some instances.
					applicationMap.put("application-instance-count", instanceCount);

					if (instanceCount > 1) {
						instances = new ArrayList<Map>();
					}
				}

				// A single-instance application reports its instance fields directly in the
				// application map; with several instances each gets its own map in a list.
				instanceMap = applicationMap;
				if (instanceCount > 1) {
					instanceMap = new HashMap<String, Object>();
				}

				if (instance.getId() != null) {
					instanceMap.put("application-id", instance.getId().toString());
				}
				instanceMap.put("application-instance-name", "" + instance.getName());
				instanceMap.put("application-instance-index", Integer.valueOf(i));
				instanceMap.put("controller-name", "" + instance.getController());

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
					instanceMap.put("affinity-list", affinityMaps.toArray());
				}
				instanceMap.put("current-status", instance.getCurrentStatus());
				instanceMap.put("requested-status", instance.getRequestedStatus());
				if (instance.getFailoverEnabled()) {
					instanceMap.put("failover-enabled", "true");
					if (instance.getFailuresInterval() != null) {
						// Converts the stored millisecond interval back to seconds for the reply,
						// e.g. 30000 becomes "30", the inverse of the conversion done when the
						// instance is added.
						instanceMap.put("failover-failures-interval", Long.valueOf(instance.getFailuresInterval().longValue() / 1000L).toString());
					}
					if (instance.getFailuresPerInterval() != null) {
						instanceMap.put("failover-failures-per-interval", instance.getFailuresPerInterval().toString());
					}
				} else {
					instanceMap.put("failover-enabled", "false");
				}

				if (instances != null) {
					instances.add(instanceMap);
				}
			}

			if (applicationMap != null) {
				if (instances != null) {
					applicationMap.put("application-instance-list", instances.toArray());
				}

                // Applications the session may not view are dropped silently instead of failing
                // the whole call.
                if (isAuthorized(sessionId, Privilege.View.getText(), PrivilegeType.Application.getText(),
                		app.getWorkspace() + "/" + app.getName())) {
                	// Keyed by workspace and name in a TreeMap so the returned list is sorted and
                	// free of duplicates.
                	applicationList.put(getApplicationKey(app.getWorkspace(), app.getName()), applicationMap);
                }
			}
		}

		response.put("rpc-status", "success");
		response.put("application-list", applicationList.values().toArray());
		return response;
	}

	protected Map<String, Object> rpcClusterStartApplication(Map<String, Object> request) throws RpcAuthException
	{
		return rpcClusterStartApplication(request, false);
	}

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
        	checkAuthorization(sessionId, "start", "application", workspaceName + "/" + applicationName);
        }

		recovery = false;

		recoveryValue = Utils.trim((String) request.get("application-recovery"));
		if (recoveryValue != null && recoveryValue.equals("true")) {
			recovery = true;
		}

		errors = new LinkedList<Object>();

		// Only the application is locked for a start; the workspace lock is not taken.
		lockApplication(workspaceName, applicationName);
		try {
			application = getApplication(workspaceName, applicationName);
			if (application == null) {
				return Utils.rpcFailure(response, Message._710075);
			}
			instanceIndex = Utils.getIntegerValue(request, "application-instance-index");
			if (instanceIndex != null) {
				// A supplied index is used without range checking here; a null instance from
				// getInstance is reported by startApplicationInstance.
				errors.add(startApplicationInstance(application.getInstance(instanceIndex.intValue()), failover, recovery));
			} else {
				for (int i = 0; i < application.getInstanceCount(); i++) {
					errors.add(startApplicationInstance(application.getInstance(i), failover, recovery));
				}
			}
			// The application is written back while still locked so status and controller changes
			// made for each instance are stored together.
			putApplication(application);
		} finally {
			unlockApplication(workspaceName, applicationName);
		}

		// Decode asynchronous returns obtained during the loop above.

		for (int i = 0; i < errors.size(); i++) {
			if (errors.get(i) instanceof RpcAsyncReturn) {
				errorResponse = new HashMap<String, Object>();

				asyncReturn = (RpcAsyncReturn) errors.get(i);

				try {
					asyncReturn.waitForResult();
				} catch (InterruptedException e) {
					Utils.rpcFailure(errorResponse, Message._705007, e, getApplicationName(workspaceName, applicationName, i));
					errors.set(i, errorResponse);
					continue;
				}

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
				// A controller reply that is not success is returned as is, so its own error
				// details reach the caller.
				if (!((String) result.get("rpc-status")).equals("success")) {
					errors.set(i, result);
					continue;
				}

				errorResponse.put("rpc-status", "success");
				errors.set(i, errorResponse);
			}
		}

		// Map application instance + error array to:
		//   <rpc-list>...</rpc-list>

		if (errors.size() > 1) {
			response.put("rpc-status", "rpc-list");
			response.put("rpc-list", errors.toArray());
		} else if (errors.size() > 0) {
			response.putAll((Map<String, Object>) errors.get(0));
		}

		return response;
	}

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

		response = new TreeMap<String, Object>();

		// Cluster time, not local time, is used so failure timestamps compare consistently across
		// nodes.
		clusterTime = m_instance.getCluster().getClusterTime();

		// Fail fast unless instance found and in the appropriate state.

		if (instance == null) {
			return Utils.rpcFailure(response, Message._710076);
		}
		// The guard reads as (!recovery && !failover) || requested status is not "stopped"; a
		// plain start always checks the current status, while a failover or recovery only proceeds
		// when the instance was not requested to be stopped.
		if (!recovery && !failover || !instance.getRequestedStatus().equals("stopped")) {
			if (!instance.getCurrentStatus().startsWith("stopped")) {
				// For failover or recovery an instance that is already running or starting counts
				// as success, so a repeated failover does not report an error.
				if (recovery || failover) {
					response.put("rpc-status", "success");
					return response;
				}
				return Utils.rpcFailure(response, Message._710077);
			}
		} else {
			// A failover or recovery of an instance requested to be stopped does not start it.

			response.put("rpc-status", "success");
			return response;
		}

		// If failing over perform check if number of failures within interval has been exceeded.
		// If so the restart is denied but as a rpc-status:success.

		if (failover) {
			// Check if failover will be considered.

			if (!instance.getFailoverEnabled()) {
				response.put("rpc-status", "success");
				return response;
			}

			// Remove failures more than failure-interval in the past if
			// failure-interval is not null.

			if (instance.getFailures() != null) {
				if (instance.getFailuresInterval() != null) {
					// Only runs when an interval is set; without one, failures never age out and
					// the per-interval limit acts as a lifetime limit.
					while (true) {
						Long instant = (Long) instance.getFailures().peekFirst();
						if (instant == null) break;
						// Failures are kept oldest first in cluster time; entries at least one
						// interval old are dropped from the front. With a 60000 ms interval and
						// cluster time 100000, a failure at 30000 is removed and one at 50000
						// stays.
						if (clusterTime - instant.longValue() < instance.getFailuresInterval().longValue()) {
							break;
						}
						instance.getFailures().removeFirst();
					}
				}

				// Reject failover attempt if the failure count exceeds the number of failures per interval.

				if (instance.getFailures().size() > instance.getFailuresPerInterval().intValue()) {
					response.put("rpc-status", "success");
					return response;
				}
			}
		}

		// Allocate a controller and create an instance id and associated request id.

		controllerId = allocateController(instance, failover);
		if (controllerId == null) {
			return Utils.rpcFailure(response, Message._710078);
		}
		controller = getController(controllerId);
		if (controller == null) {
			return Utils.rpcFailure(response, Message._710079);
		}

		node = getNode(controllerId);
		if (node == null) {
			return Utils.rpcFailure(response, Message._710080);
		}

		// Update both the application instance and application instance id objects.

		instanceId = generateObjectId();
		// Each start gets a fresh instance id; the request, session and heartbeat all refer to
		// this new id.
		instance.setId(instanceId);
		instance.setRequestedStatus("started-running");
		instance.setCurrentStatus("starting");
		// A normal start clears the failure history, so only consecutive failovers count toward
		// the limit.
		if (!failover) {
			// Don't track failover interval failure history for non-failover requests.

			instance.setFailures(null);
		}

		instanceRecord = new CacheInfoApplicationInstanceId();
		instanceRecord.setName(instance.getApplication().getName());
		instanceRecord.setWorkspace(instance.getApplication().getWorkspace());
		instanceRecord.setIndex(instance.getIndex());
		instanceRecord.setRequestedStatus("started-running");
		instanceRecord.setCurrentStatus("starting");
		instanceRecord.setController(node.getName());

		// Get client to controller.

		client = getNodeClient(node.getAddress());
		if (client == null) {
			return Utils.rpcFailure(response, Message._710081);
		}

		requestId = generateRequestId();

		// Create the Controller.startApplication request.

		requestMap = new HashMap<String, Object>();

		requestMap.put("session-id", getSessionId());
		requestMap.put("application-name", instance.getApplication().getName());
		requestMap.put("workspace-name", instance.getApplication().getWorkspace());
		requestMap.put("application-id", instanceId);
		requestMap.put("request-id", requestId);
		requestMap.put("instance-index", instance.getIndex());

		runtimeId = instance.getApplication().getRuntimeId();
		if (runtimeId != null) {
			// The runtime entry is expected to exist while the application holds its id; a missing
			// entry would fail here with a null pointer.
			requestMap.put("application-runtime", ((CacheInfoApplicationRuntime) m_instance.getMap("ApplicationRuntimes").get(runtimeId)).getRuntime());
		}

		session = new CacheInfoSession();
		session.setApplication(instance.getApplication().getWorkspace(), instance.getApplication().getName(), instanceId);
		session.setToken(controller.getName());
		requestMap.put("application-session-id", putSession(session));
		instanceRecord.setSessionId(session.getId());

		// The instance record must be in the cache before the heartbeat pump and the controller
		// call, which refer to it by id.
		putApplicationInstance(instanceId, instanceRecord);

		// Start the heartbeat pump for the new instance (15000 ms) as soon as the cache is updated.

		pumpApplicationHeartbeat(instanceId, 15000, false);

		// Make the asynchronous call to the controller.

		instance.setController(controller.getName());

		vector = new Vector<Object>();
		vector.add(requestMap);

		asyncReturn = new RpcAsyncReturn();
		try {
			// The call returns at once; the result is collected through asyncReturn after the
			// application lock is released. On a send failure the instance is already marked
			// starting in the cache.
			client.executeAsync("Controller.startApplication", vector, asyncReturn);
		} catch (XmlRpcException e) {
			return Utils.rpcFailure(response, Message._705009, e, getApplicationName(instanceRecord.getWorkspace(),
					instanceRecord.getName(), instanceRecord.getIndex()));
		}

		return asyncReturn;
	}
}
