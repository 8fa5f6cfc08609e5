package com.sybase.esp.cluster.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A cluster config written as XML reads back the same; a legacy node file keeps its settings; the migrator reports a failed merge. */
public class ConfigTest
{
  @Rule
  public TemporaryFolder m_dir = new TemporaryFolder();

  /** A list property written by toXml reads back with its items. */
  @Test
  public void propertyListSurvivesXml() throws Exception
  {
    Config config = new Config();
    config.getController().addApplicationType("java_app").addProperty("CLASSPATH")
        .setValue(new Config.ListValue(Arrays.asList("a.jar", "b.jar")));
    Config read = Config.fromXml(config.toXml());
    assertEquals(Arrays.asList("a.jar", "b.jar"),
        read.getController().getApplicationType("java_app").getProperty("CLASSPATH").getValue().getValueAsList());
  }

  /** A merge that fails reports false, so the tool exits with an error. */
  @Test
  public void migratorReportsFailedMerge() throws Exception
  {
    String target = new File(m_dir.getRoot(), "cluster.xml").getPath();
    assertTrue(new ConfigMigrator().merge("003_cluster/conf/node.xml", target));
    // node1 is in the target now, so the second merge fails and must say so
    assertFalse(new ConfigMigrator().merge("003_cluster/conf/node.xml", target));
  }

  /** A disabled application type read after the cache leaves the persistence that the file enables. */
  @Test
  public void disabledApplicationTypeKeepsPersistence() throws Exception
  {
    String xml = "<Node><Name>n1</Name><Cache><Persistence enabled=\"true\"><Directory>" + m_dir.getRoot()
        + "</Directory></Persistence></Cache><Controller enabled=\"true\"><ApplicationTypes>"
        + "<ApplicationType name=\"off\" enabled=\"false\"/></ApplicationTypes></Controller></Node>";
    Config config = LegacyConfig.fromXml(DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    assertTrue(config.getCache().getPersistence().isEnabled());
  }
}
