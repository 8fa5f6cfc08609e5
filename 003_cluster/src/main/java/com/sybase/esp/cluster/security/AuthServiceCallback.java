package com.sybase.esp.cluster.security;

import com.sybase.esp.cluster.AuthService;

import javax.security.auth.callback.Callback;

/**
 *
 * An implementation of JAAS Callback to retrieve an <code>AuthService</code> object
 *
 */
public class AuthServiceCallback implements Callback
{
    /**
     * Set by the CallbackHandler. ClusterLoginModule calls authenticate on it, so leaving it unset
     * throws NullPointerException.
     */
    private AuthService m_service;

    /**
     * Set the <code>AuthService</code>
     * @param service
     */
    public void setAuthService(AuthService service)
    {
        m_service = service;
    }

    /**
     * Get the <code>AuthService</code>
     * @return AuthService
     */
    public AuthService getService()
    {
        return m_service;
    }
}
