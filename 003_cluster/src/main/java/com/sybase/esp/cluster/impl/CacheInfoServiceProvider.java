/*
 * Holds a provider name and an integer load, serialized as a UTF string followed by an int;
 * toString gives a one-line diagnostic form of both values.
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CacheInfoServiceProvider implements DataSerializable
{
    private static final long serialVersionUID = 1L;

    protected String _name;
    protected int    _load;

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public int getLoad()
    {
        return _load;
    }

    public void setLoad(int load)
    {
        _load = load;
    }

    @Override
    public String toString()
    {
        return "CacheInfoService [name=" + _name + ", load=" + _load + "]";
    }

    @Override
    public void readData(DataInput in) throws IOException
    {
        _name = in.readUTF();
        _load = in.readInt();
    }

    @Override
    public void writeData(DataOutput out) throws IOException
    {
        // DataOutput.writeUTF is used directly here, so the name must be set before serialization
        // and its encoded length must fit the 65535-byte UTF limit; readData relies on the same
        // name-then-load order.
        out.writeUTF(_name);
        out.writeInt(_load);
    }
}
