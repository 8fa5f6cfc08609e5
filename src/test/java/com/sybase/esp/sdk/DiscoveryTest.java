/*
 * Uses the Discovery object of a TestNode server to list adapter types, read the jdbc_in
 * definition and its parameters, and discover the schemas, tables and columns of an H2 database
 * made in a temporary folder; createTable builds a table through jdbc_out and reads it back. Each
 * node test opens its own server and, in finally, closes it and stops the SDK.
 * parameterKeepsDiscoveryTarget needs no node: it parses a Parameter element with the cluster-side
 * AdapterParam, passes its map to the SDK's AdapterParamImpl and checks that the default and the
 * discovery target come out as two separate values.
 */
package com.sybase.esp.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.io.ByteArrayInputStream;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.sdk.adapter.AdapterInfo;
import com.sybase.esp.sdk.adapter.AdapterParam;
import com.sybase.esp.sdk.adapter.AdapterTypeInfo;
import com.sybase.esp.sdk.adapter.Discovery;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.sdk.impl.AdapterParamImpl;

/**
 * S7/N10: adapter discovery through the node's discovery service type (Cluster.executeService), which reads the
 * adapter definitions of the stand-in ESP_HOME and discovers a database through its esp_parse.
 */
public class DiscoveryTest
{
  /**
   * The folder is new for each test, so discovery and createTable each work on their own empty
   * "shop" database.
   */
  @Rule
  public TemporaryFolder m_dir = new TemporaryFolder();

  @Test
  public void discovery() throws Exception
  {
    Server server = TestNode.server();
    try
    {
      Discovery d = server.getServerController().getDiscovery();
      Map<String, AdapterTypeInfo.Type> types = new HashMap<String, AdapterTypeInfo.Type>();
      // Adapter names are mapped to their type, so the input and output adapters can be checked by
      // name.
      for (AdapterTypeInfo t : d.getAdapterTypes())
        types.put(t.getName(), t.getType());
      assertEquals(AdapterTypeInfo.Type.input, types.get("jdbc_in"));
      assertEquals(AdapterTypeInfo.Type.output, types.get("jdbc_out"));
      AdapterInfo info = d.getAdapterInfo("jdbc_in");
      assertTrue(info.canDiscover());
      List<String> params = new ArrayList<String>();
      // Each parameter becomes "name use", so the check below finds the url parameter marked
      // required.
      for (AdapterParam p : info.getParameters())
        params.add(p.getName() + " " + p.getUse());
      assertTrue(params.toString(), params.contains("url required"));

      // A file-based H2 database outlives the connection closed below, so discovery opens the same
      // file and sees the new table.
      String url = "jdbc:h2:" + m_dir.getRoot().getAbsolutePath() + "/shop";
      try (Connection c = DriverManager.getConnection(url))
      {
        c.createStatement().execute("CREATE SCHEMA SALES; CREATE TABLE SALES.ORDERS (ID INT PRIMARY KEY, ITEM VARCHAR(20),"
            + " PRICE DECIMAL(10,2), PLACED TIMESTAMP)");
      }
      Map<String, Object> args = new HashMap<String, Object>();
      args.put("url", url);
      // contains is used because H2 also reports its own schemas beside SALES.
      assertTrue(d.getSchemaNames("jdbc_in", args).contains("SALES"));
      assertEquals(Arrays.asList("ORDERS"), d.getTableNames("jdbc_in", args, "SALES"));
      Schema orders = d.getTableDefinition("jdbc_in", args, "SALES", "ORDERS");
      assertArrayEquals(new String[] { "ID", "ITEM", "PRICE", "PLACED" }, orders.getColumnNames());
      // INT maps to INTEGER, VARCHAR to STRING, DECIMAL(10,2) to FIXEDDECIMAL and TIMESTAMP to
      // TIMESTAMP.
      assertArrayEquals(new Schema.DataType[] { Schema.DataType.INTEGER, Schema.DataType.STRING, Schema.DataType.FIXEDDECIMAL,
          Schema.DataType.TIMESTAMP }, orders.getColumnTypes());
      // Only ID, the primary key, is flagged as a key column.
      assertTrue(Arrays.equals(new boolean[] { true, false, false, false }, orders.getKeyIndicatorArray()));
      try
      {
        // Asking for a table that does not exist comes back from the node as a
        // ServerErrorException.
        d.getTableDefinition("jdbc_in", args, "SALES", "NOPE");
        fail();
      }
      catch (ServerErrorException e)
      {
        // no such table in the database
      }
    }
    finally
    {
      server.close();
      SDK.getInstance().stop();
    }
  }

  @Test
  public void createTable() throws Exception
  {
    Server server = TestNode.server();
    try
    {
      Discovery d = server.getServerController().getDiscovery();
      Map<String, Object> args = new HashMap<String, Object>();
      args.put("url", "jdbc:h2:" + m_dir.getRoot().getAbsolutePath() + "/shop");
      List<String> names = Arrays.asList("ID", "ITEM", "PRICE", "PLACED");
      // Column types are given as ESP type names; reading the table back maps decimal(10,2) to
      // FIXEDDECIMAL.
      List<String> types = Arrays.asList("integer", "string", "decimal(10,2)", "timestamp");
      List<Boolean> keys = Arrays.asList(true, false, false, false);
      // the schema comes before the table; the flag after the keys is createTableIfNeeded
      d.createTable("jdbc_out", args, "PUBLIC", "ITEMS", names, types, keys, false, true);
      Schema items = d.getTableDefinition("jdbc_out", args, "PUBLIC", "ITEMS");
      assertArrayEquals(names.toArray(), items.getColumnNames());
      assertArrayEquals(new Schema.DataType[] { Schema.DataType.INTEGER, Schema.DataType.STRING, Schema.DataType.FIXEDDECIMAL,
          Schema.DataType.TIMESTAMP }, items.getColumnTypes());
      assertTrue(Arrays.equals(new boolean[] { true, false, false, false }, items.getKeyIndicatorArray()));
      // With the flag set, creating the table again succeeds even though ITEMS now exists.
      d.createTable("jdbc_out", args, "PUBLIC", "ITEMS", names, types, keys, true, true);
      try
      {
        d.createTable("jdbc_out", args, "PUBLIC", "ITEMS", names, types, keys, false, true);
        fail();
      }
      catch (ServerErrorException e)
      {
        // the table exists and createTableIfNeeded is not set
      }
    }
    finally
    {
      server.close();
      SDK.getInstance().stop();
    }
  }

  /** A parameter's discovery target reaches the SDK as given, not as its default value. */
  @Test
  public void parameterKeepsDiscoveryTarget() throws Exception
  {
    // The element has both a default value and a discoveryOf target, so the test can tell the two
    // apart.
    org.w3c.dom.Element el = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
        "<Parameter id=\"table\" type=\"tables\" use=\"required\" default=\"ORDERS\" discoveryOf=\"url\"/>".getBytes()))
        .getDocumentElement();
    // This is the cluster plug-in's AdapterParam, a different class from the SDK interface
    // imported above.
    Map<String, Object> map = new com.sybase.esp.cluster.plugins.servicetypes.adapter.AdapterParam(el).asMap();
    AdapterParam p = new AdapterParamImpl(map);
    assertEquals("ORDERS", p.getDefault());
    assertEquals("url", p.getDiscoveryOf());
  }
}
