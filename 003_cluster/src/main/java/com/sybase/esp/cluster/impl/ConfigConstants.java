/*
 * Names the XML elements and attributes of the cluster configuration document as string constants,
 * so code that builds or reads that document can refer to one spelling of each tag. The class is
 * abstract and has only static members, so the constants are used through the class name. Element
 * names are capitalised and attribute names are lower case.
 */
package com.sybase.esp.cluster.impl;

/**
 * This class defines a set of constants used internally to store the
 * configuration as a XML document.
 */
public abstract class ConfigConstants {

    /**
     * Each value is the exact tag text, and XML names are case sensitive, so "Node" and "node"
     * would be different elements.
     */
    public static final String s_elementNode = "Node";
    public static final String s_elementController = "Controller";
    public static final String s_elementMacros = "Macros";
    public static final String s_elementMacro = "Macro";
    public static final String s_elementSystemProperties = "SystemProperties";
    public static final String s_elementApplicationTypes = "ApplicationTypes";
    public static final String s_elementApplicationType = "ApplicationType";
    public static final String s_elementApplicationHeartbeatTimeout = "ApplicationHeartbeatTimeout";
    public static final String s_elementServiceProvider = "ServiceProvider";
    public static final String s_elementServiceTypes = "ServiceTypes";
    public static final String s_elementServiceType = "ServiceType";
    public static final String s_elementClass = "Class";
    public static final String s_elementProperties = "Properties";
    public static final String s_elementProperty = "Property";
    public static final String s_elementPropertyList = "PropertyList";
    public static final String s_elementItem = "Item";
    public static final String s_elementManager = "Manager";
    public static final String s_elementType = "Type";
    public static final String s_elementRpc = "Rpc";
    public static final String s_elementCache = "Cache";
    public static final String s_elementPort = "Port";
    public static final String s_elementHost = "Host";
    public static final String s_elementAdminPort = "AdminPort";
    public static final String s_elementAdminHost = "AdminHost";
    public static final String s_elementName = "Name";
    public static final String s_elementPassword = "Password";
    public static final String s_elementKeyPassword = "KeyPassword";
    public static final String s_elementMulticast = "Multicast";
    public static final String s_elementGroup = "Group";
    public static final String s_elementCacheManagers = "Managers";
    /**
     * "Manager" is also the value of s_elementManager, so the same tag text serves both constants,
     * and which one is meant depends on the enclosing element, for example the "Managers" element
     * named just above.
     */
    public static final String s_elementCacheManager = "Manager";
    public static final String s_elementSecurity = "Security";
    /**
     * The tag text is "Keystore" with a lower-case s, even though the constant name capitalises
     * Store.
     */
    public static final String s_elementKeyStore = "Keystore";
    public static final String s_elementFile = "File";
    public static final String s_elementEncryption = "Encryption";
    public static final String s_elementAlgorithm = "Algorithm";
    public static final String s_elementProvider = "Provider";
    /**
     * The constant name says Digest, but the tag text is "Digester", and documents must use the
     * tag text.
     */
    public static final String s_elementDigest = "Digester";
    public static final String s_elementCipher = "Cipher";
    public static final String s_elementCsi = "Csi";
    public static final String s_elementPersistence = "Persistence";
    public static final String s_elementDirectory = "Directory";
    public static final String s_elementPolicy = "Policy";
    public static final String s_elementStandardStreamLog = "StandardStreamLog";

    public static final String s_elementUsers = "Users";
    public static final String s_elementUser = "User";
    public static final String s_elementRoles = "Roles";
    public static final String s_elementRole = "Role";

    /**
     * Attribute names are all lower case, in contrast to the capitalised element names above.
     */
    public static final String s_attributeEnabled = "enabled";
    public static final String s_attributeEncrypted = "encrypted";
    public static final String s_attributeExpand = "expand";
    public static final String s_attributeName = "name";
    public static final String s_attributeType = "type";
    public static final String s_attributeSsl = "ssl";
    public static final String s_attributePrompt = "prompt";
    public static final String s_attributeQuery = "query";
    public static final String s_attributeHide = "hide";
    public static final String s_attributeVerify = "verify";

}
