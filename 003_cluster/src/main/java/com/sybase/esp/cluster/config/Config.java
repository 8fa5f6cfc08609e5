package com.sybase.esp.cluster.config;

import com.sybase.esp.cluster.impl.Utils;
import com.sybase.esp.system.nio.charset.StandardCharsets;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * The <code>Config</code> class contains all of the configuration
 * options for the Cluster elements.  This configuration can be
 * created from and converted to an XML document.
 * </p>
 */

public class Config implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by readData from the stream. The value 1 is the only version that carries an XML body.
	 */
	private long m_fromXmlVersion = 1;

	/** macros by name */
	private Map<String,Macro> m_macros;

	/** system properties by name */
	private Map<String,SystemProperty> m_systemProperties;

	/** manager settings */
	private Manager m_manager;

	/** controller settings */
	private Controller m_controller;

	/** serviceProvider settings */
	private ServiceProvider m_serviceProvider;

	/** rpc settings */
	private Rpc m_rpc;

	/** cache settings */
	private Cache m_cache;

	/** security settings */
	private Security m_security;

	/** legacy settings */
	private Legacy m_legacy;

	/** nodes by name */
	private Map<String,Node> m_nodes;

	/**
	 * <p>
	 * Creates a new empty <code>Config</code> instance.
	 * </p>
	 */

	public Config() {
		// After construction every section object is non-null. toXml relies on that when it calls
		// each getter without a check.
		reset();
	}

	// Macros -----------------------------------------------------------------

	/**
	 * Add a macro of a specified name to this config.
	 * If the specified name is not valid, then an <code>InvalidNameException</code>
	 * is thrown.
	 *
	 * @throws InvalidNameException
	 */

	public Macro addMacro( String name )
		 throws InvalidNameException {

		Macro macro = new Macro(name);
		// Adding an existing name replaces that macro with a new one of type NULL. The old macro's
		// value is lost.
		m_macros.put( macro.getName(), macro );

		return macro;

	}

	/**
	 * Get the macro of a specified name or return null
	 * if no macro of this name exists.
	 */

	public Macro getMacro( String name ) {
		return m_macros.get( normalizeMacroName(name) );
	}

	/**
	 * Remove the macro of the specified name.  The removed macro
	 * is returned if it existed. If no matching macro exists then null
	 * is returned.
	 */

	public Macro removeMacro( String name ) {
		return m_macros.remove( normalizeMacroName(name) );
	}

	/**
	 * Get all the macros in this config.
	 */

	public Map<String,Macro> getMacros() {
		return Collections.unmodifiableMap(m_macros);
	}

	// SystemProperties -------------------------------------------------------

	/**
	 * Add a system property of a specified name to this config.
	 * If the specified name is not valid, then an <code>InvalidNameException</code>
	 * is thrown.
	 *
	 * @throws InvalidNameException
	 */

	public SystemProperty addSystemProperty( String name )
		 throws InvalidNameException {

		SystemProperty systemProperty = new SystemProperty(name);
		// Adding an existing name replaces that system property with one that has no value.
		m_systemProperties.put( systemProperty.getName(), systemProperty );

		return systemProperty;

	}

	/**
	 * Get the system property of a specified name or return null
	 * if no system property of this name exists.
	 */

	public SystemProperty getSystemProperty( String name ) {
		return m_systemProperties.get( normalizeSystemPropertyName(name) );
	}

	/**
	 * Remove the system property of the specified name.  The removed system property
	 * is returned if it existed. If no matching system property exists then null
	 * is returned.
	 */

	public SystemProperty removeSystemProperty( String name ) {
		return m_systemProperties.remove( normalizeSystemPropertyName(name) );
	}

	/**
	 * Get all the system properties in this config.
	 */

	public Map<String,SystemProperty> getSystemProperties() {
		return Collections.unmodifiableMap(m_systemProperties);
	}

	// Sub-systems ------------------------------------------------------------

	/**
	 * Get the manager for this config.
	 */

	public Manager getManager() {
		return m_manager;
	}

	/**
	 * Get the controller for this config.
	 */

	public Controller getController() {
		return m_controller;
	}

	/**
	 * Get the service provider for this config.
	 */

	public ServiceProvider getServiceProvider() {
		return m_serviceProvider;
	}

	/**
	 * Get the cache for this config.
	 */

	public Cache getCache() {
		return m_cache;
	}

	/**
	 * Get the rpc for this config.
	 */

	public Rpc getRpc() {
		return m_rpc;
	}

	/**
	 * Get the security for this config.
	 */

	public Security getSecurity() {
		return m_security;
	}

	/**
	 * Get the legacy for this config.
	 */

	public Legacy getLegacy() {
		return m_legacy;
	}

	// Nodes ------------------------------------------------------------------

	/**
	 * Add a node of a specified name to this config.
	 * If the specified name is not valid, then an <code>InvalidNameException</code>
	 * is thrown.
	 *
	 * @throws InvalidNameException
	 */

	public Node addNode( String name )
		 throws InvalidNameException {

		Node node = new Node(name);
		// Adding an existing name replaces the whole node, including its nested sections, with a
		// fresh disabled node.
		m_nodes.put( node.getName(), node );

		return node;

	}

	/**
	 * Get the node of a specified name or return null
	 * if no node of this name exists.
	 */

	public Node getNode( String name ) {
		return m_nodes.get( normalizeNodeName(name) );
	}

	/**
	 * Remove the node of the specified name.  The removed node
	 * is returned if it existed. If no matching node exists then null
	 * is returned.
	 */

	public Node removeNode( String name ) {
		return m_nodes.remove( normalizeNodeName(name) );
	}

	/**
	 * Get all the nodes in this config.
	 */

	public Map<String,Node> getNodes() {
		return Collections.unmodifiableMap(m_nodes);
	}

	// ------------------------------------------------------------------------

	/**
	 * Render this configuration as an XML document
	 * and return the resulting XML document as a string.
	 */

	public String toXml()
		 throws ConfigException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;

		try {
			builder = factory.newDocumentBuilder();
		} catch( ParserConfigurationException ex ) {
			throw new ConfigException(ex);
		}

		Document document = builder.newDocument();

		Element cluster = document.createElement( "Cluster" );
		document.appendChild(cluster);

		// Macros
		{
			Element macros = document.createElement( "Macros" );
			cluster.appendChild(macros);

			for ( Map.Entry<String,Macro> entry : m_macros.entrySet() ) {
				Macro macro = (Macro)entry.getValue();
				macro.toXml(macros);
			}
		}

		// SystemProperties
		{
			Element systemProperties = document.createElement( "SystemProperties" );
			cluster.appendChild(systemProperties);

			for ( Map.Entry<String,SystemProperty> entry : m_systemProperties.entrySet() ) {
				SystemProperty systemProperty = entry.getValue();
				systemProperty.toXml(systemProperties);
			}
		}

		// Subsystems
		{
			// Sections are written in this fixed order, but parse matches children by tag name, so
			// the order matters only to someone reading the text.
			getManager().toXml(cluster);
			getController().toXml(cluster);
			getServiceProvider().toXml(cluster);
			getRpc().toXml(cluster);
			getCache().toXml(cluster);
			getSecurity().toXml(cluster);
		}

		// Nodes
		{
			Element nodes = document.createElement( "Nodes" );
			cluster.appendChild(nodes);

			for ( Map.Entry<String,Node> entry : m_nodes.entrySet() ) {
				Node node = entry.getValue();
				node.toXml(nodes);
			}
		}

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer;

		try {
			transformer = transformerFactory.newTransformer();
		} catch( TransformerConfigurationException ex ) {
			throw new ConfigException(ex);
		}

		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Namespace-qualified output keys are accepted by any Transformer and only honoured by
		// processors that know them. Here it asks for four spaces per nesting level.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(new StringWriter());

		try {
			transformer.transform(source, result);
		} catch( TransformerException ex ) {
			throw new ConfigException(ex);
		}

		// The StringWriter created above holds the whole document once transform returns.
		return result.getWriter().toString();

	}

	private void parse( Element element )
		throws XmlParseException, InvalidNameException {

		// Tag names are matched case-insensitively throughout parsing. toXml always writes the
		// canonical capitalization shown in these literals.
		if ( !element.getNodeName().equalsIgnoreCase("Cluster") )
			throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Cluster" + "]" );

		// Everything is rebuilt before reading, including sections the XML may not mention.
		// Parsing into an existing Config, as readData does, replaces its whole content rather
		// than merging. Absent sections keep only their constructor defaults.
		reset();

		Element child = null;
		NodeList children = element.getChildNodes();

		for ( int ii = 0; ii < children.getLength(); ++ii ) {

			// Whitespace text, comments and other non-element children are skipped. Unrecognized
			// element names are ignored rather than rejected.
			if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
				continue;

			child = (Element)children.item(ii);

			if ( child.getTagName().equalsIgnoreCase("Macros") )
				parseMacros(child);
			else if ( child.getTagName().equalsIgnoreCase("SystemProperties") )
				parseSystemProperties(child);
			else if ( child.getTagName().equalsIgnoreCase("Manager") ) {
				// Each section gets a fresh instance before parsing. If a section element appears
				// twice, only the last one counts, and defaults are restored for anything that
				// element leaves out.
				m_manager = new Manager();
				m_manager.parse(child);
			}
			else if ( child.getTagName().equalsIgnoreCase("Controller") ) {
				m_controller = new Controller();
				m_controller.parse(child);
			}
			else if ( child.getTagName().equalsIgnoreCase("ServiceProvider") ) {
				m_serviceProvider = new ServiceProvider();
				m_serviceProvider.parse(child);
			}
			else if ( child.getTagName().equalsIgnoreCase("Rpc") ) {
				m_rpc = new Rpc();
				m_rpc.parse(child);
			}
			else if ( child.getTagName().equalsIgnoreCase("Cache") ) {
				m_cache = new Cache();
				m_cache.parse(child);
			}
			else if ( child.getTagName().equalsIgnoreCase("Security") ) {
				m_security = new Security();
				m_security.parse(child);
			}

		}

		// Nodes are parsed last since node application and service types
		// are looked up in the cluster level controller and service provider

		for ( int ii = 0; ii < children.getLength(); ++ii ) {

			if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
				continue;

			child = (Element)children.item(ii);

			if ( child.getTagName().equalsIgnoreCase("Nodes") )
				parseNodes(child);

		}

	}

	private void parseMacros( Element element )
		throws XmlParseException, InvalidNameException {

		if ( !element.getNodeName().equalsIgnoreCase("Macros") )
			throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Macros" + "]" );

		Element child = null;
		NodeList children = element.getChildNodes();

		for ( int ii = 0; ii < children.getLength(); ++ii ) {

			if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
				continue;

			child = (Element)children.item(ii);

			// Each macro name must be valid, or InvalidNameException ends the whole parse. A
			// repeated name keeps the last one.
			if ( child.getTagName().equalsIgnoreCase("Macro") )
				addMacro(Utils.trim(child.getAttribute("name"))).parse(child);

		}

	}

	private void parseSystemProperties( Element element )
		throws XmlParseException, InvalidNameException {

		if ( !element.getNodeName().equalsIgnoreCase("SystemProperties") )
			throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "SystemProperties" + "]" );

		Element child = null;
		NodeList children = element.getChildNodes();

		for ( int ii = 0; ii < children.getLength(); ++ii ) {

			if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
				continue;

			child = (Element)children.item(ii);

			if ( child.getTagName().equalsIgnoreCase("SystemProperty") )
				addSystemProperty(Utils.trim(child.getAttribute("name"))).parse(child);

		}

	}

	private void parseNodes( Element element )
		throws XmlParseException, InvalidNameException {

		if ( !element.getNodeName().equalsIgnoreCase("Nodes") )
			throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Nodes" + "]" );

		Element child = null;
		NodeList children = element.getChildNodes();

		for ( int ii = 0; ii < children.getLength(); ++ii ) {

			if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
				continue;

			child = (Element)children.item(ii);

			// An invalid node name ends the parse with InvalidNameException. A repeated name keeps
			// only the last node.
			if ( child.getTagName().equalsIgnoreCase("Node") )
				addNode(Utils.trim(child.getAttribute("name"))).parse(child);

		}

	}

	// Extract the trimmed text content of an element

	private String parseValue( Element element )
		 throws XmlParseException {

		// Used for element text such as Class, Provider and plain macro values. Attributes go
		// through Utils.trim directly.
		return Utils.trim( element.getTextContent() );

	}

	private StringValue parseStringValue( Element element )
		 throws XmlParseException {

		boolean expandable = isExpandable(element);

		// prompted is checked first, so a prompted element's encrypted attribute and text are
		// ignored. The verify attribute picks the hidden variant. Without it, the prompt-only
		// variant is built.
		if ( Utils.isTrue(Utils.trim(element.getAttribute("prompted")),false) ) {
			String prompt = Utils.trim(element.getAttribute("prompt"));
			String verify = Utils.trim(element.getAttribute("verify"));
			if (verify != null) {
				return new PromptedValue(prompt,verify,expandable);
			}
			else {
				return new PromptedValue(prompt,expandable);
			}
		}
		else {
			boolean encrypted = isEncrypted(element);
			String value = Utils.trim( element.getTextContent() );
			if (encrypted) {
				return new EncryptedValue(value,expandable);
			}
			else {
				return new StringValue(value,expandable);
			}
		}

	}

	private ListValue parseListValue( Element element )
		 throws XmlParseException {

		List<String> list = new LinkedList<String>();

		Element child = null;
		NodeList children = element.getChildNodes();

		for ( int ii = 0; ii < children.getLength(); ++ii ) {

			if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
				continue;

			child = (Element)children.item(ii);

			// Only Item children count. Other element names are skipped, and item order is kept.
			if ( !child.getTagName().equalsIgnoreCase("Item") )
				continue;

			list.add( Utils.trim(child.getTextContent()) );

		}

		// expand is read from the list element, matching where Value.toXml writes it.
		boolean expandable = isExpandable(element);

		return new ListValue(list,expandable);

	}

	private boolean isEnabled( Element element ) {
		return Utils.isTrue(Utils.trim(element.getAttribute("enabled")),false);
	}

	/**
	 * expand defaults to true when absent, while enabled and encrypted default to false.
	 */
	private boolean isExpandable( Element element ) {
		return Utils.isTrue(Utils.trim(element.getAttribute("expand")),true);
	}

	private boolean isEncrypted( Element element ) {
		return Utils.isTrue(Utils.trim(element.getAttribute("encrypted")),false);
	}

	// ------------------------------------------------------------------------

	/**
	 * <p>
	 * Create and return a new <code>Config</code> instance
	 * based on the XML document provided.
	 * </p>
	 *
	 * <p>
	 * <b>Note:</b> the XML passed in should only use standard general/parameter
	 * entities (<code>&lt;!ENTITY ... SYSTEM|PUBLIC ...&gt;</code>) and XML Inclusion
	 * (<code>&lt;xi:include .../&gt;</code>).
	 * </p>
	 *
	 * @throws ConfigException
	 */

	public static Config fromXml( String xml ) throws ConfigException {

		Config config = new Config();
		fromXml( config, xml );
		return config;

	}

    private static void fromXml( Config config, String xml ) throws ConfigException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// Need to enable namespace awareness to recognize xinclude
		factory.setXIncludeAware(true);
		factory.setNamespaceAware(true);

		DocumentBuilder builder;

		try {
			builder = factory.newDocumentBuilder();
		} catch( ParserConfigurationException ex ) {
			throw new ConfigException(ex);
		}

		Document doc;

		try {
			// The parser sees raw UTF-8 bytes. An encoding declaration inside the string must
			// therefore be UTF-8 or absent for non-ASCII text to decode correctly.
			doc = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch( SAXException ex ) {
			throw new ConfigException(ex);
		} catch( IOException ex ) {
			throw new ConfigException(ex);
		} catch( Exception ex ) {
			throw new ConfigException(ex);
		}

		fromXml(config,doc);

    }

    /**
     * Create a <code>Config</code> from the specified XML document.
    * If the surround document format does have the expected format
    * then a <code>XmlParseException</code> is thrown.  If a specified
    * name is invalid then an <code>InvalidNameException</code> is thrown.
	*
	* @throws XmlParseException
	* @throws InvalidNameException
    */

    public static Config fromXml( Document xml )
		throws XmlParseException, InvalidNameException {

        Config config = new Config();
        fromXml(config,xml);
        return config;

    }

    private static void fromXml( Config config, Document xml )
    	throws XmlParseException, InvalidNameException {

        // The document element must be named Cluster, in any letter case, or parse throws
        // XmlParseException.
        config.parse(xml.getDocumentElement());

    }

    /**
     * Returns true if the specified name is a valid name for a macros.
     */

    public boolean isValidMacroName( String name ) {
    	return Utils.isValidName(name);
    }

	/**
	 * If the specified name is a valid name for a macros, then the name
	 * (possibly normalized) is returned otherwise null is returned.
	*/

	public String normalizeMacroName( String name ) {
		// Macro names are only trimmed, never lowercased, so "Foo" and "foo" are two distinct
		// macros. Validity is decided by Utils.isValidName, not by the rule the other name checks
		// use.
		String trimmed = Utils.trim(name);
		return ( isValidMacroName(trimmed) ? trimmed : null );
	}

    /**
     * Returns true if the specified name is a valid name for a system property.
     */

    public boolean isValidSystemPropertyName( String name ) {

		// Must be 1 character or more.
		// Must not contain leading or trailing whitespace
		return (name != null) && (name.length() > 0) && (name.length() == name.trim().length());
    }

	/**
	 * If the specified name is a valid name for a system property, then the name
	 * (possibly normalized) is returned otherwise null is returned.
	*/

	public String normalizeSystemPropertyName( String name ) {
		// System property names are trimmed but keep their case, unlike node, application type and
		// service type names. Once trimmed, the whitespace check in isValidSystemPropertyName can
		// fail only on an empty result.
		String trimmed = Utils.trim(name);
		return ( isValidSystemPropertyName(trimmed) ? trimmed : null );
	}

    /**
     * Returns true if the specified name is a valid name for a node.
     */

    public boolean isValidNodeName( String name ) {

		// Must be 1 character or more.
		// Must not contain leading or trailing whitespace
		return (name != null) && (name.length() > 0) && (name.length() == name.trim().length());
    }

	/**
	 * If the specified name is a valid name for a node, then the name
	 * (normalized) is returned otherwise null is returned.
	*/

	public String normalizeNodeName( String name ) {
		// Node names are trimmed and lowercased, so lookups ignore case. For example, "  Node-A "
		// becomes the key "node-a", and getNode("NODE-A") finds it.
		String trimmed = Utils.toLowerCase(Utils.trim(name));
		return ( isValidNodeName(trimmed) ? trimmed : null );
	}

    /**
     * Returns true if the specified name is a valid name for an (node) application type.
     */

    public boolean isValidApplicationTypeName( String name ) {

		// Must be 1 character or more.
		// Must not contain leading or trailing whitespace
		return (name != null) && (name.length() > 0) && (name.length() == name.trim().length());
    }

	/**
	 * If the specified name is a valid name for an application type, then the name
	 * (normalized) is returned otherwise null is returned.
	*/

	public String normalizeApplicationTypeName( String name ) {
		// Trim plus lowercase, so application type keys are case-insensitive. For example, "
		// Loader " is stored and found as "loader".
		String trimmed = Utils.toLowerCase(Utils.trim(name));
		return ( isValidApplicationTypeName(trimmed) ? trimmed : null );
	}

    /**
     * Returns true if the specified name is a valid name for a service type.
     */

    public boolean isValidServiceTypeName( String name ) {

		// Must be 1 character or more.
		// Must not contain leading or trailing whitespace
		return (name != null) && (name.length() > 0) && (name.length() == name.trim().length());
    }

	/**
	 * If the specified name is a valid name for a service type, then the name
	 * (normalized) is returned otherwise null is returned.
	*/

	public String normalizeServiceTypeName( String name ) {
		// Trim plus lowercase, so service type keys are case-insensitive, the same rule
		// application types use.
		String trimmed = Utils.toLowerCase(Utils.trim(name));
		return ( isValidServiceTypeName(trimmed) ? trimmed : null );
	}

	/**
	 * Read and set the config and all of its sub-config elements from
	 * the data input until no more data remains
	 *
	 * @throws ConfigException
	 */

	public void readData( DataInput data )
		throws ConfigException {

		try {

			// The stream layout is a long version followed by the XML written by Utils.writeUTF.
			// Only version 1 has an XML body here. Any other version reads no further bytes and
			// leaves the config as it was.
			m_fromXmlVersion = data.readLong();

			if ( m_fromXmlVersion == 1 )
				fromXml( this, Utils.readUTF(data) );

		}

		catch( IOException ex ) {
			throw new ConfigException(ex);
		}

	}

	/**
	 * Write the config and all of its sub-config elements to the
	 * data output.
	 *
	 * @throws ConfigException
	 */

	public void writeData( DataOutput data )
		throws ConfigException {

		try {

			long toXmlVersion = 1;
			// The version must be written before the XML, because readData reads it first and uses
			// it to decide whether to read the XML at all. writeData always writes version 1.
			data.writeLong(toXmlVersion);

			// Serialization goes entirely through the XML form. Anything toXml does not write is
			// not carried across writeData/readData.
			Utils.writeUTF( data, toXml() );

		}

		catch( IOException ex ) {
			throw new ConfigException(ex);
		}

	}

	/**
	 * Reset this cluster config instance so that it is empty.
	 */

	private void reset() {

		// Sorted maps make toXml emit macros, properties and nodes in key order. The same config
		// therefore always produces the same text.
		m_macros = new TreeMap<String,Macro>();
		m_systemProperties = new TreeMap<String,SystemProperty>();
		m_manager = new Manager();
		m_controller = new Controller();
		m_serviceProvider = new ServiceProvider();
		m_rpc = new Rpc();
		m_cache = new Cache();
		m_security = new Security();
		m_legacy = new Legacy();
		m_nodes = new TreeMap<String,Node>();

	}

	/**
	 * NULL is the type of a macro that has no value set yet. Every setter on Macro fixes the type
	 * together with the value. toXml maps each type, other than NULL, to its type attribute
	 * string.
	 */
	public enum MacroType {
		NULL,
		VALUE,
		SYSTEM_PROPERTY,
		ENVAR,
		PROMPTED,
		PROMPTED_HIDDEN
	}

	/**
	 * A macro consists of a name, a value or prompt and
	 * the type of that value
	 */

	public class Macro {

		/** macro name */
		private String m_name;

		/** the value based on type */
		private String m_value;

		/** verify for property */
		private String m_verify;

		/** the value type */
		private MacroType m_type;

		private Macro( String name )
			throws InvalidNameException {

			// Names are trimmed here, which is the same form getMacro and removeMacro use for
			// lookups.
			m_name = normalizeMacroName(name);

			if ( m_name == null )
				throw new InvalidNameException( "Macro name [" + name + "] is invalid" );

			m_type = MacroType.NULL;

		}

		/**
		 * Return the unique name for this macro
		 */

		public String getName() {
			return m_name;
		}

		/**
		 * Set the value of a macro
		 */

		public void setValue( String value ) {
			m_value = value;
			m_type = MacroType.VALUE;
		}

		/**
		 * Set the value of a macro from a system property
		 */

		public void setSystemPropertyValue( String value ) {
			m_value = value;
			m_type = MacroType.SYSTEM_PROPERTY;
		}

		/**
		 * Set the value of a macro from an environment variable
		 */

		public void setEnvarValue( String value ) {
			m_value = value;
			m_type = MacroType.ENVAR;
		}

		/**
		 * Set the displayed prompt for a macro for which the
		 * user is prompted to enter the value.
		 */

		public void setPromptedValue( String prompt ) {
			m_value = prompt;
			m_type = MacroType.PROMPTED;
		}

		/**
		 * Set the displayed prompt for a macro for which the
		 * user is prompted to enter the value and to enter this
		 * value again (verify) for the hidden field.
		 */

		public void setPromptedValue( String prompt, String verify ) {
			// The verify string is kept only by this overload. The single-argument prompt setter
			// leaves any earlier verify value in place but switches the type to PROMPTED, so toXml
			// no longer writes it.
			m_value = prompt;
			m_verify = verify;
			m_type = MacroType.PROMPTED_HIDDEN;
		}

		/**
		 * Get the display prompt, or value of the macro.
		 */

		public String getValue() {
			return m_value;
		}

		/**
		 * This reads the same field as getValue. It is meaningful only for PROMPTED and
		 * PROMPTED_HIDDEN macros, where the prompt text is stored in place of a value.
		 */
		public String getPrompt() {
			return m_value;
		}

		/**
		 * Get the verify string.
		 */

		public String getVerify() {
			return m_verify;
		}

		/**
		 * Get the macro type for this macro that indicates
		 * the type of value associated with it.
		 */

		public MacroType getType() {
			return m_type;
		}

		private void toXml( Element elementMacros ) {

			Document document = elementMacros.getOwnerDocument();

			Element elementMacro = document.createElement( "Macro" );
			elementMacro.setAttribute("name", getName());

			// A NULL macro matches none of these branches and is written with only its name, no
			// type and no text.
			if ( getType() == MacroType.ENVAR ) {
				elementMacro.setAttribute("type", "envar");
				elementMacro.appendChild(document.createTextNode(getValue()));
			}

			else if ( getType() == MacroType.VALUE ) {
				elementMacro.setAttribute("type", "value");
				elementMacro.appendChild(document.createTextNode(getValue()));
			}

			else if ( getType() == MacroType.SYSTEM_PROPERTY ) {
				elementMacro.setAttribute("type", "system-property");
				elementMacro.appendChild(document.createTextNode(getValue()));
			}

			else if ( getType()  == MacroType.PROMPTED ) {
				// A prompt is written as an attribute rather than text. The parse branch for
				// "prompt" reads it back from the same attribute.
				elementMacro.setAttribute("type", "prompt");
				elementMacro.setAttribute("prompt", getValue());
			}

			else if ( getType()  == MacroType.PROMPTED_HIDDEN ) {
				elementMacro.setAttribute("type", "prompt-verify");
				elementMacro.setAttribute("prompt", getValue());
				elementMacro.setAttribute("verify", getVerify());
			}

			elementMacros.appendChild(elementMacro);

		}

		private void parse( Element element )
			 throws XmlParseException {

			if ( !element.getNodeName().equalsIgnoreCase("Macro") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Macro" + "]" );

			// Type names match case-insensitively, and an unrecognized type throws
			// XmlParseException. The envar and system-property values get an extra trim that plain
			// values do not.
			String type = Utils.trim(element.getAttribute("type"));

			if ( type != null ) {

				if ( type.equalsIgnoreCase("envar") )
					setEnvarValue(parseValue(element).trim());

				else if ( type.equalsIgnoreCase("value") )
					setValue(parseValue(element));

				else if ( type.equalsIgnoreCase("system-property") )
					setSystemPropertyValue(parseValue(element).trim());

				else if ( type.equalsIgnoreCase("prompt") )
					setPromptedValue(Utils.trim(element.getAttribute("prompt")).trim());

				else if ( type.equalsIgnoreCase("prompt-verify") ) {
					String prompt = Utils.trim(element.getAttribute("prompt"));
					String verify = Utils.trim(element.getAttribute("verify"));
					setPromptedValue(prompt.trim(),verify.trim());
				}

				else
					throw new XmlParseException("Unknown Macro type [" + type + "]" );

			}

			// Without a type attribute the text is taken as a plain value
			else {
				setValue(parseValue(element));
			}

		}

	}

	/**
	 * Drives which XML form a value takes: text or attributes for STRING, Item children for LIST.
	 */
	public enum ValueType {
		STRING,
		LIST
	}

	/**
	 * A standard value consists of a string or a
	 * list of strings.
	 */

	public abstract static class Value {

		/**
		 * STRING is used for plain, encrypted and prompted values, LIST for ListValue. toXml
		 * branches on isString rather than on this type.
		 */
		public abstract ValueType getType();

		public abstract Object getValue();
		public abstract String getValueAsString();
		public abstract String getValueAsString( int index );
		public abstract List<String> getValueAsList();

		public boolean isString() {
			return false;
		}

		public boolean isList() {
			return false;
		}

		public boolean isExpandable() {
			return false;
		}

		public boolean isEncrypted() {
			return false;
		}

		public boolean isPrompted() {
			return false;
		}

		public boolean isHidden() {
			return false;
		}

		/**
		 * The caller creates and names the wrapper element. This method only fills in its
		 * attributes, text or Item children.
		 */
		void toXml( Element elementProperty ) {

			Document document = elementProperty.getOwnerDocument();

			// expand is always written, even when true. Readers treat a missing expand as true, so
			// files without it still read as expandable.
			elementProperty.setAttribute("expand", java.lang.Boolean.toString(isExpandable()).toLowerCase());

			if ( isString() ) {
				// A prompted value writes no text. The prompt goes into the prompt attribute and,
				// for a hidden prompt, the verify string (entry 1) into verify. For example:
				// expand="true" prompted="true" prompt="Password" verify="Again".
				if (isPrompted()) {
					elementProperty.setAttribute("prompted", java.lang.Boolean.toString(isPrompted()).toLowerCase());
					if ( getValue() != null )
						elementProperty.setAttribute("prompt", getValueAsString() );
					if ( isHidden())
						elementProperty.setAttribute("verify", getValueAsString(1) );
				}
				else {
					if ( getValue() != null )
						elementProperty.appendChild(document.createTextNode(getValueAsString()));
					// The encrypted flag is written only when true, and never for prompted values.
					// On read a missing flag means not encrypted. The text is written exactly as
					// held, with no encryption applied here.
					if ( isEncrypted() )
						elementProperty.setAttribute("encrypted", java.lang.Boolean.toString(isEncrypted()).toLowerCase());
				}
			}

			else {

				// A list writes one Item per entry, in order. The expand attribute sits on the
				// enclosing element, not on the items.
				List<String> list = getValueAsList();

				if ( list != null ) {

					for ( String value : list ) {
						Element elementItem = document.createElement( "Item" );
						elementItem.appendChild( document.createTextNode(value) );
						elementProperty.appendChild(elementItem);
					}

				}

			}

		}

	}

	public static class StringValue extends Value {

		private String m_value;

		/**
		 * Values built with the single-argument constructor are expandable.
		 */
		private boolean m_expandable = true;

		public StringValue(String value) {
			m_value = value;
		}

		/**
		 * expandable is false only when the XML says so. isExpandable defaults to true.
		 */
		public StringValue(String value, boolean expandable) {
			m_value = value;
			m_expandable = expandable;
		}

		public ValueType getType() {
			return ValueType.STRING;
		}

		public String getValue() {
			return m_value;
		}

		public String getValueAsString() {
			return m_value;
		}

		public String getValueAsString( int index ) {
			if ( index == 0 )
				return m_value;
			// A plain string value has exactly one entry, so any index other than 0 throws
			// IndexOutOfBoundsException.
			throw new IndexOutOfBoundsException();
		}

		public List<String> getValueAsList() {
			// A fresh one-element list is built on every call, so changing it has no effect on the
			// value.
			List<String> list = new LinkedList<String>();
			list.add(m_value);
			return list;
		}

		public boolean isString() {
			return true;
		}

		public boolean isExpandable() {
			return m_expandable;
		}

	}

	/**
	 * This class only marks the value as encrypted. The string is stored and written exactly as
	 * given.
	 */
	public static class EncryptedValue extends StringValue {

		public EncryptedValue(String value) {
			super(value);
		}

		public EncryptedValue(String value, boolean expandable) {
			super(value,expandable);
		}

		public boolean isEncrypted() {
			return true;
		}

	}

	public static class PromptedValue extends StringValue {

		private String m_verify;

		boolean m_hidden = false;

		public PromptedValue(String prompt) {
			super(prompt);
			m_hidden = false;
		}

		public PromptedValue(String prompt, String verify) {

			super(prompt);

			m_verify = verify;
			// The prompt becomes hidden only when a verify string is supplied. A null verify makes
			// this equivalent to PromptedValue(prompt).
			if ( verify != null )
				m_hidden = true;

		}

		public PromptedValue(String prompt, boolean expandable) {
			super(prompt,expandable);
			m_hidden = false;
		}

		public PromptedValue(String prompt, String verify, boolean expandable) {
			super(prompt,expandable);
			// This constructor always marks the value hidden. parseStringValue calls it only after
			// finding a verify attribute.
			m_hidden = true;
			m_verify = verify;
		}

		/**
		 * Index 0 is the prompt. Index 1 is the verify string, and only for a hidden prompt. Any
		 * other index throws IndexOutOfBoundsException.
		 */
		public String getValueAsString( int index ) {
			if ( index == 0 )
				return getValueAsString();
			else if ( m_hidden && index == 1)
				return m_verify;
			throw new IndexOutOfBoundsException();
		}

		public List<String> getValueAsList() {
			List<String> list = new LinkedList<String>();
			list.add(getValueAsString());
			if ( m_hidden)
				list.add(m_verify);
			return list;
		}

		public boolean isPrompted() {
			return true;
		}

		public boolean isHidden() {
			return m_hidden;
		}
	}

	public static class ListValue extends Value {

		private List<String> m_list = new LinkedList<String>();

		private boolean m_expandable = true;

		public ListValue(List<String> list) {
			// The caller's list is copied, so later changes to it do not reach this value.
			m_list = new LinkedList<String>(list);
		}

		public ListValue(List<String> list, boolean expandable ) {
			m_list = new LinkedList<String>(list);
			m_expandable = expandable;
		}

		public ValueType getType() {
			return ValueType.LIST;
		}

		public Object getValue() {
			// Returns a copy, as does getValueAsList, so callers cannot modify the stored items.
			return new LinkedList<String>(m_list);
		}

		public String getValueAsString() {
			// An empty list makes this throw IndexOutOfBoundsException, since LinkedList.get(0)
			// has no element to return.
			return m_list.get(0);
		}

		public String getValueAsString( int index ) {
			return m_list.get(index);
		}

		public List<String> getValueAsList() {
			return new LinkedList<String>(m_list);
		}

		public boolean isList() {
			return true;
		}

		public boolean isExpandable() {
			return m_expandable;
		}

	}

	/**
	 * A property consists of a name and a string or list value
	 */

	public class Property {

		/** property name */
		private String m_name;

		/** value for property */
		private Value m_value;

		/**
		 * Property names are not validated. Even a null name is accepted here.
		 */
		private Property( String name ) {
			m_name = name;
		}

		/**
		 * Return the unique name for this property
		 */

		public String getName() {
			return m_name;
		}

		/**
		 * Set the string value of a property
		 */

		public void setValue( StringValue value ) {
			m_value = value;
		}

		/**
		 * Set the list of string values for a list property
		 */

		public void setValue( ListValue value ) {
			m_value = value;
		}

		/**
		 * Get the value of a property.  This may
		 * be a string or list value.
		 */

		public Value getValue() {
			return m_value;
		}

		private void toXml( Element elementSystemProperty ) {

			Document document = elementSystemProperty.getOwnerDocument();

			Element elementProperty = null;

			if ( getValue() != null ) {

				if( getValue().isString() )
					elementProperty = document.createElement( "Property" );

				else if( getValue().isList() )
					elementProperty = document.createElement( "PropertyList" );

				if ( elementProperty != null ) {
					elementProperty.setAttribute("name", getName());
					getValue().toXml(elementProperty);
				}

			}

			elementSystemProperty.appendChild(elementProperty);

		}

	}

	/**
	 * A system property consists of a name and value
	 */

	public class SystemProperty {

		/** system property name */
		private String m_name;

		/** value for system property */
		private StringValue m_value;

		private SystemProperty( String name )
			throws InvalidNameException {

			// The name is validated and normalized here, so every stored key is already trimmed.
			m_name = normalizeSystemPropertyName(name);

			if ( m_name == null )
				throw new InvalidNameException( "SystemProperty name [" + name + "] is invalid" );

		}

		/**
		 * Return the unique name for this system property
		 */

		public String getName() {
			return m_name;
		}

		/**
		 * Set the value of a system property
		 */

		public void setValue( StringValue value ) {
			m_value = value;
		}

		/**
		 * Get the value of a system property
		 */

		public StringValue getValue() {
			return m_value;
		}

		private void toXml( Element elementSystemProperties ) {

			Document document = elementSystemProperties.getOwnerDocument();

			Element elementSystemProperty = document.createElement( "SystemProperty" );
			elementSystemProperty.setAttribute("name", getName());
			elementSystemProperty.setAttribute("name", getName());

			// A system property with no value is written with only its name attribute.
			if ( getValue() != null )
				getValue().toXml(elementSystemProperty);

			elementSystemProperties.appendChild(elementSystemProperty);

		}

		/**
		 * The element itself carries the value, read as a string value, which may be prompted or
		 * encrypted.
		 */
		private void parse( Element element )
			 throws XmlParseException {

			if ( !element.getNodeName().equalsIgnoreCase("SystemProperty") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "SystemProperty" + "]" );

			setValue(parseStringValue(element));

		}

	}

	public class Manager {

		private Integer m_applicationHeartbeatTimeout;

		/**
		* Set the time out for application heartbeats.
		*/
		public void setApplicationHeartbeatTimeout( Integer value ) {
			m_applicationHeartbeatTimeout = value;
		}

		public Integer getApplicationHeartbeatTimeout() {
			return m_applicationHeartbeatTimeout;
		}

		private void toXml( Element elementConfig ) {

			Document document = elementConfig.getOwnerDocument();

			Element elementManager = document.createElement( "Manager" );

			// A null timeout means the setting is not configured. The element is then omitted, and
			// read-back leaves it null.
			if ( getApplicationHeartbeatTimeout() != null ) {
				Element elementTimeout = document.createElement("ApplicationHeartbeatTimeout");
				elementTimeout.setAttribute("value", getApplicationHeartbeatTimeout().toString());
				elementManager.appendChild(elementTimeout);
			}

			elementConfig.appendChild( elementManager );

		}

		private void parse( Element element )
			 throws XmlParseException {

			if ( !element.getNodeName().equalsIgnoreCase("Manager") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Manager" + "]" );

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				// getAttribute returns an empty string when value is missing. A missing or
				// non-numeric value makes Integer.valueOf throw NumberFormatException, which is
				// not an XmlParseException.
				if ( child.getTagName().equalsIgnoreCase("ApplicationHeartbeatTimeout") )
					setApplicationHeartbeatTimeout(Integer.valueOf(child.getAttribute("value")));

			}

		}

	}

	/**
	 * Cluster-level application type declarations. Node controllers can only import names declared
	 * here.
	 */
	public class Controller {

		/** application type for controller by application type name */
		private Map<String,ApplicationType> m_applicationTypes;

		public Controller() {
			m_applicationTypes = new TreeMap<String,ApplicationType>();
		}

		/**
		 * <p>
		 * Add a new application type for the controller.
		 * </p>
		 *
		 * @throws InvalidNameException
		 */

		public ApplicationType addApplicationType( String name )
			 throws InvalidNameException {

			ApplicationType applicationType = new ApplicationType(name);
			// Adding an existing name replaces the earlier type with a fresh one: disabled, no
			// class, no properties.
			m_applicationTypes.put( applicationType.getName(), applicationType );

			return applicationType;

		}

		/**
		 * Get the application type with the specified name otherwise null.
		 */

		public ApplicationType getApplicationType( String name ) {
			return m_applicationTypes.get( normalizeApplicationTypeName(name) );
		}

		/**
		 * Remove the application type with the specified name
		 * and return it if it exists otherwise return null.
		 */

		public ApplicationType removeApplicationType( String name ) {
			return m_applicationTypes.remove( normalizeApplicationTypeName(name) );
		}

		/**
		 * Get all the application types for the controller.
		 */

		public Map<String,ApplicationType> getApplicationTypes() {
			return Collections.unmodifiableMap(m_applicationTypes);
		}

		private void toXml( Element elementConfig ) {

			Document document = elementConfig.getOwnerDocument();

			Element elementController = document.createElement( "Controller" );

			Element elementApplicationTypes = document.createElement( "ApplicationTypes" );
			elementController.appendChild(elementApplicationTypes);

			for ( Map.Entry<String,ApplicationType> entry : m_applicationTypes.entrySet() ) {
				ApplicationType applicationType = (ApplicationType)entry.getValue();
				applicationType.toXml(elementApplicationTypes);
			}

			elementConfig.appendChild( elementController );

		}

		private void parse( Element element )
			 throws XmlParseException, InvalidNameException {

			if ( !element.getNodeName().equalsIgnoreCase("Controller") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Controller" + "]" );

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				if ( child.getTagName().equalsIgnoreCase("ApplicationTypes") )
					parseApplicationTypes(child);

			}

		}

		private void parseApplicationTypes( Element element )
			throws XmlParseException, InvalidNameException {

			if ( !element.getNodeName().equalsIgnoreCase("ApplicationTypes") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "ApplicationTypes" + "]" );

			Element child = null;
			NodeList children = element.getChildNodes();

			// Every ApplicationType name must pass normalizeApplicationTypeName, or
			// InvalidNameException ends the parse.
			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				if ( child.getTagName().equalsIgnoreCase("ApplicationType") )
					addApplicationType(Utils.trim(child.getAttribute("name"))).parse(child);

			}

		}

		/**
		 * An application type is identified by name and
		 * contains a number of additional properties.
		 */

		public class ApplicationType {

			/** application name must be a unique name */
			private String m_name;

			/** class name for the application type */
			private String m_clazz;

			/** enabled, false by default */
			private boolean m_enabled;

			/** standard stream logging, true by default */
			private boolean m_standardStreamLogging;

			/** properties by property name */
			private Map<String,Property> m_properties;

			private ApplicationType(String name)
				throws InvalidNameException {

				m_enabled = false;
				// Defaults: disabled and with standard stream logging on. These hold when the XML
				// omits the attribute or element.
				m_standardStreamLogging = true;

				m_properties = new TreeMap<String,Property>();

				m_name = normalizeApplicationTypeName(name);
				if ( m_name == null )
					throw new InvalidNameException( "ApplicationType name [" + name + "] is invalid" );

			}

			/*
			 * Application name must be a unique name
			 */

			public String getName() {
				return m_name;
			}

			/**
			 * Is the application type enabled and can
			 * start applications running?
			 */

			public void setEnabled( boolean enabled ) {
				m_enabled = enabled;
			}

			public boolean isEnabled() {
				return m_enabled;
			}

			/**
			 * Set the class name for the application type.
			 */

			public void setClazz( String clazz ) {
				m_clazz = clazz;
			}

			public String getClazz() {
				return m_clazz;
			}

			/**
			 * Set whether standard stream logging is enabled
			 * for applications of this type.
			 */

			public void setStandardStreamLogging( boolean flag ) {
				m_standardStreamLogging = flag;
			}

			public boolean isStandardStreamLogging() {
				return m_standardStreamLogging;
			}

			/**
			 * Adds a new property with the specified name
			 * to the application config overwriting any existing
			 * property of this name.
			 */

			public Property addProperty( String name ) {

				Property property = new Property(name);
				// Property names are stored exactly as given, with no trimming, lowercasing or
				// validation. Lookups are case-sensitive, and an existing property of the same
				// name is replaced by a new one with no value.
				m_properties.put( name, property );

				return property;

			}

			/**
			 * Return the named property otherwise null.
			 */

			public Property getProperty( String name ) {
				return m_properties.get( name );
			}

			/**
			 * Remove the named property from the application config
			 * and return it if it existed otherwise return null.
			 */

			public Property removeProperty( String name ) {
				return m_properties.remove( name );
			}

			/**
			 * Get the property for this application type.
			 */

			public Map<String,Property> getProperties() {
				return Collections.unmodifiableMap(m_properties);
			}

			private void toXml( Element elementApplicationTypes ) {

				Document document = elementApplicationTypes.getOwnerDocument();

				Element elementApplicationType = document.createElement( "ApplicationType" );
				elementApplicationType.setAttribute("name", getName());
				// Unlike node-level types, the cluster type always writes enabled, so a false
				// value is explicit in the output.
				elementApplicationType.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

				Element elementClass = document.createElement("Class");
				elementClass.appendChild(document.createTextNode(getClazz()));
				elementApplicationType.appendChild(elementClass);

				Element elementStandardStreamLogging = document.createElement( "StandardStreamLogging" );
				elementStandardStreamLogging.setAttribute("enabled", java.lang.Boolean.toString(isStandardStreamLogging()).toLowerCase());
				elementApplicationType.appendChild(elementStandardStreamLogging);

				Element elementProperties = document.createElement( "Properties" );
				elementApplicationType.appendChild(elementProperties);

				for ( Map.Entry<String,Property> entry : m_properties.entrySet() ) {
					Property property = (Property)entry.getValue();
					property.toXml(elementProperties);
				}

				elementApplicationTypes.appendChild(elementApplicationType);

			}

			private void parse( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("ApplicationType") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "ApplicationType" + "]" );

				// A missing enabled attribute means disabled, because isEnabled defaults to false.
				setEnabled(Config.this.isEnabled(element));

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("Class") )
						setClazz(parseValue(child));

					else if ( child.getTagName().equalsIgnoreCase("StandardStreamLogging") )
						setStandardStreamLogging(Utils.isTrue(Utils.trim(child.getAttribute("enabled"))));

					else if ( child.getTagName().equalsIgnoreCase("Properties") )
						parseProperties(child);

				}

			}

			private void parseProperties( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("Properties") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Properties" + "]" );

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("Property") )
						addProperty(Utils.trim(child.getAttribute("name"))).setValue(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("PropertyList") )
						addProperty(Utils.trim(child.getAttribute("name"))).setValue(parseListValue(child));

				}

			}

		}

	}

	/**
	 * Cluster-level service type declarations. Node service providers can only import names
	 * declared here.
	 */
	public class ServiceProvider {

		/** service type for provider by service type name */
		private Map<String,ServiceType> m_serviceTypes;

		public ServiceProvider() {
			m_serviceTypes = new TreeMap<String,ServiceType>();
		}

		/**
		 * <p>
		 * Add a new service type for the provider.
		 * </p>
		 *
		 * @throws InvalidNameException
		 */

		public ServiceType addServiceType( String name )
			 throws InvalidNameException {

			ServiceType serviceType = new ServiceType(name);
			// Adding an existing name replaces the earlier type with a fresh one that has no class
			// and no properties.
			m_serviceTypes.put( serviceType.getName(), serviceType );

			return serviceType;

		}

		/**
		 * Get the service type with the specified name otherwise null.
		 */

		public ServiceType getServiceType( String name ) {
			return m_serviceTypes.get( normalizeApplicationTypeName(name) );
		}

		/**
		 * Remove the service type with the specified name
		 * and return it if it exists otherwise return null.
		 */

		public ServiceType removeServiceType( String name ) {
			return m_serviceTypes.remove( normalizeApplicationTypeName(name) );
		}

		/**
		 * Get all the service types for the provider.
		 */

		public Map<String,ServiceType> getServiceTypes() {
			return Collections.unmodifiableMap(m_serviceTypes);
		}

		private void toXml( Element elementConfig ) {

			Document document = elementConfig.getOwnerDocument();

			Element elementServiceProvider = document.createElement( "ServiceProvider" );

			Element elementServiceTypes = document.createElement( "ServiceTypes" );
			elementServiceProvider.appendChild(elementServiceTypes);

			for ( Map.Entry<String,ServiceType> entry : m_serviceTypes.entrySet() ) {
				ServiceType serviceType = (ServiceType)entry.getValue();
				serviceType.toXml(elementServiceTypes);
			}

			elementConfig.appendChild( elementServiceProvider );

		}

		private void parse( Element element )
			 throws XmlParseException, InvalidNameException {

			if ( !element.getNodeName().equalsIgnoreCase("ServiceProvider") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "ServiceProvider" + "]" );

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				if ( child.getTagName().equalsIgnoreCase("ServiceTypes") )
					parseServiceTypes(child);

			}

		}

		private void parseServiceTypes( Element element )
			throws XmlParseException, InvalidNameException {

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				if ( child.getTagName().equalsIgnoreCase("ServiceType") )
					addServiceType(Utils.trim(child.getAttribute("name"))).parse(child);

			}

		}

		/**
		 * An service type is identified by name and
		 * contains a number of additional properties.
		 */

		public class ServiceType {

			/** service type name */
			private String m_name;

			/** class name for the service type */
			private String m_clazz;

			/** enabled, false by default */
			private boolean m_enabled;

			/** properties by property name */
			private Map<String,Property> m_properties;

			/**
			 * Properties start empty and the class is unset. enabled starts false as a boolean
			 * field, and parse then sets it from the attribute.
			 */
			public ServiceType(String name)
				 throws InvalidNameException {

				m_properties = new TreeMap<String,Property>();

				m_name = normalizeServiceTypeName(name);
				if ( m_name == null )
					throw new InvalidNameException( "ServiceType name [" + name + "] is invalid" );

			}

			/*
			 * Service name must be a unique name
			 */

			public String getName() {
				return m_name;
			}

			/**
			 * Is the service type enabled and can
			 * start services running?
			 */

			public void setEnabled( boolean enabled ) {
				m_enabled = enabled;
			}

			public boolean isEnabled() {
				return m_enabled;
			}

			/**
			 * Set the class name for the service type.
			 */

			public void setClazz( String clazz ) {
				m_clazz = clazz;
			}

			public String getClazz() {
				return m_clazz;
			}

			/**
			 * Adds a new property with the specified name
			 * to the service config overwriting any existing
			 * property of this name.
			 */

			public Property addProperty( String name ) {

				Property property = new Property(name);
				// Same rule as application type properties: raw, case-sensitive keys, and a re-add
				// replaces the old property.
				m_properties.put( name, property );

				return property;

			}

			/**
			 * Return the named property otherwise null.
			 */

			public Property getProperty( String name ) {
				return m_properties.get( name );
			}

			/**
			 * Remove the named property from the service config
			 * and return it if it existed otherwise return null.
			 */

			public Property removeProperty( String name ) {
				return m_properties.remove( name );
			}

			/**
			 * Get the properties for this service type.
			 */

			public Map<String,Property> getProperties() {
				return Collections.unmodifiableMap(m_properties);
			}

			private void toXml( Element elementApplicationTypes ) {

				Document document = elementApplicationTypes.getOwnerDocument();

				Element elementServiceType = document.createElement( "ServiceType" );
				elementServiceType.setAttribute("name", getName());
				elementServiceType.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

				Element elementClass = document.createElement( "Class" );
				elementClass.appendChild(document.createTextNode(getClazz()));
				elementServiceType.appendChild(elementClass);

				Element elementProperties = document.createElement( "Properties" );
				elementServiceType.appendChild(elementProperties);

				for ( Map.Entry<String,Property> entry : m_properties.entrySet() ) {
					Property property = (Property)entry.getValue();
					property.toXml(elementProperties);
				}

				elementApplicationTypes.appendChild(elementServiceType);

			}

			private void parse( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("ServiceType") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "ServiceType" + "]" );

				// A missing enabled attribute means disabled.
				setEnabled(Config.this.isEnabled(element));

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("Class") )
						setClazz(parseValue(child));

					else if ( child.getTagName().equalsIgnoreCase("Properties") )
						parseProperties(child);

				}

			}

			private void parseProperties( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("Properties") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Properties" + "]" );

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("Property") )
						addProperty(Utils.trim(child.getAttribute("name"))).setValue(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("PropertyList") )
						addProperty(Utils.trim(child.getAttribute("name"))).setValue(parseListValue(child));

				}

			}

		}

	}

	/**
	 * Cluster cache settings. Multicast and persistence always exist, starting from their
	 * constructor defaults.
	 */
	public class Cache {

		/** multicast for cache */
		private Multicast m_multicast;

		/** persistence for cache */
		private Persistence m_persistence;

		public Cache() {
			m_multicast = new Multicast();
			m_persistence = new Persistence();
		}

		/**
		 * Get the multicast options for the cache
		 */

		public Multicast getMulticast() {
			return m_multicast;
		}

		/**
		 * Get the persistence options for the cache
		 */

		public Persistence getPersistence() {
			return m_persistence;
		}

		private void toXml( Element elementConfig ) {

			Document document = elementConfig.getOwnerDocument();

			Element elementCache = document.createElement( "Cache" );

			// Persistence is written before Multicast. Parse accepts either order.
			getPersistence().toXml(elementCache);
			getMulticast().toXml(elementCache);

			elementConfig.appendChild( elementCache );

		}

		private void parse( Element element )
			 throws XmlParseException {

			if ( !element.getNodeName().equalsIgnoreCase("Cache") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Cache" + "]" );

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				// Sub-elements are replaced rather than updated, so a Persistence or Multicast
				// element restores defaults for anything it omits.
				if ( child.getTagName().equalsIgnoreCase("Persistence") ) {
					m_persistence = new Persistence();
					m_persistence.parse(child);
				}

				else if ( child.getTagName().equalsIgnoreCase("Multicast") ) {
					m_multicast = new Multicast();
					m_multicast.parse(child);
				}

			}

		}

		/**
		 * <p>
		 * Specification of the Multicast parameters
		 * </p>
		 */

		public class Multicast {

			/** multicast enabled */
			private boolean m_enabled;

			/** multicast group */
			private StringValue m_group;

			/** multicast port */
			private StringValue m_port;

			private Multicast() {
				m_enabled = false;
			}

			public void setEnabled( boolean value ) {
				m_enabled = value;
			}

			public boolean isEnabled() {
				return m_enabled;
			}

			public void setGroup( StringValue value ) {
				m_group = value;
			}

			public StringValue getGroup() {
				return m_group;
			}

			public void setPort( StringValue value ) {
				m_port = value;
			}

			public StringValue getPort() {
				return m_port;
			}

			private void toXml( Element elementCache ) {

				Document document = elementCache.getOwnerDocument();

				Element elementMulticast = document.createElement("Multicast");
				elementMulticast.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

				if ( getGroup() != null ) {
					Element elementGroup = document.createElement("Group");
					getGroup().toXml(elementGroup);
					elementMulticast.appendChild(elementGroup);
				}

				if ( getPort() != null ) {
					Element elementPort = document.createElement("Port");
					getPort().toXml(elementPort);
					elementMulticast.appendChild(elementPort);
				}

				elementCache.appendChild(elementMulticast);

			}

			private void parse( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("Multicast") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Multicast" + "]" );

				// A missing enabled attribute leaves multicast disabled, matching the constructor
				// default.
				setEnabled(Config.this.isEnabled(element));

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("Group") )
						setGroup(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("Port") )
						setPort(parseStringValue(child));

				}

			}

		}

		/**
		 * <p>
		 * Specification of the cache persistence parameters
		 * </p>
		 */

		public class Persistence {

			/** persistence enabled */
			private boolean m_enabled;

			/** persistence type */
			private PersistenceType m_type;

			/** directory for persistence */
			private StringValue m_directory;

			/** limited storage for persistence, disabled by default */
			private Limited m_limited;

			public Persistence() {
				// Defaults: enabled with CONFIG type. Parse then overrides enabled from the
				// attribute, where a missing value means false.
				m_enabled = true;
				m_type = PersistenceType.CONFIG;
				m_limited = new Limited();
			}

			public void setEnabled( boolean value ) {
				m_enabled = value;
			}

			public boolean isEnabled() {
				return m_enabled;
			}

			public void setType( PersistenceType type ) {
				m_type = type;
			}

			public PersistenceType getType() {
				return m_type;
			}

			public void setDirectory( StringValue value ) {
				m_directory = value;
			}

			public StringValue getDirectory() {
				return m_directory;
			}

			/**
			 * Get the limited configuration for persitence
			 */

			public Limited getLimited() {
				return m_limited;
			}

			private void toXml( Element elementCache ) {

				Document document = elementCache.getOwnerDocument();

				// Persistence

				Element elementPersistence = document.createElement("Persistence");
				elementPersistence.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());
				elementPersistence.setAttribute("type", m_type.toString());

				Element elementDirectory = document.createElement("Directory");
				if ( getDirectory() != null )
					getDirectory().toXml(elementDirectory);

				// The Limited element is written only when limited storage is enabled. A disabled
				// Limited is therefore absent on read-back, and the constructor default (disabled)
				// comes out the same.
				if ( getLimited().isEnabled() ) {
					getLimited().toXml(elementPersistence);
				}

				// Directory is always appended, empty when no directory is set, and it follows
				// Limited in the output. Parse matches by tag name, so this order has no effect on
				// reading.
				elementPersistence.appendChild(elementDirectory);

				elementCache.appendChild(elementPersistence);

			}

			private void parse( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("Persistence") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Persistence" + "]" );

				// A Persistence element without an enabled attribute turns persistence off, even
				// though the constructor default is on.
				setEnabled(Config.this.isEnabled(element));

				{
					// getAttribute returns an empty string when the attribute is absent, so the
					// length test keeps the CONFIG default in that case. Values are compared
					// case-sensitively against the lowercase enum text: "jdbc" selects JDBC, while
					// "JDBC" throws XmlParseException.
					String type = element.getAttribute("type");
					if ( type != null && type.length() > 0 ) {
						if ( type.equals(PersistenceType.CONFIG.toString()) )
							setType(PersistenceType.CONFIG);
						else if ( type.equals(PersistenceType.DIRECTORY.toString()) )
							setType(PersistenceType.DIRECTORY);
						else if ( type.equals(PersistenceType.JDBC.toString()) )
							setType(PersistenceType.JDBC);
						else
							throw new XmlParseException( "Unkown Persistence type [" + type + "]" );
					}
				}

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("Directory") )
						setDirectory(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("Limited") ) {
						// A Limited element replaces the current one, resetting its Application
						// and DataService children to disabled before parsing.
						m_limited = new Limited();
						m_limited.parse(child);
					}

				}

			}

			/**
			 * <p>
			 * Specification of the limited shared storage parameters
			 * </p>
			 */

			public class Limited {

				/** use of limited, disabled by default */
				private boolean m_enabled;

				/** limited config for shared application directory */
				private Application m_application;

				/** limited config for shared dataservice directory, disabled by default */
				private DataService m_dataservice;

				/**
				 * Limited starts disabled, and both children start disabled. Limited.toXml writes
				 * both children whenever it is written.
				 */
				public Limited() {
					m_application = new Application();
					m_dataservice = new DataService();
				}

				public void setEnabled( boolean value ) {
					m_enabled = value;
				}

				public boolean isEnabled() {
					return m_enabled;
				}

				/**
				 * Both children are always written inside Limited, with enabled explicit even when
				 * false.
				 */
				private void toXml( Element elementPersistence ) {

					Document document = elementPersistence.getOwnerDocument();

					Element elementLimited = document.createElement("Limited");
					elementLimited.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

					getApplication().toXml(elementLimited);
					getDataService().toXml(elementLimited);

					elementPersistence.appendChild(elementLimited);

				}

				private void parse( Element element )
					 throws XmlParseException {

					if ( !element.getNodeName().equalsIgnoreCase("Limited") )
						throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Limited" + "]" );

					setEnabled(Config.this.isEnabled(element));

					Element child = null;
					NodeList children = element.getChildNodes();

					for ( int ii = 0; ii < children.getLength(); ++ii ) {

						if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
							continue;

						child = (Element)children.item(ii);

						// Each child element replaces the current instance, so a later duplicate
						// wins.
						if ( child.getTagName().equalsIgnoreCase("Application") ) {
							m_application = new Application();
							m_application.parse(child);
						}

						else if ( child.getTagName().equalsIgnoreCase("DataService") ) {
							m_dataservice = new DataService();
							m_dataservice.parse(child);
						}

					}

				}

				public Application getApplication() {
					return m_application;
				}

				public DataService getDataService() {
					return m_dataservice;
				}

				public class DataService {

					/** limited config mode for dataservice */
					private boolean m_enabled;

					public DataService() {
						m_enabled = false;
					}

					public void setEnabled( boolean value ) {
						m_enabled = value;
					}

					public boolean isEnabled() {
						return m_enabled;
					}

					private void toXml( Element elementLimited ) {

						Document document = elementLimited.getOwnerDocument();

						Element elementDataService = document.createElement("DataService");
						elementDataService.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

						elementLimited.appendChild(elementDataService);

					}

					private void parse( Element element )
						 throws XmlParseException {

						if ( !element.getNodeName().equalsIgnoreCase("DataService") )
							throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "DataService" + "]" );

						setEnabled(Config.this.isEnabled(element));

					}

				}

				public class Application {

					/** limited config for application */
					private boolean m_enabled;

					public Application() {
						m_enabled = false;
					}

					public void setEnabled( boolean value ) {
						m_enabled = value;
					}

					public boolean isEnabled() {
						return m_enabled;
					}

					private void toXml( Element elementLimited ) {

						Document document = elementLimited.getOwnerDocument();

						Element elementApplication = document.createElement("Application");
						elementApplication.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

						elementLimited.appendChild(elementApplication);

					}

					private void parse( Element element )
						 throws XmlParseException {

						if ( !element.getNodeName().equalsIgnoreCase("Application") )
							throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Application" + "]" );

						setEnabled(Config.this.isEnabled(element));

					}

				}

			}

		}

	}

	/**
	 * Only the SSL flag is held at cluster level. Host and port settings live on each node's Rpc.
	 */
	public class Rpc {

		/** ssl enabled for rpc, true by default */
		private boolean m_ssl = true;

		public void setSsl( boolean value ) {
			m_ssl = value;
		}

		public boolean getSsl() {
			return m_ssl;
		}

		private void toXml( Element elementConfig ) {

			Document document = elementConfig.getOwnerDocument();

			Element elementRpc = document.createElement( "Rpc" );

			Element elementSsl = document.createElement( "Ssl" );
			elementSsl.setAttribute("enabled", java.lang.Boolean.toString(getSsl()).toLowerCase());
			elementRpc.appendChild(elementSsl);

			elementConfig.appendChild( elementRpc );

		}

		private void parse( Element element )
			 throws XmlParseException {

			if ( !element.getNodeName().equalsIgnoreCase("Rpc") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Rpc" + "]" );

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				// A missing or blank enabled attribute keeps SSL on, matching the field default.
				if ( child.getTagName().equalsIgnoreCase("Ssl") )
					m_ssl = Utils.isTrue(Utils.trim(child.getAttribute("enabled")),true);

			}

		}

	}

	/**
	 * A node mirrors the cluster's macros, system properties and sections, and adds enabled and
	 * standalone flags. Its controller and service provider import types from the cluster-level
	 * declarations.
	 */
	public class Node {

		/** node name */
		private String m_name;

		/** node is enabled */
		private boolean m_enabled;

		/** node is in stand alone mode */
		private boolean m_standalone;

		/** macros by name */
		private Map<String,Macro> m_macros;

		/** system properties by name */
		private Map<String,SystemProperty> m_systemProperties;

		/** manager settings */
		private Manager m_manager;

		/** controller settings */
		private Controller m_controller;

		/** serviceProvider settings */
		private ServiceProvider m_serviceProvider;

		/** rpc settings */
		private Rpc m_rpc;

		/** cache settings */
		private Cache m_cache;

		/**
		 * <p>
		 * Create a new <code>Node</code> instance called
		 * by config the add node mehtod.  The new instance
		 * contains default values and not enabled.
		 * </p>
		 *
		 * @throws InvalidNameException
		 */

		private Node( String name )
			throws InvalidNameException {

			m_enabled = false;
			m_standalone = false;

			m_macros = new TreeMap<String,Macro>();
			m_systemProperties = new TreeMap<String,SystemProperty>();

			m_manager = new Manager();
			m_controller = new Controller();
			m_serviceProvider = new ServiceProvider();
			m_rpc = new Rpc();
			m_cache = new Cache();

			// The name is checked after all sections are built, so an invalid name throws
			// InvalidNameException and the partly built node is discarded.
			m_name = normalizeNodeName(name);
			if ( m_name == null )
				throw new InvalidNameException( "Node name [" + name + "] is invalid" );

		}

		/**
		 * Get the unique name of the node.
		 */

		public String getName() {
			return m_name;
		}

		/**
		 * Set whether this node is enabled or disabled
		 */

		public void setEnabled( boolean value ) {

			m_enabled = value;

		}

		/**
		 * True when the node is enabled.
		 */

		public boolean isEnabled() {
			return m_enabled;
		}

		/**
		 * Set whether this node is in stand alone mode.
		 */

		public void setStandAlone( boolean value ) {

			m_standalone = value;

		}

		/**
		 * True when the node is in stand alone mode.
		 */

		public boolean isStandAlone() {
			return m_standalone;
		}

		// Macros -----------------------------------------------------------------

		/**
		 * Add a macro of a specified name to this node.
		 * If the specified name is not valid, then an <code>InvalidNameException</code>
		 * is thrown.
		 *
		 * @throws InvalidNameException
		 */

		public Macro addMacro( String name )
			throws InvalidNameException {

			Macro macro = new Macro(name);
			m_macros.put( macro.getName(), macro );

			return macro;

		}

		/**
		 * Get the macro of a specified name or return null
		 * if no macro of this name exists.
		 */

		public Macro getMacro( String name ) {
			return m_macros.get( normalizeMacroName(name) );
		}

		/**
		 * Remove the macro of the specified name.  The removed macro
		 * is returned if it existed. If no matching macro exists then null
		 * is returned.
		 */

		public Macro removeMacro( String name ) {
			return m_macros.remove( normalizeMacroName(name) );
		}

		/**
		 * Get all the macros in this config.
		 */

		public Map<String,Macro> getMacros() {
			return Collections.unmodifiableMap(m_macros);
		}

		// SystemProperties -------------------------------------------------------

		/**
		 * Add a system property of a specified name to this node.
		 * If the specified name is not valid, then an <code>InvalidNameException</code>
		 * is thrown.
		 *
		 * @throws InvalidNameException
		 */

		public SystemProperty addSystemProperty( String name )
			throws InvalidNameException {

			SystemProperty systemProperty = new SystemProperty(name);
			m_systemProperties.put( systemProperty.getName(), systemProperty );

			return systemProperty;

		}

		/**
		 * Get the system property of a specified name or return null
		 * if no system property of this name exists.
		 */

		public SystemProperty getSystemProperty( String name ) {
			return m_systemProperties.get( normalizeSystemPropertyName(name) );
		}

		/**
		 * Remove the system property of the specified name.  The removed system property
		 * is returned if it existed. If no matching system property exists then null
		 * is returned.
		 */

		public SystemProperty removeSystemProperty( String name ) {
			return m_systemProperties.remove( normalizeSystemPropertyName(name) );
		}

		/**
		 * Get all the system properties in this config.
		 */

		public Map<String,SystemProperty> getSystemProperties() {
			return Collections.unmodifiableMap(m_systemProperties);
		}

		// Sub-systems ------------------------------------------------------------

		/**
		 * Get the manager for this node.
		 */

		public Manager getManager() {
			return m_manager;
		}

		/**
		 * Get the controller for this node.
		 */

		public Controller getController() {
			return m_controller;
		}

		/**
		 * Get the service provider for this node.
		 */

		public ServiceProvider getServiceProvider() {
			return m_serviceProvider;
		}

		/**
		 * Get the rpc for this node.
		 */

		public Rpc getRpc() {
			return m_rpc;
		}

		/**
		 * Get the cache for this node.
		 */

		public Cache getCache() {
			return m_cache;
		}

		private void toXml( Element elementConfig ) {

			Document document = elementConfig.getOwnerDocument();

			Element elementNode = document.createElement( "Node" );
			elementNode.setAttribute("name", getName());
			elementNode.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

			// standalone is written only when true. Its absence reads back as false.
			if ( isStandAlone() )
				elementNode.setAttribute("standalone", java.lang.Boolean.toString(isStandAlone()).toLowerCase());

			// Macros
			{
				Element elementMacros = document.createElement( "Macros" );
				elementNode.appendChild(elementMacros);

				for ( Map.Entry<String,Macro> entry : m_macros.entrySet() ) {
					Macro macro = (Macro)entry.getValue();
					macro.toXml(elementMacros);
				}
			}

			// SystemProperties
			{
				Element elementSystemProperties = document.createElement( "SystemProperties" );
				elementNode.appendChild(elementSystemProperties);

				for ( Map.Entry<String,SystemProperty> entry : m_systemProperties.entrySet() ) {
					SystemProperty systemProperty = (SystemProperty)entry.getValue();
					systemProperty.toXml(elementSystemProperties);
				}
			}

			// Subsystems
			{
				// A node carries no Security section. Security exists only at cluster level.
				getManager().toXml( elementNode );
				getController().toXml( elementNode );
				getServiceProvider().toXml( elementNode );
				getRpc().toXml( elementNode );
				getCache().toXml( elementNode );
			}

			elementConfig.appendChild( elementNode );

		}

		private void parse( Element element )
			 throws XmlParseException, InvalidNameException {

			if ( !element.getNodeName().equalsIgnoreCase("Node") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Node" + "]" );

			setEnabled(Config.this.isEnabled(element));

			// standalone defaults to false when the attribute is absent.
			setStandAlone(Utils.isTrue(Utils.trim(element.getAttribute("standalone")),false));

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				if ( child.getTagName().equalsIgnoreCase("Macros") )
					parseMacros(child);

				else if ( child.getTagName().equalsIgnoreCase("SystemProperties") )
					parseSystemProperties(child);

				else if ( child.getTagName().equalsIgnoreCase("Manager") ) {
					m_manager = new Manager();
					m_manager.parse(child);
				}
				else if ( child.getTagName().equalsIgnoreCase("Controller") ) {
					m_controller = new Controller();
					m_controller.parse(child);
				}
				else if ( child.getTagName().equalsIgnoreCase("ServiceProvider") ) {
					m_serviceProvider = new ServiceProvider();
					m_serviceProvider.parse(child);
				}
				else if ( child.getTagName().equalsIgnoreCase("Rpc") ) {
					m_rpc = new Rpc();
					m_rpc.parse(child);
				}
				else if ( child.getTagName().equalsIgnoreCase("Cache") ) {
					m_cache = new Cache();
					m_cache.parse(child);
				}

			}

		}

		private void parseMacros( Element element )
			 throws XmlParseException, InvalidNameException {

			if ( !element.getNodeName().equalsIgnoreCase("Macros") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Macros" + "]" );

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				// Node macros follow the cluster rules: the name must be valid, and a repeated
				// name keeps the last one.
				if ( child.getTagName().equalsIgnoreCase("Macro") )
					addMacro(Utils.trim(child.getAttribute("name"))).parse(child);

			}

		}

		private void parseSystemProperties( Element element )
			 throws XmlParseException, InvalidNameException {

			if ( !element.getNodeName().equalsIgnoreCase("SystemProperties") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "SystemProperties" + "]" );

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				// A repeated system property name keeps the last one. Names are trimmed but keep
				// their case.
				if ( child.getTagName().equalsIgnoreCase("SystemProperty") )
					addSystemProperty(Utils.trim(child.getAttribute("name"))).parse(child);

			}

		}

		/**
		 * NODE manager config
		 */

		public class Manager {

			/** node manager enabled, false by default */
			private boolean m_enabled;

			/**
			 * The node manager starts disabled, and parse sets it from the enabled attribute,
			 * where missing means false.
			 */
			public Manager() {
				m_enabled = false;
			}

			/**
			 * Set whether the node manager should be started
			 * when the node is started. This value defaults
			 * to false.
			 */

			public void setEnabled( boolean enabled ) {
				m_enabled = enabled;
			}

			public boolean isEnabled() {
				return m_enabled;
			}

			private void toXml( Element elementNode ) {

				Document document = elementNode.getOwnerDocument();

				Element elementRpc = document.createElement("Manager");
				elementRpc.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

				elementNode.appendChild(elementRpc);

			}

			private void parse( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("Manager") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Manager" + "]" );

				setEnabled(Config.this.isEnabled(element));

			}

		}

		/**
		 * NODE controller config
		 */

		public class Controller {

			/** application type for controller by application type name */
			private Map<String,ApplicationType> m_applicationTypes;

			/** node controller enabled, false by default */
			private boolean m_enabled;

			public Controller() {

				// The node controller starts disabled with no imported application types. Types
				// are added only through getApplicationType.
				m_enabled = false;
				m_applicationTypes = new TreeMap<String,ApplicationType>();

			}

			/**
			 * Set whether the node controller should be started
			 * when the node is started. This value defaults
			 * to false.
			 */

			public void setEnabled( boolean enabled ) {
				m_enabled = enabled;
			}

			public boolean isEnabled() {
				return m_enabled;
			}

			/**
			* <p>
			* Get the application type for this controller with the specified name
			* otherwise return null.  You may get a new ApplicationType instance
			* if the specified name corresponds to a controller application of the
			* same name.  If the name is invalid then an exception is thrown.
			 * </p>
			 *
			 * @throws InvalidNameException
			 */

			public ApplicationType getApplicationType( String name )
				 throws InvalidNameException {

				// A node keeps only application types that the cluster-level controller declares.
				// An entry the node already has is returned as is. Otherwise the cluster
				// controller is asked, and only when it knows the name is a new, empty node-level
				// entry created and stored. Later calls with the same name therefore return that
				// same instance.
				ApplicationType applicationType = m_applicationTypes.get( normalizeApplicationTypeName(name) );

				if ( applicationType != null )
					return applicationType;

				// The raw name is passed on because the cluster controller normalizes it itself.
				// With " App " and "app" both trimmed and lowercased, both resolve to the same
				// declaration.
				if ( Config.this.getController().getApplicationType(name) == null )
					return null;

				applicationType = new ApplicationType(name);
				m_applicationTypes.put( applicationType.getName(), applicationType );

				return applicationType;

			}

			/**
			 * Remove the application type with the specified name
			 * and return it if it exists otherwise return null.
			 */

			public ApplicationType removeApplicationType( String name ) {
				return m_applicationTypes.remove( name );
			}

			/**
			 * Get the application types that have been imported to the node
			 * for this controller.
			 */

			public Map<String,ApplicationType> getApplicationTypes() {
				return Collections.unmodifiableMap(m_applicationTypes);
			}

			private void toXml( Element elementNode ) {

				Document document = elementNode.getOwnerDocument();

				Element elementController = document.createElement( "Controller" );
				// enabled is always written for the node controller, so false is explicit in the
				// output.
				elementController.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

				Element elementApplicationTypes = document.createElement( "ApplicationTypes" );
				elementController.appendChild(elementApplicationTypes);

				for ( Map.Entry<String,ApplicationType> entry : m_applicationTypes.entrySet() ) {
					ApplicationType applicationType = (ApplicationType)entry.getValue();
					applicationType.toXml(elementApplicationTypes);
				}

				elementNode.appendChild(elementController);

			}

			private void parse( Element element )
				 throws XmlParseException, InvalidNameException {

				if ( !element.getNodeName().equalsIgnoreCase("Controller") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Controller" + "]" );

				setEnabled(Config.this.isEnabled(element));

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("ApplicationTypes") )
						parseApplicationTypes(child);

				}

			}

			private void parseApplicationTypes( Element element )
				throws XmlParseException, InvalidNameException {

				if ( !element.getNodeName().equalsIgnoreCase("ApplicationTypes") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "ApplicationTypes" + "]" );

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					// Each name here must already be declared in the cluster controller, since
					// getApplicationType returns null for any other name. The cluster Controller
					// section must therefore be fully parsed before any Nodes section.
					if ( child.getTagName().equalsIgnoreCase("ApplicationType") )
						getApplicationType(Utils.trim(child.getAttribute("name"))).parse(child);

				}

			}

			/**
			 * An application type is identified by name and
			 * contains a number of additional properties.  Application
			 * types are declared in controller config and imported to nodes.
			 */

			public class ApplicationType {

				/** application name must be a unique name */
				private String m_name;

				/** enabled, null when not set */
				private Boolean m_enabled;

				/** properties by property name */
				private Map<String,Property> m_properties;

				/**
				 * Unlike the cluster-level type, a node-level type holds only an optional enabled
				 * flag and properties. Class and standard stream logging exist only on the cluster
				 * declaration.
				 */
				private ApplicationType(String name)
					throws InvalidNameException {

					m_properties = new TreeMap<String,Property>();

					m_name = normalizeApplicationTypeName(name);
					if ( m_name == null )
						throw new InvalidNameException( "ApplicationType name [" + name + "] is invalid" );

				}

				/*
				 * Application name must be a unique name
				 */

				public String getName() {
					return m_name;
				}

				/**
				 * Is the application type enabled and can
				 * start applications running?
				 */

				public void setEnabled( Boolean enabled ) {
					m_enabled = enabled;
				}

				public Boolean isEnabled() {
					return m_enabled;
				}

				/**
				 * Adds a new property with the specified name
				 * to the application config overwriting any existing
				 * property of this name.
				 */

				public Property addProperty( String name ) {

					Property property = new Property(name);
					// Raw, case-sensitive keys. Adding an existing name discards the old property
					// and its value.
					m_properties.put( name, property );

					return property;

				}

				/**
				 * Return the named property otherwise null.
				 */

				public Property getProperty( String name ) {
					return m_properties.get( name );
				}

				/**
				 * Remove the named property from the application config
				 * and return it if it existed otherwise return null.
				 */

				public Property removeProperty( String name ) {
					return m_properties.remove( name );
				}

				/**
				 * Get the properties for this application type.
				 */

				public Map<String,Property> getProperties() {
					return Collections.unmodifiableMap(m_properties);
				}

				private void toXml( Element elementController ) {

					Document document = elementController.getOwnerDocument();

					Element elementApplicationType = document.createElement( "ApplicationType" );
					elementApplicationType.setAttribute("name", getName());

					// enabled is written only when set. A null flag is therefore still null after
					// a round trip through XML.
					if ( isEnabled() != null )
						elementApplicationType.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());
					if ( m_enabled != null )
						elementApplicationType.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

					Element elementProperties = document.createElement( "Properties" );
					for ( Map.Entry<String,Property> entry : m_properties.entrySet() ) {
						Property property = (Property)entry.getValue();
						property.toXml(elementProperties);
					}
					elementApplicationType.appendChild(elementProperties);

					elementController.appendChild(elementApplicationType);

				}

				private void parse( Element element )
					 throws XmlParseException {

					if ( !element.getNodeName().equalsIgnoreCase("ApplicationType") )
						throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "ApplicationType" + "]" );

					// The flag is set only when Utils.trim yields non-null for the enabled
					// attribute. Otherwise m_enabled stays null, so the node type can leave
					// enablement unset rather than forcing false.
					if ( Utils.trim(element.getAttribute("enabled")) != null )
						setEnabled(Config.this.isEnabled(element));

					Element child = null;
					NodeList children = element.getChildNodes();

					for ( int ii = 0; ii < children.getLength(); ++ii ) {

						if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
							continue;

						child = (Element)children.item(ii);

						if ( child.getTagName().equalsIgnoreCase("Properties") )
							parseProperties(child);

					}

				}

				private void parseProperties( Element element )
					 throws XmlParseException {

					if ( !element.getNodeName().equalsIgnoreCase("Properties") )
						throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Properties" + "]" );

					Element child = null;
					NodeList children = element.getChildNodes();

					for ( int ii = 0; ii < children.getLength(); ++ii ) {

						if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
							continue;

						child = (Element)children.item(ii);

						if ( child.getTagName().equalsIgnoreCase("Property") )
							addProperty(Utils.trim(child.getAttribute("name"))).setValue(parseStringValue(child));

						else if ( child.getTagName().equalsIgnoreCase("PropertyList") )
							addProperty(Utils.trim(child.getAttribute("name"))).setValue(parseListValue(child));

					}

				}

			}

		}

		/**
		 * NODE service config
		 */

		public class ServiceProvider {

			/** service type for provider by service type name */
			private Map<String,ServiceType> m_serviceTypes;

			/** node service enabled, false by default */
			private boolean m_enabled;

			/**
			 * The node service provider starts disabled with no imported service types. Types are
			 * added only through getServiceType.
			 */
			public ServiceProvider() {

				m_enabled = false;
				m_serviceTypes = new TreeMap<String,ServiceType>();

			}

			/**
			 * Set whether the node service should be started
			 * when the node is started. This value defaults
			 * to false.
			 */

			public void setEnabled( boolean enabled ) {
				m_enabled = enabled;
			}

			public boolean isEnabled() {
				return m_enabled;
			}

			/**
			* <p>
			* Get the service type for this provider with the specified name
			* otherwise return null.  You may get a new ServiceType instance
			* if the specified name corresponds to a provider service of the
			* same name.  If the name is invalid then an exception is thrown.
			 * </p>
			 *
			 * @throws InvalidNameException
			 */

			public ServiceType getServiceType( String name )
				 throws InvalidNameException {

				// Same import rule as the node controller. An existing node entry wins, and a new
				// one is created only when the cluster service provider declares the name.
				// Otherwise the result is null.
				ServiceType serviceType = m_serviceTypes.get( normalizeApplicationTypeName(name) );

				if ( serviceType != null )
					return serviceType;

				// The cluster provider applies its own name normalization, so the raw name is
				// passed through unchanged.
				if ( Config.this.getServiceProvider().getServiceType(name) == null )
					return null;

				serviceType = new ServiceType(name);
				m_serviceTypes.put( serviceType.getName(), serviceType );

				return serviceType;

			}

			/**
			 * Remove the service type with the specified name
			 * and return it if it exists otherwise return null.
			 */

			public ServiceType removeServiceType( String name ) {
				return m_serviceTypes.remove( name );
			}

			/**
			 * Get the service types that have been imported to the node
			 * for this provider.
			 */

			public Map<String,ServiceType> getServiceTypes() {
				return Collections.unmodifiableMap(m_serviceTypes);
			}

			private void toXml( Element elementNode ) {

				Document document = elementNode.getOwnerDocument();

				Element elementServiceProvider = document.createElement( "ServiceProvider" );
				// enabled is always written for the node service provider, so false is explicit in
				// the output.
				elementServiceProvider.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

				Element elementServiceTypes = document.createElement( "ServiceTypes" );
				elementServiceProvider.appendChild(elementServiceTypes);

				for ( Map.Entry<String,ServiceType> entry : m_serviceTypes.entrySet() ) {
					ServiceType serviceType = (ServiceType)entry.getValue();
					serviceType.toXml(elementServiceTypes);
				}

				elementNode.appendChild(elementServiceProvider);

			}

			private void parse( Element element )
				 throws XmlParseException, InvalidNameException {

				if ( !element.getNodeName().equalsIgnoreCase("ServiceProvider") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "ServiceProvider" + "]" );

				setEnabled(Config.this.isEnabled(element));

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("ServiceTypes") )
						parseServiceTypes(child);

				}

			}

			private void parseServiceTypes( Element element )
				throws XmlParseException, InvalidNameException {

				if ( !element.getNodeName().equalsIgnoreCase("ServiceTypes") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "ServiceTypes" + "]" );

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					// Each service type listed under a node must already exist in the cluster
					// ServiceProvider, because getServiceType returns null for undeclared names.
					if ( child.getTagName().equalsIgnoreCase("ServiceType") )
						getServiceType(Utils.trim(child.getAttribute("name"))).parse(child);

				}

			}

			/**
			 * A service type is identified by name and
			 * contains a number of additional properties.  Service
			 * types are declared in service provider config and imported to nodes.
			 */

			public class ServiceType {

				/** service name must be a unique name */
				private String m_name;

				/** enabled, null when not set */
				private Boolean m_enabled;

				/** properties by property name */
				private Map<String,Property> m_properties;

				private ServiceType(String name)
					throws InvalidNameException {

					m_properties = new TreeMap<String,Property>();

					m_name = normalizeServiceTypeName(name);
					if ( m_name == null )
						throw new InvalidNameException( "ServiceType name [" + name + "] is invalid" );

				}

				/*
				 * Service name must be a unique name
				 */

				public String getName() {
					return m_name;
				}

				/**
				 * Is the service type enabled and can
				 * start services running?
				 */

				public void setEnabled( Boolean enabled ) {
					m_enabled = enabled;
				}

				public Boolean isEnabled() {
					return m_enabled;
				}

				/**
				 * Adds a new property with the specified name
				 * to the service config overwriting any existing
				 * property of this name.
				 */

				public Property addProperty( String name ) {

					Property property = new Property(name);
					// Raw, case-sensitive keys. Adding an existing name discards the old property
					// and its value.
					m_properties.put( name, property );

					return property;

				}

				/**
				 * Return the named property otherwise null.
				 */

				public Property getProperty( String name ) {
					return m_properties.get( name );
				}

				/**
				 * Remove the named property from the service config
				 * and return it if it existed otherwise return null.
				 */

				public Property removeProperty( String name ) {
					return m_properties.remove( name );
				}

				/**
				 * Get the properties for this service type.
				 */

				public Map<String,Property> getProperties() {
					return Collections.unmodifiableMap(m_properties);
				}

				private void toXml( Element elementServiceProvider ) {

					Document document = elementServiceProvider.getOwnerDocument();

					Element elementServiceType = document.createElement( "ServiceType" );
					elementServiceType.setAttribute("name", getName());

					if ( isEnabled() != null )
						elementServiceType.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());
					if ( m_enabled != null )
						elementServiceType.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

					Element elementProperties = document.createElement( "Properties" );
					for ( Map.Entry<String,Property> entry : m_properties.entrySet() ) {
						Property property = (Property)entry.getValue();
						property.toXml(elementProperties);
					}
					elementServiceType.appendChild(elementProperties);

					elementServiceProvider.appendChild(elementServiceType);

				}

				private void parse( Element element )
					 throws XmlParseException {

					if ( !element.getNodeName().equalsIgnoreCase("ServiceType") )
						throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "ServiceType" + "]" );

					if ( Utils.trim(element.getAttribute("enabled")) != null )
						setEnabled(Config.this.isEnabled(element));

					Element child = null;
					NodeList children = element.getChildNodes();

					for ( int ii = 0; ii < children.getLength(); ++ii ) {

						if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
							continue;

						child = (Element)children.item(ii);

						if ( child.getTagName().equalsIgnoreCase("Properties") )
							parseProperties(child);

					}

				}

				private void parseProperties( Element element )
					 throws XmlParseException {

					if ( !element.getNodeName().equalsIgnoreCase("Properties") )
						throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Properties" + "]" );

					Element child = null;
					NodeList children = element.getChildNodes();

					for ( int ii = 0; ii < children.getLength(); ++ii ) {

						if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
							continue;

						child = (Element)children.item(ii);

						if ( child.getTagName().equalsIgnoreCase("Property") )
							addProperty(Utils.trim(child.getAttribute("name"))).setValue(parseStringValue(child));

						else if ( child.getTagName().equalsIgnoreCase("PropertyList") )
							addProperty(Utils.trim(child.getAttribute("name"))).setValue(parseListValue(child));

					}

				}

			}

		}

		/**
		 * NODE cache config
		 */

		public class Cache {

			/** host for node cache */
			private StringValue m_host;

			/** port for node cache */
			private StringValue m_port;

			/**
			 * A null host or port is left out of the output and reads back as null.
			 */
			public void setHost( StringValue value ) {
				m_host = value;
			}

			public StringValue getHost() {
				return m_host;
			}

			public void setPort( StringValue value ) {
				m_port = value;
			}

			public StringValue getPort() {
				return m_port;
			}

			private void toXml( Element elementNode ) {

				Document document = elementNode.getOwnerDocument();

				Element elementCache = document.createElement( "Cache" );

				if ( getHost() != null ) {
					Element elementHost = document.createElement("Host");
					getHost().toXml(elementHost);
					elementCache.appendChild(elementHost);
				}

				if ( getPort() != null ) {
					Element elementPort = document.createElement("Port");
					getPort().toXml(elementPort);
					elementCache.appendChild(elementPort);
				}

				elementNode.appendChild(elementCache);

			}

			private void parse( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("Cache") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Cache" + "]" );

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("Host") )
						setHost(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("Port") )
						setPort(parseStringValue(child));

				}

			}

		}

		/**
		 * NODE rpc config
		 */

		public class Rpc {

			/** host for rpc */
			private StringValue m_host;

			/** port for rpc */
			private StringValue m_port;

			/** host for admin rpc */
			private StringValue m_adminHost;

			/** port for admin rpc */
			private StringValue m_adminPort;

			/**
			 * All four values start null, and each is written only when set.
			 */
			public Rpc() {
			}

			public void setHost( StringValue host ) {
				m_host = host;
			}

			public StringValue getHost() {
				return m_host;
			}

			public void setPort( StringValue port ) {
				m_port = port;
			}

			public StringValue getPort() {
				return m_port;
			}

			public void setAdminHost( StringValue host ) {
				m_adminHost = host;
			}

			public StringValue getAdminHost() {
				return m_adminHost;
			}

			public void setAdminPort( StringValue port ) {
				m_adminPort = port;
			}

			public StringValue getAdminPort() {
				return m_adminPort;
			}

			private void toXml( Element elementNode ) {

				Document document = elementNode.getOwnerDocument();

				Element elementRpc = document.createElement("Rpc");

				if ( getHost() != null ) {
					Element elementHost = document.createElement("Host");
					getHost().toXml(elementHost);
					elementRpc.appendChild(elementHost);
				}

				if ( getPort() != null ) {
					Element elementPort = document.createElement("Port");
					getPort().toXml(elementPort);
					elementRpc.appendChild(elementPort);
				}

				if ( getAdminHost() != null ) {
					Element elementAdminHost = document.createElement("AdminHost");
					getAdminHost().toXml(elementAdminHost);
					elementRpc.appendChild(elementAdminHost);
				}

				if ( getAdminPort() != null ) {
					Element elementAdminPort = document.createElement("AdminPort");
					getAdminPort().toXml(elementAdminPort);
					elementRpc.appendChild(elementAdminPort);
				}

				elementNode.appendChild(elementRpc);

			}

			private void parse( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("Rpc") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Rpc" + "]" );

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("Host") )
						setHost(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("Port") )
						setPort(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("AdminHost") )
						setAdminHost(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("AdminPort") )
						setAdminPort(parseStringValue(child));

				}

			}

		}

	}

	/**
	 * Cluster-wide security settings. Authenticators are an ordered list, while authorizer and
	 * keystore are single objects that always exist.
	 */
	public class Security {

		/** security keystore settings */
		private KeyStore m_keystore;

		/** security authenticators */
		private ArrayList<Authenticator> m_authenticators;

		/** security authorizer */
		private Authorizer m_authorizer;

		public Security() {
			m_keystore = new KeyStore();
			m_authenticators = new ArrayList<Authenticator>();
			m_authorizer = new Authorizer();
		}

		/**
		 * Get the keystore config for this security config.
		 */

		public KeyStore getKeyStore() {
			return m_keystore;
		}

		private void toXml( Element elementConfig ) {

			Document document = elementConfig.getOwnerDocument();

			Element elementSecurity = document.createElement( "Security" );

			Element elementAuthenticators = document.createElement("Authenticators");
			for ( Authenticator authenticator : m_authenticators )
				authenticator.toXml(elementAuthenticators);
			elementSecurity.appendChild(elementAuthenticators);

			getAuthorizer().toXml(elementSecurity);
			// The authorizer is written after the authenticators and before the keystore. Parse
			// matches by tag name, so the order matters only for the text.
			getKeyStore().toXml(elementSecurity);

			elementConfig.appendChild( elementSecurity );

		}

		private void parse( Element element )
			 throws XmlParseException {

			if ( !element.getNodeName().equalsIgnoreCase("Security") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Security" + "]" );

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				// A Csi wrapper and a direct Authenticators element both add to the same
				// authenticator list, so entries from both accumulate in document order. toXml
				// writes only the direct form, so a Csi-wrapped input comes back unwrapped.
				if ( child.getTagName().equalsIgnoreCase("Csi") )
					parseCsi(child);

				else if ( child.getTagName().equalsIgnoreCase("KeyStore") ) {
					// The keystore is replaced rather than updated. A KeyStore element without
					// Type or Algorithm therefore gets the JKS and RSA defaults again, not any
					// earlier values.
					m_keystore = new KeyStore();
					m_keystore.parse(child);
				}

				else if ( child.getTagName().equalsIgnoreCase("Authenticators") )
					parseAuthenticators(child);

				else if ( child.getTagName().equalsIgnoreCase("Authorizer") )
					getAuthorizer().parse(child);

			}

		}

		private void parseCsi( Element element )
			throws XmlParseException {

			if ( !element.getNodeName().equalsIgnoreCase("Csi") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Csi" + "]" );

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				if ( child.getTagName().equalsIgnoreCase("Authenticators") )
					parseAuthenticators(child);

				else if ( child.getTagName().equalsIgnoreCase("Authorizer") )
					getAuthorizer().parse(child);

			}

		}

		private void parseAuthenticators( Element element )
			throws XmlParseException {

			if ( !element.getNodeName().equalsIgnoreCase("Authenticators") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Authenticators" + "]" );

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				if ( child.getTagName().equalsIgnoreCase("Authenticator"))
					addAuthenticator().parse(child);

			}

		}

		public Authenticator addAuthenticator() {

			Authenticator authenticator = new Authenticator();
			// Authenticators keep insertion order, and that order is written to XML. Duplicates
			// are allowed, since nothing identifies an authenticator except its position.
			m_authenticators.add( authenticator );

			return authenticator;

		}

		public Authenticator getAuthenticator( int index ) {
			return m_authenticators.get(index);
		}

		public List<Authenticator> getAuthenticators() {
			return Collections.unmodifiableList(m_authenticators);
		}

		public void removeAuthenticator( int index ) {
			// Removing by index shifts every later authenticator down by one, so indexes held from
			// before the call no longer match.
			m_authenticators.remove(index);
		}

		public int numberAuthenticators() {
			return m_authenticators.size();
		}

		public Authorizer getAuthorizer() {
			return m_authorizer;
		}

		public class Authorizer {

			/** authorization enabled, true by default */
			private boolean m_enabled;

			public Authorizer() {
				// Authorization defaults to on. An Authorizer element without an enabled attribute
				// turns it off, because isEnabled defaults to false.
				m_enabled = true;
			}

			public void setEnabled( boolean enabled ) {
				m_enabled = enabled;
			}

			public boolean isEnabled() {
				return m_enabled;
			}

			private void toXml( Element elementCsi ) {

				Document document = elementCsi.getOwnerDocument();

				Element elementAuthorizer = document.createElement( "Authorizer" );
				elementAuthorizer.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

				elementCsi.appendChild( elementAuthorizer );

			}

			private void parse( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("Authorizer") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Authorizer" + "]" );

				setEnabled(Config.this.isEnabled(element));

			}

		}

		/**
		 * Every field except type and algorithm starts null and is written only when set. Absent
		 * elements read back as null.
		 */
		public class KeyStore {

			/** key store type */
			private StringValue m_type;

			/** key store file */
			private StringValue m_file;

			/** key store passsword */
			private StringValue m_password;

			/** password for key in key store */
			private StringValue m_keyPassword;

			/** algorithm used by key store */
			private StringValue m_algorithm;

			public KeyStore() {
				// These defaults use the single-argument constructor, so they are expandable.
				// Without a Type or Algorithm element in the XML they are what is written back.
				m_type = new StringValue("JKS");
				m_algorithm = new StringValue("RSA");
			}

			public void setType( StringValue value ) {
				m_type = value;
			}

			public StringValue getType() {
				return m_type;
			}

			public void setFile( StringValue value ) {
				m_file = value;
			}

			public StringValue getFile() {
				return m_file;
			}

			public void setPassword( StringValue value ) {
				m_password = value;
			}

			public StringValue getPassword() {
				return m_password;
			}

			public void setKeyPassword( StringValue value ) {
				m_keyPassword = value;
			}

			public StringValue getKeyPassword() {
				return m_keyPassword;
			}

			public void setAlgorithm( StringValue value ) {
				m_algorithm = value;
			}

			public StringValue getAlgorithm() {
				return m_algorithm;
			}

			private void toXml( Element elementSecurity ) {

				Document document = elementSecurity.getOwnerDocument();

				// KeyStore

				Element elementKeyStore = document.createElement("KeyStore");

				if ( getType() != null ) {
					Element elementType = document.createElement("Type");
					getType().toXml(elementType);
					elementKeyStore.appendChild(elementType);
				}

				if ( getFile() != null ) {
					Element elementFile = document.createElement("File");
					getFile().toXml(elementFile);
					elementKeyStore.appendChild(elementFile);
				}

				if ( getPassword() != null ) {
					Element elementPassword = document.createElement("Password");
					getPassword().toXml(elementPassword);
					elementKeyStore.appendChild(elementPassword);
				}

				if ( getKeyPassword() != null ) {
					Element elementKeyPassword = document.createElement("KeyPassword");
					getKeyPassword().toXml(elementKeyPassword);
					elementKeyStore.appendChild(elementKeyPassword);
				}

				if ( getAlgorithm() != null ) {
					Element elementAlgorithm = document.createElement("Algorithm");
					getAlgorithm().toXml(elementAlgorithm);
					elementKeyStore.appendChild(elementAlgorithm);
				}

				elementSecurity.appendChild(elementKeyStore);

			}

			private void parse( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("KeyStore") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "KeyStore" + "]" );

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("File") )
						setFile(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("Type") )
						setType(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("Password") )
						setPassword(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("KeyPassword") )
						setKeyPassword(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("Algorithm") )
						setAlgorithm(parseStringValue(child));

				}

			}

		}

		/**
		 * Holds Csi-level settings: file, policy, its own authenticators and its own authorizer.
		 * Its parse accepts those children in any order under a Csi element.
		 */
		public class CsiX {

			/** csi file */
			private StringValue m_file;

			/** csi policy */
			private StringValue m_policy;

			/** csi authenticators */
			private ArrayList<Authenticator> m_authenticators = new ArrayList<Authenticator>();

			/** csi authorizer */
			private Authorizer m_authorizer = new Authorizer();

			public Authenticator addAuthenticator() {

				Authenticator authenticator = new Authenticator();
				m_authenticators.add( authenticator );

				return authenticator;

			}

			public Authenticator getAuthenticator( int index ) {
				return m_authenticators.get(index);
			}

			public List<Authenticator> getAuthenticators() {
				return Collections.unmodifiableList(m_authenticators);
			}

			public void removeAuthenticator( int index ) {
				m_authenticators.remove(index);
			}

			public int numberAuthenticators() {
				return m_authenticators.size();
			}

			public Authorizer getAuthorizer() {
				return m_authorizer;
			}

			public void setFile( StringValue value ) {
				m_file = value;
			}

			public StringValue getFile() {
				return m_file;
			}

			public void setPolicy( StringValue value ) {
				m_policy = value;
			}

			public StringValue getPolicy() {
				return m_policy;
			}

			private void toXml( Element elementSecurity ) {

				Document document = elementSecurity.getOwnerDocument();

				Element elementCsi = document.createElement( "Csi" );

				Element elementAuthenticators = document.createElement("Authenticators");
				for ( Authenticator authenticator : m_authenticators )
					authenticator.toXml(elementAuthenticators);
				elementCsi.appendChild(elementAuthenticators);

				getAuthorizer().toXml(elementCsi);

				if ( getFile() != null ) {
					Element elementFile = document.createElement("File");
					getFile().toXml(elementFile);
					elementCsi.appendChild(elementFile);
				}

				if ( getPolicy() != null ) {
					Element elementPolicy = document.createElement("Policy");
					getPolicy().toXml(elementPolicy);
					elementCsi.appendChild(elementPolicy);
				}

				elementSecurity.appendChild( elementCsi );

			}

			private void parse( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("Csi") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Csi" + "]" );

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("File") )
						setFile(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("Policy") )
						setPolicy(parseStringValue(child));

					else if ( child.getTagName().equalsIgnoreCase("Authenticators") )
						parseAuthenticators(child);

					else if ( child.getTagName().equalsIgnoreCase("Authorizer") )
						getAuthorizer().parse(child);

				}

			}

			private void parseAuthenticators( Element element )
				throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("Authenticators") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Authenticators" + "]" );

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("Authenticator"))
						addAuthenticator().parse(child);

				}

			}

			/**
			 * Same defaults as Security.Authorizer: on until an Authorizer element sets it, where
			 * missing means off.
			 */
			public class Authorizer {

				/** authorization enabled, true by default */
				private boolean m_enabled = true;

				public void setEnabled( boolean enabled ) {
					m_enabled = enabled;
				}

				public boolean isEnabled() {
					return m_enabled;
				}

				private void toXml( Element elementCsi ) {

					Document document = elementCsi.getOwnerDocument();

					Element elementAuthorizer = document.createElement( "Authorizer" );
					elementAuthorizer.setAttribute("enabled", java.lang.Boolean.toString(isEnabled()).toLowerCase());

					elementCsi.appendChild( elementAuthorizer );

				}

				private void parse( Element element )
					 throws XmlParseException {

					if ( !element.getNodeName().equalsIgnoreCase("Authorizer") )
						throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Authorizer" + "]" );

					setEnabled(Config.this.isEnabled(element));

				}

			}

			public class Authenticator {

				/** authenticator identified by provider name */
				private String m_provider;

				/** options for the provider */
				private SortedMap<String,Option> m_options = new TreeMap<String,Option>();

				public void setProvider( String value ) {
					m_provider = value;
				}

				public String getProvider() {
					return m_provider;
				}

				public Option addOption( String name ) {
					Option option = new Option(name);
					m_options.put(name,option);
					return option;
				}

				public Option getOption( String name ) {
					return m_options.get(name);
				}

				public Map<String,Option> getOptions() {
					return Collections.unmodifiableSortedMap(m_options);
				}

				public Option removeOption( String name ) {
					return m_options.remove(name);
				}

				private void toXml( Element elementAuthenticators ) {

					Document document = elementAuthenticators.getOwnerDocument();

					Element elementAuthenticator = document.createElement("Authenticator");

					Element elementProvider = document.createElement("Provider");
					elementProvider.appendChild(document.createTextNode(getProvider()));
					elementAuthenticator.appendChild(elementProvider);

					Element elementOptions = document.createElement("Options");
					for ( Map.Entry<String,Option> entry : m_options.entrySet() ) {
						Option option = (Option)entry.getValue();
						option.toXml(elementOptions);
					}
					elementAuthenticator.appendChild(elementOptions);

					elementAuthenticators.appendChild(elementAuthenticator);

				}

				private void parse( Element element )
					 throws XmlParseException {

					if ( !element.getNodeName().equalsIgnoreCase("Authenticator") )
						throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Authenticator" + "]" );

					Element child = null;
					NodeList children = element.getChildNodes();

					for ( int ii = 0; ii < children.getLength(); ++ii ) {

						if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
							continue;

						child = (Element)children.item(ii);

						if ( child.getTagName().equalsIgnoreCase("Provider") )
							setProvider(parseValue(child));

						else if ( child.getTagName().equalsIgnoreCase("Options") )
							parseOptions(child);

					}

				}

				private void parseOptions( Element element )
					 throws XmlParseException {

					if ( !element.getNodeName().equalsIgnoreCase("Options") )
						throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Options" + "]" );

					Element child = null;
					NodeList children = element.getChildNodes();

					for ( int ii = 0; ii < children.getLength(); ++ii ) {

						if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
							continue;

						child = (Element)children.item(ii);

						if ( child.getTagName().equalsIgnoreCase("Option"))
							addOption(Utils.trim(child.getAttribute("name"))).parse(child);

					}

				}

				public class Option {

					private String m_name;
					private StringValue m_value;

					private Option( String name ) {
						m_name = name;
					}

					public String getName() {
						return m_name;
					}

					public void setValue( StringValue value ) {
						m_value = value;
					}

					public StringValue getValue() {
						return m_value;
					}

					private void toXml( Element elementOptions ) {

						Document document = elementOptions.getOwnerDocument();

						Element elementOption = document.createElement("Option");
						elementOption.setAttribute("name", getName());

						// Every option needs a value set before toXml runs, since it is
						// dereferenced here without a check.
						getValue().toXml(elementOption);

						elementOptions.appendChild(elementOption);

					}

					private void parse( Element element )
						 throws XmlParseException {

						if ( !element.getNodeName().equalsIgnoreCase("Option") )
							throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Option" + "]" );

						setValue(parseStringValue(element));

					}

				}

			}

		}

		/**
		 * An authenticator is identified only by its provider text and position in the list.
		 * Options are kept sorted by name.
		 */
		public class Authenticator {

			/** authenticator identified by provider name */
			private String m_provider;

			/** options for the provider */
			private SortedMap<String,Option> m_options;

			public Authenticator() {
				m_options = new TreeMap<String,Option>();
			}

			public void setProvider( String value ) {
				m_provider = value;
			}

			public String getProvider() {
				return m_provider;
			}

			public Option addOption( String name ) {
				Option option = new Option(name);
				// Option names are kept as given. The sorted map writes options in name order, and
				// a repeated name replaces the earlier option.
				m_options.put(name,option);
				return option;
			}

			public Option getOption( String name ) {
				return m_options.get(name);
			}

			public Map<String,Option> getOptions() {
				return java.util.Collections.unmodifiableSortedMap(m_options);
			}

			public Option removeOption( String name ) {
				return m_options.remove(name);
			}

			private void toXml( Element elementAuthenticators ) {

				Document document = elementAuthenticators.getOwnerDocument();

				// Authenticator

				Element elementAuthenticator = document.createElement("Authenticator");

				Element elementProvider = document.createElement("Provider");
				// The provider is written as text, so it should be set before toXml. Parse fills
				// it from the Provider element.
				elementProvider.appendChild(document.createTextNode(getProvider()));
				elementAuthenticator.appendChild(elementProvider);

				Element elementOptions = document.createElement("Options");
				elementAuthenticator.appendChild(elementOptions);

				for ( Map.Entry<String,Option> entry : m_options.entrySet() ) {
					Option option = (Option)entry.getValue();
					option.toXml(elementOptions);
				}

				elementAuthenticators.appendChild(elementAuthenticator);

			}

			private void parse( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("Authenticator") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Authenticator" + "]" );

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("Provider") )
						setProvider(parseValue(child));

					else if ( child.getTagName().equalsIgnoreCase("Options") )
						parseOptions(child);

				}

			}

			private void parseOptions( Element element )
				 throws XmlParseException {

				if ( !element.getNodeName().equalsIgnoreCase("Options") )
					throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Options" + "]" );

				Element child = null;
				NodeList children = element.getChildNodes();

				for ( int ii = 0; ii < children.getLength(); ++ii ) {

					if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
						continue;

					child = (Element)children.item(ii);

					if ( child.getTagName().equalsIgnoreCase("Option"))
						addOption(Utils.trim(child.getAttribute("name"))).parse(child);

				}

			}

			public class Option {

				private String m_name;
				private StringValue m_value;

				private Option( String name ) {
					m_name = name;
				}

				public String getName() {
					return m_name;
				}

				public void setValue( StringValue value ) {
					m_value = value;
				}

				public StringValue getValue() {
					return m_value;
				}

				private void toXml( Element elementOptions ) {

					Document document = elementOptions.getOwnerDocument();

					Element elementOption = document.createElement("Option");
					elementOption.setAttribute("name", getName());

					// Every option must have a value before the config is written, since the
					// value's toXml is called unconditionally.
					getValue().toXml(elementOption);

					elementOptions.appendChild(elementOption);

				}

				private void parse( Element element )
					 throws XmlParseException {

					if ( !element.getNodeName().equalsIgnoreCase("Option") )
						throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Option" + "]" );

					setValue(parseStringValue(element));

				}

			}

		}

	}

	/**
	 * Legacy settings are kept apart from the other sections. toXml writes only the manager list,
	 * and only while enabled.
	 */
	public class Legacy {

		private boolean m_enabled = false;

		/** legacy node name */
		private String m_nodeName;

		/** legacy cache name */
		private String m_cacheName;

		/** legacy cache password */
		private StringValue m_cachePassword;

		/** legacy cipher file */
		private StringValue m_cipherFile;

		/** legacy csi file */
		private StringValue m_csiFile;

		/** legacy security element, which holds the node's users */
		private org.w3c.dom.Element m_security;

		/** legacy managers */
		private List<String> m_managers;

		private Legacy() {
			m_managers = new LinkedList<String>();
		}

		public void setEnabled( boolean value ) {
			m_enabled = value;
		}

		public boolean isEnabled() {
			return m_enabled;
		}

		public void setNodeName( String value ) {
			m_nodeName = value;
		}

		public String getNodeName() {
			return m_nodeName;
		}

		public void setCacheName( String value ) {
			m_cacheName = value;
		}

		public String getCacheName() {
			return m_cacheName;
		}

		public void setCachePassword( StringValue value ) {
			m_cachePassword = value;
		}

		public StringValue getCachePassword() {
			return m_cachePassword;
		}

		public void setCipherFile( StringValue value ) {
			m_cipherFile = value;
		}

		public StringValue getCipherFile() {
			return m_cipherFile;
		}

		public void setCsiFile( StringValue value ) {
			m_csiFile = value;
		}

		public void setSecurity( org.w3c.dom.Element value ) {
			m_security = value;
		}

		public org.w3c.dom.Element getSecurity() {
			return m_security;
		}

		public StringValue getCSiFile() {
			return m_csiFile;
		}

		public void setManagers( List<String> value ) {
			// The list is cleared before copying, so a null argument fails in addAll after the old
			// managers are already gone.
			m_managers.clear();
			m_managers.addAll(value);
		}

		public List<String> getManagers() {
			return Collections.unmodifiableList(m_managers);
		}

		private void toXml( Element elementSecurity ) {

			// A disabled Legacy writes nothing, not even an empty element.
			if ( !isEnabled() )
				return;

			Document document = elementSecurity.getOwnerDocument();

			Element elementLegacy = document.createElement("Legacy");

			{
				// An empty manager list writes no Managers element, which reads back as an empty
				// list.
				if ( m_managers.size() > 0 ) {

					Element elementManagers = document.createElement("Managers");
					elementLegacy.appendChild(elementManagers);

					for ( String manager : m_managers ) {

						Element elementManager = document.createElement("Manager");
						elementManager.appendChild(document.createTextNode(manager));
						elementManagers.appendChild(elementManager);

					}

				}
			}

			elementSecurity.appendChild(elementLegacy);

		}

		private void parse( Element element )
			 throws XmlParseException {

			if ( !element.getNodeName().equalsIgnoreCase("Legacy") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Legacy" + "]" );

			// The mere presence of a Legacy element enables it. No attribute is consulted.
			setEnabled(true);

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				if ( child.getTagName().equalsIgnoreCase("Managers") )
					parseManagers(child);

			}

		}

		private void parseManagers( Element element )
			throws XmlParseException {

			if ( !element.getNodeName().equalsIgnoreCase("Managers") )
				throw new XmlParseException( "Incorrect element name [" + element.getNodeName() + "] - expected [" + "Managers" + "]" );

			Element child = null;
			NodeList children = element.getChildNodes();

			for ( int ii = 0; ii < children.getLength(); ++ii ) {

				if ( children.item(ii).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE )
					continue;

				child = (Element)children.item(ii);

				if ( child.getTagName().equalsIgnoreCase("Manager")) {
					String manager = parseValue(child);
					// Managers are appended without clearing first. Repeated Managers elements
					// therefore add up, duplicates included.
					m_managers.add(manager);
				}

			}

		}

	}

	/**
	 * Supported cache persistence types
	 */

	public enum PersistenceType {
		/**
		 * These names, lowercased by toString, are the only accepted Persistence type attribute
		 * values.
		 */
		CONFIG,
		DIRECTORY,
		JDBC;

		/**
		 * The lowercase form is both written by Persistence.toXml and expected by
		 * Persistence.parse. Changing it would make previously written files unreadable.
		 */
		public String toString() {
			return name().toLowerCase();
		}
	}

}
