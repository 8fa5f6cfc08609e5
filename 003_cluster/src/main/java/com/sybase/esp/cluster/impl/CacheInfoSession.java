/*
 * Describes one session: a role-prefixed user label, a token, a session id, an optional cache Id,
 * a type code and a security context. Each role setter sets the label and m_type together, and
 * setId must run after the role is chosen because the id prefix comes from m_type. Serialization
 * writes type, id and token, then a tail chosen by type: USER carries the user name and
 * security-context bytes, APPLICATION, NODE and SERVICE carry the cache Id, and the other named
 * roles carry the label. The decoded SecContext is never serialized; getSecContext rebuilds it
 * from the stored bytes on first use.
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;
import com.sybase.esp.system.nio.charset.StandardCharsets;
import com.sybase.security.SecContext;
import com.sybase.security.SecContextFactory;
import com.sybase.security.SecException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CacheInfoSession implements DataSerializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Type codes are kept in m_type and written as the first int of the serialized form, so
     * changing a value changes how existing streams are read.
     */
    public final static int USER =0;
    public final static int APPLICATION =1;
    public final static int NODE =2;
    public final static int ADMIN =3;
    public final static int PRIV =4;
    public final static int SYSTEMUSER =5;
    public final static int PRIVUSER =6;
    public final static int SERVICE =7;
    public final static int MONITORUSER = 8; 

    protected String m_user;
    protected String m_token;
    protected String m_id; //session identifier
    protected Id     m_cacheId;
    protected int m_type = USER;
    protected byte[] m_secContextBytes;
    /**
     * Cached decoded form of m_secContextBytes; writeData does not write it, so on a deserialized
     * copy it starts null and is rebuilt lazily.
     */
    private SecContext m_secContext;

    /**
     * Decodes the stored bytes once and caches the result; because of the type-dependent tail in
     * readData, only USER sessions bring those bytes across serialization.
     */
    public synchronized SecContext getSecContext(SecContextFactory factory) throws SecException 
    {
        if (m_secContext == null)
        {
            m_secContext = factory.loadContext(new ByteArrayInputStream(m_secContextBytes));
        }
        return m_secContext;
    }

    /**
     * The context is encoded through the factory before either field is assigned, so if
     * storeContext throws, both the bytes and the cached object keep their previous values.
     */
    public synchronized void setSecContext(final SecContext secContext, SecContextFactory factory) throws SecException
    {   
        final ByteArrayOutputStream stream =  new ByteArrayOutputStream();
        factory.storeContext(secContext, stream);
        m_secContextBytes = stream.toByteArray();
        m_secContext = secContext;
    }

    /**
     * Also resets the type to USER, so calling this after a role setter such as setAdmin turns the
     * session back into a plain user session.
     */
    public void setUser(final String user)
    {
        m_user = user;
        m_type = USER;
    }
    
    public String getUser()
    {
        return m_user;
    }

    public void setToken(final String token)
    {
        m_token = token;
    }
    public String getToken()
    {
        return m_token;
    }
    
    
    /**
     * Builds a prefix from m_type plus master and "_", returns the raw id (prefix plus sid) and
     * stores in m_id the prefix followed by Utils.getBase64SHA256 over the secret bytes and raw-id
     * bytes. For example, a NODE session with master "m1" and sid "42" returns "NODE_m1_42", while
     * m_id becomes "NODE_m1_" followed by the digest. A null secret throws on getBytes.
     */
    public String setId(final String master, final String secret, final String sid)
    {
        String id=null;
        switch(m_type)
        {
            case USER: id="USER_"; break;
            case APPLICATION: id="APPL_"; break;
            case NODE: id="NODE_"; break;
            case ADMIN: id="ADMIN_"; break;
            case PRIV: id="PRIV_"; break;
            case PRIVUSER: id="PRIVUSER_"; break;
            case SYSTEMUSER: id="SYSUSER_"; break;
            // SERVICE sessions receive the same "USER_" prefix as plain user sessions.
            case SERVICE: id="USER_"; break;
            case MONITORUSER :id="MONUSER_"; break;
            default: id="UNKN_"; 
        }
        id+=master+"_";
        String rawid=id+sid; 
        m_id= id + Utils.getBase64SHA256(secret.getBytes(StandardCharsets.UTF_8), rawid.getBytes(StandardCharsets.UTF_8));
        return rawid;
    }
        
    public String getId()
    {
        return m_id;
    }

    /**
     * Application, node and service sessions all share m_cacheId, so getApplication and getNode
     * return the same field whatever the type is.
     */
    public void setApplication(final String workspace, final String application, final Id cacheId)
    {
        m_cacheId =cacheId;
        m_user = "APPLICATION:"+workspace +"/"+application;
        m_type = APPLICATION;
    }
    
    public Id getApplication()
    {
        return m_cacheId;
    }

    public void setNode(final String node, final Id cacheId)
    {
        m_cacheId =cacheId;
        m_user = "NODE:"+node;
        m_type = NODE;
    }
    
    public Id getNode()
    {
        return m_cacheId;
    }
   
    public void setAdmin(final String id)
    {
        m_user = "ADMIN:"+id;
        m_type = ADMIN;
    }
    
    public void setSystemUser(final String id)
    {
        m_user = "SYSUSER:"+id;
        m_type = SYSTEMUSER;
    }
    
    public void setMonitorUser(final String id)
    {
        m_user = "MONUSER:"+id;
        m_type=MONITORUSER;
        
    }

    public void setService(final String user, final Id cacheId)
    {
        m_cacheId =cacheId;
        m_user = "SERVICE:"+user;
        m_type = SERVICE;
    }

    public void setPrivileged(final String user)
    {
        m_user = "PRIV:"+user;
        m_type = PRIV;
    }

    public void setPrivilegedUser(final String user)
    {
        m_user = "PRIVUSER:"+user;
        m_type = PRIVUSER;
    }

    public int getType()
    {
        return m_type;
    }
    
    /**
     * PRIV, PRIVUSER, SERVICE, APPLICATION, NODE and ADMIN count as privileged; USER, SYSTEMUSER,
     * MONITORUSER and any unknown code do not.
     */
    public boolean isPrivileged()
    {
        switch(m_type)
        {
            case PRIV: 
            case PRIVUSER: 
            case SERVICE: 
            case APPLICATION: 
            case NODE: 
            case ADMIN: return true;    
            default: return false;    
        }
    }

    public boolean isSystemUser()
    {
        return m_type == SYSTEMUSER;
    }

    public boolean isMonitorUser()
    {
        return m_type == MONITORUSER;
    }
    
    
    public boolean isAdmin()
    {
        return m_type == ADMIN;
    }
    
    @Override
    public void readData(final DataInput in) throws IOException
    {
        // The type is read first because it selects which tail follows; the order must match
        // writeData.
        m_type = in.readInt();
        m_id = Utils.readUTF(in);
        m_token = Utils.readUTF(in);
        // Only USER sessions carry security-context bytes; the other types leave m_secContextBytes
        // untouched on read.
        if (m_type == USER)
        {
            m_user = Utils.readUTF(in);
            m_secContextBytes = Utils.readByte(in);
        }
        else if (m_type==APPLICATION || m_type == NODE || m_type == SERVICE)
        {
            m_cacheId = Utils.readId(in);
        }
        else if (m_type==ADMIN || m_type == SYSTEMUSER || m_type==MONITORUSER ||  m_type == PRIV || m_type == PRIVUSER )
        {
            m_user = Utils.readUTF(in);
        }
    }
    
    @Override
    public void writeData(final DataOutput out) throws IOException
    {
        // Writes exactly the same type-dependent layout that readData expects.
        out.writeInt(m_type);
        Utils.writeUTF(out, m_id);
        Utils.writeUTF(out, m_token);
        if (m_type == USER)
        {
            Utils.writeUTF(out, m_user);
            Utils.writeByte(out, m_secContextBytes);
        }
        else if (m_type== APPLICATION || m_type == NODE || m_type == SERVICE)
        {
            Utils.writeId(out,  m_cacheId);
        }
        else if (m_type==ADMIN || m_type == SYSTEMUSER || m_type==MONITORUSER || m_type == PRIV || m_type == PRIVUSER )
        {
            Utils.writeUTF(out, m_user);
        }
    }
}
