package com.sybase.esp.sdk.exception;

/**
 * Unchecked; the no-argument form leaves the message null.
 */
public class IncorrectDataTypeException
  extends RuntimeException
{
  /*
   * @see java.io.Serializable: any class that might be serialized should
   * provide a serialVersionUID field
   */
  private static final long serialVersionUID = 1L;

  public IncorrectDataTypeException(String message)
  {
    super(message);
  }
  
  public IncorrectDataTypeException()
  {
  }
}
