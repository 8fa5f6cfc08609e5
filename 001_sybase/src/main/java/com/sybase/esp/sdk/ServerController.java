/*
 * Declares the cluster administration operations and the request objects they take.
 * ApplicationConfig gathers runtime options and InstanceConfig entries, and its getParameterMap
 * nests one map per instance into an array under the instance-list key. DataServiceConfig reads a
 * DataServices XML file: fromXml walks DataService, Attributes and Properties through
 * parseDataService, parseProperty and parseValueObject, and the children helper keeps only element
 * nodes. toXml writes configs back through the two toElement overloads in a form fromXml accepts.
 * DataServiceUpdate adds remove-all flags and subclasses whose class marks an attribute, property
 * or value for removal.
 */
package com.sybase.esp.sdk;

import com.sybase.esp.cluster.policy.Permission;
import com.sybase.esp.sdk.adapter.Discovery;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.sdk.exception.XmlParseException;
import com.sybase.esp.sdk.internal.LegacyService;
import com.sybase.esp.sdk.internal.ServerConstants;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Administers the cluster a {@link Server} is connected to: workspaces, applications, data
 * services, roles and permissions. Obtained through {@link Server#getServerController()}.
 *
 * Timeouts are in milliseconds. An instance index selects one instance of a multi-instance
 * application; the overloads without one act on the whole application.
 */
public abstract class ServerController
{
    public abstract void addWorkspace(String name) throws ServerErrorException, IOException;

    /**
     * When failIfExists is true an existing workspace is refused; removeWorkspace's failIfMissing
     * likewise refuses a missing one. The one-argument forms add leniently and remove strictly.
     */
    public abstract void addWorkspace(String name, boolean failIfExists) throws ServerErrorException, IOException;

    public abstract void removeWorkspace(String name) throws ServerErrorException, IOException;

    public abstract void removeWorkspace(String name, boolean failIfMissing) throws ServerErrorException, IOException;

    public abstract void addApplication(ApplicationConfig config) throws IOException, ServerErrorException;

    /**
     * Starts the application and waits up to timeout for it to reach STARTED.
     */
    public abstract void startApplication(String workspace, String application, int timeout)
            throws IOException, ServerErrorException;

    /**
     * Starts one instance of the application and waits up to timeout for it to reach STARTED.
     */
    public abstract void startApplication(String workspace, String application, int instanceIndex, int timeout)
            throws IOException, ServerErrorException;

    public abstract void startApplication(ApplicationConfig config, int timeout) throws IOException, ServerErrorException;

    /**
     * Stops the application and waits up to timeout for it to reach STOPPED.
     */
    public abstract void stopApplication(String workspace, String application, int timeout)
            throws IOException, ServerErrorException;

    public abstract void stopApplication(String workspace, String application, int instanceIndex, int timeout)
            throws IOException, ServerErrorException;

    public abstract void stopApplication(ApplicationConfig config, int timeout) throws IOException, ServerErrorException;

    public abstract void waitForStatus(String workspace, String application, Server.Status status, int timeout)
            throws ServerErrorException, IOException;

    public abstract void waitForStatus(ApplicationConfig config, Server.Status status, int timeout)
            throws ServerErrorException, IOException;

    public abstract void removeApplication(String workspace, String application) throws IOException, ServerErrorException;

    public abstract void removeApplication(ApplicationConfig config) throws IOException, ServerErrorException;

    public abstract void stopNode(String node) throws IOException, ServerErrorException;

    public abstract void reloadPolicy() throws IOException, ServerErrorException;

    /**
     * Has the cluster encrypt the text with its cipher key; returns the encrypted bytes, or null
     * when the cluster returns none.
     */
    public abstract byte[] getEncryptedBytes(String encryptionKey)
            throws EntityNotFoundException, IOException, ServerErrorException;

    public abstract void deployPublicKey(String publicKeyId, byte[] publicKeyBytes)
            throws EntityNotFoundException, IOException, ServerErrorException;

    public abstract Project.Deployment[] getDeployments(String workspace, String application)
            throws IOException, ServerErrorException, LoginException;

    public abstract void addDataService(DataServiceConfig config) throws IOException, ServerErrorException, LoginException;

    public abstract void removeDataService(String dsName) throws IOException, ServerErrorException, LoginException;

    public abstract void removeDataService(String workspace, String dsName)
            throws IOException, ServerErrorException, LoginException;

    public abstract void updateDataService(DataServiceUpdate config) throws IOException, ServerErrorException, LoginException;

    public abstract void addRole(String role) throws IOException, ServerErrorException, LoginException;

    public abstract void removeRole(String role) throws IOException, ServerErrorException, LoginException;

    public abstract void grantPermissionToUser(Permission p, String userName, boolean grantOption)
            throws IOException, ServerErrorException, LoginException;

    public abstract void grantPermissionToRole(Permission p, String roleName)
            throws IOException, ServerErrorException, LoginException;

    public abstract void grantRoleToUser(String roleName, String userName, boolean grantOption)
            throws IOException, ServerErrorException, LoginException;

    public abstract void revokePermissionFromUser(Permission p, String userName)
            throws IOException, ServerErrorException, LoginException;

    public abstract void revokePermissionFromRole(Permission p, String roleName)
            throws IOException, ServerErrorException, LoginException;

    public abstract void revokeRoleFromUser(String roleName, String userName)
            throws IOException, ServerErrorException, LoginException;

    public abstract Discovery getDiscovery();

    /**
     * Describes an application to add: its workspace, name and type, the runtime options the
     * application type reads (for a project "ccx" and "ccr", for an adapter "arc", plus the
     * deployment options) and its instances. Without instances the cluster creates one.
     */
    public static final class ApplicationConfig
    {
        /**
         * The workspace, name and type are fixed at construction; only the options and instances
         * grow afterwards.
         */
        private final String m_workspace;
        private final String m_name;
        private final String m_type;
        /**
         * Values are String or byte[], the only types the two addOption overloads put in.
         */
        private final Map<String, Object> m_options = new HashMap<String, Object>();
        /**
         * Kept in insertion order, which becomes the order of the instance array that
         * getParameterMap sends.
         */
        private final List<InstanceConfig> m_instances = new ArrayList<InstanceConfig>();

        /**
         * Private, so every config comes from a newInstance factory, and the type is always held
         * as its string form.
         */
        private ApplicationConfig(String workspace, String name, String type)
        {
            m_workspace = workspace;
            m_name = name;
            m_type = type;
        }

        public static ApplicationConfig newInstance(String workspace, String name, Server.Application.Type type)
        {
            // type.string() turns the enum into the wire string; the String overload below passes
            // its type through unchecked.
            return new ApplicationConfig(workspace, name, type.string());
        }

        /**
         * The project archive is sent as the "ccx" runtime option.
         */
        public static ApplicationConfig newInstance(String workspace, String name, Server.Application.Type type, byte[] ccx)
        {
            // Builds the config through the three-argument overload, then stores the archive array
            // itself, not a copy, so changes to it before the request is built still show up.
            ApplicationConfig config = newInstance(workspace, name, type);
            config.addOption(ServerConstants.s_ccx, ccx);
            return config;
        }

        public static ApplicationConfig newInstance(String workspace, String name, String type)
        {
            return new ApplicationConfig(workspace, name, type);
        }

        /**
         * A later option with the same name replaces the earlier one.
         */
        public void addOption(String name, String value)
        {
            m_options.put(name, value);
        }

        /**
         * Shares one map with the String overload, so a byte[] option replaces a String option of
         * the same name and the other way round.
         */
        public void addOption(String name, byte[] value)
        {
            m_options.put(name, value);
        }

        public void addInstance(InstanceConfig instance)
        {
            m_instances.add(instance);
        }

        public String getWorkspace() { return m_workspace; }
        public String getName() { return m_name; }

        /**
         * Builds a new request map for Cluster.addApplication on every call, since the gateway adds
         * the session id to the map it is given. The runtime options and the instance list are
         * left out when empty.
         */
        public Map<String, Object> getParameterMap()
        {
            // Example: workspace "ws", name "app", one "ccx" option and two instances give five
            // keys: workspace, name, type, a runtime map with one entry, and an instance array of
            // length 2. With no options and no instances only the first three keys are set.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(ServerConstants.s_workspaceName, m_workspace);
            map.put(ServerConstants.s_applicationName, m_name);
            map.put(ServerConstants.s_applicationType, m_type);
            if (!m_options.isEmpty())
            {
                // Copies the options map so later addOption calls do not change a map already
                // built; the copy is shallow, so byte[] values are shared.
                map.put(ServerConstants.s_applicationRuntime, new HashMap<String, Object>(m_options));
            }
            if (!m_instances.isEmpty())
            {
                // The instances are sent as an Object[] of maps, each built by
                // InstanceConfig.getParameterMap in addInstance order.
                Object[] instances = new Object[m_instances.size()];
                for (int i = 0; i < instances.length; i++)
                {
                    instances[i] = m_instances.get(i).getParameterMap();
                }
                map.put(ServerConstants.s_applicationInstanceList, instances);
            }
            return map;
        }
    }

    /**
     * One instance of an application: its name, affinities and failover policy.
     */
    public static final class InstanceConfig
    {
        /**
         * May be null, since newInstance does not check it; getParameterMap then leaves the name
         * out.
         */
        private final String m_name;
        /**
         * One map per addAffinity call, holding only the parts that were not null.
         */
        private final List<Map<String, Object>> m_affinities = new ArrayList<Map<String, Object>>();
        /**
         * Null until setFailover runs; getParameterMap uses its nullness to decide whether
         * failover keys are sent.
         */
        private Integer m_failuresPerInterval;
        /**
         * Set only together with m_failuresPerInterval, so it is non-null whenever that field is.
         */
        private Integer m_failuresInterval;

        /**
         * Private, so instances come only from newInstance.
         */
        private InstanceConfig(String name)
        {
            m_name = name;
        }

        public static InstanceConfig newInstance(String name)
        {
            return new InstanceConfig(name);
        }

        /**
         * type is "controller" or "instance", charge "positive" or "negative", strength "strong"
         * or "weak", value the controller or instance named. A null part is left out (XML-RPC has
         * no null), and the cluster then takes a positive, weak affinity.
         */
        public void addAffinity(String type, String charge, String strength, String value)
        {
            // Each call adds a new entry, even when all four parts are null, which adds an empty
            // affinity. Example: ("controller", null, "strong", "node1") gives three keys, with no
            // charge key.
            Map<String, Object> affinity = new HashMap<String, Object>();
            if (type != null) affinity.put("affinity-type", type);
            if (charge != null) affinity.put("affinity-charge", charge);
            if (strength != null) affinity.put("affinity-strength", strength);
            if (value != null) affinity.put("affinity-subject", value);
            m_affinities.add(affinity);
        }

        /**
         * Enables failover: the instance is restarted until it fails more than failuresPerInterval
         * times within failuresInterval seconds.
         */
        public void setFailover(int failuresPerInterval, int failuresInterval)
        {
            // A second call overwrites both values; there is no way to turn failover off again.
            m_failuresPerInterval = Integer.valueOf(failuresPerInterval);
            m_failuresInterval = Integer.valueOf(failuresInterval);
        }

        private Map<String, Object> getParameterMap()
        {
            Map<String, Object> map = new HashMap<String, Object>();
            if (m_name != null)
            {
                map.put(ServerConstants.s_applicationInstanceName, m_name);
            }
            // toArray gives an Object[] of the affinity maps in the order they were added.
            if (!m_affinities.isEmpty())
            {
                map.put("affinity-list", m_affinities.toArray());
            }
            // Testing one field is enough because setFailover is the only writer and always sets
            // both.
            if (m_failuresPerInterval != null)
            {
                map.put(ServerConstants.s_failoverFailuresPerInterval, m_failuresPerInterval);
                map.put(ServerConstants.s_failoverFailuresInterval, m_failuresInterval);
            }
            return map;
        }
    }

    /**
     * A data service to add. Its attributes and properties are made with the inherited inner
     * classes (config.new Attribute(name, value), config.new Property(name)).
     *
     * The XML form (fromXml/toXml) is the DataServices document the admin console writes:
     * DataServices / DataService name [workspace] / Attributes / Attribute name, and
     * Properties / Property name encrypted protected / DefaultValue, NodeValue, OsNameValue,
     * OsFamilyValue, OsTypeValue (name, type string|list|binary; a list holds Item elements, a
     * binary value is base64 text).
     */
    public static class DataServiceConfig extends Server.DataService
    {
        public DataServiceConfig(String name)
        {
            super(name);
        }

        public DataServiceConfig(String workspace, String name)
        {
            super(workspace, name);
        }

        /**
         * Copies the workspace, name, attributes and properties of another data service, such as
         * one returned by Server.getDataServices.
         */
        public DataServiceConfig(Server.DataService dataService)
        {
            // Keeps the source's workspace and name, so the copy targets the same data service.
            super(dataService.getWorkspace(), dataService.getName());
            for (AttributeName key : dataService.attributeKeySet())
            {
                // Each attribute is rebuilt through the copy constructor with this config as its
                // outer instance.
                addAttribute(new Attribute(dataService.getAttribute(key)));
            }
            for (PropertyName key : dataService.propertyKeySet())
            {
                Property from = dataService.getProperty(key);
                // A new Property is made by name, not reused, so it belongs to this config; only
                // its protected flag and values are carried over.
                Property property = new Property(from.getName().getName());
                property.setProtected(from.isProtected());
                for (Property.ValueName valueName : from.valueKeySet())
                {
                    Property.Value value = from.getValue(valueName);
                    // Each value object is wrapped in a new ValueObject of the new property, and
                    // newValue keeps the value's kind and name.
                    property.addValue(newValue(property, valueName, property.new ValueObject(value.getObject())));
                }
                addProperty(property);
            }
        }

        /**
         * Makes a value of the same kind as valueName (default, node, OS name, family or type).
         */
        private static Property.Value newValue(Property property, Property.ValueName valueName, Property.ValueObject object)
        {
            // Checked kind by kind; a DefaultValueName, or any kind not listed, falls through to a
            // DefaultValue and its name is dropped.
            if (valueName instanceof Property.NodeValueName)
                return property.new NodeValue(valueName.getName(), object);
            if (valueName instanceof Property.OsNameValueName)
                return property.new OsNameValue(valueName.getName(), object);
            if (valueName instanceof Property.OsFamilyValueName)
                return property.new OsFamilyValue(valueName.getName(), object);
            if (valueName instanceof Property.OsTypeValueName)
                return property.new OsTypeValue(valueName.getName(), object);
            return property.new DefaultValue(object);
        }

        public static DataServiceConfig[] fromXml(File file)
                throws SAXException, IOException, ParserConfigurationException, XmlParseException
        {
            // Parse failures in the file surface as SAXException; only problems in structure
            // become XmlParseException.
            Element root = LegacyService.getDocumentBuilder().parse(file).getDocumentElement();
            // The tag check ignores case, so "dataservices" is accepted too.
            if (!root.getNodeName().equalsIgnoreCase("DataServices"))
            {
                throw new XmlParseException("<DataServices> element is not defined");
            }
            List<DataServiceConfig> configs = new ArrayList<DataServiceConfig>();
            // Any non-DataService child aborts the whole read with no partial result; an empty
            // DataServices element yields an empty array.
            for (Element child : children(root))
            {
                if (!child.getNodeName().equalsIgnoreCase("DataService"))
                {
                    throw new XmlParseException("Tag '" + child.getNodeName() + "' is not allowed in <DataServices>");
                }
                configs.add(parseDataService(child));
            }
            // The array keeps the order of the DataService elements in the file.
            return configs.toArray(new DataServiceConfig[configs.size()]);
        }

        private static DataServiceConfig parseDataService(Element el) throws XmlParseException
        {
            // DOM getAttribute returns "" for a missing attribute, so one isEmpty test covers both
            // missing and empty names.
            String name = el.getAttribute("name");
            if (name.isEmpty())
            {
                throw new XmlParseException("DataService \"name\" attribute does not exist or is empty");
            }
            String workspace = el.getAttribute("workspace");
            // An empty or missing workspace becomes null, matching toElement, which leaves the
            // attribute out when the workspace is null.
            DataServiceConfig ds = new DataServiceConfig(workspace.isEmpty() ? null : workspace, name);
            // Attributes and Properties may come in any order and may repeat; each adds to the
            // same data service.
            for (Element child : children(el))
            {
                if (child.getNodeName().equalsIgnoreCase("Attributes"))
                {
                    for (Element attr : children(child))
                    {
                        // An Attribute with no name is rejected with the same message as a wrong
                        // tag.
                        if (!attr.getNodeName().equalsIgnoreCase("Attribute") || attr.getAttribute("name").isEmpty())
                        {
                            throw new XmlParseException("<Attributes> of " + name + " holds a bad tag '" + attr.getNodeName() + "'");
                        }
                        // The text is taken as is, whitespace included: <Attribute name="host"> x
                        // </Attribute> gives " x ".
                        ds.addAttribute(ds.new Attribute(attr.getAttribute("name"), attr.getTextContent()));
                    }
                }
                else if (child.getNodeName().equalsIgnoreCase("Properties"))
                {
                    for (Element prop : children(child))
                    {
                        if (!prop.getNodeName().equalsIgnoreCase("Property") || prop.getAttribute("name").isEmpty())
                        {
                            throw new XmlParseException("<Properties> of " + name + " holds a bad tag '" + prop.getNodeName() + "'");
                        }
                        ds.addProperty(parseProperty(ds, prop));
                    }
                }
                else
                {
                    throw new XmlParseException("Tag '" + child.getNodeName() + "' is not allowed in <DataService>");
                }
            }
            return ds;
        }

        /**
         * encrypted applies to every value of the property; a property with encrypted values is
         * protected unless the protected attribute says otherwise.
         */
        private static Property parseProperty(DataServiceConfig ds, Element el) throws XmlParseException
        {
            // The element's name is known to be non-empty, since parseDataService checked it
            // before calling here.
            Property property = ds.new Property(el.getAttribute("name"));
            // Only "true", in any case, counts; a missing or other value means false.
            boolean encrypted = "true".equalsIgnoreCase(el.getAttribute("encrypted"));
            String protect = el.getAttribute("protected");
            // Example: encrypted="true" alone gives protected true; encrypted="true"
            // protected="false" gives false; neither attribute gives false.
            property.setProtected(protect.isEmpty() ? encrypted : "true".equalsIgnoreCase(protect));
            for (Element v : children(el))
            {
                String tag = v.getNodeName();
                // The value object is parsed before the tag is checked, so a bad type attribute is
                // reported even on an unknown tag.
                Property.ValueObject object = parseValueObject(property, v, encrypted);
                // The name check comes before the tag check, so an unknown tag with no name
                // attribute is reported as having no name rather than as not allowed; DefaultValue
                // needs no name.
                String valueName = v.getAttribute("name");
                if (tag.equalsIgnoreCase("DefaultValue"))
                    property.addValue(property.new DefaultValue(object));
                else if (valueName.isEmpty())
                    throw new XmlParseException("<" + tag + "> of property " + property.getName().getName() + " has no name");
                else if (tag.equalsIgnoreCase("NodeValue"))
                    property.addValue(property.new NodeValue(valueName, object));
                else if (tag.equalsIgnoreCase("OsNameValue"))
                    property.addValue(property.new OsNameValue(valueName, object));
                else if (tag.equalsIgnoreCase("OsFamilyValue"))
                    property.addValue(property.new OsFamilyValue(valueName, object));
                else if (tag.equalsIgnoreCase("OsTypeValue"))
                    property.addValue(property.new OsTypeValue(valueName, object));
                else
                    throw new XmlParseException("Tag '" + tag + "' is not allowed in <Property>");
            }
            return property;
        }

        private static Property.ValueObject parseValueObject(Property property, Element el, boolean encrypted)
                throws XmlParseException
        {
            String type = el.getAttribute("type");
            // A missing type attribute means string.
            if (type.isEmpty() || type.equalsIgnoreCase("string"))
            {
                return property.new ValueObject(el.getTextContent(), encrypted);
            }
            if (type.equalsIgnoreCase("list"))
            {
                // Items are the text of each Item element in document order; whitespace between
                // them is not an item, and an empty list is allowed.
                List<String> items = new ArrayList<String>();
                for (Element item : children(el))
                {
                    if (!item.getNodeName().equalsIgnoreCase("Item"))
                    {
                        throw new XmlParseException("Tag '" + item.getNodeName() + "' is not allowed in a list value");
                    }
                    items.add(item.getTextContent());
                }
                return property.new ValueObject(items, encrypted);
            }
            if (type.equalsIgnoreCase("binary"))
            {
                try
                {
                    // The MIME decoder skips line breaks and other characters outside the base64
                    // alphabet, so wrapped text decodes; trim removes surrounding whitespace
                    // first.
                    return property.new ValueObject(Base64.getMimeDecoder().decode(el.getTextContent().trim()), encrypted);
                }
                catch (IllegalArgumentException e)
                {
                    // Decoding errors such as bad padding are rethrown as XmlParseException so
                    // callers see one error type for content problems.
                    throw new XmlParseException("Binary value is not base64: " + e.getMessage());
                }
            }
            // Any other type, such as "int", is rejected with the accepted forms as the message.
            throw new XmlParseException("type=<string|list|binary>");
        }

        private static List<Element> children(Element el)
        {
            // A new list holding only element nodes; text, comment and processing-instruction
            // nodes are skipped, so indentation never reaches the parsers.
            List<Element> children = new ArrayList<Element>();
            NodeList nodes = el.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                    children.add((Element) nodes.item(i));
                }
            }
            return children;
        }

        public static String toXml(DataServiceConfig[] configs) throws ParserConfigurationException, TransformerException
        {
            // Builds a new empty document; a null configs array throws NullPointerException in the
            // loop, and an empty one gives a bare DataServices element.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("DataServices");
            doc.appendChild(root);
            for (DataServiceConfig config : configs)
            {
                root.appendChild(config.toElement(doc));
            }
            // An identity transformer serializes the tree; INDENT turns on line breaks and the
            // indent-amount property sets four spaces where the transformer supports it.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            // The text includes the XML declaration, since the transformer's default leaves it in.
            return writer.toString();
        }

        private Element toElement(Document doc)
        {
            Element dsEl = doc.createElement("DataService");
            dsEl.setAttribute("name", getName());
            // Workspace is written only when set, so fromXml reads it back as null.
            if (getWorkspace() != null)
            {
                dsEl.setAttribute("workspace", getWorkspace());
            }
            // Attributes and Properties are always written, even when empty; fromXml accepts empty
            // sections.
            Element attrsEl = doc.createElement("Attributes");
            for (AttributeName key : attributeKeySet())
            {
                Attribute attribute = getAttribute(key);
                Element attrEl = doc.createElement("Attribute");
                attrEl.setAttribute("name", key.getName());
                // A null attribute value is written as empty text and so reads back as "".
                attrEl.setTextContent(attribute.getValue() == null ? "" : attribute.getValue());
                attrsEl.appendChild(attrEl);
            }
            dsEl.appendChild(attrsEl);

            Element propsEl = doc.createElement("Properties");
            for (PropertyName key : propertyKeySet())
            {
                Property property = getProperty(key);
                Element propEl = doc.createElement("Property");
                propEl.setAttribute("name", key.getName());
                // The XML has one encrypted flag per property, so it is true if any value is
                // encrypted; fromXml applies it to all values, so two values with one encrypted
                // come back both encrypted.
                boolean encrypted = false;
                for (Property.ValueName valueName : property.valueKeySet())
                {
                    encrypted |= property.getValue(valueName).getObject().isEncrypted();
                }
                propEl.setAttribute("encrypted", String.valueOf(encrypted));
                // protected is always written, so a read-back never falls back to the encrypted
                // default.
                propEl.setAttribute("protected", String.valueOf(property.isProtected()));
                // The value key set is sorted by kind, so the default value comes first when set.
                for (Property.ValueName valueName : property.valueKeySet())
                {
                    propEl.appendChild(toElement(doc, valueName, property.getValue(valueName).getObject()));
                }
                propsEl.appendChild(propEl);
            }
            dsEl.appendChild(propsEl);
            return dsEl;
        }

        private static Element toElement(Document doc, Property.ValueName valueName, Property.ValueObject object)
        {
            // The tag follows the value's kind, with DefaultValue when none of the four kinds
            // matches.
            String tag = "DefaultValue";
            if (valueName instanceof Property.NodeValueName) tag = "NodeValue";
            else if (valueName instanceof Property.OsNameValueName) tag = "OsNameValue";
            else if (valueName instanceof Property.OsFamilyValueName) tag = "OsFamilyValue";
            else if (valueName instanceof Property.OsTypeValueName) tag = "OsTypeValue";
            Element el = doc.createElement(tag);
            // Only non-default values carry a name, matching parseProperty, which needs a name on
            // every tag but DefaultValue.
            if (!(valueName instanceof Property.DefaultValueName))
            {
                el.setAttribute("name", valueName.getName());
            }
            switch (object.getType())
            {
            case LIST:
                el.setAttribute("type", "list");
                // Each list item must be a String, as the cast requires; one Item element per
                // entry.
                for (Object item : (List<?>) object.getValue())
                {
                    Element itemEl = doc.createElement("Item");
                    itemEl.setTextContent((String) item);
                    el.appendChild(itemEl);
                }
                break;
            case BINARY:
                el.setAttribute("type", "binary");
                // The basic encoder writes one line with no breaks, which the MIME decoder in
                // parseValueObject reads back.
                el.setTextContent(Base64.getEncoder().encodeToString((byte[]) object.getValue()));
                break;
            // Every type other than LIST and BINARY is written as string, its value cast to
            // String.
            default:
                el.setAttribute("type", "string");
                el.setTextContent((String) object.getValue());
            }
            return el;
        }
    }

    /**
     * Changes to an existing data service. Plain attributes and properties are added or replace
     * the existing ones; AttributeRemove and PropertyRemove remove one; a PropertyUpdate changes
     * the values of one property, with its own value removes. The version, when given, is the one
     * the change was made against.
     */
    public static class DataServiceUpdate extends Server.DataService
    {
        /**
         * Both flags start false and change only through their setters.
         */
        private boolean m_removeAllAttributes = false;
        private boolean m_removeAllProperties = false;

        public DataServiceUpdate(String name, Version version)
        {
            super(name);
            // setVersion is inherited; the version is stored on the update like any other data
            // service field.
            setVersion(version);
        }

        public DataServiceUpdate(String workspace, String name, Version version)
        {
            super(workspace, name);
            setVersion(version);
        }

        public boolean isRemoveAllAttributes() { return m_removeAllAttributes; }
        public void setRemoveAllAttributes(boolean value) { m_removeAllAttributes = value; }
        public boolean isRemoveAllProperties() { return m_removeAllProperties; }
        public void setRemoveAllProperties(boolean value) { m_removeAllProperties = value; }

        public class AttributeRemove extends Attribute
        {
            /**
             * Only the name matters; the empty value fills the Attribute constructor, and the
             * class marks the removal.
             */
            public AttributeRemove(String name) { super(name, ""); }
        }

        public class PropertyRemove extends Property
        {
            /**
             * A property with only a name; its class marks it for removal.
             */
            public PropertyRemove(String name) { super(name); }
        }

        /**
         * The value removes carry an empty value, since a property drops a value of type NULL
         * instead of keeping it.
         */
        public class PropertyUpdate extends Property
        {
            /**
             * Each flag matches one value kind and starts false.
             */
            private boolean m_removeAllNodeValues = false;
            private boolean m_removeAllOsTypeValues = false;
            private boolean m_removeAllOsFamilyValues = false;
            private boolean m_removeAllOsNameValues = false;

            public PropertyUpdate(String name) { super(name); }

            public boolean isRemoveAllNodeValues() { return m_removeAllNodeValues; }
            public boolean isRemoveAllOsTypeValues() { return m_removeAllOsTypeValues; }
            public boolean isRemoveAllOsFamilyValues() { return m_removeAllOsFamilyValues; }
            public boolean isRemoveAllOsNameValues() { return m_removeAllOsNameValues; }

            public class DefaultValueRemove extends DefaultValue
            {
                public DefaultValueRemove() { super(""); }
            }

            public class NodeValueRemove extends NodeValue
            {
                /**
                 * The node name picks which node value to remove; the empty value makes it a
                 * removal per the class comment.
                 */
                public NodeValueRemove(String node) { super(node, ""); }
            }

            public class OsTypeValueRemove extends OsTypeValue
            {
                /**
                 * The OS type picks which value to remove.
                 */
                public OsTypeValueRemove(String type) { super(type, ""); }
            }

            public class OsFamilyValueRemove extends OsFamilyValue
            {
                /**
                 * The OS family picks which value to remove.
                 */
                public OsFamilyValueRemove(String family) { super(family, ""); }
            }

            public class OsNameValueRemove extends OsNameValue
            {
                /**
                 * The OS name picks which value to remove.
                 */
                public OsNameValueRemove(String name) { super(name, ""); }
            }
        }
    }
}
