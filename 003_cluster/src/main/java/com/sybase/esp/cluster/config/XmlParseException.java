/*
 * A ConfigException subtype that callers can catch on its own; both constructors pass straight to
 * the superclass.
 */
package com.sybase.esp.cluster.config;

public class XmlParseException extends ConfigException
{
  private static final long serialVersionUID = 1L;

  public XmlParseException(String message)
	{
		super(message);
	}
  
  public XmlParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
