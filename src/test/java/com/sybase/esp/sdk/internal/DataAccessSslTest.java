package com.sybase.esp.sdk.internal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The SSL stream transport's message reads, on bytes as a gateway sends them (no network). */
public class DataAccessSslTest
{
  /** One gateway message: its total length (header included), then an int body per value. */
  private static byte[] message(int... values)
  {
    // The length field counts itself: message(1, 2) is 4 + 2 * 4 = 12 bytes, with 12 as its first
    // int.
    ByteBuffer b = ByteBuffer.allocate(4 + 4 * values.length).putInt(4 + 4 * values.length);
    for (int v : values)
      b.putInt(v);
    return b.array();
  }

  @Test
  public void readEspMessageReadsEachMessageWhole() throws Exception
  {
    ByteBuffer in = ByteBuffer.allocate(100);
    // Three messages back to back, of 12, 36 and 8 bytes; the middle one is larger than the
    // 24-byte buffers below.
    in.put(message(1, 2)).put(message(3, 4, 5, 6, 7, 8, 9, 10)).put(message(11));
    DataAccessSsl access = new DataAccessSsl("localhost", 1, ByteOrder.BIG_ENDIAN, false);
    // Reads come from these bytes instead of the connection.
    access.m_input = new DataInputStream(new ByteArrayInputStream(in.array(), 0, in.position()));

    ByteBuffer buf = ByteBuffer.allocate(24);
    // 0 means the whole message fit: the limit is its 12 bytes and the second value is at offset
    // 8, after the length and the first value.
    assertEquals(0, access.readEspMessage(buf));
    assertEquals(12, buf.limit());
    assertEquals(2, buf.getInt(8));

    // a message longer than the buffer: its length comes back, and the rest is read into a bigger one
    buf = ByteBuffer.allocate(24);
    int needed = access.readEspMessage(buf);
    // 36 = 4 + 8 * 4, more than the 24 bytes on hand, so the length needed comes back.
    assertEquals(36, needed);
    buf = DataAccess.expandBuffer(buf, needed);
    // Passing the length continues the same message into the grown buffer instead of reading a new
    // header.
    access.readEspMessage(buf, needed);
    assertEquals(36, buf.limit());
    // Offset 32 holds the eighth value, 10, so nothing was lost between the two reads.
    assertEquals(10, buf.getInt(32));

    buf = ByteBuffer.allocate(24);
    assertEquals(0, access.readEspMessage(buf));
    // The next message starts right after the long one: its only value, 11, is at offset 4.
    assertEquals(11, buf.getInt(4));
  }
}
