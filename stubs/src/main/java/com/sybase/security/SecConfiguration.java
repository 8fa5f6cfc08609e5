/*
 * Stand-in for the outside security framework's (CSI) SecConfiguration, which can't be had here.
 * A configuration is a flat map of CSI.* keys; the ones this stand-in reads are
 *   CSI.loginModule.<id>.provider        LoginModule class name
 *   CSI.loginModule.<id>.controlFlag     required | requisite | sufficient | optional (default required)
 *   CSI.loginModule.<id>.options.<name>  option handed to the module
 * Modules run in the order of their ids (numeric ids by value).
 */
package com.sybase.security;

import java.util.Map;

public interface SecConfiguration
{
  Map<String, String> getConfiguration() throws SecException;
}
