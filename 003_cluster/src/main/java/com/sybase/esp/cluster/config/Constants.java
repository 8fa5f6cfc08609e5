/*
 * Holds the literal names used in the cluster configuration XML: element names in capitalised
 * camel case, attribute names in lower case with hyphens, and an enum spelled like some of the
 * element names. Nothing here reads or writes XML. Code that handles the markup can refer to these
 * shared fields instead of repeating the literals.
 */
package com.sybase.esp.cluster.config;

/**
 * Has only static members, so fields are reached as Constants.s_... and no instance is needed.
 */
public abstract class Constants
{

  /**
   * Each element value equals its field name with the s_element prefix removed. For example,
   * s_elementApplicationHeartbeatTimeout holds "ApplicationHeartbeatTimeout", and s_elementCsi
   * holds "Csi".
   */
  public static final String s_elementCluster = "Cluster";
  public static final String s_elementMacros = "Macros";
  public static final String s_elementMacro = "Macro";
  public static final String s_elementSystemProperties = "SystemProperties";
  public static final String s_elementSystemProperty = "SystemProperty";
  public static final String s_elementManager = "Manager";
  public static final String s_elementController = "Controller";
  public static final String s_elementServiceProvider = "ServiceProvider";
  public static final String s_elementRpc = "Rpc";
  public static final String s_elementCache = "Cache";
  public static final String s_elementSecurity = "Security";
  public static final String s_elementNodes = "Nodes";
  public static final String s_elementNode = "Node";
  public static final String s_elementApplicationTypes = "ApplicationTypes";
  public static final String s_elementApplicationType = "ApplicationType";
  public static final String s_elementServiceTypes = "ServiceTypes";
  public static final String s_elementServiceType = "ServiceType";
  /**
   * Only the name of this element is kept here; the heartbeat timeout used by the container comes
   * from an RPC reply, not from this string.
   */
  public static final String s_elementApplicationHeartbeatTimeout = "ApplicationHeartbeatTimeout";
  public static final String s_elementClass = "Class";
  public static final String s_elementStandardStreamLogging = "StandardStreamLogging";
  public static final String s_elementProperties = "Properties";
  public static final String s_elementProperty = "Property";
  public static final String s_elementPropertyList = "PropertyList";
  public static final String s_elementItem = "Item";
  public static final String s_elementType = "Type";
  public static final String s_elementSsl = "Ssl";
  public static final String s_elementPort = "Port";
  public static final String s_elementHost = "Host";
  public static final String s_elementAdminPort = "AdminPort";
  public static final String s_elementAdminHost = "AdminHost";
  public static final String s_elementName = "Name";
  public static final String s_elementPassword = "Password";
  public static final String s_elementKeyPassword = "KeyPassword";
  public static final String s_elementMulticast = "Multicast";
  public static final String s_elementGroup = "Group";
  public static final String s_elementPersistence = "Persistence";
  public static final String s_elementDirectory = "Directory";
  public static final String s_elementCsi = "Csi";
  public static final String s_elementAuthenticators = "Authenticators";
  public static final String s_elementAuthenticator = "Authenticator";
  public static final String s_elementProvider = "Provider";
  public static final String s_elementOptions = "Options";
  public static final String s_elementOption = "Option";
  public static final String s_elementAuthorizer = "Authorizer";
  public static final String s_elementFile = "File";
  public static final String s_elementPolicy = "Policy";
  public static final String s_elementKeyStore = "KeyStore";
  public static final String s_elementAlgorithm = "Algorithm";
  public static final String s_elementLegacy = "Legacy";
  public static final String s_elementManagers = "Managers";
  public static final String s_elementLimited = "Limited";
  public static final String s_elementApplication = "Application";
  public static final String s_elementDataService = "DataService";

  /**
   * Multi-word attribute names use hyphens. So s_attributeSystemProperty is "system-property",
   * while s_elementSystemProperty is "SystemProperty", and a lookup must use the one that matches
   * element or attribute context.
   */
  public static final String s_attributeName = "name";
  public static final String s_attributeStandAlone = "standalone";
  public static final String s_attributeEnabled = "enabled";
  public static final String s_attributeExpand = "expand";
  public static final String s_attributeEncrypted = "encrypted";
  public static final String s_attributeLimited = "limited";
  public static final String s_attributeType = "type";
  public static final String s_attributeValue = "value";
  public static final String s_attributeEnvar = "envar";
  public static final String s_attributeSystemProperty = "system-property";
  /**
   * The four prompt-related attributes are separate strings: "prompted", "prompt", "prompt-verify"
   * and "verify". A check for one does not match the others.
   */
  public static final String s_attributePrompted = "prompted";
  public static final String s_attributePrompt = "prompt";
  public static final String s_attributePromptVerify = "prompt-verify";
  public static final String s_attributeVerify = "verify";
  
  // XML element names
  public static enum XmlElements
  {
    /**
     * The enum has 15 constants, a subset of the 53 element strings, and its order differs from
     * theirs: Node comes before Manager here. So a constant's name(), not its ordinal, is what
     * lines up with a string field.
     */
    Cluster,
      Macros,
      Macro,
      SystemProperties,
      SystemProperty,
      Node,
      Manager,
      Controller,
      ApplicationHeartbeatTimeout,
      ApplicationTypes,
      ApplicationType,
      Class,
      Properties,
      Property,
      /**
       * Elements such as Nodes, Cache or Security have no constant, so XmlElements.valueOf on
       * those strings throws IllegalArgumentException.
       */
      Name; 
  }
  
  

}
