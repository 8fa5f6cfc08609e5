/*
 * Builds the controller settings for one node, either from a Controller XML element or from a
 * parsed Config object plus the node's own entries. Both paths set m_enabled and fill
 * m_applicationTypes with one ApplicationTypeConfig per enabled application type, keyed by name.
 * In the XML path, each type reads its own Class, StandardStreamLog and Properties children, and
 * macros are expanded through the MacroService. In the Config path, the main file's types are
 * merged with the node file's, and the node file wins on the enabled flag and on properties with
 * the same key. Either method returns false to stop startup, and logs a message when it does.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.MacroService;
import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.config.InvalidNameException;
import com.sybase.esp.cluster.i18n.Message;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ControllerConfig
{
    private static Logger LOGGER = Logger.getLogger(ControllerConfig.class);

    /**
     * Set by whichever configure method runs. It is false when the enabled flag turns the
     * controller off.
     */
    protected boolean m_enabled = false;
    /**
     * Sorted by application type name and holds only enabled types. The Config path always creates
     * it when the controller is enabled. The XML path leaves it null unless an ApplicationTypes
     * element has child nodes.
     */
    protected Map<String, ApplicationTypeConfig> m_applicationTypes;

    /**
     * Reads the XML form of the controller section. It returns false when a required section is
     * disabled or when any ApplicationType fails to parse, and true otherwise.
     */
    protected boolean configure(
            Element configElement,
            boolean isRequired,
            MacroService macroService,
            CipherService cipherService)
    {
        // If the attribute 'enabled' is not true, then return true
        // unless the controller configuration section is required.
        if (!Utils.isTrue(configElement.getAttribute("enabled").trim()))
        {
            m_enabled = false;

            // A disabled section fails only when the caller requires it. With isRequired false it
            // succeeds with nothing parsed.
            if (isRequired)
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        m_enabled = true;

        NodeList childList = null;

        // Loop on the Controller child elements.
        childList = configElement.getChildNodes();

        for (int i = 0 ; i < childList.getLength() ; ++i)
        {
            // Text and comment nodes, such as the whitespace between tags, are skipped so that
            // only elements are cast.
            if (childList.item(i).getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }

            Element childElement = (Element)childList.item(i);

            // ApplicationTypes.

            if (childElement.getTagName().equalsIgnoreCase("ApplicationTypes"))
            {
                NodeList applicationTypeList = null;

                // Loop on the ApplicationTypes child elements.
                applicationTypeList = childElement.getChildNodes();

                // Whitespace text counts as a child node, so an ApplicationTypes element that
                // holds only whitespace still yields an empty map rather than null.
                if (applicationTypeList.getLength() > 0)
                {
                    m_applicationTypes = new TreeMap<String, ApplicationTypeConfig>();
                }

                for (int j = 0 ; j < applicationTypeList.getLength() ; ++j)
                {
                    if (applicationTypeList.item(j).getNodeType() != Node.ELEMENT_NODE)
                    {
                        continue;
                    }

                    Element applicationTypeElement = (Element)applicationTypeList.item(j);

                    if (applicationTypeElement.getTagName().equalsIgnoreCase("ApplicationType"))
                    {
                        ApplicationTypeConfig atConfig = new ApplicationTypeConfig();
                        // The first type that fails ends the whole configuration, and the types
                        // stored before it stay in the map.
                        if (!atConfig.configure(applicationTypeElement, macroService))
                        {
                            return false;
                        }
                        // A disabled type is still parsed far enough to check its name, but it is
                        // not stored.
                        if (atConfig.m_enabled)
                        {
                            // Names are lowercased before they get here, so "Foo" and "foo" are
                            // the same key, and the later element replaces the earlier one.
                            m_applicationTypes.put(atConfig.m_name, atConfig);
                        }
                    }
                }
            }
            else
            {
                // An unknown child tag is only logged as a warning and ignored, so it does not
                // fail configuration.
                Message._700049.warn(LOGGER, childElement.getTagName());
            }
        }

        return true;
    }

    /**
     * Builds the same settings from the parsed Config for the node named in nodeConfig. It fails
     * only when the node file cannot look up an application type by name.
     */
    public boolean configure(Config config, NodeConfig nodeConfig)
    {
        Config.Node node = config.getNode(nodeConfig.m_name);

        // A node whose controller is disabled leaves m_applicationTypes untouched and succeeds.
        m_enabled = node.getController().isEnabled();
        if (!m_enabled)
        {
            return true;
        }

        m_applicationTypes = new TreeMap<String, ApplicationTypeConfig>();
        // Only types defined in the main config drive this loop. The node file is consulted for
        // each of those names.
        for (Map.Entry<String, Config.Controller.ApplicationType> atEntry : config.getController().getApplicationTypes().entrySet())
        {
            Config.Controller.ApplicationType atInCfgFile = atEntry.getValue();

            // Do we also have an entry in the node file?
            Config.Node.Controller.ApplicationType atInNodeFile = null;
            try
            {
                atInNodeFile = node.getController().getApplicationType(atInCfgFile.getName());
            }
            catch (InvalidNameException e)
            {
                Message._700268.fatal(LOGGER, atInCfgFile.getName());
                return false;
            }

            // The node file's Boolean overrides when it is non-null. For example, main true with
            // node false skips the type, and main false with node null also skips it.
            boolean isEnabledForNode = atInNodeFile.isEnabled() != null ? atInNodeFile.isEnabled() : atInCfgFile.isEnabled();
            if (!isEnabledForNode)
            {
                continue;
            }

            ApplicationTypeConfig atConfig = new ApplicationTypeConfig();
            atConfig.m_enabled = true;

            atConfig.m_name = atInCfgFile.getName();
            atConfig.m_class = atInCfgFile.getClazz();
            atConfig.m_stdStreamLog = atInCfgFile.isStandardStreamLogging();

            // Merge the two properties.
            Map<String, Config.Property> mergedProperties = new TreeMap<String, Config.Property>(atInCfgFile.getProperties());
            // The node's properties override the main ones with the same key. For example, main
            // {a=1, b=2} with node {b=3} gives {a=1, b=3}.
            mergedProperties.putAll(atInNodeFile.getProperties());
            // When there are no properties at all, m_properties stays null.
            if (mergedProperties.size() > 0)
            {
                atConfig.m_properties = new TreeMap<String, Object>();
            }


            for (Map.Entry<String, Config.Property> mpEntry : mergedProperties.entrySet())
            {
                // Each raw value is resolved through nodeConfig.getValue. It is stored under the
                // property's own name rather than the map key.
                Object value = nodeConfig.getValue(mpEntry.getValue().getValue());
                atConfig.m_properties.put(mpEntry.getValue().getName(), value);
            }

            m_applicationTypes.put(atConfig.m_name, atConfig);
        }

        return true;
    }

    /**
     * Settings for one application type: its name, class name, standard stream logging flag and
     * properties. Each property value is either a String or a List<String>.
     */
    protected class ApplicationTypeConfig
    {
        protected boolean m_enabled = false;
        protected boolean m_stdStreamLog = false;
        protected String m_name;
        protected String m_class;
        protected Map<String, Object> m_properties;

        /**
         * Fills this type from an ApplicationType element. It returns false when the type has no
         * name or when a Property or PropertyList has no name.
         */
        protected boolean configure(Element configElement, MacroService macroService)
        {
            NodeList childList = null;

            // Name.
            m_name = Utils.toLowerCase(Utils.trim(configElement.getAttribute("name"))); // Use lowercase for the Application Type name.
            // The name is checked before the enabled flag, so even a disabled type must carry a
            // name.
            if (m_name==null || m_name.isEmpty())
            {
                Message._700050.fatal(LOGGER);
                return false;
            }

            // If the attribute 'enabled' is not true, then automatically return true.
            if (!Utils.isTrue(configElement.getAttribute("enabled").trim()))
            {
                // A disabled type succeeds with m_enabled false and its children unread.
                return true;
            }

            m_enabled = true;

            // Loop on the ApplicationType child elements.
            childList = configElement.getChildNodes();

            for (int i = 0 ; i < childList.getLength() ; ++i)
            {
                if (childList.item(i).getNodeType() != Node.ELEMENT_NODE)
                {
                    continue;
                }

                Element childElement = (Element)childList.item(i);

                // Class.
                if (childElement.getTagName().equalsIgnoreCase("Class"))
                {
                    // If several Class elements appear, the last one wins.
                    m_class = childElement.getTextContent().trim();
                }

                // StandardStreamLogging.
                else if (childElement.getTagName().equalsIgnoreCase("StandardStreamLog"))
                {
                    m_stdStreamLog = Utils.isTrue(Utils.trim(childElement.getAttribute("enabled")));
                }

                // Properties.
                else if (childElement.getTagName().equalsIgnoreCase("Properties"))
                {
                    NodeList propertyList = null;

                    // Loop on the Properties child elements.
                    propertyList = childElement.getChildNodes();

                    // As with the type map, any child node creates the map, and each further
                    // Properties element starts a new, empty one.
                    if (propertyList.getLength() > 0)
                    {
                        m_properties = new TreeMap<String, Object>();
                    }

                    for (int j = 0 ; j < propertyList.getLength() ; ++j)
                    {
                        if (propertyList.item(j).getNodeType() != Node.ELEMENT_NODE)
                        {
                            continue;
                        }

                        Element propertyElement = (Element)propertyList.item(j);

                        // Type of expansion.
                        boolean expand = true;

                        // Property name.
                        String name = null;

                        // Property value(s) (0, 1, or many values).
                        // Note that the values can be of an arbitrary type (integer, boolean, etc.).
                        Object value = null;

                        if (propertyElement.getTagName().equalsIgnoreCase("Property"))
                        {
                            // Property name.
                            name = Utils.trim(propertyElement.getAttribute("name"));
                            if (name==null)
                            {
                                Message._700051.fatal(LOGGER);
                                return false;
                            }
                            String strValue = propertyElement.getTextContent().trim();
                            // Expansion is decided per Property element, and the call's second
                            // argument is the value used when the attribute is not set.
                            if (Utils.isTrue(Utils.trim(propertyElement.getAttribute("expand")), true))
                            {
                                strValue = macroService.expand(strValue);
                            }
                            value = strValue;
                        }

                        else if (propertyElement.getTagName().equalsIgnoreCase("PropertyList"))
                        {
                            // Property name.
                            name = Utils.trim(propertyElement.getAttribute("name"));
                            if (name==null)
                            {
                                Message._700052.fatal(LOGGER);
                                return false;
                            }
                            expand = Utils.isTrue(Utils.trim(propertyElement.getAttribute("expand")), true); // (default = expand the value).
                            List<String> values = new LinkedList<String>();
                            // The list is stored as the value before it is filled, so the items
                            // added below end up in the property.
                            value = values;
                            NodeList propertyValueList = null;

                            // Loop on the PropertyList child elements.
                            propertyValueList = propertyElement.getChildNodes();

                            for (int k = 0 ; k < propertyValueList.getLength() ; ++k)
                            {
                                if (propertyValueList.item(k).getNodeType() != Node.ELEMENT_NODE)
                                {
                                    continue;
                                }

                                Element propertyValueElement = (Element)propertyValueList.item(k);
                                // Only Item children become values, in document order. Other
                                // elements are ignored without a warning.
                                if (propertyValueElement.getTagName().equalsIgnoreCase("Item"))
                                {
                                    String strValue = propertyValueElement.getTextContent().trim();
                                    if (expand)
                                    {
                                        strValue = macroService.expand(strValue);
                                    }
                                    values.add(strValue);
                                }
                            }
                        }

                        // An element that is neither Property nor PropertyList leaves name null
                        // and is skipped silently. A repeated name replaces the earlier value.
                        if (name != null)
                        {
                            m_properties.put(name, value);
                        }
                    }
                }
                else
                {
                    // As at the controller level, an unknown child of ApplicationType only
                    // produces a warning.
                    Message._700053.warn(LOGGER, childElement.getTagName());
                }
            }

            return true;
        }
    }
}
