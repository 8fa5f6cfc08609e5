package com.sybase.esp.cluster.security;

import javax.security.auth.callback.Callback;

/**
 *
 * An implementation of JAAS Callback to transport a Kerberos ticket for authentication
 *
 */
public class KerberosCallback implements Callback
{
    /**
     * Must be set by the handler. commit() passes the whole array to acceptSecContext and reads
     * its length.
     */
    private byte[] m_ticket;

    /**
     * Get the Kerberos ticket
     */
    public byte[] getTicket()
    {
        return m_ticket;
    }

    /**
     * Set the Kerberos ticket
     */
    public void setTicket(byte[] ticket)
    {
        m_ticket = ticket;
    }
}
