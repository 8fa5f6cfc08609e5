package com.sybase.esp.sdk.impl.security;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.impl.DataBufferHelperV2;
import com.sybase.esp.sdk.impl.GatewayBlockOpcode;
import com.sybase.esp.sdk.impl.RelativeRowWriterImplV2;
import com.sybase.esp.sdk.internal.CryptUtils;
import com.sybase.esp.sdk.internal.ProjectGateway;
import com.sybase.esp.sdk.internal.ServerConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.login.LoginException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class CredentialsUserPassword extends Credentials {

  public CredentialsUserPassword(Credentials.Builder builder) {
    // Only forwards the builder; m_user and m_password are inherited fields read by every method
    // here.
    super(builder);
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

    StringBuilder sb = new StringBuilder();
    Formatter f = new Formatter(sb);
    f.format("http://%s:%d/RPC2", host, projectGatewayPort);

    // First construct Url for appropriate host and port

    XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
    config.setServerURL(new URL(f.toString()));

    // LOGIN takes user then password in this order.
    Object parms[] = new Object[] {m_user, m_password};
    @SuppressWarnings("unchecked")
    HashMap<String, Object> ret = null;

    try {
      ret = (HashMap<String, Object>) projectClient.execute(config, ProjectGateway.Method.LOGIN.method(), parms);
    } catch (XmlRpcException e) {
      throw new IOException("Login failed: " + f.toString() + " (" + e.getMessage() + ")");
    }

    // Status 0 means success; any other status becomes a LoginException listing the server's
    // messages, e.g. "Server error (3) :a:b:".
    int status = (Integer) ret.get(ProjectGateway.RpcConstants.STATUS.val);
    if (status != 0) {
      Object[] msgs = (Object[]) ret.get(ProjectGateway.RpcConstants.ERR_MSGS.val);
      String loginMsg = "Server error (" + status + ") :";
      for (Object msg : msgs) {
        loginMsg += msg + ":";
      }
      throw new LoginException(loginMsg);
    }

    // On success the HASH entry, not a session id, is the returned token.
    return (String) ret.get(ProjectGateway.RpcConstants.HASH.val);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#doChannelAuthenticate(java.nio.channels.SocketChannel)
   */
  @Override
  @Deprecated
  public void doChannelAuthenticate(SocketChannel channel) throws IOException, LoginException {
    // The row carries the AUTHENTICATE_CLIENT opcode, then user, then password, in that order.
    RelativeRowWriterImplV2 rowWriter = new RelativeRowWriterImplV2(null, 2, 0, -1, null);

    rowWriter.startRow();
    rowWriter.setOperation(GatewayBlockOpcode.AUTHENTICATE_CLIENT);
    rowWriter.setString(m_user);
    rowWriter.setString(m_password);
    rowWriter.endRow();

    ByteBuffer loginBuffer = rowWriter.getBuffer();
    // One write may send only part of the buffer, so writing repeats until nothing remains.
    int writeCount = channel.write(loginBuffer);

    while ((writeCount != -1) && loginBuffer.hasRemaining()) {
      writeCount = channel.write(loginBuffer);
    }

    // Only the four-byte length header is read first; the whole reply must fit in the 1024-byte
    // buffer.
    ByteBuffer responseBuffer = ByteBuffer.allocate(1024);
    responseBuffer.clear();
    responseBuffer.limit(4);

    int readCount = channel.read(responseBuffer);

    while ((readCount != -1) && responseBuffer.hasRemaining()) {
      readCount = channel.read(responseBuffer);
    }
    // -1 means the peer closed before the full header arrived.
    if (readCount == -1) {
      throw new IOException();
    }
    // First four bytes hold the total message length
    responseBuffer.limit(responseBuffer.getInt(0));

    // Position is already 4, so reading up to the stated length fetches the rest; a length of 20
    // reads 16 more bytes.
    readCount = channel.read(responseBuffer);

    while ((readCount != -1) && responseBuffer.hasRemaining()) {
      readCount = channel.read(responseBuffer);
    }

    if (readCount == -1) {
      throw new IOException();
    }

    // Flip rewinds to 0 so the opcode helper parses the message from its start, header included.
    responseBuffer.flip();

    // Only the opcode is checked; any value other than EXP_SUCCESS is a failed login.
    GatewayBlockOpcode opBlock = DataBufferHelperV2.getOperationEnum(responseBuffer);
    if (opBlock != GatewayBlockOpcode.EXP_SUCCESS) {
      throw new LoginException("Authentication Failure");
    }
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
    // Form the URL connection string
    StringBuilder sb = new StringBuilder();
    Formatter f = new Formatter(sb);
    // Server logins use the "/xmlrpc" path, not the project gateway's "/RPC2".
    f.format("http://%s:%d/xmlrpc", host, port);

    // First construct Url for appropriate host and port

    XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
    config.setServerURL(new URL(f.toString()));

    @SuppressWarnings("unchecked")
    Map<String, Object> parms = new HashMap(5);

    // This deprecated path always sends the fields unencrypted, with no "login-encrypt" entry.
    parms.put("login-type", "user");

    try {
      parms.put("login-user", m_user.getBytes("UTF-8"));
      parms.put("login-password", m_password.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e1) {
      // Cannot happen...
    }

    final Object tmpArgs[] = new Object[] {parms};

    Map<?, ?> ret = null;

    try {
      // The login map travels as the only positional argument of the server LOGIN call.
      ret = (Map<?, ?>) client.execute(config, ServerConstants.Method.LOGIN.method(), tmpArgs);
    } catch (XmlRpcException e) {
      throw new IOException("Login failed: " + f.toString() + " (" + e.getMessage() + ")");
    }

    // Only an "rpc-status" of exactly "success" is accepted.
    if ("success".compareTo((String) ret.get("rpc-status")) != 0) {
      throw new LoginException("Authentication failure");
    }

    // The session id the server issued is returned for later calls.
    String sessId = (String) ret.get("session-id");

    return sessId;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#formatServerCredentials(boolean, byte[], java.util.Map)
   */
  @Override
  public void formatServerCredentials(boolean encrypt, byte[] serverPubKey, Map<Object, Object> ret)
      throws LoginException, IOException {

    // The caller's map is filled in place; "login-type" is always "user".
    ret.put("login-type", "user");

    byte[] user;
    byte[] password;

    try {
      user = m_user.getBytes("UTF-8");
      password = m_password.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e1) {
      // A missing UTF-8 charset is reported as a login failure rather than ignored.
      throw new LoginException(e1.getLocalizedMessage());
    }

    // The server key is used only when encrypt is true; each field is encrypted on its own, and
    // every crypto exception is rethrown as LoginException with just its message.
    if (encrypt) {
      try {
        user = CryptUtils.encryptWithPublicKey(serverPubKey, user);
        password = CryptUtils.encryptWithPublicKey(serverPubKey, password);
      } catch (InvalidKeyException e) {
        throw new LoginException(e.getMessage());
      } catch (NoSuchAlgorithmException e) {
        throw new LoginException(e.getMessage());
      } catch (InvalidKeySpecException e) {
        throw new LoginException(e.getMessage());
      } catch (NoSuchPaddingException e) {
        throw new LoginException(e.getMessage());
      } catch (IllegalBlockSizeException e) {
        throw new LoginException(e.getMessage());
      } catch (BadPaddingException e) {
        throw new LoginException(e.getMessage());
      } catch (NoSuchProviderException e) {
        throw new LoginException(e.getMessage());
      }

      // "login-encrypt" appears only when the fields are ciphertext, which tells the server how to
      // read them.
      ret.put("login-encrypt", new Boolean(true));
    }
    // These hold either plain UTF-8 bytes or ciphertext, depending on encrypt.
    ret.put("login-user", user);
    ret.put("login-password", password);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#interpretServerResponse(java.util.Map)
   */
  @Override
  public String interpretServerResponse(Map<String, Object> ret) throws LoginException {
    // On failure, the server's "rpc-failure" text is appended when present, e.g. "Authentication
    // failure:bad password".
    if ("success".compareTo((String) ret.get("rpc-status")) != 0) {
      String fail = (String) ret.get("rpc-failure");
      if (null != fail) {
        throw new LoginException("Authentication failure:" + fail);
      }
      throw new LoginException("Authentication failure");
    }
    String sessId = (String) ret.get("session-id");

    return sessId;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#formatProjectCredentials()
   */
  @Override
  public Object[] formatProjectCredentials() throws LoginException {
    // Same user-then-password order that LOGIN expects in doProjectAuthenticate.
    return new Object[] {m_user, m_password};
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#getProjectAuthenticationMethodName()
   */
  @Override
  public String getProjectAuthenticationMethodName() throws LoginException {
    return ProjectGateway.Method.LOGIN.method();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#interpretProjectResponse(java.util.Map)
   */
  @Override
  public String interpretProjectResponse(Map<Object, Object> ret) throws LoginException {
    // Same status rule as doProjectAuthenticate; on success the HASH string is the token.
    int status = (Integer) ret.get(ProjectGateway.RpcConstants.STATUS.val);
    if (status != 0) {
      Object[] msgs = (Object[]) ret.get(ProjectGateway.RpcConstants.ERR_MSGS.val);
      String loginMsg = "Server error (" + status + ") :";
      for (Object msg : msgs) {
        loginMsg += msg + ":";
      }
      throw new LoginException(loginMsg);
    }
    return (String) ret.get(ProjectGateway.RpcConstants.HASH.val);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#formatGatewayBuffer()
   */
  @Override
  public ByteBuffer formatGatewayBuffer() throws LoginException, IOException {
    // Same row layout as doChannelAuthenticate, but returned for the caller to send rather than
    // written here.
    RelativeRowWriterImplV2 rowWriter = new RelativeRowWriterImplV2(null, 2, 0, -1, null);

    rowWriter.startRow();
    rowWriter.setOperation(GatewayBlockOpcode.AUTHENTICATE_CLIENT);
    rowWriter.setString(m_user);
    rowWriter.setString(m_password);
    rowWriter.endRow();

    return rowWriter.getBuffer();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sybase.esp.sdk.Credentials#interpretGatewayResponse(java.nio.ByteBuffer)
   */
  @Override
  public void interpretGatewayResponse(ByteBuffer messageBuf) throws LoginException {

    // Only the reply opcode decides success; no error text is read from the buffer.
    GatewayBlockOpcode opBlock = DataBufferHelperV2.getOperationEnum(messageBuf);

    if (opBlock != GatewayBlockOpcode.EXP_SUCCESS) {
      throw new LoginException("Authentication Failure");
    }
    // TODO: parse buffer to get error message?

  }
}
