package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Objects of this type can be used to represent a service 
 * cached in the system.
 * Each service has a name and a service class.
 * 
 *
 */
public class CacheInfoService implements DataSerializable
{
	@SuppressWarnings("unused")
	private static Logger LOGGER = Logger.getLogger(CacheInfoService.class);

	/** Version number of the class */
	private static final long serialVersionUID = 1L;

	private String m_name;
	
	private String m_class;
	
	/**
	 * This field is not serialized, so it is lost when the object crosses the cluster.
	 */
	protected List<String> m_serviceProviderMustExist;
	
	@Override
	public void readData(DataInput in) throws IOException 
	{
		// Get the version number, if version 1
		long serialVersionUID = in.readLong();
		// Any version other than 1 throws, unlike CacheInfoDataService, which skips an unknown
		// version silently.
		if ( serialVersionUID == 1L )
		{
			m_name = Utils.readUTF(in);
			m_class = Utils.readUTF(in);
		}
		else
		{
			throw new IOException("Unknown serial version UID");
		}
	}

	@Override
	public void writeData(DataOutput out) throws IOException 
	{
		out.writeLong(serialVersionUID);
		// Update with new fields as required
		Utils.writeUTF(out,m_name);
		Utils.writeUTF(out,m_class);
	}

	public void setName( String val )
	{
		m_name = val;
	}
	
	public String getName( )
	{
		return(m_name);
	}

	public void setServiceClass( String type )
	{
		m_class = type;
	}
	
	public String getServiceClass( )
	{
		return(m_class);
	}

	@Override
	public String toString() 
	{
		return "CacheInfoService [name=" + m_name + ", type=" + m_class
				 + ", affinityStrength=" + "]";
	}
}
