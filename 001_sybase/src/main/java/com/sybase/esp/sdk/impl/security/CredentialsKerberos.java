/*
 * Builds Kerberos credentials for server login: formatServerCredentials logs in through the JDK
 * Kerberos login module using a ticket cache, starts a GSS-API context for the service principal
 * and puts the first context token in the output map, and interpretServerResponse reads the
 * session id from the reply. For projects and gateways it sends the user name and password
 * instead, as an XML-RPC parameter list or a row-encoded authenticate-client block, and checks the
 * matching replies. The three socket-based authenticate methods only throw.
 */
package com.sybase.esp.sdk.impl.security;

import com.sun.security.auth.module.Krb5LoginModule;
import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.impl.DataBufferHelperV2;
import com.sybase.esp.sdk.impl.GatewayBlockOpcode;
import com.sybase.esp.sdk.impl.RelativeRowWriterImplV2;
import com.sybase.esp.sdk.internal.ProjectGateway;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Formats credentials to send to the server using Kerberos authentication.
 *
 */
public class CredentialsKerberos
	extends Credentials
{
    /**
     * Mechanism and name-type OIDs, created on first use by formatServerCredentials and shared by
     * all instances.
     */
    private static Oid s_krb5Oid;
    private static Oid s_krb5PrincipalNameType;
    private static GSSManager s_gssManager;
	static {
	    s_gssManager = GSSManager.getInstance();
	}

	/**
	 * Carries either the token or the GSSException out of the PrivilegedAction, whose run cannot
	 * throw checked exceptions; one of the two is null.
	 */
	private static class ContextResult {
        private byte[] m_ticket;
        private GSSException m_exception;
		public ContextResult(byte[] ticket, GSSException exception) {
		    m_ticket = ticket;
		    m_exception = exception;
		}
	}
	
	public CredentialsKerberos(final Credentials.Builder builder) {
	    super(builder);
	}
	
	@Override
    @Deprecated
    public void doChannelAuthenticate(final SocketChannel channel)
        throws IOException, LoginException
    {
	    throw new LoginException ("Authentication failure");
    }

	@Override
    @Deprecated
    public String doProjectAuthenticate(final XmlRpcClient client, final String host, final int port)
        throws IOException, LoginException
    {
	    throw new LoginException ("Authentication failure");
    }
    
	@Override
    @Deprecated
    public String doServerAuthenticate(XmlRpcClient client, String host, int port)
        throws IOException, LoginException
    {
	    throw new LoginException ("Authentication failure");
    }

	@Override
    public void formatServerCredentials(boolean hashin, byte[] salt, Map<Object, Object> outputMap)
	    throws LoginException, IOException
    {
	    try {
            // Checked again under the class lock so concurrent first calls create each Oid only
            // once.
            if (s_krb5Oid == null) {
                synchronized(CredentialsKerberos.class) {
                    if (s_krb5Oid == null) {
                        s_krb5Oid = new Oid("1.2.840.113554.1.2.2");
                    }
                }
            }
            if (s_krb5PrincipalNameType == null) {
                synchronized(CredentialsKerberos.class) {
                    if (s_krb5PrincipalNameType == null) {
                        s_krb5PrincipalNameType = new Oid("1.2.840.113554.1.2.2.1");
                    }
                }
            }
        } catch (GSSException e) {
            throw new LoginException(e.getMessage());
        }
        final Krb5LoginModule krb5 = new Krb5LoginModule();

        Map<String, Object> sharedState = new HashMap<String, Object>();

        Map<String, Object> options = new HashMap<String, Object>();
        // Take tickets from the cache, never prompt, act as initiator and reread the Kerberos
        // configuration on each login.
        options.put("useTicketCache", "true");
        options.put("doNotPrompt", "true");
        options.put("isInitiator", "true");
        options.put("refreshKrb5Config", "true");
        
        // A blank user sets no principal, leaving the choice to the login module.
        if (m_user != null && ! m_user.trim().isEmpty()) {
            options.put("principal", m_user);
        }
        if (m_ticketCache != null && ! m_ticketCache.trim().isEmpty()) {
            options.put("ticketCache", m_ticketCache);
        }
        
        final Subject subject = new Subject();
        try {
            // No callback handler is given, so with doNotPrompt a missing ticket makes the login
            // fail rather than ask.
            krb5.initialize(subject, null, sharedState, options);
            krb5.login();
            krb5.commit();
        
            // m_service is parsed as a Kerberos principal name for the target service.
            final GSSName name = s_gssManager.createName(m_service, s_krb5PrincipalNameType);

            final GSSContext context = s_gssManager.createContext(name, s_krb5Oid, null, GSSContext.DEFAULT_LIFETIME);
            // Runs under the logged-in Subject so the GSS context can find its Kerberos
            // credentials.
            ContextResult status = Subject.doAs(subject, new PrivilegedAction<ContextResult>() {
            
                @Override
                public ContextResult run() {
                    try {
                        byte[] ticket = new byte[0];
                        // With mutual authentication and delegation off, initSecContext on empty
                        // input yields the one token sent to the server.
                        context.requestMutualAuth(false);
                        context.requestCredDeleg(false);
                        ticket = context.initSecContext(ticket, 0, ticket.length);
                        return new ContextResult(ticket, null);
                    } catch (GSSException gsse) {
                        return new ContextResult(null, gsse);
                    }
                }
            });
        
            if (status.m_ticket == null) {
                throw new LoginException(status.m_exception.getMessage());
            }
            
            outputMap.put("login-type", "krb");
            outputMap.put("login-krb-ticket", status.m_ticket);
        } catch (Exception e) {
            if (e.getMessage() != null && ! e.getMessage().isEmpty()) {
                throw new LoginException(e.getMessage());
            } else {
                throw new LoginException("Authentication failure: " + e.toString());
            }
        }
    }
    
    @Override
    public String interpretServerResponse(Map<String, Object> inputMap)
        throws LoginException
    {
        // Any rpc-status other than success fails, with rpc-failure appended when present.
        if ("success".compareTo((String)inputMap.get("rpc-status")) != 0) {
            String msg = (String)inputMap.get("rpc-failure");
            if (null != msg) {
                throw new LoginException("Authentication failure: " + msg);
            } else {
                throw new LoginException("Authentication failure");
            }
        }
        return (String)inputMap.get("session-id");
    }

    @Override
    public Object[] formatProjectCredentials() throws LoginException {
        // Project login sends the user name and password as the two XML-RPC parameters.
        return new Object [] {m_user, m_password};
    }

    @Override
    public String getProjectAuthenticationMethodName() throws LoginException {
        return ProjectGateway.Method.LOGIN.method();
    }

    @Override
    public String interpretProjectResponse(Map<Object, Object> inputMap) throws LoginException {
    	// Example: status 3 with messages a and b gives "Server error (3) :a:b:"; status 0 returns
    	// the HASH entry.
    	int status = ((Integer)inputMap.get(ProjectGateway.RpcConstants.STATUS.val));
    	if ( status != 0 ) {
    	    Object[] msgs = (Object[])inputMap.get(ProjectGateway.RpcConstants.ERR_MSGS.val);
    	    String errors = "Server error (" + status + ") :";
    	    for ( Object err : msgs ) {
    	    	errors += err + ":";
    	    }
    	    throw new LoginException(errors);
        }

    	return (String) inputMap.get(ProjectGateway.RpcConstants.HASH.val);
    }

	@Override
	public ByteBuffer formatGatewayBuffer() throws LoginException, IOException {
		// The block holds the authenticate-client operation followed by the user name and then the
		// password.
		RelativeRowWriterImplV2 rowWriter = new RelativeRowWriterImplV2(null, 2, 0, -1, null);
	    rowWriter.startRow();
	    rowWriter.setOperation(GatewayBlockOpcode.AUTHENTICATE_CLIENT);
	    rowWriter.setString(m_user);
	    rowWriter.setString(m_password);
	    rowWriter.endRow();
	    ByteBuffer bb = rowWriter.getBuffer();
	    return bb;
	}

	@Override
	public void interpretGatewayResponse(ByteBuffer buf) throws LoginException {
		// Any opcode other than EXP_SUCCESS counts as a failed login.
		if (DataBufferHelperV2.getOperationEnum(buf) != GatewayBlockOpcode.EXP_SUCCESS) {
			throw new LoginException("Authentication failure");
		}
	}
}
