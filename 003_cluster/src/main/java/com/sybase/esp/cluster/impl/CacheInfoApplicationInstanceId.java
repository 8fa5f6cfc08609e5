package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Record of one running application instance, the value of the ApplicationsById map keyed by the
 * instance id: which application and instance index it is, the controller running it, the
 * address it registered, its application session, and its current and requested status. The
 * stopped time is null until the instance expires. readData and writeData list the fields in the
 * same order.
 */
public class CacheInfoApplicationInstanceId implements DataSerializable
{
    private static final long serialVersionUID = 1L;

    protected String m_name;
    protected String m_workspace;
    protected int m_index;
    protected String m_controller;
    protected String m_address;
    protected String m_sessionId;
    protected String m_currentStatus;
    protected String m_requestedStatus;
    protected Long m_stoppedTime;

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

    public void setIndex(final int index)
    {
        m_index = index;
    }
    public int getIndex()
    {
        return m_index;
    }

    public void setController(final String controller)
    {
        m_controller = controller;
    }
    public String getController()
    {
        return m_controller;
    }

    public void setAddress(final String address)
    {
        m_address = address;
    }

    public void setSessionId(final String sessionId)
    {
        m_sessionId = sessionId;
    }
    public String getSessionId()
    {
        return m_sessionId;
    }

    public void setCurrentStatus(final String currentStatus)
    {
        m_currentStatus = currentStatus;
    }
    public String getCurrentStatus()
    {
        return m_currentStatus;
    }

    public void setRequestedStatus(final String requestedStatus)
    {
        m_requestedStatus = requestedStatus;
    }
    public String getRequestedStatus()
    {
        return m_requestedStatus;
    }

    public void setStoppedTime(final Long stoppedTime)
    {
        m_stoppedTime = stoppedTime;
    }
    public Long getStoppedTime()
    {
        return m_stoppedTime;
    }

    @Override
    public void readData(final DataInput in) throws IOException
    {
        // The version comes first and only 1 is accepted; any other value stops the read, because
        // the field layout behind it is unknown.
        long serialVersionUID = in.readLong();
        if (serialVersionUID == 1L) {
            // Fields are read in exactly the order writeData writes them. A new field goes at the
            // same place in both methods, with a new version number.
            m_name = Utils.readUTF(in);
            m_workspace = Utils.readUTF(in);
            // The index is a plain int with no null marker, so an instance whose index was never
            // set reads back as 0.
            m_index = in.readInt();
            m_controller = Utils.readUTF(in);
            m_address = Utils.readUTF(in);
            m_sessionId = Utils.readUTF(in);
            m_currentStatus = Utils.readUTF(in);
            m_requestedStatus = Utils.readUTF(in);
            // The stopped time keeps its null through the marker, so a running instance reads back
            // as null, not 0.
            m_stoppedTime = Utils.readLong(in);
        } else {
            throw new IOException("Unknown serial version UID");
        }
    }

    @Override
    public void writeData(final DataOutput out) throws IOException
    {
        // Writes the class constant, 1, which is the only value readData accepts.
        out.writeLong(serialVersionUID);
        Utils.writeUTF(out, m_name);
        Utils.writeUTF(out, m_workspace);
        out.writeInt(m_index);
        Utils.writeUTF(out, m_controller);
        Utils.writeUTF(out, m_address);
        Utils.writeUTF(out, m_sessionId);
        Utils.writeUTF(out, m_currentStatus);
        Utils.writeUTF(out, m_requestedStatus);
        Utils.writeLong(out, m_stoppedTime);
    }
}
