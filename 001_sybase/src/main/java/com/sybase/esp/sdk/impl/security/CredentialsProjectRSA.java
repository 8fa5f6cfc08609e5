/*
 * Authenticates to a standalone project with the base class's user name plus a login message that
 * CryptUtils.encryptPrivateRsaLoginMsg derives from the configured key file. For project logins
 * the pair is sent as XML-RPC LOGIN_KEY parameters. For gateway logins it is written as a row
 * tagged AUTHENTICATE_CLIENT_RSA. The encrypted message is computed again on every call rather
 * than cached. Server login entry points refuse to run: doServerAuthenticate throws
 * IllegalStateException and the two server format/interpret methods throw LoginException, so only
 * project and gateway logins work with these credentials.
 */
package com.sybase.esp.sdk.impl.security;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.impl.DataBufferHelperV2;
import com.sybase.esp.sdk.impl.GatewayBlockOpcode;
import com.sybase.esp.sdk.impl.RelativeRowWriterImplV2;
import com.sybase.esp.sdk.internal.CryptUtils;
import com.sybase.esp.sdk.internal.ProjectGateway;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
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

/**
 * RSA credentials implementation for a standalone project.
 */
public class CredentialsProjectRSA extends Credentials
{
    /**
     * Initialize the object.
     */
    public CredentialsProjectRSA(final Builder builder)
    {
        // Keeps no extra state; the user name and key file read below come from the base class.
        super(builder);
    }

    @Override
    @Deprecated
    public String doProjectAuthenticate(final XmlRpcClient xmlrpc, final String host, final int port) throws IOException, LoginException
    {
        final StringBuilder url = new StringBuilder();
        final Formatter fmtr = new Formatter(url);
        fmtr.format("http://%s:%d/RPC2", host, port);

        final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(fmtr.toString()));

        String encoded = null;
        // Any failure while building the encrypted message becomes a LoginException carrying only
        // the original message text.
        try {
            encoded = CryptUtils.encryptPrivateRsaLoginMsg(m_keyFile);
        } catch (final Exception ex) {
            throw new LoginException(ex.getMessage());
        }

        // The order user, then encrypted message, is the parameter order of the LOGIN_KEY call;
        // formatProjectCredentials builds the same array.
        final Object[] params = new Object[] { m_user, encoded};
        @SuppressWarnings("unchecked")
        HashMap<String, Object> result = null;
        try {
            // XML-RPC errors become IOException naming the URL. The unchecked cast assumes the
            // reply is a HashMap.
            result = (HashMap) xmlrpc.execute(config, ProjectGateway.Method.LOGIN_KEY.method(), params);
        } catch (final XmlRpcException ex) {
            throw new IOException("Login failed: " + fmtr.toString() + " (" + ex.getMessage() + ")");
        }

        final int status = (Integer)result.get(ProjectGateway.RpcConstants.STATUS.val);

        // A non-zero status aborts with every returned error text joined, e.g. "Server error (3)
        // :a:b:" for errors "a" and "b".
        if (status != 0) {
            final Object[] errs = (Object[])result.get(ProjectGateway.RpcConstants.ERR_MSGS.val);
            String error = "Server error (" + status + ") :";
            for (final Object obj : errs) {
                error += obj + ":";
            }

            throw new LoginException(error);
        }

        // On success, the hash entry of the reply becomes the result.
        return (String) result.get(ProjectGateway.RpcConstants.HASH.val);
    }

    @Override
    @Deprecated
    public void doChannelAuthenticate(final SocketChannel nbChannel) throws IOException, LoginException
    {
        final RelativeRowWriterImplV2 fw = new RelativeRowWriterImplV2(null,
                                                                    2,
                                                                    0,
                                                                    -1,
                                                                    null);

        fw.startRow();
        // The row carries the RSA opcode, then the user name, then the encrypted login message.
        fw.setOperation(GatewayBlockOpcode.AUTHENTICATE_CLIENT_RSA);
        fw.setString(m_user);
        String encoded = null;
        try {
            encoded = CryptUtils.encryptPrivateRsaLoginMsg(m_keyFile);
        } catch (final InvalidKeyException ex) {
        } catch (final NoSuchAlgorithmException ex) {
        } catch (final NoSuchPaddingException ex) {
        } catch (final InvalidKeySpecException ex) {
        } catch (final IllegalBlockSizeException ex) {
        } catch (final BadPaddingException ex) {
        }
        fw.setString(encoded);
        fw.endRow();

        final ByteBuffer dataBuffer = fw.getBuffer();

        // Writing repeats while bytes remain, since a single channel write may be partial.
        int nbytes=nbChannel.write(dataBuffer);
        while ((nbytes != -1) && (dataBuffer.hasRemaining()))
            nbChannel.write(dataBuffer);

        final ByteBuffer writeBuffer = ByteBuffer.allocate(1024);
        writeBuffer.clear();
        // Only the 4-byte length prefix is read first, by capping the limit at 4.
        writeBuffer.limit(4);
        nbytes=nbChannel.read(writeBuffer);
        while ((nbytes != -1) && (writeBuffer.hasRemaining()))
            nbytes = nbChannel.read(writeBuffer);

        if (nbytes==-1)
            throw new IOException();

        // The prefix counts the whole reply including itself, so values outside 4 to 1024 cannot
        // fit the buffer and are rejected.
        final int limit1 = writeBuffer.getInt(0);
        if (limit1 < 4 || limit1 > writeBuffer.capacity())
            throw new IOException("Invalid response length: " + limit1);

        // The limit moves to the announced length while the position stays at 4, so a length of 20
        // reads 16 more bytes.
        writeBuffer.limit(limit1);
        nbytes=nbChannel.read(writeBuffer);
        while ((nbytes != -1) && (writeBuffer.hasRemaining()))
            nbytes = nbChannel.read(writeBuffer);

        if (nbytes==-1)
            throw new IOException();

        // After flip() the reply is read from its first byte, which is where getOperationEnum
        // expects it.
        writeBuffer.flip();

        // Anything other than EXP_SUCCESS is treated as an authentication failure.
        if (DataBufferHelperV2.getOperationEnum(writeBuffer) != GatewayBlockOpcode.EXP_SUCCESS)
            throw new LoginException("Authentication Failure");
    }

    @Override
    @Deprecated
    public String doServerAuthenticate(final XmlRpcClient xmlrpc, final String host, final int port) throws IOException
    {
        // Unlike the other server entry points, this one throws the unchecked
        // IllegalStateException instead of LoginException.
        throw new IllegalStateException("Invalid authentication type for standalone projects");
    }

    @Override
    public void formatServerCredentials(final boolean hasServerSharedKey,
                                        final byte[] serverSharedKey,
                                        final Map<Object, Object> loginParams
                                       ) throws LoginException, IOException
    {
        throw new LoginException("Invalid authentication type for standalone projects");
    }

    @Override
    public String interpretServerResponse(final Map<String, Object> result) throws LoginException
    {
        throw new LoginException("Invalid authentication type for standalone projects");
    }

    /**
     * Supplies the same user and encrypted message pair as doProjectAuthenticate, for callers that
     * send the LOGIN_KEY request themselves.
     */
    @Override
    public Object[] formatProjectCredentials() throws LoginException
    {
        String encoded = null;
        try {
            encoded = CryptUtils.encryptPrivateRsaLoginMsg(m_keyFile);
        } catch (final Exception ex) {
            throw new LoginException(ex.getMessage());
        }

        return new Object[] { m_user, encoded};
    }

    @Override
    public String getProjectAuthenticationMethodName() throws LoginException
    {
        // Names LOGIN_KEY so that callers invoke the method matching the array from
        // formatProjectCredentials.
        return ProjectGateway.Method.LOGIN_KEY.method();
    }

    @Override
    public String interpretProjectResponse(final Map<Object, Object> result) throws LoginException
    {
        // Same rules as doProjectAuthenticate: an Integer status of zero yields the hash;
        // otherwise the joined error texts raise LoginException.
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

    @Override
    public ByteBuffer formatGatewayBuffer() throws LoginException, IOException
    {
        // Builds the same row as doChannelAuthenticate, but the caller sends it and reads the
        // reply.
        final RelativeRowWriterImplV2 fw = new RelativeRowWriterImplV2(null,
                                                                    2,
                                                                    0,
                                                                    -1,
                                                                    null);

        fw.startRow();
        fw.setOperation(GatewayBlockOpcode.AUTHENTICATE_CLIENT_RSA);
        fw.setString(m_user);
        String encoded = null;
        // Each checked cryptographic exception is converted to LoginException, so no row is
        // produced without an encrypted message.
        try {
            encoded = CryptUtils.encryptPrivateRsaLoginMsg(m_keyFile);
        } catch (final InvalidKeyException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final NoSuchAlgorithmException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final NoSuchPaddingException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final InvalidKeySpecException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final IllegalBlockSizeException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final BadPaddingException ex) {
            throw new LoginException(ex.getMessage());
        }
        fw.setString(encoded);
        fw.endRow();

        return fw.getBuffer();
    }

    @Override
    public void interpretGatewayResponse(final ByteBuffer writeBuffer) throws LoginException
    {
        // Expects the reply positioned at its first byte; any opcode other than EXP_SUCCESS raises
        // LoginException.
        if (DataBufferHelperV2.getOperationEnum(writeBuffer) != GatewayBlockOpcode.EXP_SUCCESS) {
            throw new LoginException("Authentication Failure");
        }
    }
}
