/*
 * Gathers system property names and values into a sorted map. They come either from XML Property
 * elements through configure(Element, ...) or from the parsed cluster configuration through
 * configure(Config, NodeConfig). On either path, a later entry with the same name replaces an
 * earlier one.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.MacroService;
import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.i18n.Message;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SystemPropertiesConfig {
	private static Logger LOGGER = Logger.getLogger(SystemPropertiesConfig.class);

	/**
	 * The map is created eagerly, so both configure paths add into the same map and calling both
	 * merges their entries.
	 */
	protected Map<String, String> m_properties = new TreeMap<String, String>();
	
	// --------------------------------------------------------------------------------------------- SystemPropertiesConfig
	protected boolean configure(Element node, MacroService macroService, CipherService cipherService) {
		// Each Property child contributes one value, either prompted or taken from its text,
		// decrypted when marked encrypted and then macro-expanded. Any prompt or decryption
		// failure logs a fatal message and returns false, keeping the properties stored so far.
		NodeList children;
		
		children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
				Element child = (Element) children.item(i);

				if (child.getTagName().equalsIgnoreCase("Property")) {
					String name = Utils.trim(child.getAttribute("name"));

					String value = null;

					// prompt the user for the system property value
					if (Utils.isTrue(Utils.trim(child.getAttribute("prompt")), false)) {
						String query = Utils.trim(child.getAttribute("query"));
						if (query == null)
							query = "Please enter a value for the system property '" + name + "':";
						
						// optionally hide the typed value
						if (Utils.isTrue(Utils.trim(child.getAttribute("hide")), false)) {
							boolean verify = Utils.isTrue(Utils.trim(child.getAttribute("verify")), false);
							char[] ret = Utils.getHiddenPromptedValue(query, verify);
							if (ret != null)
								value = String.valueOf(ret);
						} else {
							char[] ret = Utils.getPromptedValue(query);
							if (ret != null)
								value = String.valueOf(ret);
						}

						if (value == null) {
							Message._700047.fatal(LOGGER);

							return false;
						}
					} else {
						value = child.getTextContent().trim();
						
						// Decryption needs the cipher service passed in and runs before expansion,
						// so macros are expanded only in the plaintext.
						if (Utils.isTrue(Utils.trim(child.getAttribute("encrypted")), false)) {
							if (cipherService == null) {
								Message._700216.fatal(LOGGER);
								
								return false;
							}
							
							try {
								value = cipherService.decryptToString(value);
							} catch (Exception ex) {
								Message._700217.fatal(LOGGER, ex);
								
								return false;
							}
						}
						
						if (Utils.isTrue(Utils.trim(child.getAttribute("expand")), true)) {
							value = macroService.expand(value);
						}
					}
					
					m_properties.put(name, value);
				}
			}
		}

		return true;
	}
	
	/**
	 * If the cluster defines property a as 1 and the node defines a as 2, the merged map ends with
	 * 2 for a. Values are resolved through the node and stored under each property's own name;
	 * this path always returns true.
	 */
	public boolean configure(Config config, NodeConfig node) {
		Config.Node n = config.getNode(node.m_name);

		// node properties override the cluster-wide ones
		Map<String, Config.SystemProperty> properties = new TreeMap<String, Config.SystemProperty>(config.getSystemProperties());
		properties.putAll(n.getSystemProperties());
		
		for (Map.Entry<String, Config.SystemProperty> entry : properties.entrySet()) {
			String value = node.getValueAsString(entry.getValue().getValue());

			m_properties.put(entry.getValue().getName(), value);
		}
		
		return true;
	}

}
