/*
 * Holds an index and four string attributes (name, workspace, service provider, address) for one
 * service instance and moves them through Hazelcast's DataSerializable hooks. writeData emits the
 * int index followed by the four strings through Utils.writeUTF, and readData consumes them in
 * exactly that order, so the two methods must always change together.
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CacheInfoServiceInstanceId implements DataSerializable
{
    private static final long serialVersionUID = 1L;

    protected int m_index;
    protected String m_name;
    protected String m_workspace;
    protected String m_serviceProvider;
    protected String m_address;

    public void setIndex(final int index)
    {
        m_index = index;
    }
    public int getIndex()
    {
        return m_index;
    }

    public void setName(final String name)
    {
        m_name = name;
    }
    public String getName()
    {
        return m_name;
    }

    public void setWorkspace(final String workspace)
    {
        m_workspace = workspace;
    }
    public String getWorkspace()
    {
        return m_workspace;
    }

    public void setServiceProvider(final String serviceProvider)
    {
        m_serviceProvider = serviceProvider;
    }
    public String getServiceProvider()
    {
        return m_serviceProvider;
    }

    public void setAddress(final String address)
    {
        m_address = address;
    }
    public String getAddress()
    {
        return m_address;
    }

    @Override
    public void readData(final DataInput in) throws IOException
    {
        // The read order must mirror writeData field for field; a mismatch shifts every following
        // string and silently assigns values to the wrong fields.
        m_index = in.readInt();
        m_name = Utils.readUTF(in);
        m_workspace = Utils.readUTF(in);
        m_serviceProvider = Utils.readUTF(in);
        m_address = Utils.readUTF(in);
    }

    @Override
    public void writeData(final DataOutput out) throws IOException
    {
        // The index goes first as a fixed four-byte int, ahead of the four strings.
        out.writeInt(m_index);
        Utils.writeUTF(out, m_name);
        Utils.writeUTF(out, m_workspace);
        Utils.writeUTF(out, m_serviceProvider);
        Utils.writeUTF(out, m_address);
    }
}
