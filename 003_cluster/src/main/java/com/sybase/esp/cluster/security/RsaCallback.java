package com.sybase.esp.cluster.security;

import java.security.PublicKey;

import javax.security.auth.callback.Callback;

/**
 *
 * An implementation of JAAS Callback to transport a key alias, data, digest, signature and public
 * key for authentication
 *
 */
public class RsaCallback implements Callback
{
    /**
     * Filled by the CallbackHandler. RsaLoginModule hashes m_data and compares the result with
     * m_digest, then checks m_signature over m_data with m_publicKey. m_alias only names the
     * resulting principal.
     */
    private String m_alias;
    private byte[] m_data;
    private byte[] m_signature;
    /**
     * Compared byte for byte with a digest that the module computes using its configured Digester
     * algorithm.
     */
    private byte[] m_digest;
    /**
     * Supplied together with the data. Verification uses this key exactly as given.
     */
    private PublicKey m_publicKey;

    /**
     * Get the alias of the private key used at signing
     * @return String
     */
    public String getAlias()
    {
        return m_alias;
    }

    /**
     * Set the alias of the private key used at signing
     * @param alias
     */
    public void setAlias (String alias)
    {
        m_alias = alias;
    }

    /**
     * Gets the data that was used for signing and digest generation
     * @return byte[]
     */
    public byte[] getData()
    {
        return m_data;
    }

    /**
     * Set the data that was used for signing and digest generation
     * @param data
     */
    public void setData(byte[] data)
    {
        m_data = data;
    }

    /**
     * Gets the signature that was generated from the data using the private key
     * @return byte[]
     */
    public byte[] getSignature()
    {
        return m_signature;
    }

    /**
     * Set the signature that was generated from the data using the private key
     * @param signature
     */
    public void setSignature(byte[] signature)
    {
        m_signature = signature;
    }

    /**
     * Get the digest of the passed in data
     * @return byte[]
     */
    public byte[] getDigest()
    {
        return m_digest;
    }

    /**
     * Set the digest of the passed in data
     * @param digest
     */
    public void setDigest(byte[] digest)
    {
        m_digest = digest;
    }

    /**
     * Get the public key used at signature verification
     * @return PublicKey
     */
    public PublicKey getPublicKey()
    {
        return m_publicKey;
    }

    /**
     * Set the public key used at signature verification
     * @param publicKey
     */
    public void setPublicKey(PublicKey publicKey)
    {
        m_publicKey = publicKey;
    }
}
