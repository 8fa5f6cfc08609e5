/*
 * Builds a node's full configuration either from an XML document or from a Config object plus a
 * property map, handing each section to its own config class. Macros are loaded first because
 * later sections receive the macro manager to expand ${...} references. The cipher service is
 * ready before the later sections that receive it. Both configure paths copy the collected system
 * properties into the JVM's System properties. The getValue helpers turn a Config.Value into a
 * usable string or list by decrypting, prompting on the console or expanding macros, as the
 * value's flags demand.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.MacroService;
import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.system.crypto.CipherException;
import com.sybase.esp.system.io.PromptedInput;
import com.sybase.esp.system.nio.charset.StandardCharsets;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeConfig
{
  // ---------------------------------------------------------------------
  // Data: log4j logger
  // ---------------------------------------------------------------------
  private static Logger LOGGER = Logger.getLogger(NodeConfig.class);

  /**
   * Set from the root's standalone attribute and passed to the controller, manager, service
   * provider and cache sections; ManagerConfig, for one, fails on a disabled manager only when
   * this is true.
   */
  private boolean m_standalone = false;

  // ---------------------------------------------------------------------
  // Node Configurations
  // ---------------------------------------------------------------------

  protected MacroConfig m_macroConfig = new MacroConfig();

  protected SystemPropertiesConfig m_systemPropertiesConfig = new SystemPropertiesConfig();

  protected ControllerConfig m_controllerConfig = new ControllerConfig();

  protected ManagerConfig m_managerConfig = new ManagerConfig();

  protected ServiceProviderConfig m_serviceProviderConfig = new ServiceProviderConfig();

  protected RpcConfig m_xmlrpcConfig = new RpcConfig();

  protected CacheConfig m_hazelcastConfig = new CacheConfig();

  protected SecurityConfig m_securityConfig = new SecurityConfig();

  /**
   * Used by the Config path and the getValue helpers; the XML path hands the security config's
   * cipher service to sections instead.
   */
  protected CipherService m_cipherService;

  /**
   * Assigned only on the Config path; on the XML path it stays null, and getValueAsString then
   * skips macro expansion.
   */
  protected MacroService m_macroService;

  protected String m_name;

  /**
   * The property map given to the Config path; may be null.
   */
  protected Map<String, Object> m_properties;

  protected DatabaseConnection.Factory m_databaseConnectionFactory;

  /**
   * Taken from the "config-database-manager" property; only set on the Config path.
   */
  protected ConfigDatabaseManager m_configDatabaseManager = null; 

  // ---------------------------------------------------------------------
  // configure() -- xml configuration operation
  // ---------------------------------------------------------------------
  public boolean configure(Document doc)
  {
    System.out.println("NodeConfig.configure(doc)");
    
    Element root = doc.getDocumentElement();

    /* Validate that the root node is what is expected. */
    if (!root.getNodeName().equalsIgnoreCase("Node")) {
      Message._700027.fatal(LOGGER, root.getNodeName(), "Node");
      return false;
    }

    String standalone = Utils.trim(root.getAttribute("standalone"));

    if (Utils.isTrue(standalone, false)) {
      m_standalone = true;
    }

    Element child = null;

    // -------------------------------------------------------------------
    // Macro Configuration
    // -------------------------------------------------------------------

    NodeList children = root.getChildNodes();

    // Macros get a pass of their own before anything else, so a Macros element anywhere among the
    // children is loaded before any section that uses the macro manager.
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
        child = (Element)children.item(i);
        if (child.getTagName().equalsIgnoreCase("Macros")) {
          if (m_macroConfig.configure(child) == false) {
            return false;
          }
        }

      }
    }

    // -------------------------------------------------------------------
    // Security Configuration
    // -------------------------------------------------------------------

    child = null;

    // Security gets the next pass, so its cipher service exists before it is handed to the system
    // properties and submodule sections.
    children = root.getChildNodes();

    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
        child = (Element)children.item(i);
        if (child.getTagName().equalsIgnoreCase("Security") ) {
          if (m_securityConfig.configure(child, m_macroConfig.m_macroManager) == false) {
            Message._700032.fatal(LOGGER);
            return false;
          }
        }
      }
    }

    // -------------------------------------------------------------------
    // System Properties Configuration
    // -------------------------------------------------------------------

    child = null;

    children = root.getChildNodes();

    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
        child = (Element)children.item(i);
        if (child.getTagName().equalsIgnoreCase("SystemProperties")) {
          if (!m_systemPropertiesConfig.configure(child,
                                                  m_macroConfig.m_macroManager,
                                                  m_securityConfig.m_cipherService)) {
            return false;
          }
        }
      }
    }

    // Update System Properties
    for (Map.Entry<String, String> entry : m_systemPropertiesConfig.m_properties.entrySet()) {
      // Each collected property becomes a JVM-wide System property, visible to everything running
      // in this JVM from here on.
      System.setProperty(entry.getKey(), entry.getValue());
    }

    // -------------------------------------------------------------------
    // Configure Submodule
    // -------------------------------------------------------------------

    child = null;

    children = root.getChildNodes();

    // In this final pass, submodules are configured in document order. The first one that fails
    // stops the whole configuration. Unmatched tags, including Macros, Security and
    // SystemProperties, which were handled in earlier passes, are skipped.
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
        child = (Element)children.item(i);

        System.out.println("configuring child, name = " + child.getTagName());
        
        if (child.getTagName().equalsIgnoreCase("Name")) {

          // Trimmed and lower-cased; a later Name element overwrites an earlier one.
          m_name = Utils.toLowerCase(Utils.trim(child.getTextContent()));

        } else if (child.getTagName().equalsIgnoreCase("Controller")) {

          if (m_controllerConfig
              .configure(child,
                         m_standalone,
                         m_macroConfig.m_macroManager,
                         m_securityConfig.m_cipherService) == false) {
            Message._700028.fatal(LOGGER);
            return false;
          }

        } else if (child.getTagName().equalsIgnoreCase("Manager")) {

          if (m_managerConfig
              .configure(child,
                         m_standalone,
                         m_macroConfig.m_macroManager,
                         m_securityConfig.m_cipherService) == false) {
            Message._700029.fatal(LOGGER);
            return false;
          }

        } else if (child.getTagName().equalsIgnoreCase("ServiceProvider")) {

          if (m_serviceProviderConfig.configure(child,
                                                m_standalone,
                                                m_macroConfig.m_macroManager,
                                                m_securityConfig.m_cipherService) == false) {
            Message._700419.fatal(LOGGER);
            return false;
          }

        } else if (child.getTagName().equalsIgnoreCase("Rpc")) {

          if (m_xmlrpcConfig.configure(child,
                                            m_macroConfig.m_macroManager,
                                            m_securityConfig.m_cipherService) == false) {
            Message._700030.fatal(LOGGER);
            return false;
          }

        } else if (child.getTagName().equalsIgnoreCase("Cache")) {

          if (m_hazelcastConfig.configure(child,
                                            m_standalone,
                                            m_macroConfig.m_macroManager,
                                            m_securityConfig.m_cipherService) == false) {
            Message._700031.fatal((LOGGER));
            return false;
          }
        }
      }
    }
    // Returns true even when no Name element was found, leaving m_name null.
    return true;
  }

//---------------------------------------------------------------------
//configure() -- non-xml configuration operation
//---------------------------------------------------------------------
  public boolean configure(Config config,
                           Map<String, Object> properties)
  {
    // The property map is optional; without it, the name and cipher service can only come from the
    // legacy settings, and the database factory stays unset.
    m_properties = properties;
    
    if (m_properties != null) {
      m_configDatabaseManager = (ConfigDatabaseManager) properties.get("config-database-manager"); 
      m_name = Utils.toLowerCase(Utils.trim(Utils.getStringValue(m_properties, "node-name")));
      m_databaseConnectionFactory = (DatabaseConnection.Factory)m_properties.get("data-connection-factory");

      m_cipherService = (CipherService)properties.get("cipher-service");
      // Published as the esp.cluster.name system property only when the map has a value for it.
      String cluster_name = Utils.toLowerCase(Utils.trim((String)properties.get("cluster-name")));
      if (cluster_name != null) {
          System.setProperty("esp.cluster.name", cluster_name);
      }

      // the cipher service can be provided in one of two ways: either directly, or via a file
      if (m_cipherService == null) {
          // Reached only when a map was given without a cipher-service entry; a cipher-file path
          // is then required, so a map with neither fails.
          String cipher_file = (String)m_properties.get("cipher-file");
          if (cipher_file == null) {
              Message._700263.fatal(LOGGER);
              return (false);
          }
          try {
              m_cipherService = CipherService.getInstance(new File(cipher_file));
          }
          catch (CipherException ex) {
              Message._700448.fatal(LOGGER);
              return (false);
          }
      }
    }
    
    //if legacy config is enabled at the global level, get the name
    if (config.getLegacy().isEnabled() && m_name == null) {
        // The legacy node name is used only when the map gave no node-name, or there was no map.
        m_name = Utils.toLowerCase(Utils.trim(config.getLegacy().getNodeName()));
    }
    
    //if there is no name, there is nothing to do
    if (m_name == null) {
        Message._700264.fatal(LOGGER);
        return (false);
    }
    
    // The lookup uses the lower-cased name; a missing or disabled node ends configuration with
    // false.
    Config.Node nodeConfig = config.getNode(m_name);
    
    //if there is no node config, then there is nothing to do
    if (nodeConfig == null) {
        Message._700265.fatal(LOGGER, m_name);
        return (false);
    }
    
    //if this node is not enabled, there is nothing to do
    if (!nodeConfig.isEnabled()) {
        Message._700266.fatal(LOGGER);
        return (false);
    }
    
    //extract macros
    if (!m_macroConfig.configure(config, m_name)) {
        return (false);
    }
    // Set before the legacy cipher file name is read, so that name can use macros.
    m_macroService = m_macroConfig.m_macroManager;

   //if legacy config is enabled at the global level, check if there is
   //a cipher file specified
    if (config.getLegacy().isEnabled() && m_cipherService == null) {
        // The file name goes through getValueAsString; if it is flagged as encrypted, the
        // still-null cipher service makes it null and this step is skipped.
        String fileName = getValueAsString(config.getLegacy().getCipherFile());
        // With no legacy cipher file, the node carries on without a cipher service, whereas the
        // property-map path fails in that case.
        if (fileName != null) {
            try {
                m_cipherService = CipherService.getInstance(new File(fileName));
            }
            catch (CipherException ex) {
                Message._700449.fatal(LOGGER);
                return (false);
            }
        }
    }
    
    //promote node's system properties to real system properties
    if (!m_systemPropertiesConfig.configure(config, this)) {
        return (false);
    }
    // Same promotion as on the XML path: each entry becomes a JVM-wide System property.
    for (Map.Entry<String, String> entry : m_systemPropertiesConfig.m_properties.entrySet()) {
      System.setProperty(entry.getKey(), entry.getValue());
    }
    
    //load the node's different services: manager, controller, service-provider
    if (!m_managerConfig.configure(config, this)) {
        return (false);
    }
    if (!m_controllerConfig.configure(config, this)) {
        return (false);
    }
    if (!m_serviceProviderConfig.configure(config, this)) {
        return (false);
    }
    
    //load the remaining part of the node's configuration
    if (!m_xmlrpcConfig.configure(config, this)) {
        return (false);
    }
    if (!m_hazelcastConfig.configure(config, this)) {
        return (false);
    }
    // Security is configured last here, whereas the XML path configures it second.
    if (!m_securityConfig.configure(config, this)) {
        return (false);
    }

    //OK
    return (true);
  }


  protected String expandMacros(String str)
  {
    // Uses the macro config's manager directly, so it also works on the XML path, where
    // m_macroService stays null.
    return m_macroConfig.m_macroManager.expand(str);
  }
  
  public char[] getValueAsCharArray(Config.Value value)
  {
    String s = getValueAsString(value);
    
    // Null in, null out; otherwise the decrypted, prompted or expanded string as a new char array.
    return (s == null) ? null : s.toCharArray();
  }
  
  public String getValueAsString(Config.Value value)
  {
    return (getValueAsString(value, m_macroService, m_cipherService));
  }
  
  public Object getValue(Config.Value value)
  {
    //if not set, there is nothing
    if (value == null) {
        return (null);
    }
    
    //if we have a string, handle it as such
    if (value.isString()) {
        // Strings go through getValueAsString; lists are handled element by element; any other
        // kind of value yields null.
        return (getValueAsString(value));
    }
    
    //if we have a list, we need to build up our return value
    if (value.isList()) {
        List<String> values = value.getValueAsList();
        
        List<String> result = new LinkedList<String>();
        for (String elem : values) {
            //if encrypted, we need to get the secret out
            if (value.isEncrypted()) {
                try {
                    // The element's UTF-8 bytes are decrypted and the result is read back as
                    // UTF-8.
                    elem = new String(m_cipherService.decrypt(elem.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                }
                catch (CipherService.CipherServiceException ex) {
                    // TODO: proper error logging
                    ex.printStackTrace();
                    // One element that cannot be decrypted makes the whole result null, not a
                    // partial list.
                    return (null);
                }
            }
            
            //expand any embedded macro
            if (value.isExpandable()) {
                elem = m_macroService.expand(elem);
            }
            
            result.add(elem);
        }
        
        return (result);
    }
    
    return (null);
  }
  
  /**
   * Static, so it works with any macro service and cipher. Decryption or prompting happens before
   * macro expansion, so a decrypted or typed value can itself contain ${...} references.
   */
  public static String getValueAsString(Config.Value value, MacroService msvc, CipherService cipher)
  {
    //if not set, there is nothing to return
    if (value == null) {
        return (null);
    }
    
    //extract data
    String stringValue = value.getValueAsString();
    
    //if encrypted, we need to get the secret out
    if (value.isEncrypted()) {
        if (cipher == null) {
            // Without a cipher, an encrypted value yields null rather than its ciphertext.
            return (null);
        }
        
        try {
            stringValue = new String(cipher.decrypt(stringValue.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        }
        catch (CipherService.CipherServiceException ex) {
            // TODO: proper error message
            ex.printStackTrace();
            return (null);
        }
        
    } else if (value.isPrompted()) {
        // Encryption takes precedence over prompting, so a value flagged as both is only
        // decrypted. System.console() is null when the JVM has no interactive console, and that
        // null is passed on as it is.
        if (value.isHidden()) {
            stringValue = PromptedInput.readHiddenValue(System.console(), stringValue, value.getValueAsString(1));
        } else {
            stringValue = PromptedInput.readValue(System.console(), stringValue);
        }
    }
    
    //expand any embedded macro
    if (value.isExpandable() && msvc != null) {
        // Skipped when no macro service is given, leaving ${...} references as written.
        stringValue = msvc.expand(stringValue);
    }

    //return the string value
    return (stringValue);
  }
}
