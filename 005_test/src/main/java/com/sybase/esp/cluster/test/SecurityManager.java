/*
 * Static helpers for hashing bytes with MD5 and signing bytes with a private key read from a JKS
 * key store. A static initializer creates one shared KeyStore and MessageDigest; a failure there
 * is swallowed and leaves that field null. getSignature loads the key through getPrivateKey and
 * signs the given bytes.
 */
package com.sybase.esp.cluster.test;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;

public class SecurityManager
{

    private static KeyStore      s_keyStore   = null;
    private static MessageDigest s_digester   = null;

    static
    {
        try
        {
            s_keyStore = KeyStore.getInstance("JKS");
            s_digester = MessageDigest.getInstance("MD5");
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Reloads the shared key store from the file on every call; the result is null when the alias
     * holds no key.
     */
    private static PrivateKey getPrivateKey(String keystorePath, String keystorePassword, String privateKeyAlias, String privateKeyPassword) throws Exception
    {
        PrivateKey result = null;
        if (s_keyStore != null)
        {
            FileInputStream fis = new FileInputStream(keystorePath);
            s_keyStore.load(fis, keystorePassword.toCharArray());
            result = (PrivateKey) s_keyStore.getKey(privateKeyAlias, privateKeyPassword.toCharArray());
        }
        else
        {
            throw new Exception("Keystore is not available.");
        }

        return result;
    }

    /**
     * Synchronized because every caller shares one digester; reset discards any partial state
     * before hashing.
     */
    public synchronized static byte[] digest(byte[] inBytes)
    {
        s_digester.reset();
        s_digester.update(inBytes);
        return s_digester.digest();
    }

    public static byte[] getSignature(String keystorePath, String keystorePassword, String signingAlgorithm, String signerAlias, String signerPassword, byte[] md5digest) throws Exception
    {
        if (signingAlgorithm == null || signingAlgorithm.isEmpty())
        {
            // A null or empty algorithm defaults to SHA1withDSA, and the loaded key must suit the
            // chosen algorithm or initSign throws.
            signingAlgorithm = "SHA1withDSA";
        }
        Signature sig = Signature.getInstance(signingAlgorithm);
        sig.initSign(getPrivateKey(keystorePath, keystorePassword, signerAlias, signerPassword));
        sig.update(md5digest);
        return sig.sign();
    }

}
