package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Controller entry of the ControllersById map: the controller's node name, its status and its
 * load. Serialized as version, name, status, load.
 */
public class CacheInfoController implements DataSerializable
{
    private static final long serialVersionUID = 1L;

    protected String m_name;
    protected String m_status;
    protected int m_load;

    public void setName(final String name)
    {
        m_name = name;
    }
    public String getName()
    {
        return m_name;
    }

    public void setStatus(final String status)
    {
        m_status = status;
    }

    public void setLoad(final int load)
    {
        m_load = load;
    }

    @Override
    public String toString()
    {
        return "CacheInfoController [name=" + m_name + ", status=" + m_status + ", load=" + m_load + "]";
    }

    @Override
    public void readData(final DataInput in) throws IOException
    {
        // Only version 1 is known; any other value stops the read rather than misreading the
        // fields.
        long serialVersionUID = in.readLong();
        if (serialVersionUID == 1L) {
            // Same order as writeData: name, status, then load as a plain int with no null marker,
            // so an unset load reads as 0.
            m_name = Utils.readUTF(in);
            m_status = Utils.readUTF(in);
            m_load = in.readInt();
        } else {
            throw new IOException("Unknown serial version UID");
        }
    }

    @Override
    public void writeData(final DataOutput out) throws IOException
    {
        out.writeLong(serialVersionUID);
        Utils.writeUTF(out, m_name);
        Utils.writeUTF(out, m_status);
        out.writeInt(m_load);
    }
}
