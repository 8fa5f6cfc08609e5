package com.sybase.esp.sdk.exception;

/**
 * Checked; the no-argument form leaves the message null.
 */
public class XmlParseException extends Exception
{
  /*
   * @see java.io.Serializable: any class that might be serialized should
   * provide a serialVersionUID field
   */
  private static final long serialVersionUID = 1L;
  
  public XmlParseException()
  {
  }
  
  public XmlParseException(String message)
  {
    super(message);
  }
}
