/*
 * Encrypts and decrypts byte data with AES under a key read from a key file, hiding the ciphertext
 * among random bytes before base64 encoding it. The nested Key class generates, parses, validates
 * and writes the key record and pulls a 16-byte AES key out of it. getInstance(Key) then builds
 * one encrypting and one decrypting JCE cipher from that key. Both ciphers are shared by all calls
 * on an instance, so encrypt and decrypt are synchronized.
 */
package com.sybase.esp.system.crypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class SymmetricCipher implements Cipher
{
  
  
  /**
   * A key record is exactly 228 bytes and byte 13 must be 1. The rest is random when generated,
   * and 16 bytes taken from fixed positions form the AES key. Each factory builds an empty Key and
   * runs one initialize overload, and every path ends in the byte-array checks.
   */
  public static class Key
  {
    private static final int KEY_LENGTH = 228;
    private static final int KEY_TYPE_INDEX = 13;
    private static final byte SYMMETRIC_KEY_TYPE = 1;
    /**
     * 128 bits gives 16 AES key bytes, the size of keyBytes below.
     */
    private static final int KEY_BIT_LENGTH = 128;
    
    private byte[] m_bytes;
    private SecretKey m_key;
    
    private Key()
    {
      
    }
    
    private void initialize() throws CipherException
    {
      Random random = new SecureRandom();
      
      byte[] bytes = new byte[KEY_LENGTH];
      random.nextBytes(bytes);

      // Overwrites one random byte with the type marker so the generated record passes the type
      // check in initialize(byte[]).
      bytes[KEY_TYPE_INDEX] = SYMMETRIC_KEY_TYPE;
      
      initialize(bytes);
    }
    
    private void initialize(byte[] bytes) throws CipherException
    { 
      try
      {
      
        // Checked before byte 13 is read, so a short array such as 10 bytes fails with the format
        // message instead of an index exception; the exact-length check comes after the type
        // check.
        if (bytes.length <= KEY_TYPE_INDEX)
        {
          throw new CipherException("invalid key format");
        }
        
        // check type of key, we only support symmetric keys
        if (bytes[KEY_TYPE_INDEX] != SYMMETRIC_KEY_TYPE)
        {
          throw new CipherException("invalid key format");
        }
  
        if (bytes.length != KEY_LENGTH)
        {
          throw new CipherException("invalid key format");
        }
        
        // the AES key bytes are scattered through the stored key data
        byte[] keyBytes = new byte[KEY_BIT_LENGTH/8];
        keyBytes[0] = bytes[0x36];
        keyBytes[1] = bytes[0xb2];
        keyBytes[2] = bytes[0x59];
        keyBytes[3] = bytes[0x4a];
        keyBytes[4] = bytes[0xc7];
        keyBytes[5] = bytes[0xdf];
        keyBytes[6] = bytes[0x3b];
        keyBytes[7] = bytes[0x9d];
        keyBytes[8] = bytes[0x62];
        keyBytes[9] = bytes[0x53];
        keyBytes[10] = bytes[0x7a];
        keyBytes[11] = bytes[0xa6];
        keyBytes[12] = bytes[0x47];
        keyBytes[13] = bytes[0x8e];
        keyBytes[14] = bytes[0x83];
        keyBytes[15] = bytes[0x56];
  
        // The record is copied, so later changes to the caller's array do not alter what encode
        // writes.
        m_bytes = Arrays.copyOf(bytes, bytes.length);
        m_key = new SecretKeySpec(keyBytes, ALGORITHM);
        
      }
      catch (CipherException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new CipherException("caught exception", e);
      }
    }
    
    /**
     * Lines before the BEGIN marker are skipped, and the lines up to END are joined without line
     * breaks, base64 decoded and validated as a record. A missing END marker fails as unparseable,
     * and so does a missing BEGIN, since END is looked for only after BEGIN.
     */
    private void initialize(BufferedReader reader) throws CipherException
    {
      boolean foundBegin = false;
      boolean foundEnd = false;
      StringBuilder sb = new StringBuilder();
      
      try
      {
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
          if (!foundBegin)
          {
            if (line.startsWith(BEGIN_CIPHER_KEY))
            {
              foundBegin = true;
            }
          }
          else
          {
            if (line.startsWith(END_CIPHER_KEY))
            {
              foundEnd = true;
              break;
            }
            sb.append(line);
          }
        }
        
        if (!foundEnd)
        {
          throw new CipherException("could not parse key");
        }
        
        initialize(CipherUtils.decode(sb.toString()));
      }
      catch (IOException e)
      {
        throw new CipherException("caught exception", e);
      }
    }
    
    private void initialize(String string) throws CipherException
    {
      StringReader reader = new StringReader(string);
      initialize(new BufferedReader(reader));
    }
    
    /**
     * The existence, type and readability checks each give their own message before the file is
     * opened; the reader is closed in finally whether parsing succeeds or not.
     */
    private void initialize(File file) throws CipherException
    {
      if (!file.exists())
      {
        throw new CipherException("key file does not exist");
      }
      
      if (!file.isFile())
      {
        throw new CipherException("key file is not a file");
      }
      
      if (!file.canRead())
      {
        throw new CipherException("key file is not readable");
      }
      
      FileReader reader = null;
      
      try
      {
        reader = new FileReader(file);
        initialize(new BufferedReader(reader));
      } 
      catch (FileNotFoundException e)
      {
        throw new CipherException("caught exception", e);
      }
      finally
      {
        if (reader != null)
        {
          try { reader.close(); } catch (IOException e) { /* don't care */ }
        }
      }
    }
    
    public static Key getInstance() throws CipherException
    {
      Key instance = new Key();
      instance.initialize();
      return instance;
    }
    
    public static Key getInstance(byte[] privateKey) throws CipherException
    {
      Key instance = new Key();
      instance.initialize(privateKey);
      return instance;
    }
    
    public static Key getInstance(String privateKey) throws CipherException
    {
      Key instance = new Key();
      instance.initialize(privateKey);
      return instance;
    }
    
    public static Key getInstance(File file) throws CipherException
    {
      Key instance = new Key();
      instance.initialize(file);
      return instance;
    }
    
    /**
     * Writes the BEGIN marker and a newline, then the record as line-split base64, then END. The
     * 228 bytes become 304 base64 characters in four lines of 76, and the codec's trailing line
     * break puts END on its own line.
     */
    public String encode()
    {
      StringBuilder sb = new StringBuilder();
      
      sb.append(BEGIN_CIPHER_KEY).append("\n");
      sb.append(CipherUtils.encode(m_bytes, true));
      sb.append(END_CIPHER_KEY);
      
      return sb.toString();
    }
  }
  
  private static final String BEGIN_CIPHER_KEY = "-----BEGIN CIPHER KEY-----";
  private static final String END_CIPHER_KEY = "-----END CIPHER KEY-----";
  
  private static final String ALGORITHM = "AES";
  /**
   * ECB with PKCS5 padding rounds each input up to whole 16-byte blocks, so 5 bytes encrypt to 16
   * and 16 bytes encrypt to 32.
   */
  private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
  
  // ciphertext bytes are interleaved with random bytes, after a random prefix and before a random suffix
  private static final int PREFIX = 2;
  private static final int SUFFIX = 2;
  private static final int FACTOR = 2;
  private static final int PADDING = PREFIX + SUFFIX;

  /**
   * Each is created once per instance from the same Key and reused for every call; doFinal leaves
   * it ready for the next input.
   */
  private javax.crypto.Cipher m_encrypt;
  private javax.crypto.Cipher m_decrypt;
  private SecureRandom m_random = new SecureRandom();
  
  private SymmetricCipher()
  {
    
  }
  
  private void initialize(Key key) throws CipherException 
  {
    try
    {
      m_encrypt = javax.crypto.Cipher.getInstance(TRANSFORMATION);
      m_encrypt.init(javax.crypto.Cipher.ENCRYPT_MODE, key.m_key);
      
      m_decrypt = javax.crypto.Cipher.getInstance(TRANSFORMATION);
      m_decrypt.init(javax.crypto.Cipher.DECRYPT_MODE, key.m_key);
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
  
  public static SymmetricCipher getInstance(Key key) throws CipherException
  {
    SymmetricCipher instance = new SymmetricCipher();
    instance.initialize(key);
    return instance;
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
  public synchronized byte[] encrypt(byte[] bytes, boolean multiline) throws CipherException
  {
    try
    {
      byte[] encrypted = m_encrypt.doFinal(bytes);
      // Example: a 5-byte input gives 16 ciphertext bytes and a 36-byte array. After the random
      // fill, ciphertext lands at indices 2, 4, ..., 32, while indices 0 and 1, the odd indices
      // and 33 to 35 keep random values; base64 turns the 36 bytes into 48 characters.
      byte[] padded = new byte[(encrypted.length * FACTOR) + PADDING];
      m_random.nextBytes(padded);
      for (int i = 0; i < encrypted.length; ++i)
      {
        padded[(i * FACTOR) + PREFIX] = encrypted[i];
      }
      
      return Base64.encodeBase64(padded, multiline);
    }
    catch (Exception e)
    {
      throw new CipherException("caught exception encrypting data", e);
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
      byte[] decoded = Base64.decodeBase64(bytes);
      // Reverses that layout: 36 decoded bytes give (36 - 4) / 2 = 16 ciphertext bytes, read from
      // indices 2, 4, ..., 32. Any exception from decoding, indexing or the cipher is wrapped as a
      // CipherException.
      byte[] raw = new byte[(decoded.length - PADDING)/FACTOR];
      for (int i = 0; i < raw.length; ++i)
      {
        raw[i] = decoded[(i * FACTOR) + PREFIX];
      }
      return m_decrypt.doFinal(raw);
    }
    catch (Exception e)
    {
      throw new CipherException("caught exception decrypting data", e);
    }
  }
}
