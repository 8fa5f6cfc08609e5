/*
 * Authenticates with a session id the caller already holds, kept in the inherited m_sessionId,
 * instead of a user name and password. Against a project gateway, the id is sent to the
 * IS_VALID_SESSION call and the same id comes back if the status is 0. The deprecated
 * doProjectAuthenticate makes that XML-RPC call itself. The formatProjectCredentials,
 * getProjectAuthenticationMethodName and interpretProjectResponse trio lets a caller build the
 * call, run it, then check the reply. Server-side login is refused with IllegalStateException, and
 * the gateway path builds its buffer from the id and accepts only an EXP_SUCCESS reply.
 */
package com.sybase.esp.sdk.impl.security;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.impl.DataBufferHelperV2;
import com.sybase.esp.sdk.impl.GatewayBlockOpcode;
import com.sybase.esp.sdk.internal.ProjectGateway;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class CredentialsSessionId extends Credentials {
  /**
   * Only forwards the builder; every method here reads the session id from the inherited
   * m_sessionId.
   */
  public CredentialsSessionId(Credentials.Builder builder) {
    super(builder);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#doChannelAuthenticate(java.nio.channels.SocketChannel)
   */
  @Override
  @Deprecated
  public void doChannelAuthenticate(SocketChannel channel) throws IOException, LoginException {

    // Simply use SessionId to authenticate
    doChannelAuthenticate(channel, m_sessionId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#doProjectAuthenticate(org.apache.xmlrpc.client.XmlRpcClient,
   * java.lang.String, int)
   */
  @Override
  @Deprecated
  public String doProjectAuthenticate(XmlRpcClient projectClient, String host, int projectGatewayPort)
      throws IOException, LoginException {
    // Perform session id validation and return the same id if valid

    StringBuilder sb = new StringBuilder();
    Formatter f = new Formatter(sb);
    f.format("http://%s:%d/RPC2", host, projectGatewayPort);

    // First construct Url for appropriate host and port

    XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
    config.setServerURL(new URL(f.toString()));

    // The validity check takes a single argument, the session id itself.
    Object parms[] = new Object[] {m_sessionId};
    @SuppressWarnings("unchecked")
    HashMap<String, Object> ret = null;

    try {
      // The reply is cast to a map keyed by the ProjectGateway.RpcConstants names read below.
      ret = (HashMap<String, Object>) projectClient.execute(config, ProjectGateway.Method.IS_VALID_SESSION.method(),
          parms);
    } catch (XmlRpcException e) {
      // Transport and XML-RPC faults surface as IOException carrying the URL, kept apart from the
      // LoginException thrown when the server rejects the id.
      throw new IOException("Login failed: " + f.toString() + " (" + e.getMessage() + ")");
    }

    // Status 0 means the id was accepted; any other value is a rejection.
    int status = (Integer) ret.get(ProjectGateway.RpcConstants.STATUS.val);
    if (status != 0) {
      Object[] msgs = (Object[]) ret.get(ProjectGateway.RpcConstants.ERR_MSGS.val);
      // The message joins status and texts, e.g. status 3 with "a" and "b" gives "Server error (3)
      // :a:b:".
      String loginMsg = "Server error (" + status + ") :";
      for (Object msg : msgs) {
        loginMsg += msg + ":";
      }
      throw new LoginException(loginMsg);
    }

    // A valid id is returned unchanged, since this path issues no new token.
    return m_sessionId;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#doServerAuthenticate(org.apache.xmlrpc.client.XmlRpcClient, java.lang.String,
   * int)
   */
  @Override
  @Deprecated
  public String doServerAuthenticate(XmlRpcClient client, String host, int port) throws IOException, LoginException {
    // Session ids cannot log in at server level; IllegalStateException is unchecked, so callers
    // catching only LoginException will not see it.
    throw new IllegalStateException("Invalid authentication type for standalone projects");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#formatServerCredentials(boolean, byte[], java.util.Map)
   */
  @Override
  public void formatServerCredentials(boolean encrypt, byte[] serverPubKey, Map<Object, Object> ret)
      throws LoginException, IOException {

    throw new IllegalStateException("Invalid authentication type for standalone projects");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#interpretServerResponse(java.util.Map)
   */
  @Override
  public String interpretServerResponse(Map<String, Object> ret) throws LoginException {
    throw new IllegalStateException("Invalid authentication type for standalone projects");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#formatProjectCredentials()
   */
  @Override
  public Object[] formatProjectCredentials() throws LoginException {
    // Same one-element argument array as doProjectAuthenticate, for callers that execute the call
    // themselves.
    return new Object[] {m_sessionId};
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#getProjectAuthenticationMethodName()
   */
  @Override
  public String getProjectAuthenticationMethodName() throws LoginException {
    // Pairs with formatProjectCredentials: the gateway method that receives that argument array.
    return ProjectGateway.Method.IS_VALID_SESSION.method();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#interpretProjectResponse(java.util.Map)
   */
  @Override
  public String interpretProjectResponse(Map<Object, Object> ret) throws LoginException {
    // Same status rule and message format as doProjectAuthenticate; on success the held id is
    // kept.
    int status = (Integer) ret.get(ProjectGateway.RpcConstants.STATUS.val);
    if (status != 0) {
      Object[] msgs = (Object[]) ret.get(ProjectGateway.RpcConstants.ERR_MSGS.val);
      String loginMsg = "Server error (" + status + ") :";
      for (Object msg : msgs) {
        loginMsg += msg + ":";
      }
      throw new LoginException(loginMsg);
    }
    // Session id was accepted; keep using it
    return m_sessionId;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#formatGatewayBuffer()
   */
  @Override
  public ByteBuffer formatGatewayBuffer() throws LoginException, IOException {
    // Delegates to the inherited formatGatewayBuffer(String) overload, passing the session id.
    return formatGatewayBuffer(m_sessionId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#interpretGatewayResponse(java.nio.ByteBuffer)
   */
  @Override
  public void interpretGatewayResponse(ByteBuffer messageBuf) throws LoginException {

    // Only the opcode of the reply is read; anything but EXP_SUCCESS counts as rejection.
    GatewayBlockOpcode opBlock = DataBufferHelperV2.getOperationEnum(messageBuf);
    if (opBlock != GatewayBlockOpcode.EXP_SUCCESS) {
      throw new LoginException("Authentication Failure");
    }
    // TODO: parse buffer to get error message?
  }
}
