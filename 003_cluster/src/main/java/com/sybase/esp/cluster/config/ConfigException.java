package com.sybase.esp.cluster.config;

/**
 * Thrown when a configuration cannot be read, checked, stored or loaded; the cause overloads keep
 * the exception that made it fail.
 */
public class ConfigException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ConfigException(String message)
	{
		super(message);
	}

  public ConfigException(String message, Throwable cause)
	{
		super(message, cause);
	}

  /**
   * Without a message, getMessage returns the cause's toString, or null when the cause is null.
   */
  public ConfigException(Throwable cause)
	{
		super(cause);
	}
}
