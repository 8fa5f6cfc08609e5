package com.sybase.esp.cluster;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.ServerController;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.system.crypto.SymmetricCipher;

/**
 * The sample node of 003_cluster/conf/node.xml, started once in this JVM from the shipped config as
 * FactoryNode does, with the keystore and cipher key file the README has a user make.
 */
public class TestNode
{
  public static final String CONFIG = "003_cluster/conf/node.xml";
  public static final String URL = "http://127.0.0.1:19011/xmlrpc";
  public static final String URI = "esp://127.0.0.1:19011";
  public static final Credentials ADMIN = new Credentials.Builder(Credentials.Type.USER_PASSWORD).setUser("admin")
      .setPassword("admin-pass").create();

  private static Node s_node;

  /**
   * Synchronized and lazy: every test class in the JVM shares one node, started on first use.
   * Nothing here stops it, so tests must not stop it.
   */
  public static synchronized Node get() throws Exception
  {
    if (s_node == null)
    {
      // Made before the node is built from the config that refers to them.
      makeSecrets();
      // All paths here are relative, so tests must run from the repository root. The property is
      // set before the factory runs.
      System.setProperty("ESP_I18N_DIR", new File("002_esp/i18n").getAbsolutePath());
      s_node = FactoryNode.factory(new File(CONFIG));
      // The factory gives null when the config yields no node, so fail loudly instead of failing
      // later on a null.
      if (s_node == null)
        throw new IllegalStateException("node did not start from " + CONFIG);
      s_node.start();
    }
    return s_node;
  }

  /** The keystore (keytool, as the README says) and the cipher key file of the sample config. */
  public static void makeSecrets() throws Exception
  {
    File keyStore = new File("003_cluster/conf/node.jks");
    // Only made when absent, so a keystore from an earlier run is reused.
    if (!keyStore.exists())
    {
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "node1",
          "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=node1", "-validity", "3650", "-keystore",
          keyStore.getPath(), "-storetype", "JKS", "-storepass", "node-pass", "-keypass", "node-pass").inheritIO().start();
      // keytool's exit status is the only failure signal. Its output goes to the test console
      // through inheritIO.
      if (p.waitFor() != 0)
        throw new IllegalStateException("keytool failed");
    }
    File cipher = new File("003_cluster/conf/cipher.key");
    // An existing key file is kept. A new key is written only when none exists.
    if (!cipher.exists())
      Files.write(cipher.toPath(), SymmetricCipher.Key.getInstance().encode().getBytes(StandardCharsets.UTF_8));
  }

  /** The node started, the SDK started and its server for the node, connected as admin. */
  public static Server server() throws Exception
  {
    get();
    SDK.getInstance().start();
    Server server = SDK.getInstance().getServer(new Uri.Builder(URI).create(), ADMIN);
    server.connect();
    return server;
  }

  /** Adds a project of the given CCL (with options as name, value pairs) and starts it. */
  public static void startProject(Server server, String ws, String name, String ccl, String... options) throws Exception
  {
    ServerController.ApplicationConfig app = ServerController.ApplicationConfig.newInstance(ws, name,
        Server.Application.Type.ESP_PROJECT, ccl.getBytes(StandardCharsets.UTF_8));
    // Options come as name, value pairs. An odd count throws on the last name, e.g. three options
    // read index 3 of 3.
    for (int i = 0; i < options.length; i += 2)
      app.addOption(options[i], options[i + 1]);
    server.getServerController().addApplication(app);
    server.getServerController().startApplication(ws, name, 60000);
  }

  /** Stops and removes a project. */
  public static void removeProject(Server server, String ws, String name) throws Exception
  {
    server.getServerController().stopApplication(ws, name, 60000);
    server.getServerController().removeApplication(ws, name);
  }

  /** One XML-RPC call to the node, as any client makes it. */
  public static Map<String, Object> call(String method, Map<String, Object> request) throws Exception
  {
    return call(URL, method, request);
  }

  /** One XML-RPC call to the node at url. */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> call(String url, String method, Map<String, Object> request) throws Exception
  {
    // A fresh client for each call, holding no state. The session id travels inside the request
    // map.
    XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
    config.setServerURL(new URL(url));
    XmlRpcClient client = new XmlRpcClient();
    client.setConfig(config);
    // Each method takes one struct and returns one, hence the one-element array and the unchecked
    // cast.
    return (Map<String, Object>) client.execute(method, new Object[] { request });
  }

  /**
   * Alternating keys and values, e.g. request("a", 1, "b", 2) gives {a=1, b=2}. Keys must be
   * Strings, and an odd count throws.
   */
  public static Map<String, Object> request(Object... keyValues)
  {
    Map<String, Object> map = new HashMap<String, Object>();
    for (int i = 0; i < keyValues.length; i += 2)
      map.put((String) keyValues[i], keyValues[i + 1]);
    return map;
  }

  /** Cluster.login with a user name and password; the session id, or null when refused. */
  public static String login(String user, String password) throws Exception
  {
    return login(URL, user, password);
  }

  public static String login(String url, String user, String password) throws Exception
  {
    // User and password go as UTF-8 byte arrays, which XML-RPC carries as base64.
    // ClusterDatabaseTest sends them as plain strings.
    Map<String, Object> reply = call(url, "Cluster.login", request("login-type", "user", "login-user",
        user.getBytes(StandardCharsets.UTF_8), "login-password", password.getBytes(StandardCharsets.UTF_8)));
    // A refused login leaves session-id out of the reply, so this returns null.
    return (String) reply.get("session-id");
  }
}
