package com.sybase.esp.system.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** E3: the cluster's EspLocale.initialize("node") on the i18n folder that ships in 002_esp/i18n. */
public class EspLocaleTest
{
  @Rule
  public TemporaryFolder m_dir = new TemporaryFolder();

  @After
  public void tearDown()
  {
    // The locale is JVM-wide. Clearing both properties and shutting it down lets the next test
    // initialize it afresh.
    System.clearProperty("ESP_I18N_DIR");
    System.clearProperty("ESP_I18N_LOCALE");
    EspLocale.shutdown();
  }

  @Test
  public void nodeLocaleComesFromTheShippedFolder() throws Exception
  {
    // initialize("node") takes the folder and the locale from these two properties.
    System.setProperty("ESP_I18N_DIR", new File("002_esp/i18n").getPath());
    System.setProperty("ESP_I18N_LOCALE", "de_DE");
    EspLocale.initialize("node");
    EspLocale l = EspLocale.getDefault();

    // The datetime format stays numeric even under de_DE. GregorianCalendar months count from 0,
    // so 0 is January.
    assertEquals("2024-01-02 03:04:05",
                 l.getDefaultDatetimeFormat().format(new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime()));
    // de_DE groups thousands with '.', so 1234567 prints as 1.234.567.
    assertEquals("1.234.567", l.getDefaultIntFormat().format(1234567));
    // Message parameters are formatted with the locale's configured formats.
    assertEquals("Unable to initialize the error framework: 1.234,5",
                 l.getResourceBundle("esp-system-errors")
                  .getMessage("100004-2_UNABLE_TO_INITIALIZE_ERROR_FRAMEWORK_MSG", new Object[] {1234.5}));
    // The cluster's messages (i18n.Message) keep their built-in text where no bundle holds them.
    assertEquals("Using config file [a.xml]",
                 l.getResourceBundle2("esp-cluster-jar")
                  .getMessage2("700009.msg", new String[] {"a.xml"}, "Using config file [{0}]"));
  }

  @Test
  public void missingFolderIsRefused() throws Exception
  {
    try {
      // This folder lies under the temporary root but is never created. Initialization must refuse
      // it.
      EspLocale.initialize("node", new File(m_dir.getRoot(), "none").getPath(), null);
      fail("initialized without an i18n folder");
    } catch (EspLocaleException e) {
      assertEquals(EspLocaleException.I18N_PATH_NOT_EXIST, e.errorCode());
    }
  }

  @Test
  public void decimalParseKeepsAllIntegerDigits() throws Exception
  {
    System.setProperty("ESP_I18N_DIR", new File("002_esp/i18n").getPath());
    // en_US makes '.' in the parsed text the decimal separator.
    System.setProperty("ESP_I18N_LOCALE", "en_US");
    EspLocale.initialize("node");
    // The shipped default decimal format keeps up to six fraction digits, not six digits in all.
    BigDecimal value = EspLocale.getDefault().getDefaultDecimalFormat().parse2BigDecimal("1234567.5");
    assertEquals(0, new BigDecimal("1234567.5").compareTo(value));
  }
}
