package com.sybase.esp.sdk;

import com.sybase.esp.cluster.policy.RolePermission;
import com.sybase.esp.cluster.policy.UserPermission;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.InternalErrorException;
import com.sybase.esp.sdk.exception.ServerErrorException;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.security.auth.login.LoginException;

/**
 * Object returned by ServerFactory. Depending on isVirtual(), each operation either uses a
 * persistent connection or opens its own short-lived one.
 */
public interface Server extends DispatchableEntity<ServerEvent.Type, ServerEvent>
{
	/**
	 * <p>Returns the server's original connection URI, as specified when an instance was obtained via {@link ServerFactory#connectServer(Uri, boolean)}.</p>
	 *  
	 * <p>For a virtual server ({@link #isVirtual()} returns <code>true</code>), each method of the {@link Server} object
	 * internally uses this URI to open a new connection to perform the requested operation.</p>
	 * 
	 * <p>If the interface implementing this method is not obtained via {@link ServerFactory}, this method may return <code>null</code>.</p> 
	 *  
	 * @return the server's original connection URI, or <code>null</code> if not obtained via {@link ServerFactory}.
	 */
	Uri getConnectionUri();
    /**
     * <p>Indicates if the server object represents a Virtual server.</p>
     * 
     * <p>A typical server object returned via {@link ServerFactory#connectServer(Uri, boolean)} represents a persistent connection to a node, cluster node
     * or cluster self-organizing agent.</p>
     * 
     * <p>Operations on that server object are executed upon that persistent connection.  Such session remains open until a call to 
     * either {@link #close()} or {@link #disconnect()} is made.</p> 
     * 
     * <p>Notwithstanding the connection type (unsecured or secured), all operations are done over TCP and depend on this connection's persistence.
     * The connection will be closed if the server dies or if the connection loses link communications.  If a new SDK command is then issued, a new
     * invocation for {@link #connect()} will be needed.</p>
     * 
     * <p>For a virtual server instance, any {@link Server} interface method will open its own TCP connection, use
     * it once to perform the requested operation and close the connection.</p>
     * 
     * <p>Any methods of the {@link Server} object may be called directly without having to first invoke {@link #connect()}
     * and may be called after a call to {@link #disconnect()} or {@link #close()}.</p>
     * 
     * @return true if this is a virtual server
     */
	boolean isVirtual();
	
	/**
	 * <p>Attempt to establish a connection to a node, cluster node or cluster's Self-Organizer Agent
	 * represented by this {@link Server} object.</p>
	 * 
	 * An exception will be thrown if this operation fails.
	 * @throws IOException
	 * @throws LoginException the credentials supplied when {@link ServerFactory#connectServer(Uri, boolean)}
	 * was invoked is not valid.  
	 */
	void connect() throws IOException, LoginException;
	
	/**
	 * <p>Closes the TCP connection to a cluster's node or 
	 * Self-Organizer Agent.</p>
	 * 
	 * <p>Note that this operation will not invalidate this instance but will merely close the TCP connection.
	 * Any subsequent method invocations of the {@link Server} object will automatically invoke a subsequent call to {@link #connect()}.</p>
	 * 
	 * <p>This type of {@link Server} interface object will generate 
	 * one type of event: {@link ServerEvent.Type#DISCONNECTED}, upon a successful disconnection.</p>
	 *  
	 * @throws IOException
	 */
	void disconnect() throws IOException;
	
	/**
	 * <p> Closes the TCP connection to a node, a cluster's node or 
	 * Self-Organizer Agent and invalidates this {@link Server} object.</p>
	 * 
	 * Any subsequent method invocations of the {@link Server} object will
	 * throw a {@link IllegalStatusException}.
	 *  
	 * <p>The object will generate one event type: {@link ServerEvent.Type#DISCONNECTED}
	 * signaled before the object is invalidated.</p>
	 * @throws IOException
	 */
	void close() throws IOException;
	
	/**
	 * <p>Indicates if the object is closed.</p>
	 * 
	 * <p>Once an object is closed, using it will throw an {@link IllegalStatusException}.</p>
	 * 
	 * @return true if closed
	 */
	boolean isClosed();	
	/**
	 * Gets a Project from this Cluster/Server.
	 * @param workspace (don't put MAIN, since this is implicit)
	 * @param projectName
	 * @return
	 * @throws EntityNotFoundException
	 * @throws IOException
	 * @throws ServerErrorException
	 */
	Project getProject(String workspace, String projectName) throws EntityNotFoundException, IOException, ServerErrorException;
    /**
     * Gets a Project from this Cluster with options. 
     * @param workspace (don't put MAIN, since this is implicit)
     * @param projectName
     * @param options 
     * @return
     * @throws EntityNotFoundException
     * @throws IOException
     * @throws ServerErrorException
     */
    Project getProject(String workspace, String projectName, ProjectOptions options) throws EntityNotFoundException, IOException, ServerErrorException;
	/**
	 * <p>Gets the connection options used by this SDK object.</p>
	 * <p>The options may be modified and re-applied for future operations.</p> 
	 * @return
	 */
	ServerOptions getOptions();
	
	/**
	 * <p>Gets the URL for the server being managed.</p>
	 * 
	 * <p>Note that for a Cluster, this will return the active node to full duplex connections.
	 * A cluster will otherwise return the SOA's URL.</p>
	 * @return
	 */
	URL getConnectedURL();
	/**
	 * Gets the controller for this server.
	 * @return
	 */
	
	ServerController getServerController();
	
	/**
	 * Gets all managers from this cluster/server.
	 * @return
	 * @throws IOException
	 * @throws ServerErrorException
	 */
	Manager[] getManagers() throws IOException, ServerErrorException;
	
	/**
	 * Gets all controllers from this node.
	 * @return
	 * @throws IOException
	 * @throws ServerErrorException
	 */
	Controller[] getControllers() throws IOException, ServerErrorException;
	/**
	 * Retrieves the top-level workspace list.
	 * @return
	 * @throws IOException
	 * @throws ServerErrorException
	 */
	String[] getWorkspaces() throws IOException, ServerErrorException;
	
	/**
	 * <p>Gets the registered applications for this node.</p>
	 * @return an array of registered application interfaces or an empty array.
	 * @throws IOException
	 * @throws ServerErrorException
	 */
	Application[] getRegisteredApplications() throws IOException, ServerErrorException;
	/**
	 * <p>Retrieves a list of currently deployed and stable data services.</p>
	 * 
	 * <p>If no filtering attributes are provided, all stable data sources are returned.</p>
	 * <p>If specific attributes are provided in the filtering object, only data sources matching all attributes are returned.</p>
	 * <p>The filter object is compared to all published data source attributes, using a case-insensitive equality operator.</p>
	 * 
	 * <p>Only one data service object represent a data service with a given name.</p>
	 * <p>When any Node or Controller of a cluster publishes or withdraws a data service, the cluster agent updates its internal table of alive data services.</p>
	 *
	 * @param filter
	 * @see DataServiceFilter
	 * @return an array of DataService objects
	 * @throws IOException
	 * @throws ServerErrorException
	 */
	DataService[] getDataServices(DataServiceFilter filter) throws IOException, ServerErrorException;
	
    UserPermission[] getPermissionsForUser(String username) throws IOException, ServerErrorException, LoginException;
    RolePermission[] getPermissionsForRole(String role) throws IOException, ServerErrorException, LoginException;
    
    
    String[] getRoles() throws IOException, ServerErrorException, LoginException;
    String[] getRoles(String workspace) throws IOException, ServerErrorException, LoginException;
    String[] getUsers() throws IOException, ServerErrorException, LoginException;
	
	public class Policy
	{
		
	}
	
	
    public interface Application
    {
        /**
         * <p>Application types</p>
         * <code>ESP_PROJECT</code>: a standard ESP project or server</br>
         * <code>ESP_ADAPTER</code>: a Toolkit adapter
         */
        public enum Type
        {
            ESP_PROJECT("project"),
            ESP_SINGLE_PROJECT("esp_standalone_project"),
            ESP_HA_PROJECT("ha_project"),
            ESP_ADAPTER("toolkit_adapter"),
            UNKNOWN("unknown");
                    
            String m_string;
            Type(String v)
            {
                m_string = v;
            }
            
            /**
             * Gets the string value of this enum.
             * @return the native string
             */
            public String string()
            {
                return m_string;
            }
            
            /**
             * Parses a native string value and returns the corresponding type enum
             * @param v the native string value returned by ESP to parse
             * @return the enum type
             */
            public static Type parseString(String v)
            {
            	// The "project" and "esp_server" strings both map to ESP_PROJECT. The string for
            	// ESP_SINGLE_PROJECT is never matched here, so it parses as UNKNOWN. A null
            	// argument throws NullPointerException.
            	if ("project".compareTo(v) == 0 || "esp_server".compareTo(v) == 0)
            		return ESP_PROJECT;
            	else if ("ha_project".compareTo(v) == 0)
            		return ESP_HA_PROJECT;
                else if ("toolkit_adapter".compareTo(v) == 0)
                    return ESP_ADAPTER;
                else
                    return UNKNOWN;
                    
            }
        }
        
        public interface Instance
        {
            String getName();
            String getControllerName();
            Affinity[] getAffinities();
            Status getCurrentStatus();
            Status getRequestedStatus();
            boolean isFailoverEnabled();
            int getFailoverInterval(); 
            int getFailuresPerInterval();
            
            @Deprecated
            boolean isSslEnabled();
            
        }
        
        public interface Affinity
        {
            AffinityType getType();
            AffinityCharge getCharge();
            AffinityStrength getStrength();
            String getSubject();
        }
        
        /**
         * Returns the workspace name for this Application
         * @return A String containing the workspace name
         */
        String getWorkspace();
        
        /**
         * Returns the name of this application.
         * @return A String containing the name of this application
         */
        String getName();
        
        /**
         * Returns the type of this application.
         * @deprecated use {@link #getTypeName()} instead.
         * @return The type of this application 
         */
        @Deprecated
        Type getType();
        
        /**
         * Returns the type name of this application.
         * 
         * @return A String containing the type name of this application
         */
        String getTypeName();
        
        /**
         * Returns the number of instances this application contains.
         * 
         * @return An int containing the number of instances
         */
        int getInstanceCount();
        
        Application.Instance[] getInstances();
        boolean isSameState(Application other);
        
    }
    
    interface Manager
    {
        URL getUrl();
        String getDisplayName();
    }

    interface Controller
    {
        String getDisplayName(); 
        String getName();
    }
    
    class Filter
    {
    	public static String KEY_ACTION_RESOURCE_ACTION = "RESOURCE_ACTION";
    	public static String ACTION_RESOURCE_TYPE = "RESOURCE_TYPE";
    	
    	/**
    	 * Keys are free-form. The constants above are the keys that are predefined. A later set
    	 * with the same key replaces the earlier value.
    	 */
    	private HashMap<String, Object> _map = new HashMap<String, Object>();
    	
    	public void setProperty(String key, Object value)
    	{
    		this._map.put(key, value);
    	}
    	
    	public Object getProperty(String key)
    	{
    		return this._map.get(key);
    	}
    }

    public final class DataServiceFilter
    {
    	private String m_workspace;
    	private String m_name;
    	private SortedMap<String,Attribute> m_attributes;
    	/**
    	 * Defaults: protected values are masked, and full details are returned rather than a list
    	 * of names only.
    	 */
    	private boolean m_maskProtected = true;
    	private boolean m_listOnly = false;
    	public DataServiceFilter() { }
    	public DataServiceFilter(String workspace, String name)
    	{
    		this.setWorkspace(workspace);
    		this.setName(name);
    	}
    	public DataServiceFilter(String workspace, String name,Attribute attribute)
    	{
    		this.setWorkspace(workspace);
    		this.setName(name);
    		this.addAttribute(attribute);
    	}
    	public DataServiceFilter(Attribute attribute)
    	{
    		this.addAttribute(attribute);
    	}
    	
    	public DataServiceFilter setMaskProtected(boolean maskProtected) { m_maskProtected = maskProtected; return this; }
    	public boolean getMaskProtected() { return m_maskProtected; }
    	public DataServiceFilter setListOnly(boolean listOnly) { m_listOnly = listOnly; return this; }
    	public boolean getListOnly() { return m_listOnly; }
    	public DataServiceFilter setWorkspace(String workspace) { m_workspace = workspace; return this; }
    	public String getWorkspace() { return m_workspace; }
    	public DataServiceFilter setName(String name) { m_name = name; return this; }
    	public String getName() { return m_name; }
    	public void addAttribute(Attribute attribute)
    	{
    		if (attribute == null) {
    			return;
    		}
    		if (m_attributes == null) {
    			m_attributes = new TreeMap<String,Attribute>();
    		}
    		// Attributes are keyed by their exact name with no normalising. A second attribute
    		// with the same name replaces the first, whether it is AND or OR.
    		m_attributes.put(attribute.getName(),attribute);
    	}
    	public Attribute getAttribute(String name)
    	{
    		if (m_attributes != null) {
    			return m_attributes.get(name);
    		}
    		return null;
    	}
    	public Attribute removeAttribute(String name)
    	{
    		if (m_attributes != null) {
    			return m_attributes.remove(name);
    		}
    		return null;
    	}
    	/**
    	 * Returns a live view and creates the map if there is none. Removing a key here removes
    	 * the attribute from the filter.
    	 */
    	public Set<String> attributeKeySet()
    	{
    		if (m_attributes == null) {
    			m_attributes = new TreeMap<String,Attribute>();
    		}
    		return m_attributes.keySet();
    	}
    	
    	public enum AttributeType { AND, OR }
    	
    	public final class OrAttribute extends Attribute
    	{
    		public OrAttribute(String name, String value)
    		{
    			super(AttributeType.OR,name,value);
    		}
    	}
    	
    	public final class AndAttribute extends Attribute
    	{
    		public AndAttribute(String name, String value)
    		{
    			super(AttributeType.AND,name,value);
    		}
    	}
    	
    	public class Attribute
    	{
    		private String m_name;
    		private String m_value;
    		private AttributeType m_type;
    		/**
    		 * The constructor is private, so attributes are created only through OrAttribute or
    		 * AndAttribute. Each is bound to the enclosing filter instance.
    		 */
    		private Attribute(AttributeType type, String name, String value)
    		{
    			this.m_type = type;
    			this.m_name = name;
    			this.m_value = value;
    		}
    		protected DataServiceFilter getParent() { return DataServiceFilter.this; }
    		public String getName() { return m_name; }
    		public String getValue() { return m_value; }
    		public AttributeType getType() { return m_type; }
    	}
    }
    
    /**
     * Attribute and property names are case-insensitive keys kept in sorted maps. The maps are
     * created on first use, so a new service has none.
     */
    abstract class DataService
    {
    	private String m_workspace;
    	private String m_name;
    	private Version m_version;
    	private SortedMap<AttributeName,Attribute> m_attributes;
    	private SortedMap<PropertyName,Property> m_properties;
    	
    	public DataService(String name)
    	{
    		m_name = name;
    	}
    	public DataService(String workspace, String name)
    	{
    		m_workspace = workspace;
    		m_name = name;
    	}
    	protected final DataService getParent()
    	{
    		return this;
    	}
    	public String getWorkspace() { return m_workspace; }
    	public String getName() { return m_name; }
    	public Version getVersion() { return m_version; }
    	protected void setVersion(Version version) { m_version = version; }
    	
    	public void addAttribute(Attribute attribute)
    	{
    		if (attribute == null) {
    			return;
    		}
    		if (m_attributes == null) {
    			m_attributes = new TreeMap<AttributeName,Attribute>();
    		}
    		// A null value does not stop the attribute from being stored. The removal is followed
    		// by a put under the same key, so the entry is replaced either way.
    		if (attribute.getValue() == null) {
    			m_attributes.remove(attribute.getName());
    		}
    		m_attributes.put(attribute.getName(),attribute);
    	}
    	public Attribute getAttribute(AttributeName attributeName)
    	{
    		if (m_attributes != null) {
    			return m_attributes.get(attributeName);
    		}
    		return null;
    	}
    	public Attribute getAttribute(String attributeName)
    	{
    		if (attributeName == null) {
    			return null;
    		}
    		return getAttribute(new AttributeName(attributeName));
    	}
    	public Attribute removeAttribute(AttributeName attributeName)
    	{
    		if (m_attributes != null) {
    			return m_attributes.remove(attributeName);
    		}
    		return null;
    	}
    	public Attribute removeAttribute(String attributeName)
    	{
    		if (attributeName == null) {
    			return null;
    		}
    		return removeAttribute(new AttributeName(attributeName));
    	}
    	/**
    	 * Returns a live view backed by the map, and creates the map if there is none. Removing a
    	 * key from this set removes the attribute.
    	 */
    	public Set<AttributeName> attributeKeySet()
    	{
    		if (m_attributes == null) {
    			m_attributes = new TreeMap<AttributeName,Attribute>();
    		}
    		return m_attributes.keySet();
    	}

    	public void addProperty(Property property)
    	{
    		if (property == null) {
    			return;
    		}
    		// A property built from another DataService instance is rejected. Only a clone is
    		// stored, so later changes to the caller's object do not reach this service.
    		if (property.getParent() != this) {
    			throw new IllegalArgumentException("Illegal parentage");
    		}
    		if (m_properties == null) {
    			m_properties = new TreeMap<PropertyName,Property>();
    		}
    		// If cloning fails, the stack trace is printed and the property is not added. No
    		// exception reaches the caller.
    		try {
				m_properties.put(property.getName(),property.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
    	}
    	/**
    	 * Returns a clone, so changes made to the result are not seen here until it is passed back
    	 * through addProperty().
    	 */
    	public Property getProperty(PropertyName propertyName)
    	{
    		if (m_properties != null) {
				try {
					Property property = m_properties.get(propertyName);
					if (property != null) {
						return property.clone();
					}
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
					return null;
				}
    		}
    		return null;
    	}
    	public Property getProperty(String propertyName)
    	{
    		if (propertyName == null) {
    			return null;
    		}
    		return getProperty(new PropertyName(propertyName));
    	}
    	/**
    	 * Unlike getProperty(), this returns the stored instance itself, not a clone.
    	 */
    	public Property removeProperty(PropertyName propertyName)
    	{
    		if (m_properties != null) {
    			return m_properties.remove(propertyName);
    		}
    		return null;
    	}
    	public Property removeProperty(String propertyName)
    	{
    		if (propertyName == null) {
    			return null;
    		}
    		return removeProperty(new PropertyName(propertyName));
    	}
    	/**
    	 * Returns a live view, as attributeKeySet() does. Removing a key removes the property.
    	 */
    	public Set<PropertyName> propertyKeySet()
    	{
    		if (m_properties == null) {
    			m_properties = new TreeMap<PropertyName,Property>();
    		}
    		return m_properties.keySet();
    	}
    	
    	public enum OsType
    	{
    		UNIX("unix"),
    		WINDOWS("windows"),
    		WINNT("winnt");
    		String m_type;
    		OsType(String type) { m_type = type; }
    		@Override public String toString() { return m_type; }
    	}
    	public enum OsFamily
    	{
    		LINUX("linux"),
    		SUNOS("sunos"),
    		WINNT("winnt");
    		String m_family;
    		OsFamily(String family) { m_family = family; }
    		@Override public String toString() { return m_family; }
    	}
    	public enum OsName
    	{
    		LINUX_X86_64("linux-x86_64"),
    		SUNOS_X86_64("sunos-x86_64"),
    		SUNOS_SPARC_64("sunos-sparc_64"),
    		WINNT_X86_64("winnt-x86_64"),
    		WINNT_X86("winnt-x86");
    		String m_name;
    		OsName(String name) { m_name = name; }
    		@Override public String toString() { return m_name; }
    	}
    	public enum ValueType
    	{
    		NULL,
    		STRING,
    		LIST,
    		BINARY
    	}

    	public class Attribute
    	{
    		private final AttributeName m_name;
    		private final String m_value;
    		public Attribute(String name, String value)
    		{
    			m_name = new AttributeName(name);
    			// The value is lowercased when stored. A null value throws NullPointerException
    			// here, so the null check in addAttribute() cannot be reached through this
    			// constructor.
    			m_value = value.toLowerCase();
    		}
    		public Attribute(Attribute attribute)
    		{
    			// The copy constructor keeps the value as it is, null included. Only this path can
    			// yield an attribute with a null value.
    			m_name = new AttributeName(attribute.getName().getName());
    			m_value = attribute.getValue();
    		}
    		protected DataService getParent() { return DataService.this; }
    		public AttributeName getName() { return m_name; }
    		public String getValue() { return m_value; }
    	}
    	
    	/**
    	 * This class defines ordering through compareTo but does not override equals() or
    	 * hashCode(). Keys therefore match in TreeMap lookups but not in hash-based collections.
    	 */
    	public class AttributeName
        	  implements Comparable<AttributeName>
    	{
    		private final String m_name;
    		public AttributeName(String name)
    		{
    			// Names are trimmed and lowercased, so " Host " and "host" map to the same key. A
    			// name that is empty after trimming throws IllegalArgumentException, and a null
    			// name throws NullPointerException.
    			m_name = name.trim().toLowerCase();
    			if (m_name.isEmpty()) {
    				throw new IllegalArgumentException("Invalid name for attribute name");
    			}
    		}
    		public String getName() { return m_name; }
			@Override
			public int compareTo(AttributeName o) {
				if (o == null) {
					throw new NullPointerException();
				}
				return this.getName().compareTo(o.getName());
			}
    	}
    	
    	public class PropertyName
        	  implements Comparable<PropertyName>
    	{
    		private final String m_name;
    		public PropertyName(String name)
    		{
    			// Same rules as AttributeName: the name is trimmed and lowercased, must not be
    			// empty, and must not be null.
    			m_name = name.trim().toLowerCase();
    			if (m_name.isEmpty()) {
    				throw new IllegalArgumentException("Invalid name for property name");
    			}
    		}
    		public String getName() { return m_name; }
			@Override
			public int compareTo(PropertyName o) {
				if (o == null) {
					throw new NullPointerException();
				}
				return this.getName().compareTo(o.getName());
			}
    	}

    	public class Version
    	{
    		private String m_instance;
    		private int m_revision;
    		protected Version(Version version)
    		{
    			m_instance = version.m_instance;
    			m_revision = version.m_revision;
    		}
    		protected Version(String instance, int revision)
    		{
    			m_instance = instance;
    			m_revision = revision;
    		}
    		public String getInstance() { return m_instance; }
    		public int getRevision() { return m_revision; }
    	}

    	public class Property 
    	  implements Cloneable
    	{
    		private final PropertyName m_name;
    		private boolean m_protected = false;
    		private Map<ValueName,Value> m_values;
    		
    		@Override
			public Property clone() throws CloneNotSupportedException
    		{
    			// super.clone() is shallow. The value map is copied into a new TreeMap so the
    			// clone and the original can add and remove values independently. The Value
    			// objects themselves are still shared.
    			Property property = (Property) super.clone();
    			if (m_values != null) {
    				property.m_values = new TreeMap<ValueName,Value>(property.m_values);
    			}
				return property;
    		}

    		public Property(String name)
    		{
    			m_name = new PropertyName(name);
    		}
       		public PropertyName getName() { return m_name; }
    		protected DataService getParent() { return DataService.this; }
    		public boolean isProtected() { return m_protected; }
    		public void setProtected(boolean value) { this.m_protected = value; }
    		
    		private boolean hasValue(ValueName valueName)
    		{
    			if (m_values != null) {
    				return m_values.containsKey(valueName);
    			}
    			return false;
    		}
    	    /**
    	     * Returns a new set, so callers can change it without affecting the stored values.
    	     */
    	    private Set<ValueName> keySet(String type)
    	    {
    	    	Set<ValueName> keySet = new TreeSet<ValueName>();
    	    	if (m_values != null) {
    	    		for (ValueName valueName: m_values.keySet()) {
    	    			if (valueName.getPrefix().equals(type)) {
	   	    				keySet.add(valueName);
    	    			}
    	    		}
    	    	}
    	    	return keySet;
    	    }

			public void addValue(Value value)
    		{
    			if (value == null) {
    				return;
    			}
    			// Values are inner objects. One created from a different DataService instance is
    			// rejected, even if it has the same name.
    			if (value.getParent() != DataService.this) {
    				throw new IllegalArgumentException("Illegal parentage");
    			}
    			// Adding a value of type NULL removes any value under the same name instead of
    			// storing it. For example, adding DefaultValue((String) null) clears the default
    			// value.
    			if (value.getObject().getType() == ValueType.NULL) {
    				if (m_values != null) {
    					m_values.remove(value.getName());
    				}
    			} else {
    				if (m_values == null) {
    					m_values = new TreeMap<ValueName,Value>();
    				}
    				m_values.put(value.getName(),value);
    			}
    		}
        	public Value getValue(ValueName valueName)
        	{
        		if (m_values != null) {
        			return m_values.get(valueName);
        		}
        		return null;
        	}
        	public Value removeValue(ValueName valueName)
        	{
        		if (valueName == null) {
        			return null;
        		}
        		if (m_values == null) {
        			return null;
        		}
        		return m_values.remove(valueName);
        	}
        	/**
        	 * Returns a copy of the keys, unlike attributeKeySet() and propertyKeySet(), which
        	 * return live views of the maps.
        	 */
        	public Set<ValueName> valueKeySet()
        	{
        		Set<ValueName> keySet = new TreeSet<ValueName>();
        		if (m_values != null) {
        			keySet.addAll(m_values.keySet());
        		}
    	    	return keySet;
        	}
         	public Value getDefaultValue()
        	{
        		return getValue(new DefaultValueName());
        	}
        	public boolean hasDefaultValue()
        	{
        		return hasValue(new DefaultValueName());
        	}
         	public Value getOsNameValue(String osName)
        	{
 				return getValue(new OsNameValueName(osName));
        	}
        	public Set<ValueName> osNameKeySet()
        	{
        		return keySet("os-name");
        	}
         	public Value getOsFamilyValue(String osFamily)
        	{
 				return getValue(new OsFamilyValueName(osFamily));
        	}
        	public Set<ValueName> osFamilyKeySet()
        	{
        		return keySet("os-family");
        	}
         	public Value getOsTypeValue(String osType)
        	{
 				return getValue(new OsTypeValueName(osType));
        	}
        	public Set<ValueName> osTypeKeySet()
        	{
        		return keySet("os-type");
        	}
         	public Value getNodeValue(String node)
        	{
 				return getValue(new NodeValueName(node));
        	}
         	public Set<ValueName> nodeKeySet()
        	{
        		return keySet("node");
        	}
        	
            public class ValueName
         	  implements Comparable<ValueName>
        	{
         		private final String m_key;
         		private final String m_prefix;
   	    		private final String m_name;
    			/**
    			 * Unlike attribute and property names, the prefix and name here are trimmed but
    			 * not lowercased, so value names are case-sensitive.
    			 */
    			private ValueName(String prefix, String name)
    			{
    				m_prefix = prefix.trim();
    				if (m_prefix.isEmpty()) {
    					throw new IllegalArgumentException("Invalid prefix for value name");
    				}
    				m_name = name.trim();
    				if (m_name.isEmpty()) {
    					throw new IllegalArgumentException("Invalid name for value name");
    				}
    				// The sort key is "prefix:name", for example "os-name:linux-x86_64". Values
    				// with the same prefix therefore sort next to each other, and keySet(prefix)
    				// filters on that prefix.
    				m_key = m_prefix+":"+m_name;
    			}
    			protected String getKey() { return m_key; }
    			protected String getPrefix() { return m_prefix; }
    			public String getName() { return m_name; }
    			@Override
    			public int compareTo(ValueName o) {
    				if (o == null) {
    					throw new NullPointerException();
    				}
    				return this.getKey().compareTo(o.getKey());
    			}
        	}
        	public class DefaultValueName
        	  extends ValueName
        	{
        		public DefaultValueName() { super("default","default"); }
        	}
        	public class OsNameValueName
        	  extends ValueName
        	{
        		public OsNameValueName(String name) { super("os-name",name); }
        	}
        	public class OsFamilyValueName
        	  extends ValueName
        	{
        		public OsFamilyValueName(String family) { super("os-family",family); }
        	}
        	public class OsTypeValueName
        	  extends ValueName
        	{
        		public OsTypeValueName(String type) { super("os-type",type); }
        	}
        	public class NodeValueName
        	  extends ValueName
        	{
        		public NodeValueName(String node) { super("node",node); }
        	}
        	
        	public class Value
        	{
        		private final ValueName m_name;
        		private ValueObject m_value;
        		private Value(ValueName name)
        		{
        			m_name = name;
        			m_value = new ValueObject();
        		}
        		private Value(ValueName name, String value)
        		{
        			m_name = name;
        			m_value = new ValueObject(value);
        		}
        		private Value(ValueName name, List<String> list)
        		{
        			m_name = name;
        			m_value = new ValueObject(list);
        		}
        		private Value(ValueName name, byte[] bytes)
        		{
        			m_name = name;
        			m_value = new ValueObject(bytes);
        		}
        		private Value(ValueName name, ValueObject value)
        		{
        			m_name = name;
        			m_value = new ValueObject(value);
        		}
        		public ValueName getName() { return m_name; }
        		protected DataService getParent() { return DataService.this; }
        		public ValueObject getObject() { return m_value; }
        	}
        	public class DefaultValue
        	  extends Value
        	{
        		public DefaultValue(String value) { super(new DefaultValueName(),value); }
        		public DefaultValue(List<String> value) { super(new DefaultValueName(),value); }
        		public DefaultValue(byte[] value) { super(new DefaultValueName(),value); }
        		public DefaultValue(ValueObject value) { super(new DefaultValueName(),value); }
        		@Override
        		public DefaultValueName getName() {
        			return (DefaultValueName)super.getName();
        		};
        	}
        	public class OsNameValue
        	  extends Value
        	{
        		public OsNameValue(String name, String value) { super(new OsNameValueName(name),value); }
        		public OsNameValue(String name, List<String> value) { super(new OsNameValueName(name),value); }
        		public OsNameValue(String name, byte[] value) { super(new OsNameValueName(name),value); }
        		public OsNameValue(String name, ValueObject value) { super(new OsNameValueName(name),value); }
        		@Override
        		public OsNameValueName getName() {
        			return (OsNameValueName)super.getName();
        		};
        	}
        	public class OsFamilyValue
        	  extends Value
        	{
        		public OsFamilyValue(String family, String value) { super(new OsFamilyValueName(family),value); }
        		public OsFamilyValue(String family, List<String> value) { super(new OsFamilyValueName(family),value); }
        		public OsFamilyValue(String family, byte[] value) { super(new OsFamilyValueName(family),value); }
        		public OsFamilyValue(String family, ValueObject value) { super(new OsFamilyValueName(family),value); }
        		@Override
        		public OsFamilyValueName getName() {
        			return (OsFamilyValueName)super.getName();
        		};
        	}
        	public class OsTypeValue
        	  extends Value
        	{
        		public OsTypeValue(String type, String value) { super(new OsTypeValueName(type),value); }
        		public OsTypeValue(String type, List<String> value) { super(new OsTypeValueName(type),value); }
        		public OsTypeValue(String type, byte[] value) { super(new OsTypeValueName(type),value); }
        		public OsTypeValue(String type, ValueObject value) { super(new OsTypeValueName(type),value); }
        		@Override
        		public OsTypeValueName getName() {
        			return (OsTypeValueName)super.getName();
        		};
        	}
        	public class NodeValue
        	  extends Value
        	{
        		public NodeValue(String node, String value) { super(new NodeValueName(node),value); }
        		public NodeValue(String node, List<String> value) { super(new NodeValueName(node),value); }
        		public NodeValue(String node, byte[] value) { super(new NodeValueName(node),value); }
        		public NodeValue(String node, ValueObject value) { super(new NodeValueName(node),value); }
        		@Override
        		public NodeValueName getName() {
        			return (NodeValueName)super.getName();
        		};
        	}
        	public class ValueObject
        	{
        		private final Object m_value;
        		private final ValueType m_type;
        		private final boolean m_isEncrypted;
        		public ValueObject()
        		{
        			m_isEncrypted = false;
        			m_value = null;
        			m_type = ValueType.NULL;
        		}
        		public ValueObject(String value) { this(value,false); }
            		public ValueObject(List<String> value) { this(value,false); }
            		public ValueObject(byte[] value) { this(value,false); }
        		/**
        		 * Copy constructor. It shares the stored value object, which stays read-only
        		 * because lists are unmodifiable and binary contents are copied whenever they are
        		 * read. A null source gives a NULL value.
        		 */
        		public ValueObject(ValueObject value)
        		{
        			if (value == null) {
        				m_isEncrypted = false;
            				m_value = null;
        				m_type = ValueType.NULL;
        				return;
            			}
        			m_isEncrypted = value.m_isEncrypted;
            		m_value = value.m_value;
        			m_type = value.m_type;
        		}
        		/**
        		 * A null string gives a NULL value and drops the encryption flag, so a NULL value
        		 * never reports itself as encrypted.
        		 */
        		public ValueObject(String value, boolean isEncrypted)
        		{
        			if (value == null) {
            			m_isEncrypted = false;
            			m_value = null;
            			m_type = ValueType.NULL;
            			return;
            		}
        			m_isEncrypted = isEncrypted;
            		m_value = value;
        			m_type = ValueType.STRING;
        		}
        		public ValueObject(List<String> value, boolean isEncrypted)
        		{
        			if (value == null) {
                			m_isEncrypted = false;
                			m_value = null;
                			m_type = ValueType.NULL;
                			return;
                		}
        			m_isEncrypted = isEncrypted;
        			// Copying into a new list and wrapping it unmodifiable means later changes to
        			// the caller's list are not seen here, and callers of getValue() cannot change
        			// the stored list.
        			m_value = Collections.unmodifiableList(
       					new LinkedList<String>(value)
       				);
        			m_type = ValueType.LIST;
        		}
        		public ValueObject(byte[] value, boolean isEncrypted)
        		{
        			if (value == null) {
                			m_isEncrypted = false;
                			m_value = null;
                			m_type = ValueType.NULL;
                			return;
                		}
        			m_isEncrypted = isEncrypted;
            		// The byte array is copied on the way in, so later writes to the caller's
            		// array do not change this value.
            		m_value = Arrays.copyOf(value,value.length);
        			m_type = ValueType.BINARY;
        		}
        		public Object getValue()
        		{
        			// Binary values are copied again on the way out; strings and unmodifiable
        			// lists are returned as they are. Callers that change the returned bytes do
        			// not change this object.
        			if (m_type == ValueType.BINARY) {
        				byte[] bytes = (byte[])m_value;
        				return (Object)Arrays.copyOf(bytes,bytes.length);
        			}
        			return m_value;
        		}
        		public ValueType getType() { return m_type; }
        		public boolean isEncrypted() { return m_isEncrypted; }
        	}
    	}
    }
    
    /**
     * Each constant holds the native status string returned by status().
     */
    enum Status
    {
        STARTING("starting"),
        STARTED("started"),
        RUNNING("started-running"),
        STOPPING("stopping"),
        STOPPED("stopped"),
        FAILED("failed"),
        START_FAILED("start-failed"),
        UNDEFINED("?");
        
        public final String m_string;
        Status(String v)
        {
            m_string = v;
        }
        
        public String status()
        {
            return m_string;
        }
        
        /**
         * The strings matched for FAILED and START_FAILED ("stopped-failed" and
         * "stopped-failed-start") differ from the strings those constants hold ("failed" and
         * "start-failed"). A round trip through status() therefore returns UNDEFINED for those
         * two. A null argument throws NullPointerException.
         */
        public static Status parseString(String v)
        {
            if (v.compareTo("starting") == 0)
                return STARTING;
            else if (v.compareTo("started") == 0)
                return STARTED;
            else if (v.compareTo("stopping") == 0)
                return STOPPING;
            else if (v.compareTo("stopped") == 0)
                return STOPPED;
            else if (v.compareTo("started-running") == 0)
                return RUNNING;
            else if (v.compareTo("stopped-failed") == 0)
                return FAILED;
            else if (v.compareTo("stopped-failed-start") == 0)
                return START_FAILED;
            else
                return UNDEFINED;
        }
    }
    
    enum AffinityStrength
    {
        NONE("none"),
        WEAK("weak"),
        STRONG("strong");
        
        String m_str;
        AffinityStrength(String v)
        {
            m_str = v;
        }
        
        public String string()
        {
            return m_str;
        }
        
        /**
         * Unknown strings throw InternalErrorException rather than returning a default, and a null
         * argument throws NullPointerException.
         */
        public static AffinityStrength parseString(String v)
        {
            if ("none".compareTo(v) == 0)
                return NONE;
            else if ("weak".compareTo(v) == 0)
                return WEAK;
            else if ("strong".compareTo(v) == 0)
                return STRONG;
            throw new InternalErrorException("unexpected affinity strength:" + v);
        }
    }
    
    enum AffinityCharge
    {
        POSITIVE("positive"),
        NEGATIVE("negative");
        
        String m_str;
        AffinityCharge(String v)
        {
            m_str = v;
        }
        
        public String string()
        {
            return m_str;
        }
        
        /**
         * equals() is used here, so a null argument falls through to InternalErrorException.
         */
        public static AffinityCharge parseString(String v)
        {
            if ("positive".equals(v))
                return POSITIVE;
            else if ("negative".equals(v))
                return NEGATIVE;
            throw new InternalErrorException("Unexpected affinity charge:" + v);
        }
    }
    
    enum AffinityType
    {
        CONTROLLER("controller"),
        INSTANCE("instance");
        
        String m_str;
        AffinityType(String v)
        {
            m_str = v;
        }
        
        public String string()
        {
            return m_str;
        }
        
        /**
         * A null or unrecognised string throws InternalErrorException.
         */
        public static AffinityType parseString(String v)
        {
            if ("controller".equals(v))
                return CONTROLLER;
            else if ("instance".equals(v))
                return INSTANCE;
            throw new InternalErrorException("Unexpected affinity type:" + v);
        }
    }
        
}
