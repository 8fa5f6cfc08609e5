/*
 * Starts one project on the test node and drives its debugger, clock, adapter controller,
 * statistics, log, latency, quiescing and GD sessions through the SDK. In that project, the keyed
 * input window W feeds output stream O, S is an input stream, and a jdbc input adapter named db is
 * attached to W. The server, project and connected publisher are static: start opens them once and
 * stop closes them, so every test shares one project and its data. publish sends a single UPSERT
 * row, and await polls a condition until it holds.
 */
package com.sybase.esp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.sdk.Clock;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.adapter.AdapterController;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Subscriber;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.sdk.debugger.Breakpoint;
import com.sybase.esp.sdk.debugger.Debugger;
import com.sybase.esp.sdk.debugger.DebuggerItem;
import com.sybase.esp.sdk.exception.DebuggerErrorException;
import com.sybase.esp.sdk.impl.ProjectImpl;

/** S6: debugger, clock, adapters, statistics, log, latency, quiesce and GD of a stand-in project on the sample node. */
public class ProjectControlTest
{
  private static final String WS = "default";
  private static final String PROJECT = "project_control";

  private static Server s_server;
  private static Project s_project;
  /**
   * A single publisher serves every test through publish, so stop closes it before the project is
   * removed.
   */
  private static Publisher s_publisher;

  @BeforeClass
  public static void start() throws Exception
  {
    s_server = TestNode.server();
    TestNode.startProject(s_server, WS, PROJECT, "CREATE INPUT WINDOW W SCHEMA (id integer, name string) PRIMARY KEY (id);"
        + "CREATE OUTPUT STREAM O AS SELECT * FROM W; CREATE INPUT STREAM S SCHEMA (id integer, name string);"
        + "ATTACH INPUT ADAPTER db TYPE jdbc_in TO W PROPERTIES url = 'jdbc:h2:mem:a', table = 'T';");
    s_project = s_server.getProject(WS, PROJECT);
    s_project.connect(60000);
    s_publisher = s_project.createPublisher();
    s_publisher.connect();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    s_publisher.close();
    TestNode.removeProject(s_server, WS, PROJECT);
    SDK.getInstance().stop();
  }

  private static void publish(String stream, int id, String name) throws Exception
  {
    MessageWriter w = s_publisher.getMessageWriter(stream);
    RelativeRowWriter r = w.getRelativeRowWriter();
    r.startRow();
    r.setOperation(Stream.Operation.UPSERT);
    r.setInteger(id);
    r.setString(name);
    r.endRow();
    s_publisher.publish(w);
  }

  private static void await(Callable<Boolean> condition) throws Exception
  {
    // There are at most 100 polls 100 ms apart, about ten seconds in all.
    for (int i = 0; i < 100 && !condition.call(); i++)
      Thread.sleep(100);
    // The condition is checked once more so that a timeout fails the test instead of passing
    // silently.
    assertTrue(condition.call());
  }

  private static List<Object> ids(DebuggerItem[] items)
  {
    List<Object> ids = new ArrayList<Object>();
    for (DebuggerItem item : items)
      ids.add(item.getValue("id"));
    return ids;
  }

  @Test
  public void debugger() throws Exception
  {
    Debugger d = s_project.getDebugger();
    d.startDebugging();
    assertTrue(d.isTraceModeOn());
    try
    {
      d.setOutputBreakpoint("NOPE", null, 1);
      fail();
    }
    catch (DebuggerErrorException e)
    {
      // a breakpoint on a stream the project lacks is refused
    }
    // The breakpoint starts out disabled; enableBreakpoint(bp, 2) arms it so that the second row
    // leaving O triggers it.
    int bp = d.setOutputBreakpoint("O", null, 0);
    Breakpoint[] bps = d.getBreakpoints();
    assertEquals(1, bps.length);
    assertEquals(Breakpoint.Type.BREAK_ON_OUTPUT, bps[0].getType());
    assertFalse(bps[0].isEnabled());
    d.enableBreakpoint(bp, 2);
    // With a history size of 2, W keeps only the two newest rows, which is why row 1 is gone from
    // the histories after the step.
    d.setHistorySize("W", 2);
    assertEquals(2, d.getHistorySize("W"));

    // the second row out of O pauses the project; rows published then wait in W's queue
    publish("W", 1, "a");
    publish("W", 2, "b");
    await(() -> d.isPaused());
    assertTrue(d.getBreakpoints()[0].isTriggered());
    publish("W", 3, "c");
    publish("W", 4, "d");
    await(() -> d.getQueueRows("W", 0, -1, null).length == 2);
    assertEquals(Arrays.asList(3, 4), ids(d.getQueueRows("W", 0, -1, null)));
    assertFalse(s_project.isQuiesced());
    // While the project is paused, row 3 waits in the queue for at least 300 ms, and the latency
    // check below relies on that.
    Thread.sleep(300);
    // Stepping one row takes 3 from the queue and leaves 4; W's output history then lists the
    // newest first, 3 then 2.
    d.step(1);
    assertTrue(((ProjectImpl) s_project).getLatency("W") >= 300000);
    assertEquals(Arrays.asList(4), ids(d.getQueueRows("W", 0, -1, null)));
    assertEquals(Arrays.asList(3, 2), ids(d.getHistory("W", Debugger.HistoryType.OUTPUT_HISTORY, 0, -1, null)));
    assertEquals(Arrays.asList(3), ids(d.getHistoryAt("W", Debugger.HistoryType.INPUT_HISTORY, 0)));
    assertEquals(Arrays.asList(2), ids(d.getReverseHistoryAt("W", Debugger.HistoryType.INPUT_HISTORY, 0)));

    d.deleteBreakpoint(bp);
    // With the breakpoint deleted, resuming drains the queue, so the project reports itself
    // quiesced and W's store holds all four ids.
    d.resume();
    assertFalse(d.isPaused());
    assertTrue(s_project.isQuiesced());
    assertEquals(0, d.getBreakpoints().length);
    assertEquals(Arrays.asList(1, 2, 3, 4), ids(d.getStoreRows("W", 0, -1, null)));
    try
    {
      d.step(1);
      fail();
    }
    catch (DebuggerErrorException e)
    {
      // stepping needs a paused project
    }
    d.stopDebugging();
  }

  @Test
  public void clock() throws Exception
  {
    Clock c = s_project.getClock();
    // Each read below follows an update, so the values checked are those after the last change or
    // sleep.
    c.update();
    assertTrue(c.isReal());
    // Setting a rate of 2.0 and a time of 1000 makes isReal false until resetToReal is called.
    c.setRateTime(2.0, 1000);
    assertEquals(2.0, c.getRate(), 0);
    assertFalse(c.isReal());
    c.pause();
    assertEquals(1, c.getPauseCount());
    long stopped = c.getTime();
    Thread.sleep(600);
    c.update();
    assertEquals(stopped, c.getTime());
    c.resume();
    Thread.sleep(600);
    c.update();
    assertEquals(0, c.getPauseCount());
    assertTrue(c.getTime() > stopped);
    c.resetToReal();
    assertTrue(c.isReal());
    // getTime is compared with wall time in seconds, allowing a gap of two seconds after the
    // reset.
    assertEquals(System.currentTimeMillis() / 1000.0, c.getTime(), 2);
  }

  @Test
  public void adapters() throws Exception
  {
    AdapterController a = s_project.getAdapterController();
    List<String> names = new ArrayList<String>();
    // An empty filter string lists every adapter, and the project attaches only db.
    a.getAdapterNames("", names);
    assertEquals(Arrays.asList("db"), names);
    assertEquals(AdapterController.State.READY, a.getAdapterState("db"));
    a.startAdapter("db");
    assertEquals(AdapterController.State.CONTINUOUS, a.getAdapterState("db"));
    a.stopAdapter("db");
    assertEquals(AdapterController.State.DONE, a.getAdapterState("db"));
    // The adapter's properties come back as given in the ATTACH statement.
    assertEquals("jdbc:h2:mem:a", a.getAdapterProps("db").get("url"));
  }

  @Test
  @SuppressWarnings("rawtypes")
  public void projectState() throws Exception
  {
    publish("S", 10, "x");
    s_publisher.commit();
    // Statistics change some time after the commit, so the test waits for totalRows before reading
    // the map.
    await(() -> ((Integer) s_project.getStatistics("S").get("totalRows")) > 0);
    Map stats = s_project.getStatistics("S");
    // S is a stream, so rows pass through it and count toward totalRows, but it holds none.
    assertEquals(0, stats.get("numRows"));
    assertTrue(s_project.getLog().contains("project up"));
    assertFalse(s_project.getLogfileLines(1).contains("\n"));
    assertTrue(s_project.isGDStream("W"));
    assertFalse(s_project.isGDStream("S"));

    Subscriber gd = s_project.createSubscriber(new SubscriberOptions.Builder().setGDSession("g1").create());
    gd.connect();
    gd.subscribeStream("W");
    assertArrayEquals(new String[] { "g1" }, s_project.getActiveGDSessions());
    // A session with a connected subscriber cannot be cancelled, so this call returns false.
    assertFalse(s_project.cancelGDSession("g1"));
    gd.close();
    // The session turns inactive only some time after close, hence the wait.
    await(() -> s_project.getInactiveGDSessions().length == 1);
    assertTrue(s_project.cancelGDSession("g1"));
    assertEquals(0, s_project.getInactiveGDSessions().length);
  }
}
