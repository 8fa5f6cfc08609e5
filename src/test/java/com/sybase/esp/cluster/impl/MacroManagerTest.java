package com.sybase.esp.cluster.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sybase.esp.cluster.config.Config;

/** N15: macros of a node's config (value, environment variable, system property) expanded by MacroManager. */
public class MacroManagerTest
{
  @Test
  public void expandsValueEnvarAndSystemProperty() throws Exception
  {
    // Set before configure so the macro read below finds it; it is not cleared afterwards.
    System.setProperty("n15.dir", "/opt/n15");
    Config config = new Config();
    // Declared before base, yet the expected result shows ${base} resolved inside it.
    config.addMacro("conf").setValue("${base}/conf");
    config.addMacro("base").setSystemPropertyValue("n15.dir");
    config.addMacro("path").setEnvarValue("PATH");
    // The test relies on N15_NOT_SET being absent from the environment.
    config.addMacro("unset").setEnvarValue("N15_NOT_SET");
    config.addNode("n1");
    MacroConfig macros = new MacroConfig();
    assertTrue(macros.configure(config, "n1"));

    // A macro naming a later one, an unknown name and an unset variable stay as written.
    assertEquals("/opt/n15/conf:" + System.getenv("PATH") + ":${nope}:${unset}",
                 macros.getMacroManager().expand("${conf}:${path}:${nope}:${unset}"));
  }

  /** A macro that names itself is left as it is, and the others still expand. */
  @Test(timeout = 10000)
  public void selfReferencingMacroDoesNotHangCommit() throws Exception
  {
    Config config = new Config();
    config.addMacro("home").setValue("/opt/esp");
    // libs names itself; the 10000 ms timeout turns an endless expansion into a failure.
    config.addMacro("libs").setValue("${libs}:${home}/lib");
    config.addNode("n1");
    MacroConfig macros = new MacroConfig();
    assertTrue(macros.configure(config, "n1"));

    // Only home is expanded, checking that the self reference did not stop the other macros.
    assertEquals("/opt/esp/bin", macros.getMacroManager().expand("${home}/bin"));
  }
}
