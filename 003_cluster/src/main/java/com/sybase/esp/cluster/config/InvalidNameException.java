/*
 * A ConfigException subtype that callers can catch on its own; both constructors pass straight to
 * the superclass.
 */
package com.sybase.esp.cluster.config;

public class InvalidNameException extends ConfigException
{
  private static final long serialVersionUID = 1L;

  public InvalidNameException(String message)
	{
		super(message);
	}
  
  public InvalidNameException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
