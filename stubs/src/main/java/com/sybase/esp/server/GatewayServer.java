/*
 * Stand-in for the engine (the stream processing server a controller starts for each project), which is not
 * in this tree. This part is the engine's binary gateway, the TCP port that cimarron.getGateway names, as the
 * SDK's DataAccess / PublisherImplV3 / SubscriberImplV3 speak it: big-endian, every message starts with its
 * total length; a row is a 24-byte header (length, operation, handle, flags, column count) with an offset
 * table and the data; a block is {length, TRANSACTION_BLOCK | ENVELOPE_BLOCK} followed by rows.
 *
 * A client sends int -1, then authenticates (AUTHENTICATE_CLIENT_SESSION with a session id, or
 * AUTHENTICATE_CLIENT with user and password in standalone mode). Publishers' rows go into the project's
 * streams (ProjectModel.apply) and out to the subscribers of those streams and of the streams fed by them;
 * a row without the NOACK flag is answered with EXP_SUCCESS, a publish the project can't take (unknown
 * stream, not an input stream) with EXP_FAILURE and the reason in field 1. Subscribers subscribe by stream
 * ids or by `SELECT * FROM S` (then EXP_STREAM_SCHEMA follows); each stream's base contents come between
 * SYNC_START and SYNC_END; STREAM_EXIT is sent when the project stops.
 */
package com.sybase.esp.server;

import com.sybase.esp.sdk.impl.DataBufferHelperV2;
import com.sybase.esp.sdk.impl.GatewayBlockOpcode;
import com.sybase.esp.sdk.impl.RelativeRowWriterImplV2;
import com.sybase.esp.sdk.impl.StreamFlags;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class GatewayServer implements Runnable
{
    private static final Logger LOGGER = Logger.getLogger(GatewayServer.class);

    private static final int BIGENDIAN = StreamFlags.BIGENDIAN.flag();
    private static final int NOACK = StreamFlags.NOACK.flag();
    /** SubscriptionFlag NOBASE and PRESERVE_BLOCKS. */
    private static final int NOBASE = 0x2;
    private static final int PRESERVE_BLOCKS = 0x20;
    private static final int MAX_MESSAGE = 64 * 1024 * 1024;
    private static final byte[] CLOSE = new byte[0];
    private static final Pattern SQL = Pattern.compile("\\s*SELECT\\s+\\*\\s+FROM\\s+(\\w+)\\s*;?\\s*",
        Pattern.CASE_INSENSITIVE);

    private final EspServer           m_server;
    private final ProjectModel        m_model;
    private final ServerSocket        m_socket;
    private final List<Connection>    m_connections = new ArrayList<Connection>();
    /** All subscriptions; guarded by m_model like the streams. */
    private final List<Subscription>  m_subscriptions = new ArrayList<Subscription>();
    private final AtomicInteger       m_handles = new AtomicInteger(1);
    private volatile boolean          m_stopping;

    GatewayServer(EspServer server, ProjectModel model, InetAddress bind, int port) throws IOException
    {
        m_server = server;
        m_model = model;
        m_socket = new ServerSocket(port, 50, bind);
    }

    int getPort()
    {
        return m_socket.getLocalPort();
    }

    void start()
    {
        Thread t = new Thread(this, "gateway-accept");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run()
    {
        while (!m_stopping)
        {
            try
            {
                Socket s = m_socket.accept();
                s.setTcpNoDelay(true);
                Connection c = new Connection(s);
                synchronized (m_connections)
                {
                    m_connections.add(c);
                }
                c.start();
            }
            catch (IOException e)
            {
                if (!m_stopping) LOGGER.warn("gateway accept failed: " + e.getMessage());
            }
        }
    }

    /** Sends STREAM_EXIT to every subscriber for each of its streams, then closes all connections. */
    void shutdown()
    {
        m_stopping = true;
        synchronized (m_model)
        {
            for (Subscription sub : m_subscriptions)
                for (ProjectModel.StreamDef s : sub.m_streams)
                    sub.m_conn.send(command(GatewayBlockOpcode.STREAM_EXIT, s.m_id));
        }
        List<Connection> all;
        synchronized (m_connections)
        {
            all = new ArrayList<Connection>(m_connections);
        }
        for (Connection c : all)
            c.send(CLOSE);
        for (Connection c : all)
            c.awaitWriter(2000);
        try
        {
            m_socket.close();
        }
        catch (IOException e)
        {
            // closing anyway
        }
    }

    /** cimarron.addStreamToClient: adds a stream to a subscription and sends its base contents. */
    String addStream(int handle, String streamName)
    {
        synchronized (m_model)
        {
            Subscription sub = subscription(handle);
            ProjectModel.StreamDef s = m_model.getStream(streamName);
            if (sub == null) return "no subscription " + handle;
            if (s == null) return "no stream " + streamName;
            if (sub.m_streams.add(s))
                sendBase(sub, s);
            return null;
        }
    }

    /** cimarron.removeStreamFromClient. */
    String removeStream(int handle, String streamName)
    {
        synchronized (m_model)
        {
            Subscription sub = subscription(handle);
            ProjectModel.StreamDef s = m_model.getStream(streamName);
            if (sub == null) return "no subscription " + handle;
            if (s == null || !sub.m_streams.remove(s)) return "stream " + streamName + " is not subscribed";
            return null;
        }
    }

    private Subscription subscription(int handle)
    {
        for (Subscription sub : m_subscriptions)
            if (sub.m_handle == handle) return sub;
        return null;
    }

    // ------------------------------------------------------------------
    // messages
    // ------------------------------------------------------------------

    /** A bare 24-byte header: operation, handle, big-endian flag. */
    static byte[] command(GatewayBlockOpcode op, int handle)
    {
        ByteBuffer b = DataBufferHelperV2.createCommandBuffer();
        DataBufferHelperV2.setOperation(b, op);
        DataBufferHelperV2.setHandle(b, handle);
        DataBufferHelperV2.setFlag(b, BIGENDIAN);
        DataBufferHelperV2.closeBuffer(b);
        return b.array();
    }

    /** EXP_FAILURE with a code in field 0 and the reason in field 1. */
    static byte[] failure(String reason)
    {
        RelativeRowWriterImplV2 w = new RelativeRowWriterImplV2(null, 2, 0, -1, null);
        w.startRow();
        w.setOperation(GatewayBlockOpcode.EXP_FAILURE);
        w.setInteger(1);
        w.setString(reason);
        w.endRow();
        return bytes(w.getBuffer());
    }

    /** EXP_STREAM_SCHEMA: field 1 the stream name, then a name and a type code per column. */
    static byte[] schema(ProjectModel.StreamDef s, int handle)
    {
        int n = s.m_columns.size();
        RelativeRowWriterImplV2 w = new RelativeRowWriterImplV2(null, 2 + 2 * n, 0, handle, null);
        w.startRow();
        w.setOperation(GatewayBlockOpcode.EXP_STREAM_SCHEMA);
        w.setNull();
        w.setString(s.m_name);
        for (ProjectModel.Column c : s.m_columns)
        {
            w.setString(c.m_name);
            w.setInteger(c.m_fullType);
        }
        w.endRow();
        return bytes(w.getBuffer());
    }

    private static byte[] bytes(ByteBuffer b)
    {
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return a;
    }

    private static byte[] row(ProjectModel.StreamDef s, ProjectModel.Out o)
    {
        return ProjectModel.encode(o.m_op, s.m_id, BIGENDIAN, o.m_fields);
    }

    private static byte[] block(int opcode, ProjectModel.StreamDef s, List<ProjectModel.Out> rows)
    {
        List<byte[]> encoded = new ArrayList<byte[]>();
        int size = 8;
        for (ProjectModel.Out o : rows)
        {
            byte[] r = row(s, o);
            encoded.add(r);
            size += r.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(size).putInt(opcode);
        for (byte[] r : encoded)
            b.put(r);
        return b.array();
    }

    /** Sends SYNC_START, the window's rows as inserts (unless NOBASE), SYNC_END; caller holds m_model. */
    private void sendBase(Subscription sub, ProjectModel.StreamDef s)
    {
        sub.m_conn.send(command(GatewayBlockOpcode.SYNC_START, s.m_id));
        if ((sub.m_flags & NOBASE) == 0)
            for (byte[][] fields : s.m_rows.values())
                sub.m_conn.send(ProjectModel.encode(ProjectModel.INSERT, s.m_id, BIGENDIAN, fields));
        sub.m_conn.send(command(GatewayBlockOpcode.SYNC_END, s.m_id));
    }

    /** Hands the rows that left each stream to its subscribers; caller holds m_model. */
    private void deliver(Map<ProjectModel.StreamDef, List<ProjectModel.Out>> out, int blockOpcode)
    {
        for (Map.Entry<ProjectModel.StreamDef, List<ProjectModel.Out>> e : out.entrySet())
        {
            ProjectModel.StreamDef s = e.getKey();
            byte[] asBlock = null;
            for (Subscription sub : m_subscriptions)
            {
                if (!sub.m_streams.contains(s)) continue;
                if (blockOpcode == GatewayBlockOpcode.TRANSACTION_BLOCK.code()
                    || (blockOpcode != 0 && (sub.m_flags & PRESERVE_BLOCKS) != 0))
                {
                    if (asBlock == null) asBlock = block(blockOpcode, s, e.getValue());
                    sub.m_conn.send(asBlock);
                }
                else
                {
                    for (ProjectModel.Out o : e.getValue())
                        sub.m_conn.send(row(s, o));
                }
            }
        }
    }

    private static final class Subscription
    {
        final int         m_handle;
        final Connection  m_conn;
        final int         m_flags;
        final Set<ProjectModel.StreamDef> m_streams = new LinkedHashSet<ProjectModel.StreamDef>();

        Subscription(int handle, Connection conn, int flags)
        {
            m_handle = handle;
            m_conn = conn;
            m_flags = flags;
        }
    }

    /** One client connection: a reader thread that handles its messages, a writer thread that sends. */
    private final class Connection implements Runnable
    {
        private final Socket               m_sock;
        private final BlockingQueue<byte[]> m_out = new LinkedBlockingQueue<byte[]>();
        private final Thread               m_writer;
        private boolean                    m_authenticated;
        private boolean                    m_exitOnDrop;
        private String                     m_user;

        Connection(Socket sock)
        {
            m_sock = sock;
            m_writer = new Thread(this::write, "gateway-writer-" + sock.getPort());
            m_writer.setDaemon(true);
        }

        void start()
        {
            m_writer.start();
            Thread reader = new Thread(this, "gateway-reader-" + m_sock.getPort());
            reader.setDaemon(true);
            reader.start();
        }

        void send(byte[] message)
        {
            m_out.add(message);
        }

        void awaitWriter(long ms)
        {
            try
            {
                m_writer.join(ms);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }

        private void write()
        {
            try
            {
                OutputStream os = new BufferedOutputStream(m_sock.getOutputStream(), 65536);
                for (;;)
                {
                    byte[] m = m_out.take();
                    if (m == CLOSE) break;
                    os.write(m);
                    if (m_out.isEmpty()) os.flush();
                }
                os.flush();
            }
            catch (IOException e)
            {
                LOGGER.debug("gateway write failed: " + e.getMessage());
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            finally
            {
                close();
            }
        }

        private void close()
        {
            try
            {
                m_sock.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }

        @Override
        public void run()
        {
            try
            {
                DataInputStream in = new DataInputStream(m_sock.getInputStream());
                if (in.readInt() != -1)
                {
                    LOGGER.warn("gateway client " + m_sock.getRemoteSocketAddress() + " is not a version 2/3 client");
                    return;
                }
                for (;;)
                {
                    int len = in.readInt();
                    if (len < 8 || len > MAX_MESSAGE)
                    {
                        LOGGER.warn("gateway message of length " + len + " refused");
                        return;
                    }
                    byte[] message = new byte[len];
                    ByteBuffer.wrap(message).putInt(len);
                    in.readFully(message, 4, len - 4);
                    if (!handle(ByteBuffer.wrap(message)))
                        return;
                }
            }
            catch (EOFException | SocketException e)
            {
                // client went away
            }
            catch (IOException | RuntimeException e)
            {
                LOGGER.warn("gateway connection " + m_sock.getRemoteSocketAddress() + " failed", e);
            }
            finally
            {
                dropped();
            }
        }

        private void dropped()
        {
            synchronized (m_model)
            {
                m_subscriptions.removeIf(sub -> sub.m_conn == this);
            }
            m_model.m_control.gdDropped(this);
            synchronized (m_connections)
            {
                m_connections.remove(this);
            }
            send(CLOSE);
            if (m_exitOnDrop && !m_stopping)
            {
                LOGGER.info("publisher with exit-on-drop closed its connection: stopping the project");
                m_server.stop();
            }
        }

        /** @return false to close the connection */
        private boolean handle(ByteBuffer m)
        {
            int code = m.getInt(4);
            GatewayBlockOpcode op = GatewayBlockOpcode.parseInt(code);
            if (!m_authenticated)
                return authenticate(op, m);
            switch (op)
            {
                case INSERT:
                case UPDATE:
                case DELETE:
                case UPSERT:
                case SAFEDELETE:
                    if (!m_model.m_control.hold(m, false, () -> publish(m, false)))
                        publish(m, false);
                    return true;
                case TRANSACTION_BLOCK:
                case ENVELOPE_BLOCK:
                    if (!m_model.m_control.hold(m, true, () -> publish(m, true)))
                        publish(m, true);
                    return true;
                case DATA_FLUSH:
                case SYNC_BASE_STREAMS:
                case PUBLISH_HEARTBEAT:
                case PUBLISH_HANDLE_STALE:
                case EXIT_NO_BEAT:
                case GD_COMMIT:
                    send(command(GatewayBlockOpcode.EXP_SUCCESS, 0));
                    return true;
                case EXIT_ON_DROP:
                    m_exitOnDrop = true;
                    send(command(GatewayBlockOpcode.EXP_SUCCESS, 0));
                    return true;
                case REQUEST_GD_MODE:
                case CANCEL_GD_MODE:
                {
                    String[] gd = strings(m, 2);
                    String bad = m_model.m_control.gdMode(this, gd[0], gd[1], op == GatewayBlockOpcode.REQUEST_GD_MODE);
                    send(bad == null ? command(GatewayBlockOpcode.EXP_SUCCESS, 0) : failure(bad));
                    return true;
                }
                case SUBSCRIBE_BUFFER_MAX:
                case SUBSCRIBE_BASEDRAIN_TIMEOUT:
                    send(command(GatewayBlockOpcode.EXP_SUBSCRIBE_SUCCESS, 0));
                    return true;
                case SUBSCRIBE_TO_STREAM:
                case SUBSCRIBE_SQL:
                    subscribe(op, m);
                    return true;
                default:
                    send(failure("operation " + code + " is not supported by the gateway"));
                    return true;
            }
        }

        private boolean authenticate(GatewayBlockOpcode op, ByteBuffer m)
        {
            String refused;
            switch (op)
            {
                case REQUEST_SSL_MODE:
                    // the SDK reads this answer as an 8-byte message
                    send(ByteBuffer.allocate(8).putInt(8).putInt(GatewayBlockOpcode.EXP_FAILURE.code()).array());
                    return true;
                case AUTHENTICATE_CLIENT_SESSION:
                {
                    String sid = strings(m, 1)[0];
                    refused = m_server.isValidSession(sid) ? null : "unknown session";
                    m_user = m_server.sessionUser(sid);
                    break;
                }
                case AUTHENTICATE_CLIENT:
                {
                    String[] f = strings(m, 2);
                    refused = m_server.checkUser(f[0], f[1]) ? null : "wrong user or password";
                    m_user = f[0];
                    break;
                }
                default:
                    refused = "authentication " + op + " is not supported";
                    break;
            }
            if (refused != null)
            {
                LOGGER.info("gateway login from " + m_sock.getRemoteSocketAddress() + " refused: " + refused);
                send(failure(refused));
                return false;
            }
            m_authenticated = true;
            send(command(GatewayBlockOpcode.EXP_SUCCESS, 0));
            return true;
        }

        /** The first n fields of a command row, as strings (null for NULL). */
        private String[] strings(ByteBuffer m, int n)
        {
            int[] offsets = DataBufferHelperV2.getOffsets(m);
            byte[][] fields = ProjectModel.fields(m, offsets, Math.min(n, offsets.length - 1));
            String[] s = new String[n];
            for (int i = 0; i < fields.length; i++)
                if (fields[i] != null && fields[i].length > 0)
                    s[i] = new String(fields[i], 0, fields[i].length - 1, StandardCharsets.UTF_8);
            return s;
        }

        private void publish(ByteBuffer m, boolean block)
        {
            List<ByteBuffer> rows = new ArrayList<ByteBuffer>();
            if (!block)
            {
                rows.add(m);
            }
            else
            {
                for (int at = 8; at + 24 <= m.limit(); )
                {
                    int len = m.getInt(at);
                    if (len < 24 || at + len > m.limit()) break;
                    rows.add(m.slice(at, len));
                    at += len;
                }
            }
            // an empty block carries no flags: answered, as a synchronous publisher waits for it
            boolean ack = rows.isEmpty() || (rows.get(0).getInt(12) & NOACK) == 0;
            String error = null;
            synchronized (m_model)
            {
                List<ProjectModel.StreamDef> targets = new ArrayList<ProjectModel.StreamDef>();
                for (ByteBuffer r : rows)
                {
                    ProjectModel.StreamDef s = m_model.getStream(r.getInt(8));
                    if (s == null)
                        error = "stream with id " + r.getInt(8) + " is not in the project";
                    else if (s.m_kind != ProjectModel.Kind.INPUT)
                        error = "stream " + s.m_name + " is not an input stream";
                    else if ((r.getInt(12) & BIGENDIAN) == 0)
                        error = "rows must be big-endian";
                    if (error != null) break;
                    targets.add(s);
                }
                if (error == null)
                {
                    Map<ProjectModel.StreamDef, List<ProjectModel.Out>> out =
                        new LinkedHashMap<ProjectModel.StreamDef, List<ProjectModel.Out>>();
                    for (int i = 0; i < rows.size(); i++)
                    {
                        ByteBuffer r = rows.get(i);
                        String bad;
                        try
                        {
                            int[] offsets = DataBufferHelperV2.getOffsets(r);
                            byte[][] fields = ProjectModel.fields(r, offsets, r.getInt(16) & 0xFFFFFF);
                            m_model.m_control.entered(targets.get(i), r.getInt(4), fields);
                            bad = m_model.apply(targets.get(i), r.getInt(4), fields, out);
                        }
                        catch (RuntimeException e)
                        {
                            bad = "malformed row: " + e;
                        }
                        if (bad != null)
                            LOGGER.warn("bad row on " + targets.get(i).m_name + " discarded: " + bad);
                    }
                    deliver(out, block ? m.getInt(4) : 0);
                    m_server.rowsPublished(out);
                    m_model.m_control.processed(out);
                }
            }
            if (error != null)
            {
                LOGGER.warn("publish refused: " + error);
                send(failure(error));
            }
            else if (ack)
            {
                send(command(GatewayBlockOpcode.EXP_SUCCESS, 0));
            }
        }

        private void subscribe(GatewayBlockOpcode op, ByteBuffer m)
        {
            int[] offsets = DataBufferHelperV2.getOffsets(m);
            int columns = m.getInt(16) & 0xFFFFFF;
            byte[][] fields = ProjectModel.fields(m, offsets, columns);
            int flags = fields.length > 0 && fields[0] != null ? ByteBuffer.wrap(fields[0]).getInt() : 0;
            List<ProjectModel.StreamDef> streams = new ArrayList<ProjectModel.StreamDef>();
            String error = null;
            boolean sql = op == GatewayBlockOpcode.SUBSCRIBE_SQL;
            synchronized (m_model)
            {
                if (sql)
                {
                    String text = fields.length > 2 && fields[2] != null
                        ? new String(fields[2], 0, fields[2].length - 1, StandardCharsets.UTF_8) : "";
                    Matcher q = SQL.matcher(text);
                    ProjectModel.StreamDef s = q.matches() ? m_model.getStream(q.group(1)) : null;
                    if (!q.matches())
                        error = "only SELECT * FROM <stream> is supported: " + text;
                    else if (s == null)
                        error = "no stream " + q.group(1) + " in the project";
                    else
                        streams.add(s);
                }
                else
                {
                    for (int i = 2; i < fields.length && error == null; i++)
                    {
                        int id = fields[i] == null ? -1 : ByteBuffer.wrap(fields[i]).getInt();
                        ProjectModel.StreamDef s = m_model.getStream(id);
                        if (s == null)
                            error = "stream with id " + id + " is not in the project";
                        else
                            streams.add(s);
                    }
                    if (error == null && streams.isEmpty())
                        error = "no streams to subscribe to";
                }
                if (error != null)
                {
                    LOGGER.info("subscription refused: " + error);
                    send(failure(error));
                    return;
                }
                Subscription sub = new Subscription(m_handles.getAndIncrement(), this, flags);
                send(command(GatewayBlockOpcode.EXP_SUBSCRIBE_SUCCESS, sub.m_handle));
                if (sql)
                    send(schema(streams.get(0), sub.m_handle));
                for (ProjectModel.StreamDef s : streams)
                {
                    sub.m_streams.add(s);
                    sendBase(sub, s);
                }
                m_subscriptions.add(sub);
                LOGGER.info("subscription " + sub.m_handle + " by " + m_user + " to " + streams.size() + " stream(s)");
            }
        }
    }
}
