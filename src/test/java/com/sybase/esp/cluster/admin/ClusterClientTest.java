/*
 * Drives the cluster admin client and the offline converters through MainRunner, then checks what
 * the node holds over XML-RPC, with a fresh admin login for each query. A batch run passes the
 * login options plus one command; an interactive run passes only the login options and a script as
 * input. All tests share the one node that TestNode starts in this JVM. Several tests remove the
 * workspaces, data services and key aliases they add, so reruns find the node as before.
 * Keystores, XML files and a second node's config go in a temporary folder made fresh for each
 * test.
 */
package com.sybase.esp.cluster.admin;

import static com.sybase.esp.cluster.TestNode.call;
import static com.sybase.esp.cluster.TestNode.login;
import static com.sybase.esp.cluster.TestNode.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sybase.esp.cluster.FactoryNode;
import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.cluster.policy.RolePermission;
import com.sybase.esp.sdk.ServerController.DataServiceConfig;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.system.crypto.AsymmetricCipher;
import com.sybase.esp.system.crypto.Cipher;
import com.sybase.esp.system.crypto.SymmetricCipher;
import com.sybase.esp.test.MainRunner;
import com.sybase.security.core.PasswordUtils;

/**
 * A1-A3, A5, A6, A8: esp_cluster_admin run as a user runs it (batch mode, and its interactive loop fed a
 * script on standard input) against the sample node, checking what the node holds afterwards.
 */
public class ClusterClientTest
{
  /**
   * Prepended to every batch run and the only arguments of an interactive run; the user and
   * password are the ones TestNode.ADMIN uses.
   */
  private static final String[] LOGIN = { "--uri", TestNode.URI, "--username", "admin", "--password", "admin-pass" };

  @Rule
  public TemporaryFolder m_dir = new TemporaryFolder();

  /**
   * Runs once before any test of the class; TestNode.get starts the node only on its first call in
   * the JVM, so other test classes reuse the same node.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    assertTrue(TestNode.get().isRunning());
  }

  private static MainRunner batch(String... command) throws Exception
  {
    // copyOf pads the login options with nulls that arraycopy then fills. For example,
    // batch("--get_controllers") yields seven arguments: the six login ones, then the command.
    String[] args = Arrays.copyOf(LOGIN, LOGIN.length + command.length);
    System.arraycopy(command, 0, args, LOGIN.length, command.length);
    return MainRunner.run(null, ClusterClient.class, args);
  }

  private static MainRunner interactive(String script) throws Exception
  {
    // With no command among the arguments, the client reads commands from the script given as
    // input.
    return MainRunner.run(script, ClusterClient.class, LOGIN);
  }

  private static List<Object> workspaces() throws Exception
  {
    // The workspace-list entry comes back as an Object[]; wrapping it with asList lets callers
    // test membership with contains on a workspace name.
    return Arrays.asList((Object[]) call("Cluster.getWorkspaces", request("session-id", login("admin", "admin-pass"))).get("workspace-list"));
  }

  /** The data services the node holds, by [workspace/]name, each with its attributes. */
  @SuppressWarnings("unchecked")
  private static Map<String, Map<String, Object>> dataServices() throws Exception
  {
    // TreeMap keeps the keys sorted, so the listing is ordered the same way on every run.
    Map<String, Map<String, Object>> result = new TreeMap<String, Map<String, Object>>();
    for (Object o : (Object[]) call("Cluster.getDataServices", request("session-id", login("admin", "admin-pass"))).get("dataservice-list"))
    {
      Map<String, Object> ds = (Map<String, Object>) o;
      // A service in a workspace gets the key "workspace/name", and a global one gets just its
      // name. So admtest_db2 in admtest_dsws maps to "admtest_dsws/admtest_db2", and admtest_db
      // maps to "admtest_db".
      result.put((ds.get("workspace-name") == null ? "" : ds.get("workspace-name") + "/") + ds.get("dataservice-name"),
          (Map<String, Object>) ds.get("dataservice-attributes"));
    }
    return result;
  }

  /** A JKS keystore with one RSA key pair under the alias, made with keytool. */
  private File keyStore(String alias) throws Exception
  {
    File ks = new File(m_dir.getRoot(), alias + ".jks");
    // The store and key share one password, so load and the converter need only "store-pass".
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA",
        "-keysize", "2048", "-dname", "CN=" + alias, "-validity", "30", "-keystore", ks.getPath(), "-storetype", "JKS",
        "-storepass", "store-pass", "-keypass", "store-pass").redirectErrorStream(true).start();
    // Reading keytool's merged output to the end before waitFor keeps the child from blocking on a
    // full pipe.
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    return ks;
  }

  private static KeyStore load(File file, String password) throws Exception
  {
    KeyStore ks = KeyStore.getInstance("JKS");
    try (FileInputStream in = new FileInputStream(file))
    {
      ks.load(in, password.toCharArray());
    }
    return ks;
  }

  private static String decrypt(Cipher cipher, String text) throws Exception
  {
    // Trim drops the newline that console output and files carry. The ciphertext is handled as
    // UTF-8 text, the form the client prints and the converter writes.
    return new String(cipher.decrypt(text.trim().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
  }

  /** A1: a session logs in; a missing password is prompted for; a node's admin port is no manager. */
  @Test
  public void login_A1() throws Exception
  {
    // "connect" is the first command of the script, run before any listing.
    MainRunner r = interactive("connect\nget managers\nquit\n");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("Manager[0]:\tnode1@http://127.0.0.1:19011"));

    // Port 19012 is not the manager port of the sample node. The client must refuse it with exit
    // code 1 rather than list anything.
    r = MainRunner.run(null, ClusterClient.class, "--uri", "esp://127.0.0.1:19012", "--username", "admin", "--password", "admin-pass", "--get_managers");
    assertEquals(1, r.exitCode);
    assertTrue(r.out, r.out.contains("This tool must only be used against a manager node."));

    // The password prompt needs a terminal: script(1) gives the console one.
    Assume.assumeTrue(new File("/usr/bin/script").canExecute());
    // script(1) runs its command through a shell, so the whole java command goes in one string,
    // with the class path quoted in case it contains spaces.
    String java = System.getProperty("java.home") + "/bin/java -cp '" + System.getProperty("java.class.path") + "' "
        + ClusterClient.class.getName() + " --uri " + TestNode.URI + " --username admin --get_managers";
    // -q silences script's own messages, -e passes on the child's exit code, -c gives the command,
    // and /dev/null discards the typescript.
    Process p = new ProcessBuilder("/usr/bin/script", "-qec", java, "/dev/null").redirectErrorStream(true).start();
    // The password is written ahead of the prompt; closing standard input ends the input so the
    // child cannot wait for more.
    p.getOutputStream().write("admin-pass\n".getBytes(StandardCharsets.UTF_8));
    p.getOutputStream().close();
    // All output is read before waitFor, so the child cannot stall on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.waitFor());
    assertTrue(out, out.contains("Password:") && out.contains("node1@http://127.0.0.1:19011"));
  }

  /** A2: the listings, in interactive mode; a number where a get option belongs is refused. */
  @Test
  public void listings_A2() throws Exception
  {
    // "get 5" makes the tokenizer hand over a numeric token where a word is expected.
    MainRunner r = interactive("get managers\nget controllers\nget workspaces\nget projects\nget adapters\nget 5\nquit\n");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("Manager[0]:\tnode1@http://127.0.0.1:19011"));
    assertTrue(r.out, r.out.contains("Controller[0]:\tnode1@http://127.0.0.1:19011"));
    assertTrue(r.out, r.out.contains("[no projects found]") && r.out.contains("[no adapters found]"));
    assertTrue(r.out, r.out.contains("[error] supported options for get"));
    // A numeric token has no string value, so printing that value would show "[error] null"
    // instead of the usage message.
    assertFalse(r.out, r.out.contains("[error] null"));

    r = batch("--get_controllers");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("Controller[0]:\tnode1@http://127.0.0.1:19011"));
  }

  /** A3: workspaces added and removed, with and without ignore-error; a node stopped by name. */
  @Test
  public void workspacesAndStopNode_A3() throws Exception
  {
    // Adding the same workspace again fails with exit code 1, and --ignore-error turns the same
    // failure into exit code 0.
    assertEquals(0, batch("--add_workspace", "--workspace-name", "admtest_ws").exitCode);
    assertTrue(workspaces().contains("admtest_ws"));
    MainRunner r = batch("--add_workspace", "--workspace-name", "admtest_ws");
    assertEquals(1, r.exitCode);
    assertTrue(r.out, r.out.contains("Workspace already exists"));
    assertEquals(0, batch("--add_workspace", "--workspace-name", "admtest_ws", "--ignore-error").exitCode);

    // The first remove succeeds, the second fails, and the third suppresses the same failure with
    // ignore-error.
    r = interactive("remove workspace admtest_ws\nremove workspace admtest_ws\nremove workspace admtest_ws ignore-error\n");
    assertFalse(workspaces().contains("admtest_ws"));
    // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is the
    // number of matches. Exactly one error message means ignore-error hid the third.
    assertEquals(r.out, 1, r.out.split("Workspace does not exist", -1).length - 1);

    // Stopping the in-process node would end it for the other tests: a second node, the shipped
    // config on other ports, runs as a child process and is stopped.
    File config = m_dir.newFile("node2.xml");
    // Replacing "1901" with "1931" moves every port of the form 1901x to 1931x, so 19011 becomes
    // 19311. The data directory moves into the temporary folder, so the two nodes share no files.
    Files.writeString(config.toPath(), Files.readString(new File(TestNode.CONFIG).toPath())
        .replace("1901", "1931").replace("target/node1", m_dir.getRoot().getPath()));
    // The child JVM gets this JVM's class path and writes its output to node2.log. ESP_I18N_DIR
    // goes in its environment because the in-process node received it as a system property, which
    // a child process does not inherit.
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        FactoryNode.class.getName(), "-c", config.getPath()).redirectErrorStream(true).redirectOutput(m_dir.newFile("node2.log"));
    pb.environment().put("ESP_I18N_DIR", new File("002_esp/i18n").getAbsolutePath());
    Process node = pb.start();
    try
    {
      // Polls at most 120 times, every 500 ms, about 60 seconds in all. If the port never opens,
      // the stop call below fails instead.
      for (int i = 0; i < 120 && !ready(19311); i++)
        Thread.sleep(500);
      // The copied config keeps the node name node1, and the request goes to the child at 19311,
      // so the in-process node keeps running.
      r = MainRunner.run(null, ClusterClient.class, "--uri", "esp://127.0.0.1:19311", "--username", "admin", "--password", "admin-pass",
          "--stop_node", "--node-name", "node1");
      assertEquals(r.out + r.err, 0, r.exitCode);
      // waitFor with a timeout returns true only if the process ended within 60 seconds.
      assertTrue("node stopped", node.waitFor(60, TimeUnit.SECONDS));
    }
    finally
    {
      // Kills the child if an assertion failed first; after a normal exit this has no effect.
      node.destroy();
    }
  }

  private static boolean ready(int port)
  {
    // A successful connect means something is listening on the port; any exception counts as not
    // ready.
    try (Socket s = new Socket("127.0.0.1", port))
    {
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** A5: a public key deployed into the node's keystore; text encrypted by the node and encoded locally. */
  @Test
  public void keysAndText_A5() throws Exception
  {
    File ks = keyStore("admtest");
    // The timestamp gives a new alias on every run, since the node keystore is a file that
    // outlives the test.
    String alias = "admtest" + System.currentTimeMillis();
    MainRunner r = batch("--deploy_key", "--deploy-keystore", ks.getPath(), "--deploy-storepass", "store-pass", "--deploy-key-alias", "admtest",
        "--deploy-key-as-alias", alias);
    assertEquals(r.out + r.err, 0, r.exitCode);
    File nodeKs = new File("003_cluster/conf/node.jks");
    KeyStore held = load(nodeKs, "node-pass");
    // The deploy must copy the certificate exactly: the certificate read back under the new alias
    // equals the source one.
    assertEquals(load(ks, "store-pass").getCertificate("admtest"), held.getCertificate(alias));
    // Removing the alias and storing the file again keeps the node keystore from growing on each
    // run.
    held.deleteEntry(alias);
    try (FileOutputStream out = new FileOutputStream(nodeKs))
    {
      held.store(out, "node-pass".toCharArray());
    }

    r = batch("--encrypt_text", "--text", "clear text");
    assertEquals(r.err, 0, r.exitCode);
    // The client prints a "[done]" marker after the ciphertext; stripping it leaves just the
    // encrypted text.
    String encrypted = r.out.replace("[done]", "").trim();
    // The node's own node1 key pair from its keystore; its private key decrypts text the node
    // encrypted.
    KeyPair nodeKey = new KeyPair(held.getCertificate("node1").getPublicKey(), (PrivateKey) held.getKey("node1", "node-pass".toCharArray()));
    assertEquals("clear text", decrypt(AsymmetricCipher.getInstance(nodeKey), encrypted));

    // --encode_text runs without the login options, so it works offline. Its output must be a hash
    // that PasswordUtils accepts for "clear text".
    r = MainRunner.run(null, ClusterClient.class, "--encode_text", "--text", "clear text");
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, PasswordUtils.checkPassword("clear text".toCharArray(), r.out.trim()));
  }

  /** A6: data services loaded, listed, exported, removed one and all; propertysets added, updated, shown. */
  @Test
  public void dataServices_A6() throws Exception
  {
    // The second data service lives in this workspace. ignore-error lets reruns pass after the
    // workspace already exists.
    assertEquals(0, batch("--add_workspace", "--workspace-name", "admtest_dsws", "--ignore-error").exitCode);
    // One global service with a protected password and one service inside admtest_dsws, so both
    // key forms of dataServices appear.
    String xml = "<DataServices><DataService name='admtest_db'><Attributes><Attribute name='type'>jdbc</Attribute></Attributes>"
        + "<Properties><Property name='password' protected='true'><DefaultValue>s3cret</DefaultValue></Property></Properties></DataService>"
        + "<DataService name='admtest_db2' workspace='admtest_dsws'><Attributes><Attribute name='type'>odbc</Attribute></Attributes>"
        + "<Properties><Property name='user'><DefaultValue>alice</DefaultValue></Property></Properties></DataService></DataServices>";
    File file = m_dir.newFile("ds.xml");
    Files.writeString(file.toPath(), xml);

    assertEquals(0, batch("--load_dataservices", "--dataservices-file", file.getPath()).exitCode);
    assertEquals("jdbc", dataServices().get("admtest_db").get("type"));
    assertEquals("odbc", dataServices().get("admtest_dsws/admtest_db2").get("type"));
    MainRunner r = batch("--list_dataservices");
    // The trailing newline keeps "admtest_db" from matching inside "admtest_db2".
    assertTrue(r.out, r.out.contains("admtest_db\n") && r.out.contains("admtest_dsws/admtest_db2"));

    File export = new File(m_dir.getRoot(), "export.xml");
    // Only the service named is exported, with its protected flag kept.
    assertEquals(0, batch("--export_dataservices", "--dataservices-file", export.getPath(), "--dataservice-name", "admtest_db").exitCode);
    DataServiceConfig[] exported = DataServiceConfig.fromXml(export);
    assertEquals(1, exported.length);
    assertTrue(exported[0].getProperty("password").isProtected());

    assertEquals(0, batch("--remove_dataservice", "--dataservice-name", "admtest_dsws/admtest_db2").exitCode);
    assertFalse(dataServices().containsKey("admtest_dsws/admtest_db2"));
    assertEquals(0, batch("--remove_all_dataservices").exitCode);
    assertTrue(dataServices().isEmpty());

    // The propertysets commands: add, refused when it exists, replaced by update, shown.
    File update = m_dir.newFile("update.xml");
    // The only "jdbc" in the XML is the type attribute, so the update file differs only in that
    // value.
    Files.writeString(update.toPath(), xml.replace("jdbc", "jdbc2"));
    // The second add must fail because the service exists; the update replaces it, and the get
    // shows it.
    r = interactive("add propertysets " + file + "\nadd propertysets " + file + "\nupdate propertysets " + update + "\nget propertysets admtest_db\n");
    assertTrue(r.out, r.out.contains("Service admtest_db already exists"));
    // The protected password is shown masked with asterisks, not as s3cret.
    assertTrue(r.out, r.out.contains("<Attribute name=\"type\">jdbc2</Attribute>") && r.out.contains("**********"));
    assertEquals("jdbc2", dataServices().get("admtest_db").get("type"));
    // Removes the services so later runs start with none.
    assertEquals(0, batch("--remove_all_dataservices").exitCode);
  }

  /** A8: the offline converters, from a legacy service file with an encrypted parameter. */
  @Test
  public void converters_A8() throws Exception
  {
    File ks = keyStore("legacy");
    KeyStore legacy = load(ks, "store-pass");
    // Encrypts with the public key alone, as a legacy service file stores the value; only the
    // keystore's private key can decrypt it.
    String encrypted = new String(AsymmetricCipher.getInstance(new KeyPair(legacy.getCertificate("legacy").getPublicKey(), null))
        .encrypt("s3cret".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    File services = m_dir.newFile("services.xml");
    Files.writeString(services.toPath(), "<Services><Service Name='db1' Type='DB'><Parameter Name='DbType'>postgres</Parameter>"
        + "<Parameter Name='Password' Encrypted='true'>" + encrypted + "</Parameter></Service></Services>");
    File key = m_dir.newFile("cipher.key");
    Files.writeString(key.toPath(), SymmetricCipher.Key.getInstance().encode());

    File out = new File(m_dir.getRoot(), "out.xml");
    // The converter decrypts with the keystore's private key and re-encrypts with the cipher key
    // file. The read-back below finds the parameter names in lower case, so DbType becomes dbtype
    // and Password becomes password.
    MainRunner r = MainRunner.run(null, ServiceConverter.class, "--service-file", services.getPath(), "--output-file", out.getPath(),
        "--key-store-file", ks.getPath(), "--key-store-password", "store-pass", "--cipher-file", key.getPath());
    assertEquals(r.err, 0, r.exitCode);
    DataServiceConfig ds = DataServiceConfig.fromXml(out)[0];
    assertEquals("postgres", ds.getAttribute("dbtype").getValue());
    String value = (String) ds.getProperty("password").getDefaultValue().getObject().getValue();
    assertEquals("s3cret", decrypt(SymmetricCipher.getInstance(SymmetricCipher.Key.getInstance(key)), value));

    Files.writeString(services.toPath(), "<Services><Service Name='db1' Type='DB'><Parameter Name='User'>alice</Parameter></Service></Services>");
    // The file deleted here is the converter's output, so whatever is read next comes from the
    // second tool alone.
    out.delete();
    // This converter takes its input and output files as plain positional arguments.
    r = MainRunner.run(null, PropertySetFromService.class, services.getPath(), out.getPath());
    assertEquals(r.err, 0, r.exitCode);
    ds = DataServiceConfig.fromXml(out)[0];
    assertEquals("alice", ds.getProperty("user").getDefaultValue().getObject().getValue());
  }

  /** Refused: stop_node without a node name, a uri that is no server, a wrong password, a misspelled command. */
  @Test
  public void refused() throws Exception
  {
    // The check that node-name is missing must happen before any node is contacted.
    MainRunner r = batch("--stop_node");
    assertEquals(1, r.exitCode);
    assertTrue(r.out, r.out.contains("missing options : node-name"));

    // A URI with a workspace and project path is not a server URI; the interactive run must report
    // the same and print nothing on the error stream.
    r = MainRunner.run(null, ClusterClient.class, "--uri", TestNode.URI + "/ws/p", "--username", "admin", "--password", "admin-pass", "--get_managers");
    assertEquals(1, r.exitCode);
    assertTrue(r.out, r.out.contains("Need server uri"));
    r = MainRunner.run("get managers\n", ClusterClient.class, "--uri", TestNode.URI + "/ws/p", "--username", "admin", "--password", "admin-pass");
    assertTrue(r.out + r.err, r.out.contains("Need server uri") && r.err.isEmpty());

    r = MainRunner.run(null, ClusterClient.class, "--uri", TestNode.URI, "--username", "admin", "--password", "wrong", "--get_managers");
    assertEquals(1, r.exitCode);
    assertTrue(r.out, r.out.contains("security : Authentication failure"));

    // Without the leading dashes the argument is not a known command.
    r = batch("get_managers");
    assertEquals(1, r.exitCode);
    assertTrue(r.out, r.out.contains("unrecognized command : get_managers"));
  }

  /** A2: a role name made of digits, typed without quotes, is asked for as typed, not as null. */
  @Test
  public void numericRoleName() throws Exception
  {
    final List<Object> asked = new ArrayList<Object>();
    // Any method called on this Server records its name and first argument and returns no
    // permissions, so the test sees exactly which lookup the command made.
    Server server = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] { Server.class },
        (proxy, method, args) -> {
          asked.add(method.getName() + " " + args[0]);
          return new RolePermission[0];
        });
    // the tokenizer as the interactive loop sets it up, past "get permissions"
    StreamTokenizer tokenizer = new StreamTokenizer(new StringReader("get permissions for role 007"));
    // '-' through '/' covers '-', '.' and '/'; ':' through '@' covers ':' to '@'. Digits keep the
    // default number parsing, so "007" arrives as a numeric token with value 7.0 and no string
    // value. The assertion requires the role to be asked for as 007.
    tokenizer.wordChars('-', '/');
    tokenizer.wordChars(':', '@');
    tokenizer.wordChars('\\', '\\');
    tokenizer.wordChars('_', '_');
    // Reads "get" and "permissions", leaving the tokenizer where the interactive loop hands it to
    // the command.
    tokenizer.nextToken();
    tokenizer.nextToken();
    PolicyCommands.processGetPermissions(server, tokenizer);
    assertEquals(Arrays.asList("getPermissionsForRole 007"), asked);
  }
}
