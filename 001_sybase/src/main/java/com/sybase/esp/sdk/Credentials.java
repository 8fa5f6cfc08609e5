package com.sybase.esp.sdk;

import com.sybase.esp.sdk.impl.DataBufferHelperV2;
import com.sybase.esp.sdk.impl.GatewayBlockOpcode;
import com.sybase.esp.sdk.impl.RelativeRowWriterImplV2;
import com.sybase.esp.sdk.impl.security.CredentialsKerberos;
import com.sybase.esp.sdk.impl.security.CredentialsProjectRSA;
import com.sybase.esp.sdk.impl.security.CredentialsServerRSA;
import com.sybase.esp.sdk.impl.security.CredentialsSessionId;
import com.sybase.esp.sdk.impl.security.CredentialsUserPassword;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.xmlrpc.client.XmlRpcClient;

/**
 * The credentials object is used to define how a user will authenticate to a server or project. 
 * The credentials object is generated via a calling the Builder helper class.
 */
public abstract class Credentials
{

    protected final Type   m_type;
    protected final String m_user;
    protected final String m_password;
    protected final String m_sessionId;

    protected final File m_keyFile;
    protected final String m_appName;
    /**
     * This map belongs to this object. The constructor copies the builder's options into it, so
     * later addUserOptions calls on the builder do not change credentials that were already
     * created.
     */
    protected final Map<String, Object> m_userOptions = new HashMap<String, Object>();

    protected final String m_userClass;

    protected final boolean m_trace;
    
    protected final File m_keyStore;
    protected final String m_keyStorePassword;

    protected final boolean m_standaloneSsl;
    protected final String 	m_digest;
    protected final String	m_signature;
    protected final String	m_provider;

    protected final String	m_ticketCache;
    protected final String	m_service;

    /**
     * Builder.create() rejects CUSTOM with UnsupportedOperationException. Every other value has
     * its own validation and subclass there.
     */
    public enum Type
    {
	USER_PASSWORD,
	PROJECT_RSA,
	SERVER_RSA,
	KERBEROS,
	SESSION_ID,
	CUSTOM
    }
	
    /**
     * Only Builder.create() calls this, after it has validated the fields the chosen Type needs.
     * The fields are copied once and are final afterwards.
     */
    protected Credentials(Builder builder)
    {
	m_type = builder.m_type;
	m_user = builder.m_user;
	m_password = builder.m_password;
	m_sessionId = builder.m_sessionId;
	m_appName = builder.m_appName;
	m_keyFile = builder.m_keyFile;
	m_userClass = builder.m_userClass;

	m_userOptions.putAll(builder.m_userOptions);
	m_trace = builder.m_trace;
	
	m_keyStore = builder.m_keyStore;
	m_keyStorePassword = builder.m_keyStorePassword;

	m_ticketCache = builder.m_ticketCache;
	m_service = builder.m_service;
	m_standaloneSsl = builder.m_standaloneSsl;	

	// Each of digest, signature and provider falls back on its own default when the builder left
	// it null. For example, setting only the digest to SHA1 still gives SHA1withRSA and
	// SunRsaSign.
	if (builder.m_digest != null)
	    {
		m_digest = builder.m_digest;
	    }
	else {
	    m_digest = "MD5";
	}
	if (builder.m_signature != null)
	    {
		m_signature = builder.m_signature;
	    }
	else
	    {
		m_signature = "SHA1withRSA";
	    }
	if (builder.m_provider != null)
	    {
		m_provider = builder.m_provider;
	    }
	else
	    {
		m_provider = "SunRsaSign";
	    }
    }		

    public Type
    getType()
    {
	return m_type;
    }
	
    public String
    getUser()
    {
	return m_user;
    }
	
    public String getPassword() {
	return m_password;
    }
	
    public String
    getSessionId() 
    {
	return m_sessionId;
    }

    public File
    getKeyFile()
    {
	return m_keyFile;
    }
	
    public File
    getKeystore()
    {
	return m_keyStore;
    }
   
    public String
    getTicketCache() 
    {
	return m_ticketCache;
    }
	
    public String
    getService() 
    {
	return m_service;
    }

    public boolean isSsl()
    {
	return m_standaloneSsl;
    }

    // The following should not be used via normal execution paths
    // But rather, just rely on the abstraction and have the API take care 
    // of these calls.
    @Deprecated
    public abstract void
        doChannelAuthenticate(java.nio.channels.SocketChannel c) throws IOException, LoginException;
	
    @Deprecated
    public void
        doChannelAuthenticate(SocketChannel c, String sessionId) throws IOException, LoginException
    {
	ByteBuffer b, outb;
	RelativeRowWriterImplV2 rw;

	// Builds a single-row gateway block holding the AUTHENTICATE_CLIENT_SESSION opcode followed by
	// the session id. This is the same block that formatGatewayBuffer(String) returns.
	rw = new RelativeRowWriterImplV2(null, 1, 0, -1, null);
		
	rw.startRow();
	rw.setOperation(GatewayBlockOpcode.AUTHENTICATE_CLIENT_SESSION);
	rw.setString(sessionId);
	rw.endRow();
	outb = rw.getBuffer();
		
	// Write out the buffer
	int numWritten = c.write(outb);
	// A channel write can take fewer bytes than remain, so the loop keeps writing until the buffer
	// is drained.
	while (numWritten != -1 && outb.hasRemaining())
	    {
		numWritten = c.write(outb);
	    }

	// The whole reply must fit in 1024 bytes. ByteBuffer.limit() throws IllegalArgumentException
	// if the length in the header exceeds the capacity.
	b = ByteBuffer.allocate(1024);
	b.clear();
		
	int numRead;
		
	// read the header
	b.limit(4);
	// Reads only the 4-byte length header first. The loop covers short reads, and -1 means the
	// peer closed the stream before the header was complete.
	numRead = c.read(b);
	while (numRead != -1 && b.hasRemaining())
	    {
			numRead = c.read(b);
	    }
	if (numRead == -1)
	    {
		throw new IOException();
	    }
		
	// read the block
	b.limit((int)b.getInt(0));
		
	numRead = c.read(b);
	while (numRead != -1 && b.hasRemaining())
	    {
			numRead = c.read(b);
	    }
	if (numRead == -1)
	    {
		throw new IOException();
	    }
	// Rewinds to offset 0 so the opcode is parsed from the start of the block, header included.
	b.flip();

	// Any reply opcode other than EXP_SUCCESS counts as a login failure.
	if (DataBufferHelperV2.getOperationEnum(b) != GatewayBlockOpcode.EXP_SUCCESS)
	    {
		throw new LoginException("Authentication Failure");
	    }
    }		
	
    @Deprecated
    public abstract String
	doProjectAuthenticate(XmlRpcClient client, String workspace, int timeout) throws
        IOException, LoginException;
    
	@Deprecated
    public abstract String
        doServerAuthenticate(XmlRpcClient client, String workspace, int timeout) throws
        IOException, LoginException;
	
    public abstract void 
        formatServerCredentials(boolean useSecureString, byte[] secureData, Map<Object,Object> map)
        throws LoginException, IOException;
    
    public abstract String interpretServerResponse(Map<String, Object> returnVal)
        throws LoginException;
    
    public abstract Object[] formatProjectCredentials()
        throws LoginException;
    
    //Returns a String that can be sent to the server (for instance, over
    //ws) to authenticate as a project.
    public abstract String getProjectAuthenticationMethodName()
        throws LoginException;
    
    public abstract String interpretProjectResponse(Map<Object, Object> iData)
        throws LoginException;

    //Constructs a buffer for authentication over the gateway
    public abstract ByteBuffer formatGatewayBuffer()
        throws LoginException, IOException;
    
    /**
     * Needs no state from this object, so every credential type can use it for session-id gateway
     * authentication.
     */
    public ByteBuffer formatGatewayBuffer(String sessionId)
        throws LoginException, IOException
    {
	RelativeRowWriterImplV2 rw;
		
	rw = new RelativeRowWriterImplV2(null, 1, 0, -1, null);
	rw.startRow();
	rw.setOperation(GatewayBlockOpcode.AUTHENTICATE_CLIENT_SESSION);
	rw.setString(sessionId);
	rw.endRow();
		
	return rw.getBuffer();
    }
	
    //Checks for authentication over the gateway
    public abstract void interpretGatewayResponse( ByteBuffer b )
	throws LoginException;

    /**
     * Builder class for credentials object. Builder is created via Credentials.Type constructor
     * and then the desired properties are set via corresponding mutators. Each mutator
     * returns the builder allowing for cascading calls on successive mutators after the constructor. 
     * 
     * Parameters not explicitly set receive default values in the Credentials constructor.
     */
	public static class Builder
	{
	    final Type   m_type;
	    String m_user = null;
	    String m_password = null;
	    String m_sessionId = null;

	    File m_keyFile = null;
	    Map<String, Object> m_userOptions = new HashMap<String, Object>();
	    String m_userClass = null;

	    String	m_appName = null;
	    
	    boolean m_trace = false;
	    
	    File		m_keyStore;
	    String	m_keyStorePassword;

	    String 	m_digest = null;
	    String	m_signature = null;
	    String	m_provider = null;
	    String	m_ticketCache = null;
	    String	m_service = null;
	    boolean m_standaloneSsl = false;
		
	  /**
      * The user name to authenticate with.
	  * @param userName
	  * @return The current builder instance.
      */
	   public Builder setUser(String userName)
	    {
		m_user = userName;
		return this;
	    }

	    
	  /**
      * The password to authenticate with.
	  * @param password
	  * @return The current builder instance.
      */
	    public Builder
	    setPassword( String password )
	    {
		m_password = password;
		return this;
	    }

	    
      /**
      * Sets the session id used for SESSION_ID authentication.
	  * @param sessionId
	  * @return The current builder instance.
      */
	    public Builder
	        setSessionId( String sessionId )
	    {
	    	m_sessionId = sessionId;
	    	return this;
	    }
        
	    
	  /**
      * Sets the application name.
	  * @param name
	  * @return The current builder instance.
	  */
	    public Builder setAppName(String name)
	    {
	        m_appName = name;
	        return this;
	    }
        
	  /**
      * Sets the private key file used for PROJECT_RSA authentication.
	  * @param keyFile
	  * @return The current builder instance.
	  * @throws FileNotFoundException if the key file does not exist
	  */
	    public Builder setPrivateKeyFile(File keyFile) throws FileNotFoundException
	    {
		if( keyFile.exists() )
		{
		    m_keyFile = keyFile;
		}
		else
		{
		    throw new java.io.FileNotFoundException(keyFile.getAbsolutePath());
		}
		
		return this;
	    }

	    
	    /**
	     * Sets the keystore used for SERVER_RSA authentication.
	     * 
	     * @param keyStore A file containing keys/certificates.
	     * @param keyStorePassword The password for accessing the keystore.
	     * @return The current builder instance.
	     * @throws FileNotFoundException if the keystore does not exist
	     */
	    public Builder setKeystore(File keyStore, String keyStorePassword) throws FileNotFoundException
	    {
		if( keyStore.exists() )
		{
		    m_keyStore = keyStore;
		    m_keyStorePassword = keyStorePassword;
		}
		else
		{
		    throw new java.io.FileNotFoundException(keyStore.getAbsolutePath());
		}
		
		return this;
	    }
	    
        /**
        * Sets the location of the Kerberos ticket cache.
        * 
        * Default: none
        * 
        * @param ticketCache The full path of Kerberos ticket cache.
        * @return The current builder instance.
        */
	   public Builder setTicketCache(String ticketCache) 
	    {
		m_ticketCache = ticketCache;
		return this;
	    }
	    
        /**
        * Sets the service principal name for use with Kerberos. If not set, the
        * ESP_SERVICE_NAME environment variable is used when create() is called.
        * 
        * @param service The service principal name
        * @return The current builder instance.
        */
	    public Builder setService(String service) 
	    {
		m_service = service;
		return this;
	    }
	    
	    
        /**
        * Sets the digest, signature and provider algorithms.
        * 
        * Defaults (if not called): MD5, SHA1withRSA, SunRsaSign respectively.
        * 
        * @param digest Digest algorithm, e.g. MD5, SHA1
        * @param signature Signature algorithm, e.g. SHA1withRSA
        * @param provider Java cryptography provider, e.g. SunRsaSign
        * @return The current builder instance.
        */
	    public Builder setAuthenticationDetails(String digest,
	    										String signature,
	    										String provider)
	    {
	        m_digest = digest;
	        m_signature = signature;
	        m_provider = provider;
	        return this;
	    }
	    
        /**
        * This enables SSL/TLS mode on the connection.
        * @param standaloneSsl define whether standalone SSL/TLS should be used. false by default.
        * @return The current builder instance.
        */
	   public Builder setStandaloneSslMode (boolean standaloneSsl)
	    {
	        m_standaloneSsl = standaloneSsl;
	        return this;
	    }
	    
        /**
        * Sets the name of the user class.
        * @param userClass The user class to be identified.
        * @return The current builder instance.
        */
	   public Builder setUserClass(String userClass)
	    {
		m_userClass = userClass;
		return this;
	    }
    	
       /**
       * Adds a user option.
       * 
       * Note: primitives must be passed boxed.
       * 
       * @param paramName The parameter name 
       * @param paramValue the parameter value
       * @return The current builder instance.
       */
	   public Builder addUserOptions(String paramName, Object paramValue)
	    {
		// Adding an option under a name that is already present replaces the earlier value.
		m_userOptions.put(paramName, paramValue);
		return this;
	    }

       /**
       * Sets the trace flag.
       * @param flag true enables tracing, false disables it.
       * @return The current builder instance.
       * @deprecated
       */
	   @Deprecated
	   public Builder
	        setTrace( boolean flag )
	    {
		m_trace = flag;
		return this;
	    }

		
	   /**
       * Creates the credentials object for the Type passed to the builder constructor,
       * validating the settings required by that type.
	   * @return The credentials object.
	   */
	    public Credentials create()
	        {
			// Each call validates the builder again and returns a new object. Every Type is either
			// rejected by an exception or assigned a subclass, so the result is never null.
			Credentials rv = null;
			// Switching on a null type throws NullPointerException.
			switch (m_type)
			    {
			    case CUSTOM:
				throw new UnsupportedOperationException();
			    case USER_PASSWORD:
				// Only null is rejected here. Empty user names and passwords are allowed, unlike
				// an empty session id.
				if (null == m_user || null == m_password) 
				    {
					throw new IllegalStateException(Type.USER_PASSWORD + ": User or password cannot be null");
				    }
				rv = new CredentialsUserPassword(this);
				break;
			    case PROJECT_RSA:
				if (null == m_user || null == m_keyFile) 
				    {
					throw new IllegalStateException(Type.PROJECT_RSA + ": User or keyFile cannot be null");
				    }
				if( false == m_keyFile.exists() )
				    {
					throw new IllegalStateException(Type.PROJECT_RSA + ": KeyFile not found");
				    }
				rv = new CredentialsProjectRSA(this);
				break;
			    case SERVER_RSA:
				if (null == m_user || null == m_keyStore) 
				    {
					throw new IllegalStateException(Type.SERVER_RSA + ": User or keystore cannot be null");
				    }
				if( false == m_keyStore.exists() )
				    {
					throw new IllegalStateException(Type.SERVER_RSA + ": Keystore not found");
				    }
				rv = new CredentialsServerRSA(this);
				break;
			    case KERBEROS:
				// A service name is required
				if (null == m_service || m_service.trim().isEmpty())
				    {
					// try to use the environment variable
					String service = System.getenv("ESP_SERVICE_NAME");
					if (null == service || service.trim().isEmpty())
					    {
						throw new IllegalStateException(Type.KERBEROS + ": Service principal name cannot be null");
					    }
					else
					    {
						m_service = service;
					    }
				    }
				rv = new CredentialsKerberos(this);
				break;
			    case SESSION_ID:
				if (null == m_sessionId || m_sessionId.trim().isEmpty()) 
				    {
					throw new IllegalStateException(Type.SESSION_ID + ": Session Id cannot be null");
				    }
				// The trimmed id is stored back into the builder, so the credentials object never
				// sees the surrounding whitespace.
				m_sessionId = m_sessionId.trim();
				rv = new CredentialsSessionId(this);
				break;
			    }
			return rv;			
	        }

	    /**
	     * The type is fixed here and cannot change. It decides which fields create() requires.
	     */
	    public Builder(Type type)
	    {
		m_type = type;
	    }
	}
}
