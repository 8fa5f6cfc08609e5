/*
 * Adapts the SDK's server-control operations onto the ServerGateway singleton, passing the session
 * token held here with every request. Most operations wrap one gateway call in a try block; on
 * IOException they first hand the exception to the owning ServerImpl through processIOException
 * and then rethrow the same exception, so the caller still sees the failure. Start and stop issue
 * the command and then block in waitStatus until the target status is reached or the timeout
 * passes. Data-service definitions, data-service updates and policy permissions are flattened by
 * the toXmlRpc overloads into string-keyed maps before they are sent. getDeployments instead opens
 * a short-lived ProjectGateway connection for each deployment that has a host, to read its runtime
 * details.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.cluster.policy.Permission;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.ServerController;
import com.sybase.esp.sdk.adapter.Discovery;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.sdk.internal.ProjectGateway;
import com.sybase.esp.sdk.internal.ServerConstants;
import com.sybase.esp.sdk.internal.ServerGateway;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

/**
 * Holds only a gateway token and the server it belongs to, and adds no locking. Every request goes
 * through ServerGateway.INSTANCE, so any concurrency rules are those of the gateway, not of this
 * object.
 */
public class ServerControllerImpl extends com.sybase.esp.sdk.ServerController
{
    /**
     * Opaque handle passed as the first argument to each ServerGateway call and to
     * getServerSessionId. This class assigns it only in the constructor and never checks it.
     */
    int m_token;
    /**
     * Receives each IOException caught here before it is rethrown. If it were null, the first I/O
     * failure would turn into a NullPointerException that hides the original exception.
     */
    ServerImpl m_serverImpl;

    /**
     * Package-private, so only code in this package can build a controller. Both values are stored
     * as given, with no validation.
     */
    ServerControllerImpl(int token, ServerImpl server)
    {
        m_token = token;
        m_serverImpl = server;
    }
   
    @SuppressWarnings("all")
    @Override
    public void addWorkspace(String name) throws ServerErrorException, IOException
    {
        try
        {
            // Passing false means an existing workspace is not an error, unlike the two-argument
            // overload where the caller decides.
            ServerGateway.INSTANCE.addWorkspace(m_token, name, false);
        }
        catch(IOException ioe)
        {
            // The server is notified before the rethrow, so its handling runs even though the
            // caller gets the same IOException object afterwards. Every method below that catches
            // IOException keeps this order.
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @SuppressWarnings("all")
    @Override
    public void addWorkspace(String name, boolean ignoreExist)
            throws ServerErrorException, IOException
    {
        
        try
        {
            // ignoreExist is forwarded unchanged. Any meaning beyond that flag is decided by the
            // gateway.
            ServerGateway.INSTANCE.addWorkspace(m_token, name, ignoreExist);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @SuppressWarnings("all")
    @Override
    public void removeWorkspace(String name) throws ServerErrorException,
            IOException
    {
        try
        {
            // This overload always passes true, so removing a missing workspace is an error;
            // addWorkspace(String) passes the opposite default.
            ServerGateway.INSTANCE.removeWorkspace(m_token, name, true);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @SuppressWarnings("all")
    @Override
    public void removeWorkspace(String name, boolean ignoreNotExist)
            throws ServerErrorException, IOException
    {
        try
        {
            // ignoreNotExist is forwarded unchanged, exactly as the caller supplied it.
            ServerGateway.INSTANCE.removeWorkspace(m_token, name, ignoreNotExist);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @SuppressWarnings("all")
    @Override
    public void addApplication(ApplicationConfig config) throws IOException,
            ServerErrorException
    {
        try
        {
            // The config is reduced to its parameter map before the call. A null config throws
            // NullPointerException, which is not an IOException and so skips processIOException.
            ServerGateway.INSTANCE.addApplication(m_token, config.getParameterMap());
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @Override
    public void startApplication(String workspace, String application, int timeout)
            throws IOException, ServerErrorException
    {
        try
        {
            // This is a two-step sequence. If the start request throws, no wait happens. If the
            // wait throws, the start has already been sent, and nothing here undoes it.
            ServerGateway.INSTANCE.startApplication(m_token, workspace, application);
            ServerGateway.INSTANCE.waitStatus(m_token, workspace, application,
                    Server.Status.STARTED, timeout);
            
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }
    
    @Override
    public void startApplication(String workspace, String application, int options, int timeout)
            throws IOException, ServerErrorException
    {
        try
        {
            // The same options value goes to both the start request and the wait, so the wait is
            // checked under the options that were used to start.
            ServerGateway.INSTANCE.startApplication(m_token, workspace, application, options);
            ServerGateway.INSTANCE.waitStatus(m_token, workspace, application,
                    Server.Status.STARTED, options, timeout);
            
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @Override
    public void stopApplication(String workspace, String application, int timeout)
            throws IOException, ServerErrorException
    {
        try
        {
            // This mirrors start: first the stop request, then a wait for STOPPED that lasts up to
            // timeout. The catch covers failures from either step.
            ServerGateway.INSTANCE.stopApplication(m_token, workspace, application);
            ServerGateway.INSTANCE.waitStatus(m_token, workspace, application,
                    Server.Status.STOPPED, timeout);
            
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }
    
    @Override
    public void stopApplication(String workspace, String application, int options, int timeout)
            throws IOException, ServerErrorException
    {
        try
        {
            ServerGateway.INSTANCE.stopApplication(m_token, workspace, application, options);
            ServerGateway.INSTANCE.waitStatus(m_token, workspace, application,
                    Server.Status.STOPPED, options, timeout);
            
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @Override
    public void waitForStatus(String workspace, String application,
            Server.Status status, int timeout) throws ServerErrorException, IOException
    {
        try
        {
            // Only waits; it sends no command. Any Server.Status can be awaited, so callers can
            // poll for states other than STARTED or STOPPED.
            ServerGateway.INSTANCE.waitStatus(m_token, workspace, application,
                    status, timeout);
            
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }   
    }
    
    @SuppressWarnings("all")
    @Override
    public void removeApplication(String workspace, String application)
            throws IOException, ServerErrorException
    {
        try
        {
            ServerGateway.INSTANCE.removeApplication(m_token, workspace, application);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @Override
    public void startApplication(ApplicationConfig config, int timeout)
            throws IOException, ServerErrorException
    {
        // Only the workspace and name are taken from the config; its other settings play no part
        // in starting. IOException handling happens in the delegated overload, so
        // processIOException runs once per failure.
        startApplication(config.getWorkspace(), config.getName(), timeout);
    }
    
    @Override
    public void stopApplication(ApplicationConfig config, int timeout)
            throws IOException, ServerErrorException
    {
        // Delegates in the same way as the start overload, using only the workspace and name from
        // the config.
        stopApplication(config.getWorkspace(), config.getName(), timeout);
    }
    
    @Override
    public void waitForStatus(ApplicationConfig config, Server.Status status, int timeout) 
    throws ServerErrorException, IOException
    {
        // Delegates with the config's workspace and name; the requested status and timeout pass
        // through unchanged.
        waitForStatus(config.getWorkspace(), config.getName(), status, timeout);
    }
    
    @SuppressWarnings("all")
    @Override
    public void removeApplication(ApplicationConfig config) throws IOException,
            ServerErrorException
    {
        // Removal is by workspace and name alone, so two configs with the same pair remove the
        // same application.
        removeApplication(config.getWorkspace(), config.getName());
    }
    
    @SuppressWarnings("all")
    @Override
    public void stopNode(String node) throws IOException, ServerErrorException
    {
        try
        {
            // The node name goes to the gateway as given; it is not checked or normalised here.
            ServerGateway.INSTANCE.stopNode(m_token, node);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @SuppressWarnings("all")
    @Override
    public void reloadPolicy() throws IOException, ServerErrorException
    {
        try
        {
            // Takes no arguments besides the token; the reload request is left entirely to the
            // gateway.
            ServerGateway.INSTANCE.reloadPolicy(m_token);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }
    
    @SuppressWarnings("all")
    @Override
    public byte[] getEncryptedBytes(String encryptionKey) throws EntityNotFoundException, IOException, ServerErrorException
    {
        // The gateway returns its result through this list, which it fills as an out-parameter.
        List<byte[]> bytes = new LinkedList<byte[]>();
        try
        {
            ServerGateway.INSTANCE.getEncryptedText(m_token, encryptionKey, bytes);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }

        // Only the first entry is returned and any further entries are ignored. An empty list
        // gives null, so callers must allow for a null result.
        if (bytes.size() > 0) return bytes.get(0);
        return null;
    }
    
    @SuppressWarnings("all")
    @Override
    public void deployPublicKey(String publicKeyId, byte[] publicKeyBytes) throws EntityNotFoundException, IOException, ServerErrorException
    {
        try
        {
            // The key bytes are passed as given; this method does not copy or check them.
            ServerGateway.INSTANCE.deployPublicKey(m_token, publicKeyId, publicKeyBytes);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }
    
    @Override
    public Project.Deployment[] getDeployments(String workspace, String application) throws IOException, ServerErrorException, LoginException
    {

        // The set holds only ALL, which asks the gateway for every application key. An EnumSet is
        // used because resolveApplicationKeyList takes a set of ApplicationKey values.
        EnumSet< ServerConstants.ApplicationKey > keySet = EnumSet.noneOf( ServerConstants.ApplicationKey.class );
     
        keySet.add(ServerConstants.ApplicationKey.ALL);
        
        List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();
        
        // This call and the ProjectGateway calls below are not wrapped in an IOException handler.
        // Failures in getDeployments therefore reach the caller without processIOException being
        // run.
        ServerGateway.INSTANCE.resolveApplicationKeyList(m_token, workspace, application, keySet, returnList);
        List<Project.Deployment> deployments = new ArrayList<Project.Deployment> ();
        for (Map<String,Object> item : returnList)
        {
            // Each returned map becomes one deployment with no application instance attached. The
            // host, command port and ssl fields used below are read from the map.
            ProjectImpl.DeploymentImpl deploy = new  ProjectImpl.DeploymentImpl( (Server.Application.Instance) null, item );
            
            // Deployments with a known host are queried directly for their runtime details
            if (deploy.m_host != null)
            {
                // The session id is fetched again for each hosted deployment. Three hosted
                // deployments mean three getServerSessionId calls and three ProjectGateway
                // connections.
                String sessionInfo = ServerGateway.INSTANCE.getServerSessionId(m_token);
                // Connects straight to the deployment's command port, passing ssl and the server
                // session id. The returned token is needed for every query below and is released
                // by deinit.
                int cngwToken = ProjectGateway.INSTANCE.init(deploy.m_host, deploy.m_commandPort, deploy.m_ssl,  null, sessionInfo );
                
                deploy.m_addressSize = ProjectGateway.INSTANCE.getAddressSize(cngwToken);
                deploy.m_moneyPrecision = ProjectGateway.INSTANCE.getMoneyPrecision(cngwToken);
                deploy.m_dateSize = ProjectGateway.INSTANCE.getDateSize(cngwToken);
                deploy.m_serverVersion = ProjectGateway.INSTANCE.getServerVersion(cngwToken);
                deploy.m_bigEndian = ProjectGateway.INSTANCE.isBigEndian(cngwToken);
                // Only deployments that went through this hosted path are set to valid here;
                // others keep whatever DeploymentImpl gave them.
                deploy.m_valid = true;
                
                Map<String,Object> dataGateway = new HashMap<String,Object>();
                ProjectGateway.INSTANCE.getDataGateway(cngwToken, dataGateway);
                
                // The casts assume getDataGateway put an Integer under "port" and a String under
                // "host"; any other type raises ClassCastException. A missing key yields null.
                deploy.m_dataGwyPort = (Integer) dataGateway.get("port");
                deploy.m_dataGwyHost = (String) dataGateway.get("host");
                // Releases the per-deployment token once all its values have been copied into the
                // deployment; the token must not be used after this.
                ProjectGateway.INSTANCE.deinit(cngwToken);
            }
            
            deployments.add(deploy);
        }

        // A zero-length array is passed in, so toArray sizes the result. No deployments gives an
        // empty array, not null.
        return deployments.toArray(new Project.Deployment[0]);
    }
    
    /**
     * Converts one property value into a map. "type" holds the type's string form and "value" the
     * raw value. "encrypted" is added only when the value is encrypted, and then as the string
     * "true", not a boolean. Example: an unencrypted value gives just type and value.
     */
    private static Map< String, Object > toXmlRpc(Server.DataService.Property.Value value)
    {
        Map<String , Object > xmlRpc = new HashMap<String, Object>();
        if (value.getObject().isEncrypted())
        {
            xmlRpc.put("encrypted", "true");
        }
        xmlRpc.put("type", value.getObject().getType().toString());
        xmlRpc.put("value", value.getObject().getValue());
        return xmlRpc;
    }
    
    /**
     * Converts a full property for the add path. "protected" is always written as a Boolean, and
     * the default value is nested through the value overload. The four optional value groups
     * become name-to-value maps, each added only when not empty. Example: node values n1 and n2
     * with nothing else gives protected false and a node-values map holding n1 and n2.
     */
    private static Map< String, Object > toXmlRpc(Server.DataService.Property property)
    {
        Map<String , Object > xmlRpc = new HashMap<String, Object>();
        if (property.isProtected())
        {
            xmlRpc.put("protected", true);
        }
        else
        {
            xmlRpc.put("protected", false);
        }
        
        if (property.hasDefaultValue())
        {
            xmlRpc.put("default-value", toXmlRpc(property.getDefaultValue()));
        }
        
        // The node, OS-name, OS-family and OS-type groups below are built the same way. Each is
        // keyed by ValueName.getName() and converted with the value overload, and differs only in
        // its key set and its output key.
        Set<Server.DataService.Property.ValueName> nodeKeys = property.nodeKeySet();
        if (nodeKeys.size() > 0)
        {
            Map<String , Object > nodeMap = new HashMap<String, Object>();
            for (Server.DataService.Property.ValueName nodeName : nodeKeys)
            {
                nodeMap.put(nodeName.getName(), toXmlRpc(property.getValue(nodeName)));
            }
            xmlRpc.put("node-values", nodeMap);
        }
        
        Set<Server.DataService.Property.ValueName> osNameKeys = property.osNameKeySet();
        if (osNameKeys.size() > 0)
        {
            Map<String , Object > osNameMap = new HashMap<String, Object>();
            for (Server.DataService.Property.ValueName osName : osNameKeys)
            {
                osNameMap.put(osName.getName(), toXmlRpc(property.getValue(osName)));
            }
            xmlRpc.put("os-name-values", osNameMap);
        }
        
        Set<Server.DataService.Property.ValueName> osFamilyKeys = property.osFamilyKeySet();
        if (osFamilyKeys.size() > 0)
        {
            Map<String , Object > osFamilyMap = new HashMap<String, Object>();
            for (Server.DataService.Property.ValueName osFamily : osFamilyKeys)
            {
                osFamilyMap.put(osFamily.getName(), toXmlRpc(property.getValue(osFamily)));
            }
            xmlRpc.put("os-family-values", osFamilyMap);
        }
        
        Set<Server.DataService.Property.ValueName> osTypeKeys = property.osTypeKeySet();
        if (osTypeKeys.size() > 0)
        {
            Map<String , Object > osTypeMap = new HashMap<String, Object>();
            for (Server.DataService.Property.ValueName osType : osTypeKeys)
            {
                osTypeMap.put(osType.getName(), toXmlRpc(property.getValue(osType)));
            }
            xmlRpc.put("os-type-values", osTypeMap);
        }
        
        return xmlRpc;
    }
    
    /**
     * Builds the request for addDataService. "dataservice-name" is always present, and
     * "workspace-name" is left out when the workspace is null. The attribute and property sections
     * are added only when they have entries, so a config with neither sends just the name and the
     * optional workspace.
     */
    public static Map<String, Object> toXmlRpc(ServerController.DataServiceConfig config)
    {
        Map<String,Object> xmlRpc = new HashMap<String, Object>();
        xmlRpc.put("dataservice-name", config.getName());
        
        if( config.getWorkspace() != null)
            xmlRpc.put("workspace-name", config.getWorkspace());
        
        Set<Server.DataService.AttributeName> attrKeys = config.attributeKeySet();
        if (attrKeys.size() > 0)
        {
            Map<String , Object > attrMap = new HashMap<String, Object>();
            for (Server.DataService.AttributeName attrName : attrKeys)
            {
                Server.DataService.Attribute attr = config.getAttribute(attrName);
                // The map key is taken from the attribute's own name, not from the loop variable.
                // The value is stored as the raw attribute value.
                attrMap.put(attr.getName().getName(), attr.getValue());
            }
            xmlRpc.put("dataservice-attributes", attrMap);
        }
        
        Set<Server.DataService.PropertyName> propKeys = config.propertyKeySet();
        if (propKeys.size() > 0)
        {
            Map<String , Object > propertyMap = new HashMap<String, Object>();
            for (Server.DataService.PropertyName propName : propKeys)
            {
                Server.DataService.Property property = config.getProperty(propName);
                // Each property is flattened by the property overload, so it carries "protected"
                // and any non-empty value groups, but no "action" key.
                Map<String , Object > propXmlRpc = toXmlRpc(property);
                propertyMap.put(property.getName().getName(), propXmlRpc);
            }
            xmlRpc.put("dataservice-properties", propertyMap);
        }
        return xmlRpc;
    }
    
    /**
     * Builds the request for updateDataService. It differs from the config overload in three ways:
     * it can send a version, it can send attribute removals, and each property entry gets an
     * "action" of add, update or remove.
     */
    public static Map<String, Object> toXmlRpc(ServerController.DataServiceUpdate config)
    {
        Map<String,Object> xmlRpc = new HashMap<String, Object>();
        xmlRpc.put("dataservice-name", config.getName());
        
        if( config.getWorkspace() != null)
            xmlRpc.put("workspace-name", config.getWorkspace());
        
        // The version is sent only when both it and its instance are non-null. Revision is copied
        // as returned, even if null.
        if ((config.getVersion() != null) && (config.getVersion().getInstance() != null))
        {
            Map<String,Object> versionMap = new HashMap<String, Object>();
            versionMap.put("instance", config.getVersion().getInstance());
            versionMap.put("revision", config.getVersion().getRevision());
            xmlRpc.put("dataservice-version", versionMap);
        }
        
        Set<Server.DataService.AttributeName> attrKeys = config.attributeKeySet();
        if (attrKeys.size() > 0)
        {
            Map<String , Object > attrMap = new HashMap<String, Object>();
            Set<String> removeSet = new HashSet<String> ();
            for (Server.DataService.AttributeName attrName : attrKeys)
            {
                Server.DataService.Attribute attr = config.getAttribute(attrName);
                // Attributes marked for removal go into the name set, and all others are sent as
                // name-to-value settings. Example: a set to 1 and b marked for removal gives
                // attributes {a=1} and a removal list of [b].
                if (attr instanceof ServerController.DataServiceUpdate.AttributeRemove)
                {
                    removeSet.add(attr.getName().getName());
                }
                else
                {
                    attrMap.put(attr.getName().getName(), attr.getValue());
                }
            }
            // When every attribute is a removal, the settings map is empty and
            // "dataservice-attributes" is left out.
            if (attrMap.size() > 0)
            {
                xmlRpc.put("dataservice-attributes", attrMap);
            }
            
            // The remove-all flag, a Boolean here, is written only inside the non-empty attribute
            // check. With no attribute keys, neither this flag nor a removal list is sent.
            if (config.isRemoveAllAttributes())
            {
                xmlRpc.put("dataservice-attributes-remove-all", true);
            }
            else
            {
                xmlRpc.put("dataservice-attributes-remove-all", false);
                if (removeSet.size() > 0)
                {
                    // The individual removal names are sent only when remove-all is false. Under
                    // remove-all they are dropped, while new settings in attrMap are still sent.
                    xmlRpc.put("dataservice-attributes-remove", removeSet.toArray());
                }
            }
        }
        
        // The type checks below are tried in order: PropertyRemove, then PropertyUpdate, then
        // anything else, which is treated as an addition.
        Set<Server.DataService.PropertyName> propKeys = config.propertyKeySet();
        if (propKeys.size() > 0)
        {
            Map<String , Object > propertyMap = new HashMap<String, Object>();
            for (Server.DataService.PropertyName propName : propKeys)
            {
                Server.DataService.Property property = config.getProperty(propName);
                if (property instanceof ServerController.DataServiceUpdate.PropertyRemove)
                {
                    // Under remove-all properties, a single removal adds nothing. Otherwise the
                    // entry is just {action=remove}, with no property details.
                    if (!config.isRemoveAllProperties())
                    {
                        Map<String,Object> action = new HashMap<String, Object>();
                        action.put("action", "remove");
                        propertyMap.put(property.getName().getName(), action);
                    }
                }
                else if (property instanceof ServerController.DataServiceUpdate.PropertyUpdate)
                {
                    ServerController.DataServiceUpdate.PropertyUpdate update = (ServerController.DataServiceUpdate.PropertyUpdate)property;
                    Map<String , Object > propXmlRpc = new HashMap<String, Object>();
                    propXmlRpc.put("action", "update");
                    // "protected" is written only when true, so an update cannot send false. The
                    // add path writes both true and false.
                    if (update.isProtected())
                    {
                        propXmlRpc.put("protected", true);
                    }

                    // The default value is classified by type. A removal marker sends
                    // "default-value-remove" as "true". A real default value sends "false" plus
                    // the nested value. Anything else, null included, sends neither key.
                    Server.DataService.Property.Value defValue = property.getDefaultValue();
                    if (defValue instanceof ServerController.DataServiceUpdate.PropertyUpdate.DefaultValueRemove)
                    {
                        propXmlRpc.put("default-value-remove", "true");
                    }
                    else if (defValue instanceof Server.DataService.Property.DefaultValue) 
                    {
                        propXmlRpc.put("default-value-remove", "false");
                        propXmlRpc.put("default-value", toXmlRpc(defValue));
                    }
                    
                    // These remove-all flags are the strings "true" and "false", while the
                    // data-service-level remove-all flags are Booleans. The flag is sent whether
                    // or not any node values exist.
                    if (update.isRemoveAllNodeValues())
                    {
                        propXmlRpc.put("node-values-remove-all", "true");
                    }
                    else
                    {
                        propXmlRpc.put("node-values-remove-all", "false");
                    }
                    
                    // Node values split into removals and settings. The removal list is dropped
                    // under remove-all, but settings are still sent, so clearing and setting again
                    // can go in one request. Example: n1 set and n2 removed, without remove-all,
                    // gives node-values {n1} and node-values-remove [n2].
                    Set<Server.DataService.Property.ValueName> nodeKeys = property.nodeKeySet();
                    if (nodeKeys.size() > 0)
                    {
                        Map<String , Object > propNodeMap = new HashMap<String, Object>();
                        Set<String> removeSet = new HashSet<String> ();
                        for (Server.DataService.Property.ValueName nodeKey : nodeKeys)
                        {
                            Server.DataService.Property.Value nodeValue = property.getValue(nodeKey);
                            if (nodeValue instanceof ServerController.DataServiceUpdate.PropertyUpdate.NodeValueRemove)
                            {
                                removeSet.add(nodeValue.getName().getName());
                            }
                            else
                            {
                                propNodeMap.put(nodeValue.getName().getName(), toXmlRpc(nodeValue));
                            }
                        }

                        if (!update.isRemoveAllNodeValues())
                        {
                            if (removeSet.size() > 0)
                            {
                                propXmlRpc.put("node-values-remove", removeSet.toArray());
                            }
                        }
                        if (propNodeMap.size() > 0)
                        {
                            propXmlRpc.put("node-values", propNodeMap);
                        }
                    }
                    
                    // OS-name values follow the same pattern as node values: a string remove-all
                    // flag that is always sent, then settings, plus removals sent only when
                    // remove-all is false.
                    if (update.isRemoveAllOsNameValues())
                    {
                        propXmlRpc.put("os-name-values-remove-all", "true");
                    }
                    else
                    {
                        propXmlRpc.put("os-name-values-remove-all", "false");
                    }
                    
                    Set<Server.DataService.Property.ValueName> osNameKeys = property.osNameKeySet();
                    if (osNameKeys.size() > 0)
                    {
                        Map<String , Object > propOsNameMap = new HashMap<String, Object>();
                        Set<String> removeSet = new HashSet<String> ();
                        for (Server.DataService.Property.ValueName osNameKey : osNameKeys)
                        {
                            Server.DataService.Property.Value osNameValue = property.getValue(osNameKey);
                            if (osNameValue instanceof ServerController.DataServiceUpdate.PropertyUpdate.OsNameValueRemove)
                            {
                                removeSet.add(osNameValue.getName().getName());
                            }
                            else
                            {
                                propOsNameMap.put(osNameValue.getName().getName(), toXmlRpc(osNameValue));
                            }
                            
                        }
                        
                        if (!update.isRemoveAllOsNameValues())
                        {
                            if (removeSet.size() > 0)
                            {
                                propXmlRpc.put("os-name-values-remove", removeSet.toArray());
                            }
                        }
                        if (propOsNameMap.size() > 0)
                        {
                            propXmlRpc.put("os-name-values", propOsNameMap);
                        }
                    }
                    
                    // OS-family values repeat the node-value pattern with the OsFamilyValueRemove
                    // marker and the os-family keys.
                    if (update.isRemoveAllOsFamilyValues())
                    {
                        propXmlRpc.put("os-family-values-remove-all", "true");
                    }
                    else
                    {
                        propXmlRpc.put("os-family-values-remove-all", "false");
                    }
                    
                    Set<Server.DataService.Property.ValueName> osFamilyKeys = property.osFamilyKeySet();
                    if (osFamilyKeys.size() > 0)
                    {
                        Map<String , Object > propNodeOsFamily = new HashMap<String, Object>();
                        Set<String> removeSet = new HashSet<String> ();
                        for (Server.DataService.Property.ValueName osFamilyKey : osFamilyKeys)
                        {
                            Server.DataService.Property.Value osFamilyValue = property.getValue(osFamilyKey);
                            if (osFamilyValue instanceof ServerController.DataServiceUpdate.PropertyUpdate.OsFamilyValueRemove)
                            {
                                removeSet.add(osFamilyValue.getName().getName());
                            }
                            else
                            {
                                propNodeOsFamily.put(osFamilyValue.getName().getName(), toXmlRpc(osFamilyValue));
                            }
                        }
                        if (!update.isRemoveAllOsFamilyValues())
                        {
                            if (removeSet.size() > 0)
                            {
                                propXmlRpc.put("os-family-values-remove", removeSet.toArray());
                            }
                        }
                        if (propNodeOsFamily.size() > 0)
                        {
                            propXmlRpc.put("os-family-values", propNodeOsFamily);
                        }
                    }
                    
                    // OS-type values repeat the pattern once more with OsTypeValueRemove and the
                    // os-type keys. This is the last value group for an update.
                    if (update.isRemoveAllOsTypeValues())
                    {
                        propXmlRpc.put("os-type-values-remove-all", "true");
                    }
                    else
                    {
                        propXmlRpc.put("os-type-values-remove-all", "false");
                    }
                    
                    Set<Server.DataService.Property.ValueName> osTypeKeys = property.osTypeKeySet();
                    if (osTypeKeys.size() > 0)
                    {
                        Map<String , Object > propNodeOsType = new HashMap<String, Object>();
                        Set<String> removeSet = new HashSet<String> ();
                        for (Server.DataService.Property.ValueName osTypeKey : osTypeKeys)
                        {
                            Server.DataService.Property.Value osTypeValue = property.getValue(osTypeKey);
                            if (osTypeValue instanceof ServerController.DataServiceUpdate.PropertyUpdate.OsTypeValueRemove)
                            {
                                removeSet.add(osTypeValue.getName().getName());
                            }
                            else
                            {
                                propNodeOsType.put(osTypeValue.getName().getName(), toXmlRpc(osTypeValue));
                            }
                        }
                        
                        if (!update.isRemoveAllOsTypeValues())
                        {
                            if (removeSet.size() > 0)
                            {
                                propXmlRpc.put("os-type-values-remove", removeSet.toArray());
                            }
                        }
                        if (propNodeOsType.size() > 0)
                        {
                            propXmlRpc.put("os-type-values", propNodeOsType);
                        }
                    }
                    
                    // The update entry is stored even if only the action and the string remove-all
                    // flags are in it.
                    propertyMap.put(property.getName().getName(), propXmlRpc);
                }
                else
                {
                    // Any property that is neither a removal nor an update is sent in full through
                    // the property overload, with "action" set to "add".
                    Map<String , Object > propXmlRpc = toXmlRpc( property );
                    propXmlRpc.put("action", "add");
                    propertyMap.put(property.getName().getName(), propXmlRpc);
                }
               
            }
            // The map can still be empty when every property is a removal under remove-all, and
            // then the section is left out.
            if (propertyMap.size() > 0)
            {
                xmlRpc.put("dataservice-properties", propertyMap);
            }
            // As with attributes, this Boolean flag is written only when at least one property key
            // exists.
            if (config.isRemoveAllProperties())
            {
                xmlRpc.put("dataservice-properties-remove-all", true);
            }
            else
            {
                xmlRpc.put("dataservice-properties-remove-all", false);
                
            }
        }
        return xmlRpc;
    }

    @Override
    public void addDataService(DataServiceConfig config) throws IOException, ServerErrorException, LoginException
    {
        try
        {
            // The config is serialized inside the try, but any non-IOException from toXmlRpc
            // propagates without reaching processIOException.
            ServerGateway.INSTANCE.addDataService(m_token, toXmlRpc(config));
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @Override
    public void removeDataService(String dsName) throws IOException,
            ServerErrorException, LoginException
    {
        // Passing null for the workspace means the request leaves out "workspace-name".
        removeDataService(null, dsName);
    }

    @Override
    public void removeDataService(String workspace, String dsName)
            throws IOException, ServerErrorException, LoginException
    {
        try
        {
            // The map carries "dataservice-name" always and "workspace-name" only when a workspace
            // is given, the same naming the toXmlRpc builders use.
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            if (workspace != null)
            {
                parameterMap.put("workspace-name", workspace);
            }
            parameterMap.put("dataservice-name", dsName);
            ServerGateway.INSTANCE.removeDataService(m_token, parameterMap);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @Override
    public void updateDataService(DataServiceUpdate config) throws IOException,
            ServerErrorException, LoginException
    {
        try
        {
            ServerGateway.INSTANCE.updateDataService(m_token, toXmlRpc(config));
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    public Map<String, Object> executeService(String workspace, String serviceName,
            Map<String, Object> parameterMap) throws IOException,
            ServerErrorException, LoginException
    {
        try
        {
            // The gateway's result map is returned as is. There is no @Override, so this method is
            // not tied to the ServerController contract.
            return ServerGateway.INSTANCE.executeService(m_token, workspace, serviceName, parameterMap);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @Override
    public void addRole(String role) throws IOException, ServerErrorException, LoginException
    {
        try
        {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            // The role name is sent under the single key "policy-role". The same one-key map shape
            // is used for removal.
            parameterMap.put("policy-role", role);
            ServerGateway.INSTANCE.addRole(m_token, parameterMap);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @Override
    public void removeRole(String role) throws IOException, ServerErrorException, LoginException
    {
        try
        {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("policy-role", role);
            ServerGateway.INSTANCE.removeRole(m_token, parameterMap);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }
    
    /**
     * Copies the permission's parts into the caller's map, and each null part is left out.
     * Privilege, privilege type and resource type are written through getText(); the resource is
     * put in directly.
     */
    private void toXmlRpc(Permission permission, Map<String, Object> parameterMap)
    {
        if (permission.getPrivilege() != null)
            parameterMap.put("policy-privilege", permission.getPrivilege().getText());
        if (permission.getPrivilegeType() != null)
            parameterMap.put("policy-privilege-type", permission.getPrivilegeType().getText());
        if (permission.getResource() != null)
            parameterMap.put("policy-resource", permission.getResource());
        if (permission.getResourceType() != null)
            parameterMap.put("policy-resource-type", permission.getResourceType().getText());
    }

    @Override
    public void grantPermissionToUser(Permission p, String userName, boolean grantOption) throws IOException, ServerErrorException, LoginException
    {
        try
        {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            // A user permission grant is identified by grant type "permission" and grantee type
            // "user". The permission keys are then merged into the same map.
            parameterMap.put("policy-grant-type", "permission");
            parameterMap.put("policy-grantee", userName);
            parameterMap.put("policy-grantee-type", "user");
            // The grant option is sent as a string, as in the role grant path.
            parameterMap.put("policy-grant-option", Boolean.toString(grantOption));
            toXmlRpc(p, parameterMap);
            ServerGateway.INSTANCE.grantPolicy(m_token, parameterMap);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @Override
    public void grantPermissionToRole(Permission p, String roleName) throws IOException, ServerErrorException, LoginException
    {
        try
        {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            // Role grants use grantee type "role" and include no grant option key, unlike the user
            // grants.
            parameterMap.put("policy-grant-type", "permission");
            parameterMap.put("policy-grantee", roleName);
            parameterMap.put("policy-grantee-type", "role");
            toXmlRpc(p, parameterMap);
            ServerGateway.INSTANCE.grantPolicy(m_token, parameterMap);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @Override
    public void grantRoleToUser(String roleName, String userName, boolean grantOption) throws IOException, ServerErrorException, LoginException
    {
        try
        {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            // Grant type "role" tells the gateway to grant the role in "policy-grant-role" rather
            // than a permission; the grant option is sent as a string.
            parameterMap.put("policy-grant-type", "role");
            parameterMap.put("policy-grantee", userName);
            parameterMap.put("policy-grantee-type", "user");
            parameterMap.put("policy-grant-role", roleName);
            parameterMap.put("policy-grant-option", Boolean.toString(grantOption));
            ServerGateway.INSTANCE.grantPolicy(m_token, parameterMap);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }
    }

    @Override
    public void revokePermissionFromUser(Permission p, String userName) throws IOException, ServerErrorException, LoginException
    {
        try
        {
            // Revocation uses the same keys as the matching grant except the grant option, and the
            // request goes to revokePolicy.
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("policy-grant-type", "permission");
            parameterMap.put("policy-grantee", userName);
            parameterMap.put("policy-grantee-type", "user");
            toXmlRpc(p, parameterMap);
            ServerGateway.INSTANCE.revokePolicy(m_token, parameterMap);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }        
    }

    @Override
    public void revokePermissionFromRole(Permission p, String roleName) throws IOException, ServerErrorException, LoginException
    {
        try
        {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            // Mirrors the role permission grant, with the same keys, sent to revokePolicy.
            parameterMap.put("policy-grant-type", "permission");
            parameterMap.put("policy-grantee", roleName);
            parameterMap.put("policy-grantee-type", "role");
            toXmlRpc(p, parameterMap);
            ServerGateway.INSTANCE.revokePolicy(m_token, parameterMap);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }        
    }

    @Override
    public void revokeRoleFromUser(String roleName, String userName) throws IOException, ServerErrorException, LoginException
    {
        try
        {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            // Identifies the role membership to remove by grant type "role", the user as grantee
            // and the role name.
            parameterMap.put("policy-grant-type", "role");
            parameterMap.put("policy-grantee", userName);
            parameterMap.put("policy-grantee-type", "user");
            parameterMap.put("policy-grant-role", roleName);
            ServerGateway.INSTANCE.revokePolicy(m_token, parameterMap);
        }
        catch(IOException ioe)
        {
            m_serverImpl.processIOException(ioe);
            throw ioe;
        }        
    }

    @Override
    public Discovery getDiscovery()
    {
        // Each call returns a new DiscoveryImpl built on this controller; nothing is cached here.
        return new DiscoveryImpl(this);
    }

}
