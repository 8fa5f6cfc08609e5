/*
 * Stand-in for the outside security framework's (CSI) OptionMapHelper, which can't be had here.
 * Reads a login module option.
 */
package com.sybase.security.provider;

import java.util.Map;

public class OptionMapHelper
{
  /** The option as text, or defaultValue when it is absent. */
  public static String getStringOption(Map<String, ?> options, String name, String defaultValue)
  {
    Object value = options == null ? null : options.get(name);
    return value == null ? defaultValue : value.toString();
  }
}
