/*
 * Checks a user name and password by asking the caller's callback handler for the name, the
 * password and an AuthService, then calling that service's authenticate. login only records the
 * outcome and builds the principal. commit adds the principal to the Subject, and logout, or abort
 * after a commit, removes it. This follows the JAAS order of login, then commit or abort.
 */
package com.sybase.esp.cluster.security;

import com.sybase.esp.cluster.i18n.Message;
import com.sybase.security.provider.BasicSecNamePrincipal;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Logger;

/**
 *
 * A JAAS LoginModule to authenticate credentials against the Cluster AuthService
 *
 */
public class ClusterLoginModule implements LoginModule
{
    private static Logger LOGGER = Logger.getLogger(ClusterLoginModule.class);

    protected Subject m_subject;
    protected CallbackHandler m_callbackHandler;
    protected Map<String, Object> m_sharedState;
    protected Map<String, Object> m_options;
    protected boolean m_loginSuccess = false;
    protected boolean m_commitSuccess = false;

    private ClusterUserPrincipal m_principal;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map<String, ?> sharedState, Map<String, ?> options)
    {
        m_subject = subject;
        m_callbackHandler = callbackHandler;
        m_sharedState = (Map<String, Object>)sharedState;
        m_options = (Map<String, Object>)options;
    }

    @Override
    public boolean login() throws LoginException
    {
        // Without a handler there is no way to get credentials, so login logs and returns the
        // current flag without throwing.
        if(m_callbackHandler == null)
        {
            Message._700192.debug(LOGGER);
            return m_loginSuccess;
        }

        NameCallback nameCallback = new NameCallback("Username: ");
        PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
        AuthServiceCallback authServiceCallback = new AuthServiceCallback();

        try
        {
            // A single handle call must fill all three callbacks, including the AuthService; both
            // handler failures become LoginExceptions carrying their message.
            m_callbackHandler.handle(new Callback[] {nameCallback, passwordCallback, authServiceCallback});
        }
        catch (UnsupportedCallbackException e)
        {
            throw new LoginException(e.getMessage());
        }
        catch (IOException e)
        {
            throw new LoginException(e.getMessage());
        }

        // The service decides whether the credentials are valid; a false result throws instead of
        // returning false.
        if(!authServiceCallback.getService().authenticate(nameCallback.getName(),
                                                          passwordCallback.getPassword()))
        {
            throw new LoginException(Message._700193.getMessage());
        }

        m_loginSuccess = true;
        // Built here but added to the Subject only in commit.
        m_principal = new ClusterUserPrincipal(nameCallback.getName());

        return m_loginSuccess;
    }

    @Override
    public boolean logout() throws LoginException
    {
        if(!m_subject.isReadOnly())
        {
            // A read-only Subject keeps the principal; logout reports true either way.
            m_subject.getPrincipals().remove(m_principal);
        }
        return true;
    }

    @Override
    public boolean commit() throws LoginException
    {
        // Reset first, so a commit after a failed login reports false.
        m_commitSuccess = false;
        if(m_loginSuccess)
        {
            Set<Principal> principals = m_subject.getPrincipals();
            principals.add(m_principal);
            m_commitSuccess = true;
        }
        return m_commitSuccess;
    }

    @Override
    public boolean abort() throws LoginException
    {
        // Only a committed principal needs removing; the return value is the login flag, not
        // whether anything was undone.
        if(m_commitSuccess)
        {
            logout();
        }
        return m_loginSuccess;
    }

    static class ClusterUserPrincipal extends BasicSecNamePrincipal
    {
        private static final long serialVersionUID = 1L;

        protected ClusterUserPrincipal(String userName)
        {
            super(userName);
        }
    }
}
