/*
 * Authenticates to a server by signing a fixed text with a private key taken from a keystore. Both
 * server entry points build the same map: login type "rsa", the user name, the text, its digest
 * under m_digest, and its signature under m_signature and m_provider. doServerAuthenticate posts
 * that map itself through XML-RPC LOGIN and reads the session id. formatServerCredentials only
 * fills the caller's map, and encrypts the user name when the server offers a shared key. The
 * project methods throw LoginException. The channel and gateway methods do nothing, and
 * formatGatewayBuffer returns null.
 */
package com.sybase.esp.sdk.impl.security;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.internal.CryptUtils;
import com.sybase.esp.sdk.internal.ServerConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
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
 * RSA credentials implementation for a server.
 * 
 */
public class CredentialsServerRSA extends Credentials
{
    /**
     * Holds no state of its own; the keystore, user, passwords and algorithm names are base-class
     * fields set through the builder.
     */
    public CredentialsServerRSA(final Builder builder)
    {
        super(builder);
    }

    /**
     * Returns null instead of a hash, because these credentials perform no project login.
     */
    @Override
    public String doProjectAuthenticate(final XmlRpcClient xmlrpc, final String host, final int port) throws IOException, LoginException
    {
        return null;
    }

    /**
     * A no-op: nothing is sent on the channel and no reply is read.
     */
    @Override
    public void doChannelAuthenticate(final SocketChannel nbChannel) throws IOException, LoginException
    {
        return;
    }

    @Override
    public String doServerAuthenticate(final XmlRpcClient xmlrpc, final String host, final int port) throws IOException,
                                                                                          LoginException
    {
        final StringBuilder url = new StringBuilder();
        final Formatter fmtr = new Formatter(url);
        fmtr.format("http://%s:%d/xmlrpc", host, port);

        final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(fmtr.toString()));

        @SuppressWarnings("unchecked")
        final Map<String, Object> loginParams = new HashMap(5);

        try {
            // The private key is loaded from the keystore using the user, keystore password and
            // password fields; keystore or key problems surface as the exceptions caught below.
            final PrivateKey privateKey = CryptUtils.getPrivateKey(m_keyStore,
                                                                   m_user,
                                                                   m_keyStorePassword,
                                                                   m_password);
            // The fixed text is encoded with the platform default charset and also sent as
            // login-data, so the receiver gets exactly the bytes that were digested and signed.
            final byte[] text = "Sybase An SAP Company".getBytes();

            // The digest is computed over the same text with the algorithm named by m_digest.
            final byte[] digest = CryptUtils.getDigest(text,
                                                       m_digest);
            // The signature covers the raw text, not the digest, and uses the m_signature
            // algorithm from the m_provider provider.
            final byte[] signature = CryptUtils.getSignature(text,
                                                             privateKey,
                                                             m_signature,
                                                             m_provider);

            loginParams.put("login-type",
                            "rsa");
            // Every Java platform must support UTF-8, so this catch is not reached in practice.
            try {
                loginParams.put("login-user",
                                m_user.getBytes("UTF-8"));
            } catch (final UnsupportedEncodingException ex) {
            }
            loginParams.put("login-data",
                            text);
            loginParams.put("login-digest",
                            digest);
            loginParams.put("login-signature",
                            signature);
        } catch (final KeyStoreException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final UnrecoverableKeyException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final NoSuchAlgorithmException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final InvalidKeyException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final NoSuchProviderException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final SignatureException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final CertificateException ex) {
            throw new LoginException(ex.getMessage());
        }

        final Object[] params = new Object[] { loginParams
        };

        // Now make call
        Map<String, Object> result = null;
        try {
            // XML-RPC failures become IOException naming the URL; the reply is cast to a map
            // without checking.
            result = (Map<String, Object>) xmlrpc.execute(config, ServerConstants.Method.LOGIN.method(),
                                                          params);
        } catch (final XmlRpcException ex) {
            throw new IOException("Login failed: " + fmtr.toString() + " (" + ex.getMessage() + ")");
        }

        // Any status other than exactly "success" fails the login; unlike interpretServerResponse,
        // no rpc-failure text is added.
        if (0 != "success".compareTo((String) result.get("rpc-status"))) {
            throw new LoginException("Authentication failure");
        }

        // The session id from the reply is returned for later server calls.
        return (String) result.get("session-id");
    }

    /**
     * Fills the caller-supplied map instead of sending anything; the caller must also pass the
     * reply to interpretServerResponse.
     */
    @Override
    public void formatServerCredentials(final boolean hasServerSharedKey,
                                        final byte[] serverSharedKey,
                                        final Map<Object, Object> loginParams
                                       ) throws LoginException, IOException
    {
        try {
            final PrivateKey privateKey = CryptUtils.getPrivateKey(m_keyStore,
                                                                   m_user,
                                                                   m_keyStorePassword,
                                                                   m_password);
            final byte[] text = "Sybase An SAP Company".getBytes();

            final byte[] digest = CryptUtils.getDigest(text,
                                                       m_digest);
            final byte[] signature = CryptUtils.getSignature(text,
                                                             privateKey,
                                                             m_signature,
                                                             m_provider);

            loginParams.put("login-type",
                            "rsa");
            // No local catch is needed: UnsupportedEncodingException is an IOException, which this
            // method declares.
            byte[] userBytes = m_user.getBytes("UTF-8");
            
            // When the server supplies a shared key, the user name bytes are replaced by their
            // encryption under that key before they are stored.
            if (hasServerSharedKey) {
                userBytes = CryptUtils.encryptWithPublicKey(serverSharedKey,
                                                            userBytes);
                // The login-encrypt flag tells the receiver that login-user is encrypted; it is
                // absent when the name is sent in plain UTF-8.
                loginParams.put("login-encrypt",
                                new Boolean(true));
            }
            loginParams.put("login-user",
                            userBytes);
            loginParams.put("login-data",
                            text);
            loginParams.put("login-digest",
                            digest);
            loginParams.put("login-signature",
                            signature);
        } catch (final KeyStoreException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final UnrecoverableKeyException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final NoSuchAlgorithmException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final InvalidKeyException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final NoSuchProviderException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final SignatureException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final CertificateException ex) {
            // These extra catches cover the key-spec and cipher errors that encryptWithPublicKey
            // can raise, each converted to LoginException.
            throw new LoginException(ex.getMessage());
        } catch (final InvalidKeySpecException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final NoSuchPaddingException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final IllegalBlockSizeException ex) {
            throw new LoginException(ex.getMessage());
        } catch (final BadPaddingException ex) {
            throw new LoginException(ex.getMessage());
        }
    }

    @Override
    public String interpretServerResponse(final Map<String, Object> result) throws LoginException
    {
        // A failed status raises LoginException, with the rpc-failure text appended when present;
        // success returns the session id.
        if (0 != "success".compareTo((String) result.get("rpc-status"))) {
            final String failure = (String) result.get("rpc-failure");
            if (null != failure) {
                throw new LoginException("Authentication failure:" + failure);
            } else {
                throw new LoginException("Authentication failure");
            }
        }

        return (String) result.get("session-id");
    }

    @Override
    public Object[] formatProjectCredentials() throws LoginException
    {
        // Server credentials cannot log in to a project, so all three project methods raise
        // LoginException.
        throw new LoginException("Invalid authentication type for server projects");
    }

    @Override
    public String getProjectAuthenticationMethodName() throws LoginException
    {
        throw new LoginException("Invalid authentication type for server projects");
    }

    @Override
    public String interpretProjectResponse(final Map<Object, Object> result) throws LoginException
    {
        throw new LoginException("Invalid authentication type for server projects");
    }

    @Override
    public ByteBuffer formatGatewayBuffer() throws LoginException, IOException
    {
        // Returns null because no gateway row exists for these credentials; callers receive no
        // buffer to send.
        return null;
    }

    @Override
    public void interpretGatewayResponse(final ByteBuffer writeBuffer) throws LoginException
    {
        // Accepts any buffer without checking it, matching the empty doChannelAuthenticate.
        return;
    }
}
