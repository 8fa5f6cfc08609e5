/*
 * Holds a workspace name and status, with a short toString for diagnostics. Serialization writes a
 * long version marker of 1 and then the name; the status is not part of the stream.
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CacheInfoWorkspace implements DataSerializable
{
    private static final long serialVersionUID = 1L;

    protected String m_name;
    protected String m_status;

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
    public String getStatus()
    {
        return m_status;
    }

    @Override
    public String toString()
    {
        return "CacheInfoWorkspace [name=" + m_name + ", status=" + m_status + "]";
    }

    @Override
    public void readData(final DataInput in) throws IOException {
        // The leading long acts as a format version. Any value other than 1 makes readData fail
        // with an IOException rather than read the name.
        long serialVersionUID = in.readLong();
        if (serialVersionUID == 1L) {
            m_name = in.readUTF();
        } else {
            throw new IOException("Unknown serial version UID");
        }
    }

    @Override
    public void writeData(final DataOutput out) throws IOException {
        // This marker must stay equal to the value that readData accepts.
        out.writeLong(1L);
        out.writeUTF(m_name);
    }
}
