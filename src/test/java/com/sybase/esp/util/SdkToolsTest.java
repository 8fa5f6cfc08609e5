/*
 * Tests the SDK tools against one project on the test node, started once for the class and removed
 * afterwards together with the SDK. The project has an input window W keyed on id and an input
 * stream S with a two-decimal money column. Uploaders write through the project's URI, and the
 * results are checked by subscribing to W and reading its base contents. The recorder example runs
 * on a thread with System.in swapped for a pipe, and its output file is parsed by hand. Deployment
 * and service files are parsed into the server controller's config objects. W is shared, so
 * windowRows keeps ids below 100 while recorder_S9 writes 100 and up.
 */
package com.sybase.esp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.ServerController;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.MessageReader;
import com.sybase.esp.sdk.data.RowReader;
import com.sybase.esp.sdk.data.Subscriber;
import com.sybase.esp.sdk.data.SubscriberEvent;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.sdk.exception.XmlParseException;
import com.sybase.esp.sdk.internal.LegacyService;
import com.sybase.esp.system.crypto.AsymmetricCipher;
import com.sybase.esp.system.crypto.SymmetricCipher;
import com.sybase.esp.util.deployment.DeploymentUtils;
import com.sybase.esp.util.deployment.DeploymentUtilsEx;
import com.sybase.esp.util.recorder.examples.RecorderExample;
import com.sybase.esp.util.upload.ProgressListener;
import com.sybase.esp.util.upload.UploadException;
import com.sybase.esp.util.upload.Uploader;

/** S8, S9, S11: uploaders, recorder and deployment files against a project of the engine stand-in on the sample node. */
public class SdkToolsTest
{
  private static final String WS = "default";
  private static final String PROJECT = "sdk_tools";
  /**
   * Every uploader connects to this: the node's URI followed by workspace and project.
   */
  private static final String URI = TestNode.URI + "/" + WS + "/" + PROJECT;

  private static Server s_server;
  private static Project s_project;

  @Rule
  public TemporaryFolder m_dir = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception
  {
    s_server = TestNode.server();
    TestNode.startProject(s_server, WS, PROJECT, "CREATE INPUT WINDOW W SCHEMA (id integer, name string, t time) PRIMARY KEY (id);"
        + "CREATE INPUT STREAM S SCHEMA (id integer, m money(2));");
    s_project = s_server.getProject(WS, PROJECT);
    // One connection with a 60 s timeout serves all tests for subscribers and stream id lookups.
    s_project.connect(60000);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    TestNode.removeProject(s_server, WS, PROJECT);
    SDK.getInstance().stop();
  }

  /** The rows of window W below id 100 as "id name time", read by a subscriber (its base contents). */
  private static List<String> windowRows() throws Exception
  {
    Subscriber sub = s_project.createSubscriber(new SubscriberOptions.Builder().create());
    sub.subscribeStream("W");
    sub.connect();
    TreeMap<Integer, String> rows = new TreeMap<Integer, String>();
    // Events are read up to SYNC_END, which closes the base contents; non-data events before it
    // are skipped.
    for (SubscriberEvent e = sub.getNextEvent(); e.getType() != SubscriberEvent.Type.SYNC_END; e = sub.getNextEvent())
    {
      if (e.getType() != SubscriberEvent.Type.DATA)
        continue;
      MessageReader reader = e.getMessageReader();
      while (reader.hasNextRow())
      {
        RowReader r = reader.nextRowReader();
        // Column 2 is the time. A null prints as -, which is how the expected lists show rows sent
        // without t.
        rows.put(r.getInteger(0), r.getInteger(0) + " " + r.getString(1) + " " + (r.isNull(2) ? "-" : r.getTime(2).toString()));
      }
    }
    sub.close();
    // The TreeMap orders rows by id, and headMap(100) drops the ids 100 and up that recorder_S9
    // writes, so the result doesn't depend on test order.
    return new ArrayList<String>(rows.headMap(100).values());
  }

  private File file(String name, String text) throws Exception
  {
    File f = m_dir.newFile(name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /** One gateway row as the binary uploader reads it: int length, opcode, handle, flags, column count, offsets, data. */
  private static byte[] binaryRow(int id, String name)
  {
    byte[] s = (name + "\0").getBytes(StandardCharsets.UTF_8);
    ByteBuffer b = ByteBuffer.allocate(40 + s.length);
    // The header is the total length, the opcode, a zero handle, 16 and a column count of 3, which
    // is 20 bytes.
    b.putInt(b.capacity()).putInt(Stream.Operation.UPSERT.code()).putInt(0).putInt(16).putInt(3);
    // There are four offsets: the id at 36, the name at 40, 0 for the absent time, and the record
    // end. For five the string is five plus a NUL, 5 bytes, so the record is 45 bytes.
    b.putInt(36).putInt(40).putInt(0).putInt(b.capacity()).putInt(id).put(s);
    return b.array();
  }

  private static Uploader connect(Uploader uploader, int blockSize) throws Exception
  {
    uploader.connect(URI, TestNode.ADMIN, blockSize);
    return uploader;
  }

  @Test
  public void uploaders_S8() throws Exception
  {
    Uploader delimited = connect(Uploader.createDelimitedUploader(false), 0);
    delimited.setStream("W");
    delimited.setOperation(Stream.Operation.UPSERT);
    // The blank line is skipped, so two rows count. The empty third field of row 2 leaves t null.
    assertEquals(2, delimited.upload(file("w.csv", "1,one,10:15:00\n\n2,two,\n")));
    delimited.close();

    Uploader xml = connect(Uploader.createXmlUploader(), 2);
    // Three rows go in: 3 without ESP_OPS, an insert of 4 and a delete of 1, so id 1 from the CSV
    // is gone from the final list.
    assertEquals(3, xml.upload(file("w.xml", "<W id=\"3\" name=\"three\" t=\"11:00:00\"/>\n<W ESP_OPS=\"i\" id=\"4\" name=\"four\" />\n"
        + "<W ESP_OPS=\"d\" id=\"1\"/>\n")));
    xml.close();

    String longName = new String(new char[600]).replace('\0', 'x');
    File bin = m_dir.newFile("w.bin");
    ByteBuffer data = ByteBuffer.allocate(2000);
    // The three records follow a leading int of -1. The 600-character name makes record 6 641
    // bytes long, 40 plus 601.
    data.putInt(-1).put(binaryRow(5, "five")).put(binaryRow(6, longName)).put(binaryRow(7, "seven")).flip();
    Files.write(bin.toPath(), Arrays.copyOf(data.array(), data.limit()));
    Uploader binary = connect(Uploader.createBinaryUploader(), 2);
    binary.setStream("W");
    // profile counts the three records in the file; only binary files can be profiled, as
    // uploadErrors checks.
    assertEquals(3, binary.profile(bin));
    assertEquals(3, binary.upload(bin));
    binary.close();

    // In the expected list, 1 was deleted by the XML and 2 has a null t. 3 keeps its time, 4 was
    // inserted without one, and 5 to 7 come from the binary file.
    assertEquals(Arrays.asList("2 two -", "3 three 11:00:00", "4 four -", "5 five -", "6 " + longName + " -", "7 seven -"),
        windowRows());
  }

  /** The message of what upload throws (the uploader's error), or "none". */
  private String error(Uploader uploader, String name, String text) throws Exception
  {
    return error(uploader, file(name, text));
  }

  /**
   * The uploader's own exceptions and IO failures are both reduced to their message, so assertions
   * compare text.
   */
  private static String error(Uploader uploader, File file) throws Exception
  {
    try
    {
      uploader.upload(file);
      return "none";
    }
    catch (UploadException | IOException e)
    {
      return e.getMessage();
    }
  }

  private static void contains(String part, String text)
  {
    assertTrue(text, text.contains(part));
  }

  @Test
  public void uploadErrors() throws Exception
  {
    Uploader delimited = connect(Uploader.createDelimitedUploader(false), 0);
    // With neither a stream nor an operation set, upload refuses before looking at any row.
    assertEquals("Upload error [message='Default stream and operation must be specified']", error(delimited, "0.csv", "1,1.00"));
    delimited.setStream("S");
    delimited.setOperation(Stream.Operation.INSERT);
    // Row 2 holds one field where S has two columns.
    contains("Upload error [message='Parsing row', row=2, exception='ParseException'", error(delimited, "1.csv", "1,1.00\n2"));
    contains("Upload error [message='Parsing numeric data', row=1", error(delimited, "2.csv", "x,1.00"));
    // S's column m is money(2), so three fraction digits fail.
    contains("Upload error [message='Parsing money data', row=1", error(delimited, "3.csv", "1,1.234"));
    try
    {
      delimited.profile(m_dir.newFile());
      fail();
    }
    catch (UnsupportedOperationException e)
    {
      // profiles binary files only
    }
    final List<String> errors = new ArrayList<String>();
    delimited.registerListener(new ProgressListener()
    {
      public void records(long curRecords) {}
      public void bytes(long bytes) {}
      public void error(long row, Exception ex) { errors.add(row + " " + ex.getMessage()); }
    }, Uploader.RegistrationType.COUNT_RECORDS, 1);
    // With a listener registered, the bad row 2 is reported to error() instead of being thrown,
    // and upload still returns 3.
    assertEquals(3, delimited.upload(file("4.csv", "1,1.00\nx,2.00\n3,3.00")));
    assertEquals(1, errors.size());
    assertTrue(errors.get(0), errors.get(0).startsWith("2 Upload error [message='Parsing numeric data', row=2"));
    delimited.close();

    // rows that name their stream and operation, in blocks of one row
    Uploader withStreams = connect(Uploader.createDelimitedUploader(true), 1);
    contains("'Parsing row (illegal stream?)', row=1", error(withStreams, "5.csv", "X,i,1,1.00"));
    // S,i,1 leaves one data column for S's two.
    contains("'Parsing row', row=1, exception='ParseException', cause='Invalid number of columns'", error(withStreams, "6.csv", "S,i,1"));
    // Row 2 switches from S to W, which this uploader refuses within one file.
    contains("'Parsing row', row=2, exception='ParseException', cause='Multiple streams", error(withStreams, "7.csv", "S,i,1,1.00\nW,i,2,b,"));
    contains("'Parsing row', row=1, exception='IllegalArgumentException', cause='Invalid opcode'", error(withStreams, "8.csv", "S,q,1,1.00"));
    withStreams.close();

    Uploader xml = connect(Uploader.createXmlUploader(), 0);
    contains("row=1, exception='ParseException', cause='Invalid row format'", error(xml, "1.xml", "W id=\"1\"/>"));
    // An element name may not start with a digit.
    contains("cause='Invalid identifier'", error(xml, "2.xml", "<1W/>"));
    // An unterminated element fails the parse of the whole file rather than one row.
    contains("cause='Parsing data file'", error(xml, "3.xml", "<W id=\"1\""));
    xml.close();

    Uploader binary = connect(Uploader.createBinaryUploader(), 0);
    // An empty file ends before the first record length.
    assertEquals("Unexpected end of file", error(binary, "1.bin", ""));
    File bin = m_dir.newFile("2.bin");
    Files.write(bin.toPath(), Arrays.copyOf(binaryRow(1, "a"), 30));
    // binaryRow(1, a) declares 42 bytes, 40 plus a and its NUL, but only 30 are written, so the
    // declared length is refused.
    assertEquals("Invalid record length: 42", error(binary, bin));
    try
    {
      binary.registerListener(null, Uploader.RegistrationType.COUNT_BYTES, 0);
      fail();
    }
    catch (IllegalArgumentException e)
    {
      // The count is checked and refused even though the listener is null.
      assertEquals("record count <= 0", e.getMessage());
    }
    binary.close();
  }

  /** Rows recorded in a recorder file as "stream-id:id", checking that each record holds exactly one gateway message. */
  private static List<String> recorded(byte[] file, StringBuilder meta)
  {
    ByteBuffer b = ByteBuffer.wrap(file);
    // The first 8 bytes are skipped; then comes an int-prefixed metadata block whose NUL
    // separators become ; for the prefix check in recorder_S9.
    b.position(8);
    byte[] m = new byte[b.getInt()];
    b.get(m);
    meta.append(new String(m, StandardCharsets.UTF_8).replace('\0', ';'));
    List<String> rows = new ArrayList<String>();
    // Each record starts with an 18-byte header: a long, an int length, a short and an int stream
    // id.
    while (b.remaining() >= 18)
    {
      b.getLong();
      // The length also counts its own int, the short and the stream id, 10 bytes, so what is left
      // is the gateway message.
      int length = b.getInt() - 10;
      b.getShort();
      int stream = b.getInt();
      ByteBuffer msg = ByteBuffer.wrap(file, b.position(), length).slice();
      b.position(b.position() + length);
      // The message has to begin with its own length, which shows that a record holds exactly one
      // message.
      assertEquals(length, msg.getInt(0));
      // When the int at offset 4 is 9 or 15, the rows start after 8 bytes. Each row begins with
      // its length, and the int at row+20 is its first column's offset, as in binaryRow, where 36
      // holds the id.
      for (int row = msg.getInt(4) == 9 || msg.getInt(4) == 15 ? 8 : 0; row < length; row += msg.getInt(row))
        rows.add(stream + ":" + msg.getInt(row + msg.getInt(row + 20)));
    }
    return rows;
  }

  private static boolean hasRecord(File rec)
  {
    try
    {
      return !recorded(Files.readAllBytes(rec.toPath()), new StringBuilder()).isEmpty();
    }
    catch (Exception | AssertionError e)
    {
      return false; // not yet written
    }
  }

  @Test
  public void recorder_S9() throws Exception
  {
    Uploader publisher = connect(Uploader.createDelimitedUploader(true), 0);
    // Row 100 is in W before the recorder starts, so it can only reach the file through the base
    // of the subscription.
    publisher.upload(file("base.csv", "W,p,100,base,"));
    File rec = new File(m_dir.getRoot(), "rec.dat");
    PipedOutputStream enter = new PipedOutputStream();
    InputStream in = System.in;
    // The recorder reads System.in. A pipe lets the test write a newline to end it once the rows
    // are in, then join the thread.
    System.setIn(new PipedInputStream(enter));
    Thread main = new Thread(() -> RecorderExample.main(new String[] { "127.0.0.1", "19011",
        "admin", "admin-pass", "-", "W,S", rec.getPath(), "0", WS, PROJECT }));
    try
    {
      main.start();
      // the base of W is recorded once the recorder has subscribed
      for (int i = 0; i < 100 && !hasRecord(rec); i++)
        Thread.sleep(100);
      // The loop above polls up to 100 times, 100 ms apart, for the base record; these rows then
      // arrive while recording runs.
      publisher.upload(file("more.csv", "W,p,101,more,\nS,i,1,1.50"));
      // The pause gives the recorder time to write 101 and S's row before the newline stops it.
      Thread.sleep(500);
      enter.write('\n');
      enter.flush();
      main.join(20000);
    }
    finally
    {
      // System.in is restored even when the recorder thread fails, since the rest of the tests
      // share this JVM.
      System.setIn(in);
      publisher.close();
    }
    StringBuilder meta = new StringBuilder();
    List<String> rows = recorded(Files.readAllBytes(rec.toPath()), meta);
    int w = s_project.getStream("W").getStreamId(), s = s_project.getStream("S").getStreamId();
    assertTrue(meta.toString(), meta.toString().startsWith("stream=W " + w + " WINDOW;field=id INTEGER key;field=name STRING nonkey;"));
    assertTrue(rows.toString(), rows.containsAll(Arrays.asList(w + ":100", w + ":101", s + ":1")));
    // The last two records are 101 and S's 1, published after the base; 100 came before them.
    assertEquals(Arrays.asList(w + ":101", s + ":1"), rows.subList(rows.size() - 2, rows.size()));
  }

  /** A parameter map as text, its maps sorted by key. */
  private static String render(Object o)
  {
    // Maps are rebuilt as sorted TreeMaps and arrays as lists, recursively, so the expected string
    // doesn't depend on hash order.
    if (o instanceof Map)
    {
      TreeMap<String, String> map = new TreeMap<String, String>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
        map.put((String) e.getKey(), render(e.getValue()));
      return map.toString();
    }
    if (o instanceof Object[])
      return Arrays.stream((Object[]) o).map(SdkToolsTest::render).collect(Collectors.toList()).toString();
    return String.valueOf(o);
  }

  @Test
  public void deployment_S11() throws Exception
  {
    // The third instance has no name and is expected as default. Its disabled failover adds no
    // failover keys, and the second instance has none either.
    String instances = "<Instances><Instance name='primary' type='toolkit_adapter'><Affinities>"
        + "<Affinity type='controller' charge='positive' strength='strong' value='node1'/></Affinities>"
        + "<Failover enable='true'><FailureInterval>120</FailureInterval><FailuresPerInterval>4</FailuresPerInterval></Failover>"
        + "</Instance><Instance name='secondary'><Affinities><Affinity type='instance' charge='negative' strength='weak' value='primary'/>"
        + "</Affinities></Instance><Instance><Failover enable='false'/></Instance></Instances>";
    String options = "<Options><Option name='debug-level' value='4'/><Option name='time-granularity' value='5'/></Options>";
    String expected = "{application-instance-list=[{affinity-list=[{affinity-charge=positive, affinity-strength=strong, "
        + "affinity-subject=node1, affinity-type=controller}], application-instance-name=primary, failover-failures-interval=120, "
        + "failover-failures-per-interval=4}, {affinity-list=[{affinity-charge=negative, affinity-strength=weak, affinity-subject=primary, "
        + "affinity-type=instance}], application-instance-name=secondary}, {application-instance-name=default}], application-name=p, "
        + "application-runtime={debug-level=4, time-granularity=5}, application-type=ha_project, workspace-name=ws}";

    File ccr = file("p.ccr", "<Configuration><Deployment><Project ha='true'>" + options + instances + "</Project></Deployment></Configuration>");
    // ha='true' on the Project element is what marks this file as HA.
    assertTrue(DeploymentUtils.isHa(ccr));
    ServerController.ApplicationConfig app = ServerController.ApplicationConfig.newInstance("ws", "p", Server.Application.Type.ESP_HA_PROJECT);
    DeploymentUtils.parseDeployment(app, ccr);
    assertEquals(expected, render(app.getParameterMap()));

    // The same options and instances under a bare Deployment root must yield the same map through
    // DeploymentUtilsEx.
    File adapterCcr = file("a.ccr", "<Deployment>" + options + instances + "</Deployment>");
    assertEquals("toolkit_adapter", DeploymentUtilsEx.getApplicationType(adapterCcr));
    app = ServerController.ApplicationConfig.newInstance("ws", "p", Server.Application.Type.ESP_HA_PROJECT);
    DeploymentUtilsEx.parseDeployment(app, adapterCcr);
    assertEquals(expected, render(app.getParameterMap()));
  }

  @Test
  public void legacyService_S11() throws Exception
  {
    // Encrypted parameters are written with from's RSA key. fromXml is given both ciphers, and the
    // assertion below reads the password back through to.
    AsymmetricCipher from = AsymmetricCipher.getInstance(KeyPairGenerator.getInstance("RSA").generateKeyPair());
    SymmetricCipher to = SymmetricCipher.getInstance(SymmetricCipher.Key.getInstance());
    String encrypted = new String(from.encrypt("s3cret".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    File services = file("services.xml", "<Services><Service Name='db1' Type='DB'><Parameter Name='DbType'>postgres</Parameter>"
        + "<Parameter Name='Password' Encrypted='true'>" + encrypted + "</Parameter><Parameter Name='User'>alice</Parameter></Service>"
        + "<Service Type='DB'/><Service Name='db2'><Parameter Name='DbType' Encrypted='true'>x</Parameter></Service></Services>");
    // the service without a name and the one with an encrypted DbType are skipped
    ServerController.DataServiceConfig[] ds = LegacyService.fromXml(services, from, to);
    assertEquals(1, ds.length);
    assertEquals("db1", ds[0].getName());
    // Attribute and property names come back lower-cased, and the type DB comes back as db.
    assertEquals("db", ds[0].getAttribute("type").getValue());
    assertEquals("postgres", ds[0].getAttribute("dbtype").getValue());
    assertEquals("alice", ds[0].getProperty("user").getDefaultValue().getObject().getValue());
    Server.DataService.Property password = ds[0].getProperty("password");
    assertTrue(password.isProtected());
    // The stored password decrypts with the symmetric cipher to the plain value written encrypted
    // above.
    assertEquals("s3cret", new String(to.decrypt(((String) password.getDefaultValue().getObject().getValue()).getBytes(StandardCharsets.UTF_8)),
        StandardCharsets.UTF_8));
    try
    {
      LegacyService.fromXml(file("other.xml", "<DataServices/>"), from, to);
      fail();
    }
    catch (XmlParseException e)
    {
      // A root element other than Services is refused with an XmlParseException.
      assertEquals("<Services> element is not defined", e.getMessage());
    }
  }
}
