/*
 * Starts a node with a project holding one keyed input window W, loads rows into it through the
 * delimited uploader, then reads the window with SQL, once through DriverManager and once through
 * EspSimpleDataSource. urlErrors checks which URLs the driver rejects and the messages of the
 * SQLExceptions it throws. The project is removed and the SDK stopped after the class.
 */
package com.sybase.esp.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.util.upload.Uploader;

/** S10: SQL on a project's window through the jdbc:esp driver and EspSimpleDataSource, against the engine stand-in's SQL port. */
public class DriverTest
{
  private static final String URL = "jdbc:esp://127.0.0.1:19011/default/jdbc_p";
  private static Server s_server;

  @BeforeClass
  public static void start() throws Exception
  {
    s_server = TestNode.server();
    TestNode.startProject(s_server, "default", "jdbc_p", "CREATE INPUT WINDOW W SCHEMA (a integer, b string) PRIMARY KEY (a);");
    File rows = File.createTempFile("rows", ".csv");
    // Three rows are added and the last line, marked d, removes key 2, which is why both reads
    // below expect only keys 1 and 3.
    Files.write(rows.toPath(), "W,i,1,one\nW,i,2,two\nW,i,3,three\nW,d,2,\n".getBytes(StandardCharsets.UTF_8));
    Uploader uploader = Uploader.createDelimitedUploader(true);
    uploader.connect(TestNode.URI + "/default/jdbc_p", TestNode.ADMIN, 0);
    uploader.upload(rows);
    uploader.close();
    rows.delete();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    TestNode.removeProject(s_server, "default", "jdbc_p");
    SDK.getInstance().stop();
  }

  private static String rows(java.sql.Connection c) throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    // ORDER BY a fixes the row order so the built string can be compared exactly, for example
    // "1=one 3=three ".
    try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM W ORDER BY a"))
    {
      while (rs.next())
        sb.append(rs.getInt(1)).append('=').append(rs.getString("b")).append(' ');
    }
    // rows closes the connection it is given, so each caller hands over a fresh one.
    c.close();
    return sb.toString();
  }

  @Test
  public void select_S10() throws Exception
  {
    // Loading the class registers the driver with DriverManager, which the getConnection call on
    // the next line relies on.
    Class.forName("com.sybase.esp.jdbc.Driver");
    assertEquals("1=one 3=three ", rows(DriverManager.getConnection(URL, "admin", "admin-pass")));

    EspSimpleDataSource ds = new EspSimpleDataSource();
    ds.setServer("127.0.0.1", 19011);
    ds.setProject("default", "jdbc_p");
    assertEquals("1=one 3=three ", rows(ds.getConnection("admin", "admin-pass")));
  }

  @Test
  public void urlErrors() throws Exception
  {
    Driver driver = new Driver();
    // The rejected forms are: null, another scheme, no port, a non-numeric port, nothing after the
    // scheme, no workspace and project, and a workspace with no project.
    for (String url : new String[] { null, "jdbc:postgresql://127.0.0.1:19011/default/jdbc_p", "jdbc:esp://127.0.0.1/default/jdbc_p",
        "jdbc:esp://127.0.0.1:port/default/jdbc_p", "jdbc:esp://", "jdbc:esp://127.0.0.1:19011", "jdbc:esp://127.0.0.1:19011/default" })
      assertFalse(url, driver.acceptsURL(url));
    try
    {
      // For a URL without a project, connect throws instead of returning null.
      driver.connect("jdbc:esp://127.0.0.1:19011/default", new Properties());
      fail();
    }
    catch (SQLException e)
    {
      assertEquals("Invalid uri", e.getMessage());
    }
    try
    {
      // An auth query parameter with an unknown value fails the connection with its own message.
      DriverManager.getConnection(URL + "?auth=none", "admin", "admin-pass");
      fail();
    }
    catch (SQLException e)
    {
      assertEquals("Unrecognized authentication type", e.getMessage());
    }
  }
}
