/*
 * Stand-in for the engine (the stream processing server a controller starts for each project), which is not
 * in this tree. This part keeps the state behind the engine's debugger, clock, statistics, latency and
 * guaranteed-delivery control calls (CimarronHandler answers them from it):
 *
 * - Debugger. While the project is paused (runControl pause, or a breakpoint in trace mode) the gateway hands
 *   every published message to hold(), which queues it; step processes queued messages, run processes them
 *   all and resumes. Breakpoints count the rows that enter a stream (input: origin "*" or the feeding stream)
 *   or leave it (output: origin ""); every interval-th row pauses the project after its message. Each stream
 *   keeps a history of the rows that entered and left it (newest first, up to its history size).
 *   Examinations (examineQueueStart / examineQueueNext) hand out rows in the debugger's row format: int length,
 *   a 16-bit operation word, an offset per column, then the column values (big-endian).
 * - Clock: rate, time (seconds), real or not, stop depth, stop on debugger pause.
 * - Statistics and latency per stream and for the whole project, from the rows processed.
 * - GD sessions that GD subscribers open with REQUEST_GD_MODE: active while the subscriber is connected.
 */
package com.sybase.esp.server;

import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.impl.DataBufferHelperV2;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProjectControl
{
    private static final Logger LOGGER = Logger.getLogger(ProjectControl.class);

    /** Debugger status codes (the SDK's DebuggerErrorException). */
    static final int NO_SUCH_STREAM = 2;
    static final int INVALID_ARGUMENT = 11;
    static final int NOT_PAUSED = 15;
    static final int NO_SUCH_BREAKPOINT = 16;
    static final int INVALID_COOKIE = 17;
    static final int NO_SUCH_OBJECT = 19;

    static final int DEFAULT_HISTORY = 10;
    static final int MAX_SLEEP_MS = 100;

    /** One row of a stream: its operation and fields. */
    private static final class Row
    {
        final ProjectModel.StreamDef m_stream;
        final int      m_op;
        final byte[][] m_fields;
        final long     m_txn;

        Row(ProjectModel.StreamDef stream, int op, byte[][] fields, long txn)
        {
            m_stream = stream;
            m_op = op;
            m_fields = fields;
            m_txn = txn;
        }
    }

    /** A published message held while the project is paused. */
    private static final class Held
    {
        final Runnable  m_publish;
        final long      m_arrival = System.nanoTime();
        final List<Row> m_rows;

        Held(Runnable publish, List<Row> rows)
        {
            m_publish = publish;
            m_rows = rows;
        }
    }

    private static final class Breakpoint
    {
        final int    m_id;
        final String m_stream;
        final String m_origin;
        int          m_interval;
        int          m_left;
        boolean      m_triggered;

        Breakpoint(int id, String stream, String origin, int interval)
        {
            m_id = id;
            m_stream = stream;
            m_origin = origin;
            m_interval = m_left = interval;
        }
    }

    /** Counters and history of a stream, or of the whole project (no history). */
    private static final class Trace
    {
        final Deque<Row> m_in = new ArrayDeque<Row>();
        final Deque<Row> m_out = new ArrayDeque<Row>();
        int  m_historySize = DEFAULT_HISTORY;
        long m_rows;
        long m_trans;
        long m_latency = -1;
        /** Counters at the last getStatistics call. */
        long m_sliceStart = System.currentTimeMillis();
        long m_sliceRows;
        long m_sliceTrans;
    }

    private static final class GdSession
    {
        final String m_user;
        final String m_name;
        Object       m_connection;

        GdSession(String user, String name)
        {
            m_user = user;
            m_name = name;
        }
    }

    private static final ThreadLocal<Long> s_arrival = new ThreadLocal<Long>();

    private final ProjectModel m_model;
    private final Object       m_stepping = new Object();
    private final Deque<Held>  m_queue = new ArrayDeque<Held>();
    private final Map<Integer, Breakpoint> m_breakpoints = new LinkedHashMap<Integer, Breakpoint>();
    private final Map<ProjectModel.StreamDef, Trace> m_traces = new HashMap<ProjectModel.StreamDef, Trace>();
    private final Trace        m_project = new Trace();
    private final Map<Integer, Object[]> m_cookies = new LinkedHashMap<Integer, Object[]>();
    private final List<GdSession> m_gd = new ArrayList<GdSession>();
    private boolean m_trace;
    private boolean m_paused;
    private boolean m_draining;
    private int     m_nextBreakpoint = 1;
    private int     m_nextCookie = 1;
    private long    m_txn = 1;

    private double  m_clockRate = 1.0;
    private double  m_clockBase;
    private long    m_clockAnchor;
    private boolean m_clockReal = true;
    private int     m_stopDepth;
    private boolean m_stopOnPause;
    private boolean m_stoppedByPause;

    ProjectControl(ProjectModel model)
    {
        m_model = model;
    }

    private Trace trace(ProjectModel.StreamDef s)
    {
        Trace t = m_traces.get(s);
        if (t == null)
            m_traces.put(s, t = new Trace());
        return t;
    }

    // ------------------------------------------------------------------
    // publish path (GatewayServer)
    // ------------------------------------------------------------------

    /**
     * Called by the gateway for each published row or block before it is processed.
     * @return true if the message was queued (the project is paused), false to process it now
     */
    boolean hold(ByteBuffer m, boolean block, Runnable publish)
    {
        synchronized (this)
        {
            if (m_paused || m_draining || !m_queue.isEmpty())
            {
                m_queue.add(new Held(publish, rows(m, block)));
                return true;
            }
        }
        s_arrival.set(System.nanoTime());
        return false;
    }

    /** The rows of a message, for the queue examination. */
    private List<Row> rows(ByteBuffer m, boolean block)
    {
        List<Row> rows = new ArrayList<Row>();
        try
        {
            for (int at = block ? 8 : 0; at + 24 <= m.limit(); )
            {
                int len = block ? m.getInt(at) : m.limit();
                if (len < 24 || at + len > m.limit()) break;
                ByteBuffer r = m.slice(at, len);
                ProjectModel.StreamDef s = m_model.getStream(r.getInt(8));
                if (s != null)
                    rows.add(new Row(s, r.getInt(4), ProjectModel.fields(r, DataBufferHelperV2.getOffsets(r),
                        r.getInt(16) & 0xFFFFFF), 0));
                at += len;
            }
        }
        catch (RuntimeException e)
        {
            // a malformed row is refused when the message is processed
        }
        return rows;
    }

    /** Called with the model locked for each published row before it is applied to its input stream. */
    synchronized void entered(ProjectModel.StreamDef s, int op, byte[][] fields)
    {
        m_project.m_rows++;
        if (record(s, "*", new Row(s, op, fields, m_txn), true))
            pauseLocked("input breakpoint on " + s.m_name);
    }

    /** Called with the model locked after each published message, with the rows that left each stream. */
    synchronized void processed(Map<ProjectModel.StreamDef, List<ProjectModel.Out>> out)
    {
        Long arrival = s_arrival.get();
        long latency = arrival == null ? 0 : (System.nanoTime() - arrival) / 1000;
        boolean brk = false;
        for (Map.Entry<ProjectModel.StreamDef, List<ProjectModel.Out>> e : out.entrySet())
        {
            ProjectModel.StreamDef s = e.getKey();
            Trace t = trace(s);
            t.m_trans++;
            t.m_latency = latency;
            for (ProjectModel.Out o : e.getValue())
            {
                t.m_rows++;
                brk |= record(s, "", new Row(s, o.m_op, o.m_fields, m_txn), false);
                for (ProjectModel.StreamDef fed : s.m_feeds)
                    brk |= record(fed, s.m_name, new Row(fed, o.m_op, o.m_fields, m_txn), true);
            }
        }
        m_project.m_trans++;
        m_project.m_latency = latency;
        m_txn++;
        if (brk)
            pauseLocked("breakpoint");
    }

    /** Keeps a row in a stream's history and counts it against the stream's breakpoints. */
    private boolean record(ProjectModel.StreamDef s, String origin, Row row, boolean input)
    {
        Trace t = trace(s);
        Deque<Row> history = input ? t.m_in : t.m_out;
        history.addFirst(row);
        while (history.size() > t.m_historySize)
            history.removeLast();
        boolean brk = false;
        for (Breakpoint b : m_breakpoints.values())
        {
            boolean matches = b.m_stream.equals(s.m_name)
                && (input ? b.m_origin.equals("*") || b.m_origin.equals(origin) : b.m_origin.isEmpty());
            if (matches && b.m_interval > 0 && --b.m_left <= 0)
            {
                b.m_left = b.m_interval;
                b.m_triggered = true;
                brk |= m_trace;
            }
        }
        return brk;
    }

    private void pauseLocked(String why)
    {
        if (!m_paused)
            LOGGER.info("project paused: " + why);
        m_paused = true;
        if (m_stopOnPause && !m_stoppedByPause)
        {
            stopClock();
            m_stoppedByPause = true;
        }
        notifyAll();
    }

    // ------------------------------------------------------------------
    // debugger
    // ------------------------------------------------------------------

    synchronized void setTraceMode(boolean on)
    {
        m_trace = on;
    }

    synchronized boolean getTraceMode()
    {
        return m_trace;
    }

    synchronized boolean isPaused()
    {
        return m_paused;
    }

    synchronized boolean isQuiesced()
    {
        return m_queue.isEmpty() && !m_draining;
    }

    synchronized void pause()
    {
        pauseLocked("pause");
    }

    /** Waits up to ms for the project to pause. */
    synchronized boolean awaitPause(long ms) throws InterruptedException
    {
        if (!m_paused)
            wait(ms);
        return m_paused;
    }

    /** Processes the queued messages in order and resumes, unless a breakpoint pauses the project again. */
    void run()
    {
        synchronized (m_stepping)
        {
            synchronized (this)
            {
                m_paused = false;
                m_draining = true;
                if (m_stoppedByPause)
                {
                    m_stoppedByPause = false;
                    resumeClock();
                }
            }
            for (;;)
            {
                Held h;
                synchronized (this)
                {
                    if (m_paused || m_queue.isEmpty())
                    {
                        m_draining = false;
                        return;
                    }
                    h = m_queue.poll();
                }
                process(h);
            }
        }
    }

    /**
     * Processes queued messages while paused: count rows (or count messages when transactions), of one
     * stream's messages when a stream is named.
     * @return 0, NOT_PAUSED or NO_SUCH_STREAM
     */
    int step(String stream, int count, boolean transactions)
    {
        ProjectModel.StreamDef only = stream == null || stream.isEmpty() ? null : m_model.getStream(stream);
        if (only == null && stream != null && !stream.isEmpty())
            return NO_SUCH_STREAM;
        synchronized (m_stepping)
        {
            int done = 0;
            while (done < count)
            {
                Held h = null;
                synchronized (this)
                {
                    if (!m_paused)
                        return done == 0 ? NOT_PAUSED : 0;
                    for (Held q : m_queue)
                        if (only == null || q.m_rows.stream().anyMatch(r -> reaches(r.m_stream, only)))
                        {
                            h = q;
                            break;
                        }
                    if (h == null)
                        return 0;
                    m_queue.remove(h);
                }
                process(h);
                done += transactions ? 1 : Math.max(1, h.m_rows.size());
            }
            return 0;
        }
    }

    /** Whether rows of a stream reach another (itself or a stream fed by it, at any depth). */
    private static boolean reaches(ProjectModel.StreamDef from, ProjectModel.StreamDef to)
    {
        if (from == to)
            return true;
        for (ProjectModel.StreamDef fed : from.m_feeds)
            if (reaches(fed, to)) return true;
        return false;
    }

    private void process(Held h)
    {
        s_arrival.set(h.m_arrival);
        try
        {
            h.m_publish.run();
        }
        catch (RuntimeException e)
        {
            LOGGER.warn("queued message failed", e);
        }
    }

    /**
     * cimarron.addBreakpoint: stream, origin ("" output, "*" any input, or the stream feeding it), interval.
     * @return the id, or an error text
     */
    synchronized Object addBreakpoint(String stream, String origin, String expression, int interval)
    {
        ProjectModel.StreamDef s = m_model.getStream(stream);
        if (s == null)
            return "no stream " + stream + " in the project";
        if (!origin.isEmpty() && !origin.equals("*") && !origin.equals(s.m_source))
            return stream + " has no input from " + origin;
        if (!expression.isEmpty())
            return "breakpoint conditions are not supported by this engine";
        if (interval < 0)
            return "negative interval";
        Breakpoint b = new Breakpoint(m_nextBreakpoint++, stream, origin, interval);
        m_breakpoints.put(b.m_id, b);
        return Integer.valueOf(b.m_id);
    }

    synchronized boolean deleteBreakpoint(int id)
    {
        return m_breakpoints.remove(id) != null;
    }

    synchronized boolean enableBreakpoint(int id, int interval)
    {
        Breakpoint b = m_breakpoints.get(id);
        if (b == null || interval < 0)
            return false;
        b.m_interval = b.m_left = interval;
        b.m_triggered = false;
        return true;
    }

    synchronized Integer getHistorySize(String stream)
    {
        ProjectModel.StreamDef s = m_model.getStream(stream);
        return s == null ? null : Integer.valueOf(trace(s).m_historySize);
    }

    synchronized boolean setHistorySize(String stream, int size)
    {
        ProjectModel.StreamDef s = m_model.getStream(stream);
        if (s == null || size < 0)
            return false;
        Trace t = trace(s);
        t.m_historySize = size;
        while (t.m_in.size() > size) t.m_in.removeLast();
        while (t.m_out.size() > size) t.m_out.removeLast();
        return true;
    }

    // ------------------------------------------------------------------
    // examinations
    // ------------------------------------------------------------------

    private static final String[] BREAKPOINT_COLUMNS = { "id", "stream", "origin", "expression", "interval",
        "leftToTrigger", "triggered" };

    /**
     * cimarron.examineQueueStart: collects the rows of one item and keeps them under a new cookie.
     * @return the reply (status, cookie, bigEndian, streamDefs), or one with a debugger status and errMsgs
     */
    Map<String, Object> examineStart(String item, String module, String key, int begin, String filter)
    {
        if (!filter.isEmpty())
            return error(INVALID_ARGUMENT, "examination filters are not supported by this engine");
        List<byte[]> rows = new ArrayList<byte[]>();
        List<Integer> srcIdx = new ArrayList<Integer>();
        List<Object> defs = new ArrayList<Object>();
        synchronized (m_model)
        {
            synchronized (this)
            {
                if (item.equals("breakpoints"))
                {
                    int i = Schema.DataType.INTEGER.intValue();
                    int str = Schema.DataType.STRING.intValue();
                    int[] types = { i, str, str, str, i, i, i };
                    defs.add(def("breakpoints", BREAKPOINT_COLUMNS, types));
                    for (Breakpoint b : m_breakpoints.values())
                        rows.add(row(0, new byte[][] { integer(b.m_id), string(b.m_stream), string(b.m_origin),
                            string(""), integer(b.m_interval), integer(b.m_left), integer(b.m_triggered ? 1 : 0) }));
                }
                else
                {
                    ProjectModel.StreamDef s = m_model.getStream(module);
                    if (s == null)
                        return error(NO_SUCH_STREAM, "no stream " + module + " in the project");
                    List<Row> list = streamItem(item, s, key, begin);
                    if (list == null)
                        return error(NO_SUCH_OBJECT, "examination " + item + " of " + module + " is not supported");
                    // input and output rows together: streamDefs 0 for input rows, 1 for output rows
                    Trace t = trace(s);
                    boolean both = item.startsWith("hist");
                    defs.add(def(s));
                    if (both)
                        defs.add(def(s));
                    for (Row r : list)
                    {
                        rows.add(row(r.m_op, r.m_fields));
                        srcIdx.add(Integer.valueOf(both && t.m_out.contains(r) ? 1 : 0));
                    }
                }
            }
        }
        while (srcIdx.size() < rows.size())
            srcIdx.add(Integer.valueOf(0));
        synchronized (this)
        {
            int cookie = m_nextCookie++;
            m_cookies.put(cookie, new Object[] { rows, srcIdx });
            if (m_cookies.size() > 64)
                m_cookies.remove(m_cookies.keySet().iterator().next());
            return map("status", 0, "cookie", cookie, "bigEndian", 1, "streamDefs", defs.toArray());
        }
    }

    /** cimarron.examineQueueNext: up to size more rows of an examination. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> examineNext(int cookie, int size)
    {
        Object[] e = m_cookies.get(cookie);
        if (e == null)
            return error(INVALID_COOKIE, "no examination " + cookie);
        List<byte[]> rows = (List<byte[]>) e[0];
        List<Integer> srcIdx = (List<Integer>) e[1];
        int n = Math.max(0, Math.min(size, rows.size()));
        Object[] out = rows.subList(0, n).toArray();
        Object[] idx = srcIdx.subList(0, n).toArray();
        rows.subList(0, n).clear();
        srcIdx.subList(0, n).clear();
        if (rows.isEmpty())
            m_cookies.remove(cookie);
        return map("status", 0, "count", n, "rows", out, "srcIdx", idx);
    }

    /** The rows of a stream examination, or null for an item this engine has not. */
    private List<Row> streamItem(String item, ProjectModel.StreamDef s, String key, int begin)
    {
        Trace t = trace(s);
        List<Row> list = new ArrayList<Row>();
        switch (item)
        {
            case "queue":
            case "queueHead":
            case "queueTail":
                for (Held h : m_queue)
                    for (Row r : h.m_rows)
                        if (r.m_stream == s) list.add(r);
                if (item.equals("queue"))
                    return from(list, begin);
                int n = Math.min(list.size(), Integer.parseInt(key.isEmpty() ? "0" : key));
                return item.equals("queueHead") ? list.subList(0, n) : list.subList(list.size() - n, list.size());
            case "store":
                if (!s.m_window)
                    return null;
                for (byte[][] fields : s.m_rows.values())
                    list.add(new Row(s, ProjectModel.INSERT, fields, 0));
                return from(list, begin);
            case "inHist":
                return from(new ArrayList<Row>(t.m_in), begin);
            case "outHist":
                return from(new ArrayList<Row>(t.m_out), begin);
            case "hist":
                return from(combined(t), begin);
            case "inHistLatest":
            case "outHistLatest":
            case "histLatest":
            case "inHistEarliest":
            case "outHistEarliest":
            case "histEarliest":
            {
                List<Row> h = item.startsWith("inHist") ? new ArrayList<Row>(t.m_in)
                    : item.startsWith("outHist") ? new ArrayList<Row>(t.m_out) : combined(t);
                int at = item.endsWith("Latest") ? begin : h.size() - 1 - begin;
                return at < 0 || at >= h.size() ? list : h.subList(at, at + 1);
            }
            default:
                return null;
        }
    }

    /** Input and output history together, newest first. */
    private static List<Row> combined(Trace t)
    {
        List<Row> all = new ArrayList<Row>(t.m_in);
        all.addAll(t.m_out);
        all.sort((a, b) -> Long.compare(b.m_txn, a.m_txn));
        return all;
    }

    private static List<Row> from(List<Row> list, int begin)
    {
        return begin <= 0 ? list : begin >= list.size() ? new ArrayList<Row>() : list.subList(begin, list.size());
    }

    private static Map<String, Object> def(ProjectModel.StreamDef s)
    {
        int n = s.m_columns.size();
        Object[] names = new Object[n];
        Object[] types = new Object[n];
        Object[] keys = new Object[n];
        for (int i = 0; i < n; i++)
        {
            names[i] = s.m_columns.get(i).m_name;
            types[i] = Integer.valueOf(s.m_columns.get(i).m_fullType);
            keys[i] = Integer.valueOf(s.m_columns.get(i).m_key ? 1 : 0);
        }
        return map("name", s.m_name, "ColNum", n, "ColNames", names, "ColTypes", types, "Keys", keys);
    }

    private static Map<String, Object> def(String name, String[] columns, int[] types)
    {
        Object[] t = new Object[types.length];
        Object[] keys = new Object[types.length];
        for (int i = 0; i < types.length; i++)
        {
            t[i] = Integer.valueOf(types[i]);
            keys[i] = Integer.valueOf(i == 0 ? 1 : 0);
        }
        return map("name", name, "ColNum", columns.length, "ColNames", columns.clone(), "ColTypes", t, "Keys", keys);
    }

    /** A row in the debugger's format; NULL and shine-through fields get offset 0. */
    static byte[] row(int op, byte[][] fields)
    {
        int header = 6 + 4 * fields.length;
        int size = header;
        for (byte[] f : fields)
            if (f != null && f != ProjectModel.SHINE) size += f.length;
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(size).putShort((short) (op & 0xFF));
        int at = header;
        for (byte[] f : fields)
        {
            boolean none = f == null || f == ProjectModel.SHINE;
            b.putInt(none ? 0 : at);
            if (!none) at += f.length;
        }
        for (byte[] f : fields)
            if (f != null && f != ProjectModel.SHINE) b.put(f);
        return b.array();
    }

    private static byte[] integer(int v)
    {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static byte[] string(String s)
    {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        byte[] z = new byte[b.length + 1];
        System.arraycopy(b, 0, z, 0, b.length);
        return z;
    }

    // ------------------------------------------------------------------
    // statistics and latency
    // ------------------------------------------------------------------

    /**
     * cimarron.getStatistics of a stream, or of the whole project for "": the rows and transactions since the
     * previous call (the time slice, in ms), the total rows, the queued rows.
     */
    Map<String, Object> statistics(String stream)
    {
        ProjectModel.StreamDef s = stream == null || stream.isEmpty() ? null : m_model.getStream(stream);
        if (s == null && stream != null && !stream.isEmpty())
            return error(NO_SUCH_STREAM, "no stream " + stream + " in the project");
        double cpu = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
            .getProcessCpuLoad() * 100;
        synchronized (this)
        {
            Trace t = s == null ? m_project : trace(s);
            long now = System.currentTimeMillis();
            int queued = 0;
            for (Held h : m_queue)
                for (Row r : h.m_rows)
                    if (s == null || r.m_stream == s) queued++;
            Map<String, Object> reply = map("status", 0, "cpuPecent", Math.max(0.0, cpu),
                "timeSlice", (int) (now - t.m_sliceStart), "numTrans", (int) (t.m_trans - t.m_sliceTrans),
                "numRows", (int) (t.m_rows - t.m_sliceRows), "totalRows", (int) t.m_rows, "queueSize", queued,
                "timestamp", (int) (now / 1000));
            t.m_sliceStart = now;
            t.m_sliceTrans = t.m_trans;
            t.m_sliceRows = t.m_rows;
            return reply;
        }
    }

    /** Microseconds from the arrival of the last message a stream (or, for "", the project) processed to its end. */
    synchronized Integer latency(String stream)
    {
        ProjectModel.StreamDef s = stream == null || stream.isEmpty() ? null : m_model.getStream(stream);
        if (s == null && stream != null && !stream.isEmpty())
            return null;
        return Integer.valueOf((int) Math.max(0, (s == null ? m_project : trace(s)).m_latency));
    }

    // ------------------------------------------------------------------
    // clock
    // ------------------------------------------------------------------

    /** Clock time in seconds. */
    synchronized double clockTime()
    {
        if (m_clockReal && m_stopDepth == 0)
            return System.currentTimeMillis() / 1000.0;
        if (m_stopDepth > 0)
            return m_clockBase;
        return m_clockBase + m_clockRate * (System.nanoTime() - m_clockAnchor) / 1e9;
    }

    synchronized Map<String, Object> getClock()
    {
        return map("status", 0, "clockRate", m_clockRate, "clockTime", clockTime(), "maxSleep", MAX_SLEEP_MS,
            "clockReal", m_clockReal ? 1 : 0, "stopDepth", m_stopDepth);
    }

    /** Rate and/or time (null keeps it); the clock is no longer real time. */
    synchronized String setClock(Double rate, Double time)
    {
        if (rate != null && !(rate > 0))
            return "clock rate must be positive";
        double now = clockTime();
        m_clockBase = time != null ? time : now;
        m_clockAnchor = System.nanoTime();
        if (rate != null)
            m_clockRate = rate;
        m_clockReal = false;
        return null;
    }

    synchronized void setClockReal(boolean real)
    {
        if (real)
        {
            m_clockReal = true;
            m_clockRate = 1.0;
            m_stopDepth = 0;
            m_stoppedByPause = false;
        }
        else
        {
            setClock(null, null);
        }
    }

    synchronized void stopClock()
    {
        if (m_stopDepth++ == 0)
        {
            m_clockBase = clockTimeRunning();
            m_clockReal = false;
        }
    }

    private double clockTimeRunning()
    {
        return m_clockReal ? System.currentTimeMillis() / 1000.0
            : m_clockBase + m_clockRate * (System.nanoTime() - m_clockAnchor) / 1e9;
    }

    synchronized boolean resumeClock()
    {
        if (m_stopDepth == 0)
            return false;
        if (--m_stopDepth == 0)
            m_clockAnchor = System.nanoTime();
        return true;
    }

    synchronized void setStopOnPause(boolean on)
    {
        m_stopOnPause = on;
    }

    synchronized boolean getStopOnPause()
    {
        return m_stopOnPause;
    }

    // ------------------------------------------------------------------
    // guaranteed delivery
    // ------------------------------------------------------------------

    /** Window streams keep their rows, so GD subscribers can be brought back in step: level 1; streams 0. */
    int gdLevel(ProjectModel.StreamDef s)
    {
        return s.m_window ? 1 : 0;
    }

    /**
     * REQUEST_GD_MODE / CANCEL_GD_MODE from a subscriber's connection.
     * @return null, or why it is refused
     */
    synchronized String gdMode(Object connection, String user, String name, boolean request)
    {
        if (user == null || name == null)
            return "GD mode needs a user and a session name";
        GdSession g = gdSession(user, name);
        if (!request)
        {
            if (g == null || g.m_connection != connection)
                return "no GD session " + name + " on this connection";
            m_gd.remove(g);
            return null;
        }
        if (g != null && g.m_connection != null && g.m_connection != connection)
            return "GD session " + name + " is in use";
        if (g == null)
            m_gd.add(g = new GdSession(user, name));
        g.m_connection = connection;
        LOGGER.info("GD session " + name + " of " + user + " active");
        return null;
    }

    /** A subscriber's connection closed: its GD sessions stay, inactive. */
    synchronized void gdDropped(Object connection)
    {
        for (GdSession g : m_gd)
            if (g.m_connection == connection)
                g.m_connection = null;
    }

    /** The GD sessions of a user (all for ""): names and statuses (1 active, 0 inactive). */
    synchronized Map<String, Object> gdSessions(String user)
    {
        List<Object> names = new ArrayList<Object>();
        List<Object> statuses = new ArrayList<Object>();
        for (GdSession g : m_gd)
            if (user == null || user.isEmpty() || g.m_user.equals(user))
            {
                names.add(g.m_name);
                statuses.add(Integer.valueOf(g.m_connection != null ? 1 : 0));
            }
        return map("status", 0, "gdNames", names.toArray(), "gdStatuses", statuses.toArray());
    }

    /** cimarron.cancelGDSubscriberSession: drops an inactive session. */
    synchronized String cancelGdSession(String user, String name)
    {
        GdSession g = gdSession(user, name);
        if (g == null)
            return "no GD session " + name + " of " + user;
        if (g.m_connection != null)
            return "GD session " + name + " is active";
        m_gd.remove(g);
        return null;
    }

    private GdSession gdSession(String user, String name)
    {
        for (GdSession g : m_gd)
        {
            if (g.m_user.equals(user) && g.m_name.equalsIgnoreCase(name))
                return g;
        }
        return null;
    }

    // ------------------------------------------------------------------

    static Map<String, Object> error(int status, String message)
    {
        return map("status", status, "errMsgs", new Object[] { message });
    }

    static Map<String, Object> map(Object... kv)
    {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
