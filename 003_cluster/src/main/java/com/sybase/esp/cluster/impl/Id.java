/*
 * A 128-bit identifier held as two signed longs. It can be written to and read from a stream
 * through Hazelcast's DataSerializable, ordered by comparison, and turned into text of the form
 * "Id_<id1>_<id2>", which fromString parses back. equals, hashCode and compareTo all use both
 * longs.
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Simple 128-bit id made of two longs.
 */

public class Id implements DataSerializable, Comparable<Id>
{
    private static final long serialVersionUID = 1L;

    private long m_id1;
    private long m_id2;

    /**
     * Creates an id with both parts set to zero.
     */
    public Id()
    {
        m_id1 = 0;
        m_id2 = 0;
    }

    public Id(long id1, long id2)
    {
        m_id1 = id1;
        m_id2 = id2;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each long is hashed and folded in with the usual 31 multiplier, so ids with the same
        // parts in swapped order usually get different hashes.
        result = prime * result + Long.valueOf(m_id1).hashCode();
        result = prime * result + Long.valueOf(m_id2).hashCode();
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Id other = (Id) obj;
        if (m_id1 != other.m_id1)
            return false;
        if (m_id2 != other.m_id2)
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // For example, Id(12, -3) becomes "Id_12_-3", which fromString accepts, because the minus
        // sign is not an underscore.
        return "Id_" + m_id1 + "_" + m_id2;
    }

    /**
     * Creates a {@link Id} object from a string representation, or
     * null if the string is not a valid id string.
     * @param arg
     */
    static public Id fromString(String arg)
    {
        if (arg == null || arg.isEmpty())
        {
            return null;
        }

        if (!arg.startsWith("Id_"))
        {
            return null;
        }

        // Drops the three-character prefix, so "Id_12_34" leaves "12_34".
        String ids = arg.substring("Id[".length(), arg.length());
        int first = ids.indexOf("_");
        // A value of zero means the first part is empty, as in "Id__5", and -1 means there is no
        // separator, so both return null.
        if (first < 1)
        {
            return null;
        }

        // Exactly one separator is allowed, so "Id_1_2_3" returns null.
        if (first != ids.lastIndexOf("_"))
        {
            return null;
        }

        // Rejects an empty second part, as in "Id_7_".
        if (first + 1 == ids.length())
        {
            return null;
        }

        // A part that Long.parseLong rejects, such as "Id_a_1", raises NumberFormatException.
        long id1 = Long.parseLong(ids.substring(0, first));
        long id2 = Long.parseLong(ids.substring(first + 1, ids.length()));

        Id id = new Id(id1, id2);

        return id;
    }
 
    /* (non-Javadoc)
     * @see com.hazelcast.nio.DataSerializable#readData(java.io.DataInput)
     */
    @Override
    public void readData(DataInput in) throws IOException
    {
        // Reads the two longs in the same order writeData writes them.
        m_id1 = in.readLong();
        m_id2 = in.readLong();
    }

    /* (non-Javadoc)
     * @see com.hazelcast.nio.DataSerializable#writeData(java.io.DataOutput)
     */
    @Override
    public void writeData(DataOutput out) throws IOException
    {
        out.writeLong(m_id1);
        out.writeLong(m_id2);
    }

    @Override
    public int compareTo(Id other)
    {
        // Orders by id1 and then by id2, both signed. For example, (1,5) against (1,9) gives -1,
        // and (2,0) against (1,9) gives 1.
        if (equals(other))
        {
            return 0;
        }
        if (m_id1 < other.m_id1)
        {
            return -1;
        }
        if (m_id1 > other.m_id1)
        {
            return 1;
        }
        if (m_id2 < other.m_id2)
        {
            return -1;
        }
        
        return 1;
    }
}
