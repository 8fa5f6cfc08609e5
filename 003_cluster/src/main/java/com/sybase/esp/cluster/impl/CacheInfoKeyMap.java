/*
 * Holds string-to-string pairs in a lazily created HashMap and serializes them for cluster
 * transfer through the shared Utils map reader and writer. The put, keySet and putAll calls create
 * the map on first use, while get, remove, clear and size treat a missing map as empty; readData
 * replaces the whole map with whatever Utils.readMap returns.
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A serializable map of string keys to string values.
 *
 */
public class CacheInfoKeyMap implements DataSerializable
{

	/** Version number of the class */
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until put, keySet, putAll or readData sets it, which is why every accessor checks
	 * it before use.
	 */
	protected Map<String,String> m_map;
	
	public String get( String name )
	{
		if ( m_map == null )
		{
			return null;
		}
		
		return(m_map.get(name));
	}

	public String put( String key, String val )
	{
		if ( m_map == null )
		{
			m_map = new HashMap<String,String>();
		}
		
		return(m_map.put(key, val));
	}
	
	public String remove( String key )
	{
		if ( m_map == null )
		{
			return null;
		}
		
		return(m_map.remove(key));
	}

	/**
	 * Creates the map if absent so the caller gets a live key view backed by the HashMap, where
	 * removing a key also removes its stored pair.
	 */
	public Set<String> keySet()
	{
		if ( m_map == null )
		{
			m_map = new HashMap<String,String>();
		}
		
		return(m_map.keySet());
	}

	public void clear()
	{
		if ( m_map == null )
		{
			return;
		}
		
		m_map.clear();
	}

	public int size()
	{
		if ( m_map == null )
		{
			return(0);
		}
		
		return(m_map.size());
	}
	
	public void putAll( Map<String,Object> properties )
	{
		if ( properties == null )
		{
			return;
		}
		
		if ( m_map == null )
		{
			m_map = new HashMap<String,String>();
		}
		
		Iterator<Map.Entry<String, Object>> iter = properties.entrySet().iterator();
		while ( iter.hasNext() )
		{
			Map.Entry<String, Object> entry = iter.next();
			Object value = entry.getValue();
			// Each value is stored as its toString form, so an Integer 5 becomes "5"; values must
			// be non-null because toString is called on each one.
			m_map.put(entry.getKey(),value.toString());
		}
	}
	
	@Override
	public void readData(DataInput in) throws IOException 
	{
		m_map = Utils.readMap(in);
	}

	@Override
	public void writeData(DataOutput out) throws IOException 
	{
		Utils.writeMap(out,m_map);
	}
	
}
