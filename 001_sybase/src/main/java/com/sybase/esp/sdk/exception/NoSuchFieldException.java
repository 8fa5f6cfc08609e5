package com.sybase.esp.sdk.exception;

/**
 * Unchecked and message-less; shares its simple name with java.lang.NoSuchFieldException, so
 * imports must pick this one explicitly.
 */
public class NoSuchFieldException
  extends RuntimeException
{
  /*
   * @see java.io.Serializable: any class that might be serialized should
   * provide a serialVersionUID field
   */
  private static final long serialVersionUID = 1L;

}
