package com.sybase.esp.sdk.exception;

/**
 * Unchecked; the two-argument form keeps the cause for chained stack traces.
 */
public class InternalErrorException
  extends RuntimeException
{
  /*
   * @see java.io.Serializable: any class that might be serialized should
   * provide a serialVersionUID field
   */
  private static final long serialVersionUID = 1L;

  public InternalErrorException(String message)
  {
    super(message);
  }

  public InternalErrorException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
