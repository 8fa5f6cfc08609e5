package com.sybase.esp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.cluster.admin.ClusterClient;
import com.sybase.esp.sdk.Callback;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.data.MessageReader;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.RawMessageWriter;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.RowReader;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.Subscriber;
import com.sybase.esp.sdk.data.SubscriberEvent;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.sdk.exception.ProjectErrorException;
import com.sybase.esp.sdk.impl.RelativeRowWriterImplV2;
import com.sybase.esp.sdk.impl.RowReaderImplV1;
import com.sybase.esp.test.MainRunner;

/**
 * N5, N8, A3, A4, S3-S5: a project added and started through esp_cluster_admin runs on the sample node's
 * controller (the engine stand-in of ESP_HOME); the SDK connects, publishes and subscribes.
 */
public class ProjectJobsTest
{
  @ClassRule
  public static TemporaryFolder s_dir = new TemporaryFolder();

  private static final String[] LOGIN = { "--uri", TestNode.URI, "--username", "admin", "--password", "admin-pass" };
  private static final PublisherOptions SYNC = new PublisherOptions.Builder().setAsyncPublishing(false).create();

  private static Project s_project;

  private static MainRunner admin(String... command) throws Exception
  {
    String[] args = Arrays.copyOf(LOGIN, LOGIN.length + command.length);
    System.arraycopy(command, 0, args, LOGIN.length, command.length);
    return MainRunner.run(null, ClusterClient.class, args);
  }

  @BeforeClass
  public static void start() throws Exception
  {
    TestNode.get();
    File ccx = s_dir.newFile("p.ccx");
    Files.write(ccx.toPath(), ("CREATE INPUT WINDOW W SCHEMA (a integer, b string, c float) PRIMARY KEY (a);\n"
        + "CREATE OUTPUT WINDOW OW PRIMARY KEY (a) AS SELECT * FROM W;\n"
        + "CREATE OUTPUT STREAM O AS SELECT * FROM W;\n").getBytes(StandardCharsets.UTF_8));
    assertEquals(0, admin("--add_workspace", "--workspace-name", "pj").exitCode);
    assertEquals(0, admin("--add_project", "--project-name", "pj/p", "--ccx", ccx.getPath()).exitCode);
    assertEquals(0, admin("--start_project", "--project-name", "pj/p").exitCode);
    SDK.getInstance().start();
    s_project = SDK.getInstance().getProject(new Uri.Builder(TestNode.URI + "/pj/p").create(), TestNode.ADMIN);
    s_project.connect(60000);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    ProcessHandle engine = s_project == null ? null : ProcessHandle.of(s_project.getCurrentDeployment().getPid()).orElse(null);
    if (s_project != null)
      s_project.close();
    SDK.getInstance().stop();
    assertEquals(0, admin("--stop_project", "--project-name", "pj/p").exitCode);
    assertEquals(0, admin("--remove_project", "--project-name", "pj/p").exitCode);
    assertEquals(0, admin("--remove_workspace", "--workspace-name", "pj").exitCode);
    assertFalse(admin("--get_projects").out.contains("pj"));
    if (engine != null)
      assertFalse("the engine stand-in ends when its project is stopped", engine.onExit().get(20, TimeUnit.SECONDS).isAlive());
  }

  /** N5, N8: the project runs as a process of its own on the controller; its keys give its host and ports. */
  @SuppressWarnings("unchecked")
  @Test
  public void projectRunsOnTheController() throws Exception
  {
    Map<String, Object> reply = TestNode.call("Cluster.resolveKeys", TestNode.request("session-id",
        TestNode.login("admin", "admin-pass"), "resolve-type", "application", "workspace-name", "pj",
        "application-name", "p", "resolve-key-list", new Object[] { "host", "command-port", "sql-port", "pid" }));
    Map<String, Object> keys = (Map<String, Object>) reply.get("application-keys");
    assertNotNull(String.valueOf(reply), keys);
    assertEquals("127.0.0.1", keys.get("host"));
    assertEquals(String.valueOf(s_project.getCurrentDeployment().getCommandPort()), keys.get("command-port"));
    assertEquals(String.valueOf(s_project.getCurrentDeployment().getSqlPort()), keys.get("sql-port"));
    assertTrue(ProcessHandle.of(Long.parseLong((String) keys.get("pid"))).get().isAlive());
    assertTrue(admin("--get_projectdetail", "--project-name", "pj/p").out
        .contains("Gateway Port:                 " + s_project.getCurrentDeployment().getGatewayPort()));
  }

  /** S3, A4: stream names and effective schemas through the SDK and the admin console. */
  @Test
  public void streamsAndSchemas() throws Exception
  {
    assertEquals(new HashSet<String>(Arrays.asList("W", "OW", "O")), new HashSet<String>(Arrays.asList(s_project.getModelledStreamNames())));
    Schema schema = s_project.getStream("OW").getEffectiveSchema();
    assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(schema.getColumnNames()));
    assertEquals(Arrays.asList(Schema.DataType.INTEGER, Schema.DataType.STRING, Schema.DataType.DOUBLE), Arrays.asList(schema.getColumnTypes()));
    assertTrue(schema.isKey("a") && !schema.isKey("b"));
    assertEquals(Stream.Visibility.OUTPUT, s_project.getStream("O").getVisibility());

    assertTrue(admin("--get_streams", "--project-name", "pj/p").out.matches("(?s).*\n    W +\n    OW +\n    O +\n.*"));
    assertTrue(admin("--get_schema", "--project-name", "pj/p", "--stream-name", "OW").out
        .matches("(?s).*\n    a +integer +yes +\n    b +string +- +\n    c +double +- +\n.*"));
  }

  /** S4, S5: rows published (sync rows, a transaction block) reach subscribers of W, SELECT * FROM OW and O. */
  @Test(timeout = 120000)
  public void publishAndSubscribe() throws Exception
  {
    Subscriber direct = s_project.createSubscriber();
    direct.connect();
    direct.subscribeStream("W");
    Subscriber sql = s_project.createSubscriber();
    sql.connect();
    sql.subscribeSql("SELECT * FROM OW");
    BlockingQueue<String> called = new LinkedBlockingQueue<String>();
    Subscriber callback = s_project.createSubscriber(new SubscriberOptions.Builder().setAccessMode(SDK.AccessMode.CALLBACK).create());
    callback.setCallback(EnumSet.of(SubscriberEvent.Type.DATA, SubscriberEvent.Type.SYNC_START, SubscriberEvent.Type.SYNC_END),
        new Callback<SubscriberEvent>() {
          public void processEvent(SubscriberEvent e) { called.add(event(e)); }
          public String getName() { return "test"; }
        });
    callback.connect();
    callback.subscribeStream("O");
    List<String> viaCallback = new ArrayList<String>();
    for (int i = 0; i < 2; i++) // the callback subscriber subscribes on the SDK's thread: wait for it
      viaCallback.add(called.poll(20, TimeUnit.SECONDS));

    Publisher publisher = s_project.createPublisher(SYNC);
    publisher.connect();
    MessageWriter writer = publisher.getMessageWriter("W");
    RelativeRowWriter row = writer.getRelativeRowWriter();
    row(row, Stream.Operation.INSERT, 1, "one", 1.5);
    publisher.publish(writer);
    row(row, Stream.Operation.INSERT, 2, "two", 2.5);
    publisher.publish(writer);
    row(row, Stream.Operation.UPDATE, 1, "uno", 1.25);
    publisher.publish(writer);
    row(row, Stream.Operation.DELETE, 2, "two", 2.5);
    publisher.publish(writer);
    publisher.commit();
    publisher.close();

    Publisher blocks = s_project.createPublisher(new PublisherOptions.Builder().setBlockingMode(PublisherOptions.BlockingMode.EXPLICIT).create());
    blocks.connect();
    writer = blocks.getMessageWriter("W");
    writer.startTransaction(0);
    row(writer.getRelativeRowWriter(), Stream.Operation.INSERT, 3, "three", 3);
    row(writer.getRelativeRowWriter(), Stream.Operation.UPSERT, 1, "eins", 1);
    writer.endBlock();
    blocks.publish(writer);
    blocks.commit();
    blocks.close();

    List<String> expected = Arrays.asList("SYNC_START W", "SYNC_END W", "DATA W INSERT 1 one 1.5", "DATA W INSERT 2 two 2.5",
        "DATA W UPDATE 1 uno 1.25", "DATA W DELETE 2 two 2.5", "DATA W block INSERT 3 three 3.0 UPDATE 1 eins 1.0");
    assertEquals(expected, next(direct, 7));
    assertEquals(rename(expected, "OW"), next(sql, 7));
    for (int i = 0; i < 5; i++)
      viaCallback.add(called.poll(20, TimeUnit.SECONDS));
    assertEquals(rename(expected, "O"), viaCallback);

    Subscriber late = s_project.createSubscriber();
    late.connect();
    late.subscribeStream("W");
    assertEquals(Arrays.asList("SYNC_START W", "DATA W INSERT 1 eins 1.0", "DATA W INSERT 3 three 3.0", "SYNC_END W"), next(late, 4));
    for (Subscriber s : new Subscriber[] { direct, sql, callback, late })
      s.close();
  }

  /** The SDK has no writer for a stream the project lacks, and the gateway refuses a row for one. */
  /** A project closed while its callback subscriber closes on the SDK's thread: neither waits for the other. */
  @Test(timeout = 60000)
  public void closeProjectWhileCallbackSubscriberCloses() throws Exception
  {
    TestNode.startProject(TestNode.server(), "pj", "c", "CREATE INPUT WINDOW W SCHEMA (a integer) PRIMARY KEY (a);");
    for (int i = 0; i < 5; i++)
    {
      Project project = SDK.getInstance().getProject(new Uri.Builder(TestNode.URI + "/pj/c").create(), TestNode.ADMIN);
      project.connect(60000);
      Subscriber subscriber = project.createSubscriber(new SubscriberOptions.Builder().setAccessMode(SDK.AccessMode.CALLBACK).create());
      subscriber.setCallback(EnumSet.allOf(SubscriberEvent.Type.class), new Callback<SubscriberEvent>() {
        public void processEvent(SubscriberEvent e) {}
        public String getName() { return "close"; }
      });
      subscriber.connect();
      subscriber.subscribeStream("W");
      subscriber.close();
      project.close();
    }
    TestNode.removeProject(TestNode.server(), "pj", "c");
  }

  @Test
  public void publishToAStreamTheProjectLacksIsRefused() throws Exception
  {
    Publisher publisher = s_project.createPublisher(SYNC);
    publisher.connect();
    try
    {
      publisher.getMessageWriter("NOPE");
      fail("writer for a stream the project lacks");
    }
    catch (NoSuchElementException e)
    {
      // expected
    }
    RelativeRowWriterImplV2 row = new RelativeRowWriterImplV2(null, 3, 0, 99, null);
    row(row, Stream.Operation.INSERT, 1, "x", 1);
    RawMessageWriter raw = publisher.getRawMessageWriter();
    raw.setBuffer(row.getBuffer());
    try
    {
      publisher.publish(raw);
      fail("row for stream id 99 taken");
    }
    catch (ProjectErrorException e)
    {
      assertEquals("stream with id 99 is not in the project", e.getMessage());
    }
    publisher.close();
  }

  private static void row(RelativeRowWriter w, Stream.Operation op, int a, String b, double c)
  {
    w.startRow();
    w.setOperation(op);
    w.setInteger(a);
    w.setString(b);
    w.setDouble(c);
    w.endRow();
  }

  private static List<String> next(Subscriber s, int n) throws Exception
  {
    List<String> events = new ArrayList<String>();
    for (int i = 0; i < n; i++)
      events.add(event(s.getNextEvent()));
    return events;
  }

  /** "TYPE stream [block] (OPERATION a b c)..." */
  private static String event(SubscriberEvent e)
  {
    StringBuilder sb = new StringBuilder(e.getType() + " " + e.getStream().getName());
    if (e.getType() == SubscriberEvent.Type.DATA)
    {
      MessageReader reader = e.getMessageReader();
      sb.append(reader.isBlock() ? " block" : "");
      while (reader.hasNextRow())
      {
        RowReader r = reader.nextRowReader();
        sb.append(" ").append(r.getOperation()).append(" ").append(r.getInteger(0)).append(" ").append(r.getString(1))
            .append(" ").append(r.getDouble(2));
      }
    }
    return sb.toString();
  }

  private static List<String> rename(List<String> events, String stream)
  {
    List<String> renamed = new ArrayList<String>();
    for (String e : events)
      renamed.add(e.replace(" W", " " + stream));
    return renamed;
  }

  /** A row larger than the writer's first buffer grows it, and every column keeps its offset. */
  @Test
  public void longRowGrowsTheBuffer()
  {
    char[] text = new char[5000];
    Arrays.fill(text, 'x');
    RelativeRowWriterImplV2 w = new RelativeRowWriterImplV2(null, 3, 0, 7, null);
    row(w, Stream.Operation.INSERT, 1, new String(text), 2.5);
    ByteBuffer b = w.getBuffer();
    // header of 20 bytes, then 3 column offsets and the end offset; data from byte 36
    assertEquals(b.limit(), b.getInt(0));
    assertEquals(36, b.getInt(20));
    assertEquals(1, b.getInt(b.getInt(20)));
    assertEquals(40, b.getInt(24));
    assertEquals('x', b.get(40 + 4999));
    assertEquals(40 + 5001, b.getInt(28));
    assertEquals(2.5, b.getDouble(b.getInt(28)), 0);
    assertEquals(b.limit(), b.getInt(32));
  }

  /** A string is written as UTF-8, as the row reader decodes it. */
  @Test
  public void stringIsWrittenAsUtf8()
  {
    RelativeRowWriterImplV2 w = new RelativeRowWriterImplV2(null, 3, 0, 7, null);
    row(w, Stream.Operation.INSERT, 1, "\u00e9\u20ac", 2.5);
    ByteBuffer b = w.getBuffer();
    byte[] text = new byte[b.getInt(28) - 40];
    b.position(40);
    b.get(text);
    assertEquals("\u00e9\u20ac\u0000", new String(text, StandardCharsets.UTF_8));
  }

  /** Reading a row's offsets keeps the caller's position and limit, wherever the position is. */
  @Test
  public void offsetsKeepTheCallersPosition()
  {
    ByteBuffer b = ByteBuffer.allocate(64);
    b.putInt(6, 24).putInt(10, 30);
    b.position(40);
    assertEquals(Arrays.toString(new int[] { 24, 30 }), Arrays.toString(RowReaderImplV1.getOffsets(b, 2)));
    assertEquals(40, b.position());
    assertEquals(64, b.limit());
  }
}
