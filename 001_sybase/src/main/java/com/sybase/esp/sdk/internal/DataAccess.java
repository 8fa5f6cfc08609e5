package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.exception.ProjectErrorException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;

/**
 * Java specific implementation of data transport using plain sockets. The
 * secure transports (DataAccessSsl, DataAccessSslChannel) extend it.
 * <p>
 * Every message of the V2/V3 gateway protocol starts with its total length
 * as an int (the length field included).
 */
public class DataAccess {

    SocketChannel m_channel = null;

    String m_host;

    int m_port;

    ByteOrder m_order;

    /**
     * Server plain socket version is 1 (no leading -1, project byte order).
     */
    boolean m_version1;

    /**
     * Each publish is answered by the server (1 code byte + 8 info bytes).
     */
    boolean m_syncWithServer;

    ByteBuffer buffer_1 = ByteBuffer.allocate(1);

    ByteBuffer buffer_4 = ByteBuffer.allocate(4);

    ByteBuffer buffer_8 = ByteBuffer.allocate(8);

    DataAccess() {
    }

    /**
     * Constructs an instance of DataAccess.
     * @param host target host
     * @param port target port
     * @param order byte order
     * @param clientVersion1 server plain socket version is 1
     */
    DataAccess(String host, int port, ByteOrder order, boolean clientVersion1) {
        m_host = host;
        m_port = port;
        m_order = order;
        m_version1 = clientVersion1;
        m_syncWithServer = false;
    }

    /**
     * Creates the transport to a project gateway.
     * @param host gateway host
     * @param port gateway port
     * @param order byte order of the project
     * @param version1 server plain socket version is 1
     * @param ssl use TLS
     * @return plain transport, or with ssl the stream based DataAccessSsl (the
     *         channel based DataAccessSslChannel for a version 1 server)
     * @throws IOException if the TLS context cannot be set up
     */
    public static DataAccess createDataAccess(String host, int port, ByteOrder order, boolean version1, boolean ssl)
            throws IOException {
        if (!ssl) {
            return new DataAccess(host, port, order, version1);
        }
        try {
            if (version1) {
                return new DataAccessSslChannel(host, port, order, version1);
            }
            return new DataAccessSsl(host, port, order, version1);
        }
        catch (GeneralSecurityException e) {
            throw new IOException("Cannot set up SSL: " + e.getMessage(), e);
        }
    }

    /**
     * Copies a message start read by readEspMessage into a buffer of the size
     * the message needs; readEspMessage(buf, size) then reads the rest.
     * @param buf buffer holding the start of the message (position 0)
     * @param size total size of the message
     * @return the new buffer, positioned after the copied bytes
     */
    public static ByteBuffer expandBuffer(ByteBuffer buf, int size) {
        ByteBuffer nb = ByteBuffer.allocate(size);
        nb.order(buf.order());
        nb.put(buf);
        return nb;
    }

    public void open(boolean blocking) throws IOException {
        m_channel = SocketChannel.open();
        m_channel.socket().setTcpNoDelay(true);
        m_channel.socket().setSoLinger(false, 0);
        m_channel.connect(new InetSocketAddress(m_host, m_port));
        m_channel.configureBlocking(blocking);

        if (!m_version1) {
            // V2 connection handling
            buffer_1.order(ByteOrder.BIG_ENDIAN);
            buffer_4.order(ByteOrder.BIG_ENDIAN);
            buffer_8.order(ByteOrder.BIG_ENDIAN);
            buffer_4.clear();
            buffer_4.putInt(-1);
            buffer_4.flip();
            write(buffer_4);
        }
        else {
            // V1 connection handling
            buffer_1.order(m_order);
            buffer_4.order(m_order);
            buffer_8.order(m_order);
        }
    }

    public SocketChannel getChannel() {
        return m_channel;
    }

    public int getReceiveBufferSize() throws SocketException {
        return m_channel.socket().getReceiveBufferSize();
    }

    public int getSendBufferSize() throws SocketException {
        return m_channel.socket().getSendBufferSize();
    }

    /**
     * @return MTU of the interface the socket is bound to, -1 if unknown
     */
    public int getInterfaceMtu() throws SocketException {
        NetworkInterface ni = NetworkInterface.getByInetAddress(m_channel.socket().getLocalAddress());
        return ni == null ? -1 : ni.getMTU();
    }

    public void sendCommand(ByteBuffer buf) throws IOException {
        write(buf);
        handleResponse();
    }

    public void publishData(ByteBuffer buf) throws IOException {
        write(buf);
        if (m_syncWithServer) {
            handleResponse();
        }
    }

    public int readByte() throws IOException {
        buffer_1.clear();
        fill(buffer_1);
        return 0xFF & buffer_1.get(0);
    }

    public short readShort() throws IOException {
        buffer_4.clear();
        buffer_4.limit(2);
        fill(buffer_4);
        return buffer_4.getShort(0);
    }

    public int readInt() throws IOException {
        buffer_4.clear();
        fill(buffer_4);
        return buffer_4.getInt(0);
    }

    public long readLong() throws IOException {
        buffer_8.clear();
        fill(buffer_8);
        return buffer_8.getLong(0);
    }

    /**
     * Reads the server's answer to a publish or command: 1 code byte (0 = ok)
     * and 8 info bytes.
     */
    public void handleResponse() throws IOException {
        int code = readByte();
        long info = readLong();
        if (code != 0) {
            throw new ProjectErrorException(code, info);
        }
    }

    public void write(ByteBuffer buf) throws IOException {
        while (buf.hasRemaining()) {
            m_channel.write(buf);
        }
    }

    public void writeStream(ByteBuffer buf) throws IOException {
        m_channel.socket().getOutputStream().write(buf.array());
    }

    public void write(ByteBuffer[] buf) throws IOException {
        for (ByteBuffer bb : buf) {
            write(bb);
        }
    }

    /**
     * Reads until the buffer is full, then flips it.
     */
    public void read(ByteBuffer buf) throws IOException {
        fill(buf);
        buf.flip();
    }

    /**
     * Reads one message into buf (flipped).
     * @return 0, or the message length if it does not fit; buf then holds only
     *         the length (see expandBuffer)
     */
    public int readEspMessage(ByteBuffer buf) throws IOException {
        buf.clear();
        buf.limit(4);
        fill(buf);
        int length = buf.getInt(0);
        if (length > buf.capacity()) {
            buf.flip();
            return length;
        }
        buf.limit(length);
        fill(buf);
        buf.flip();
        return 0;
    }

    /**
     * Reads the rest of a message into a buffer made by expandBuffer.
     * @param needed total length of the message
     */
    public int readEspMessage(ByteBuffer buf, int needed) throws IOException {
        buf.limit(needed);
        fill(buf);
        buf.flip();
        return 0;
    }

    /**
     * Reads one message into buf (flipped). A message longer than buf is read
     * whole, and buf gets its first bytes (the header).
     * @return the buffer size the message needs (at least buf's capacity)
     */
    public int readWhole(ByteBuffer buf) throws IOException {
        buf.clear();
        buf.limit(4);
        fill(buf);
        int length = buf.getInt(0);
        int cap = buf.capacity();
        if (length > cap) {
            ByteBuffer whole = expandBuffer(buf.flip(), length);
            fill(whole);
            whole.position(4);
            whole.limit(cap);
            buf.limit(cap);
            buf.put(whole);
            buf.flip();
            return length;
        }
        buf.limit(length);
        fill(buf);
        buf.flip();
        return cap;
    }

    public void close() throws IOException {
        if (m_channel != null) {
            m_channel.close();
        }
    }

    /**
     * Reads until buf has no room left.
     */
    void fill(ByteBuffer buf) throws IOException {
        while (buf.hasRemaining()) {
            if (m_channel.read(buf) == -1) {
                throw new IOException("Connection closed by peer");
            }
        }
    }
}
