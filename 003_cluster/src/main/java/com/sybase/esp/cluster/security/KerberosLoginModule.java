/*
 * Accepts a Kerberos service ticket presented by a client, building on the JDK's Krb5LoginModule
 * acting as the acceptor. initialize forces keytab use, key storage, no prompting and acceptor
 * mode, and login obtains the service's own credentials through the superclass. commit then
 * fetches the client ticket through a KerberosCallback and commits the superclass so the Subject
 * holds the service keys. It runs acceptSecContext as that Subject, and only an established
 * context lets commit return true. login, logout and abort only add debug logging around the
 * superclass calls.
 */
package com.sybase.esp.cluster.security;

import com.sun.security.auth.module.Krb5LoginModule;
import com.sybase.esp.cluster.i18n.Message;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**
 *
 * A JAAS LoginModule to extend Krb5LoginModule and identify GSSCredential with passed in ticket
 *
 */
public class KerberosLoginModule extends Krb5LoginModule
{
    private static Logger LOGGER = Logger.getLogger(KerberosLoginModule.class);

    /**
     * One GSSManager for the whole class, created once in the static block and shared by all
     * instances.
     */
    protected static GSSManager s_manager;

    protected Subject m_subject = null;
    protected CallbackHandler m_callbackHandler = null;

    static
    {
        s_manager = GSSManager.getInstance();
    }

    @Override
    public void initialize(Subject subject,
                           CallbackHandler callbackHandler,
                           Map<String, ?> stateMap,
                           Map<String, ?> options)
    {
        // set the expected kerberos behaviour
        Map<String, Object> opts = new HashMap<String, Object>(options);
        // These values are put after the options are copied, so they override any the caller set;
        // for example, a configured doNotPrompt=false becomes true.
        opts.put("useKeyTab", "true");
        opts.put("storeKey", "true");
        opts.put("doNotPrompt", "true");
        // Acceptor mode makes the superclass obtain only the credentials needed to accept a
        // client's ticket.
        opts.put("isInitiator", "false");

        m_subject = subject;
        m_callbackHandler = callbackHandler;

        // The superclass gets the copied, overridden map; the caller's options map is left as it
        // was.
        super.initialize(m_subject, callbackHandler, stateMap, opts);
    }

    @Override
    public boolean login() throws LoginException
    {
        boolean rc = false;

        try
        {
            rc = super.login();
        }
        catch (LoginException e)
        {
            Message._700197.debug(LOGGER, e);
            throw e;
        }

        return rc;
    }

    @Override
    public boolean logout() throws LoginException
    {
        boolean rc = false;

        try
        {
            rc = super.logout();
        }
        catch (LoginException e)
        {
            Message._700198.debug(LOGGER, e);
            throw e;
        }

        return rc;
    }

    @Override
    public boolean commit() throws LoginException
    {
        // Without a handler no ticket can be fetched, so commit logs and returns false without
        // ever running the superclass commit.
        if(m_callbackHandler == null)
        {
            Message._700195.debug(LOGGER);
            return false;
        }

        KerberosCallback kerberosCallback = new KerberosCallback();

        boolean rc = false;

        try
        {
            // The ticket is fetched before the superclass commit, so a handler failure throws
            // before this module has put anything into the Subject.
            m_callbackHandler.handle(new Callback[] {kerberosCallback});
        }
        catch (UnsupportedCallbackException e)
        {
            throw new LoginException(e.getMessage());
        }
        catch (IOException e)
        {
            throw new LoginException(e.getMessage());
        }

        try
        {
            // The superclass commit places the Kerberos principal and keys into the Subject, which
            // the doAs call below needs in order to accept the ticket.
            rc = super.commit();
        }
        catch (LoginException e)
        {
            Message._700199.debug(LOGGER, e);
            throw e;
        }

        if(!rc)
        {
            return rc;
        }

        final byte[] ticket = kerberosCallback.getTicket();

        // Inside Subject.doAs, a context created with null credentials uses the service keys held
        // by m_subject.
        ContextResult result = Subject.doAs(m_subject, new PrivilegedAction<ContextResult>()
        {
            @Override
            public ContextResult run()
            {
                try
                {
                    GSSContext context =
                        KerberosLoginModule.s_manager.createContext((GSSCredential)null);
                    // Only one acceptSecContext call is made; a ticket that needs further exchange
                    // rounds leaves the context not established, which fails below.
                    context.acceptSecContext(ticket, 0, ticket.length);
                    return new ContextResult(context.isEstablished(), null);
                }
                catch (GSSException e)
                {
                    return new ContextResult(false, e);
                }
            }
        });

        // There are two failure paths: a context that is not established gives the generic
        // message, and a GSSException gives its own message. Both throw after the superclass has
        // already committed.
        if (!result.m_result)
        {
            if (result.m_exception == null)
            {
                Message._700196.debug(LOGGER);
                throw new LoginException(Message._700196.getMessage());
            }
            else
            {
                Message._700200.debug(LOGGER, result.m_exception);
                throw new LoginException(result.m_exception.getMessage());
            }
        }

        return true;
    }

    @Override
    public boolean abort() throws LoginException
    {
        boolean rc = false;

        try
        {
            rc = super.abort();
        }
        catch (LoginException e)
        {
            Message._700201.debug(LOGGER, e);
            throw e;
        }

        return rc;
    }

    /**
     * Carries the outcome out of the privileged action, because run cannot throw the checked
     * GSSException.
     */
    private static class ContextResult
    {
        private boolean m_result;
        private GSSException m_exception;

        public ContextResult(boolean result, GSSException exception)
        {
            m_result = result;
            m_exception = exception;
        }
    }
}
