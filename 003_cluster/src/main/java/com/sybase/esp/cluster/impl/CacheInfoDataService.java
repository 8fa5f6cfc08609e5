package com.sybase.esp.cluster.impl;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.nio.DataSerializable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 
 * This is an encapsulation of the data service object, and as such, will 
 * be stored in the cache as well as passed between cluster members.
 * 
 * A data service has a name, an optional workspace, a set of attributes 
 * and a set of prioritized properties.
 * 
 * The qualified name combines the workspace and the name.
 *
 */

public class CacheInfoDataService implements DataSerializable, HazelcastInstanceAware
{
	@SuppressWarnings("unused")
	private static Logger LOGGER = Logger.getLogger(CacheInfoDataService.class);

	/*
	 * Version ID changes when the structure of the object changes as a 
	 * result of a new attribute being added, or an old attribute being 
	 * removed.
	 */
	private static final long serialVersionUID_1 = 1L;

	private HazelcastInstance m_hzInstance;

	/** 
	 * Property container object.  A property has a set of values, or 
	 * possible value bindings based on specific scope considerations.
	 * 
	 * Each value is keyed by its scope, so that multiple declarations of 
	 * different scopes can exist under the same property.
	 *
	 */
	public class Property
	{
		/**
		 * This object has versioning information, it is crucial that if any changes
		 * are made to its serializable properties that the serial version UID be 
		 * modified.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * This is a container for the property values inside of the property.
		 * The key will reflect the scoping in its property name.
		 */
		private Map<String,Value> m_values;

		/**
		 * Are the contents of this property encrypted?
		 */
		private boolean m_protected = false;

		/**
		 * If the contents of the property are encrypted, they are stored in the 
		 * data member.
		 */
		private byte[] m_encryptedData = null;
		
		/**
		 * Whether encrypted data is held for this property.
		 */
		private boolean m_encrypted = false;
		
		/**
		 * Whether the encrypted data has already been decrypted into the values.
		 */
		private boolean m_decrypted = false;
		
		
		/**
		 * Has the contents of this property changed since encryption?
		 * True by default.
		 */
		private boolean m_dirty = true;
		

		/**
		 * Reads the protected flag, then the contents.
		 * 
		 * If the contents are encrypted, the data is stored raw and is only 
		 * decrypted when needed.
		 * 
		 * If the contents are unencrypted, the values are read immediately.
		 */
		public void readData(DataInput input) throws IOException 
		{
			// The flag is read ahead of the contents so the overload below knows whether an
			// encrypted blob or plain values follow; writeData emits them in the same order.
			m_protected = input.readBoolean();
			readData(input,m_protected);
		}

		/**
		 * When encrypted is true the stream holds an int length and that many bytes, otherwise a
		 * long version, an int count and that many key/value pairs.
		 */
		public void readData(DataInput input, boolean encrypted) throws IOException
		{
			if ( encrypted )
			{
				// Just get bytes to be stored, they should NOT be decrypted until
				// there is a positive match to be had.
				int size = input.readInt();
				// A negative length makes this allocation throw, so a corrupt stream fails here
				// rather than later.
				m_encryptedData = new byte[size];
				input.readFully(m_encryptedData);
				m_encrypted = true;
				m_decrypted = false;
				// The freshly read blob matches the values it encodes, so it is not dirty and can
				// be written back out without re-encrypting.
				m_dirty = false;
			}
			else 
			{
				long serialVersionUID = input.readLong();
				// A version other than 1 is skipped silently and leaves the existing values
				// unchanged, but the rest of the stream is then left unconsumed for the caller.
				if ( serialVersionUID == 1L )
				{
					// The map is cleared rather than replaced so a decrypt into an existing
					// property discards any stale entries.
					if ( m_values == null )
					{
						m_values = new TreeMap<String,Value>();
					}
					else
					{
						m_values.clear();
					}
					int size = input.readInt();
					for ( int index=0;index<size;index++ )
					{
						String key = Utils.readUTF(input);
						Value v = new Value();
						v.readData(input);
						m_values.put(key,v);
					}
				}
			}
		}
		
		/**
		 * Writes the protected flag, then the contents, encrypted if the 
		 * property is protected.
		 */
		public void writeData(DataOutput output) throws IOException 
		{
			output.writeBoolean(m_protected);
			writeData(output,m_protected);
		}
		
		public void writeData(DataOutput output, boolean encrypted) throws IOException 
		{
			if ( encrypted )
			{
				// Re-encryption happens only when values changed since the last encryption or no
				// blob exists yet; otherwise the cached blob is sent as it is.
				if ( m_dirty || ( !m_encrypted ) )
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);

					// Serialize, then encrypt.
					writeData(dos,false);
					byte[] content = baos.toByteArray();
					
					// Obtain your encryption service
					CacheService svc = CacheService.getService(m_hzInstance);

					// Encrypt the content
					m_encryptedData = svc.encrypt(content);
					m_encrypted = true;
					m_dirty = false;
				}
				
				// Binary form to be passed over the wire
				output.writeInt(m_encryptedData.length);
				output.write(m_encryptedData);
			}
			
			else
			{
				// This writes the inner class's serialVersionUID, which must stay 1 to match the
				// check in readData.
				output.writeLong(serialVersionUID);
				if ( ( m_values != null ) )
				{
					output.writeInt(m_values.size());
					Iterator<Map.Entry<String,Value>> iter = m_values.entrySet().iterator();
					while ( iter.hasNext() )
					{
						Map.Entry<String,Value> entry = iter.next();
						Utils.writeUTF(output,entry.getKey());
						entry.getValue().writeData(output);
					}
				}
				else
				{
					// Null case
					output.writeInt(0);
				}
			}

		}
		
		/**
		 * If the property holds encrypted data that has not yet been decrypted, 
		 * decrypts it and reads the values from it.
		 */
		private void decrypt() throws IOException
		{
			// If we've already done this, there is no need to do it again
			if ( m_decrypted ) 
			{
				return;
			}
			
			// If we are not in an encrypted state, there is nothing to decrypt.
			if ( ! m_encrypted )
			{
				return;
			}
			
			// Obtain your encryption service
			CacheService svc = CacheService.getService(m_hzInstance);
			
			// Run the decryption to get your content
			byte[] content = svc.decrypt(m_encryptedData);
			
			// Convert the content into a readable form
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);

			// Read the data
			readData(dis,false);
			
			// This is set only after readData succeeds, so an exception from decrypt or read
			// leaves the property retryable.
			m_decrypted = true;
			
		}

		/**
		 * Decrypts the contents if needed, returns false if that failed.
		 */
		private boolean decrypt2()
		{
			try 
			{
				decrypt();
				return true;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			return false;
		}
		
		public void setProtected(boolean protect)
		{
			m_protected = protect;
		}
		
		public boolean isProtected()
		{
			return m_protected;
		}
		
		/**
		 * This is a simple helper method to set a value.  The property value  
		 * is going to be managing a prioritized set of values.  Part of the 
		 * key itself will be related to scope context.
		 * 
		 * Each scope context has a priority that is ordered explicitly.
		 * 
		 * NODE > OS_NAME > OS_FAMILY > OS_TYPE > DEFAULT
		 * 
		 * The key has leading and trailing white-space trimmed off and is 
		 * lower-cased.  Setting a null value removes the key.
		 * 
		 * @param key
		 * @param v
		 */
		private void setValue( String key, Value v )
		{
			// Keys are normalized here, so "Default " and "default" address the same slot;
			// getValue normalizes its key the same way before the lookup.
			key = Utils.toLowerCase(Utils.trim(key));
			// We must have a key
			if ( key == null )
			{
				throw new IllegalArgumentException("Invalid key for value");
			}
			
			// If the value is valid, and protection is required, but this is not protected, THROW
			if ( ( v != null ) && ( v.m_requiresProtection ) && ( ! m_protected ) )
			{
				throw new IllegalStateException("Value requires protection, but Property is not protected");
			}
			
			// We must be able to decrypt
			if ( decrypt2() )
			{
				if ( v == null )
				{
					// Make sure we do have a value by looking up the key
					if ( m_values !=  null )
					{
						m_values.remove(key);
						m_dirty = true;
					}
				}
				else
				{
					if ( m_values == null )
					{
						m_values = new TreeMap<String,Value>();
					}
					
					// Throw it in
					m_values.put(key, v);
					m_dirty = true;
				}
			}
			
		}

		/**
		 * Returns the value stored for the key.  Otherwise returns null.
		 * 
		 * @param key
		 * @return Value
		 */
		private Value getValue( String key )
		{
			key = Utils.toLowerCase(Utils.trim(key));
			if ( decrypt2() )
			{
				// Make sure we do have a value by looking up the key
				if ( m_values !=  null )
				{
					Value v = m_values.get(key);
					return v;
				}
			}
			return null;
		}

		/**
		 * Returns a set of the keys that begin with the prefix in question, but in reduced form.
		 * It is everything that comes after the prefix.
		 * 
		 * @param prefix
		 * @return Set
		 */
		private Set<String> getKeySet( String prefix )
		{
			Set<String> keys = new TreeSet<String>();
			
			// Make sure we do have a value by looking up the key
			if ( decrypt2() && ( m_values !=  null ) )
			{
				Iterator<String> iter = m_values.keySet().iterator();
				while ( iter.hasNext() )
				{
					String k = iter.next();
					if ( k.startsWith(prefix) )
					{
						keys.add(k.substring(prefix.length()));
					}
				}
			}
			return keys;
		}

		// Key forms:
		// node:<name>
		// os-name:<name>
		// os-family:<name>
		// os-type:<name>
		// default
		
		
		public void setDefault( Value v )
		{
			setValue("default",v);
		}
		
		public Value getDefault( )
		{
			return getValue("default");
		}

		public void setOsName( String valueName, Value v )
		{
			setValue("os-name:"+valueName,v);
		}
		
		public Value getOsName( String valueName )
		{
			return(getValue("os-name:"+valueName));
		}

		public Set<String> getOsNames( )
		{
			return(getKeySet("os-name:"));
		}

		public void removeAllOsNames()
		{
			// The key set is a separate TreeSet copy, so removing entries while iterating over it
			// is allowed.
			Iterator<String> iter = getOsNames( ).iterator();
			while ( iter.hasNext() )
			{
				String ID = iter.next();
				setOsName( ID, null );
			}
		}

		public void setOsFamily( String valueName, Value v )
		{
			setValue("os-family:"+valueName,v);
		}
		
		public Value getOsFamily( String valueName )
		{
			return(getValue("os-family:"+valueName));
		}

		public Set<String> getOsFamilies( )
		{
			return(getKeySet("os-family:"));
		}

		public void removeAllOsFamilies()
		{
			Iterator<String> iter = getOsFamilies( ).iterator();
			while ( iter.hasNext() )
			{
				String ID = iter.next();
				setOsFamily( ID, null );
			}
		}

		public void setOsType( String valueName, Value v )
		{
			setValue("os-type:"+valueName,v);
		}
		
		public Value getOsType( String valueName )
		{
			return(getValue("os-type:"+valueName));
		}

		public Set<String> getOsTypes( )
		{
			return(getKeySet("os-type:"));
		}
		
		public void removeAllOsTypes()
		{
			Iterator<String> iter = getOsTypes().iterator();
			while ( iter.hasNext() )
			{
				String ID = iter.next();
				setOsType( ID, null );
			}
		}

		public void setNode( String valueName, Value v )
		{
			setValue("node:"+valueName,v);
		}
		
		public Value getNode( String valueName )
		{
			return(getValue("node:"+valueName));
		}

		public Set<String> getNodes( )
		{
			return(getKeySet("node:"));
		}
		
		public void removeAllNodes()
		{
			Iterator<String> iter = getNodes( ).iterator();
			while ( iter.hasNext() )
			{
				String ID = iter.next();
				setNode( ID, null );
			}
		}
		
		/**
		 * Gets a prioritized value.
		 * 
		 * NODE > OS_NAME > OS_FAMILY > OS_TYPE > DEFAULT
		 * 
		 * @param nodeName
		 * @param osName
		 * @param osFamily
		 * @param osType
		 * @return Value
		 */
		public Value getValue( String nodeName, String osName, String osFamily, String osType )
		{
			// First try node
			Value v1 = getNode(nodeName);
			if ( v1 != null )
			{
				return v1;
			}
			
			v1 = getOsName(osName);
			if ( v1 != null )
			{
				return v1;
			}
			
			v1 = getOsFamily(osFamily);
			if ( v1 != null )
			{
				return v1;
			}
			
			v1 = getOsType(osType);
			if ( v1 != null )
			{
				return v1;
			}
			
			return getDefault();
		}

		/**
		 * Encrypted input is decrypted here and the plain Value is flagged as requiring
		 * protection, so only a protected property accepts it.
		 */
		public Value valueFromXmlRpc( Map<String,Object> map )
		{
			boolean encrypted = Utils.getBooleanValue(map,"encrypted",Boolean.FALSE);
			Object value = map.get("value");
			if ( value != null )
			{
				if ( value instanceof String )
				{
					// Decrypt if need be
					if ( encrypted )
					{
						CacheService svc = CacheService.getService(m_hzInstance);
						String sValue = (String) value;
						String content = svc.decryptToString(sValue);
						value = content;
					}
					Value v = new Value((String)value);
					v.m_requiresProtection = encrypted;
					return v;
				}
				else if ( value instanceof Object[] )
				{
					Object[] obj_array = (Object[]) value;
					List<String> list = new LinkedList<String>();
					for ( Object o: obj_array )
					{
						if ( o instanceof String )
						{
							// Decrypt if need be
							if ( encrypted )
							{
								CacheService svc = CacheService.getService(m_hzInstance);
								String sValue = (String) o;
								String content = svc.decryptToString(sValue);
								o = content;
							}
							list.add((String)o);
						}
						else
						{
							throw new IllegalArgumentException("List item not a string");
						}
					}
					Value v = new Value(list);
					v.m_requiresProtection = encrypted;
					return v;
				}
				else if ( value instanceof byte[] )
				{
					// Decrypt if need be
					if ( encrypted )
					{
						CacheService svc = CacheService.getService(m_hzInstance);
						value = svc.decrypt((byte[]) value);
					}

					Value v = new Value((byte[])value);
					v.m_requiresProtection = encrypted;
					return v;
				}
			}
			// A missing value or a value of an unsupported type yields null rather than an
			// exception.
			return null;
		}
		
		/**
		 * This is the individual container object responsible for wrapping up the 
		 * content of the property.  The value can be a string, a list of strings 
		 * or binary data.
		 *   
		 */
		public class Value
		{

			/**
			 * The data value.  Possibly null.
			 */
			private Object m_value;

			/**
			 * The data value type: 0 null, 1 string, 2 list of strings, 3 binary.
			 */
			private int m_type;
			
			/**
			 * Whether this value may only be held by a protected property.
			 */
			private boolean m_requiresProtection = false; 
			
			public Value()
			{
				m_value = null;
				m_type = 0;
			}

			public Value( String str )
			{
				if ( str == null )
				{
					m_value = null;
					m_type = 0;
				}
				else
				{
					m_value = str;
					m_type = 1;
				}
			}
			
			public Value( List<String> list )
			{
				if ( list == null )
				{
					m_value = null;
					m_type = 0;
				}
				else
				{
					// The list is copied into an unmodifiable wrapper, so neither the caller nor
					// readers can change it afterwards.
					m_value = Collections.unmodifiableList(new LinkedList<String>(list));
					m_type = 2;
				}
			}
			
			public Value (byte[] binary)
			{
				if ( binary == null )
				{
					m_value = null;
					m_type = 0;
				}
				else
				{
					// The byte array is copied on the way in and again in getValue, so the stored
					// bytes are never shared.
					m_value = Arrays.copyOf(binary, binary.length);
					m_type = 3;
				}
			}
			
			/**
			 * A null value (type 0) returns null; each list item is encrypted separately.
			 */
			public Object getEncryptedValue()
			{
				if ( m_type == 1 )
				{
					CacheService svc = CacheService.getService(m_hzInstance);
					String encryptedString = svc.encrypt((String)m_value);
					return encryptedString;
				}
				else if (  m_type == 2 )
				{
					@SuppressWarnings("unchecked")
					List<String> list = (List<String>) m_value;
					if ( list == null )
					{
						return null;
					}
					else
					{
						List<String> encryptedList = new LinkedList<String>();
						Iterator<String> iter = list.iterator();
						while ( iter.hasNext() )
						{
							String content = iter.next();
							String encryptedString = CacheService.getService(m_hzInstance).encrypt(content);
							encryptedList.add(encryptedString);
						}
						return encryptedList;
					}
				}
				else if ( m_type == 3 )
				{
					byte[] binary = (byte[]) m_value;
					byte[] result = CacheService.getService(m_hzInstance).encrypt(binary);
					return result;
				}
				return null;
				
			}
			
			public Object getValue()
			{
				if ( m_type == 3 )
				{
					byte[] binary = (byte[]) m_value;
					return Arrays.copyOf(binary, binary.length);
				}

				// in all other cases the object is unbound
				return m_value;
			}
			
			public int getType()
			{
				return(m_type);
			}

			public boolean requiresProtection()
			{
				return(m_requiresProtection);
			}

			public void readData(DataInput input) throws IOException
			{
				// Type codes 0 and any unknown code read nothing further, so the value stays as it
				// was before this call.
				m_type = input.readInt();
				if ( m_type == 1 )
				{
					m_value = Utils.readUTF(input);
				}
				else if (  m_type == 2 )
				{
					m_value = Utils.readStringList(input);
				}
				else if ( m_type == 3 )
				{
					// Is it null?
					if ( input.readBoolean() == true )
					{
						int size = input.readInt();
						byte[] binary = new byte[size];
						input.readFully(binary);
						m_value = binary;
					}
					else
					{
						m_value = null;
						m_type = 0;
					}
				}
			}
			
			public void writeData(DataOutput output) throws IOException
			{
				output.writeInt(m_type);				

				if ( m_type == 1 )
				{
					String str = (String) m_value;
					Utils.writeUTF(output, str);
				}
				else if (  m_type == 2 )
				{
					@SuppressWarnings("unchecked")
					List<String> list = (List<String>) m_value;
					Utils.writeStringList(output, list);
				}
				else if ( m_type == 3 )
				{
					byte[] binary = (byte[]) m_value;
					if ( binary != null )
					{
						// TRUE means byte[] is not null.
						output.writeBoolean(true);
						output.writeInt(binary.length);
						output.write(binary);
					}
					else
					{
						// FALSE means byte[] is null.
						output.writeBoolean(false);
					}
				}				
			}
		}
		
	}
	
	private String m_name;

	private String m_workspace;

	private String m_instance;

	/**
	 * This allows a client to determine if this model has a
	 * different state than the one the client has already 
	 * accounted for.
	 */
	private int m_revision;

	/** 
	 * A collection of property containers.
	 * Each of which would be keyed by its property ID.
	 */
	private SortedMap<String,Property> m_properties;
	
	private SortedMap<String,String> m_attributes;

	
	public CacheInfoDataService()
	{
		// Initialize the instance revision 
		newVersion();
	}
	
	/** Version ID changes when the structure of the object changes as a result of a new data member being added. */
	private static final long serialVersionUID = 1L;

	@Override
	public void readData(DataInput input) throws IOException 
	{
		// This reads the outer class's version; any value other than 1 skips the whole body
		// without raising an error.
		long serialVersionUID = input.readLong();
		if ( serialVersionUID == 1L )
		{
			// This uses plain readUTF, unlike the other strings, so m_instance must be non-null
			// when written, which newVersion guarantees.
			m_instance = input.readUTF();
			m_revision = input.readInt();
			m_name = Utils.readUTF(input);
			m_workspace = Utils.readUTF(input);

			// Read in attributes to the map.
			m_attributes = Utils.readMap(input);
			
			// Null check
			boolean bHasProperties = input.readBoolean();
			// An empty map is written the same way as a null one, so both read back as null
			// properties.
			if ( bHasProperties )
			{
				m_properties = new TreeMap<String,Property>();
				int key_size = input.readInt();
				for ( int index=0;index<key_size;index++ )
				{
					// is there a NULL value or not?
					String key = Utils.readUTF(input);
					Property p = null;
					// Each Property's values are written in the order given by the map, and null
					// entries are kept as explicit placeholders.
					if ( input.readBoolean() == true )
					{
						// The Property created here gets no Hazelcast instance, so decrypting it
						// depends on CacheService accepting a null instance.
						p = new Property();
						p.readData(input);
					}
					m_properties.put(key,p);
				}
			}
		}
	}

	@Override
	public void writeData(DataOutput output) throws IOException 
	{
		output.writeLong(serialVersionUID);

		output.writeUTF(m_instance);
		output.writeInt(m_revision);
		Utils.writeUTF(output,m_name);
		Utils.writeUTF(output,m_workspace);
		Utils.writeMap(output, m_attributes);
		
		// Has properties or not...
		if ( ( m_properties != null ) && ( ! m_properties.isEmpty() ) )
		{
			// TRUE means it does have properties
			output.writeBoolean(true);
			output.writeInt(m_properties.size());
			Iterator<Map.Entry<String,Property>> iter = m_properties.entrySet().iterator();
			while ( iter.hasNext() )
			{
				Map.Entry<String,Property> entry = iter.next();
				Utils.writeUTF(output,entry.getKey());
				// is there a NULL value or not?
				if ( entry.getValue() != null )
				{
					// TRUE means it is not null
					output.writeBoolean(true);
					entry.getValue().writeData(output);
				}
				else
				{
					// FALSE means it is null
					output.writeBoolean(false);
				}
			}
		}
		else
		{
			// FALSE means it does not have properties.
			output.writeBoolean(false);
		}
	}
	
	/**
	 * Each call gives a new random instance id and resets the revision to 1, so clients treat the
	 * result as a different object rather than a later revision.
	 */
	public void newVersion()
	{
		// Initialize the instance revision 
		m_instance = UUID.randomUUID().toString();
		m_revision = 1;
	}

	/**
	 * Sets the name value.
	 * @param name
	 */
	public void setName( String name )
	{
		m_name = name;
	}
	
	/**
	 * Gets the name value.
	 */
	public String getName( )
	{
		return(m_name);
	}

	/**
	 * Gets the qualified name value.
	 */
	public String getQualifiedName( )
	{
		if ( m_workspace == null )
		{
			return m_name;
		}
		// An example is workspace "ws" with name "svc", which gives "ws/svc"; a null name becomes
		// the text "null".
		return m_workspace + "/" + m_name;
	}

	/**
	 * Sets the workspace
	 */
	public void setWorkspace( String ws )
	{
		m_workspace = ws;
	}
	
	/**
	 * Gets the workspace
	 */
	public String getWorkspace( )
	{
		return(m_workspace);
	}

	/**
	 * Gets the instance
	 */
	public String getInstance( )
	{
		return(m_instance);
	}

	/**
	 * Gets the revision
	 */
	public Integer getRevision()
	{
		return m_revision;
	}
	
	/**
	 * Increments the object revision
	 */
	public void incrementRevision()
	{
		m_revision++;
	}
	
	public Property putProperty( String key, Property prop )
	{
		if ( m_properties == null )
		{
			m_properties = new TreeMap<String,Property>();
		}
		
		return m_properties.put(key,prop);
	}
	
	public Property removeProperty( String key )
	{
		if ( m_properties == null )
		{
			return null;
		}
		
		return m_properties.remove(key);
	}
	
	/**
	 * The live map is returned, so callers' changes to it go straight into the serialized state.
	 */
	public Map<String,Property> getProperties( )
	{
		if ( m_properties == null )
		{
			m_properties = new TreeMap<String,Property>();
		}
		
		return(m_properties);
	}

	public String putAttribute( String key, String val )
	{
		if ( m_attributes == null )
		{
			m_attributes = new TreeMap<String,String>();
		}
		
		return m_attributes.put(key,val);
	}
	
	public String removeAttribute( String key )
	{
		if ( m_attributes == null )
		{
			return null;
		}
		
		return m_attributes.remove(key);
	}
	
	public void clearAttributes( )
	{
		if ( m_attributes != null )
		{
			m_attributes.clear();
		}
	}

	/**
	 * With no attributes a new detached map is returned, so writes to it are not kept.
	 */
	public Map<String,String> getAttributes( )
	{
		if ( m_attributes == null )
		{
			return new TreeMap<String,String>();
		}
		else
		{
			return(m_attributes);
		}
	}

	public void clearProperties()
	{
		if ( m_properties != null )
		{
			m_properties.clear();
		}
	}
	
	@Override
	public void setHazelcastInstance(HazelcastInstance instance) 
	{
		m_hzInstance = instance;
	}

}
