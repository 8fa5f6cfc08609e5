/*
 * Exception thrown by the cipher classes, carrying a message, an optional cause and an optional
 * integer code.
 */
package com.sybase.esp.system.crypto;

/**
 * Exception for cipher failures, with an optional error code
 */
public class CipherException extends Exception
{
  private static final long serialVersionUID = -3622410486058893380L;

  public CipherException(String message)
  {
    super(message);
  }
  
  public CipherException(String message, Throwable t)
  {
    super(message, t);
  }
  
  public CipherException(String message, int errorCode)
  {
    super(message);
    m_code = errorCode;
  }
  
  public CipherException(String message, int errorCode, Throwable t)
  {
    super(message, t);
    m_code = errorCode;
  }
  
  public int getCode()
  {
    return m_code;
  }
  
  /**
   * Stays -1 unless a constructor that takes an error code sets it.
   */
  private int m_code = -1;
}
