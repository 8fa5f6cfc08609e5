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
 * Entry of the ActiveSessions map, keyed by a hashed session id: the tickets under which
 * application instances use the session, grouped by application instance id. The session stays
 * alive while the usage count (the number of application/ticket pairs) is above zero.
 */
public class CacheInfoActiveSession implements DataSerializable
{
    private static final long serialVersionUID = 1L;

    protected Map<Id, Set<String>> m_tickets = new HashMap<Id, Set<String>>();

    /**
     * Adding the same application and ticket twice counts once.
     */
    public void add(final Id application, final String ticket)
    {
        Set<String> tickets = m_tickets.get(application);
        if (tickets == null) {
            tickets = new HashSet<String>();
            m_tickets.put(application, tickets);
        }
        // The set ignores a repeated ticket, so the usage count does not grow.
        tickets.add(ticket);
    }

    /**
     * An application left with no ticket is dropped.
     */
    public void remove(final Id application, final String ticket)
    {
        Set<String> tickets = m_tickets.get(application);
        if (tickets == null) {
            return;
        }
        tickets.remove(ticket);
        if (tickets.isEmpty()) {
            m_tickets.remove(application);
        }
    }

    /**
     * For example, two applications holding 2 and 1 tickets give 3.
     */
    public int getUsageCount()
    {
        int count = 0;
        for (Set<String> tickets : m_tickets.values()) {
            count += tickets.size();
        }
        return count;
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
        // Replaces the map instead of merging into it, so no earlier entries survive.
        m_tickets = new HashMap<Id, Set<String>>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            Id application = Utils.readId(in);
            m_tickets.put(application, new HashSet<String>(Utils.readStringList(in)));
        }
    }

    @Override
    public void writeData(final DataOutput out) throws IOException
    {
        // The layout is version, entry count, then an id and a ticket list per entry. readData
        // must follow the same order.
        out.writeLong(serialVersionUID);
        out.writeInt(m_tickets.size());
        for (Map.Entry<Id, Set<String>> entry : m_tickets.entrySet()) {
            Utils.writeId(out, entry.getKey());
            // The copy to a list has arbitrary order; readData turns it back into a set.
            Utils.writeStringList(out, new ArrayList<String>(entry.getValue()));
        }
    }
}
