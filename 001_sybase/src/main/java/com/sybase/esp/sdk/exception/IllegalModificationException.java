package com.sybase.esp.sdk.exception;

/**
 * Unchecked; the message is passed straight to RuntimeException.
 */
public class IllegalModificationException
  extends RuntimeException
{
  /*
   * @see java.io.Serializable: any class that might be serialized should
   * provide a serialVersionUID field
   */
  private static final long serialVersionUID = 1L;

  public IllegalModificationException(String message)
  {
    super(message);
  }

}
