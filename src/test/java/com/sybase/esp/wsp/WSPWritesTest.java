/*
 * Starts the web services provider as a child JVM in a temporary copy of its run folder, with its
 * three ports moved to 19591 to 19593. It then drives the provider over HTTP with REST calls
 * carrying JSON bodies and with SOAP envelopes, and runs WSPDeploy as a second child. Projects are
 * started on the in-JVM test node before the provider. Written rows are checked by subscribing to
 * a window and comparing its base rows as XML text, polling because the provider publishes without
 * waiting for the engine. Teardown kills the provider, removes the projects, stops the SDK and
 * deletes the folder.
 */
package com.sybase.esp.wsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.data.MessageReader;
import com.sybase.esp.sdk.data.Subscriber;
import com.sybase.esp.sdk.data.SubscriberEvent;
import com.sybase.esp.sdk.data.SubscriberOptions;

/**
 * W3, W5, W6: WSProvider and WSPDeploy run as the README says, as programs in a copy of the run folder
 * 007_wsp/conf whose esp_wsp.xml has ports of its own, against the sample node in this JVM; its projects
 * run on the engine stand-in.
 */
public class WSPWritesTest
{
  private static final String REST = "http://127.0.0.1:19592/espws/restservice/";
  private static final String SOAP = "http://127.0.0.1:19591/espws/services/";
  /**
   * This opens the JSON body with the credentials and leaves the object open; rest() appends the
   * optional content field and the closing brace.
   */
  private static final String CREDENTIALS = "{\"defaultCluster\":{\"credentials\":\"admin:admin-pass\"}";
  /**
   * Each quote is written as backslash-quote, so the CCR can sit inside a JSON string value.
   */
  private static final String WS_ENABLED = "<Configuration><Deployment><Project><Options>"
      + "<Option name=\\\"ws-enabled\\\" value=\\\"true\\\"/></Options></Project></Deployment></Configuration>";
  private static final String CCL = "CREATE INPUT WINDOW W SCHEMA (a integer, b string) PRIMARY KEY (a);";

  private static File s_root;
  private static File s_conf;
  private static Process s_wsp;
  private static Server s_server;

  @BeforeClass
  public static void start() throws Exception
  {
    s_server = TestNode.server();
    // a web-service enabled project (K has a column whose name is a Java keyword) and one that isn't
    String window = " SCHEMA (a integer, b string, t timestamp) PRIMARY KEY (a);";
    // The trailing arguments are an option name and value: wsp15_s is web-service enabled and
    // wsp15_n is not.
    TestNode.startProject(s_server, "default", "wsp15_s", "CREATE INPUT WINDOW P" + window + "CREATE INPUT WINDOW W" + window
        + "CREATE INPUT WINDOW K SCHEMA (class integer) PRIMARY KEY (class);", "ws-enabled", "true");
    TestNode.startProject(s_server, "default", "wsp15_n", CCL, "ws-enabled", "false");

    s_root = Files.createTempDirectory("wspwrites").toFile();
    s_conf = new File(s_root, "007_wsp/conf");
    // Only 007_wsp is created here. Files.walk yields the conf root first, so copying it creates
    // conf before its contents.
    s_conf.getParentFile().mkdir();
    // a copy of the run folder; the templates under webapps are links to the sources, copied as files
    try (Stream<Path> files = Files.walk(Paths.get("007_wsp/conf")))
    {
      for (Path f : (Iterable<Path>) files::iterator)
        Files.copy(f, s_conf.toPath().resolve(Paths.get("007_wsp/conf").relativize(f)));
    }
    File config = new File(s_conf, "esp_wsp.xml");
    // The port elements are rewritten so the provider listens on the ports that REST and SOAP
    // target.
    FileUtils.writeStringToFile(config, FileUtils.readFileToString(config, StandardCharsets.UTF_8).replace(">9090<", ">19591<")
        .replace(">9091<", ">19592<").replace(">9092<", ">19593<"), StandardCharsets.UTF_8);
    // resources.xml names the build's jar; its classes come from the class path here
    new File(s_root, "target").mkdirs();
    new JarOutputStream(new FileOutputStream(new File(s_root, "target/esp-1.0-SNAPSHOT.jar"))).close();
    // Output, and through redirectErrorStream the errors too, goes to wsp.log in the temp root.
    s_wsp = java("com.sybase.esp.wsp.WSProvider").redirectOutput(new File(s_root, "wsp.log")).start();
    // This waits up to 100 polls, 200 ms apart, for the SOAP port to accept connections.
    for (int i = 0; i < 100 && !listens(19591); i++)
      Thread.sleep(200);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // The provider is stopped first and waited for last, so the folder is deleted only after the
    // process has exited.
    if (s_wsp != null)
      s_wsp.destroy();
    for (String project : new String[] { "wsp15_s", "wsp15_n" })
      TestNode.removeProject(s_server, "default", project);
    SDK.getInstance().stop();
    if (s_wsp != null)
      s_wsp.waitFor();
    FileUtils.deleteDirectory(s_root);
  }

  /** A program of this build started in the run folder copy. */
  private static ProcessBuilder java(String... mainAndArgs)
  {
    // The child uses this JVM's java and class path, with the copied conf folder as working
    // directory so relative paths resolve into the copy.
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"));
    pb.command().addAll(Arrays.asList(mainAndArgs));
    return pb.directory(s_conf).redirectErrorStream(true);
  }

  private static boolean listens(int port)
  {
    try (Socket s = new Socket("127.0.0.1", port))
    {
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /** The status and body of a POST. */
  private static String[] post(String url, String contentType, String body, String... header) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", contentType);
    // The optional header is a single name and value pair.
    if (header.length > 0)
      c.setRequestProperty(header[0], header[1]);
    c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    int code = c.getResponseCode();
    // Non-200 replies are read from the error stream, which can be null; the body is then empty.
    InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream();
    return new String[] { String.valueOf(code), in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8) };
  }

  private static String[] rest(String path, String content) throws Exception
  {
    // With null content the body holds only the credentials, as for stop, start or get.
    return post(REST + path, "application/json", CREDENTIALS + (content == null ? "" : ",\"content\":" + content) + "}");
  }

  /** An operation of a SOAP service, its parameters given as name, value pairs; the reply. */
  private static String soap(String service, String operation, String... parameters) throws Exception
  {
    StringBuilder body = new StringBuilder();
    // Parameters arrive in pairs and become ns-prefixed elements inside the operation element.
    for (int i = 0; i < parameters.length; i += 2)
      body.append("<ns:").append(parameters[i]).append('>').append(parameters[i + 1]).append("</ns:").append(parameters[i]).append('>');
    String envelope = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://wsp.esp.sybase.com\""
        + " xmlns:x=\"http://wsp.esp.sybase.com/xsd\"><e:Body><ns:" + operation + ">" + body + "</ns:" + operation + "></e:Body></e:Envelope>";
    String[] reply = post(SOAP + service, "text/xml; charset=UTF-8", envelope, "SOAPAction", "urn:" + operation);
    // The reply body serves as the assertion message, so a SOAP fault shows in the failure.
    assertEquals(reply[1], "200", reply[0]);
    return reply[1];
  }

  /** The rows of a window (its base contents) as the SDK writes them in XML, in text order. */
  private static String rows(String project, String window) throws Exception
  {
    Project p = s_server.getProject("default", project);
    p.connect(60000);
    Subscriber sub = p.createSubscriber(new SubscriberOptions.Builder().create());
    sub.subscribeStream(window);
    sub.connect();
    // The TreeSet orders rows by their XML text, not by key, so a="10" sorts before a="12" as the
    // expected strings assume.
    TreeSet<String> rows = new TreeSet<String>();
    for (SubscriberEvent e = sub.getNextEvent(); e.getType() != SubscriberEvent.Type.SYNC_END; e = sub.getNextEvent())
    {
      if (e.getType() != SubscriberEvent.Type.DATA)
        continue;
      MessageReader reader = e.getMessageReader();
      while (reader.hasNextRow())
        rows.add(reader.nextRowReader().toXmlString(window));
    }
    sub.close();
    return String.join("", rows);
  }

  /** Waits for a window to hold the given rows: the WSP publishes without waiting for the engine. */
  private static void awaitRows(String project, String window, String expected) throws Exception
  {
    String rows = null;
    // This tries up to 50 times, 200 ms apart, about 10 s; rows keeps the last read for the
    // failure message.
    for (int i = 0; i < 50 && !expected.equals(rows = rows(project, window)); i++)
      Thread.sleep(200);
    assertEquals(expected, rows);
  }

  /** The current status of a project, null when it is not deployed. */
  private static String status(String project) throws Exception
  {
    for (Server.Application app : s_server.getRegisteredApplications())
      if (app.getName().equals(project))
        return app.getInstances()[0].getCurrentStatus().name();
    return null;
  }

  @Test
  public void restProjectAndStreamWrites() throws Exception
  {
    String project = "project/wsp15_r?workspace=default&action=";
    String[] reply = rest(project + "check", "{\"cclContent\":\"CREATE WINDOW;\"}");
    // CCL that doesn't compile gives 400, with the compiler's complaint in the body.
    assertEquals("400", reply[0]);
    assertTrue(reply[1], reply[1].contains("Failed to compile CCL content") && reply[1].contains("not understood"));
    assertEquals("200", rest(project + "check", "{\"cclContent\":\"" + CCL + "\"}")[0]);
    // check only compiles, so the project isn't registered afterwards.
    assertNull(status("wsp15_r"));

    assertEquals("200", rest(project + "deployAndStart", "{\"cclContent\":\"" + CCL + "\",\"ccrContent\":\"" + WS_ENABLED + "\"}")[0]);
    assertEquals("RUNNING", status("wsp15_r"));
    String stream = "stream/W?project=wsp15_r&workspace=default&action=";
    assertEquals("200", rest(stream + "insert", "{\"a\":\"1\",\"b\":\"one\"}")[0]);
    // The bulk content is an array of objects, each keyed by the name of the stream it goes to.
    assertEquals("200", rest("stream/bulk?project=wsp15_r&workspace=default&action=insert",
        "[{\"W\":{\"a\":\"2\",\"b\":\"two\"}},{\"W\":{\"a\":\"3\",\"b\":\"three\"}}]")[0]);
    awaitRows("wsp15_r", "W", "<W ESP_OPS=\"i\" a=\"1\" b=\"one\" /><W ESP_OPS=\"i\" a=\"2\" b=\"two\" /><W ESP_OPS=\"i\" a=\"3\" b=\"three\" />");
    assertEquals("200", rest(stream + "upsert", "{\"a\":\"1\",\"b\":\"uno\"}")[0]);
    assertEquals("200", rest(stream + "update", "{\"a\":\"2\",\"b\":\"dos\"}")[0]);
    assertEquals("200", rest(stream + "remove", "{\"a\":\"3\"}")[0]);
    // Upsert and update have changed b of rows 1 and 2, and remove has deleted 3.
    awaitRows("wsp15_r", "W", "<W ESP_OPS=\"i\" a=\"1\" b=\"uno\" /><W ESP_OPS=\"i\" a=\"2\" b=\"dos\" />");
    // get returns the schema, where * marks the key column a.
    assertEquals("<schema>[*a(integer), b(string)]</schema>", rest(stream + "get", null)[1]);

    // update: the project is replaced by the new CCL (through a stand-by copy) and is web-service enabled again
    assertEquals("200", rest(project + "update", "{\"cclContent\":\"" + CCL + "CREATE INPUT STREAM S SCHEMA (c integer);\","
        + "\"ccrContent\":\"" + WS_ENABLED + "\"}")[0]);
    assertEquals("<schema>[c(integer)]</schema>", rest("stream/S?project=wsp15_r&workspace=default&action=get", null)[1]);
    // The stand-by copy used during the update isn't left registered.
    assertNull(status("wsp15_r_alternative"));

    assertEquals("200", rest(project + "stop", null)[0]);
    assertEquals("STOPPED", status("wsp15_r"));
    assertEquals("200", rest(project + "start", null)[0]);
    assertEquals("RUNNING", status("wsp15_r"));
    assertEquals("200", rest(project + "stopAndRemove", null)[0]);
    assertNull(status("wsp15_r"));

    assertEquals("200", rest("project/wsp15_x?workspace=default&action=deploy", "{\"ccxContent\":\"" + CCL + "\"}")[0]);
    // deploy on its own registers the project without starting it.
    assertEquals("STOPPED", status("wsp15_x"));
    assertEquals("200", rest("project/wsp15_x?workspace=default&action=remove", null)[0]);
    assertNull(status("wsp15_x"));
  }

  @Test
  public void soapService() throws Exception
  {
    assertTrue(soap("ESPWebService", "getVersion").contains("<ns:return>ESPWebService SOAP Provider version:"));
    String uri = "esp://127.0.0.1:19011/default/";
    // The rows are XML-escaped because dataMsg travels as text. Row 2 is inserted without ESP_OPS
    // and removed by the last row, and row 1 is updated with a time, which leaves one row.
    String rows = StringEscapeUtils.escapeXml("<espdata><P ESP_OPS=\"i\" a=\"1\" b=\"one\"/><P a=\"2\" b=\"two\"/>"
        + "<P ESP_OPS=\"u\" a=\"1\" b=\"uno\" t=\"2020-01-02T03:04:05.123\"/><P ESP_OPS=\"d\" a=\"2\"/></espdata>");
    String reply = soap("ESPWebService", "publish", "uriString", uri + "wsp15_s", "streamName", "P", "credentialType", "user",
        "credentialString", "admin:admin-pass", "dataMsg", rows);
    assertTrue(reply, reply.contains("<ns:return>true</ns:return>"));
    awaitRows("wsp15_s", "P", "<P ESP_OPS=\"i\" a=\"1\" b=\"uno\" t=\"2020-01-02T03:04:05.123\" />");

    // In the reply the schema's < is escaped as &lt; while > is left as it is.
    assertTrue(soap("ESPWebService", "getSchema", "uriString", uri + "wsp15_s", "streamName", "P", "credentialType", "user",
        "credentialString", "admin:admin-pass").contains("&lt;schema>[*a(integer), b(string), t(timestamp)]&lt;/schema>"));
    // a project deployed without ws-enabled is refused
    reply = soap("ESPWebService", "publish", "uriString", uri + "wsp15_n", "streamName", "W", "credentialType", "user",
        "credentialString", "admin:admin-pass", "dataMsg", rows);
    assertTrue(reply, reply.contains("<ns:return>false</ns:return>") && reply.contains("This ESP project is not web service accessible [false]"));
  }

  private static String wspDeploy(String window) throws Exception
  {
    Process p = java("com.sybase.esp.wsp.WSPDeploy", "--deploy", "--s", "--uri", TestNode.URI, "--workspace", "default",
        "--project", "wsp15_s", "--window", window, "--auth-type", "user", "--auth-cred", "admin:admin-pass").start();
    // The child's output is read to its end before waitFor, so a full pipe can't block it.
    String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
    p.waitFor();
    return out;
  }

  @Test
  public void wspDeployGeneratesWindowService() throws Exception
  {
    String service = "wsp12700119011_default_WSPwsp15_sW";
    String out = wspDeploy("W");
    assertTrue(out, out.contains("WSDL Url is: http://localhost:19591/espws/services/" + service + "?wsdl"));
    // the WSP picks the new service folder up while it runs
    int code = 0;
    // The WSDL is polled once a second, up to 60 times, until the running provider serves it.
    for (int i = 0; i < 60 && code != 200; i++, Thread.sleep(1000))
      code = ((HttpURLConnection) new URL(SOAP + service + "?wsdl").openConnection()).getResponseCode();
    assertEquals(200, code);

    // 10 and 11 are inserted, 12 upserted, 10 updated to diez and 11 deleted, which leaves 10 and
    // 12.
    String[][] calls = { { "insertW", "10", "ten" }, { "insertW", "11", "eleven" }, { "upsertW", "12", "twelve" },
        { "updateW", "10", "diez" }, { "deleteW", "11", "" } };
    for (String[] call : calls)
    {
      // --s: the timestamp is a string field of the record
      String reply = soap(service, call[0], "sessionID", "admin:admin-pass", "record", "<x:a>" + call[1] + "</x:a><x:b>" + call[2]
          + "</x:b><x:t>2021-02-03 04:05:06.789</x:t>");
      assertTrue(reply, reply.contains("<ax21:status>true</ax21:status>"));
    }
    // each call commits its row
    assertEquals("<W ESP_OPS=\"i\" a=\"10\" b=\"diez\" t=\"2021-02-03T04:05:06.789\" /><W ESP_OPS=\"i\" a=\"12\" b=\"twelve\""
        + " t=\"2021-02-03T04:05:06.789\" />", rows("wsp15_s", "W"));

    // a column named like a Java keyword can't compile: no success message, no service
    out = wspDeploy("K");
    assertTrue(out, out.contains("!-- Failed to compile the web service classes") && !out.contains("deployed successfully"));
    // No service folder is left behind for K.
    assertFalse(new File(s_conf, "webapps/axis2/WEB-INF/services/wsp12700119011_default_WSPwsp15_sK/META-INF/services.xml").exists());
  }
}
