/*
 * Builds rows one at a time in a heap ByteBuffer laid out as an int row size, a short op code, an
 * int offset table with one slot per schema column, then the column data. startRow allocates the
 * buffer and reserves the table. Each supported setter stores the current data position in the
 * next table slot and appends the value, growing the buffer through resize when needed. endRow
 * writes the size, flips the buffer and appends it to the shared row list under m_rowBufferLock;
 * write later drains that list to a channel, and switchRowBuffers swaps it out.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.FixedDecimal;
import com.sybase.esp.sdk.data.Money;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.TimeOfDay;
import com.sybase.esp.sdk.internal.Trace;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implement write-to-buffer routines for {@link RelativeRowWriter}
 */
public class RelativeRowWriterImplV1 implements RelativeRowWriter {

    final Schema m_schema;
    final Schema.DataType[] m_types;
    final ByteOrder m_order;
    final MessageWriterImplV1 m_messageWriter;
    ByteBuffer m_buffer;
    IntBuffer m_offsetView;
    /**
     * Guards the adds in endRow and the swap in switchRowBuffers on m_rowBuffers.
     */
    final Lock m_rowBufferLock = new ReentrantLock();
    List<ByteBuffer> m_rowBuffers;

    int m_columnCount = 0;
    /**
     * Byte where column data begins: 6 header bytes plus 4 per column, so 3 columns put data at
     * byte 18.
     */
    int m_dataOffset = 0;
    int m_currentCol = 0;
    /**
     * When true, endRow neither asks the publisher for a permit nor pings it.
     */
    boolean m_blockActive = false;

    /**
     * Capacity for the next startRow; resize raises it, so later rows start at the grown size.
     */
    private int m_initialSize;
    private static final int DEFAULT_INITIAL_BUFFER_SIZE = 1024;

    @Override
    public void setShineThrough() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNull() {
        // Calls past the last column are rejected before any slot or byte is written.
        if (m_currentCol >= m_columnCount) {
            throw new BufferOverflowException();
        }
        // A null column is marked by offset 0, which no real value can have because data starts
        // after the header; no data bytes follow.
        m_offsetView.put(0);
        m_currentCol++;
    }

    @Override
    public void setBoolean(boolean value) {
        if (m_currentCol >= m_columnCount) {
            throw new BufferOverflowException();
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public void setInteger(int value) {
        if (m_currentCol >= m_columnCount) {
            throw new BufferOverflowException();
        }
        // The offset is recorded before any resize, which keeps the byte position, so the stored
        // value stays correct.
        m_offsetView.put(m_buffer.position());
        // With capacity 1024, a position of 1020 fits exactly, while 1021 triggers a resize.
        if (m_buffer.position() + Integer.SIZE / 8 > m_buffer.capacity()) {
            resize(Integer.SIZE / 8);
        }
        m_buffer.putInt(value);
        m_currentCol++;
    }

    @Override
    public void setLong(long value) {
        if (m_currentCol >= m_columnCount) {
            throw new BufferOverflowException();
        }
        m_offsetView.put(m_buffer.position());
        if (m_buffer.position() + Long.SIZE / 8 > m_buffer.capacity()) {
            resize(Long.SIZE / 8);
        }
        m_buffer.putLong(value);
        m_currentCol++;
    }

    @Override
    public void setDouble(double value) {
        if (m_currentCol >= m_columnCount) {
            throw new BufferOverflowException();
        }
        m_offsetView.put(m_buffer.position());
        if (m_buffer.position() + Double.SIZE / 8 > m_buffer.capacity()) {
            resize(Double.SIZE / 8);
        }
        m_buffer.putDouble(value);
        m_currentCol++;
    }

    @Override
    public void setString(String value) {
        if (m_currentCol >= m_columnCount) {
            throw new BufferOverflowException();
        }
        m_offsetView.put(m_buffer.position());
        // stored as UTF-8, followed by a terminating zero
        byte[] utfBytes = value.getBytes(StandardCharsets.UTF_8);
        int length = utfBytes.length;
        if (m_buffer.position() + length + 1 > m_buffer.capacity()) {
            // Only length is requested although length plus 1 bytes are needed; resize grows by at
            // least 1024 bytes, or by twice the length above 512, so the terminating zero always
            // fits.
            resize(length);
        }
        m_buffer.put(utfBytes);
        m_buffer.put((byte) 0);
        m_currentCol++;
    }

    @Override
    public void setMoney(Money value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLegacyMoney(Money value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDate(Date value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTime(TimeOfDay value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFixedDecimal(FixedDecimal value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTimestamp(Date value) {
        if (m_currentCol >= m_columnCount) {
            throw new BufferOverflowException();
        }
        m_offsetView.put(m_buffer.position());
        if (m_buffer.position() + Long.SIZE / 8 > m_buffer.capacity()) {
            resize(Long.SIZE / 8);
        }
        // Stored as the long millisecond count from Date.getTime.
        m_buffer.putLong(value.getTime());
        m_currentCol++;
    }

    @Override
    public void setBigDatetime(BigDatetime value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setInterval(long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBinary(byte[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getCurrentColumn() {
        return m_currentCol;
    }

    @Override
    public void setOperation(Stream.Operation op) {
        if (null == m_buffer) {
            throw new IllegalStateException("No row started");
        }
        // The op code is a short at byte 4, right after the int row size, and replaces the UPSERT
        // default set in startRow.
        m_buffer.putShort(Integer.SIZE / 8, (short) op.code());
    }

    @Override
    public void startRow() {
        // A fresh buffer per row means buffers already queued in m_rowBuffers are never
        // overwritten.
        m_buffer = ByteBuffer.allocate(m_initialSize);
        m_buffer.order(m_order);
        // header: row size (int) followed by the op code (short)
        m_buffer.position((Short.SIZE / 8) + (Integer.SIZE / 8));
        // The int view is taken at byte 6, so slot i maps to byte 6 + 4i and uses the byte order
        // set just above.
        m_offsetView = m_buffer.asIntBuffer();
        m_dataOffset = (Short.SIZE / 8) + (Integer.SIZE / 8)
                + ((Integer.SIZE / 8) * m_schema.getColumnCount());
        m_buffer.position(m_dataOffset);
        m_buffer.putShort(Integer.SIZE / 8, (short) Stream.Operation.UPSERT.code());
        m_currentCol = 0;
    }

    @Override
    public void endRow() {
        // The size is the full byte count including the header; flip then sets the limit to it and
        // the position to 0 for write.
        m_buffer.putInt(0, m_buffer.position());
        m_buffer.flip();
        if (!m_blockActive) {
            try {
                // allowPublish runs before the lock is taken, so a wait here does not hold up
                // switchRowBuffers.
                m_messageWriter.m_publisher
                        .allowPublish(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        m_rowBufferLock.lock();
        m_rowBuffers.add(m_buffer);
        // Clearing the buffer makes setOperation fail until the next startRow.
        m_buffer = null;
        if (!m_blockActive) {
            m_messageWriter.m_publisher.ping();
        }
        m_rowBufferLock.unlock();
    }

    /**
     * m_rowBuffers is not set here; a list has to be installed, for example through
     * switchRowBuffers, before endRow is called.
     */
    RelativeRowWriterImplV1(MessageWriterImplV1 writer, Schema schema, ByteOrder order) {
        m_schema = schema;
        m_types = m_schema.getColumnTypes();
        m_messageWriter = writer;
        m_columnCount = m_schema.getColumnCount();
        m_order = order;
        m_initialSize = DEFAULT_INITIAL_BUFFER_SIZE;
    }

    /**
     * Hands the old list to the caller under the lock, so rows added by endRow afterwards go to
     * the replacement.
     */
    List<ByteBuffer> switchRowBuffers(List<ByteBuffer> replacement) {
        List<ByteBuffer> rv = m_rowBuffers;
        m_rowBufferLock.lock();
        m_rowBuffers = replacement;
        m_rowBufferLock.unlock();
        return rv;
    }

    /**
     * Copies bytes from 0 up to the old limit into a larger buffer, then restores the position and
     * sets the limit to the new capacity. The new size also becomes the start size for later rows.
     */
    void resize(int requestedSize) {
        // grows by twice the requested size if it is large, otherwise by the default
        m_initialSize = m_buffer.capacity() + ((requestedSize > (DEFAULT_INITIAL_BUFFER_SIZE / 2))?
                (requestedSize*2) : DEFAULT_INITIAL_BUFFER_SIZE);
        // With capacity 1024, a request of 8 gives 2048 bytes, while a request of 600 gives 1024 +
        // 1200 = 2224.
        ByteBuffer newBuffer = ByteBuffer.allocate(m_initialSize);
        newBuffer.order(m_order);
        int restore = m_buffer.position();
        int limit = m_buffer.limit();
        int offsetPos = m_offsetView.position();
        m_buffer.position(0);

        // The old buffer is still unflipped, so its limit is its capacity and the header, table
        // and data are all copied.
        newBuffer.put(m_buffer);
        m_buffer = newBuffer;
        // The offset view is rebuilt at byte 6 so its slot numbering matches the old view before
        // its position is restored.
        m_buffer.position((Short.SIZE / 8) + (Integer.SIZE / 8));
        m_offsetView = m_buffer.asIntBuffer();
        m_offsetView.position(offsetPos);
        m_buffer.position(restore);
        // After put the limit could still be short, so it is reset to capacity to let the pending
        // value be written.
        m_buffer.limit(m_buffer.capacity());
        Trace.trace(getClass().getName(), "Resizing to " + m_initialSize);
    }

    /**
     * Loops on each buffer until nothing remains, since one channel write may send only part of
     * it, then returns the row count and empties the list.
     */
    int write(WritableByteChannel channel) throws IOException {
        for (ByteBuffer buffer : m_rowBuffers) {
            channel.write(buffer);
            // make sure they are written in case of large buffer/limited socket buffer
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        }
        int rv = m_rowBuffers.size();
        m_rowBuffers.clear();
        return rv;
    }

}
