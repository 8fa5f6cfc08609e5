package com.sybase.esp.sdk.exception;

/**
 * Unchecked and message-less; only the type conveys the error.
 */
public class InvalidUpdateCallException
  extends RuntimeException
{
  /*
   * @see java.io.Serializable: any class that might be serialized should
   * provide a serialVersionUID field
   */
  private static final long serialVersionUID = 1L;
}
