/*
 * Checks that KerberosLoginModule.initialize accepts the unmodifiable options map that a JAAS
 * configuration entry hands out.
 */
package com.sybase.esp.cluster.security;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;

import org.junit.Test;

public class KerberosLoginModuleTest
{
  @Test
  public void initializesWithTheOptionsOfAConfigurationEntry() throws Exception
  {
    // A login context hands the module the options of its configuration entry, a read-only map.
    AppConfigurationEntry entry = new AppConfigurationEntry(KerberosLoginModule.class.getName(),
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>());
    // getOptions returns a read-only view, so any write to it inside initialize would throw.
    Map<String, ?> options = entry.getOptions();

    // No callback handler is needed just to initialize.
    new KerberosLoginModule().initialize(new Subject(), null, new HashMap<String, Object>(), options);

    // The options are still empty after initialize, and the call did not throw.
    assertTrue(options.isEmpty());
  }
}
