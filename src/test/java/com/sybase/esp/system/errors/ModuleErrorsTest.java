/*
 * Checks module error lookups against the shipped system error bundle. Each test starts the locale
 * on the i18n folder and then the error utility, and tears both down in reverse order. Every test
 * therefore resolves bundles through a freshly initialized locale.
 */
package com.sybase.esp.system.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sybase.esp.system.i18n.EspLocale;

/** E4: module error texts, codes and severities from the esp-errors bundles in 002_esp/i18n. */
public class ModuleErrorsTest
{
  @Before
  public void setUp() throws Exception
  {
    // The locale has to be up first, pointing at the folder the module error bundles are read
    // from.
    EspLocale.initialize(null, new File("002_esp/i18n").getPath(), "en_US");
    assertTrue(ErrorUtility.initialize());
  }

  @After
  public void tearDown()
  {
    // Shutdown mirrors setUp in reverse: the error utility goes before the locale it was built on.
    ErrorUtility.shutdown();
    EspLocale.shutdown();
  }

  @Test
  public void moduleErrorsComeFromTheModuleBundle()
  {
    ModuleErrors me = ErrorUtility.getModuleErrors("system");
    assertEquals("Unable to load the error bundle of module m: cause",
                 me.getMessage(ErrorConsts.ERR_UNABLE_TO_LOAD_MODULE_BUNDLE, new String[] {"m", "cause"}));
    assertEquals("ErrorUtility.initialize must succeed before module errors are looked up.",
                 me.getDescription(ErrorConsts.ERR_NOT_INITIALIZED));
    assertEquals(100003, me.getErrorCode(ErrorConsts.ERR_ALREADY_INITIALIZED));
    assertEquals("ERROR", me.getSeverityString(ErrorConsts.ERR_ALREADY_INITIALIZED));
    assertEquals("CRITICAL", me.getSeverityString(ErrorConsts.ERR_NOT_INITIALIZED));
  }

  @Test
  public void unknownModuleOrKey()
  {
    assertNull(ErrorUtility.getModuleErrors("nosuch"));
    ModuleErrors me = ErrorUtility.getModuleErrors("system");
    // An unknown key gives its bundle key back; a malformed one has no code or severity.
    assertEquals("123456-3_NO_SUCH_MSG", me.getMessage("123456-3_NO_SUCH"));
    // abc carries no numeric code, so the lookup falls back to ERR_UNKNOWN rather than failing.
    assertEquals(ErrorConsts.ERR_UNKNOWN, me.getErrorCode("abc"));
    assertEquals("", me.getSeverityString("123456_9"));
  }
}
