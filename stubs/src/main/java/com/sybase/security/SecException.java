/*
 * Stand-in for the outside security framework's (CSI) SecException, which can't be had here.
 * It is the framework's checked error: bad configuration, failed login, a context that can't be
 * stored or loaded.
 */
package com.sybase.security;

public class SecException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SecException(String message)
  {
    super(message);
  }

  public SecException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
