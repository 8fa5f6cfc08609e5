package com.sybase.esp.cluster.impl;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.CacheInfoApplication.Instance;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;

public class CacheService {

    private static Logger LOGGER = Logger.getLogger(CacheService.class);

    protected HazelcastInstance m_instance;

    protected Id m_id;

    protected ControllerHeartbeatPump m_controllerHeartbeatPump;

    protected Random m_random;

    // Unregisters this node's information from the cluster maps
    protected void unregisterNode () {
        // A manager does not run the heartbeat pump. The join waits at most 10 ms, and any failure
        // while stopping the pump is ignored so that unregistering still goes ahead.
        if (!isManager()) {
            try {
                if (m_controllerHeartbeatPump != null) {
                    m_controllerHeartbeatPump.interrupt();
                    m_controllerHeartbeatPump.join(10L);
                }
            } catch(Exception e) {
                // Welp, did our best without an exception
            }
        }
        if (m_instance == null) {
            return;
        }
        cleanupNode(m_id);
        if (isManager()) {
            m_instance.getMap("ManagerMembersById").remove(m_id);
            IMap<Member,Id> map = m_instance.getMap("Members");
            Member member = m_instance.getCluster().getLocalMember();
            // The Members entry is locked around the remove, which keeps it in step with
            // cleanupNode, since that method checks and removes the same key under the same lock.
            map.lock(member);
            map.remove(member);
            map.unlock(member);
        }
        if (isController()) {
            unregisterApplicationTypes();
            m_instance.getMap("ControllersById").remove(m_id);
            Id id2 = (Id)m_instance.getMap("ControllerIdsByName").get(getNodeName());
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
        m_instance.getMap("NodesById").remove(m_id);
    }

    // Cleans up the data associated with a node when it's registration
    // expired
    protected void cleanupNode (Id id) {
        if (id == null) {
            return;
        }
        if (m_instance == null) {
            return;
        }
        CacheInfoNode node = (CacheInfoNode)m_instance.getMap("NodesById").get(id);
        if (node == null) {
            return;
        }
        removeSession(node.getSessionId(),true);
        if (node.getManager()) {
            Id id2;
            Member member = (Member)m_instance.getMap("ManagerMembersById").get(id);
            if (member != null) {
                IMap<Member,Id> map = m_instance.getMap("Members");
                // The lock makes the check of the owning id and the removal one step. A Members
                // entry that now belongs to a new registration of the same member is left in
                // place.
                map.lock(member);
                id2 = (Id)map.get(member);
                if (id2 != null && id2.equals(id)) {
                    map.remove(member);
                }
                map.unlock(member);
            }
            m_instance.getMap("ManagerMembersById").remove(id);
        }
        if (node.getController()) {
            unregisterApplicationTypes(id);
            m_instance.getMap("ControllersById").remove(id);
            Id id2 = (Id)m_instance.getMap("ControllerIdsByName").get(node.getName());
            if (id2!= null && id2.equals(id)) {
                m_instance.getMap("ControllerIdsByName").remove(node.getName());
            }
        }
        m_instance.getMap("NodesById").remove(id);
        Id id2 = (Id)m_instance.getMap("NodeIdsByName").get(node.getName());
        if (id2!= null && id2.equals(id)) {
            m_instance.getMap("NodeIdsByName").remove(node.getName());
        }
    }

    // Cleans up the data for a node when it's registration expires based
    // on it's local cluster member
    protected void cleanupMember (Member member) {
        // The id looked up may be null, and cleanupNode then returns without doing anything.
        cleanupNode((Id)m_instance.getMap("Members").get(member));
    }

    // Returns the member of the cluster that is the owner of the given key
    protected Member getKeyOwner (Object key) {
        return m_instance.getPartitionService().getPartition(key).getOwner();
    }

    // Dumps all of the hazelcast maps for this node to the given
    // writer. Each line in the text is prefixed with the owner which
    // allows you to collect the hazelcast contents between multiple
    // nodes and sort them.
    protected void dumpHazelcast(PrintWriter writer) {
        writer.println();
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
        Iterator<Map.Entry<String,Id>> it6b = m_instance.<String,Id>getMultiMap("ControllerIdsByApplicationType").entrySet().iterator();
        writer.println("Dumping Hazelcast MultiMap ControllerIdsByApplicationType");
        while (it6b.hasNext()) {
            Map.Entry<String,Id> entry = it6b.next();
            writer.println("Owner= " + getKeyOwner(entry.getKey()) + " AppType=" + entry.getKey() + " ControllerId=" + entry.getValue());
        }
        writer.println();
        Set<Map.Entry<String,CacheInfoWorkspace>> workspacesSet = m_instance.<String,CacheInfoWorkspace>getMap("WorkspacesByNames").entrySet();
        Iterator<Map.Entry<String,CacheInfoWorkspace>> it7 = workspacesSet.iterator();
        writer.println("Dumping Hazelcast Map WorkspacesByNames");
        while (it7.hasNext()) {
            Map.Entry<String,CacheInfoWorkspace> entry = it7.next();
            writer.println("Owner= " + getKeyOwner(entry.getKey()) + " Name=" + entry.getKey() + " Id=" + entry.getValue());
        }
        writer.println();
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

    private CacheInfoKeyMap getKeyMap(Id id) {
        if (id != null) {
            return (CacheInfoKeyMap)m_instance.getMap("KeyMapsById").get(id);
        } else {
            return null;
        }
    }

    private boolean putKeyMap(Id id, CacheInfoKeyMap keyMap) {
        if (id != null) {
            m_instance.getMap("KeyMapsById").put(id,keyMap);
            return true;
        } else {
            return false;
        }
    }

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
        // Both parts are trimmed, so " ws " and "app " give the key "ws.app". Callers check for
        // null and blank values before calling this.
        return workspace.trim() + "." + name.trim();
    }

    /**
     * Forms "<workspace>.<name>.<index>", for example "ws.app.2".
     */
    private String getApplicationName(String workspace, String name, int index) {
        return workspace.trim() + "." + name.trim() + "." + index;
    }

    private CacheInfoApplication getApplication(String workspace, String name) {
        if (workspace == null || workspace.trim().isEmpty() || name == null || name.trim().isEmpty()) {
            return null;
        }
        String appKey = getApplicationKey(workspace,name);
        return (CacheInfoApplication)m_instance.getMap("ApplicationsByWorkspaceAndName").get(appKey);
    }

    private boolean putApplication(
        CacheInfoApplication application) {
        if (application.getWorkspace() == null ||
            application.getWorkspace().trim().isEmpty() ||
            application.getName() == null ||
            application.getName().trim().isEmpty()) {
            return false;
        }
        String appKey = getApplicationKey(application.getWorkspace(),application.getName());
        m_instance.getMap("ApplicationsByWorkspaceAndName").put(appKey, application);
        return true;
    }

    /**
     * Locks are always taken with the workspace first and the application second. Any other code
     * that holds both locks must take them in the same order.
     */
    private void lockApplication(String workspace, String name) {
        if (workspace == null || workspace.trim().isEmpty() || name == null || name.trim().isEmpty()) {
            return;
        }
        // The workspace lock is taken before the application lock.
        lockWorkspace(workspace);
        String appKey = getApplicationKey(workspace,name);
        m_instance.getMap("ApplicationsByWorkspaceAndName").lock(appKey);
    }

    private void unlockApplication(String workspace, String name) {
        if (workspace == null || workspace.trim().isEmpty() || name == null || name.trim().isEmpty()) {
            return;
        }
        String appKey = getApplicationKey(workspace,name);
        m_instance.getMap("ApplicationsByWorkspaceAndName").unlock(appKey);
        // The workspace lock is released after the application lock.
        unlockWorkspace(workspace);
    }

    protected CacheInfoApplicationInstanceId getApplicationInstance(Id id) {
        if (id != null) {
            return (CacheInfoApplicationInstanceId)m_instance.getMap("ApplicationsById").get(id);
        } else {
            return null;
        }
    }

    private boolean putApplicationInstance(
        Id id, CacheInfoApplicationInstanceId appId) {
        if (id != null) {
            m_instance.getMap("ApplicationsById").put(id, appId);
            return true;
        } else {
            return false;
        }
    }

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
        // Unlike the other lookups, a null name is not checked here and throws a
        // NullPointerException.
        String serviceKey = name.trim();
        return (CacheInfoService)m_instance.getMap("ServicesByName").get(serviceKey);
    }

    private boolean putService(CacheInfoService service) {
        String serviceKey = service.getName().trim();
        m_instance.getMap("ServicesByName").put(serviceKey, service);
        return true;
    }

    private void lockService(String name) {
        // A name that is null or blank takes no lock. unlockService skips the same names, so a
        // lock and its unlock stay paired.
        if (Utils.trim(name) == null) {
            return;
        }
        String serviceKey = name.trim();
        m_instance.getMap("ServicesByName").lock(serviceKey);
    }

    private void unlockService(String name) {
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        String serverKey = name.trim();
        m_instance.getMap("ServicesByName").unlock(serverKey);
    }

    private CacheInfoWorkspace addWorkspace(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        CacheInfoWorkspace workspace = new CacheInfoWorkspace();
        workspace.setName(name.trim());
        // putIfAbsent makes concurrent adds agree on one workspace. The result is the instance
        // already stored if there was one, otherwise the new one.
        CacheInfoWorkspace result = (CacheInfoWorkspace)m_instance.getMap("WorkspacesByNames").putIfAbsent(workspace.getName(),workspace);
        if (result != null) {
            return result;
        } else {
            return workspace;
        }
    }

    private CacheInfoWorkspace getWorkspace(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        return (CacheInfoWorkspace)m_instance.getMap("WorkspacesByNames").get(name.trim());
    }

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

    private CacheInfoController getController(Id id) {
        if (id != null) {
            return (CacheInfoController)m_instance.getMap("ControllersById").get(id);
        } else {
            return null;
        }
    }

    private CacheInfoController getController(String name) {
        return getController(getControllerId(name));
    }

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
        return allocateController(instance,false);
    }

    /**
     * Chooses a controller in strict order: first the controller of a strong affinity (2, 1, 1);
     * then the controller of a running instance under a weak affinity (1, 1, 1); then a random
     * pick from the lists below. When testFailover is set, the instance's current controller is
     * only returned again if it answers nodePing. Returns null for a null instance or when no
     * candidate is left.
     */
    protected Id allocateController(Instance instance, boolean testFailover) {
        List<Instance.Affinity> result = null;
        Id other = null;
        if (instance == null) {
            Message._700080.debug(LOGGER);
            return null;
        }
        if (testFailover) {
            other = getControllerId(instance.getController());
        }
        result = instance.getAffinities(2, 1, 1);
        Iterator<Instance.Affinity> it;
        if (result != null) {
            it = result.iterator();
            if (it.hasNext()) {
                // Only the first strong affinity is used. If it names the current controller and
                // that controller does not answer a ping, the method returns null at once and
                // never falls back to the other rules.
                Id id = getControllerId(((Instance.Affinity)it.next()).getSubject());
                if (id != null && id.equals(other) && !nodePing(id)) {
                    return null;
                } else {
                    return id;
                }
            }
        }
        result = instance.getAffinities(1, 1, 1);
        if (result != null) {
            for (Instance.Affinity affinity : result) {
                Instance otherInstance = instance.getApplication().getInstance(affinity.getSubjectIndex());
                if (otherInstance != null) {
                    String otherStatus = otherInstance.getCurrentStatus();
                    // An instance counts as running when its status starts with "start". A null
                    // status is skipped.
                    if (otherStatus != null && otherStatus.startsWith("start")) {
                        Id id = getControllerId(otherInstance.getController());
                        // A weak affinity to the current controller is used only if that
                        // controller answers a ping. Otherwise the next affinity is tried.
                        if (id != null && (!id.equals(other) || nodePing(id))) {
                            return id;
                        }
                    }
                }
            }
        }
        // The candidates are the members of the set "ApplicationsType.<type>", copied into a
        // LinkedList so that anti-affinities can remove entries. Removing an id that is null or
        // not in the list leaves the list as it was.
        Object[] ids = m_instance.getSet("ApplicationsType."+instance.getApplication().getType()).toArray();
        if (ids == null) {
            return null;
        }
        List<Id> availIds = new LinkedList<Id>();
        for (Object object : ids) {
            availIds.add((Id)object);
        }
        // Strong non-affinities, we take out any strong anti-affinity from
        // the available list.
        result = instance.getAffinities(2, 1, 2);
        if (result != null) {
            for (Instance.Affinity affinity : result) {
                availIds.remove(getControllerId(affinity.getSubject()));
            }
        }
        // Weak non-affinities, we take out the controller of the other
        // instance from the available list if that instance is running.
        result = instance.getAffinities(1, 1, 2);
        if (result != null) {
            for (Instance.Affinity affinity : result) {
                Instance otherInstance = instance.getApplication().getInstance(affinity.getSubjectIndex());
                if (otherInstance != null) {
                    String otherStatus = otherInstance.getCurrentStatus();
                    if (otherStatus != null && otherStatus.startsWith("start")) {
                        availIds.remove(getControllerId(otherInstance.getController()));
                    }
                }
            }
        }

        // Sort the controllers named by the remaining affinities into a
        // positive, a negative and a both list by the charge of each affinity.
        List<Id> weightedPositive = new LinkedList<Id>();
        List<Id> weightedNegative = new LinkedList<Id>();
        List<Id> weightedBoth = new LinkedList<Id>();
        // Each controller named here is taken out of availIds, so it can only be reached through
        // the weighted lists. A charge of 1 sends it to the positive list and any other charge to
        // the negative list. A controller named with both charges ends up in the both list exactly
        // once. For example, charges +1, -1, +1 on controller C leave C only in weightedBoth.
        result = instance.getAffinities(0, 3, 0);
        if (result != null) {
            for (Instance.Affinity affinity : result) {
                Id id = null;
                // An affinity of type 1 names another instance of the same application by index.
                // It counts only while that instance is running. Any other type names a controller
                // directly.
                if (affinity.getType() == 1) {
                    Instance otherInstance = instance.getApplication().getInstance(affinity.getSubjectIndex());
                    if (otherInstance == null) {
                        continue;
                    }
                    String otherStatus = otherInstance.getCurrentStatus();
                    if (otherStatus == null || !otherStatus.startsWith("start")) {
                        continue;
                    }
                    id = getControllerId(otherInstance.getController());
                } else {
                    id = getControllerId(affinity.getSubject());
                }
                if (id == null) {
                    continue;
                }
                // Ok, we remove this controller from any pool it might be in.
                availIds.remove(id);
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
            Id id = weightedPositive.get(m_random.nextInt(weightedPositive.size()));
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
        // Reached when every list is empty, for example when all candidates were excluded by
        // anti-affinities.
        return null;
    }

    //  Chooses a controller without respect to affinities, just to spread
    //  the load.
    protected Id chooseController(Instance instance, Id other) {
        Object[] ids = m_instance.getSet("ApplicationsType."+instance.getApplication().getType()).toArray();
        if (ids == null) {
            return null;
        }
        // An empty type set gives null.
        if (ids.length > 0) {
            int index = m_random.nextInt(ids.length);
            Id id = (Id)ids[index];
            if (other == null) {
                return id;
            }
            if (id.equals(other)) {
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
     * Pings a node over XML-RPC and blocks until the asynchronous reply arrives. It returns true
     * only for a reply whose "rpc-status" is "success". Pinging this node's own id succeeds
     * without any call. An unknown node, a missing client, a send failure, an interrupt, or an
     * error reply all return false.
     */
    protected boolean nodePing(Id id) {
        // If we're pinging ourself, then return true (success)
        if (m_id.equals(id)) {
            return true;
        }
        CacheInfoNode node = getNode(id);
        if (node == null) {
            return false;
        }
        XmlRpcClient client = getNodeClient(node.getAddress());
        if (client == null) {
            return false;
        }
        HashMap<String, Object> request = new HashMap<String, Object>();
        Vector<Object> params = new Vector<Object>();
        params.add(request);
        RpcAsyncReturn returnObj = new RpcAsyncReturn();
        try {
            client.executeAsync("Node.ping", params, returnObj);
        } catch(XmlRpcException e) {
            Message._700081.info(LOGGER,e,node.getName());
            return false;
        }
        try {
            returnObj.waitForResult();
        } catch(InterruptedException e) {
            return false;
        }
        if (returnObj.hasError() == true) {
            return false;
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> response = (Map<String, Object>)returnObj.getResult();
            // The reply is expected to carry an "rpc-status" string. The cast assumes it is a
            // String.
            if (!((String)response.get("rpc-status")).equals("success")) {
                return false;
            }
        }
        return true;
    }

    // Returns the CacheInfoServiceProvider associated with the given id.
    private CacheInfoServiceProvider getServiceProvider(Id id) {
        if (id != null) {
            return (CacheInfoServiceProvider)m_instance.getMap("ServiceProvidersById").get(id);
        } else {
            return null;
        }
    }

    // Returns the CacheInfoServiceProvider associated with the given node
    // name.
    private CacheInfoServiceProvider getServiceProvider(String name) {
        return getServiceProvider(getServiceProviderId(name));
    }

    // Returns the id for the CacheInfoServiceProvider associated with the
    // given name.
    private Id getServiceProviderId(String name) {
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
        Id id;
        Set<Id> ids = (Set<Id>)m_instance.getSet("ServiceType."+serviceName);
        if (ids == null || ids.size() == 0) {
            return null;
        }
        if (serviceBindName != null) {
            id = getNodeId(serviceBindName);
            if (id == null) {
                if (serviceBindStrength != null &&
                    serviceBindStrength.equalsIgnoreCase(
                        "strong")) {
                    return null;
                }
            } else {
                if (ids.contains(id)) {
                    return id;
                }
                if (serviceBindStrength != null &&
                    serviceBindStrength.equalsIgnoreCase(
                    "strong")) {
                    return null;
                }
            }
        }
        // This node is preferred over a random pick even when it equals other.
        if (ids.contains(m_id)) {
            return m_id;
        }
        Id[] array = ids.toArray(new Id[0]);
        if (array.length > 0) {
            int index = m_random.nextInt(array.length);
            id = array[index];
            if (other == null) {
                return id;
            }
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
}
