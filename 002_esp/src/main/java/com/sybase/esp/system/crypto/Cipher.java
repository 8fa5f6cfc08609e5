package com.sybase.esp.system.crypto;

/**
 * Shared contract. encrypt returns Base64 text as bytes, and decrypt takes that same Base64 form,
 * not raw ciphertext.
 */
public interface Cipher
{
  /**
   * @param bytes input to encrypt
   * @return base64 encoded encrypted value
   * @throws CipherException
   */
  public byte[] encrypt(byte bytes[]) throws CipherException;
 
  /**
   * @param bytes input to encrypt
   * @param multiline whether the base64 output is split into lines
   * @return base64 encoded encrypted value
   * @throws CipherException
   */
  public byte[] encrypt(byte bytes[], boolean multiline) throws CipherException;
  
  /**
   * @param bytes base64 encoded encrypted value
   * @return decrypted value
   * @throws CipherException
   */
  public byte[] decrypt(byte bytes[]) throws CipherException;
}
