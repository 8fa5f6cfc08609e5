package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.i18n.Message;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads macro definitions either from a Macros XML element or from a parsed Config plus one node's
 * entries. Each raw value comes from literal text, an environment variable, a system property or,
 * in the XML path only, a console prompt. Each macro is passed to MacroManager.add, and commit
 * runs once after all of them are added. A bad name, an unknown type or a failed add returns false
 * before commit.
 */
public class MacroConfig
{
    private static Logger LOGGER = Logger.getLogger(MacroConfig.class);

    /**
     * Receives every macro read here and is exposed through getMacroManager.
     */
    protected MacroManager m_macroManager = new MacroManager();

    protected Map<String, Macro> m_macros = new TreeMap<String, Macro>();

    public MacroManager getMacroManager()
    {
        return m_macroManager;
    }

    /**
     * Reads Macro children of the given element. Other child elements are ignored without a
     * warning.
     */
    protected boolean configure(Element configElement)
    {
        NodeList childList = null;

        // Loop on the child elements.
        childList = configElement.getChildNodes();

        for (int i = 0 ; i < childList.getLength() ; ++i)
        {
            if (childList.item(i).getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }

            Element childElement = (Element)childList.item(i);

            // Macro.

            if (childElement.getTagName().equalsIgnoreCase("Macro"))
            {
                Macro macro = new Macro();

                // Name.
                macro.m_name = Utils.trim(childElement.getAttribute("name"));
                // The name is validated before anything else, so an invalid name stops the load
                // even for a macro that would otherwise resolve.
                if (!Utils.isValidName(macro.m_name))
                {
                    Message._700044.fatal(LOGGER, macro.m_name);
                    return false;
                }

                // Raw value.
                macro.m_raw = childElement.getTextContent();

                // Type attribute (if none specified or value == "value", it is assumed that the raw value is an absolute value).
                String type = Utils.trim(childElement.getAttribute("type"));
                // Type values are compared case-sensitively, unlike the tag names, so "Envar"
                // counts as an unknown type.
                if (type != null)
                {
                    if (type.equals("envar"))
                    {
                        // The trimmed text names the variable. For example, text " HOME " makes
                        // the raw value the value of HOME, or null when it is unset.
                        macro.m_raw = System.getenv(macro.m_raw.trim());
                    }
                    else if (type.equals("sysproperty"))
                    {
                        macro.m_raw = System.getProperty(macro.m_raw.trim());
                    }
                    else if (!type.equals("value"))
                    {
                        if (type.equals("prompt"))
                        {
                            String prompt = null;

                            // Ask the value for this macro.
                            prompt = Utils.trim(childElement.getAttribute("query"));
                            if (prompt == null)
                            {
                                prompt = "Please enter a value for the macro '" + macro.m_name + "':";
                            }

                            boolean hide, verify;
                            // Both flags default to false, and verify is read only for hidden
                            // input.
                            hide = Utils.isTrue(Utils.trim(childElement.getAttribute("hide")), false);
                            if (hide)
                            {
                                verify = Utils.isTrue(Utils.trim(childElement.getAttribute("verify")), false);
                                char[] rawValue = Utils.getHiddenPromptedValue(prompt, verify);
                                // The answer replaces the element's text only when the prompt
                                // returns a non-null value.
                                if (rawValue != null)
                                {
                                    macro.m_raw = String.valueOf(rawValue);
                                }
                            }
                            else
                            {
                                char[] rawValue = Utils.getPromptedValue(prompt);
                                if (rawValue != null)
                                {
                                    macro.m_raw = String.valueOf(rawValue);
                                }
                            }

                            if (macro.m_raw == null)
                            {
                                Message._700045.fatal(LOGGER);
                                return false;
                            }
                        }
                        else
                        {
                            Message._700046.fatal(LOGGER, type);
                            return false;
                        }
                    }
                }

                // A rejected macro stops the load before commit. Macros added earlier remain in
                // the manager, uncommitted.
                if (!m_macroManager.add(macro))
                {
                    return false;
                }
            }   
        }

        // Commit runs once, after every macro has been added.
        m_macroManager.commit();
        return true;
    }

    /**
     * Builds macros from the parsed Config for the named node. It returns false for an unknown
     * macro type or a rejected add.
     */
    public boolean configure(Config config, String nodeName)
    {
        Config.Node node = config.getNode(nodeName);

        Map<String, Config.Macro> macros = new TreeMap<String, Config.Macro>(config.getMacros());
        // Node macros replace global ones with the same key. For example, global {a, b} with node
        // {b} gives the global a and the node's b.
        macros.putAll(node.getMacros());

        for (Map.Entry<String, Config.Macro> entry : macros.entrySet())
        {
            Macro macro = new Macro();
            macro.m_name = entry.getValue().getName();
            if (entry.getValue().getType() == Config.MacroType.VALUE)
            {
                // Literal values are kept untrimmed, while the environment and system property
                // names below are trimmed before lookup.
                macro.m_raw = entry.getValue().getValue();
            }
            else if (entry.getValue().getType() == Config.MacroType.ENVAR)
            {
                macro.m_raw = System.getenv(entry.getValue().getValue().trim());
            }
            else if (entry.getValue().getType() == Config.MacroType.SYSTEM_PROPERTY)
            {
                macro.m_raw = System.getProperty(entry.getValue().getValue().trim());
            }
            else if (entry.getValue().getType() == Config.MacroType.PROMPTED
                    || entry.getValue().getType() == Config.MacroType.PROMPTED_HIDDEN)
            {
                // Prompted macros get no raw value here.
            }
            else
            {
                // Any type not handled above stops the load before any commit.
                Message._700267.fatal(LOGGER);
                return false;
            }

            if (!m_macroManager.add(macro))
            {
                return false;
            }
        }   

        m_macroManager.commit();
        return true;
    }
}
