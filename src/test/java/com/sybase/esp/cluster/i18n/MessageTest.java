package com.sybase.esp.cluster.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sybase.esp.system.i18n.EspLocale;
import com.sybase.esp.system.i18n.EspLocaleException;
import com.sybase.esp.system.i18n.EspResourceBundle;

/** N15: Message main prints the cluster bundle that ships in 002_esp/i18n; the node's messages are read from it. */
public class MessageTest
{
  /**
   * Runs once before both tests, which read the default locale set up here.
   */
  @BeforeClass
  public static void initialize() throws Exception
  {
    // As the node does (FactoryNode), on the folder the README and TestNode name.
    System.setProperty("ESP_I18N_DIR", new File("002_esp/i18n").getAbsolutePath());
    EspLocale.initialize("node");
  }

  @Test
  public void mainPrintsTheShippedBundle() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Printed text is encoded as UTF-8 so it decodes with the same charset below; autoflush keeps
    // nothing in the stream's buffer.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      Message.main(new String[0]);
    } finally {
      // Restored in finally so a throwing main does not leave later output captured.
      System.setOut(out);
    }
    Properties fromMain = new Properties();
    // Parsed as properties text, so escapes and line continuations read the same as in the shipped
    // file.
    fromMain.load(new StringReader(printed.toString("UTF-8")));
    Properties shipped = new Properties();
    try (InputStream in = new FileInputStream("002_esp/i18n/esp-cluster-jar.properties")) {
      shipped.load(in);
    }
    // One key per Message constant, with no extra or missing keys.
    assertEquals(Message.values().length, fromMain.size());
    // Properties equality compares keys and values only, so the printed order does not matter.
    assertEquals(shipped, fromMain);

    // The bundle is configured (no 10043) and the node's messages read from it.
    EspResourceBundle bundle = EspLocale.getDefault().getResourceBundle("esp-cluster-jar");
    assertEquals("Using config file [{0}]", bundle.getMessage("700009.msg"));
    // The log form is "CODE_" plus the code and " | ", with {0} replaced by the argument.
    assertEquals("CODE_700009 | Using config file [a.xml]", Message._700009.getLogMessage("a.xml"));
  }

  @Test
  public void unknownKeyIsRefused() throws Exception
  {
    try {
      EspLocale.getDefault().getResourceBundle("esp-cluster-jar").getMessage("800000.msg");
      fail("a code the bundle does not hold was found");
    } catch (EspLocaleException e) {
      // A key missing from the bundle is refused with this error code, not returned as null.
      assertEquals(10203, e.errorCode());
    }
  }
}
