package com.sybase.esp.sdk.exception;

/**
 * Unchecked, so callers need not declare it; carries no message.
 */
public class ColumnIsNullException
  extends RuntimeException
{
  /*
   * @see java.io.Serializable: any class that might be serialized should
   * provide a serialVersionUID field
   */
  private static final long serialVersionUID = 1L;

  
}
