package com.sybase.esp.sdk.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA, digest, signature and key store helpers used by the credential schemes.
 */
public final class CryptUtils
{
    /**
     * Cipher used with the cluster's public key; the same default as the
     * manager's AsymmetricCipher, which decrypts the login values.
     */
    private static final String s_rsaCipher = "RSA";

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private CryptUtils()
    {
    }

    /**
     * Encrypt data with an RSA public key.
     *
     * @param x509Key X.509 encoded public key (as returned by Cluster.getPublicKey)
     * @param data clear data
     * @return encrypted data
     */
    public static byte[] encryptWithPublicKey(byte[] x509Key, byte[] data)
        throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
               IllegalBlockSizeException, BadPaddingException, NoSuchProviderException
    {
        // The key bytes must be an X.509 SubjectPublicKeyInfo encoding; any other encoding fails
        // here with InvalidKeySpecException.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509Key));
        // A bare "RSA" leaves mode and padding to the provider's default, so both ends must
        // resolve it to the same transformation.
        Cipher cipher = Cipher.getInstance(s_rsaCipher);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The data must fit in one RSA block. For example, with PKCS#1 v1.5 padding and a 2048-bit
        // key, at most 256 - 11 = 245 bytes fit; longer data fails with IllegalBlockSizeException.
        return cipher.doFinal(data);
    }

    /**
     * Load a private key from a key store file.
     *
     * @param keyStore key store file (type of the JVM default; JKS files load too)
     * @param alias alias of the key
     * @param storePass key store password
     * @param keyPass key password
     * @return the private key
     */
    public static PrivateKey getPrivateKey(File keyStore, String alias, String storePass, String keyPass)
        throws KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException,
               IOException
    {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream in = new FileInputStream(keyStore);
        try {
            // A null store password loads the store without the integrity check.
            ks.load(in, storePass == null ? null : storePass.toCharArray());
        } finally {
            // The stream is closed even when load throws.
            in.close();
        }
        // The key is null when the alias is unknown. A non-private key under the alias fails the
        // cast with ClassCastException.
        PrivateKey key = (PrivateKey) ks.getKey(alias, keyPass == null ? null : keyPass.toCharArray());
        if (key == null) {
            throw new KeyStoreException("No private key for alias " + alias);
        }
        return key;
    }

    /**
     * @return the digest of data with the given algorithm
     */
    public static byte[] getDigest(byte[] data, String algorithm) throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    /**
     * Sign data, the way the node's RsaLoginModule verifies it (the signature
     * is over the data itself).
     *
     * @param provider provider name, or null/empty for the default
     */
    public static byte[] getSignature(byte[] data, PrivateKey key, String algorithm, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException
    {
        // An empty provider name is treated like null and uses the default provider lookup.
        Signature signature = (provider == null || provider.isEmpty())
            ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /**
     * Build the login message of a project RSA login (cimarron.loginKey and the
     * gateway's AUTHENTICATE_CLIENT_RSA). The engine that reads it is not part of
     * this tree, so the scheme is this plain one: the key file holds the user's
     * PKCS#8 RSA private key (PEM "BEGIN PRIVATE KEY" or DER); the current time in
     * milliseconds, as decimal text, is encrypted with that private key
     * (RSA/ECB/PKCS1Padding) and Base64 encoded. The engine decrypts it with the
     * user's public key and checks the time is recent.
     *
     * @param keyFile private key file
     * @return Base64 text of the encrypted message
     */
    public static String encryptPrivateRsaLoginMsg(File keyFile)
        throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
               InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException
    {
        byte[] bytes = Files.readAllBytes(keyFile.toPath());
        // US-ASCII is used only to test for the PEM header. DER bytes are decoded only when that
        // header is present.
        String text = new String(bytes, StandardCharsets.US_ASCII);
        if (text.startsWith("-----BEGIN")) {
            // Strips the BEGIN and END lines. The Base64 decoder skips the line breaks left
            // between them.
            bytes = Base64.decodeBase64(text.replaceAll("-----[A-Z ]+-----", ""));
        }
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Current times give 13 decimal digits, far below the size limit of one RSA block.
        byte[] msg = Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII);
        return Base64.encodeBase64String(cipher.doFinal(msg));
    }
}
