package com.sybase.esp.cluster.impl;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ISet;
import com.hazelcast.core.Member;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.policy.Privilege;
import com.sybase.esp.cluster.policy.PrivilegeType;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Cluster RPC handlers that read and update shared Hazelcast maps and sets. Each handler returns a
 * result map that always carries "rpc-status" ("success", "rpc-list", "timeout" or a failure set
 * by Utils.rpcFailure), and mutating handlers hold the matching cluster lock while they read,
 * change and write back cache entries.
 */
public class CacheService {

    /**
     * The Hazelcast instance used by this implementation.
     */
    protected HazelcastInstance m_instance;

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

        // The credential is read before validation but only checked after both names are known,
        // because the authorization target is "workspace/application".
        String credential = (String) arg.get("session-id");
        Map<String, Object> ret = new TreeMap<String, Object>();

        // Names are trimmed and lower-cased before validation, so "  MyApp " and "myapp" address
        // the same cache entry and the same lock.
        String applicationName = Utils.toLowerCase(Utils.trim((String) arg.get("application-name")));
        if (!Utils.isValidName(applicationName)) {
            return Utils.rpcFailure(ret, Message._710082);
        }

        String workspaceName = Utils.toLowerCase(Utils.trim((String) arg.get("workspace-name")));
        if (!Utils.isValidName(workspaceName)) {
            return Utils.rpcFailure(ret, Message._710083);
        }

        // Authorization comes before the application lock is taken, so a rejected caller never
        // contends for the lock or learns whether the application exists.
        checkAuthorization(credential, "stop",
                "application", workspaceName + "/" + applicationName);

        // Each slot holds either a result map or an RpcAsyncReturn; the slot index matches the
        // instance position, which is later used to name the instance in error messages.
        List<Object> reslist = new LinkedList<Object>();

        // The application entry is read, changed in place and written back under this lock;
        // without it a concurrent stop or start could overwrite these status changes with a stale
        // copy.
        lockApplication(workspaceName, applicationName);
        try {
            CacheInfoApplication application = getApplication(workspaceName, applicationName);
            if (application == null) {
                return Utils.rpcFailure(ret, Message._710084);
            }

            Integer instIndex = Utils.getIntegerValue(arg, "application-instance-index");
            if (instIndex != null) {
                // An out-of-range index yields a null instance, which stopApplicationInstance
                // turns into a per-instance failure rather than an exception.
                reslist.add(stopApplicationInstance(application.getInstance(instIndex)));
            } else {
                for (int i = 0; i < application.getInstanceCount(); i++) {
                    reslist.add(stopApplicationInstance(application.getInstance(i)));
                }
            }
            // The application is a local copy of the cache entry, so the status changes made by
            // stopApplicationInstance only become visible to the cluster once it is put back.
            putApplication(application);
        } finally {
            unlockApplication(workspaceName, applicationName);
        }

        // Waiting on asynchronous results happens after the lock is released, so a slow instance
        // cannot keep the application locked. Plain map results pass through unchanged.
        for (int i = 0; i < reslist.size(); i++) {
            if (!(reslist.get(i) instanceof RpcAsyncReturn)) {
                continue;
            }
            Map<String, Object> err = new HashMap<String, Object>();
            RpcAsyncReturn ac = (RpcAsyncReturn) reslist.get(i);
            try {
                ac.waitForResult();
            } catch (InterruptedException e) {
                // The failure names the instance by loop position i, which equals the instance
                // index only when all instances were stopped; a single requested index still
                // reports position 0.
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
            // A non-success remote result is passed through as-is, so the caller sees the remote
            // failure details.
            if (!((String) resmap.get("rpc-status")).equals("success")) {
                reslist.set(i, resmap);
                continue;
            }

            err.put("rpc-status", "success");
            reslist.set(i, err);
        }

        // With two or more results the caller gets a list; with exactly one the result is merged
        // into the top-level map; with none (zero instances) ret has no "rpc-status" at all.
        if (reslist.size() > 1) {
            ret.put("rpc-status", "rpc-list");
            ret.put("rpc-list", reslist.toArray());
        } else if (reslist.size() > 0) {
            ret.putAll((Map<String, Object>) reslist.get(0));
        }

        return ret;
    }

    /**
     * Marks one instance as requested to stop and returns a result map; it only updates the
     * in-memory copy, so the caller must put the application back into the cache. A null instance,
     * a requested status other than "started-running", or a current status neither "started…" nor
     * "stopped…" is reported as a failure.
     */
    protected Object stopApplicationInstance(CacheInfoApplication.Instance instance) {
        Map<String, Object> rpcret = new TreeMap<String, Object>();
        if (instance == null) {
            return Utils.rpcFailure(rpcret, Message._710085);
        }
        if (!instance.getRequestedStatus().equals(
                "started-running")) {
            return Utils.rpcFailure(rpcret, Message._710086);
        }
        if (!instance.getCurrentStatus().startsWith(
                "started")) {
            // An instance that was asked to run but has not reached a started state yet is left
            // alone unless it already reports a stopped state.
            if (instance.getCurrentStatus().startsWith(
                    "stopped")) {
                instance.setRequestedStatus("stopped");
                // An instance that is already stopped only needs its
                // requested status updated
                rpcret.put("rpc-status", "success");
                return rpcret;
            }
            return Utils.rpcFailure(rpcret, Message._710087);
        }

        // We'll also update the id cache
        lockApplicationInstance(instance.getId());
        try {
            CacheInfoApplicationInstanceId cacheInstanceId = getApplicationInstance(instance.getId());
            if (cacheInstanceId != null) {
                cacheInstanceId.setRequestedStatus("stopped");
                putApplicationInstance(instance.getId(), cacheInstanceId);
            }
        } finally {
            unlockApplicationInstance(instance.getId());
        }

        // These are set after the id cache update, so if that update throws, the application copy
        // is left unchanged as well.
        instance.setRequestedStatus("stopped");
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

        String credential = (String) arg.get("session-id");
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

        String waitForStatus = (String) arg.get("application-wait-for-status");
        if (waitForStatus == null) {
            return Utils.rpcFailure(rpcret, Message._710090);
        }

        if (!(waitForStatus.equals("started") || waitForStatus.equals("stopped"))) {
            return Utils.rpcFailure(rpcret, Message._710091);
        }

        // The timeout is taken as an Integer directly, so a value sent as another numeric type
        // fails the cast; a missing value defaults to 60000 ms, and zero or negative values are
        // rejected.
        Integer timeoutMsec = (Integer) arg.get("application-wait-for-timeout");
        if (timeoutMsec == null) {
            timeoutMsec = 60 * 1000;
        }
        if (timeoutMsec <= 0) {
            return Utils.rpcFailure(rpcret, Message._710092);
        }

        TreeMap<Integer, Object> instResult = new TreeMap<Integer, Object>();

        // Null means "all instances"; the set is then filled on the first poll from the instance
        // count at that moment, so instances added later are not waited for.
        TreeSet<Integer> instIndices = null;

        Integer index = Utils.getIntegerValue(arg, "application-instance-index");
        if (index != null) {
            instIndices = new TreeSet<Integer>();
            instIndices.add(index);
        }

        long startWait = System.currentTimeMillis();
        // Polls the cache every 100 ms until every awaited instance has a final result or the
        // timeout passes. For example, with a 60000 ms timeout the loop runs roughly 600 times at
        // most. The application is re-read on each pass because other nodes update its status.
        do {
            CacheInfoApplication app = getApplication(workspaceName, applicationName);
            if (app == null) {
                return Utils.rpcFailure(rpcret, Message._710093);
            }

            if (instIndices == null) {
                instIndices = new TreeSet<Integer>();
                for (int i = 0; i < app.getInstanceCount(); i++) {
                    instIndices.add(i);
                }
            }

            // Also checks the info, and adds it to the rpc-res
            boolean rpcChanged = false;
            // An instance only gets a result once it reaches a final state. A mismatch between the
            // requested and awaited status is final because it will not change by waiting, while
            // intermediate states keep the index in the set for the next poll.
            for (Integer idx : instIndices) {
                CacheInfoApplication.Instance inst = app.getInstance(idx);
                if (inst == null) {
                    return Utils.rpcFailure(rpcret, Message._710094);
                }

                if (waitForStatus.equals("started")) {
                    if (!inst.getRequestedStatus().equals("started-running")) {
                        // rpcFailure writes into the shared rpcret map and returns it, so these
                        // failure entries may all be the same map object; only the index put
                        // afterwards distinguishes them, and the last one written wins.
                        Map<String, Object> res = Utils.rpcFailure(rpcret, Message._710095);
                        res.put("application-instance-index", idx);
                        instResult.put(idx, res);
                        rpcChanged = true;
                    } else if (inst.getCurrentStatus().startsWith("stopped")) {
                        Map<String, Object> res = Utils.rpcFailure(rpcret, Message._710096);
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
                    if (!inst.getRequestedStatus().equals("stopped")) {
                        Map<String, Object> res = Utils.rpcFailure(rpcret, Message._710097);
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
            if (rpcChanged) {
                // Indices with a result are removed so that later polls only look at instances
                // still pending.
                instIndices.removeAll(instResult.keySet());
            }
            if (instIndices.size() == 0) {
                // Every instance has a result
                break;
            }
            try {
                Thread.sleep(100); // quasi busy wait
            } catch (InterruptedException e) {
                return Utils.rpcFailure(rpcret, Message._710098);
            }
        } while ((System.currentTimeMillis() - startWait) < timeoutMsec);

        // Anything still pending when the time runs out is reported as "timeout" without an
        // "application-instance-index" entry.
        if (instIndices.size() > 0) {
            for (Integer idx : instIndices) {
                Map<String, Object> res = new HashMap<String, Object>();
                res.put("rpc-status", "timeout");
                instResult.put(idx, res);
            }
        }

        // A single result is merged into the top-level map; several results become an "rpc-list"
        // ordered by instance index, because instResult is a TreeMap.
        if (instResult.size() > 1) {
            Collection<Object> res = instResult.values();
            rpcret.put("rpc-status", "rpc-list");
            rpcret.put("rpc-list", res.toArray());
        } else if (instResult.size() > 0) {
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

        String credential = (String) arg.get("session-id");
        Map<String, Object> ret = new TreeMap<String, Object>();
        // "workspace-added" is set to "false" up front so that every return path, including
        // failures, carries the flag.
        ret.put("workspace-added", "false");

        String workspaceName = Utils.toLowerCase(Utils.trim((String) arg.get("workspace-name")));
        if (!Utils.isValidName(workspaceName)) {
            return Utils.rpcFailure(ret, Message._710099);
        }

        checkAuthorization(credential, "add",
                "workspace", workspaceName);

        // Checking for the workspace and adding it happen under the workspace lock, so two
        // concurrent adds cannot both create it.
        lockWorkspace(workspaceName);
        try {
            if (getWorkspace(workspaceName) == null) {
                addWorkspace(workspaceName);
                ret.put("workspace-added", "true");
            } else {
                String mustNotExist = (String) arg.get("workspace-must-not-exist");
                // Only the exact string "true" enables the strict check; any other value, or no
                // value, accepts an existing workspace.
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

        String credential = (String) arg.get("session-id");
        Map<String, Object> ret = new TreeMap<String, Object>();
        ret.put("workspace-removed", "false");

        String workspaceName = Utils.toLowerCase(Utils.trim((String) arg.get("workspace-name")));
        if (!Utils.isValidName(workspaceName)) {
            return Utils.rpcFailure(ret, Message._710101);
        }

        checkAuthorization(credential, "remove",
                "workspace", workspaceName);

        lockWorkspace(workspaceName);
        try {
            if (getWorkspace(workspaceName) == null) {
                String mustExist = (String) arg.get("workspace-must-exist");
                if (mustExist != null && mustExist.equals("true")) {
                    return Utils.rpcFailure(ret, Message._710102);
                }
                // We're OK if it does not exist
            } else {
                // Membership sets are keyed by "ApplicationNamesByWorkspace.<name>"; the workspace
                // is only removed when this set and the data service set are both empty.
                ISet<String> apps = m_instance.getSet("ApplicationNamesByWorkspace." + workspaceName);
                if (apps.size() > 0) {
                    return Utils.rpcFailure(ret, Message._710103);
                }
                ISet<String> dataServices = m_instance.getSet("DataServiceNamesByWorkspace." + workspaceName);
                if (dataServices.size() > 0) {
                    return Utils.rpcFailure(ret, Message._710166);
                }
                // The empty sets are destroyed together with the workspace entry so that a later
                // workspace with the same name starts with fresh sets.
                apps.destroy();
                dataServices.destroy();
                // Remove the workspace from the cache
                m_instance.getMap("WorkspacesByNames").remove(workspaceName);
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

        String credential = (String) arg.get("session-id");
        Map<String, Object> ret = new TreeMap<String, Object>();

        // The key set is copied into a TreeSet so the list comes back sorted and can be filtered
        // without touching the distributed map.
        Set<String> result = m_instance.<String, Object>getMap("WorkspacesByNames").keySet();

        Set<String> resultSorted = new TreeSet<String>();
        resultSorted.addAll(result);

        Iterator<String> it = resultSorted.iterator();
        while (it.hasNext()) {
            String next = it.next();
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

    protected List<CacheInfoNode> getControllersNodeList() {
        // The key set is iterated and each value is then looked up separately, so a controller
        // removed in between yields a null id or node and is skipped.
        Iterator<String> it = m_instance.<String, Object>getMap("ControllerIdsByName").keySet().iterator();
        List<CacheInfoNode> resultlist = new LinkedList<CacheInfoNode>();
        while (it.hasNext()) {
            String nodeName = it.next();
            Id id = (Id) m_instance.getMap("ControllerIdsByName").get(nodeName);
            CacheInfoNode node = (CacheInfoNode) m_instance.getMap("NodesById").get(id);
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
        // The partition owner is the Hazelcast member holding the key. When that member is this
        // process and this process is a manager, the local address is returned without a map
        // lookup.
        Member ret = m_instance.getPartitionService().getPartition(ctrl).getOwner();
        if (isManager() && ret.localMember()) {
            return getAddress();
        }
        // Returns null when the member has no registered id or node.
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
     * Managers are collected in a TreeMap keyed by node name, so the list is sorted by name. Two
     * managers with the same name would collapse into one entry.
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
            managers.put(managerNode.getName(), managerNode);
        }
        return new LinkedList<CacheInfoNode>(managers.values());
    }

    /**
     * Null nodes are skipped, but a node with a null address still adds a null entry.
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

        // All flags and addresses are copied even when null, so callers should expect null values
        // under these keys.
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

    private List<Map<String, Object>> getNodes(Map<String, Object> arg) {
        List<Map<String, Object>> nodeList = new LinkedList<Map<String, Object>>();
        List<CacheInfoNode> nodes = null;

        // "node-name" takes precedence over "node-type". "*" selects every node, and an unknown
        // name gives an empty list rather than a failure.
        String name = Utils.toLowerCase(Utils.getStringValue(arg, "node-name", true));
        if (name != null) {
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
            // An unrecognised node type leaves nodes null, so the result is an empty list; giving
            // neither argument returns every node.
            name = Utils.toLowerCase(Utils.getStringValue(arg, "node-type", true));
            if (name != null) {
                if (name.equalsIgnoreCase("node-type-manager")) {
                    nodes = getManagersNodeList();
                } else if (name.equalsIgnoreCase("node-type-controller")) {
                    nodes = getControllersNodeList();
                } else if (name.equals("*")) {
                    nodes = getNodesNodeList();
                }
            } else {
                nodes = getNodesNodeList();
            }
        }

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

        String resolveType = Utils.trim((String) arg.get("resolve-type"));
        if ("application".equals(resolveType)) {
            return resolveApplicationKeys(arg);
        } else {
            return Utils.rpcFailure(Message._710104);
        }
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> resolveApplicationKeys(Map<String, Object> arg)
            throws RpcAuthException {

        Map<String, Object> ret = new TreeMap<String, Object>();

        // The key list must arrive as an Object[] of Strings; another container type fails the
        // cast, and a non-String element fails when it is read.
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

        CacheInfoApplication cacheApplication = getApplication(workspaceName, applicationName);
        if (cacheApplication == null) {
            return Utils.rpcFailure(ret, Message._710108);
        }

        TreeMap<Integer, Object> instanceKeys = new TreeMap<Integer, Object>();

        // See if only one application instance is requested
        int startIndex = 0;
        int endIndex = cacheApplication.getInstanceCount();
        Integer appInstanceIndex = Utils.getIntegerValue(arg, "application-instance-index");
        // A single index narrows the loop to [index, index+1); for example, an index of 2 checks
        // only instance 2, and a missing instance is reported as a failure.
        if (appInstanceIndex != null) {
            startIndex = appInstanceIndex;
            endIndex = startIndex + 1;
        }

        for (int i = startIndex; i < endIndex; i++) {
            CacheInfoApplication.Instance inst = cacheApplication.getInstance(i);
            if (inst == null) {
                return Utils.rpcFailure(ret, Message._710109);
            }

            CacheInfoKeyMap id = getKeyMap(inst.getId());
            Map<String, Object> keys = new HashMap<String, Object>();

            if (id != null) {
                for (int j = 0; j < resolveKeyList.length; j++) {
                    String key = (String) resolveKeyList[j];
                    // A "*" anywhere in the list returns every key with a non-null value and
                    // stops, so keys after it are ignored while keys before it are already
                    // included.
                    if (key.equals("*")) {
                        // Resolve all keys
                        for (String keyName : id.keySet()) {
                            String value = id.get(keyName);
                            if (value == null) {
                                continue;
                            }
                            keys.put(keyName, value);
                        }
                        break;
                    }
                    String value = id.get(key);
                    if (value != null) {
                        keys.put(key, value);
                    }
                }
            }

            Map<String, Object> instanceResult = new HashMap<String, Object>();
            instanceResult.put("application-keys", keys);
            instanceResult.put("application-instance-index", i);
            // Results are keyed by the instance's own index so they come back ordered, whereas the
            // reported index is the loop position.
            instanceKeys.put(inst.getIndex(), instanceResult);
        }

        // A single instance is flattened into the top-level "application-instance-index" and
        // "application-keys"; several go into "application-instance-list". With zero instances
        // only "rpc-status" is set.
        if (instanceKeys.size() > 1) {
            ret.put("application-instance-list",
                    instanceKeys.values().toArray());
        } else if (instanceKeys.size() > 0) {
            ret.put("application-instance-index", instanceKeys.firstKey());
            Map<String, Object> r = (Map<String, Object>) instanceKeys.firstEntry().getValue();
            ret.put("application-keys", r.get("application-keys"));
        }

        ret.put("rpc-status", "success");
        return ret;
    }

    protected Map<String, Object> rpcClusterGetApplicationTypes(
            Map<String, Object> arg) throws RpcAuthException {

        String credential = (String) arg.get("session-id");
        checkAuthorization(credential, Privilege.View.getText(),
                PrivilegeType.Cluster.getText(), null);

        Map<String, Object> ret = new TreeMap<String, Object>();

        ret.put("application-type-list", m_instance.getMap(
                "ApplicationsTypesByName").keySet().toArray());
        ret.put("rpc-status", "success");
        return ret;
    }

    protected List<CacheInfoNode> getServiceProvidersNodeList() {
        // Same pattern as for controllers: names whose id or node has disappeared in the meantime
        // are skipped.
        Iterator<String> it = m_instance.<String, Object>getMap("ServiceProviderIdsByName").keySet().iterator();
        List<CacheInfoNode> resultlist = new LinkedList<CacheInfoNode>();
        while (it.hasNext()) {
            String nodeName = it.next();

            Id id = (Id) m_instance.getMap("ServiceProviderIdsByName").get(nodeName);
            CacheInfoNode node = (CacheInfoNode) m_instance.getMap("NodesById").get(id);
            if (node == null) {
                continue;
            }
            resultlist.add(node);
        }
        return resultlist;
    }
}
