/*
 * Wraps a key pair in two JCE ciphers, encrypting with the public key and decrypting with the
 * private key, and returns ciphertext as base64. The private constructor leaves the static
 * factories as the only way to create an instance, and each factory runs initialize once. The byte
 * methods that use the shared ciphers are synchronized, and the string methods add UTF-8
 * conversion and a second base64 layer.
 */
package com.sybase.esp.system.crypto;

import com.sybase.esp.system.nio.charset.StandardCharsets;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;

public class AsymmetricCipher implements Cipher
{
  
  private PublicKey m_publicKey;
  private PrivateKey m_privateKey;
  private String m_algorithm;
  private javax.crypto.Cipher m_encrypt;
  private javax.crypto.Cipher m_decrypt;
  
  private AsymmetricCipher()
  {
    
  }
  
  /**
   * The decrypting cipher is created only when a private key is given. An instance built from a
   * public key alone leaves it null, and decrypt then fails with a CipherException. The three
   * caught JCE exceptions are rethrown as CipherExceptions with short messages.
   */
  private void initialize(PublicKey publicKey, PrivateKey privateKey, String algorithm) throws CipherException
  {
    m_privateKey = privateKey;
    m_publicKey = publicKey;
    
    m_algorithm = algorithm;
    if (m_algorithm == null)
    {
      m_algorithm = "RSA";
    }
    
    try
    {
      m_encrypt = javax.crypto.Cipher.getInstance(m_algorithm);
      m_encrypt.init(javax.crypto.Cipher.ENCRYPT_MODE, m_publicKey);
      
      if (privateKey != null)
      {
        m_decrypt = javax.crypto.Cipher.getInstance(m_algorithm);
        m_decrypt.init(javax.crypto.Cipher.DECRYPT_MODE, m_privateKey);
      }
    } 
    catch (InvalidKeyException e)
    {
      throw new CipherException("invalid key", e);
    } 
    catch (NoSuchAlgorithmException e)
    {
      throw new CipherException("no such algorithm", e);
    } 
    catch (NoSuchPaddingException e)
    {
      throw new CipherException("no such padding", e);
    }
    
  }
  
  public static AsymmetricCipher getInstance(KeyPair keyPair) throws CipherException
  {
    return getInstance(keyPair, null);
  }
  
  public static AsymmetricCipher getInstance(KeyPair keyPair, String algorithm) throws CipherException
  {
    AsymmetricCipher cipher = new AsymmetricCipher();
    cipher.initialize(keyPair.getPublic(), keyPair.getPrivate(), algorithm);
    return cipher;
  }
  
  public static AsymmetricCipher getInstance(PublicKey publicKey, String algorithm) throws CipherException
  {
    AsymmetricCipher cipher = new AsymmetricCipher();
    cipher.initialize(publicKey, null, algorithm);
    return cipher;
  }
  
  /**
   * Returns the public key's encoded bytes in X.509 form, which a KeyFactory can turn back into a
   * PublicKey.
   */
  public byte[] getPublicKey()
  {
    X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(m_publicKey.getEncoded());
    return publicKeySpec.getEncoded();
  }
  
  /* (non-Javadoc)
   * @see com.sybase.esp.system.crypto.Cipher#encrypt(byte[])
   */
  @Override
  public byte[] encrypt(byte[] bytes) throws CipherException
  {
    return encrypt(bytes, false);
  }

  /* (non-Javadoc)
   * @see com.sybase.esp.system.crypto.Cipher#encrypt(byte[], boolean)
   */
  @Override
  public synchronized byte[] encrypt(byte[] bytes, boolean chunked) throws CipherException
  {
    // Any exception from the cipher or the codec is wrapped in a CipherException; chunked makes
    // the codec split the base64 text into lines.
    try
    {
      return Base64.encodeBase64(m_encrypt.doFinal(bytes), chunked);
    }
    catch (Exception e)
    {
      throw new CipherException("Caught exception encrypting text", e);
    }
  }

  /* (non-Javadoc)
   * @see com.sybase.esp.system.crypto.Cipher#decrypt(byte[])
   */
  @Override
  public synchronized byte[] decrypt(byte[] bytes) throws CipherException
  {
    try
    {
      // Input is the base64 text produced by encrypt, so it is decoded before the cipher sees it.
      byte[] decoded = Base64.decodeBase64(bytes);
      return m_decrypt.doFinal(decoded);
    }
    catch (Exception e)
    {
      throw new CipherException("Caught exception decrypting text", e);
    }
  }
  
  /**
   * Expects the output of encrypt(String). The string is base64 decoded here, then decrypt(byte[])
   * removes a second base64 layer before decrypting, and the result is read as UTF-8.
   */
  public String decrypt(String encrypted) throws CipherException
  {
    byte[] toDecrypt = Base64.decodeBase64(encrypted.getBytes(StandardCharsets.UTF_8));
    byte[] decrypted = decrypt(toDecrypt);
    return new String(decrypted, StandardCharsets.UTF_8);
  }
  
  /**
   * Encodes the text as UTF-8 and encrypts it to base64 through encrypt(byte[]). That result is
   * base64 encoded again without line breaks, giving the two layers that decrypt(String) removes.
   */
  public String encrypt(String text) throws CipherException
  {
    byte[] unencrypted = text.getBytes(StandardCharsets.UTF_8);
    byte[] encrypted = encrypt(unencrypted);
    return new String(Base64.encodeBase64(encrypted, false), StandardCharsets.UTF_8);
  }
}
