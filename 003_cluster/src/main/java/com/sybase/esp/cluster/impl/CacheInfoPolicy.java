/*
 * Pairs a policy id with a list of resource strings and serializes both through the Utils helpers,
 * id first, then the list. toString gives the id, a newline and a tab, then each resource followed
 * by ", ".
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * A policy with an identifier and a list of the resources it covers.
 *
 */
public class CacheInfoPolicy implements DataSerializable
{
	/** Version number of the class */
	private static final long serialVersionUID = 1L;
	
	protected String m_id;
	protected List<String> m_resource;
	
	public void setId( String id )
	{
		m_id = id;
	}
	
	public String getId( )
	{
		return(m_id);
	}
	
	public void setResource ( List<String> res )
	{
		// Keeps the caller's list reference itself, so later changes to that list show up here.
		m_resource = res;
	}
	
	public List<String> getResource( )
	{
		return(m_resource);
	}
	
	@Override
	public void readData(DataInput in) throws IOException 
	{
		m_id = Utils.readUTF(in);
		m_resource = Utils.readStringList(in);
	}

	@Override
	public void writeData(DataOutput out) throws IOException {

		Utils.writeUTF(out,m_id);
		Utils.writeStringList(out,m_resource);
	}

	public String toString()
	{
		String strResults = "";
		if(m_id!=null)
		{
			// For id "p1" with resources a and b this builds "p1\n\ta, b, "; with a null id the
			// result is empty even when resources exist.
			strResults += m_id + "\n\t";
			if(m_resource!=null && m_resource.size()>0)
			{
				for(int i=0;i<m_resource.size();i++)
				{
					strResults += m_resource.get(i) + ", ";
				}
			}
		}
		return strResults;
	}
}
