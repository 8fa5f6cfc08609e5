/*
 * Tests a web-service provider started inside this JVM against a test node whose project has one
 * input window W keyed on a. Setup starts the project, builds a temporary run folder with copies
 * of the shipped configuration and an empty jar, then launches WSProvider.main on a daemon thread
 * with user.dir and the context class loader pointed at that folder, and waits for its ports. The
 * tests call the REST service over HTTP with Basic credentials and drive one WebSocket subscribe,
 * publish and unsubscribe cycle. Rows inserted into W stay until stop removes the project.
 */
package com.sybase.esp.wsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;

/**
 * W1, W2, W4: WSProvider started in this JVM from the shipped 007_wsp/conf files against the sample node,
 * which runs a web-service enabled project on the engine stand-in.
 */
public class WSProviderTest
{
  private static final String REST = "http://127.0.0.1:9091/espws/restservice/";
  /**
   * Basic scheme: user and password joined by a colon and Base64-encoded;
   * wrongCredentialsAreRefused builds the same form with another password.
   */
  private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("admin:admin-pass".getBytes(StandardCharsets.UTF_8));
  private static final String STREAM = "workspaces/default/projects/wsp_p/streams/W";

  /**
   * Read once at class load, before start overwrites the property, so stop can put the original
   * value back.
   */
  private static final String USER_DIR = System.getProperty("user.dir");
  private static Server s_server;

  @BeforeClass
  public static void start() throws Exception
  {
    s_server = TestNode.server();
    // Because W keys on a, publishing a=1 and then a=2 leaves two rows; restReads checks the
    // INTEGER and BIGDATETIME column types declared here.
    TestNode.startProject(s_server, "default", "wsp_p", "CREATE INPUT WINDOW W SCHEMA (a integer, t bigdatetime) PRIMARY KEY (a);",
        "ws-enabled", "true");

    // The run folder as the README has it: the shipped files, and the build's jar beside them (resources.xml
    // names ../../target/esp-1.0-SNAPSHOT); the jar is empty here, its classes come from the class path.
    File root = Files.createTempDirectory("wsp").toFile();
    File conf = new File(root, "007_wsp/conf");
    conf.mkdirs();
    for (String name : new String[] { "esp_wsp.xml", "resources.xml" })
      Files.copy(new File("007_wsp/conf", name).toPath(), new File(conf, name).toPath());
    new File(root, "target").mkdirs();
    new JarOutputStream(new FileOutputStream(new File(root, "target/esp-1.0-SNAPSHOT.jar"))).close();
    // esp_wsp.xml is found on the class path; resources.xml and the jar in user.dir
    System.setProperty("user.dir", conf.getAbsolutePath());
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // A new Thread copies its creator's context class loader, so the provider thread built next
    // sees conf on its class path; restoring the loader afterwards leaves the test thread as it
    // was.
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { conf.toURI().toURL() }, loader));
    Thread wsp = new Thread(() -> {
      try { WSProvider.main(new String[0]); } catch (Exception e) { e.printStackTrace(); }
    });
    // Daemon, so the still-running provider does not keep the JVM alive after the tests.
    wsp.setDaemon(true);
    wsp.start();
    Thread.currentThread().setContextClassLoader(loader);
    // main runs on its own thread, so each port must accept connections before any test sends
    // requests.
    for (int port : new int[] { 9090, 9091, 9092 })
      waitForPort(port);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    System.setProperty("user.dir", USER_DIR);
    TestNode.removeProject(s_server, "default", "wsp_p");
    SDK.getInstance().stop();
  }

  private static void waitForPort(int port) throws Exception
  {
    // 100 tries with 200 ms pauses give the provider about 20 seconds before setup fails.
    for (int i = 0; i < 100; i++)
    {
      // A successful connect proves something listens; a refused connect throws IOException and
      // the loop tries again.
      try (Socket s = new Socket("127.0.0.1", port))
      {
        return;
      }
      catch (java.io.IOException e)
      {
        Thread.sleep(200);
      }
    }
    throw new IllegalStateException("nothing listens on " + port);
  }

  /** The status and body of a request; the body is null on an error status. */
  private static String[] request(String method, String path, String auth) throws Exception
  {
    // path is relative to REST, so "workspaces" becomes the restservice/workspaces URL on port
    // 9091.
    HttpURLConnection c = (HttpURLConnection) new URL(REST + path).openConnection();
    c.setRequestMethod(method);
    if (auth != null)
      c.setRequestProperty("Authorization", auth);
    int code = c.getResponseCode();
    // The body is read only for 200, because HttpURLConnection's getInputStream throws on error
    // statuses.
    String body = code == 200 ? IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8) : null;
    return new String[] { String.valueOf(code), body };
  }

  private static JsonObject get(String path) throws Exception
  {
    String[] reply = request("GET", path, AUTH);
    // The path is the assertion message, so a failure names the endpoint that refused.
    assertEquals(path, "200", reply[0]);
    return JsonParser.parseString(reply[1]).getAsJsonObject();
  }

  @Test
  public void restReads() throws Exception
  {
    assertTrue(get("projects").toString().contains("\"name\":\"wsp_p\""));
    assertTrue(get("workspaces").toString().contains("\"name\":\"default\""));
    assertTrue(get("workspaces/default/projects").toString().contains("\"name\":\"wsp_p\""));
    assertEquals("wsp_p", get("workspaces/default/projects/wsp_p").getAsJsonObject("projectMetaData").get("project").getAsString());
    assertEquals("W", get("workspaces/default/projects/wsp_p/streams").getAsJsonArray("streams").get(0)
        .getAsJsonObject().get("name").getAsString());
    String schema = get(STREAM).getAsJsonObject("streamSchema").getAsJsonArray("schema").toString();
    assertTrue(schema, schema.contains("\"name\":\"a\",\"esptype\":\"INTEGER\"") && schema.contains("\"name\":\"t\",\"esptype\":\"BIGDATETIME\""));
    // The provider advertises its WebSocket address, the same one webSocketSubscribePublish
    // connects to.
    assertEquals("ws://127.0.0.1:9092", get("websocketprovider").getAsJsonArray("webSocketProvider").get(0)
        .getAsJsonObject().getAsJsonObject("get").get("href").getAsString());
    assertEquals("200", request("HEAD", STREAM, AUTH)[0]);
    // OPTIONS is sent without credentials, and the whole body is compared.
    assertEquals("{\"Allow\":\"GET\"}", request("OPTIONS", "workspaces", null)[1]);
  }

  @Test
  public void wrongCredentialsAreRefused() throws Exception
  {
    String wrong = "Basic " + Base64.getEncoder().encodeToString("admin:wrong".getBytes(StandardCharsets.UTF_8));
    // This provider answers bad credentials with status 400, not 401.
    assertEquals("400", request("GET", "workspaces", wrong)[0]);
    // HEAD takes its credentials from the Authorization header too
    assertEquals("400", request("HEAD", STREAM, wrong)[0]);
  }

  @Test
  public void webSocketSubscribePublish() throws Exception
  {
    WebSocketClientFactory factory = new WebSocketClientFactory();
    factory.start();
    // Listener callbacks run on the client's thread; the queue hands each text message to the test
    // thread.
    BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    WebSocket.Connection connection = factory.newWebSocketClient().open(new URI("ws://127.0.0.1:9092/"),
        new WebSocket.OnTextMessage()
        {
          public void onOpen(Connection c) {}
          public void onClose(int code, String message) {}
          public void onMessage(String data) { received.add(data); }
        }).get(10, TimeUnit.SECONDS);
    try
    {
      // The server greets each new connection with HELLO before any subscription.
      assertEquals("HELLO", message(received).get("messageType").getAsString());
      String topic = "\"topic\":\"/default/wsp_p/W\",\"authorization\":\"" + AUTH + "\"";
      connection.sendMessage("{\"messageType\":\"SUBSCRIBE\"," + topic + "}");
      // fewer than six fraction digits
      connection.sendMessage("{\"messageType\":\"PUBLISH\"," + topic
          + ",\"event\":{\"opCode\":\"INSERT\",\"value\":[{\"a\":1,\"t\":\"2020-01-02T03:04:05.123Z\"}]}}");
      JsonObject event = message(received);
      assertEquals("EVENT", event.get("messageType").getAsString());
      assertEquals("INSERT", event.getAsJsonObject("event").get("opCode").getAsString());
      // A timestamp with three fraction digits must come back unchanged.
      assertEquals("{\"a\":1,\"t\":\"2020-01-02T03:04:05.123Z\"}", event.getAsJsonObject("event").getAsJsonArray("value").get(0).toString());

      connection.sendMessage("{\"messageType\":\"UNSUBSCRIBE\"," + topic + "}");
      // Messages get no acknowledgement, so the pause lets the unsubscribe take effect before the
      // next publish.
      Thread.sleep(1000);
      connection.sendMessage("{\"messageType\":\"PUBLISH\"," + topic
          + ",\"event\":{\"opCode\":\"INSERT\",\"value\":[{\"a\":2,\"t\":\"2020-01-02T03:04:05.5Z\"}]}}");
      // Nothing within 2 seconds means the second insert reached no subscriber.
      assertNull(received.poll(2, TimeUnit.SECONDS));
      // subscribed again, the window's rows come as the base: the second row was inserted
      connection.sendMessage("{\"messageType\":\"SUBSCRIBE\"," + topic + "}");
      // The base rows are expected in key order: a=1 first, then a=2.
      assertEquals(1, message(received).getAsJsonObject("event").getAsJsonArray("value").get(0).getAsJsonObject().get("a").getAsInt());
      assertEquals(2, message(received).getAsJsonObject("event").getAsJsonArray("value").get(0).getAsJsonObject().get("a").getAsInt());
    }
    finally
    {
      // Runs even when an assertion fails, so the connection and factory threads do not outlive
      // the test.
      connection.close();
      factory.stop();
    }
  }

  private static JsonObject message(BlockingQueue<String> received) throws Exception
  {
    // Waits up to 20 seconds; a null result fails with "no message" instead of a parse error.
    String text = received.poll(20, TimeUnit.SECONDS);
    assertTrue("no message", text != null);
    return JsonParser.parseString(text).getAsJsonObject();
  }
}
