package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.FixedDecimal;
import com.sybase.esp.sdk.data.Money;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.TimeOfDay;
import com.sybase.esp.sdk.internal.MultiQueueQueue;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes one row at a time into a buffer with a fixed header: size at 0, op code at 4, handle at
 * 8, flags at 12, column/option count at 16, and an offset table from 20.
 */
public class RelativeRowWriterImplV2 implements RelativeRowWriter {

    /** internal buffer */
    ByteBuffer m_buffer = null;
    /** offset view of the buffer */
    IntBuffer m_offsetView = null;
    /** back link to the {@link MessageWriterImplV2} */
    MessageWriterImplV2 m_writer = null;

    // state related members
    /** number of data columns */
    int m_columnCount;
    /** number of options (after the data portion) */
    int m_optionCount;
    /** data start offset relative to the start of the row */
    int m_dataOffset;
    /** column the write is currently processing */
    int m_currentCol;
    /** row's flags */
    int m_flags;
    /** row's handle */
    int m_handle;

    /** start size of a buffer for new rows */
    int m_initialSize = DEFAULT_INITIAL_BUFFER_SIZE;
    /**
     * Kept for parity with the V1 writer. This class never reads it.
     */
    boolean m_blockActive;

    /** queue for the row buffers */
    MultiQueueQueue.MultiQueue<ByteBuffer> m_rowQueue;

    // constants
    private static final int DEFAULT_INITIAL_BUFFER_SIZE = 4096;
    /**
     * Header field byte positions. OFFSETS_OFFSET (20) is where the per-column offset table
     * begins.
     */
    private static final int OPCODE_OFFSET = 4;
    private static final int HANDLE_OFFSET = 8;
    private static final int FLAG_OFFSET = 12;
    private static final int NUMCOLS_OFFSET = 16;
    private static final int OFFSETS_OFFSET = 20;

    @Override
    public void startRow() {
        m_buffer = ByteBuffer.allocate(m_initialSize);
        // This overload always uses big-endian order, matching the BIGENDIAN flag the constructor
        // sets.
        m_buffer.order(ByteOrder.BIG_ENDIAN);
        m_flags |= StreamFlags.BIGENDIAN.m_flag;
        m_buffer.position(OFFSETS_OFFSET);
        // The view is created at byte 20, so its first slot is the offset for column 0.
        m_offsetView = m_buffer.asIntBuffer();
        // One slot per column, one per option, and one final slot for the end of data. With 3
        // columns and 2 options: 20 + 4*6 = 44.
        m_dataOffset = OFFSETS_OFFSET + ((Integer.SIZE / 8) * (m_columnCount + m_optionCount + 1));
        m_buffer.position(m_dataOffset);
        m_currentCol = 0;
    }

    /**
     * Start a new row with the given byte order.
     *
     * @param order
     *            byte order of all data elements in the row
     */
    public void startRow(ByteOrder order) {
        // The BIGENDIAN flag is set or cleared to match the given order.
        if (order == ByteOrder.BIG_ENDIAN) {
            m_flags |= StreamFlags.BIGENDIAN.m_flag;
        } else {
            m_flags &= ~StreamFlags.BIGENDIAN.m_flag;
        }
        m_buffer = ByteBuffer.allocate(m_initialSize);
        m_buffer.order(order);
        m_buffer.position(OFFSETS_OFFSET);
        m_offsetView = m_buffer.asIntBuffer();
        // make room for size, op code, handle, flag, number of cols etc
        m_dataOffset = OFFSETS_OFFSET + ((Integer.SIZE / 8) * (m_columnCount + m_optionCount + 1));
        m_buffer.position(m_dataOffset);
        m_currentCol = 0;
    }

    @Override
    public void endRow() {
        // save the row size (current buffer position) at the start
        m_buffer.putInt(0, m_buffer.position());
        // set handle, flag and count
        m_buffer.putInt(HANDLE_OFFSET, m_handle);
        m_buffer.putInt(FLAG_OFFSET, m_flags);
        // Options go in the top 8 bits and columns in the low 24 bits. With 2 options and 3
        // columns the value is 0x02000003.
        int numColOpts = (m_optionCount << 24) | (m_columnCount & 0x00ffffff);
        m_buffer.putInt(NUMCOLS_OFFSET, numColOpts);
        // the final offset marks the end of the data
        m_offsetView.put(m_buffer.position());
        // prepare for read
        m_buffer.flip();

        // publish
        if (null != m_rowQueue) {
            try {
                // The row is queued only when a queue was given. An interrupt is printed and the
                // row is dropped.
                m_rowQueue.put(m_buffer, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setOperation(Stream.Operation op) {
        if (null == m_buffer) {
            throw new IllegalStateException("No row started");
        }
        // Written as a full int here, unlike the short used by the V1 layout.
        m_buffer.putInt(OPCODE_OFFSET, op.code());
    }

    /**
     * Set the gateway block opcode for the row.
     *
     * @param op
     *            the opcode
     */
    public void setOperation(GatewayBlockOpcode op) {
        if (null == m_buffer) {
            throw new IllegalStateException("No row started");
        }
        m_buffer.putInt(OPCODE_OFFSET, op.code());
    }

    @Override
    public void setShineThrough() {
        if (m_currentCol >= m_columnCount) {
            throw new BufferOverflowException();
        }
        // An offset of -1 marks a shine-through column, kept apart from null (0) and from real
        // data offsets.
        m_offsetView.put(-1);
        m_currentCol++;
    }

    @Override
    public void setNull() {
        if (m_currentCol >= m_columnCount) {
            throw new BufferOverflowException();
        }
        m_offsetView.put(0);
        m_currentCol++;
    }

    @Override
    public void setBoolean(boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setInteger(int value) {
        if (m_currentCol >= m_columnCount) {
            throw new BufferOverflowException();
        }
        // The start offset is taken before any resize, which keeps positions unchanged.
        m_offsetView.put(m_buffer.position());
        if ((m_buffer.position() + (Integer.SIZE / 8)) > m_buffer.capacity()) {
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
        if ((m_buffer.position() + (Long.SIZE / 8)) > m_buffer.capacity()) {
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
        if ((m_buffer.position() + (Double.SIZE / 8)) > m_buffer.capacity()) {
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
        // stored as UTF-8, as the reader decodes it, followed by a terminating zero
        byte[] utfBytes = value.getBytes(StandardCharsets.UTF_8);
        int length = utfBytes.length;
        // The count includes one byte for the terminating zero.
        if ((m_buffer.position() + length + 1) > m_buffer.capacity()) {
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
        if ((m_buffer.position() + (Long.SIZE / 8)) > m_buffer.capacity()) {
            resize(Long.SIZE / 8);
        }
        m_buffer.putLong(value.getTime());
        m_currentCol++;
    }

    @Override
    public void setInterval(long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBigDatetime(BigDatetime value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBinary(byte[] value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Return the internal row buffer
     *
     * @return the current row buffer
     */
    public ByteBuffer getBuffer() {
        // Returns null before the first startRow and between rows. After endRow it returns the
        // flipped buffer, which is also on the queue.
        return m_buffer;
    }

    @Override
    public int getCurrentColumn() {
        return m_currentCol;
    }

    /**
     * Copies header, table and data up to the old limit into a new buffer of the chosen size,
     * keeping position, byte order and the offset table position. Later rows start at this size.
     */
    void resize(int requestedSize) {
        // the old capacity plus twice the requested size if it is large, otherwise plus 1024 bytes
        m_initialSize = m_buffer.capacity() + ((requestedSize > 512) ? (requestedSize * 2)
                : 1024);
        ByteBuffer newBuffer = ByteBuffer.allocate(m_initialSize);
        newBuffer.order(m_buffer.order());
        int restore = m_buffer.position();
        int limit = m_buffer.limit();
        int offsetPos = m_offsetView.position();
        m_buffer.position(0);
        newBuffer.put(m_buffer);
        m_buffer = newBuffer;
        m_buffer.position(OFFSETS_OFFSET);
        m_offsetView = m_buffer.asIntBuffer();
        m_offsetView.position(offsetPos);
        m_buffer.position(restore);
        m_buffer.limit(m_buffer.capacity());
    }

    public RelativeRowWriterImplV2(MessageWriterImplV2 writer, int columnCount, int optionCount, int handle,
            MultiQueueQueue.MultiQueue<ByteBuffer> queue) {
        m_writer = writer;
        m_columnCount = columnCount;
        m_optionCount = optionCount;
        m_handle = handle;
        m_blockActive = false;
        m_rowQueue = queue;
        // All rows are marked big-endian by default. Only startRow(ByteOrder) can write a
        // different order.
        m_flags = StreamFlags.BIGENDIAN.m_flag;
    }

}
