/*
 * Holds a cluster node's security settings: the authentication configuration, keystore type, file
 * and passwords, cipher algorithm and cipher service, plus an optional list of users with roles.
 * configure(Config, NodeConfig) builds these from the parsed cluster configuration. In legacy mode
 * it also walks a legacy Security XML element through configure(Element, MacroService), which
 * fills the same fields and collects users. addUsers later registers those users with a
 * UserService, so it only has work after that XML walk has run.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.MacroService;
import com.sybase.esp.cluster.UserService;
import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.system.crypto.CipherException;
import com.sybase.security.SecConfiguration;
import com.sybase.security.SecException;
import com.sybase.security.core.XmlConfiguration;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecurityConfig {
	private static Logger LOGGER = Logger.getLogger(SecurityConfig.class);
	
	/**
	 * Path of the CSI file, taken from the last Csi/File element in the legacy XML, after optional
	 * macro expansion.
	 */
	protected String m_csiFile;
	protected String m_keyStoreType;
	protected String m_keyStoreFile;
	/**
	 * Both passwords are held as char arrays. They come from a prompt, from element text that may
	 * be decrypted and expanded, or from the node's configuration values.
	 */
	protected char[] m_keyStorePassword;
	protected char[] m_keyPassword;
	protected String m_cipherAlgorithm;
	/**
	 * Decrypts values marked encrypted in the XML. The Cipher pass of the XML walk sets it, and
	 * the end of configure(Config, NodeConfig) replaces it with the node's own cipher service.
	 */
	protected CipherService m_cipherService;
	
	/**
	 * Either an XmlConfiguration pointing at the legacy CSI file or an anonymous map-backed
	 * configuration built from the authenticators.
	 */
	protected SecConfiguration m_secConfiguration;
	/**
	 * Mirrors whether the configured authorizer is enabled; it stays false until configure(Config,
	 * NodeConfig) runs.
	 */
	protected boolean m_policyEnabled = false;
	
	// --------------------------------------------------------------------------------------------- SecurityConfig
	protected boolean configure(Element node, MacroService macroService) {
		// Makes two passes over the children of the Security element, first for Cipher and then
		// for Csi, Keystore and Users. It returns false after logging a fatal message. A user
		// without a password also returns false, but logs nothing. Fields set before a failure
		// stay set.
		NodeList children;
		
		// load the cipher first
		children = node.getChildNodes();
		// A separate first pass makes the cipher available wherever Cipher sits among its
		// siblings, because encrypted Keystore passwords in the second pass need it. With several
		// Cipher/File elements, the last one loaded wins.
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
				Element child = (Element) children.item(i);

				if (child.getTagName().equalsIgnoreCase("Cipher")) {
					NodeList cipherChildren = child.getChildNodes();
					for (int j = 0; j < cipherChildren.getLength(); j++) {
						if (cipherChildren.item(j).getNodeType() == Element.ELEMENT_NODE) {
							Element e = (Element) cipherChildren.item(j);

							if (e.getTagName().equalsIgnoreCase("File")) {
								String file = e.getTextContent().trim();
								if (Utils.isTrue(Utils.trim(e.getAttribute("expand")), true)) {
									file = macroService.expand(file);
								}

								try {
									// A CipherException aborts the whole configuration before any
									// Csi, Keystore or Users element is read.
									m_cipherService = CipherService.getInstance(new File(file));
								} catch (CipherException ex) {
									Message._700222.fatal(LOGGER);
									return false;
								}
							}
						}
					}
				}
			}
		}

		// load the rest of the configuration
		children = node.getChildNodes();
		// Unknown tag names are ignored silently at both levels of this pass.
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
				Element child = (Element) children.item(i);
				
				if (child.getTagName().equalsIgnoreCase("Csi")) {
					NodeList csiChildren = child.getChildNodes();
					for (int j = 0; j < csiChildren.getLength(); j++) {
						if (csiChildren.item(j).getNodeType() == Element.ELEMENT_NODE) {
							Element e = (Element) csiChildren.item(j);
							
							if (e.getTagName().equalsIgnoreCase("File")) {
								String file = e.getTextContent().trim();
								if (Utils.isTrue(Utils.trim(e.getAttribute("expand")), true)) {
									file = macroService.expand(file);
								}
								
								m_csiFile = file;
							} else if (e.getTagName().equalsIgnoreCase("Policy")) {
								// the policy value is expanded but not stored
								String policy = e.getTextContent().trim();
								if (Utils.isTrue(Utils.trim(e.getAttribute("expand")), true)) {
									policy = macroService.expand(policy);
								}
							}
						}
					}
				} else if (child.getTagName().equalsIgnoreCase("Keystore")) {
					NodeList keystoreChildren = child.getChildNodes();
					for (int j = 0; j < keystoreChildren.getLength(); j++) {
						if (keystoreChildren.item(j).getNodeType() == Element.ELEMENT_NODE) {
							Element e = (Element) keystoreChildren.item(j);
							
							if (e.getTagName().equalsIgnoreCase("Type")) {
								String type = e.getTextContent().trim();
								if (Utils.isTrue(Utils.trim(e.getAttribute("expand")), true)) {
									type = macroService.expand(type);
								}
								
								m_keyStoreType = type;
							} else if (e.getTagName().equalsIgnoreCase("File")) {
								String file = e.getTextContent().trim();
								if (Utils.isTrue(Utils.trim(e.getAttribute("expand")), true)) {
									file = macroService.expand(file);
								}
								
								m_keyStoreFile = file;
							} else if (e.getTagName().equalsIgnoreCase("Password")) {
								char[] password = null;
								
								String value = null;

								// prompt the user for the keystore password
								if (Utils.isTrue(Utils.trim(e.getAttribute("prompt")), false)) {
									String query = Utils.trim(e.getAttribute("query"));
									if (query == null)
										query = "Please enter a value for the keyStore password:";
									
									// optionally hide the typed value
									if (Utils.isTrue(Utils.trim(e.getAttribute("hide")), false)) {
										boolean verify = Utils.isTrue(Utils.trim(e.getAttribute("verify")), false);
										char[] ret = Utils.getHiddenPromptedValue(query, verify);
										if (ret != null)
											value = String.valueOf(ret);
									} else {
										char[] ret = Utils.getPromptedValue(query);
										if (ret != null)
											value = String.valueOf(ret);
									}

									if (value == null) {
										Message._700042.fatal(LOGGER);

										return false;
									}
								} else {
									value = e.getTextContent().trim();
									
									// Decryption runs before expansion, so macros are expanded in
									// the decrypted text, never in the ciphertext. It needs the
									// cipher loaded in the first pass; without one, the
									// configuration fails.
									if (Utils.isTrue(Utils.trim(e.getAttribute("encrypted")), false)) {
										if (m_cipherService == null) {
											Message._700218.fatal(LOGGER);
											
											return false;
										}
										
										try {
											value = m_cipherService.decryptToString(value);
										} catch (Exception ex) {
											Message._700219.fatal(LOGGER, ex);
											return false;
										}
									}
									
									if (Utils.isTrue(Utils.trim(e.getAttribute("expand")), true)) {
										value = macroService.expand(value);
									}
								}
								
								password = value.toCharArray();
								
								m_keyStorePassword = password;
							} else if (e.getTagName().equalsIgnoreCase("KeyPassword")) {
								// Follows the same prompt, decrypt and expand sequence as
								// Password. Only the default query and the messages logged on
								// failure differ.
								char[] password = null;
								
								String value = null;

								// prompt the user for the key password
								if (Utils.isTrue(Utils.trim(e.getAttribute("prompt")), false)) {
									String query = Utils.trim(e.getAttribute("query"));
									if (query == null)
										query = "Please enter a value for the keyStore key password:";

									// optionally hide the typed value
									if (Utils.isTrue(Utils.trim(e.getAttribute("hide")), false)) {
										boolean verify = Utils.isTrue(Utils.trim(e.getAttribute("verify")), false);
										char[] ret = Utils.getHiddenPromptedValue(query, verify);
										if (ret != null)
											value = String.valueOf(ret);
									} else {
										char[] ret = Utils.getPromptedValue(query);
										if (ret != null)
											value = String.valueOf(ret);
									}

									if (value == null) {
										Message._700043.fatal(LOGGER);

										return false;
									}
								} else {
									value = e.getTextContent().trim();
									
									if (Utils.isTrue(Utils.trim(e.getAttribute("encrypted")), false)) {
										if (m_cipherService == null) {
											Message._700220.fatal(LOGGER);
											
											return false;
										}
										
										try {
											value = m_cipherService.decryptToString(value);
										} catch (Exception ex) {
											Message._700221.fatal(LOGGER, ex);
											
											return false;
										}
									}
									
									if (Utils.isTrue(Utils.trim(e.getAttribute("expand")), true)) {
										value = macroService.expand(value);
									}
								}
								
								password = value.toCharArray();
								
								m_keyPassword = password;
							} else if (e.getTagName().equalsIgnoreCase("Algorithm")) {
								String algorithm = e.getTextContent().trim();
								if (Utils.isTrue(Utils.trim(e.getAttribute("expand")), true)) {
									algorithm = macroService.expand(algorithm);
								}
								
								m_cipherAlgorithm = algorithm;
							}
						}
					}
				} else if (child.getTagName().equalsIgnoreCase("Users")) {
					NodeList usersChildren = child.getChildNodes();
					for (int j = 0; j < usersChildren.getLength(); j++) {
						if (usersChildren.item(j).getNodeType() == Element.ELEMENT_NODE) {
							Element e = (Element) usersChildren.item(j);

							if (e.getTagName().equalsIgnoreCase("User")) {
								// The list is created lazily on the first User element. When none
								// is present it stays null, and addUsers then does nothing.
								if (m_users == null)
									m_users = new LinkedList<User>();
								
								String userName = null;
								String password = null;
								Set<String> roles = null;
								
								NodeList userChildren = e.getChildNodes();
								for (int k = 0; k < userChildren.getLength(); k++) {
									if (userChildren.item(k).getNodeType() == Element.ELEMENT_NODE) {
										Element e2 = (Element) userChildren.item(k);

										if (e2.getTagName().equalsIgnoreCase("Name")) {
											userName = e2.getTextContent().trim();
										} else if (e2.getTagName().equalsIgnoreCase("Password")) {
											password = e2.getTextContent().trim();
										} else if (e2.getTagName().equalsIgnoreCase("Roles")) {
											// Every element child of Roles counts as a role,
											// whatever its tag. Blank text is skipped and the set
											// drops duplicates. A second Roles element in the same
											// User replaces the set from the first.
											roles = new HashSet<String>();
											
											NodeList rolesChildren = e2.getChildNodes();
											for (int l = 0; l < rolesChildren.getLength(); l++) {
												if (rolesChildren.item(l).getNodeType() == Element.ELEMENT_NODE) {
													Element e3 = (Element) rolesChildren.item(l);
													
													String role = e3.getTextContent().trim();
													if (!role.isEmpty())
														roles.add(role);
												}
											}
										}
									}
								}
								
								// A user lacking a Password fails the whole configuration, and
								// users parsed before it remain in the list. The name may still be
								// null here if no Name element was present.
								if (password == null)
									return false;
								
								m_users.add(new User(userName, password.toCharArray(), roles));
							}
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Registers each collected user and its roles with the user service, in document order. A null
	 * from addUser stops at that user and returns false, leaving earlier users registered. Returns
	 * true when no users were collected.
	 */
	protected boolean addUsers(UserService userService) {
		if (m_users == null)
			return true;
		
		for (User user : m_users) {
			com.sybase.esp.cluster.User u = userService.addUser(user.m_name, user.m_password);
			if (u == null)
				return false;
			
			// Roles are null when the user had no Roles element, and then none are added.
			if (user.m_roles != null) {
				for (String role : user.m_roles) {
					u.addRole(role);
				}
			}
		}
		
		return true;
	}

	/**
	 * Holds one parsed user; the password is kept as a char array and the roles may be null.
	 */
	protected class User {
		private String m_name;
		private char[] m_password;
		private Set<String> m_roles;

		public User(String name, char[] password, Set<String> roles) {
			m_name = name;
			m_password = password;
			m_roles = roles;
		}
	}

	private List<User> m_users;

	/**
	 * In legacy mode, the CSI file named by the legacy settings is used and the legacy Security
	 * element, if present, is walked. Otherwise, login modules are generated from the
	 * authenticators. In both branches the keystore fields and cipher service are then taken from
	 * the node's configuration.
	 */
	public boolean configure(final Config config, NodeConfig node) {
		if (config.getLegacy().isEnabled()) {
			XmlConfiguration xmlConfiguration = new XmlConfiguration();
			// The CSI file path is resolved through the node's value lookup before the file object
			// is built.
			xmlConfiguration.setFile(new File(node.getValueAsString(config.getLegacy().getCSiFile())));
			m_secConfiguration = xmlConfiguration;
			// the node's users stand in the legacy Security element
			if (config.getLegacy().getSecurity() != null && !configure(config.getLegacy().getSecurity(), node.m_macroService))
				return false;
		} else {
			config.getSecurity().getAuthenticators();
			
			final Map<String, String> secConfigurationMap = new TreeMap<String, String>();
			
			// Each authenticator i becomes a login module with index i, flagged sufficient. For
			// two authenticators the map holds CSI.loginModule.0.provider and
			// CSI.loginModule.1.provider. Options become CSI.loginModule.i.options.<name>, with
			// values resolved through the node.
			for (int i = 0; i < config.getSecurity().numberAuthenticators(); i++) {
				Config.Security.Authenticator authenticator = config.getSecurity().getAuthenticator(i);
				
				secConfigurationMap.put("CSI.loginModule." + i + ".provider", authenticator.getProvider());
				secConfigurationMap.put("CSI.loginModule." + i + ".controlFlag", "sufficient");
				
				for (Map.Entry<String, Config.Security.Authenticator.Option> option : authenticator.getOptions().entrySet()) {
					secConfigurationMap.put("CSI.loginModule." + i + ".options." + option.getValue().getName(), node.getValueAsString(option.getValue().getValue()));
				}
			}
			
			// no-op attributer and authorizer
			secConfigurationMap.put("CSI.attributer.0.provider", "com.sybase.security.core.NoSecAttributer");
			secConfigurationMap.put("CSI.authorizer.0.provider", "com.sybase.security.core.NoSecAuthorizer");
			
			// The anonymous configuration returns the same map instance on every call.
			m_secConfiguration = new SecConfiguration() {
				@Override
				public Map<String, String> getConfiguration() throws SecException {
					return secConfigurationMap;
				}
			};
		}
			
		m_policyEnabled = config.getSecurity().getAuthorizer().isEnabled();
		
		// These assignments run in both branches, so in legacy mode they overwrite any keystore
		// values and cipher service read from the legacy element.
		m_keyStoreType = node.getValueAsString(config.getSecurity().getKeyStore().getType());
		m_keyStoreFile = node.getValueAsString(config.getSecurity().getKeyStore().getFile());
		m_keyStorePassword = node.getValueAsCharArray(config.getSecurity().getKeyStore().getPassword());
		m_keyPassword = node.getValueAsCharArray(config.getSecurity().getKeyStore().getKeyPassword());
		m_cipherAlgorithm = node.getValueAsString(config.getSecurity().getKeyStore().getAlgorithm());
		
		m_cipherService = node.m_cipherService;
		
		return true;
	}

}
