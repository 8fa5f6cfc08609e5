package com.sybase.esp.sdk.exception;

/**
 * Unchecked; the no-argument form leaves the message null.
 */
public class InvalidUriException
  extends RuntimeException
{
  /*
   * @see java.io.Serializable: any class that might be serialized should
   * provide a serialVersionUID field
   */
  private static final long serialVersionUID = 1L;

  public InvalidUriException()
  {
  }

  public InvalidUriException(String uriString)
  {
    // Example: "abc" gives "Invalid Uri - abc"; null gives "Invalid Uri - null".
    super("Invalid Uri - " + uriString);
  }
}
