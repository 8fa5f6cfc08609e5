package com.sybase.esp.sdk.impl.security;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.impl.DataBufferHelperV2;
import com.sybase.esp.sdk.impl.GatewayBlockOpcode;
import com.sybase.esp.sdk.impl.RelativeRowWriterImplV2;
import com.sybase.esp.sdk.internal.ProjectGateway;
import com.sybase.esp.sdk.internal.ServerConstants;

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

/**
 * Dummy helper class to use when no credentials are needed.
 */
public class CredentialsNONE extends Credentials
{
    /**
     * Declares no fields of its own; everything configured through the builder lives in the base
     * class.
     */
    public CredentialsNONE(final Credentials.Builder builder)
    {
        super(builder);
    }

    /**
     * Authenticate with empty credentials
     *
     * @param xmlrpc client used for the call
     * @param host project host
     * @param port project port
     * @return hash returned by the project
     */
    @Override
    @Deprecated
    public String doProjectAuthenticate(final XmlRpcClient xmlrpc, final String host, final int port) throws IOException,
                                                                                     LoginException
    {
        final StringBuilder url = new StringBuilder();
        final Formatter fmtr = new Formatter(url);
        fmtr.format("http://%s:%d/RPC2", host, port);

        final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(fmtr.toString()));

        // Two empty strings stand in the user and secret positions of the project LOGIN call;
        // formatProjectCredentials returns the same pair for callers that do their own transport.
        final Object[] params = new Object[] { "",
                                              ""
                                             };
        @SuppressWarnings("unchecked")
        HashMap<String, Object> result = null;
        // Transport and fault errors from XML-RPC surface as IOException carrying the target URL.
        // The unchecked cast assumes the reply is a HashMap.
        try {
            result = (HashMap) xmlrpc.execute(config, ProjectGateway.Method.LOGIN.method(), params);
        } catch (final XmlRpcException ex) {
            throw new IOException("Login failed: " + fmtr.toString() + " (" + ex.getMessage() + ")");
        }

        // The status entry is unboxed directly, so the reply must contain it as an Integer; zero
        // means success.
        final int status = (Integer)result.get(ProjectGateway.RpcConstants.STATUS.val);

        if (status != 0) {
            final Object[] errs = (Object[])result.get(ProjectGateway.RpcConstants.ERR_MSGS.val);
            // The message joins every returned error text behind the status, so status 3 with
            // errors "a" and "b" yields "Server error (3) :a:b:".
            String error = "Server error (" + status + ") :";
            for (final Object obj : errs) {
                error += obj + ":";
            }

            throw new LoginException(error);
        }

        // On success, the hash entry of the reply becomes the result, typed as String.
        return (String) result.get(ProjectGateway.RpcConstants.HASH.val);
    }

    @Override
    @Deprecated
    public void doChannelAuthenticate(final SocketChannel nbChannel) throws IOException,
                                                        LoginException
    {
        // The writer is built with the same arguments as in formatGatewayBuffer, so both produce
        // the same row.
        final RelativeRowWriterImplV2 fw = new RelativeRowWriterImplV2(null,
                                                                    2,
                                                                    0,
                                                                    -1,
                                                                    null);

        // One row holds the AUTHENTICATE_CLIENT opcode followed by two empty strings; endRow must
        // complete it before getBuffer hands the bytes over.
        fw.startRow();
        fw.setOperation(GatewayBlockOpcode.AUTHENTICATE_CLIENT);
        fw.setString("");
        fw.setString("");
        fw.endRow();

        final ByteBuffer dataBuffer = fw.getBuffer();

        // A channel write may send only part of the buffer, so writing repeats until nothing
        // remains.
        int nbytes=nbChannel.write(dataBuffer);
        while ((nbytes != -1) && (dataBuffer.hasRemaining()))
            nbChannel.write(dataBuffer);

        // The reply is read in two phases: limiting the buffer to 4 bytes first reads only the
        // length prefix.
        final ByteBuffer writeBuffer = ByteBuffer.allocate(1024);
        writeBuffer.clear();
        writeBuffer.limit(4);
        nbytes=nbChannel.read(writeBuffer);
        while ((nbytes != -1) && (writeBuffer.hasRemaining()))
            nbytes = nbChannel.read(writeBuffer);

        // Reaching end of stream before the prefix is complete aborts with IOException.
        if (nbytes==-1)
            throw new IOException();

        // getInt(0) is an absolute read that leaves the position at 4. The length counts the whole
        // message including its prefix, so it must lie between 4 and the buffer's 1024 bytes. A
        // value of 20 makes the next read fetch 16 more bytes.
        final int limit1 = writeBuffer.getInt(0);
        if (limit1 < 4 || limit1 > writeBuffer.capacity())
            throw new IOException("Invalid response length: " + limit1);

        // Raising the limit to the announced length makes the following loop stop exactly at the
        // end of the message.
        writeBuffer.limit(limit1);
        nbytes=nbChannel.read(writeBuffer);
        while ((nbytes != -1) && (writeBuffer.hasRemaining()))
            nbytes = nbChannel.read(writeBuffer);

        if (nbytes==-1)
            throw new IOException();

        // Flipping resets the position to 0 and sets the limit to the bytes read, so the opcode is
        // parsed from the start of the message.
        writeBuffer.flip();

        // Any opcode other than EXP_SUCCESS counts as rejection.
        if (DataBufferHelperV2.getOperationEnum(writeBuffer) != GatewayBlockOpcode.EXP_SUCCESS)
            throw new LoginException("Authentication Failure");
    }

    @Override
    @Deprecated
    public String doServerAuthenticate(final XmlRpcClient xmlrpc, final String host, final int port) throws IOException,
                                                                                          LoginException
    {
        final StringBuilder url = new StringBuilder();
        final Formatter fmtr = new Formatter(url);
        // Server logins use the "/xmlrpc" path, while project logins use "/RPC2".
        fmtr.format("http://%s:%d/xmlrpc", host, port);

        final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(fmtr.toString()));

        // The map carries login type "user" plus fixed user and password values, encoded with the
        // platform default charset by getBytes().
        @SuppressWarnings("unchecked")
        final Map<String, Object> loginParams = new HashMap(5);

        loginParams.put("login-type",
                        "user");
        loginParams.put("login-user",
                        "user".getBytes());
        loginParams.put("login-password",
                        "password".getBytes());

        final Object[] params = new Object[] { loginParams
        };

        // Now make call
        Map<String, Object> result = null;
        try {
            result = (Map<String, Object>) xmlrpc.execute(config, ServerConstants.Method.LOGIN.method(),
                                                          params);
        } catch (final XmlRpcException ex) {
            throw new IOException("Login failed: " + fmtr.toString() + " (" + ex.getMessage() + ")");
        }

        // compareTo returns 0 only when the status text is exactly "success"; any other value
        // fails the login.
        if (0 != "success".compareTo((String) result.get("rpc-status"))) {
            throw new LoginException("Authentication failure");
        }

        // The session id from the reply is returned for later server calls.
        return (String) result.get("session-id");
    }

    /**
     * Both shared-key arguments go unused; the same fixed entries as in doServerAuthenticate are
     * added to the map the caller passes in.
     */
    @Override
    public void formatServerCredentials(final boolean hasServerSharedKey,
                                        final byte[] serverSharedKey,
                                        final Map<Object, Object> loginParams
                                       ) throws LoginException, IOException
    {
        loginParams.put("login-type",
                        "user");
        loginParams.put("login-user",
                        "user".getBytes());
        loginParams.put("login-password",
                        "password".getBytes());
    }

    @Override
    public String interpretServerResponse(final Map<String, Object> result) throws LoginException
    {
        // A failed status raises LoginException, with the rpc-failure text appended when the reply
        // carries one.
        if (0 != "success".compareTo((String) result.get("rpc-status"))) {
            final String failure = (String) result.get("rpc-failure");
            if (null != failure) {
                throw new LoginException("Authentication failure:" + failure);
            } else {
                throw new LoginException("Authentication failure");
            }
        }

        // success
        return (String) result.get("session-id");
    }

    @Override
    public Object[] formatProjectCredentials()
    {
        return new Object[] { "",
                              ""
                             };
    }

    /**
     * Pairs with formatProjectCredentials: callers invoke this method name with those parameters.
     */
    @Override
    public String getProjectAuthenticationMethodName() throws LoginException
    {
        return ProjectGateway.Method.LOGIN.method();
    }

    /**
     * Applies the same status, error and hash rules as doProjectAuthenticate to a reply obtained
     * by the caller.
     */
    @Override
    public String interpretProjectResponse(final Map<Object, Object> result) throws LoginException
    {
        final int status = (Integer)result.get(ProjectGateway.RpcConstants.STATUS.val);

        if (status != 0) {
            final Object[] errs = (Object[])result.get(ProjectGateway.RpcConstants.ERR_MSGS.val);
            String error = "Server error (" + status + ") :";
            for (final Object obj : errs) {
                error += obj + ":";
            }

            throw new LoginException(error);
        }

        return (String) result.get(ProjectGateway.RpcConstants.HASH.val);
    }

    /**
     * Builds the same AUTHENTICATE_CLIENT row as doChannelAuthenticate but leaves sending and
     * reading the reply to the caller.
     */
    @Override
    public ByteBuffer formatGatewayBuffer() throws LoginException, IOException
    {
        final RelativeRowWriterImplV2 fw = new RelativeRowWriterImplV2(null,
                                                                    2,
                                                                    0,
                                                                    -1,
                                                                    null);

        fw.startRow();
        fw.setOperation(GatewayBlockOpcode.AUTHENTICATE_CLIENT);
        fw.setString("");
        fw.setString("");
        fw.endRow();

        return fw.getBuffer();
    }

    /**
     * The buffer must be positioned at the start of the reply message, as doChannelAuthenticate
     * leaves it after flip().
     */
    @Override
    public void interpretGatewayResponse(final ByteBuffer writeBuffer) throws LoginException
    {
        if (DataBufferHelperV2.getOperationEnum(writeBuffer) != GatewayBlockOpcode.EXP_SUCCESS) {
            throw new LoginException("Authentication Failure");
        }
    }
}
