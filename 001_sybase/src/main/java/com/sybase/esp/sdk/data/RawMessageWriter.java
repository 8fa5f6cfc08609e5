package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.impl.DataBufferHelperV2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class RawMessageWriter implements Publishable {

  /**
   * Starts the sync transaction, internally.
   */
  public abstract void startTransaction();

  /**
   * Starts the envelop transaction, internally.
   */
  public abstract void startEnvelope();

  /**
   * Terminate the row write.
   */
  public abstract void endBlock();

  /**
   * Set a particular NioBuffer as the internal buffer for this writer. This is
   * usually used in the callback mode.
   * 
   * @param buf
   */
  public abstract void setBuffer(ByteBuffer buf);

  /**
   * Validates whether a buffer is a valid header buffer.
   * 
   * @param buf
   * @return true if this buffer is a valid header buffer.
   */
  public static final boolean validateBuffer(ByteBuffer buf) {
    // buffers are big endian only
    if (buf.order() != ByteOrder.BIG_ENDIAN) {
      return false;
    }
    // The first big-endian int must equal the buffer's limit, meaning the buffer records its own
    // total length. The absolute read leaves the position unchanged.
    if (buf.getInt(0) != buf.limit()) {
      return false;
    }
    if (DataBufferHelperV2.getHandle(buf) < 0) {
      return false;
    }
    return true;
  }

  /**
   * It is important that there be a stream handle in the buffer in order for
   * consumers of the buffer to route the buffer to the correct stream instance.
   * 
   * @param buf
   * @param s
   */
  public static final void setStream(ByteBuffer buf, final Stream s) {
    // The caller's byte order is saved and restored, so the handle is always written big-endian,
    // as validateBuffer expects.
    ByteOrder o = buf.order();
    buf.order(ByteOrder.BIG_ENDIAN);
    DataBufferHelperV2.setHandle(buf, s.getStreamId());
    buf.order(o);
  }

}
