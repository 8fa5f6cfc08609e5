package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Entry of the ActiveSessionIdsByApplicationId map, keyed by an application instance id: the
 * hashed ids of the sessions the instance uses, each with the tickets it registered them under.
 * It is the reverse of CacheInfoActiveSession and lets the sessions be released when the instance
 * goes away.
 */
public class CacheInfoApplicationIdSessions implements DataSerializable
{
    private static final long serialVersionUID = 1L;

    protected Map<String, Set<String>> m_sessions = new HashMap<String, Set<String>>();

    public void add(final String session, final String ticket)
    {
        Set<String> tickets = m_sessions.get(session);
        if (tickets == null) {
            tickets = new HashSet<String>();
            m_sessions.put(session, tickets);
        }
        // A repeated ticket for the same session is stored once.
        tickets.add(ticket);
    }

    /**
     * A session left with no ticket is dropped.
     */
    public void remove(final String session, final String ticket)
    {
        Set<String> tickets = m_sessions.get(session);
        if (tickets == null) {
            return;
        }
        tickets.remove(ticket);
        if (tickets.isEmpty()) {
            m_sessions.remove(session);
        }
    }

    public Set<String> getSessions()
    {
        // Returns the live key set, so later add and remove calls show in it.
        return m_sessions.keySet();
    }

    /**
     * Null for a session that is not held.
     */
    public Set<String> getTickets(final String session)
    {
        // The returned set is the live one, not a copy.
        return m_sessions.get(session);
    }

    @Override
    public void readData(final DataInput in) throws IOException
    {
        // The local variable shadows the field. Any version other than 1 is rejected before
        // anything is read.
        long serialVersionUID = in.readLong();
        if (serialVersionUID != 1L) {
            throw new IOException("Unknown serial version UID");
        }
        // Replaces the map, so no earlier sessions survive the read.
        m_sessions = new HashMap<String, Set<String>>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // readUTF must pair with the writeUTF in writeData.
            String session = Utils.readUTF(in);
            m_sessions.put(session, new HashSet<String>(Utils.readStringList(in)));
        }
    }

    @Override
    public void writeData(final DataOutput out) throws IOException
    {
        // The layout is version, entry count, then a session id and a ticket list per entry, in
        // the order readData reads them.
        out.writeLong(serialVersionUID);
        out.writeInt(m_sessions.size());
        for (Map.Entry<String, Set<String>> entry : m_sessions.entrySet()) {
            Utils.writeUTF(out, entry.getKey());
            Utils.writeStringList(out, new ArrayList<String>(entry.getValue()));
        }
    }
}
