package com.sybase.esp.cluster.impl;
import com.hazelcast.core.HazelcastInstance;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.policy.Privilege;
import com.sybase.esp.cluster.policy.PrivilegeType;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import org.apache.log4j.Logger;

public class CacheService {

    private static Logger LOGGER = Logger.getLogger(CacheService.class);
    protected HazelcastInstance m_instance;
    protected CommandDistributionTopic m_commandDistributionTopic;

    private void expireApplication(Id instId) {
        lockApplicationInstance(instId);
        CacheInfoApplicationInstanceId instIdStruct = null;
        try {
            instIdStruct = getApplicationInstance(instId);
            if (instIdStruct == null) {
                return;
            }
            if (instIdStruct.getStoppedTime() == null) {
                instIdStruct.setCurrentStatus("stopped");
                instIdStruct.setStoppedTime(m_instance.getCluster().getClusterTime());
                if (instIdStruct.getSessionId() != null) {
                    m_instance.getMap("SessionBySessionId").evict(instIdStruct.getSessionId());
                    instIdStruct.setSessionId(null);
                }
                putApplicationInstance(instId, instIdStruct);
            }
        } finally {
            unlockApplicationInstance(instId);
        }
        CacheInfoApplication app = null;
        lockApplication(instIdStruct.getWorkspace(), instIdStruct.getName());
        try {
            app = getApplication(instIdStruct.getWorkspace(), instIdStruct.getName());
            if (app == null) {
                Message._700097.debug(LOGGER);
                return;
            }
            CacheInfoApplication.Instance inst = app.getInstance(instIdStruct.getIndex());
            if (inst == null) {
                Message._700098.debug(LOGGER);
                return;
            }
            if (!inst.getId().equals(instId)) {
                Message._700099.debug(LOGGER);
                return;
            }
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
            if (inst.getFailoverEnabled() && (inst.getRequestedStatus().equals("started-running"))) {
                if (inst.getFailures() == null) {
                    inst.setFailures(new LinkedList<Long>());
                }
                CacheInfoApplicationFailoverId failoverId = new CacheInfoApplicationFailoverId();
                failoverId.setName(app.getName());
                failoverId.setWorkspace(app.getWorkspace());
                failoverId.setIndex(instIdStruct.getIndex());
                failoverId.setFailedTime(instIdStruct.getStoppedTime());
                failoverId.setRetryTime(instIdStruct.getStoppedTime() + (30 * 1000));
                inst.getFailures().addLast(instIdStruct.getStoppedTime());
                m_instance.getMap("ApplicationRecoveryIds").putIfAbsent(inst.getId(), failoverId);
                m_instance.getQueue("ApplicationRecoveryIds").add(inst.getId());
            }
            inst.setId(new Id());
            putApplication(app);
        } finally {
            unlockApplication(instIdStruct.getWorkspace(), instIdStruct.getName());
        }
    }

    protected void publishToTopic(Map<String, Object> message) {
        try {
            m_commandDistributionTopic.publish(message);
        } catch (Exception ex) {
            Message._700117.warn(LOGGER, ex);
        }
    }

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
        String rpcSessionId = (String) requestMap.get("session-id");

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("workspace-added", "false");

        // Check arguments
        String dataServiceName = Utils.toLowerCase(Utils.trim((String) requestMap.get("dataservice-name")));
        if (dataServiceName == null) {
            return Utils.rpcFailure(result, Message._710143);
        }
        if (!Utils.isValidName(dataServiceName)) {
            return Utils.rpcFailure(result, Message._710144);
        }

        String workspaceName = (String) requestMap.get("workspace-name");
        if (workspaceName != null) {
            workspaceName = Utils.toLowerCase(Utils.trim(workspaceName));
            if (!Utils.isValidName(workspaceName)) {
                return Utils.rpcFailure(result, Message._710167);
            }
            checkAuthorization(rpcSessionId, "add", "dataservice",
                    workspaceName + "/" + dataServiceName);
        } else {
            checkAuthorization(rpcSessionId, "add", "dataservice", dataServiceName);
        }

        // Construct the new data service definition
        CacheInfoDataService dataService = new CacheInfoDataService();
        dataService.setHazelcastInstance(m_instance);
        dataService.newVersion();
        dataService.setName(dataServiceName);
        dataService.setWorkspace(workspaceName);

        // Get the attributes
        Map<String, Object> attributes = (Map<String, Object>) requestMap.get("dataservice-attributes");
        if (attributes != null) {
            Iterator<Entry<String, Object>> entries = attributes.entrySet().iterator();
            while (entries.hasNext()) {
                String attrName = null;
                String attrValue = null;
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) entries.next();
                attrName = entry.getKey();
                if (entry.getValue() == null) {
                    return Utils.rpcFailure(result, Message._710145);
                }
                attrValue = entry.getValue().toString();
                dataService.putAttribute(attrName, attrValue);
            }
        }

        // Get the properties
        Map<String, Object> properties = (Map<String, Object>) requestMap.get("dataservice-properties");
        if (properties == null) {
            return Utils.rpcFailure(result, Message._710146);
        }
        try {
            Iterator<Entry<String, Object>> entries = properties.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) entries.next();
                String propName = (String) entry.getKey();
                CacheInfoDataService.Property prop = dataService.new Property();
                Map<String, Object> xProp = (Map<String, Object>) entry.getValue();
                prop.setProtected(Utils.getBooleanValue(xProp, "protected", Boolean.FALSE));
                Map<String, Object> xDef = (Map<String, Object>) xProp.get("default-value");
                if (xDef != null) {
                    prop.setDefault(prop.valueFromXmlRpc(xDef));
                }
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
                dataService.putProperty(propName, prop);
            }
        } catch (Exception ex) {
            return Utils.rpcFailure(result, Message._710148);
        }

        // Add data service to cache (thread-safe)
        if (workspaceName != null) {
            lockWorkspace(workspaceName);
        }
        try {
            if (workspaceName != null) {
                CacheInfoWorkspace workspace = getWorkspace(workspaceName);
                if (workspace == null) {
                    String workspaceMustExist = (String) requestMap.get("workspace-must-exist");
                    if ((workspaceMustExist != null) && workspaceMustExist.equals("true")) {
                        return Utils.rpcFailure(result, Message._710168);
                    }
                    workspace = addWorkspace(workspaceName);
                    result.put("workspace-added", "true");
                }
                if (workspace == null) {
                    return Utils.rpcFailure(result, Message._710169);
                }
            }
            String key = getDataServiceKey(workspaceName, dataServiceName);
            if (m_instance.getMap("DataServiceByName").putIfAbsent(key, dataService) != null) {
                return Utils.rpcFailure(result, Message._710149);
            }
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
        String rpcSessionId = (String) requestMap.get("session-id");

        // Create result object
        Map<String, Object> result = new HashMap<String, Object>();

        // Check arguments
        String dataServiceName = Utils.toLowerCase(Utils.trim((String) requestMap.get("dataservice-name")));
        if (dataServiceName == null) {
            return Utils.rpcFailure(result, Message._710152);
        }
        if (!Utils.isValidName(dataServiceName)) {
            return Utils.rpcFailure(result, Message._710153);
        }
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
            lockWorkspace(workspaceName);
        }
        try {
            lockDataService(workspaceName, dataServiceName);
            try {
                String key = getDataServiceKey(workspaceName, dataServiceName);
                CacheInfoDataService dataService = (CacheInfoDataService) m_instance.getMap("DataServiceByName")
                        .get(key);
                if (dataService == null) {
                    return Utils.rpcFailure(result, Message._710171);
                }
                m_instance.getMap("DataServiceByName").remove(key);
                if (workspaceName != null) {
                    m_instance.getSet("DataServiceNamesByWorkspace." + workspaceName).remove(dataServiceName);
                }
            } catch (Exception ex) {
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
        String rpcSessionId = (String) requestMap.get("session-id");

        Map<String, Object> result = new HashMap<String, Object>();

        String dataServiceName = null;
        dataServiceName = Utils.toLowerCase(Utils.trim((String) requestMap.get("dataservice-name")));
        if (dataServiceName != null) {
            if (!Utils.isValidName(dataServiceName)) {
                return Utils.rpcFailure(result, Message._710150);
            }
        }

        boolean walkGlobal = false;
        boolean walkWorkspace = false;
        String workspaceName = null;
        workspaceName = Utils.toLowerCase(Utils.trim((String) requestMap.get("workspace-name")));
        if (workspaceName != null) {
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
            walkGlobal = true;
            walkWorkspace = true;
        }

        boolean unmaskProtected = Utils.getBooleanValue(requestMap, "dataservice-unmask-protected", false);
        boolean listOnly = Utils.getBooleanValue(requestMap, "dataservice-list-only", false);

        Map<String, Object> orAttributes = (Map<String, Object>) requestMap.get("dataservice-or-attributes");
        Map<String, Object> andAttributes = (Map<String, Object>) requestMap.get("dataservice-and-attributes");
        Map<String, CacheInfoDataService> dataServiceInfo = new TreeMap<String, CacheInfoDataService>();
        Map<String, String> andAttrs = new TreeMap<String, String>();
        Map<String, String> orAttrs = new TreeMap<String, String>();

        try {
            Map<String, Map<String, Object>> availableDataService = new TreeMap<String, Map<String, Object>>();
            String maskedPassword = "**********";
            if ((dataServiceName != null) && (walkGlobal || (workspaceName != null))) {
                String key = getDataServiceKey(workspaceName, dataServiceName);
                CacheInfoDataService dataService = (CacheInfoDataService) m_instance
                        .getMap("DataServiceByName").get(key);
                if (dataService != null) {
                    dataServiceInfo.put(dataServiceName, dataService);
                }
            } else {
                Iterator<Entry<String, CacheInfoDataService>> i = m_instance.<String, CacheInfoDataService> getMap(
                        "DataServiceByName").entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String, CacheInfoDataService> e = (Map.Entry<String, CacheInfoDataService>) i.next();
                    CacheInfoDataService cacheDataService = e.getValue();
                    boolean matched = false;
                    if (cacheDataService.getWorkspace() == null) {
                        matched = walkGlobal;
                    } else {
                        matched = walkWorkspace;
                        if ((workspaceName != null) && (!workspaceName.equals(cacheDataService.getWorkspace()))) {
                            continue;
                        }
                    }
                    if ((dataServiceName != null) && (!dataServiceName.equals(cacheDataService.getName()))) {
                        continue;
                    }
                    if (matched) {
                        dataServiceInfo.put(e.getKey(), e.getValue());
                    }
                }
            }
            if (orAttributes != null) {
                for (Iterator<Map.Entry<String, Object>> i = orAttributes.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<String, Object> e = (Map.Entry<String, Object>) i.next();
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
            Iterator<Entry<String, CacheInfoDataService>> i = dataServiceInfo.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, CacheInfoDataService> e = (Map.Entry<String, CacheInfoDataService>) i.next();
                CacheInfoDataService dataService = (CacheInfoDataService) e.getValue();
                Map<String, String> attributes = dataService.getAttributes();
                if (orAttrs.size() > 0) {
                    if (attributes == null) {
                        continue;
                    }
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
                if (listOnly) {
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
                    if (!isAuthorized(rpcSessionId, Privilege.Read.getText(), PrivilegeType.DataService.getText(),
                            dataService.getQualifiedName())) {
                        continue;
                    }
                    Map<String, Object> dataServiceVersion = new TreeMap<String, Object>();
                    dataServiceVersion.put("instance", dataService.getInstance());
                    dataServiceVersion.put("revision", dataService.getRevision());
                    Map<String, String> attrs = new TreeMap<String, String>();
                    Iterator<Entry<String, String>> a = dataService.getAttributes().entrySet().iterator();
                    while (a.hasNext()) {
                        Map.Entry<String, String> ee = (Map.Entry<String, String>) a.next();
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
                        boolean protectedProperty = ee.getValue().isProtected();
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
                        if ((value = ee.getValue().getDefault()) != null) {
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
                        Set<String> nodes = ee.getValue().getNodes();
                        if (nodes.size() > 0) {
                            Map<String, Object> sub = new TreeMap<String, Object>();
                            for (Iterator<String> n = nodes.iterator(); n.hasNext();) {
                                String node = (String) n.next();
                                if (protectedProperty) {
                                    if (unmaskProtected) {
                                        desc.put(node, (Object)ee.getValue().getDefault().getEncryptedValue());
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
                        Set<String> oses = ee.getValue().getOsNames();
                        if (oses.size() > 0) {
                            Map<String, Object> sub = new TreeMap<String, Object>();
                            for (Iterator<String> o = oses.iterator(); o.hasNext();) {
                                String os = (String) o.next();
                                if (protectedProperty) {
                                    if (unmaskProtected) {
                                        desc.put(os, (Object)ee.getValue().getDefault().getEncryptedValue());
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
                        Set<String> osFamilies = ee.getValue().getOsFamilies();
                        if (osFamilies.size() > 0) {
                            Map<String, Object> sub = new TreeMap<String, Object>();
                            for (Iterator<String> o = osFamilies.iterator(); o.hasNext();) {
                                String os = (String) o.next();
                                if (protectedProperty) {
                                    if (unmaskProtected) {
                                        desc.put(os, (Object)ee.getValue().getDefault().getEncryptedValue());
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
                        Set<String> osTypes = ee.getValue().getOsTypes();
                        if (osTypes.size() > 0) {
                            Map<String, Object> sub = new TreeMap<String, Object>();
                            for (Iterator<String> o = osTypes.iterator(); o.hasNext();) {
                                String os = (String) o.next();
                                if (protectedProperty) {
                                    if (unmaskProtected) {
                                        desc.put(os, (Object)ee.getValue().getDefault().getEncryptedValue());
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
            result.put("dataservice-list", availableDataService.values().toArray());
        } catch (Exception ex) {
            return Utils.rpcFailure(result, Message._710151);
        }

        result.put("rpc-status", "success");
        return result;
    }

    private CacheInfoDataService getDataService(String key) {
        if (key == null) {
            return null;
        } else {
            key = key.trim();
            if (key.isEmpty()) {
                return null;
            } else {
                return (CacheInfoDataService) m_instance.getMap("DataServiceByName").get(key);
            }
        }
    }

    private String getDataServiceKey(String workspace, String dataService) {
        if (workspace == null) {
            return dataService.trim();
        } else {
            return workspace.trim() + "." + dataService.trim();
        }
    }

    private void lockDataService(String workspace, String app) {
        if ((workspace != null) && (!workspace.trim().isEmpty())) {
            if ((app != null) && (!app.trim().isEmpty())) {
                String key = getDataServiceKey(workspace, app);
                m_instance.getMap("DataServiceByName").lock(key);
            }
        }
    }

}
