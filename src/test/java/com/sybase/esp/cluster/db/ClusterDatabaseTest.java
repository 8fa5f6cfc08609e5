/*
 * Starts the cluster node in this JVM from cluster.properties with config-type file or jdbc and
 * the cluster name dbtest. Checks policies, stored config versions and cache persistence over
 * XML-RPC at port 19021 and with direct JDBC queries. Before every test, the policy, config and
 * cache tables are emptied and the directory store is deleted; after every test, the node that
 * test started is stopped. Sessions come from two logins: user and password as the system user,
 * and an RSA login signed with the node1 key from the keystore that TestNode.makeSecrets creates.
 */
package com.sybase.esp.cluster.db;

import static com.sybase.esp.cluster.TestNode.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sybase.esp.cluster.FactoryNode;
import com.sybase.esp.cluster.Node;
import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.cluster.admin.ClusterClient;
import com.sybase.esp.cluster.config.ConfigMigrator;
import com.sybase.esp.cluster.impl.CacheMapImporter;
import com.sybase.esp.test.MainRunner;

/**
 * N6/A7 policies, N11/N2 config database and long-option start, N12 persistence and the importer,
 * against the cluster database esp_cluster with the shipped 003_cluster/conf/cluster.xml and
 * cluster.properties (node1 at 127.0.0.1:19021-19023; this class names its cluster dbtest).
 */
public class ClusterDatabaseTest
{
  /**
   * Holds the database settings jdbc-url and jdbc-username as well as the node settings copied by
   * properties.
   */
  private static final String PROPS = "003_cluster/conf/cluster.properties";
  private static final String CLUSTER = "dbtest";
  /**
   * Deleted before each test and given to the importer as the persistence directory; its path ends
   * with the cluster name.
   */
  private static final File CACHE_DIR = new File("target/cluster/cache/" + CLUSTER);

  /**
   * The node the current test started, or null when none is running.
   */
  private Node m_node;

  @BeforeClass
  public static void secrets() throws Exception
  {
    // The keystore and cipher key file must exist before any node starts.
    TestNode.makeSecrets();
    System.setProperty("ESP_I18N_DIR", new File("002_esp/i18n").getAbsolutePath());
  }

  @Before
  public void clean() throws Exception
  {
    // User-role and permission rows are deleted before the roles they name. The version pointers
    // are cleared before the entries and history are deleted. The version counter goes back to 0,
    // so stored version numbers start fresh in every test.
    sql("DELETE FROM ESP_CLUSTER_POLICY_USER_ROLE", "DELETE FROM ESP_CLUSTER_POLICY_PERMISSION",
        "DELETE FROM ESP_CLUSTER_POLICY_ROLE", "UPDATE ESP_CLUSTER_CONFIG_VERSION SET CURRENT_VERSION = NULL, PREVIOUS_VERSION = NULL",
        "DELETE FROM ESP_CLUSTER_CONFIG_ENTRY", "DELETE FROM ESP_CLUSTER_CONFIG_HISTORY", "DELETE FROM ESP_CLUSTER_CONFIG_VERSION_HISTORY",
        "UPDATE ESP_CLUSTER_CONFIG_VERSION_ID SET ID = 0", "DELETE FROM ESP_CLUSTER_CACHE_ENTRY");
    FileUtils.deleteDirectory(CACHE_DIR);
  }

  @After
  public void stop() throws Exception
  {
    // Stopping here also covers a test that failed. Setting the field to null makes a second
    // stop() harmless after a test already stopped its node.
    if (m_node != null)
      m_node.stop();
    m_node = null;
  }

  /** N6/A7: the admin console and the RPC grant, check and revoke; a user without the permission is refused. */
  @Test
  public void policies() throws Exception
  {
    start("file");
    String sys = login();
    String user = rsaLogin();
    // node1 holds no permissions yet, so its RSA session is refused both a workspace and a role.
    assertEquals("failure", call("Cluster.addWorkspace", request("session-id", user, "workspace-name", "pws")).get("rpc-status"));
    assertEquals("failure", call("Cluster.addRole", request("session-id", user, "policy-role", "mine")).get("rpc-status"));

    assertEquals(0, admin(null, "--admin_policy", "--command", "ADD ROLE ops").exitCode);
    // The grants go through the interactive console; the last command lists what node1 now holds.
    MainRunner console = admin("grant permission add on workspace pws to role ops\ngrant role ops to user node1\n"
        + "get permissions for user node1\nquit\n");
    // The permission must show it came through role ops and was granted by the system user.
    assertTrue(console.out, console.out.contains("resource=pws], grantor=[SYSUSER:espsysusr], grantOption=[false], fromRole=[ops]"));

    // This check runs both before and after the revoke.
    Map<String, Object> check = request("session-id", user, "policy-privilege", "add", "policy-privilege-type", "workspace",
        "policy-resource", "pws", "policy-resource-type", "workspace");
    assertEquals("success", call("Cluster.checkAuthorization", check).get("rpc-status"));
    assertEquals("success", call("Cluster.addWorkspace", request("session-id", user, "workspace-name", "pws")).get("rpc-status"));
    assertEquals(Arrays.asList("ops"), list(call("Cluster.getRoles", request("session-id", sys, "policy-grantee", "node1")), "policy-role-list"));

    assertEquals("success", call("Cluster.revokePolicy", request("session-id", sys, "policy-grant-type", "role",
        "policy-grant-role", "ops", "policy-grantee", "node1", "policy-grantee-type", "user")).get("rpc-status"));
    // With the role revoked, the same check and a new workspace are both refused again.
    assertEquals("failure", call("Cluster.checkAuthorization", check).get("rpc-status"));
    assertEquals("failure", call("Cluster.addWorkspace", request("session-id", user, "workspace-name", "pws2")).get("rpc-status"));
    assertEquals("success", call("Cluster.removeRole", request("session-id", sys, "policy-role", "ops")).get("rpc-status"));
    assertTrue(list(call("Cluster.getRoles", request("session-id", sys)), "policy-role-list").isEmpty());
  }

  /** N11/N2: ConfigMigrator to a file and to the database; --deploy and --show; a node starts from the database config. */
  @Test
  public void configDatabase() throws Exception
  {
    File migrated = new File("target/" + CLUSTER + "/migrated.xml");
    // Deleted first, so a file left by an earlier run cannot make the check pass.
    migrated.delete();
    migrated.getParentFile().mkdirs();
    assertEquals(0, MainRunner.run(null, ConfigMigrator.class, "--config-file", "003_cluster/conf/node.xml", "--target-file",
        migrated.getPath()).exitCode);
    String xml = FileUtils.readFileToString(migrated, StandardCharsets.UTF_8);
    assertTrue(xml, xml.contains("<Node enabled=\"true\" name=\"node1\">") && xml.contains("RsaLoginModule") && xml.contains("19011"));

    MainRunner stored = MainRunner.run(null, ConfigMigrator.class, "--config", PROPS, "--config-file", "003_cluster/conf/node.xml");
    // Captures the stored version number. Since clean reset the counter, the output is, for
    // example, "Version 1 generated and stored in database", giving 1.
    Matcher m = Pattern.compile("Version (\\d+) generated and stored in database").matcher(stored.out);
    assertTrue(stored.out + stored.err, m.find());

    MainRunner deploy = MainRunner.run(null, FactoryNode.class, "--config", PROPS, "--deploy", "--config-type", "file");
    assertEquals(deploy.err, 0, deploy.exitCode);
    // The deploy stores the next version: after version 1, the message expected is "Successfully
    // deployed version 2".
    assertTrue(deploy.err, deploy.err.contains("Successfully deployed version " + (Integer.parseInt(m.group(1)) + 1)));
    MainRunner show = MainRunner.run(null, FactoryNode.class, "--config", PROPS, "--show");
    // Without --config-version, --show prints the current version, the deployed cluster.xml with
    // port 19021. With the migrated version it prints node.xml's port 19011.
    assertTrue(show.out, show.exitCode == 0 && show.out.contains("<Port expand=\"true\">19021</Port>"));
    show = MainRunner.run(null, FactoryNode.class, "--config", PROPS, "--show", "--config-version", m.group(1));
    assertTrue(show.out, show.exitCode == 0 && show.out.contains("<Port expand=\"true\">19011</Port>"));
    Map<String, Object> props = properties("jdbc");
    props.put("config-version", "99");
    // No version 99 exists, so the deploy reports 1.
    assertEquals(1, FactoryNode.deploy(props));

    start("jdbc");
    Map<String, Object> ping = call("Node.ping", request());
    // The node started from the database config answers at 19021 with the cluster name the
    // properties gave it.
    assertEquals(CLUSTER, ping.get("cluster-name"));
    assertEquals("node1", ping.get("node-name"));
  }

  /**
   * N12: workspaces and data services survive a restart in the directory store; the importer copies
   * that store into the database, from which the node started from the database config loads them
   * and where it keeps what is added.
   */
  @Test
  public void persistence() throws Exception
  {
    start("file");
    addWorkspaceAndDataService("dirws");
    stop();
    // The second start of the file store must find the workspace from the first run.
    start("file");
    assertStored("dirws");
    stop();

    // Copies the directory store written by the file-type runs into the database cache table.
    MainRunner importer = MainRunner.run(null, CacheMapImporter.class, "--config", PROPS, "--persistence-directory", CACHE_DIR.getPath());
    assertEquals(importer.err, 0, importer.exitCode);
    assertTrue(importer.out, importer.out.contains("Importing key: dirws"));

    // A node started with the jdbc config type needs a config version in the database, so the file
    // config is deployed first.
    assertEquals(0, FactoryNode.deploy(properties("file")));
    start("jdbc");
    assertStored("dirws");
    addWorkspaceAndDataService("dbws");
    stop();
    // ORDER BY 1 sorts the keys so the list compares the same on every run. Workspaces are rows of
    // cache type 2 and data services rows of type 1.
    assertEquals(Arrays.asList("dbws", "dirws"), sqlList("SELECT CACHE_KEY FROM ESP_CLUSTER_CACHE_ENTRY WHERE CACHE_TYPE = 2 ORDER BY 1"));
    assertEquals(Arrays.asList("dbws_ds", "dirws_ds"), sqlList("SELECT CACHE_KEY FROM ESP_CLUSTER_CACHE_ENTRY WHERE CACHE_TYPE = 1 ORDER BY 1"));
  }

  private void addWorkspaceAndDataService(String workspace) throws Exception
  {
    // Grants node1 every privilege on every resource, so its RSA session may add both the
    // workspace and the data service.
    assertEquals("success", call("Cluster.grantPolicy", request("session-id", login(), "policy-grant-type", "permission",
        "policy-grantee", "node1", "policy-grantee-type", "user", "policy-privilege", "all", "policy-privilege-type", "all",
        "policy-resource-type", "all")).get("rpc-status"));
    String user = rsaLogin();
    assertEquals("success", call("Cluster.addWorkspace", request("session-id", user, "workspace-name", workspace)).get("rpc-status"));
    // The data service is named after the workspace plus "_ds" and has no workspace of its own.
    assertEquals("success", call("Cluster.addDataService", request("session-id", user, "dataservice-name", workspace + "_ds",
        "dataservice-properties", new HashMap<String, Object>())).get("rpc-status"));
  }

  private void assertStored(String workspace) throws Exception
  {
    String user = rsaLogin();
    assertTrue(list(call("Cluster.getWorkspaces", request("session-id", user)), "workspace-list").contains(workspace));
    // The list holds maps, so the test looks for "dataservice-name=<name>" in their key=value text
    // form.
    assertTrue(list(call("Cluster.getDataServices", request("session-id", user, "dataservice-list-only", "true")),
        "dataservice-list").toString().contains("dataservice-name=" + workspace + "_ds"));
  }

  /** The node as esp_cluster_node --config cluster.properties --config-type <type> starts it (FactoryNode.main2). */
  private void start(String configType) throws Exception
  {
    m_node = FactoryNode.factory(properties(configType));
    assertNotNull(m_node);
    m_node.start();
  }

  /**
   * Copies every property from the file, then overrides config-type and cluster-name, so every
   * start and deploy uses the cluster name dbtest.
   */
  private static Map<String, Object> properties(String configType) throws Exception
  {
    Properties props = new Properties();
    props.load(new FileReader(PROPS));
    Map<String, Object> map = new TreeMap<String, Object>();
    for (String key : props.stringPropertyNames())
      map.put(key, props.getProperty(key));
    map.put("config-type", configType);
    map.put("cluster-name", CLUSTER);
    return map;
  }

  private static MainRunner admin(String input, String... command) throws Exception
  {
    // Connects to the sample node's port 19021 as the system user.
    List<String> args = new ArrayList<String>(Arrays.asList("--uri", "esp://127.0.0.1:19021", "--username", "espsysusr",
        "--password", "cluster-pass"));
    args.addAll(Arrays.asList(command));
    return MainRunner.run(input, ClusterClient.class, args.toArray(new String[0]));
  }

  private static String login() throws Exception
  {
    return (String) call("Cluster.login", request("login-type", "user", "login-user", "espsysusr", "login-password",
        "cluster-pass")).get("session-id");
  }

  /** RSA login as the key alias node1 of the node's keystore, signed as the SDK signs. */
  private static String rsaLogin() throws Exception
  {
    KeyStore keyStore = KeyStore.getInstance("JKS");
    keyStore.load(new FileInputStream("003_cluster/conf/node.jks"), "node-pass".toCharArray());
    // A random UUID becomes the login data. The MD5 digest and the SHA1withRSA signature of that
    // data are sent along with it.
    byte[] data = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    Signature signature = Signature.getInstance("SHA1withRSA");
    signature.initSign((PrivateKey) keyStore.getKey("node1", "node-pass".toCharArray()));
    signature.update(data);
    String session = (String) call("Cluster.login", request("login-type", "rsa", "login-user", "node1", "login-data", data,
        "login-digest", MessageDigest.getInstance("MD5").digest(data), "login-signature", signature.sign())).get("session-id");
    // A null session means the RSA login was refused, so the test fails here rather than at a
    // later call.
    assertNotNull(session);
    return session;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> call(String method, Map<String, Object> request) throws Exception
  {
    XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
    // Same call as TestNode.call, but aimed at the database-config node at 19021.
    config.setServerURL(new URL("http://127.0.0.1:19021/xmlrpc"));
    XmlRpcClient client = new XmlRpcClient();
    client.setConfig(config);
    return (Map<String, Object>) client.execute(method, new Object[] { request });
  }

  private static List<Object> list(Map<String, Object> reply, String key)
  {
    assertEquals(reply.toString(), "success", reply.get("rpc-status"));
    // Fails unless the call succeeded; a reply without the key counts as an empty list.
    return reply.get(key) == null ? new ArrayList<Object>() : Arrays.asList((Object[]) reply.get(key));
  }

  private static Connection connect() throws Exception
  {
    Properties props = new Properties();
    props.load(new FileReader(PROPS));
    // Connects with an empty password.
    return DriverManager.getConnection(props.getProperty("jdbc-url"), props.getProperty("jdbc-username"), "");
  }

  private static void sql(String... statements) throws Exception
  {
    // Every statement runs on one connection and one statement object, in the order given.
    try (Connection c = connect(); Statement s = c.createStatement())
    {
      for (String statement : statements)
        s.executeUpdate(statement);
    }
  }

  private static List<String> sqlList(String query) throws Exception
  {
    List<String> result = new ArrayList<String>();
    try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query))
    {
      while (rs.next())
        result.add(rs.getString(1));
    }
    return result;
  }
}
