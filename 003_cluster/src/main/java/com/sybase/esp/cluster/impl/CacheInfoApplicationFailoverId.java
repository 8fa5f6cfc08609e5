/*
 * Carries the failover record for one application instance, namely its index, application name,
 * workspace and two nullable times, across the cluster as a Hazelcast DataSerializable with plain
 * getters and setters.
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CacheInfoApplicationFailoverId implements DataSerializable {
    
    /**
     * Declared but never written: unlike CacheInfoApplication, this stream has no version prefix,
     * so the field order itself is the whole format.
     */
    private static final long serialVersionUID = 1L;
    protected int m_index;
    protected String m_name;
    protected String m_workspace;
    protected Long m_failedTime;
    protected Long m_retryTime;

    
    
    public void setName(String name) {
        m_name = name;
    }
    
    public String getName() {
        return m_name; 
    }
    
    public void setWorkspace(String workspace) {
        m_workspace = workspace;
    }
    
    public String getWorkspace() {
        return m_workspace;
    }
    
    public void setIndex(int index) {
        m_index = index;
    }
    
    public int getIndex() {
        return m_index;
    }

    public Long getFailedTime() {
        return m_failedTime;
    }
    
    public void setFailedTime(Long value) {
        m_failedTime = value;
    }
    
    public Long getRetryTime() {
        return m_retryTime;
    }
    
    public void setRetryTime(Long value) {
        m_retryTime = value;
    }
    
    /**
     * Must read fields in exactly the order writeData writes them: index, name, workspace, failed
     * time, retry time.
     */
    public void readData(DataInput input) throws IOException {
        m_index = input.readInt();
        m_name = Utils.readUTF(input);
        m_workspace = Utils.readUTF(input);
        m_failedTime = Utils.readLong(input);
        m_retryTime = Utils.readLong(input);
    }

    public void writeData(DataOutput output) throws IOException {
        output.writeInt(m_index);
        Utils.writeUTF(output, m_name);
        Utils.writeUTF(output, m_workspace);
        Utils.writeLong(output, m_failedTime);
        Utils.writeLong(output, m_retryTime);
    }

}
