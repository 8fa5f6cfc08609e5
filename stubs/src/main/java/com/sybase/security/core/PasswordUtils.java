/*
 * Stand-in for the outside security framework's (CSI) PasswordUtils, which can't be had here.
 * Encodes a password as a salted PBKDF2 hash in a self-describing text form:
 *   PBKDF2WithHmacSHA256$<iterations>$<base64 salt>$<base64 hash>
 * and checks a clear password against such a text.
 */
package com.sybase.security.core;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordUtils
{
  private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
  private static final int ITERATIONS = 65536;
  private static final int SALT_BYTES = 16;
  private static final int HASH_BITS = 256;

  private static final SecureRandom RANDOM = new SecureRandom();

  public static class PasswordException extends Exception
  {
    private static final long serialVersionUID = 1L;

    public PasswordException(String message)
    {
      super(message);
    }

    public PasswordException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }

  public static String getEncodedPassword(char[] password) throws PasswordException
  {
    if (password == null)
    {
      throw new PasswordException("no password to encode");
    }
    byte[] salt = new byte[SALT_BYTES];
    RANDOM.nextBytes(salt);
    Base64.Encoder b64 = Base64.getEncoder();
    return ALGORITHM + "$" + ITERATIONS + "$" + b64.encodeToString(salt) + "$"
        + b64.encodeToString(hash(password, salt, ITERATIONS, HASH_BITS));
  }

  /**
   * True if the password hashes to the encoded text. A null password or text is no match; a text
   * not in the encoded form throws PasswordException.
   */
  public static boolean checkPassword(char[] password, String encoded) throws PasswordException
  {
    if (password == null || encoded == null)
    {
      return false;
    }
    String[] parts = encoded.trim().split("\\$");
    if (parts.length != 4 || !parts[0].equals(ALGORITHM))
    {
      throw new PasswordException("not an encoded password");
    }
    byte[] salt;
    byte[] expected;
    int iterations;
    try
    {
      iterations = Integer.parseInt(parts[1]);
      salt = Base64.getDecoder().decode(parts[2]);
      expected = Base64.getDecoder().decode(parts[3]);
    }
    catch (IllegalArgumentException ex)
    {
      throw new PasswordException("not an encoded password", ex);
    }
    if (iterations < 1 || expected.length == 0)
    {
      throw new PasswordException("not an encoded password");
    }
    return MessageDigest.isEqual(expected, hash(password, salt, iterations, expected.length * 8));
  }

  private static byte[] hash(char[] password, byte[] salt, int iterations, int bits) throws PasswordException
  {
    PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bits);
    try
    {
      return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
    }
    catch (GeneralSecurityException ex)
    {
      throw new PasswordException("the password cannot be hashed", ex);
    }
    finally
    {
      spec.clearPassword();
    }
  }
}
