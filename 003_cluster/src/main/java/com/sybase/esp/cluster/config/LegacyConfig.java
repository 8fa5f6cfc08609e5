/*
 * Reads an XML document whose root is a Node element and builds one Config describing a single
 * cluster node. fromXml either parses a file or takes a ready DOM, creates a new LegacyConfig, and
 * passes the root to parseNode. parseNode hands each recognised child tag to its own parse method.
 * Those methods write into the shared m_cluster Config, and the node's roles go into three boolean
 * flags that parseNode applies only after all children are read. Tag names match in any letter
 * case, unknown tags and non-element nodes are skipped, and the node name must be read before Rpc
 * or Cache, which look the node up by that name.
 */
package com.sybase.esp.cluster.config;

import com.sybase.esp.cluster.impl.Utils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Used to parse legacy XML config files
 */
public class LegacyConfig
{
    /**
     * The Config being filled. Every parse method writes into it, and fromXml(Document) returns it
     * once parseNode has finished.
     */
    private Config              m_cluster;
    /**
     * Role flags set by parseManager, parseController and parseServiceProvider from their enabled
     * attributes. They start false, so a role whose element is missing ends up disabled. parseNode
     * copies them onto the node only after the whole Node element has been read.
     */
    private boolean             m_isManager           = false;
    private boolean             m_isController        = false;
    private boolean             m_isServiceProvider   = false;

    /**
     * Each instance starts from its own new Config, so one LegacyConfig fills exactly one result.
     * fromXml creates a new instance on every call instead of sharing one.
     */
    public LegacyConfig()
    {
        m_cluster = new Config();
    }

    /**
     * Builds a DOM from the file using the document builder from Utils, then delegates to the
     * Document overload. Any exception while building or parsing the file, including I/O and XML
     * syntax errors, is wrapped in a ConfigException.
     */
    public static Config fromXml(File f) throws ConfigException
    {
        Document doc = null;
        try
        {
            // The parser is obtained and used inside the try block, so a failure to create the
            // builder is wrapped the same way as a parse error.
            doc = Utils.getDocumentBuilder().parse(f);
        }
        catch (Exception ex)
        {
            throw new ConfigException(ex);
        }
        // This call sits outside the try block, so an XmlParseException or InvalidNameException
        // about the content passes to the caller as is and is not wrapped in ConfigException.
        return fromXml(doc);
    }

    /**
     * Reads the root element through a fresh LegacyConfig and returns the Config it built. If the
     * root is not named Node in some letter case, parseNode throws XmlParseException and nothing
     * is returned.
     */
    public static Config fromXml(Document doc) throws XmlParseException, InvalidNameException
    {
        Element root = doc.getDocumentElement();
        LegacyConfig lc = new LegacyConfig();
        // All parsing runs from here. Each parse method first checks the tag of the element it
        // receives and throws XmlParseException on a mismatch, then walks that element's children.
        lc.parseNode(root);
        return lc.m_cluster;
    }

    /**
     * <Node> <Name>{nodeName}</Name>
     * 
     * <Macros>...</Macros>
     * <SystemProperties>...</SystemProperties>
     * 
     * <Manager>...</Manager>
     * <Controller>...</Controller>
     * <ServiceProvider>...</ServiceProvider>
     * 
     * <Rpc>...</Rpc>
     * <Cache>...</Cache>
     * <Security>...</Security> </Node>
     */
    private void parseNode(Element el) throws XmlParseException, InvalidNameException
    {
        // Only the document root reaches this method. The guard rejects any document whose top
        // element has another name, for example a root named Cluster. The same guard opens every
        // parse method below. Their callers pass only elements whose tag already matched, so on
        // the shown call paths it only fires here.
        String elName = "Node";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }
        // Defaults set before any child is read: cache persistence off and RPC without SSL. They
        // must come first because a Persistence element inside Cache, or the ssl attribute of an
        // Rpc Port, overwrites them later in the loop. A document without those elements keeps
        // these values.
        m_cluster.getCache().getPersistence().setEnabled(false);
        m_cluster.getRpc().setSsl(false);

        Element child = null;
        NodeList nl = el.getChildNodes();
        // The first pass looks only for Name. If several Name elements are present, the last one
        // wins. The name must be known before the second pass because addNode below registers the
        // node under it, and parseRpc and parseCache fetch that same node with getNode.
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                // The cast is safe only because of the ELEMENT_NODE check above. Text nodes, such
                // as the whitespace between elements, and comments are skipped in every loop of
                // this class in the same way.
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("Name"))
                {
                    // The name is trimmed through Utils.trim and stored in the legacy section,
                    // which is where getNode calls later read it from.
                    m_cluster.getLegacy().setNodeName(Utils.trim(child.getTextContent()));
                }
            }
        }
        // Marks the configuration as built from this format, then creates and enables the single
        // node the document describes.
        m_cluster.getLegacy().setEnabled(true);
        Config.Node node = m_cluster.addNode(m_cluster.getLegacy().getNodeName());
        node.setEnabled(true);

        // The second pass sends each recognised child to its parser in document order. Name
        // elements match no branch here because they were read above. If two siblings write the
        // same setting, for example two Rpc elements, the later one overwrites the earlier.
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("Macros"))
                {
                    // Macros and SystemProperties are stored on the cluster-level Config, not on
                    // the node.
                    parseMacros(child);
                }
                else if (child.getTagName().equalsIgnoreCase("SystemProperties"))
                {
                    parseSystemProperties(child);
                }
                else if (child.getTagName().equalsIgnoreCase("Manager"))
                {
                    // The Manager, Controller and ServiceProvider parsers set the role flags and
                    // fill cluster-wide sections. The node itself only receives the flags after
                    // this loop ends.
                    parseManager(child);
                }
                else if (child.getTagName().equalsIgnoreCase("Controller"))
                {
                    parseController(child);
                }
                else if (child.getTagName().equalsIgnoreCase("ServiceProvider"))
                {
                    parseServiceProvider(child);
                }
                else if (child.getTagName().equalsIgnoreCase("Rpc"))
                {
                    // Rpc and Cache set values on the node created above, so they depend on the
                    // first pass having registered it under the legacy node name.
                    parseRpc(child);
                }
                else if (child.getTagName().equalsIgnoreCase("Cache"))
                {
                    parseCache(child);
                }
                else if (child.getTagName().equalsIgnoreCase("Security"))
                {
                    parseSecurity(child);
                }
            }
        }
        // The roles are applied after the loop because their flags are only set while the role
        // elements are parsed. A role element anywhere among the children is reflected, whatever
        // its position relative to the other children.
        node.getManager().setEnabled(m_isManager);
        node.getController().setEnabled(m_isController);
        node.getServiceProvider().setEnabled(m_isServiceProvider);
    }

    /**
     * <Macros> <Macro name="Macr1" type="prompt" query="Enter macro1"
     * hide="true">enter value</Macro> ...
     * </Macros>
     */
    private void parseMacros(Element el) throws XmlParseException, InvalidNameException
    {
        String elName = "Macros";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        Element child = null;
        NodeList nl = el.getChildNodes();
        // Each Macro child becomes one macro named by its trimmed name attribute, and other
        // children are ignored. The type attribute chooses how the value is stored. It is compared
        // with equals, so unlike the tag names it is case-sensitive.
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("Macro"))
                {
                    String name = Utils.trim(child.getAttribute("name"));
                    String type = Utils.trim(child.getAttribute("type"));
                    // The raw text content is kept untrimmed here. The envar and sysproperty
                    // branches trim it, but the value branch and the no-type branch store it
                    // exactly as written. For example, a value-type macro with content " x " keeps
                    // the surrounding spaces.
                    String value = child.getTextContent();

                    // The else branch runs only when Utils.trim yields null for the type
                    // attribute. The text is then stored as a plain value, the same as
                    // type="value".
                    if (type != null)
                    {
                        if (type.equals("envar"))
                        {
                            // The envar and sysproperty kinds pass the trimmed text to their own
                            // setters, so whitespace around the element content does not reach
                            // them.
                            m_cluster.addMacro(name).setEnvarValue(value.trim());
                        }
                        else if (type.equals("sysproperty"))
                        {
                            m_cluster.addMacro(name).setSystemPropertyValue(value.trim());
                        }
                        else if (type.equals("value"))
                        {
                            m_cluster.addMacro(name).setValue(value);
                        }
                        else if (type.equals("prompt"))
                        {
                            // For a prompted macro the text content is not used. The query
                            // attribute supplies the prompt, and when Utils.trim yields null a
                            // default prompt is built that names the macro.
                            String query = Utils.trim(child.getAttribute("query"));
                            if (query == null)
                            {
                                query = "Please enter a value for the macro '" + name + "':";
                            }
                            // hide defaults to false. When it is true, the macro also gets a
                            // second prompt to re-enter the value for verification, so hidden
                            // input is asked for twice. Otherwise only the single query is used.
                            boolean hide = Utils.isTrue(Utils.trim(child.getAttribute("hide")), false);
                            if (hide)
                            {
                                m_cluster.addMacro(name).setPromptedValue(query,
                                        "Please re-enter value for verification:");
                            }
                            else
                            {
                                m_cluster.addMacro(name).setPromptedValue(query);
                            }
                        }
                        else
                        {
                            // Any other type, including a known one in a different case such as
                            // Prompt, aborts the whole parse with XmlParseException.
                            throw new XmlParseException("Unknown Macro type [" + type + "]");
                        }
                    }
                    else
                    {
                        m_cluster.addMacro(name).setValue(value);
                    }
                }
            }
        }
    }

    /**
     * <SystemProperties> <Property name="-Dfoo.bar=Baz"></Property>
     * <Property name="-Dblah.bling"></Property> ... </SystemProperties>
     */
    private void parseSystemProperties(Element el) throws XmlParseException, InvalidNameException
    {
        String elName = "SystemProperties";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }
        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                // Each Property child becomes one system property, registered under its trimmed
                // name attribute as given, and other children are ignored.
                if (child.getTagName().equalsIgnoreCase("Property"))
                {
                    String name = Utils.trim(child.getAttribute("name"));
                    // prompt defaults to false. A prompted property ignores its text content and
                    // gets a PromptedValue. Otherwise its trimmed text becomes a StringValue.
                    boolean prompt = Utils.isTrue(Utils.trim(child.getAttribute("prompt")), false);

                    if (prompt)
                    {
                        String promptString = Utils.trim(child.getAttribute("query"));
                        if (promptString == null)
                        {
                            // When Utils.trim yields null for query, the default prompt names the
                            // property, using the name attribute as it stands.
                            promptString = "Please enter a value for the system property '" + name + "':";
                        }
                        boolean hideInput = Utils.isTrue(Utils.trim(child.getAttribute("hide")),
                                false);
                        if (hideInput)
                        {
                            // hide="true" adds the verification prompt, the same as for hidden
                            // macros. Both prompted branches pass false as the third constructor
                            // argument.
                            Config.PromptedValue pv = new Config.PromptedValue(promptString,
                                    "Please re-enter value for verification:", false);
                            m_cluster.addSystemProperty(name).setValue(pv);
                        }
                        else
                        {
                            Config.PromptedValue pv = new Config.PromptedValue(promptString, false);
                            m_cluster.addSystemProperty(name).setValue(pv);
                        }
                    }
                    else
                    {
                        // Unlike value-type macros, the text is trimmed here. expand defaults to
                        // true, so macro expansion stays on unless the attribute turns it off.
                        // Every expand attribute in this class is read with the same default.
                        String value = child.getTextContent().trim();
                        boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                                true);
                        m_cluster.addSystemProperty(name).setValue(
                                new Config.StringValue(value, expandMacros));
                    }
                }
            }
        }
    }

    /**
     * <Manager enabled="true">
     * <ApplicationHeartbeatTimeout>35000</ApplicationHeartbeatTimeout> </Manager>
     */
    private void parseManager(Element el) throws XmlParseException
    {
        String elName = "Manager";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }
        // Sets only the flag that parseNode later copies to the node, as judged by Utils.isTrue on
        // the trimmed attribute. DOM getAttribute returns an empty string, not null, for a missing
        // attribute, so the trim call does not fail when enabled is absent.
        m_isManager = Utils.isTrue(el.getAttribute("enabled").trim());

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                // The heartbeat timeout goes to the cluster-wide manager settings, not the node.
                // It is read whether or not the role is enabled.
                if (child.getTagName().equalsIgnoreCase("ApplicationHeartbeatTimeout"))
                {
                    String heartbeatTimeoutString = child.getTextContent().trim();
                    try
                    {
                        // The trimmed text is parsed as a decimal int, so " 35000 " gives 35000.
                        // Text such as 35s, or a number beyond the int range, throws
                        // NumberFormatException, which is rethrown as XmlParseException carrying
                        // the original exception.
                        m_cluster.getManager().setApplicationHeartbeatTimeout(
                                Integer.parseInt(heartbeatTimeoutString));
                    }
                    catch (NumberFormatException nfe)
                    {
                        throw new XmlParseException("Number format exception", nfe);
                    }
                }
            }
        }
    }

    /**
     * <Controller enabled="true"> <ApplicationTypes>...</ApplicationTypes>
     * </Controller>
     */
    private void parseController(Element el) throws XmlParseException, InvalidNameException
    {
        String elName = "Controller";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        // Records the controller role. There is no early return, so ApplicationTypes is parsed and
        // its types are added even when enabled is false.
        m_isController = Utils.isTrue(el.getAttribute("enabled").trim());

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("ApplicationTypes"))
                {
                    parseApplicationTypes(child);
                }
            }
        }
    }

    /**
     * <ApplicationTypes> <ApplicationType name=""/> ... </ApplicationTypes>
     */
    private void parseApplicationTypes(Element el) throws XmlParseException, InvalidNameException
    {
        String elName = "ApplicationTypes";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        Element child = null;
        NodeList nl = el.getChildNodes();
        // Only ApplicationType children are handled, and each one is parsed on its own.
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("ApplicationType"))
                {
                    parseApplicationType(child);
                }
            }
        }
    }

    /**
     * <ApplicationType name="" enabled="true"> <Class>com.foo.Bar</Class>
     * <Properties>...</Properties> </ApplicationType>
     */
    private void parseApplicationType(Element el) throws XmlParseException, InvalidNameException
    {
        String elName = "ApplicationType";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        // A type whose enabled attribute is not true is dropped entirely: it is never added and
        // its children are not read. Service types are treated differently and are kept with
        // enabled set to false.
        boolean enabled = Utils.isTrue(el.getAttribute("enabled").trim());
        if (!enabled)
        {
            return;
        }
        // The name is trimmed and lower-cased before it is added, so names that differ only in
        // case, such as Esp and esp, reach addApplicationType as the same name.
        String name = Utils.toLowerCase(Utils.trim(el.getAttribute("name")));
        Config.Controller.ApplicationType appType = m_cluster.getController().addApplicationType(name);
        appType.setEnabled(true);

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("Class"))
                {
                    // The Class text is trimmed, and a repeated Class element overwrites the
                    // earlier one.
                    appType.setClazz(child.getTextContent().trim());
                }
                else if (child.getTagName().equalsIgnoreCase("StandardStreamLog"))
                {
                    // StandardStreamLog is judged from its enabled attribute through the
                    // single-argument Utils.isTrue, so no default is given here.
                    appType.setStandardStreamLogging(Utils.isTrue(Utils.trim(child
                            .getAttribute("enabled"))));
                }
                else if (child.getTagName().equalsIgnoreCase("Properties"))
                {
                    // Properties is walked inline here rather than through a helper. A Property
                    // element yields one StringValue from its trimmed text, and a PropertyList
                    // yields a ListValue built from its Item children.
                    Element child2 = null;
                    NodeList nl2 = child.getChildNodes();
                    for (int j = 0; j < nl2.getLength(); j++)
                    {
                        if (nl2.item(j).getNodeType() == Node.ELEMENT_NODE)
                        {
                            child2 = (Element) nl2.item(j);
                            if (child2.getTagName().equalsIgnoreCase("Property"))
                            {
                                // The property is added before its value is built, so it exists on
                                // the type even if the value turns out empty.
                                Config.Property prop = appType.addProperty(Utils.trim(child2
                                        .getAttribute("name")));
                                String value = child2.getTextContent().trim();
                                boolean expandMacros = Utils.isTrue(Utils.trim(child2
                                        .getAttribute("expand")), true);
                                prop.setValue(new Config.StringValue(value, expandMacros));
                            }
                            else if (child2.getTagName().equalsIgnoreCase("PropertyList"))
                            {
                                Config.Property prop = appType.addProperty(Utils.trim(child2
                                        .getAttribute("name")));

                                // Items are collected in document order and each is trimmed. A
                                // PropertyList without Item children sets an empty list, because
                                // the property was already added above. Other children of the list
                                // are ignored.
                                List<String> propValue = new LinkedList<String>();
                                Element child3 = null;
                                NodeList nl3 = child2.getChildNodes();
                                for (int k = 0; k < nl3.getLength(); k++)
                                {
                                    if (nl3.item(k).getNodeType() == Node.ELEMENT_NODE)
                                    {
                                        child3 = (Element) nl3.item(k);
                                        if (child3.getTagName().equalsIgnoreCase("Item"))
                                        {
                                            propValue.add(child3.getTextContent().trim());
                                        }
                                    }
                                }
                                // expand is read from the PropertyList element itself and applies
                                // to the whole list, not to individual items.
                                boolean expandMacros = Utils.isTrue(Utils.trim(child2
                                        .getAttribute("expand")), true);
                                prop.setValue(new Config.ListValue(propValue, expandMacros));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * <ServiceProvider enabled="true"> <ServiceTypes>...</ServiceTypes>
     * </ServiceProvider>
     */
    private void parseServiceProvider(Element el) throws XmlParseException, InvalidNameException
    {
        String elName = "ServiceProvider";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        // Handled like the controller: the flag is recorded, and ServiceTypes is read whatever
        // value the flag has.
        m_isServiceProvider = Utils.isTrue(el.getAttribute("enabled").trim());

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("ServiceTypes"))
                {
                    parseServiceTypes(child);
                }
            }
        }
    }

    /**
     * <ServiceTypes> <ServiceType name=""/> ... </ServiceTypes>
     */
    private void parseServiceTypes(Element el) throws XmlParseException, InvalidNameException
    {
        String elName = "ServiceTypes";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        Element child = null;
        NodeList nl = el.getChildNodes();
        // Only ServiceType children are handled, and each one is added through parseServiceType.
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("ServiceType"))
                {
                    parseServiceType(child);
                }
            }
        }
    }

    /**
     * <ServiceType name="" enabled="true"> <Class>com.foo.Bar</Class>
     * <Properties>...</Properties> </ServiceType>
     */
    private void parseServiceType(Element el) throws XmlParseException, InvalidNameException
    {
        String elName = "ServiceType";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        // Every ServiceType is added, with its enabled attribute copied onto it. Disabled service
        // types therefore stay in the configuration together with their class and properties,
        // unlike disabled application types.
        boolean enabled = Utils.isTrue(el.getAttribute("enabled").trim());
        // Trimmed and lower-cased exactly as for application types.
        String name = Utils.toLowerCase(Utils.trim(el.getAttribute("name")));
        Config.ServiceProvider.ServiceType sType = m_cluster.getServiceProvider().addServiceType(name);
        sType.setEnabled(enabled);

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("Class"))
                {
                    // A later Class element overwrites an earlier one.
                    sType.setClazz(child.getTextContent().trim());
                }
                else if (child.getTagName().equalsIgnoreCase("Properties"))
                {
                    // Property and PropertyList are handled the same way as for application types:
                    // trimmed text, expand defaulting to true, and list items kept in document
                    // order.
                    Element child2 = null;
                    NodeList nl2 = child.getChildNodes();
                    for (int j = 0; j < nl2.getLength(); j++)
                    {
                        if (nl2.item(j).getNodeType() == Node.ELEMENT_NODE)
                        {
                            child2 = (Element) nl2.item(j);
                            if (child2.getTagName().equalsIgnoreCase("Property"))
                            {
                                Config.Property prop = sType.addProperty(Utils.trim(child2
                                        .getAttribute("name")));
                                String value = child2.getTextContent().trim();
                                boolean expandMacros = Utils.isTrue(Utils.trim(child2
                                        .getAttribute("expand")), true);
                                prop.setValue(new Config.StringValue(value, expandMacros));
                            }
                            else if (child2.getTagName().equalsIgnoreCase("PropertyList"))
                            {
                                Config.Property prop = sType.addProperty(Utils.trim(child2
                                        .getAttribute("name")));

                                // An empty PropertyList still registers the property, with an
                                // empty list as its value.
                                List<String> propValue = new LinkedList<String>();
                                Element child3 = null;
                                NodeList nl3 = child2.getChildNodes();
                                for (int k = 0; k < nl3.getLength(); k++)
                                {
                                    if (nl3.item(k).getNodeType() == Node.ELEMENT_NODE)
                                    {
                                        child3 = (Element) nl3.item(k);
                                        if (child3.getTagName().equalsIgnoreCase("Item"))
                                        {
                                            propValue.add(child3.getTextContent().trim());
                                        }
                                    }
                                }
                                boolean expandMacros = Utils.isTrue(Utils.trim(child2
                                        .getAttribute("expand")), true);
                                prop.setValue(new Config.ListValue(propValue, expandMacros));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * <Properties> <Property name="foo">Bar</Property> ...
     * <PropertyList name=""> <Item>Baz</Item> ... </PropertyList> ...
     * </Properties>
     */
    private void parseProperties(Element el) throws XmlParseException
    {
        String elName = "Properties";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("Property"))
                {
                    String name = Utils.trim(child.getAttribute("name"));
                }
                else if (child.getTagName().equalsIgnoreCase("PropertyList"))
                {
                    String name = Utils.trim(child.getAttribute("name"));
                }
            }
        }
    }

    /**
     * <Rpc> <Port ssl="false">18080</Port>
     * <Host>...</Host>
     * 
     * <AdminPort>18081</AdminPort>
     * <AdminHost>...</AdminHost>
     * </Rpc>
     */
    private void parseRpc(Element el) throws XmlParseException
    {
        String elName = "Rpc";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }
        // Fetches the node that parseNode registered under the legacy node name. That lookup works
        // because parseNode's first pass stored the name and added the node before dispatching to
        // this method.
        Config.Node node = m_cluster.getNode(m_cluster.getLegacy().getNodeName());
        // Default port set before the children are read, so an Rpc element without Port ends up
        // with 18080. The port is kept in its decimal string form inside a StringValue.
        node.getRpc().setPort(new Config.StringValue(new Integer(18080).toString()));

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("Port"))
                {
                    // ssl defaults to false and is written to the cluster-wide RPC settings, while
                    // the port is written to this node. Each Port element rewrites both.
                    boolean useSsl = Utils.isTrue(Utils.trim(child.getAttribute("ssl")), false);
                    m_cluster.getRpc().setSsl(useSsl);

                    String port = child.getTextContent().trim();
                    try
                    {
                        // Parsing the text as an Integer and storing its toString both checks and
                        // normalises it. For example, "018080" becomes "18080". Non-numeric text,
                        // or a number outside the int range, is rethrown as XmlParseException.
                        node.getRpc().setPort(new Config.StringValue(new Integer(port).toString()));
                    }
                    catch (NumberFormatException nfe)
                    {
                        throw new XmlParseException("Number format exception", nfe);
                    }
                }
                else if (child.getTagName().equalsIgnoreCase("Host"))
                {
                    String host = child.getTextContent().trim();
                    boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                            true);
                    // Host is stored with expansion on by default, unlike the multicast values,
                    // which are always stored with expansion off.
                    node.getRpc().setHost(new Config.StringValue(host, expandMacros));
                }
                else if (child.getTagName().equalsIgnoreCase("AdminPort"))
                {
                    // AdminPort has no default, unlike Port. It is set only when the element is
                    // present, and it is checked and normalised the same way.
                    String port = child.getTextContent().trim();
                    try
                    {
                        node.getRpc().setAdminPort(new Config.StringValue(new Integer(port).toString()));
                    }
                    catch (NumberFormatException nfe)
                    {
                        throw new XmlParseException("Number format exception", nfe);
                    }
                }
                else if (child.getTagName().equalsIgnoreCase("AdminHost"))
                {
                    String host = child.getTextContent().trim();
                    boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                            true);
                    // AdminHost follows the same rule as Host: trimmed text, with expand
                    // defaulting to true.
                    node.getRpc().setAdminHost(new Config.StringValue(host, expandMacros));
                }
            }
        }
    }

    /**
     * <Cache> <Name>mycluster</Name> <Password prompt="true"
     * query="Cache Password:" hide="false">...</Password> <Host>...</Host>
     * <Port>18090</Port>
     * 
     * <Multicast enabled="true"> ... </Multicast>
     * 
     * <Managers enabled="false"> <Manager>...</Manager> ...
     * </Managers> </Cache>
     */
    private void parseCache(Element el) throws XmlParseException
    {
        String elName = "Cache";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }
        // Uses the node registered in parseNode and gives it the default cache port 18090, which a
        // Port child can replace.
        Config.Node node = m_cluster.getNode(m_cluster.getLegacy().getNodeName());
        node.getCache().setPort(new Config.StringValue("18090"));

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("Name"))
                {
                    // The cache name is stored in the legacy section rather than on the node.
                    m_cluster.getLegacy().setCacheName(child.getTextContent().trim());
                }
                else if (child.getTagName().equalsIgnoreCase("Password"))
                {
                    // The password takes one of three forms. prompt="true" gives a PromptedValue
                    // and ignores the text. Otherwise encrypted="true" wraps the trimmed text in
                    // an EncryptedValue, and the default is a plain StringValue. prompt and
                    // encrypted both default to false, and if both are true, prompting wins.
                    boolean prompt = Utils.isTrue(Utils.trim(child.getAttribute("prompt")), false);
                    if (prompt)
                    {
                        String promptString = Utils.trim(child.getAttribute("query"));
                        if (promptString == null)
                        {
                            promptString = "Please enter a value for the cache password:";
                        }
                        boolean hideInput = Utils.isTrue(Utils.trim(child.getAttribute("hide")),
                                false);
                        // hide="true" adds the re-entry prompt for verification, as for the other
                        // prompted values in this class.
                        if (hideInput)
                        {
                            Config.PromptedValue pv = new Config.PromptedValue(promptString,
                                    "Please re-enter value for verification:", false);
                            m_cluster.getLegacy().setCachePassword(pv);
                        }
                        else
                        {
                            Config.PromptedValue pv = new Config.PromptedValue(promptString, false);
                            m_cluster.getLegacy().setCachePassword(pv);
                        }
                    }
                    else
                    {
                        String value = child.getTextContent().trim();
                        boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                                true);
                        boolean encrypted = Utils.isTrue(Utils.trim(child.getAttribute("encrypted")),
                                false);
                        if (encrypted)
                        {
                            m_cluster.getLegacy().setCachePassword(
                                    new Config.EncryptedValue(value, expandMacros));
                        }
                        else
                        {
                            m_cluster.getLegacy().setCachePassword(
                                    new Config.StringValue(value, expandMacros));
                        }
                    }
                }
                else if (child.getTagName().equalsIgnoreCase("Host"))
                {
                    String host = child.getTextContent().trim();
                    boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                            true);
                    node.getCache().setHost(new Config.StringValue(host, expandMacros));
                }
                else if (child.getTagName().equalsIgnoreCase("Port"))
                {
                    String port = child.getTextContent().trim();
                    try
                    {
                        // Checked and normalised like the RPC port, so " 018090 " is stored as
                        // "18090". Integer.valueOf gives the same string here as the constructor
                        // used in parseRpc.
                        node.getCache().setPort(new Config.StringValue(Integer.valueOf(port).toString()));
                    }
                    catch (NumberFormatException nfe)
                    {
                        throw new XmlParseException("Number format exception", nfe);
                    }
                }
                else if (child.getTagName().equalsIgnoreCase("Multicast"))
                {
                    // Multicast, Managers and Persistence are each handed to their own parser.
                    // Persistence is also accepted as a child of Cache.
                    parseMulticast(child);
                }
                else if (child.getTagName().equalsIgnoreCase("Managers"))
                {
                    parseManagers(child);
                }
                else if (child.getTagName().equalsIgnoreCase("Persistence"))
                {
                    parsePersistence(child);
                }
            }
        }
    }

    /**
     * <Persistence enabled="true"> <Directory expand="true">/tmp</Directory>
     * </Persistence>
     */
    private void parsePersistence(Element el) throws XmlParseException
    {
        String elName = "Persistence";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        // When enabled is not true, persistence is switched off and Directory children are not
        // read. A directory set by an earlier Persistence element stays in place.
        boolean persistenceEnabled = Utils.isTrue(el.getAttribute("enabled").trim());
        if (!persistenceEnabled)
        {
            m_cluster.getCache().getPersistence().setEnabled(false);
            return;
        }
        // Otherwise persistence is switched on, overriding the off default that parseNode set.
        m_cluster.getCache().getPersistence().setEnabled(true);

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("Directory"))
                {
                    String d = child.getTextContent().trim();
                    boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                            true);
                    // The Directory text is trimmed, with expand defaulting to true. If there is
                    // no Directory element, no directory is set here.
                    m_cluster.getCache().getPersistence().setDirectory(
                            new Config.StringValue(d, expandMacros));
                }
            }
        }
    }

    /**
     * <Multicast enabled="true"> <Group>224.2.2.6</Group> <Port>54322</Port>
     * </Multicast>
     */
    private void parseMulticast(Element el) throws XmlParseException
    {
        String elName = "Multicast";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        // A disabled Multicast element returns at once, so neither the defaults below nor any
        // Group or Port children are applied.
        boolean multicastEnabled = Utils.isTrue(el.getAttribute("enabled").trim());
        if (!multicastEnabled)
        {
            m_cluster.getCache().getMulticast().setEnabled(false);
            return;
        }
        m_cluster.getCache().getMulticast().setEnabled(true);
        // When multicast is enabled, the group and port defaults are written first, and Group or
        // Port children then overwrite them. All multicast values are stored with expansion off,
        // and no expand attribute is read.
        m_cluster.getCache().getMulticast().setGroup(new Config.StringValue("224.2.2.6", false));
        m_cluster.getCache().getMulticast().setPort(new Config.StringValue("54322", false));

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("Group"))
                {
                    // The Group text is stored trimmed but otherwise unchecked.
                    m_cluster.getCache().getMulticast().setGroup(
                            new Config.StringValue(child.getTextContent().trim(), false));
                }
                else if (child.getTagName().equalsIgnoreCase("Port"))
                {
                    String port = child.getTextContent().trim();
                    try
                    {
                        // The port is checked and normalised like the other ports, so "054322"
                        // becomes "54322".
                        m_cluster.getCache().getMulticast().setPort(
                                new Config.StringValue(new Integer(port).toString(), false));
                    }
                    catch (NumberFormatException nfe)
                    {
                        throw new XmlParseException("Number format exception", nfe);
                    }
                }
            }
        }
    }

    /**
     * <Managers enabled="false"> <Manager>...</Manager> ...
     * </Managers>
     */
    private void parseManagers(Element el) throws XmlParseException
    {
        String elName = "Managers";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        // When Managers is not enabled, setManagers is never called, so the legacy managers keep
        // whatever the Config held before.
        boolean managersEnabled = Utils.isTrue(el.getAttribute("enabled").trim());
        if (!managersEnabled)
        {
            return;
        }

        Element child = null;
        NodeList nl = el.getChildNodes();
        List<String> managers = new LinkedList<String>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("Manager"))
                {
                    // Manager entries are collected in document order, each trimmed. An enabled
                    // Managers element with no Manager children sets an empty list.
                    managers.add(child.getTextContent().trim());
                }
            }
        }
        m_cluster.getLegacy().setManagers(managers);
    }

    /**
     * <Security> <Csi> <File expand="true">a.csi</File>
     * 
     * <Policy enabled=""> ... </Policy> </Csi>
     * 
     * <Keystore> <File expand="true">b.csi</File> <Type
     * expand="true">security.type</Type> <Algorithm
     * expand="false">security.algo</Algorithm> <Password prompt="false"
     * encrypted="true" expand="false">...</Password> <KeyPassword
     * prompt="true" query="Please enter keystore key pass:" hide="true"/>
     * </Keystore>
     * 
     * <Cipher> <File expand="false">encrypt.conf</File> </Cipher> </Security>
     */
    private void parseSecurity(Element el) throws XmlParseException
    {
        String elName = "Security";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }
        // The whole Security element is passed to the legacy section's setSecurity as is, before
        // any of its parts are parsed into typed values below.
        m_cluster.getLegacy().setSecurity(el);

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                // Csi, Keystore and Cipher each have their own parser. The authorizer is only
                // changed when a Csi element is present.
                if (child.getTagName().equalsIgnoreCase("Csi"))
                {
                    parseCsi(child);
                }
                else if (child.getTagName().equalsIgnoreCase("Keystore"))
                {
                    parseKeyStore(child);
                }
                else if (child.getTagName().equalsIgnoreCase("Cipher"))
                {
                    parseCipher(child);
                }
            }
        }
    }

    private void parseCsi(Element el) throws XmlParseException
    {
        String elName = "Csi";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }
        // The authorizer is switched off first, and only a Policy child turns it back on. The
        // Policy element's enabled attribute is not read, so even enabled="false" enables it. A
        // Csi element without a Policy child leaves the authorizer off.
        m_cluster.getSecurity().getAuthorizer().setEnabled(false);

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("File"))
                {
                    String file = child.getTextContent().trim();
                    boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                            true);
                    // The CSI file goes to the legacy section, with expand defaulting to true. A
                    // later File element overwrites an earlier one.
                    m_cluster.getLegacy().setCsiFile(new Config.StringValue(file, expandMacros));
                }
                else if (child.getTagName().equalsIgnoreCase("Policy"))
                {
                    // Any Policy element turns the authorizer on
                    m_cluster.getSecurity().getAuthorizer().setEnabled(true);
                }
            }
        }
    }

    private void parseKeyStore(Element el) throws XmlParseException
    {
        String elName = "Keystore";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                if (child.getTagName().equalsIgnoreCase("File"))
                {
                    String file = child.getTextContent().trim();
                    boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                            true);
                    // File, Type and Algorithm are stored on the cluster's key store as
                    // StringValues of their trimmed text. Each reads its own expand attribute,
                    // defaulting to true.
                    m_cluster.getSecurity().getKeyStore().setFile(
                            new Config.StringValue(file, expandMacros));
                }
                else if (child.getTagName().equalsIgnoreCase("Type"))
                {
                    String type = child.getTextContent().trim();
                    boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                            true);
                    m_cluster.getSecurity().getKeyStore().setType(
                            new Config.StringValue(type, expandMacros));
                }
                else if (child.getTagName().equalsIgnoreCase("Algorithm"))
                {
                    String algo = child.getTextContent().trim();
                    boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                            true);
                    m_cluster.getSecurity().getKeyStore().setAlgorithm(
                            new Config.StringValue(algo, expandMacros));
                }
                else if (child.getTagName().equalsIgnoreCase("Password"))
                {
                    // Password uses the same three-way rule as the cache password. prompt wins
                    // over encrypted, encrypted wraps the text in an EncryptedValue, and otherwise
                    // the text becomes a plain StringValue.
                    boolean prompt = Utils.isTrue(Utils.trim(child.getAttribute("prompt")), false);
                    if (prompt)
                    {
                        String promptString = Utils.trim(child.getAttribute("query"));
                        if (promptString == null)
                        {
                            promptString = "Please enter a value for the keyStore password:";
                        }
                        boolean hideInput = Utils.isTrue(Utils.trim(child.getAttribute("hide")),
                                false);
                        // hide="true" adds the verification prompt, so the password is entered
                        // twice.
                        if (hideInput)
                        {
                            Config.PromptedValue pv = new Config.PromptedValue(promptString,
                                    "Please re-enter value for verification:", false);
                            m_cluster.getSecurity().getKeyStore().setPassword(pv);
                        }
                        else
                        {
                            Config.PromptedValue pv = new Config.PromptedValue(promptString, false);
                            m_cluster.getSecurity().getKeyStore().setPassword(pv);
                        }
                    }
                    else
                    {
                        String value = child.getTextContent().trim();
                        boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                                true);
                        boolean encrypted = Utils.isTrue(Utils.trim(child.getAttribute("encrypted")),
                                false);
                        if (encrypted)
                        {
                            m_cluster.getSecurity().getKeyStore().setPassword(
                                    new Config.EncryptedValue(value, expandMacros));
                        }
                        else
                        {
                            m_cluster.getSecurity().getKeyStore().setPassword(
                                    new Config.StringValue(value, expandMacros));
                        }
                    }
                }
                else if (child.getTagName().equalsIgnoreCase("KeyPassword"))
                {
                    // KeyPassword differs from Password only in its default query text and in the
                    // setter it fills.
                    boolean prompt = Utils.isTrue(Utils.trim(child.getAttribute("prompt")), false);
                    if (prompt)
                    {
                        String promptString = Utils.trim(child.getAttribute("query"));
                        if (promptString == null)
                        {
                            promptString = "Please enter a value for the keyStore key password:";
                        }
                        boolean hideInput = Utils.isTrue(Utils.trim(child.getAttribute("hide")),
                                false);
                        if (hideInput)
                        {
                            Config.PromptedValue pv = new Config.PromptedValue(promptString,
                                    "Please re-enter value for verification:", false);
                            m_cluster.getSecurity().getKeyStore().setKeyPassword(pv);
                        }
                        else
                        {
                            Config.PromptedValue pv = new Config.PromptedValue(promptString, false);
                            m_cluster.getSecurity().getKeyStore().setKeyPassword(pv);
                        }
                    }
                    else
                    {
                        String value = child.getTextContent().trim();
                        boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                                true);
                        boolean encrypted = Utils.isTrue(Utils.trim(child.getAttribute("encrypted")),
                                false);
                        if (encrypted)
                        {
                            m_cluster.getSecurity().getKeyStore().setKeyPassword(
                                    new Config.EncryptedValue(value, expandMacros));
                        }
                        else
                        {
                            m_cluster.getSecurity().getKeyStore().setKeyPassword(
                                    new Config.StringValue(value, expandMacros));
                        }
                    }
                }
            }
        }
    }

    private void parseCipher(Element el) throws XmlParseException
    {
        String elName = "Cipher";
        if (!el.getNodeName().equalsIgnoreCase(elName))
        {
            throw new XmlParseException("Incorrect element name [" + el.getNodeName() + "] - expected ["
                    + elName + "]");
        }

        Element child = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) nl.item(i);
                // Only File is read. Its trimmed text goes to the legacy section with expand
                // defaulting to true, and a later File element overwrites an earlier one.
                if (child.getTagName().equalsIgnoreCase("File"))
                {
                    String file = child.getTextContent().trim();
                    boolean expandMacros = Utils.isTrue(Utils.trim(child.getAttribute("expand")),
                            true);
                    m_cluster.getLegacy().setCipherFile(new Config.StringValue(file, expandMacros));
                }
            }
        }
    }
}
