/*
 * Holds the settings a node needs to join the cache: name, password, resolved IP address, port,
 * multicast group, member list and persistence options. One configure method reads them from the
 * children of an XML element; the other reads them from a Config model for a given NodeConfig.
 * Both log a fatal message and return false at the first failure, leaving the fields set so far
 * unchanged. In stand-alone mode both bind to localhost on a free port chosen by the OS.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.MacroService;
import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.security.core.PasswordUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Cache configuration data.
 */
public class CacheConfig {
	private static Logger LOGGER = Logger.getLogger(CacheConfig.class);
	protected String m_name;
	protected String m_password;
	/**
	 * Set only by the Config-based configure, from m_password, once a name and a password are
	 * known.
	 */
	protected String m_encodedPassword;
	protected String m_ipAddress;
	/**
	 * Default port, replaced by the configured value or, in stand-alone mode, by a free port.
	 */
	protected int m_port = 18090;
	protected boolean m_multicastEnabled = false;
	/**
	 * Group and port defaults stay in effect when multicast is enabled but the config names no
	 * Group or Port.
	 */
	protected String m_multicastGroup = "224.2.2.6";
	protected int m_multicastPort = 54322;			
	/**
	 * Entries have the form "host:port"; the field stays null until a source supplies at least one
	 * member.
	 */
	protected List<String> m_members;
	protected boolean m_persistenceEnabled = false;    
	protected boolean m_limitedPersistence = false;	
	protected boolean m_applicationPersistenceEnabled = false;
	protected boolean m_dataservicePersistenceEnabled = false;
	protected String m_persistenceDirectory;
	protected CacheExtendedConfig m_config;
	/**
	 * Only the Config-based configure assigns a persistence type; the XML path leaves it null.
	 */
	protected Config.PersistenceType m_persistenceType = null;
	
	/**
	 * Configures the cache using a node's config file.
	 * 
	 * Params: 
	 *   element       XML element tree 
	 *   standAlone    true if running in standAlone mode 
	 *   macroService  Macro service used to expand macros
	 * 
	 * Returns: true if successful
	 */
	protected boolean configure(Element element, boolean standAlone, MacroService macroService, CipherService cipherService) {
		// Only direct element children are examined, and tag names match case-insensitively;
		// unknown tags are ignored, and a repeated tag overwrites the value of an earlier one.
		Element parameter = null;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				parameter = (Element) children.item(i);
				if (parameter.getTagName().equalsIgnoreCase("Port")) {
					if (!standAlone) {
						String s = parameter.getTextContent().trim();
						try {
							m_port = Integer.parseInt(s);
						} catch (NumberFormatException ex) {
							Message._700038.fatal(LOGGER, s);
							// The -1 marks the port as invalid for anyone reading the object after
							// a false return.
							m_port = -1;
							return false;
						}
					}
				} else if (parameter.getTagName().equalsIgnoreCase("Host")) {
					if (!standAlone) {
						String hostName = parameter.getTextContent().trim();
						// Macros are expanded before the name is resolved, with true passed as the
						// default for the expand flag.
						boolean expand = Utils.isTrue(Utils.trim(parameter.getAttribute("expand")), true);
						if (expand) {
							hostName = macroService.expand(hostName);
						}
						try {
							// The numeric address string is stored, not the host name, so later
							// users get a resolved address.
							m_ipAddress = InetAddress.getByName(hostName.trim()).getHostAddress();
							Message._700039.info(LOGGER, hostName, m_ipAddress);
						} catch (UnknownHostException ex) {
							Message._700040.fatal(LOGGER, hostName);
							return false;
						}
					}
				} else if (parameter.getTagName().equalsIgnoreCase("Name")) {
					m_name = parameter.getTextContent().trim();
				} else if (parameter.getTagName().equalsIgnoreCase("Password")) {
					if (!standAlone) {
						char[] passwordArray = null;
						String password = null;
						// With prompt set, the value is read interactively, hidden and optionally
						// entered twice when hide and verify are set; otherwise the element text
						// is used, decrypted first if encrypted, then macro-expanded.
						boolean prompt = Utils.isTrue(Utils.trim(parameter.getAttribute("prompt")), false);
						if (prompt) {
							String query = Utils.trim(parameter.getAttribute("query"));
							if(query == null) {
								query = "Please enter a value for the cache password:";
							}
							boolean hidden = Utils.isTrue(Utils.trim(parameter.getAttribute("hide")), false);
							if (hidden) {
								boolean verify = Utils.isTrue(Utils.trim(parameter.getAttribute("verify")), false);
								passwordArray = Utils.getHiddenPromptedValue(query, verify);
								if (passwordArray != null) {
									password = String.valueOf(passwordArray);
								}
							} else {
								passwordArray = Utils.getPromptedValue(query);
								if (passwordArray != null) {
									password = String.valueOf(passwordArray);
								}
							}
							if (password == null) {
								Message._700041.fatal(LOGGER);
								return false;
							}
						} else {
							password = parameter.getTextContent().trim();
							boolean encrypted = Utils.isTrue(Utils.trim(parameter.getAttribute("encrypted")), false);
							if (encrypted) {
								// An encrypted password without a cipher service is a fatal
								// configuration error.
								if(cipherService == null) {
									Message._700214.fatal(LOGGER);
									return false;
								}
								try {
									password = cipherService.decryptToString(password);
								} catch (Exception ex) {
									Message._700215.fatal(LOGGER, ex);
									return false;
								}
							}
							boolean expand = Utils.isTrue(Utils.trim(parameter.getAttribute("expand")), true);
							if (expand) {
								password = macroService.expand(password);
							}
						}
						m_password = password;
					}
				} else if (parameter.getTagName().equalsIgnoreCase("Multicast")) {
					if (!standAlone) {
						String s = parameter.getAttribute("enabled").trim();
						if (!Utils.isTrue(s)) {
							m_multicastEnabled = false;
						} else {
							m_multicastEnabled = true;
							Element multicast = null;
							NodeList list = parameter.getChildNodes();
							for (int j = 0; j < list.getLength(); j++) {
								if (list.item(j).getNodeType() == Node.ELEMENT_NODE) {
									multicast = (Element) list.item(j);
									if (multicast.getTagName().equalsIgnoreCase("Group")) {
										m_multicastGroup = multicast.getTextContent().trim();
									} else if (multicast.getTagName().equalsIgnoreCase("Port")) {
										// Unlike the top-level Port, a non-numeric multicast port
										// is not caught here, so NumberFormatException leaves
										// configure.
										m_multicastPort = Integer.parseInt(multicast.getTextContent().trim());
									}
								}
							}
						}
					}
				} else if (parameter.getTagName().equalsIgnoreCase("Managers")) {
					if (!standAlone) {
						String s = parameter.getAttribute("enabled").trim();
						if (Utils.isTrue(s)) {
							Element member = null;
							NodeList list = parameter.getChildNodes();
							// Any child node, including whitespace text, starts a fresh list that
							// replaces earlier members; only Manager elements are added to it.
							if (list.getLength() > 0) {
								m_members = new LinkedList<String>();
							}
							for (int j = 0; j < list.getLength(); j++) {
								if (list.item(j).getNodeType() == Node.ELEMENT_NODE) {
									member = (Element) list.item(j);
									if (member.getTagName().equalsIgnoreCase("Manager")) {
										m_members.add(member.getTextContent().trim());
									}
								}
							}
						}
					}
				} else if (parameter.getTagName().equalsIgnoreCase("Persistence")) {
					// Persistence is read in stand-alone mode too, unlike the network settings
					// above.
					String s = parameter.getAttribute("enabled").trim();
					if (!Utils.isTrue(s)) {
						m_persistenceEnabled = false;
					} else {
						m_persistenceEnabled = true;
						m_limitedPersistence = false;
						Element persistence = null;
						NodeList list = parameter.getChildNodes();
						for (int j = 0; j < list.getLength(); j++) {
							if (list.item(j).getNodeType() == Node.ELEMENT_NODE) {
								persistence = (Element) list.item(j);
								if (persistence.getTagName().equalsIgnoreCase("Directory")) {
									m_persistenceDirectory = persistence.getTextContent().trim();
									boolean expand = Utils.isTrue(Utils.trim(persistence.getAttribute("expand")), true);
									if (expand) {
										m_persistenceDirectory = macroService.expand(m_persistenceDirectory);
									}
								}
							}
						}
					}
				}
			}
		}
		// set cache properties from the stand alone XML file
		if(standAlone) {
			String hostName = "localhost";
			m_multicastEnabled = false;
			try {
				m_ipAddress = InetAddress.getByName(hostName).getHostAddress();
				Message._700247.info(LOGGER, hostName, m_ipAddress);
			} catch (UnknownHostException ex) {
				Message._700248.fatal(LOGGER, hostName);
				return false;
			}
			try {
				// Port 0 asks the OS for a free port; only its number is kept, and the socket is
				// closed right away.
				ServerSocket socket = new ServerSocket(0);
				m_port = socket.getLocalPort();
				socket.close();
			} catch (IOException ex) {
				Message._700249.fatal(LOGGER);
				return false;
			}
			// A random UUID serves as the password, because a stand-alone cache has no peers that
			// need to share it.
			m_password = UUID.randomUUID().toString();
			if (m_members == null) {
				m_members = new LinkedList<String>();
			}
			m_members.clear();
			// The member list becomes just this node, for example "localhost:53412".
			m_members.add(hostName + ":" + m_port);
		}
		return true;
	}
	
	/**
	 * Configures the cache using a configured node.
	 */
	public boolean configure(Config config, NodeConfig nodeConfig) {
		// The node is looked up by nodeConfig.m_name, and its stand-alone flag drives multicast,
		// port and membership below.
		Config.Node node = config.getNode(nodeConfig.m_name);
		if(node.isStandAlone()) {
			m_multicastEnabled = false;
		} else {
			m_multicastEnabled = config.getCache().getMulticast().isEnabled();
			if(m_multicastEnabled) {
				m_multicastGroup = nodeConfig.getValueAsString(config.getCache().getMulticast().getGroup());
				m_multicastPort = Integer.parseInt(nodeConfig.getValueAsString(config.getCache().getMulticast().getPort()));
			}
		}		
		m_persistenceEnabled = config.getCache().getPersistence().isEnabled();
		if(m_persistenceEnabled) {
			m_persistenceType = config.getCache().getPersistence().getType();
			m_persistenceDirectory = nodeConfig.getValueAsString(config.getCache().getPersistence().getDirectory());
			// The limited flags are read only when limited persistence is on; otherwise they keep
			// their previous values.
			m_limitedPersistence = config.getCache().getPersistence().getLimited().isEnabled();
			if(m_limitedPersistence) {
				m_applicationPersistenceEnabled = config.getCache().getPersistence().getLimited().getApplication().isEnabled();
				m_dataservicePersistenceEnabled = config.getCache().getPersistence().getLimited().getDataService().isEnabled();					
			}
		}
		// hostName stays null for a non-stand-alone node with no cache host, and m_ipAddress is
		// then left unresolved.
		String hostName = null;
		if(node.isStandAlone()) {
			hostName = "localhost";
			try {
				ServerSocket socket = new ServerSocket(0);
				m_port = socket.getLocalPort();
				socket.close();
			} catch (IOException ex) {
				Message._700450.fatal(LOGGER);
				return false;
			}							
		} else {
			if(node.getCache().getHost() != null) {
				hostName = nodeConfig.getValueAsString(node.getCache().getHost()).trim();
			}
			// The port text comes from the config value; a non-numeric result throws
			// NumberFormatException out of configure.
			m_port = Integer.parseInt(nodeConfig.getValueAsString(node.getCache().getPort()));			
		}
		if(hostName != null) {
			try {
				m_ipAddress = InetAddress.getByName(hostName).getHostAddress();
				Message._700422.info(LOGGER, hostName, m_ipAddress);
			} catch (UnknownHostException ex) {
				Message._700423.fatal(LOGGER, hostName);
				return false;
			}				
		}
		if (nodeConfig.m_properties != null) {
	    	// The node properties take precedence: the legacy name and password below fill in only
	    	// what these leave null, and the name is trimmed and lowercased.
	    	m_name = Utils.toLowerCase(Utils.trim((String) nodeConfig.m_properties.get("cluster-name")));
	    	m_password = (String) nodeConfig.m_properties.get("cluster-password");
	    	if (Utils.isTrue((String) nodeConfig.m_properties.get("cluster-password-is-encrypted"), false)) {
	    		// Wrapping the stored text as an EncryptedValue lets nodeConfig decrypt it like
	    		// any other encrypted config value.
	    		m_password = nodeConfig.getValueAsString(new Config.EncryptedValue(m_password, false));
	    	}   	
		}
		// In legacy mode, the member list is taken whole from the legacy manager list instead of
		// being built from the nodes.
		if(config.getLegacy().isEnabled()) {
			// list of cache managers
			m_members = config.getLegacy().getManagers();
			// cache name
			if(m_name == null) {
				m_name = Utils.toLowerCase(Utils.trim(config.getLegacy().getCacheName()));
			}
			// cache password
			if(m_password == null) {
				m_password = nodeConfig.getValueAsString(config.getLegacy().getCachePassword());
			}
		} else {
			if(!node.isStandAlone()) {
				// Every other enabled, non-stand-alone node with a manager and a cache host adds
				// "host:port"; for example, a manager node with host h1 and port 19001 adds
				// "h1:19001". Values are expanded with macros configured for this node, not for
				// the entry.
				for(Map.Entry<String, Config.Node> entry : config.getNodes().entrySet()) {
					if(entry.getValue().isEnabled()) {
						if(!entry.getValue().isStandAlone()) {
							if(entry.getValue().getManager().isEnabled()) {
								if(node != entry.getValue()) {
									if(entry.getValue().getCache().getHost() != null) {
										MacroConfig macroConfig = new MacroConfig();
										macroConfig.configure(config, node.getName());
										String host = NodeConfig.getValueAsString(entry.getValue().getCache().getHost(), macroConfig.m_macroManager, nodeConfig.m_cipherService);
										String port = NodeConfig.getValueAsString(entry.getValue().getCache().getPort(), macroConfig.m_macroManager, nodeConfig.m_cipherService);
										String member = host + ":" + port;
										if(m_members == null) {
											m_members = new LinkedList<String>();
										}
										m_members.add(member);										
									}
								}
							}
						}
					}
				}
			}
		}
		// Name and password are both required; the message chosen tells whether legacy or node
		// settings were expected to supply them.
		if(m_name == null) {
			if(config.getLegacy().isEnabled()) {
				Message._700270.fatal(LOGGER);
			} else {
				Message._700271.fatal(LOGGER);
			}			
			return false;
		}
		if(m_password == null) {
			if(config.getLegacy().isEnabled()) {
				Message._700272.fatal(LOGGER);
			} else {
				Message._700273.fatal(LOGGER);
			}
			return false;
		}
		try {
			// The encoded form is derived from the plain password's characters, so configure
			// reports success only after encoding succeeds.
			m_encodedPassword = PasswordUtils.getEncodedPassword(m_password.toCharArray());
		} catch (Exception ex) {
			Message._700274.fatal(LOGGER);
			return false;
		}
		return true;
	}			
}
