/*
 * Holds one node's role flags (manager, controller, service provider) together with its name,
 * instance, address, admin address, cluster name, cluster instance and session id, exposed through
 * plain getters and setters. readData and writeData move the three flags first and then the seven
 * strings through the Utils UTF helpers. The two methods must keep the same field order, because
 * the layout is positional and carries no version marker.
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This object will store information about a node, such as
 * if it is a manager, a controller, the name of the cluster,
 * or anything else about that node.
 *
 */
public class CacheInfoNode implements DataSerializable
{
	/** Version number of the class */
	private static final long serialVersionUID = 1L;

	/**
	 * Is this the manager node.
	 */
	private boolean m_manager = false;
	
	private boolean m_controller = false;
	
	private boolean m_serviceProvider = false;
	
	private String m_name;
	private String m_instance;
	private String m_address;
	private String m_adminAddress;
	private String m_clusterName;
	private String m_clusterInstance;
	private String m_sessionId;
	
	/**
	 * Sets the boolean of whether this node is the 
	 * manager.
	 * @param val
	 */
	public void setManager( boolean val )
	{
		m_manager = val;
	}
	
	/**
	 * Gets whether this node is the manager.
	 */
	public boolean getManager( )
	{
		return(m_manager);
	}
	
	public void setController( boolean val )
	{
		m_controller  = val;
	}
	
	public boolean getController( )
	{
		return(m_controller);
	}

	public void setServiceProvider( boolean val )
	{
		m_serviceProvider  = val;
	}
	
	public boolean getServiceProvider( )
	{
		return(m_serviceProvider);
	}

	public void setName( String val )
	{
		m_name = val;
	}
	
	public String getName( )
	{
		return(m_name);
	}

	public void setInstance( String val )
	{
		m_instance = val;
	}
	
	public String getInstance( )
	{
		return(m_instance);
	}

	public void setAddress( String val )
	{
		m_address = val;
	}
	
	public String getAddress( )
	{
		return(m_address);
	}

	public void setAdminAddress( String val )
	{
		m_adminAddress = val;
	}
	
	public String getAdminAddress( )
	{
		return(m_adminAddress);
	}

	public void setClusterName( String val )
	{
		m_clusterName = val;
	}
	
	public String getClusterName( )
	{
		return(m_clusterName);
	}

	public void setClusterInstance( String val )
	{
		m_clusterInstance = val;
	}
	
	public String getClusterInstance( )
	{
		return(m_clusterInstance);
	}

	public void setSessionId( String val )
	{
		m_sessionId = val;
	}
	
	public String getSessionId( )
	{
		return(m_sessionId);
	}

	/**
	 * The service-provider flag, admin address and session id are left out of this text, so two
	 * nodes differing only in those fields print the same.
	 */
	public String toString()
	{
		return "CacheInfoNode [manager=" + m_manager + ", controller=" + m_controller
				 + ", name=" + m_name + ", instance=" + m_instance + ", address=" 
				 + m_address + ", clusterName=" + m_clusterName + ", clusterInstance=" + m_clusterInstance + "]";
	}

	@Override
	public void readData(DataInput in) throws IOException 
	{
		// Reads in exactly the order writeData writes: three booleans, then address, admin
		// address, name, instance, cluster name, cluster instance and session id; changing either
		// side alone shifts every later field onto the wrong member.
		m_manager = in.readBoolean();
		m_controller = in.readBoolean();
		m_serviceProvider = in.readBoolean();
		m_address = Utils.readUTF(in);
		m_adminAddress = Utils.readUTF(in);
		m_name = Utils.readUTF(in);
		m_instance = Utils.readUTF(in);
		m_clusterName = Utils.readUTF(in);
		m_clusterInstance = Utils.readUTF(in);
		m_sessionId = Utils.readUTF(in);
	}

	@Override
	public void writeData(DataOutput out) throws IOException {
		// No version number is written, so a reader built for a different field list cannot detect
		// the mismatch and will misread the stream.
		out.writeBoolean(m_manager);
		out.writeBoolean(m_controller);
		out.writeBoolean(m_serviceProvider);
		Utils.writeUTF(out,m_address);
		Utils.writeUTF(out,m_adminAddress);
		Utils.writeUTF(out,m_name);
		Utils.writeUTF(out,m_instance);
		Utils.writeUTF(out,m_clusterName);
		Utils.writeUTF(out,m_clusterInstance);
		Utils.writeUTF(out,m_sessionId);
	}
}
