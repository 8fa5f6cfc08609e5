/*
 * Authenticates a client with SASL GSSAPI. It first logs in through JAAS under the configured
 * application name, then runs a challenge-response exchange with the server over a socket, inside
 * the logged-in Subject. doChannelAuthenticate works on a socket it is given, while
 * doProjectAuthenticate first asks an XML-RPC endpoint for a Kerberos port, opens its own socket
 * there and returns the text the server sends on success. Each message is a frame written by
 * protocol_write and parsed by protocol_read: one type byte, a four-byte big-endian length, then
 * the payload. Both directions share m_buffer, the socket streams and m_realm, so one negotiation
 * must end before another starts.
 */
package com.sybase.esp.sdk.impl.security;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.exception.ProjectErrorException;
import com.sybase.esp.sdk.internal.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class CredentialsGss extends Credentials {

	/**
	 * Canonical host name of the peer, handed to the SASL client as the server name.
	 */
	String        m_realm;
	/**
	 * When non-null, frames go through this channel instead of the socket streams, and protocol
	 * failures close it.
	 */
	SocketChannel m_channel;
	/**
	 * Shared frame buffer, reset to 4096 bytes at each authentication; protocol_write enlarges it
	 * for big payloads, which also raises the largest payload protocol_read accepts.
	 */
	ByteBuffer    m_buffer;
	SaslClient    sclient;
	InputStream   input = null;
	OutputStream  output = null;
	
	/**
	 * Passed to Sasl.createSaslClient as its properties; nothing is put into it here.
	 */
	Map<String, Object> props = new HashMap<String, Object>();
	
	/**
	 * Supplies credentials to the JAAS login: every authorization request is granted, names and
	 * passwords come from m_user and m_password, empty when those are null, and any other callback
	 * type aborts the login.
	 */
	private class MyCallbackHandler implements CallbackHandler {

		public void handle (Callback[] callbacks)
			throws IOException, UnsupportedCallbackException {
			
			for (Callback cb : callbacks) {
				
				if (cb instanceof AuthorizeCallback) {

					((AuthorizeCallback) cb).setAuthorized(true);
				} // AuthorizeCallback
				else if (cb instanceof NameCallback) {

					if (m_user != null) {
						((NameCallback)cb).setName(m_user);
					} else {
						((NameCallback)cb).setName("");
					}
					
				} // NameCallback for user
				else if (cb instanceof PasswordCallback) {
					
					if (m_password != null) {
						((PasswordCallback)cb).setPassword(m_password.toCharArray());
					} else {
						((PasswordCallback)cb).setPassword("".toCharArray());
					}
				} // Password Callback
				else {
					throw new UnsupportedCallbackException(cb);
				}
			} // For each callback
		} // handle			
	} // class MyCallbackHandler


	public CredentialsGss(Builder builder) {
		super(builder);
	}

	/**
	 * The login must succeed before any bytes are exchanged, because the GSSAPI client takes its
	 * Kerberos credentials from the Subject that doAs runs under. The string the negotiation
	 * returns is discarded here.
	 */
	@Override
    public void doChannelAuthenticate (final SocketChannel channel)
		throws IOException, LoginException
	{
		if (m_trace) {
			Trace.trace("CredentialsGss", "Authenticating " + m_user);
		}
		LoginContext lc = null;
		lc = new LoginContext(m_appName, new MyCallbackHandler());
		lc.login();

		m_realm = channel.socket().getInetAddress().getCanonicalHostName();
			
		try {
			input = channel.socket().getInputStream();
			output = channel.socket().getOutputStream();
		} catch (IOException ioe) {
			throw new LoginException(ioe.getMessage());
		}
		
		// With 4096 bytes, incoming payloads are capped at 4091, the capacity minus the 5-byte
		// header.
		m_buffer = ByteBuffer.allocate(4096);

		try {
			Subject.doAs(lc.getSubject(), new SaslNegotiation());
		}
		catch (PrivilegedActionException pae) {
			throw new LoginException(pae.getMessage());
		}
	} // doChannelAuthenticate


	/**
	 * Runs the exchange: read a 'Y' frame listing the server's mechanisms, answer 'Y' with GSSAPI,
	 * send the initial response as 'Y' or an empty 'N', then answer each challenge with a 'C'
	 * frame. The server must finish with 'O' followed by a 'T' frame, whose payload becomes the
	 * return value.
	 */
	private class SaslNegotiation
		implements PrivilegedExceptionAction<String>
	{
		public String run() throws IOException, SaslException {

			byte[] buffer[] = new byte[1][];
			buffer[0] = null;
	
			char c = 'X';
			try {
				// If this first read fails, the error is only printed and c keeps 'X', which the
				// check below turns into a protocol error.
				c = protocol_read(buffer);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	
			if (m_trace) {
				Trace.trace("GssClient", "got " + c + ":" + new String(buffer[0]));
			}
			if (c != 'Y') {
				throw new IOException("Protocol error. Expecting 'Y' got " + c);
			}
			String mechs = new String(buffer[0]);
			if (m_trace) {
				Trace.trace("GssClient", "mechs :" + mechs);
			}
			if (mechs.indexOf("GSSAPI") == -1) {
				if (m_channel != null) {
					m_channel.close();
				}
				throw new IOException("GSSAPI not supported by server");
			}
			
			// Sending the mechanism to the server
			mechs = "GSSAPI";
			buffer[0] = mechs.getBytes();
	
			protocol_write('Y', buffer[0].length, buffer[0]);
			
			if (m_trace) {
				Trace.trace("GssClient", "sending " + c + ":" + new String(buffer[0]));
			}
			// The reply to the mechanism choice is read but its type is not checked.
			c = protocol_read(buffer);
	
			if (m_trace) {
				Trace.trace("GssClient", "got " + c + ":" + new String(buffer[0]));
			}
			
			// Build a SaslClient object
			String mechanisms[] = new String[1];
			mechanisms[0] = "GSSAPI";
			
			// The service name comes from the ALERI_SP_SERVICE_NAME environment variable, falling
			// back to alerisp; with m_realm it identifies the server to the GSSAPI mechanism.
			String protocol = System.getenv("ALERI_SP_SERVICE_NAME");
			if (null == protocol) {
				protocol = "alerisp";
			}

			sclient = Sasl.createSaslClient (mechanisms, m_user, protocol, m_realm, props, null);
			
			if ( m_trace ) {
				Trace.trace ("GssClient" , "response ? " + sclient.hasInitialResponse());
			}
	
			// A mechanism with no initial response leaves the buffer null, which is sent as an 'N'
			// frame with no payload.
			buffer[0] = sclient.hasInitialResponse () ? sclient.evaluateChallenge(new byte[0]) : null;
	
			// If the mechanism has an initial response, send it
			if (null == buffer[0]) {
				if (m_trace) {
					Trace.trace ("GssClient", "Sending no init response (N)");
				}
				protocol_write('N', -1, null);
			} else {
				protocol_write('Y', buffer[0].length, buffer[0]);
			}
	
			byte buffer2[][] = new byte[1][];
			buffer2[0] = null;
			c = protocol_read(buffer2);
			
			// Stops when SASL completes locally or the server answers 'N'. Each server payload is
			// evaluated and the reply, possibly empty, goes back as a 'C' frame; the frame that
			// ended the loop is judged below.
			while (!sclient.isComplete() && c != 'N') {
				buffer[0] = sclient.evaluateChallenge(buffer2[0]);
				if (null == buffer[0]) {
					protocol_write('C', -1, null);
				} else {
					protocol_write('C', buffer[0].length, buffer[0]);				
				}
			
				c = protocol_read(buffer2);
			}
			
			if (c == 'N') {
				if (m_channel != null) {
					m_channel.close();
				}
				throw new IOException("Server denied authentication");
			} else if (c != 'O') {
				if (m_channel != null) {
					m_channel.close();
				}
				throw new IOException("Unexpected protocol error");
			}
	
			String ret = null;
			// Success needs one more frame of type 'T'; its payload is decoded with the platform
			// charset.
			c = protocol_read(buffer2);
			if (c != 'T') {
				if (m_channel != null) {
					m_channel.close();
				}
				throw new IOException("Protocol error. Expecting 'T' got " + c);
			}
			ret = new String(buffer2[0]);
			if (m_trace) {
				Trace.trace("GssClient", "auth success*");
			}
			return ret;
		} // run
	} // class SaslNegotiation


	@Override
    public String doProjectAuthenticate (XmlRpcClient client, String host, int port)
		throws IOException, LoginException
	{
	    StringBuilder build = new StringBuilder();
	    Formatter fmt = new Formatter(build);
	    fmt.format("http://%s:%d/RPC2", host, port);
	    
	    XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
	    config.setServerURL(new URL(fmt.toString()));

	    Object result = null;
	    Object[] params = new Object[0];
	    try {
	        result = client.execute(config, "cimarron.getKerberosServer", params);
	    } catch (XmlRpcException e) {
	    	throw new IOException("Login failed: " + fmt.toString() + " (" + e.getMessage() + ")");
        }
	    
		HashMap rtn = (HashMap)result;
		// A non-zero status aborts with the whole reply map.
		if ( (Integer)rtn.get("status") != 0 ) {
			throw new ProjectErrorException (rtn);
		}

		// The port parameter is reused to hold the Kerberos port from the reply.
		port = (Integer)rtn.get("port");
		
		SocketChannel channel = SocketChannel.open(new InetSocketAddress(host, port));
		// The finally block closes this socket whether the negotiation succeeds or fails.
		try {

		LoginContext lc = null;
		lc = new LoginContext(m_appName, new MyCallbackHandler());
		lc.login();

		m_realm = channel.socket().getInetAddress().getCanonicalHostName();
			
		try {
			input = channel.socket().getInputStream();
			output = channel.socket().getOutputStream();
		} catch (IOException ioe) {
			throw new LoginException(ioe.getMessage());
		}
		
		m_buffer = ByteBuffer.allocate(4096);

		try {
			return Subject.doAs(lc.getSubject(), new SaslNegotiation());
		}
		catch (PrivilegedActionException pae) {
			// Prefers the message of the exception thrown inside run over the wrapper's own
			// message.
			if ( pae.getException () != null ) {
				throw new LoginException (pae.getException().getMessage());
			} else {
				throw new LoginException (pae.getMessage());
			}
		}
		} finally {
			channel.close();
		}
	} // doProjectAuthenticate


	@Override
    public String doServerAuthenticate (XmlRpcClient client, String host, int port)
		throws IOException
	{
		// No server-level step for GSS; callers get null.
		return null;
	} // doServerAuthenticate


	/**
	 * Example: type 'Y' with the 6 bytes of GSSAPI becomes 11 bytes: 'Y', 00 00 00 06, then the
	 * text. A length of 0 or -1 is still written into the header but sends no data, so the frame
	 * is just the 5 header bytes.
	 */
	protected void protocol_write (char payloadType, int length, byte[] data)
		throws IOException
	{
		int totalLength = length;
		// Only a larger payload replaces the buffer; the new one stays in m_buffer for later
		// frames.
		if (length > 0 && length + 5 > m_buffer.capacity()) {
			m_buffer = ByteBuffer.allocate(length + 5);
		}
		m_buffer.clear();
		
		// Where totalLength means length of value part
		m_buffer.put((byte)(payloadType & 0x000000FF));
		m_buffer.putInt(totalLength);
		if (length > 0) {
			m_buffer.put(data);
		}
		// Flip so that only the bytes just put, from 0 up to the limit, are sent.
		m_buffer.flip();

		if (m_channel != null) {
			m_channel.write(m_buffer);
		} else if (output != null) {
			// Make sure we write enough bytes from the buffer, not just its size
			// or we will lose received data on the other side
			output.write(m_buffer.array(), 0, m_buffer.limit());
			output.flush();
		}
	} // protocol_write


	/**
	 * Read a chunk of data coming from the server, use that for authentication.
	 */
	protected char protocol_read (byte _buf[][])
		throws IOException
	{
		// Channel path: the buffer's position tracks how much has arrived, so partial reads are
		// looped until the limit is reached.
		if (m_channel != null) {
			byte cmd;
			m_buffer.clear();
			// Limiting to 5 keeps the header read from taking payload bytes before the length is
			// known.
			m_buffer.limit(5);
			int nread = m_channel.read(m_buffer);
			if (nread == -1) throw new IOException("[read channel]1 Communication error");
			
			while (m_buffer.hasRemaining()) {
				int nrem = m_channel.read(m_buffer);
				if (nrem == -1) throw new IOException("[read channel]1 Communication error");
				nread += nrem;
			}
			cmd = m_buffer.get(0);
			int len = m_buffer.getInt(1);
			// Rejects a payload that cannot fit behind the header in the current buffer.
			if (len > m_buffer.capacity() - 5) {
				throw new IOException("[read channel] Payload length " + len + " exceeds buffer size");
			}
			// A length of 0 or below, including -1, yields an empty array.
			if (len > 0) {
				m_buffer.limit(5 + len);
				nread = m_channel.read(m_buffer);
				if (nread == -1) throw new IOException("[read channel]2 Communication error");
				while (m_buffer.hasRemaining()) {
					int nrem = m_channel.read(m_buffer);
					if (nrem == -1) throw new IOException("[read channel]2 Communication error");
					nread += nrem;
				}
				_buf[0] = new byte[len];
				m_buffer.position(5);
				m_buffer.get(_buf[0]);
			} else {
				_buf[0] = new byte[0];
			}
			return (char)cmd;
		} else {
			// This nread is also the position
			int nread = 0;
			m_buffer.clear();
			m_buffer.limit(5);
			m_buffer.position(0);
			while (nread < 5) {
				int nrem = input.read(m_buffer.array(), nread, 5 - nread);
				if (nrem == -1) throw new IOException("[read stream] Communication error");
				nread += nrem;				
			}
	
			// Absolute gets read the header at offsets 0 and 1 regardless of position.
			byte cmd = m_buffer.get(0);
			int len = m_buffer.getInt(1);
			if (len > m_buffer.capacity() - 5) {
				throw new IOException("[read stream] Payload length " + len + " exceeds buffer size");
			}
			if (len > 0) {
				m_buffer.position(5);
				m_buffer.limit(5 + len);
				// Reads continue after the 5 header bytes until the whole payload is in the array.
				while (nread < len + 5) {
					int nrem = input.read(m_buffer.array(), nread, len + 5 - nread);
					if (nrem == -1) throw new IOException("[read stream]2 Communication error");
					nread += nrem;
				}

				_buf[0] = new byte[len];
				m_buffer.position(5);
				m_buffer.get(_buf[0], 0, len);
			} else {
				_buf[0] = new byte[0];
			}
	
			return (char)cmd;
		}
	} // protocol_read

	/**
	 * GSS credentials are used only through the socket negotiations above; this method and each
	 * one below throw LoginException.
	 */
	@Override
	public void formatServerCredentials(boolean hashin, byte[] salt, Map<Object, Object> outputMap) throws LoginException, IOException {
		throw new LoginException ("Unsupported authentication type");
	}

	@Override
	public String interpretServerResponse(Map<String, Object> inputMap) throws LoginException{
		throw new LoginException ("Unsupported authentication type");
	}

	@Override
	public Object[] formatProjectCredentials() throws LoginException { 
		throw new LoginException ("Unsupported authentication type");           
	}

	@Override
	public String getProjectAuthenticationMethodName() throws LoginException {
		throw new LoginException ("Invalid authentication type for server projects");
	}

	@Override
	public String interpretProjectResponse(Map<Object, Object> inputMap) throws LoginException {
		throw new LoginException ("Unsupported authentication type");
	}

	@Override
	public ByteBuffer formatGatewayBuffer() throws LoginException, IOException {
		throw new LoginException ("Unsupported authentication type");
	}

	@Override
	public void interpretGatewayResponse(ByteBuffer buf) throws LoginException {
		throw new LoginException ("Unsupported authentication type");
	}

}// class CredentialsGss
