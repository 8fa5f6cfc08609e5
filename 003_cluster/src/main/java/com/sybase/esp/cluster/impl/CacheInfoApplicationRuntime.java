package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Runtime value given with an application when it is added (the "application-runtime" request
 * value, for example a map), kept in the ApplicationRuntimes map and handed to the controller on
 * every start. The value is written as its Java serialized bytes, null-marked, the same form the
 * legacy runtime files hold.
 */
public class CacheInfoApplicationRuntime implements DataSerializable
{
    private static final long serialVersionUID = 1L;

    protected Object m_runtime;

    public void setRuntime(final Object runtime)
    {
        m_runtime = runtime;
    }
    public Object getRuntime()
    {
        return m_runtime;
    }

    @Override
    public void readData(final DataInput in) throws IOException
    {
        long serialVersionUID = in.readLong();
        if (serialVersionUID != 1L) {
            throw new IOException("Unknown serial version UID");
        }
        // A false marker means no runtime was given; the value becomes null without opening an
        // object stream.
        byte[] bytes = Utils.readByte(in);
        if (bytes == null) {
            m_runtime = null;
            return;
        }
        // The bytes hold a complete Java serialization stream, header included, because writeData
        // closes its stream before taking them.
        ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            m_runtime = stream.readObject();
        } catch (ClassNotFoundException e) {
            // A class unknown on this node is reported as IOException, the only checked exception
            // readData may throw.
            throw new IOException(e);
        } finally {
            stream.close();
        }
    }

    @Override
    public void writeData(final DataOutput out) throws IOException
    {
        out.writeLong(serialVersionUID);
        if (m_runtime == null) {
            Utils.writeByte(out, null);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream stream = new ObjectOutputStream(bytes);
        stream.writeObject(m_runtime);
        // Closing flushes the object stream; bytes taken before it could be incomplete.
        stream.close();
        Utils.writeByte(out, bytes.toByteArray());
    }
}
