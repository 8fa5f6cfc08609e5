/*
 * Lists the adapter types through a TestNode server's Discovery, checks that ext_file is there and
 * can discover, then reads its table names and one table definition, passing the system temp
 * directory as the "dir" argument. The expected names and the five-column definition come from the
 * file TestDiscoverer writes. The server is closed and the SDK stopped in finally.
 */
package com.sybase.esp.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.sdk.adapter.AdapterTypeInfo;
import com.sybase.esp.sdk.adapter.Discovery;
import com.sybase.esp.sdk.data.Schema;

/**
 * S7/N10: discovery of an external adapter definition (ext_file.cnxml of the stand-in ESP_HOME), which the node's
 * discovery service type runs through its discovery command: the tables come from the file TestDiscoverer writes.
 */
public class ExternalDiscoveryTest
{
  @Test
  public void externalDiscovery() throws Exception
  {
    Server server = TestNode.server();
    try
    {
      Discovery d = server.getServerController().getDiscovery();
      List<String> types = new ArrayList<String>();
      for (AdapterTypeInfo t : d.getAdapterTypes())
        types.add(t.getName());
      assertTrue(types.toString(), types.contains("ext_file"));
      assertTrue(d.getAdapterInfo("ext_file").canDiscover());

      Map<String, Object> args = new HashMap<String, Object>();
      args.put("dir", System.getProperty("java.io.tmpdir"));
      // This adapter has no schema level, so null is passed as the schema; the names come back in
      // the order table3, table4.
      assertEquals(Arrays.asList("table3", "table4"), d.getTableNames("ext_file", args, null));
      Schema table = d.getTableDefinition("ext_file", args, null, "table4");
      assertArrayEquals(new String[] { "field1", "field2", "field3", "field4", "field5" }, table.getColumnNames());
      // The five columns cover string, integer, boolean, double and MONEY02.
      assertArrayEquals(new Schema.DataType[] { Schema.DataType.STRING, Schema.DataType.INTEGER, Schema.DataType.BOOLEAN,
          Schema.DataType.DOUBLE, Schema.DataType.MONEY02 }, table.getColumnTypes());
    }
    finally
    {
      server.close();
      SDK.getInstance().stop();
    }
  }
}
