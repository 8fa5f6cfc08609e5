/*
 * Runs the test programs as main classes through MainRunner, against two kinds of endpoints.
 * NodePing, the interactive ClusterClient and PIDFinder run against the node at SAMPLE. The
 * application, service and discoverer tests use the node started from 005_test/conf/node.xml over
 * its XML-RPC endpoint PROGRAMS. Setup starts that node once for the class, and teardown stops it
 * and deletes the programs directory the started application writes into. Requests are built as
 * maps with with(), which copies rather than changes them, so a base request can be reused with
 * different extra keys.
 */
package com.sybase.esp.cluster.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sybase.esp.cluster.FactoryNode;
import com.sybase.esp.cluster.Node;
import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.test.MainRunner;

/**
 * T1: NodePing, the ClusterClient REPL and PIDFinder against the sample node. T2: SimpleApplication started by
 * SimpleApplicationType on the controller of 005_test/conf/node.xml, its
 * UnitTestServiceType, and TestDiscoverer.
 */
public class TestProgramsTest
{
  private static final String SAMPLE = "http://127.0.0.1:19011";
  /**
   * The XML-RPC endpoint of the node from 005_test/conf/node.xml, where the application types and
   * the test service are configured.
   */
  private static final String PROGRAMS = "http://127.0.0.1:19491/xmlrpc";

  private static Node s_node;

  @BeforeClass
  public static void start() throws Exception
  {
    TestNode.get();
    s_node = FactoryNode.factory(new File("005_test/conf/node.xml"));
    s_node.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    if (s_node != null)
      s_node.stop();
    // The started SimpleApplication writes under programs, as the log path read below shows, so
    // the directory is removed after the node stops.
    FileUtils.deleteDirectory(new File("programs"));
  }

  @Test
  public void nodePing() throws Exception
  {
    assertEquals(0, MainRunner.run(null, NodePing.class, SAMPLE).exitCode);
    // Port 19499 is expected to have no node, so NodePing must exit with code 1.
    assertEquals(1, MainRunner.run(null, NodePing.class, "http://127.0.0.1:19499").exitCode);
  }

  @Test
  public void clusterClientOverXmlRpcAndWebSocket() throws Exception
  {
    // Each line is one command fed to the REPL's input; "!open" switches it to a websocket client,
    // and "!close" and "!quit" end the session.
    String out = MainRunner.run("cluster login user admin admin-pass\ncluster getManagers\nnode getNodes\n"
        + "manager dumpHazelcast\n!open\ncluster getManagers\n!close\n!quit\n", ClusterClient.class, SAMPLE).out;
    assertTrue(out, out.contains("SUCCESS:  Cluster.login session id=[USER_"));
    assertTrue(out, out.contains("SUCCESS: Node.getNodes") && out.contains("Node URL = " + SAMPLE));
    // Only output after the switch is checked, so the getManagers result must come over the
    // websocket.
    String overWebSocket = out.substring(out.indexOf("now using websocket client"));
    assertTrue(out, overWebSocket.contains("websocket client call...\nSUCCESS:  Cluster.getManagers\nManager[0] " + SAMPLE));
  }

  @Test
  public void pidFinderPrintsThePidOfARunningProject() throws Exception
  {
    File ccx = File.createTempFile("pidfinder", ".ccx");
    Files.write(ccx.toPath(), "CREATE INPUT WINDOW W SCHEMA (a integer) PRIMARY KEY (a);\n".getBytes(StandardCharsets.UTF_8));
    assertEquals(0, admin("--add_workspace", "--workspace-name", "pidfinder").exitCode);
    assertEquals(0, admin("--add_project", "--project-name", "pidfinder/p", "--ccx", ccx.getPath()).exitCode);
    assertEquals(0, admin("--start_project", "--project-name", "pidfinder/p").exitCode);
    try
    {
      // Empty until PIDFinder prints only digits; the sleep sits in the loop's update part, so the
      // wait is at most 40 tries of 500 ms.
      String pid = "";
      // the engine stand-in publishes its keys once it has registered with the manager
      for (int i = 0; i < 40 && !pid.matches("\\d+"); i++, Thread.sleep(500))
        pid = MainRunner.run(null, PIDFinder.class, SAMPLE, "pidfinder", "p", "admin", "admin-pass").out.trim();
      // the controller of the sample node (in this JVM) started that process
      long engine = Long.parseLong(pid);
      // The engine process must be a direct child of this JVM, because the controller of the
      // sample node runs here.
      assertTrue(pid, ProcessHandle.current().children().anyMatch(p -> p.pid() == engine));
    }
    finally
    {
      // Exit codes are ignored here so that every cleanup step runs even if an earlier one fails.
      admin("--stop_project", "--project-name", "pidfinder/p");
      admin("--remove_project", "--project-name", "pidfinder/p");
      admin("--remove_workspace", "--workspace-name", "pidfinder");
      ccx.delete();
    }
  }

  @Test
  public void simpleApplicationRegistersHeartbeatsAndStops() throws Exception
  {
    // The base request leaves out the type, which only addApplication gets, through with().
    Map<String, Object> app = request("session-id", login(), "workspace-name", "ws", "application-name", "simple");
    assertEquals("success", call("Cluster.addApplication", with(app, "application-type", "simple_application")).get("rpc-status"));
    assertEquals("success", call("Cluster.startApplication", app).get("rpc-status"));
    // The wait timeout, 20000, goes to the server as a request value.
    assertEquals("success", call("Cluster.waitForApplication", with(app, "application-wait-for-status", "started",
        "application-wait-for-timeout", 20000)).get("rpc-status"));

    // the keys SimpleApplication registered with the manager
    Map<String, Object> keys = call("Cluster.resolveKeys", with(app, "resolve-type", "application",
        "resolve-key-list", new Object[] { "key1", "address" }));
    // "key1" must resolve to "value1"; "address" is requested but not checked.
    assertEquals("value1", ((Map<?, ?>) keys.get("application-keys")).get("key1"));

    assertEquals("success", call("Cluster.stopApplication", app).get("rpc-status"));
    assertEquals("success", call("Cluster.waitForApplication", with(app, "application-wait-for-status", "stopped",
        "application-wait-for-timeout", 20000)).get("rpc-status"));
    String log = new String(Files.readAllBytes(new File("programs/ws.simple/log.txt").toPath()), StandardCharsets.UTF_8);
    // Both lines prove the heartbeat path: the application sent heartbeats, and the stop request
    // reached it in a heartbeat reply.
    assertTrue(log, log.contains("sending heartbeat") && log.contains("received request to stop via heartbeat"));
  }

  @Test
  public void unitTestServiceAnswersExecuteService() throws Exception
  {
    Map<String, Object> args = request("stringValue", "Foo", "intValue", 777);
    Map<String, Object> reply = call("Cluster.executeService", request("session-id", login(), "service-type", "testService",
        "service-method", "echo", "service-args", args));
    assertEquals("success", reply.get("rpc-status"));
    // The echo service returns its arguments plus rpc-status "success", so the expected map is
    // args with that entry added.
    assertEquals(with(args, "rpc-status", "success"), reply.get("service-result"));

    reply = call("Cluster.executeService", request("session-id", login(), "service-type", "testService",
        "service-method", "getInitProps", "service-args", args));
    assertEquals("test-value1", ((Map<?, ?>) reply.get("service-result")).get("test-prop1"));
  }

  @Test
  public void testDiscovererWritesItsDiscoveryFile() throws Exception
  {
    File file = File.createTempFile("discovery", ".xml");
    // "x" is passed first and the output file path second.
    assertEquals(0, MainRunner.run(null, TestDiscoverer.class, "x", file.getPath()).exitCode);
    String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    file.delete();
    assertTrue(xml, xml.startsWith("<discover>\n\t<table name=\"table3\">\n\t\t<column name=\"field1\" type=\"string\"/>"));
    assertTrue(xml, xml.contains("<table name=\"table4\">") && xml.contains("type=\"money(2)\"/>\n\t</table>\n</discover>\n"));
  }

  private static MainRunner admin(String... command) throws Exception
  {
    // Six fixed arguments come first; copyOf pads the array with nulls to 6 + command.length, and
    // arraycopy fills them, so three commands give nine arguments.
    String[] args = Arrays.copyOf(new String[] { "--uri", TestNode.URI, "--username", "admin", "--password", "admin-pass" }, 6 + command.length);
    System.arraycopy(command, 0, args, 6, command.length);
    // This is the admin ClusterClient, not the REPL ClusterClient of this package.
    return MainRunner.run(null, com.sybase.esp.cluster.admin.ClusterClient.class, args);
  }

  private static String login() throws Exception
  {
    return TestNode.login(PROGRAMS, "admin", "admin-pass");
  }

  private static Map<String, Object> request(Object... keyValues)
  {
    return with(new HashMap<String, Object>(), keyValues);
  }

  private static Map<String, Object> with(Map<String, Object> map, Object... keyValues)
  {
    // The input map is copied, so callers can reuse it; keys must be Strings, and an odd number of
    // values fails with an index error.
    Map<String, Object> copy = new HashMap<String, Object>(map);
    for (int i = 0; i < keyValues.length; i += 2)
      copy.put((String) keyValues[i], keyValues[i + 1]);
    return copy;
  }

  private static Map<String, Object> call(String method, Map<String, Object> request) throws Exception
  {
    return TestNode.call(PROGRAMS, method, request);
  }
}
