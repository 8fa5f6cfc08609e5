/*
 * Starts two cluster nodes from rewritten copies of the shipped node.xml and node2.xml, and runs
 * its tests against the manager's XML-RPC and esp endpoints on port 19361. start() copies the
 * keystore, rewrites ports, cluster name and keystore path through PORTS, and starts the manager
 * before the controller-only node. Because a controller is stopped during a test and external
 * processes are spawned, stop() kills leftover SimpleTestApplication processes and stops only
 * nodes still running. The helpers poll process lists and application status with fixed retry
 * counts. These polls turn slow asynchronous state changes into assertions with a bounded wait.
 */
package com.sybase.esp.cluster.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sybase.esp.cluster.FactoryNode;
import com.sybase.esp.cluster.Node;
import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Uri;

/**
 * N13, N14, N3: the shipped node.xml (manager and controller) and node2.xml (controller only, a cache client)
 * joined on 127.0.0.1 in their own cluster and ports; the example SimpleTestApplication runs on node2 and
 * talks to the manager over /websocket; RSA login with a deployed key.
 */
public class TwoNodesTest
{
  /**
   * Pairs of (text in the shipped config, replacement), applied in order to the whole file, so
   * "19011" becomes "19361", ">cluster1<" becomes ">multi<", and the keystore path points at the
   * copy in target/multi; no replacement contains a later source, so nothing is rewritten twice.
   */
  private static final String[] PORTS = { "19011", "19361", "19012", "19362", "19013", "19363", "19014", "19364",
      "19015", "19365", ">cluster1<", ">multi<", "003_cluster/conf/node.jks", "target/multi/node.jks" };
  /**
   * The manager's XML-RPC endpoint on the port the first pair rewrites 19011 to.
   */
  private static final String URL = "http://127.0.0.1:19361/xmlrpc";
  private static Node s_manager;
  private static Node s_controller;

  @BeforeClass
  public static void start() throws Exception
  {
    TestNode.makeSecrets();
    // Points the nodes at the shipped message bundles, as the i18n tests do, before any node is
    // built.
    System.setProperty("ESP_I18N_DIR", new File("002_esp/i18n").getAbsolutePath());
    new File("target/multi").mkdirs();
    // The rewritten configs name target/multi/node.jks, so the keystore must be there before
    // either node starts; REPLACE_EXISTING lets a rerun overwrite it.
    Files.copy(new File("003_cluster/conf/node.jks").toPath(), new File("target/multi/node.jks").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    // The manager goes first so the controller-only node has a manager to join.
    s_manager = start("node.xml");
    s_controller = start("node2.xml");
  }

  private static Node start(String name) throws Exception
  {
    String xml = new String(Files.readAllBytes(new File("003_cluster/conf/" + name).toPath()), StandardCharsets.UTF_8);
    // Steps by two because PORTS holds (from, to) pairs.
    for (int i = 0; i < PORTS.length; i += 2)
      xml = xml.replace(PORTS[i], PORTS[i + 1]);
    File file = new File("target/multi/" + name);
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    // The node is built from the rewritten file in target/multi, never from the shipped one.
    Node node = FactoryNode.factory(file);
    node.start();
    return node;
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // Kills the application processes first, since a node that has already stopped will not end
    // what it launched.
    ProcessHandle.current().descendants().filter(p -> isTestApplication(p)).forEach(ProcessHandle::destroyForcibly);
    // The controller may have been stopped already at the end of applicationOnControllerOnlyNode,
    // so it is stopped only if it still runs.
    if (s_controller != null && s_controller.isRunning())
      s_controller.stop();
    if (s_manager != null)
      s_manager.stop();
  }

  @Test
  public void applicationOnControllerOnlyNode() throws Exception
  {
    String session = login();
    // Sorted by controllers(), so the order in which the nodes registered does not matter.
    assertEquals(Arrays.asList("node1", "node2"), controllers(session));

    // Failover allows two failures per interval, which lets the manager start a new instance after
    // the single kill below.
    Map<String, Object> app = request("session-id", session, "workspace-name", "multi", "application-name", "simple",
        "application-type", "simple_test", "failover-failures-per-interval", 2);
    assertEquals("success", call("Cluster.addApplication", app).get("rpc-status"));
    assertEquals("success", call("Cluster.startApplication", app).get("rpc-status"));
    // the controller choice has only node2 for this type; registration over /websocket makes it running
    Map<String, Object> instance = waitFor(session, "started-running", null);
    assertEquals("node2", instance.get("controller-name"));

    // the process dies: the manager sees it and the failover settings start a new instance
    ProcessHandle process = application();
    process.destroyForcibly();
    // Blocks up to 30 seconds for the killed process to exit, and throws TimeoutException
    // otherwise.
    process.onExit().get(30, TimeUnit.SECONDS);
    // The restarted instance must carry an application id different from the first one, so a stale
    // status of the killed instance does not satisfy the wait.
    Map<String, Object> restarted = waitFor(session, "started-running", instance.get("application-id"));
    // A new process is found by polling again; its pid must differ from the killed one.
    assertNotEquals(process.pid(), application().pid());

    // the stop request reaches the container in its heartbeat reply and the process ends
    ProcessHandle again = application();
    assertEquals("success", call("Cluster.stopApplication", app).get("rpc-status"));
    waitFor(session, "stopped", restarted.get("application-id"));
    // The stopped status alone does not prove the process ended, so its exit is awaited too.
    again.onExit().get(30, TimeUnit.SECONDS);

    // the closed /websocket connection is not taken for the requests of a project started afterwards
    SDK.getInstance().start();
    Server server = SDK.getInstance().getServer(new Uri.Builder("esp://127.0.0.1:19361").create(), TestNode.ADMIN);
    server.connect();
    TestNode.startProject(server, "multi", "after", "CREATE INPUT WINDOW W SCHEMA (a integer) PRIMARY KEY (a);");
    Project project = SDK.getInstance().getProject(new Uri.Builder("esp://127.0.0.1:19361/multi/after").create(),
        TestNode.ADMIN);
    project.connect(60000);
    project.close();
    // Waits long enough for several heartbeats of the new project to reach the manager after the
    // earlier connection closed.
    Thread.sleep(6000); // its heartbeats go to the manager's web server threads too
    Server.Application after = Arrays.stream(server.getRegisteredApplications())
        .filter(a -> a.getName().equals("after")).findFirst().get();
    assertEquals(Server.Status.RUNNING, after.getInstances()[0].getCurrentStatus());
    TestNode.removeProject(server, "multi", "after");

    s_controller.stop();
    // Once node2 has stopped, only node1 remains registered as a controller.
    assertEquals(Arrays.asList("node1"), controllers(session));
  }

  @Test
  public void rsaLogin() throws Exception
  {
    // Both keystores hold an RSA key under the same alias "tester", but only the certificate from
    // "good" is deployed below.
    File good = keyStore("good"), other = keyStore("other");
    Uri uri = new Uri.Builder("esp://127.0.0.1:19361").create();
    SDK sdk = SDK.getInstance();
    sdk.start();
    Server admin = sdk.getServer(uri, TestNode.ADMIN);
    admin.connect();
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(new java.io.FileInputStream(good), "user-pass".toCharArray());
    // The public key is deployed for user "tester" over an admin connection, which RSA login then
    // checks against.
    admin.getServerController().deployPublicKey("tester", ks.getCertificate("tester").getEncoded());
    admin.disconnect();

    Server rsa = sdk.getServer(uri, rsa(good));
    rsa.connect();
    rsa.disconnect();
    try
    {
      // Same user and alias but an undeployed key, so connect must throw LoginException.
      sdk.getServer(uri, rsa(other)).connect();
      fail("login with a key that was not deployed");
    }
    catch (LoginException expected)
    {
    }
  }

  private static Credentials rsa(File keyStore) throws Exception
  {
    return new Credentials.Builder(Credentials.Type.SERVER_RSA).setUser("tester").setKeystore(keyStore, "user-pass")
        .setPassword("user-pass").create();
  }

  private static File keyStore(String name) throws Exception
  {
    File file = new File("target/multi/" + name + ".jks");
    // keytool refuses to generate under an alias that already exists in the keystore, so a file
    // left by an earlier run is removed first.
    file.delete();
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "tester",
        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=tester", "-keystore", file.getPath(), "-storetype", "JKS",
        "-storepass", "user-pass", "-keypass", "user-pass").inheritIO().start();
    assertEquals(0, p.waitFor());
    return file;
  }

  /** ProcessHandle.Info cuts long command lines, so the process's own one is read (Linux). */
  private static boolean isTestApplication(ProcessHandle p)
  {
    try
    {
      // /proc cmdline holds the arguments separated by NUL bytes; contains still finds the class
      // name inside one of them.
      return new String(Files.readAllBytes(new File("/proc/" + p.pid() + "/cmdline").toPath()), StandardCharsets.UTF_8)
          .contains("SimpleTestApplication");
    }
    catch (java.io.IOException e)
    {
      // A process that ended meanwhile, or a system without /proc, counts as not the application.
      return false;
    }
  }

  private static ProcessHandle application() throws Exception
  {
    // Polls up to 100 times at 200 ms, about 20 seconds, for the first live descendant running the
    // test application.
    for (int i = 0; i < 100; i++)
    {
      Optional<ProcessHandle> p = ProcessHandle.current().descendants().filter(h -> isTestApplication(h) && h.isAlive())
          .findFirst();
      if (p.isPresent())
        return p.get();
      Thread.sleep(200);
    }
    throw new AssertionError("no SimpleTestApplication process");
  }

  /** Waits for the instance's current status (and an application id other than notId). */
  private static Map<String, Object> waitFor(String session, String status, Object notId) throws Exception
  {
    Map<String, Object> instance = null;
    // Up to 120 polls at 500 ms, about one minute.
    for (int i = 0; i < 120; i++)
    {
      Object[] list = (Object[]) call("Cluster.getApplications", request("session-id", session, "workspace-name", "multi"))
          .get("application-list");
      // Only the first entry is read; the "multi" workspace holds just the one application.
      instance = (Map<String, Object>) list[0];
      if (status.equals(instance.get("current-status")) && !instance.get("application-id").equals(notId))
        return instance;
      Thread.sleep(500);
    }
    throw new AssertionError("instance not " + status + ": " + instance);
  }

  private static java.util.List<Object> controllers(String session) throws Exception
  {
    Object[] list = (Object[]) call("Cluster.getControllers", request("session-id", session)).get("controller-list");
    // Sorting needs mutually comparable entries, here the controller names.
    Arrays.sort(list);
    return Arrays.asList(list);
  }

  private static String login() throws Exception
  {
    return TestNode.login(URL, "admin", "admin-pass");
  }

  private static Map<String, Object> request(Object... keyValues)
  {
    return TestNode.request(keyValues);
  }

  private static Map<String, Object> call(String method, Map<String, Object> request) throws Exception
  {
    return TestNode.call(URL, method, request);
  }
}
