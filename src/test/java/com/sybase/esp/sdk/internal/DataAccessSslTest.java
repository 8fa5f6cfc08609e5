package com.sybase.esp.sdk.internal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

/** The transports' opening and message reads, on bytes as a gateway sends them (a local socket at most). */
public class DataAccessSslTest
{
  /** One gateway message: its total length (header included), then an int body per value. */
  private static byte[] message(int... values)
  {
    ByteBuffer b = ByteBuffer.allocate(4 + 4 * values.length).putInt(4 + 4 * values.length);
    for (int v : values)
      b.putInt(v);
    return b.array();
  }

  @Test
  public void readEspMessageReadsEachMessageWhole() throws Exception
  {
    ByteBuffer in = ByteBuffer.allocate(100);
    in.put(message(1, 2)).put(message(3, 4, 5, 6, 7, 8, 9, 10)).put(message(11));
    DataAccessSsl access = new DataAccessSsl("localhost", 1, ByteOrder.BIG_ENDIAN, false);
    access.m_input = new DataInputStream(new ByteArrayInputStream(in.array(), 0, in.position()));

    ByteBuffer buf = ByteBuffer.allocate(24);
    assertEquals(0, access.readEspMessage(buf));
    assertEquals(12, buf.limit());
    assertEquals(2, buf.getInt(8));

    // a message longer than the buffer: its length comes back, and the rest is read into a bigger one
    buf = ByteBuffer.allocate(24);
    int needed = access.readEspMessage(buf);
    assertEquals(36, needed);
    buf = DataAccess.expandBuffer(buf, needed);
    access.readEspMessage(buf, needed);
    assertEquals(36, buf.limit());
    assertEquals(10, buf.getInt(32));

    buf = ByteBuffer.allocate(24);
    assertEquals(0, access.readEspMessage(buf));
    assertEquals(11, buf.getInt(4));
  }

  /** A message longer than the caller's buffer: the buffer gets its start, and the next message is read whole. */
  @Test
  public void readWholeGivesTheStartOfALongMessageAndKeepsTheNextOne() throws Exception
  {
    ByteBuffer in = ByteBuffer.allocate(100);
    in.put(message(3, 4, 5, 6, 7, 8, 9, 10)).put(message(11));
    DataAccessSsl access = new DataAccessSsl("localhost", 1, ByteOrder.BIG_ENDIAN, false);
    access.m_input = new DataInputStream(new ByteArrayInputStream(in.array(), 0, in.position()));
    ByteBuffer buf = ByteBuffer.allocate(12);
    access.readWhole(buf);
    assertEquals(3, buf.getInt(4));
    access.readWhole(buf);
    assertEquals(11, buf.getInt(4));

    try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0)))
    {
      DataAccessSslChannel channel = new DataAccessSslChannel("127.0.0.1", 1, ByteOrder.BIG_ENDIAN, true);
      channel.m_channel = SocketChannel.open(server.getLocalAddress());
      try (SocketChannel gateway = server.accept())
      {
        gateway.write(ByteBuffer.wrap(in.array(), 0, in.position()));
      }
      buf = ByteBuffer.allocate(12);
      channel.readWhole(buf);
      assertEquals(3, buf.getInt(4));
      channel.readWhole(buf);
      assertEquals(11, buf.getInt(4));
      channel.m_channel.close();
    }
  }

  /** A version 2 connection opened in non-blocking mode sends its marker once connected. */
  @Test
  public void nonBlockingOpenSendsTheVersion2Marker() throws Exception
  {
    try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0)))
    {
      InetSocketAddress address = (InetSocketAddress) server.getLocalAddress();
      DataAccess access = DataAccess.createDataAccess("127.0.0.1", address.getPort(), ByteOrder.BIG_ENDIAN, false, false);
      access.open(false);
      ByteBuffer marker = ByteBuffer.allocate(4);
      try (SocketChannel gateway = server.accept())
      {
        while (marker.hasRemaining())
          gateway.read(marker);
      }
      assertEquals(-1, marker.getInt(0));
      access.close();
    }
  }
}
