package com.sybase.esp.cluster.impl;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.MessageListener;
import com.sybase.esp.cluster.ApplicationType;
import com.sybase.esp.cluster.ServiceType;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.websocket.WebSocketContext;
import com.sybase.esp.cluster.websocket.WebSocketOnClose;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class CacheService
{
    private static Logger LOGGER = Logger.getLogger(CacheService.class);

    protected Node                 m_node = null;
    protected HazelcastInstance    m_instance = null;
    protected Id                   m_id = null;
    protected Map<String,ServiceTypeWrapper> m_serviceTypes;
    private ConcurrentMap<Long, WebSocketUserContext> m_websocketUserContextMap = new ConcurrentHashMap<Long, WebSocketUserContext>();
    private ConcurrentMap<String, CacheInfoSession> m_sessionCache = new ConcurrentHashMap<String, CacheInfoSession>();

    public class WebSocketOnCloseHandler
        implements WebSocketOnClose
    {
        @Override
        public void onClose(WebSocketContext context, int code, String reason)
        {
            WebSocketUserContext ctx = (WebSocketUserContext)context.getUserContext();

            m_websocketUserContextMap.remove(ctx.m_ticket);

            // Unless the socket was closed with code 3101, expire the application.
            if (3101 != code)
            {
                Message._700226.debug(LOGGER, ctx.m_session.getApplication().toString());

                expireApplication(ctx.m_session.getApplication());
            }
        }
    }


    public class ApplicationTypeWrapper
    {
        protected ApplicationType m_appType;

        protected boolean         m_stdLog;

    }

    public class ServiceTypeWrapper
    {
        protected ServiceType m_serviceType;

        protected boolean     m_stdLog;

    }

    public class WebSocketUserContext
    {
        private CacheInfoSession               m_session;
        private long                           m_ticket;
        private volatile long                  m_heartbeatTime = 0;
        private long                           m_maxHeartbeatInterval = 60000;
        private long                           m_advanceHeartbeatTime = 12000;
        private ApplicationInstanceEntryListener m_entryListener;
    }

    public class ApplicationInstanceEntryListener implements EntryListener<Id,CacheInfoApplicationInstanceId>
    {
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
                HashMap<String,Object> ho = new HashMap<String,Object>();
                args.add(ho);
                try
                {
                    Message._700233.debug(LOGGER, event.getKey().toString());
                    m_context.getClient().execute("Application.stop", args);
                }
                catch (XmlRpcException e)
                {
                    Message._700234.debug(LOGGER, e, event.getKey().toString());
                }
            }

        }

    }

    private class CommandDistributionTopic implements MessageListener<Map<String, Object>>
    {
        private ITopic<Map<String, Object>> m_topic;

        public CommandDistributionTopic()
        {
        }

        public boolean initialize()
        {
            m_topic = m_instance.getTopic("ManagerCommandExecution");

            // Only the Managers listen for the distributed commands.
            if (isManager())
            {
                m_topic.addMessageListener(this);
            }

            return true;
        }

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

        public void publish(Map<String, Object> command)
        {
            command.put("message-publisher", m_id);
            m_topic.publish(command);
        }

        @Override
        public void onMessage(com.hazelcast.core.Message<Map<String, Object>> message)
        {
            Map<String, Object> command = message.getMessageObject();
            Id publisher = (Id) command.get("message-publisher");
            // Commands published by this node are not executed again.
            if (!m_id.equals(publisher))
            {
                executeCommand(command);
            }
        }

        private void executeCommand(Map<String, Object> command)
        {
            try
            {
                String commandName = (String) command.get("manager-command");
                if (commandName.equals("purge-session"))
                {
                    // A user session has been purged, remove its cached entry
                    String sessionId = (String) command.get("session-id");
                    CacheService.this.m_sessionCache.remove(sessionId);
                }
                else if (commandName.equals("upload-keystore"))
                {
                    CacheService.this.m_node.uploadKeystore(null);
                }
            }
            catch (Exception e)
            {
                Message._700116.warn(LOGGER, e);
            }

        }

    }

    /**
     * Unlocks the data service in hazelcast.
     */
    private void unlockDataService(String workspaceName, String dataServiceName)
    {
        if ((dataServiceName != null) && !dataServiceName.trim().isEmpty())
        {
            if ((workspaceName != null) && !workspaceName.trim().isEmpty())
            {
                String key = getDataServiceKey(workspaceName, dataServiceName);
                m_instance.getMap("DataServiceByName").unlock(key);
            }
        }
    }

    protected Map<String, Object> rpcClusterUpdateDataService(Map<String, Object> args) throws RpcAuthException
    {
        String session = (String) args.get("session-id");
        Map<String, Object> rc = new HashMap<String, Object>();

        String dataServiceName = (String) Utils.toLowerCase(Utils.trim((String) args.get("dataservice-name")));
        if (null == dataServiceName) return Utils.rpcFailure(rc, Message._710155);

        String workspaceName = (String) args.get("workspace-name");
        if (workspaceName != null)
        {
            workspaceName = (String) Utils.toLowerCase(Utils.trim(workspaceName));
            if (!Utils.isValidName(workspaceName))
            {
                return Utils.rpcFailure(rc, Message._710173);
            }
            checkAuthorization(session, "write", "dataservice", workspaceName + "/"
                    + dataServiceName);
        }
        else
        {
            checkAuthorization(session, "write", "dataservice", dataServiceName);
        }

        String name = getDataServiceKey(workspaceName, dataServiceName);

        // Lock the resource first so no other node or client can modify the dataservice until
        // we are done with the update.
        lockDataService(workspaceName, dataServiceName);
        try
        {
            CacheInfoDataService dataService = getDataService(name);
            if (null == dataService) return Utils.rpcFailure(rc, Message._710156);

            Map<String, Object> version = (Map<String, Object>) args.get("dataservice-version");
            if (null == version) return Utils.rpcFailure(rc, Message._710157);

            String instance = Utils.getStringValue(version, "instance");
            Integer revision = Utils.getIntegerValue(version, "revision");

            // Verify if the instance and revision values match.
            if (!dataService.getInstance().equals(instance) || !dataService.getRevision().equals(revision))
            {
                return Utils.rpcFailure(rc, Message._710158);
            }

            dataService.incrementRevision();

            // Process the attributes arguments.
            if (Utils.getBooleanValue(args, "dataservice-attributes-remove-all", false))
            {
                dataService.clearAttributes();
            }
            else
            {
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

            Map<String, Object> attrsToUpdate = (Map<String, Object>) args.get("dataservice-attributes");
            if (attrsToUpdate != null)
            {
                for (Entry<String, Object> entry : attrsToUpdate.entrySet())
                {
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
            if (Utils.getBooleanValue(args, "dataservice-properties-remove-all", false))
            {
                properties.clear();
            }

            // Loop over all the properties supplied.
            Map<String, Object> propertiesToUpdate = (Map<String, Object>) args.get("dataservice-properties");
            try
            {
                if (propertiesToUpdate != null)
                {
                    for (Entry<String, Object> propertyEntry : propertiesToUpdate.entrySet())
                    {
                        Map<String, Object> propertyMap = (Map<String, Object>) propertyEntry.getValue();
                        // Operations are : "add", "update", "remove".
                        // If the key is not there, or null, set it to "add".
                        String uid = propertyEntry.getKey();
                        String action = Utils.getStringValue(propertyMap, "action", true);
                        if (action == null) action = "add";

                        boolean remove = "remove".equals(action);
                        boolean update = "update".equals(action);
                        boolean add = "add".equals(action);

                        if (remove)
                        {
                            properties.remove(uid);
                        }
                        else if (update)
                        {
                            CacheInfoDataService.Property property = properties.get(uid);
                            if (property == null)
                            {
                                return Utils.rpcFailure(rc, Message._710160);
                            }

                            Boolean protectedValue = Utils.getBooleanValue(propertyMap, "protected");
                            if (protectedValue != null)
                            {
                                // If the protected flag is "false" but the property is currently protected
                                // then return an error.  We cannot change a property from protected to unprotected.
                                if (!protectedValue && property.isProtected())
                                {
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
                                property.removeAllNodes();
                            }
                            else
                            {
                                Object[] tmpArray = (Object[]) propertyMap.get("node-values-remove");
                                if (null != tmpArray)
                                {
                                    for (Object item : tmpArray)
                                    {
                                        String tmpS = item.toString();
                                        property.setNode(tmpS, null);
                                    }
                                }
                            }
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
                            CacheInfoDataService.Property property = (CacheInfoDataService.Property)dataService.new Property();
                            property.setProtected(Utils.getBooleanValue(propertyMap, "protected", false));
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
                            return Utils.rpcFailure(rc, Message._710162);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                return Utils.rpcFailure(rc, Message._710163);
            }

            // Update the data service in the cache.
            m_instance.getMap("DataServiceByName").put(name, dataService);

            // Return success.
            rc.put("rpc-status", "success");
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
        TreeMap<String, Object> rc = new TreeMap<String, Object>();

        String serviceType = (String) Utils.toLowerCase(Utils.trim((String) args.get("service-type")));
        if (!Utils.isValidName(serviceType))
        {
            return Utils.rpcFailure(rc, Message._710208);
        }

        // See what nodes provide the requested service type.
        String target = (String) Utils.toLowerCase(Utils.trim((String) args.get("node-name")));
        String strength = (String) Utils.toLowerCase(Utils.trim((String) args.get("affinity-strength")));

        Id id = chooseServiceProvider(serviceType, target, strength, null);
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

            proxyRequest.put("proxy-type", "proxy-type-known-id");
            proxyRequest.put("proxy-id", id);
            proxyRequest.put("proxy-method", "Node.executeService");
            proxyRequest.put("proxy-properties", args);

            Map<String, Object> proxyResponse = rpcProxy(proxyRequest);
            if (!"success".equals((String) proxyResponse.get("rpc-status"))) return proxyResponse;
            return (Map<String, Object>)proxyResponse.get("proxy-return");
        }
    }

    protected Map<String, Object> rpcManagerGetDataService(Map<String, Object> args)
    {
        Map<String, Object> rc = new HashMap<String, Object>();

        String dataServiceName = (String) Utils.toLowerCase(Utils.trim((String) args.get("dataservice-name")));
        if (null == dataServiceName) return Utils.rpcFailure(rc, Message._710164);

        String workspaceName = (String) args.get("workspace-name");
        if (workspaceName != null)
        {
            workspaceName = (String) Utils.toLowerCase(Utils.trim(workspaceName));
            if (!Utils.isValidName(workspaceName))
            {
                return Utils.rpcFailure(rc, Message._710174);
            }
        }

        String osName = (String) Utils.toLowerCase(Utils.trim((String) args.get("os-name")));
        String osFamily = (String) Utils.toLowerCase(Utils.trim((String) args.get("os-family")));
        String osType = (String) Utils.toLowerCase(Utils.trim((String) args.get("os-type")));
        String node = (String) Utils.toLowerCase(Utils.trim((String) args.get("node")));

        // See if we can find a current application for this websocket so we can
        // figure out workspace and node.
        WebSocketContext wsc = WebSocketContext.getContext();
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
                        CacheInfoApplicationInstanceId appInstance = getApplicationInstance(appId);
                        if (appInstance != null)
                        {
                            node = appInstance.getController();
                            workspaceName = appInstance.getWorkspace();
                        }
                    }
                }
            }
        }

        // Check if the data service exists.
        String name = getDataServiceKey(workspaceName, dataServiceName);
        CacheInfoDataService dataService = (CacheInfoDataService) m_instance.getMap("DataServiceByName").get(name);
        if (null == dataService)
        {
            // Try again looking for a global dataservice.
            if (workspaceName != null)
            {
                name = getDataServiceKey(null, dataServiceName);
                dataService = (CacheInfoDataService) m_instance.getMap("DataServiceByName").get(name);
            }

            if (null == dataService)
            {
                return Utils.rpcFailure(rc, Message._710165);
            }
        }

        // Get its list of attributes.
        Map<String, String> attributes = dataService.getAttributes();
        if ((attributes != null) && (attributes.size() > 0))
        {
            rc.put("dataservice-attributes", attributes);
        }

        // Get the hashmap of properties, process for the correct node, and copy the values into
        // the rpc property.
        Map<String, Object> properties = new TreeMap<String, Object>();
        for (Entry<String, CacheInfoDataService.Property> entry : dataService.getProperties().entrySet())
        {
            String uid = entry.getKey();
            CacheInfoDataService.Property.Value value = entry.getValue().getValue(node, osName, osFamily, osType);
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
        String session = (String) args.get("session-id");
        Map<String, Object> rc = new TreeMap<String, Object>();

        String serviceType = (String) Utils.toLowerCase(Utils.trim((String) args.get("service-type")));
        String serviceMethod = (String) Utils.trim((String) args.get("service-method"));
        Map<String, Object> serviceArgs = (Map<String, Object>) args.get("service-args");

        if (!Utils.isValidName(serviceType))
        {
            return Utils.rpcFailure(rc, Message._710210);
        }

        // Look up the service type on this node.
        ServiceTypeWrapper impl = m_serviceTypes.get(serviceType);
        if (null == impl) return Utils.rpcFailure(rc, Message._710211, serviceType);

        checkAuthorization(session, "execute", "service", serviceType);

        try
        {
            Map<String, Object> result = impl.m_serviceType.execute(serviceMethod, serviceArgs);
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

    protected byte[] encrypt(byte[] input)
    {
        byte[] enc = null;
        try
        {
            enc = m_node.getConfig().m_securityConfig.m_cipherService.encrypt(input);
        }
        catch (Exception e)
        {
        }
        return enc;
    }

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


}
