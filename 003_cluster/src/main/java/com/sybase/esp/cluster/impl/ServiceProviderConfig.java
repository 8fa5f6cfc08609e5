/*
 * Collects the service types a node provides, each with an implementation class and a map of named
 * properties. Settings come either from XML, where configure(Element, ...) hands each ServiceType
 * child to ServiceTypeConfig.configure, or from the parsed cluster configuration via
 * configure(Config, NodeConfig). On the second path, node-level settings override cluster-wide
 * ones. Only enabled service types are kept, keyed by name in a sorted map.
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
import org.w3c.dom.NodeList;

public class ServiceProviderConfig {
	private static Logger LOGGER = Logger.getLogger(ServiceProviderConfig.class);

	// --------------------------------------------------------------------------------------------- ServiceProviderConfig
	protected boolean m_enabled = false;
	
	/**
	 * Sorted by service type name. It stays null when the provider is disabled or, on the XML
	 * path, when no ServiceTypes element has children.
	 */
	protected Map<String, ServiceTypeConfig> m_serviceTypes;
	
	// --------------------------------------------------------------------------------------------- ServiceTypeConfig
	protected class ServiceTypeConfig {
		protected boolean m_enabled = false;

		protected String m_name;
		protected String m_class;
		protected Map<String, Object> m_properties;

		/**
		 * Reads one ServiceType element. A missing name fails. A disabled type returns true with
		 * m_enabled false, so its children are never read and the caller skips it.
		 */
		protected boolean configure(Element node, MacroService macroService) {
			NodeList children;

			// Names are trimmed and lower-cased, so two entries differing only in case or spacing
			// share one key, and the later one replaces the earlier in the provider's map.
			m_name = Utils.toLowerCase(Utils.trim(node.getAttribute("name")));
			if (m_name == null || m_name.isEmpty()) {
				Message._700425.fatal(LOGGER);
				return false;
			}
			
			if (!Utils.isTrue(node.getAttribute("enabled").trim())) {
				return true;
			}
			m_enabled = true;
			
			children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
					Element child = (Element) children.item(i);

					if (child.getTagName().equalsIgnoreCase("Class")) {
						m_class = child.getTextContent().trim();
					} else if (child.getTagName().equalsIgnoreCase("Properties")) {
						NodeList propertiesNodes = child.getChildNodes();

						// The map is created only when Properties has child nodes, which is also
						// the only case in which the loop below can put into it.
						if (propertiesNodes.getLength() > 0)
							m_properties = new TreeMap<String, Object>();

						for (int j = 0; j < propertiesNodes.getLength(); j++) {
							if (propertiesNodes.item(j).getNodeType() == Element.ELEMENT_NODE) {
								Element property = (Element) propertiesNodes.item(j);

								String propertyName = null;
								Object propertyValue = null;

								// A Property yields a single string and a PropertyList yields a
								// list of its Item texts. Both use the name attribute as the key,
								// and a later duplicate name replaces the earlier value.
								if (property.getTagName().equalsIgnoreCase("Property")) {
									propertyName = Utils.trim(property.getAttribute("name"));
									if (propertyName == null) {
										Message._700426.fatal(LOGGER);
										return false;
									}

									String value = property.getTextContent().trim();
									
									if (Utils.isTrue(Utils.trim(property.getAttribute("expand")), true)) {
										value = macroService.expand(value);
									}

									propertyValue = value;
								} else if (property.getTagName().equalsIgnoreCase("PropertyList")) {
									propertyName = Utils.trim(property.getAttribute("name"));
									if (propertyName == null) {
										Message._700427.fatal(LOGGER);
										return false;
									}

									// The expand flag is read once on the list element and applied
									// to every Item; children other than Item are ignored.
									boolean expand = Utils.isTrue(Utils.trim(property.getAttribute("expand")), true);
									
									List<String> l = new LinkedList<String>();
									propertyValue = l;

									NodeList propertyNodes = property.getChildNodes();
									for (int k = 0; k < propertyNodes.getLength(); k++) {
										if (propertyNodes.item(k).getNodeType() == Element.ELEMENT_NODE) {
											Element element = (Element) propertyNodes.item(k);

											if (element.getTagName().equalsIgnoreCase("Item")) {
												String value = element.getTextContent().trim();
												
												if (expand) {
													value = macroService.expand(value);
												}
												
												l.add(value);
											}
										}
									}
								}

								if (propertyName != null)
									m_properties.put(propertyName, propertyValue);
							}
						}
					} else {
						// Unknown children only produce a warning and do not fail the
						// configuration.
						Message._700428.warn(LOGGER, child.getTagName());
					}
				}
			}
			
			return true;
		}
	}

	// --------------------------------------------------------------------------------------------- ServiceProviderConfig
	protected boolean configure(Element node, boolean enableAll, MacroService macroService, CipherService cipherService) {		
		// A disabled provider returns false when enableAll is true; otherwise it returns true with
		// m_enabled false. A failing ServiceType aborts the whole walk at that point.
		NodeList children;

		if (!Utils.isTrue(node.getAttribute("enabled").trim())) {
			m_enabled = false;
			
			if (enableAll)
				return false;
			
			return true;
		}
		m_enabled = true;
		
		children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
				Element child = (Element) children.item(i);

				if (child.getTagName().equalsIgnoreCase("ServiceTypes")) {
					NodeList serviceTypesNodes = child.getChildNodes();
					
					if (serviceTypesNodes.getLength() > 0)
						m_serviceTypes = new TreeMap<String, ServiceTypeConfig>();

					for (int j = 0; j < serviceTypesNodes.getLength(); j++) {
						if (serviceTypesNodes.item(j).getNodeType() == Element.ELEMENT_NODE) {
							Element serviceType = (Element) serviceTypesNodes.item(j);

							if (serviceType.getTagName().equalsIgnoreCase("ServiceType")) {
								ServiceTypeConfig serviceTypeConfig = new ServiceTypeConfig();
								
								if (!serviceTypeConfig.configure(serviceType, macroService))
									return false;

								// Disabled types were still checked for a name but are not stored.
								if (serviceTypeConfig.m_enabled)
									m_serviceTypes.put(serviceTypeConfig.m_name, serviceTypeConfig);
							}
						}
					}
				} else {
					Message._700424.warn(LOGGER, child.getTagName());
				}
			}
		}

		return true;
	}

	/**
	 * Builds the enabled service types for this node from the cluster configuration. Returns false
	 * only when the node's lookup rejects a cluster-wide type name.
	 */
	public boolean configure(Config config, NodeConfig node) {
		Config.Node n = config.getNode(node.m_name);
		
		m_enabled = n.getServiceProvider().isEnabled();
		if (!m_enabled)
			return true;

		m_serviceTypes = new TreeMap<String, ServiceTypeConfig>();
		for (Map.Entry<String, Config.ServiceProvider.ServiceType> entry : config.getServiceProvider().getServiceTypes().entrySet()) {
			Config.ServiceProvider.ServiceType s = entry.getValue();

			Config.Node.ServiceProvider.ServiceType nodeService;
			try {
				nodeService = n.getServiceProvider().getServiceType(s.getName());
			} catch (InvalidNameException ex) {
				Message._700269.fatal(LOGGER, s.getName());
				return false;
			}

			// the node setting overrides the cluster-wide setting
			Boolean enabled = nodeService.isEnabled();
			if (enabled != null) {
				if (!enabled)
					continue;
			} else {
				if (!s.isEnabled())
					continue;
			}
			
			ServiceTypeConfig serviceType = new ServiceTypeConfig();
			
			serviceType.m_enabled = true;
			serviceType.m_name = s.getName();
			serviceType.m_class = s.getClazz();

			// Cluster properties are copied first and node properties are laid over them, so a
			// node entry with the same key replaces the cluster entry. The result is keyed by each
			// property's own name, with its value resolved through the node.
			Map<String, Config.Property> properties = new TreeMap<String, Config.Property>(s.getProperties());
			properties.putAll(nodeService.getProperties());

			// The map is created only for a non-empty property set; otherwise the type's
			// m_properties stays null.
			if (properties.size() > 0)
				serviceType.m_properties = new TreeMap<String, Object>();

			for (Map.Entry<String, Config.Property> propertyEntry : properties.entrySet()) {
				Object o = node.getValue(propertyEntry.getValue().getValue());

				serviceType.m_properties.put(propertyEntry.getValue().getName(), o);
			}
			
			m_serviceTypes.put(serviceType.m_name, serviceType);
		}
		
		return true;
	}

}
