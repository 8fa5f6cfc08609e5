/*
 * Converts between raw bytes and base64 text through UTF-8, splitting lines only when multiline is
 * true; the key record code uses it to write and read key bytes.
 */
package com.sybase.esp.system.crypto;

import com.sybase.esp.system.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class CipherUtils
{
  
  public static String encode(byte[] bytes)
  {
    return encode(bytes, false);
  }
  
  public static String encode(byte[] bytes, boolean multiline)
  {
    return new String(Base64.encodeBase64(bytes, multiline), StandardCharsets.UTF_8);
  }
  
  public static byte[] decode(String encoded) throws CipherException
  {
    return Base64.decodeBase64(encoded.getBytes(StandardCharsets.UTF_8));
  }

}
