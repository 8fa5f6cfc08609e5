/*
 * Authenticates a caller who proves possession of a private key. The callback handler supplies
 * data, a digest of that data, a signature over it, the matching public key and an alias. verify
 * recomputes the digest with the configured algorithm and compares it, then checks the signature
 * with the public key; the alias becomes the principal name. login only builds the principal,
 * commit adds it to the Subject, and logout, or abort after a commit, removes it.
 */
package com.sybase.esp.cluster.security;

import com.sybase.esp.cluster.i18n.Message;
import com.sybase.security.provider.BasicSecNamePrincipal;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.Signature;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Logger;

/**
 *
 * A JAAS LoginModule to authenticate credentials by verifying a digest and signature
 *
 */
public class RsaLoginModule implements LoginModule
{
    private static Logger LOGGER = Logger.getLogger(RsaLoginModule.class);

    protected Subject m_subject;
    protected CallbackHandler m_callbackHandler;
    protected Map<String, Object> m_sharedState;
    protected Map<String, Object> m_options;
    protected boolean m_loginSuccess = false;
    protected boolean m_commitSuccess = false;

    private RsaUserPrincipal m_principal;

    /**
     * Names read from the options in initialize: Digester for MessageDigest, Algorithm and an
     * optional Provider for Signature. They are looked up only when verify runs, so a bad name
     * shows up as a failed login.
     */
    protected String m_digester;
    protected String m_provider;
    protected String m_algorithm;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map<String, ?> sharedState, Map<String, ?> options)
    {
        m_subject = subject;
        m_callbackHandler = callbackHandler;
        m_sharedState = (Map<String, Object>)sharedState;
        m_options = (Map<String, Object>)options;

        m_digester = (String)m_options.get("Digester");
        m_provider = (String)m_options.get("Provider");
        m_algorithm = (String)m_options.get("Algorithm");
    }

    @Override
    public boolean login() throws LoginException
    {
        // No handler means no credentials, so login logs and returns the current flag without
        // throwing.
        if(m_callbackHandler == null)
        {
            Message._700184.debug(LOGGER);
            return m_loginSuccess;
        }

        RsaCallback rsaCallback = new RsaCallback();

        try
        {
            m_callbackHandler.handle(new Callback[] {rsaCallback});
        }
        catch (UnsupportedCallbackException e)
        {
            throw new LoginException(e.getMessage());
        }
        catch (IOException e)
        {
            throw new LoginException(e.getMessage());
        }

        // Every verification failure, including an exception inside verify, throws the same
        // LoginException.
        if(!verify(rsaCallback))
        {
            throw new LoginException(Message._700185.getMessage());
        }

        m_loginSuccess = true;
        // The principal is named by the alias exactly as the callback gave it.
        m_principal = new RsaUserPrincipal(rsaCallback.getAlias());

        return m_loginSuccess;
    }

    @Override
    public boolean logout() throws LoginException
    {
        if(!m_subject.isReadOnly())
        {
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
        // Only a committed principal needs removing; the return value is the login flag.
        if(m_commitSuccess)
        {
            logout();
        }
        return m_loginSuccess;
    }

    private boolean verify(RsaCallback rsaCallback)
    {
        try
        {
            // With Digester SHA-256, for example, the data yields a 32-byte digest that must equal
            // the supplied digest byte for byte. A mismatch returns false before any signature
            // work is done.
            MessageDigest md = MessageDigest.getInstance(m_digester);
            md.update(rsaCallback.getData());
            byte[] digest = md.digest();

            if(!Arrays.equals(rsaCallback.getDigest(), digest))
            {
                return false;
            }

            Signature signature = null;

            // A missing or empty Provider lets Signature.getInstance pick the first installed
            // provider that supports the algorithm.
            if(m_provider == null || m_provider.isEmpty())
            {
                signature = Signature.getInstance(m_algorithm);
            } else
            {
                signature = Signature.getInstance(m_algorithm, m_provider);
            }
            // Verifies over the same data that was digested, using the public key supplied in the
            // callback.
            signature.initVerify(rsaCallback.getPublicKey());
            signature.update(rsaCallback.getData());

            return signature.verify(rsaCallback.getSignature());
        }
        catch (Exception e)
        {
            // Any exception, such as an unknown algorithm name, null data or an unusable key, is
            // logged at debug level and counts as failed verification.
            Message._700186.debug(LOGGER, e);
            return false;
        }
    }

    /**
     * Principal whose name is the key alias.
     */
    public static class RsaUserPrincipal extends BasicSecNamePrincipal
    {
        public RsaUserPrincipal(String alias)
        {
            super(alias);
        }
    }
}
