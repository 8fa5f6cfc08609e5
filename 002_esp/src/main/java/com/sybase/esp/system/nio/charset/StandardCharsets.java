package com.sybase.esp.system.nio.charset;

import java.nio.charset.Charset;

/**
 * The standard charsets the ESP code names; they are always there.
 */
public final class StandardCharsets
{
  /**
   * The same instance as the JDK constant, so identity comparisons hold.
   */
  public static final Charset UTF_8 = java.nio.charset.StandardCharsets.UTF_8;

  private StandardCharsets()
  {
  }
}
