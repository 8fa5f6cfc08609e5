package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.MessageReader;
import com.sybase.esp.sdk.data.RowReader;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.Subscriber;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Walks rows packed back to back in one buffer. Each row starts with a 16-byte header whose first
 * int is the row's length, counted from the start of that header.
 */
public class MessageReaderImplV3 implements MessageReader {

    final Subscriber  m_subscriber;
    final Stream      m_stream;
    final Schema      m_schema;

    final int         m_legacyPrecision;

    boolean           m_isBlock;

    /**
     * Byte offset of the next row in m_buffer. Iteration ends once it reaches the limit.
     */
    int               m_currentPosition;

    ByteBuffer        m_headerBuffer;
    ByteBuffer        m_buffer;

    //---------------------------------------------------------------------
    // MessageReader implementation
    //---------------------------------------------------------------------

    @Override
    public Stream getStream() {
        return m_stream;
    }

    @Override
    public Subscriber getSubscriber() {
        return m_subscriber;
    }

    @Override
    public boolean isBlock() {
        return m_isBlock;
    }

    @Override
    public boolean hasNextRow() {
        return (m_currentPosition < m_buffer.limit());
    }

    @Override
    public RowReader nextRowReader() {

        m_buffer.position(m_currentPosition);

        // read header

        int currentLimit = m_buffer.limit();

        // position to read header

        m_buffer.limit(m_currentPosition + 16);

        // copy header to leader buffer

        m_headerBuffer.clear();

        // Narrowing the limit to 16 bytes makes put() copy exactly the header. It also moves
        // m_buffer past the header, so the row reader starts at the row body. If fewer than 16
        // bytes lie before capacity, the limit call throws.
        m_headerBuffer.put(m_buffer);

        m_headerBuffer.flip();

        // move back to the right limit

        m_buffer.limit(currentLimit);

        // advance by the row length stored at the start of the header
        m_currentPosition += m_headerBuffer.getInt(0);

        // Every reader returned here shares m_headerBuffer and m_buffer, so a RowReader is valid
        // only until the next call overwrites them. A row at 100 with length 48 moves the next row
        // to 148.
        return new RowReaderImplV3(this, m_headerBuffer, m_buffer, m_schema);
    }

    @Override
    public RowReader nextRowReader(boolean isgd) {
        // if not GD, just call nextRowReader()
        if (!isgd)
            return nextRowReader();

        // Same header handling as nextRowReader(); only the schema differs.
        m_buffer.position(m_currentPosition);

        // read header

        int currentLimit = m_buffer.limit();

        // position to read header

        m_buffer.limit(m_currentPosition + 16);

        // copy header to leader buffer

        m_headerBuffer.clear();

        m_headerBuffer.put(m_buffer);

        m_headerBuffer.flip();

        // move back to the right limit

        m_buffer.limit(currentLimit);

        // advance by the row length stored at the start of the header
        m_currentPosition += m_headerBuffer.getInt(0);

        // read the row with the schema of GD type
        return new RowReaderImplV3(this, m_headerBuffer, m_buffer,
                                   m_schema.toGDSchema());
    }

    @Override
    public ByteBuffer getRawBuffer() {
        // Returns the live buffer, whose position and limit nextRowReader() changes.
        return m_buffer;
    }

    @Override
    public int getNumberOfOptions() {
        return 0;
    }

    @Override
    public ByteBuffer getOption(int index) {
        return null;
    }

    public void setTracing(boolean tracing) {
    }

    //---------------------------------------------------------------------
    // MessageReaderImplV3 implementation
    //---------------------------------------------------------------------

    /**
     * Constructor
     */
    MessageReaderImplV3(Subscriber subscriber, Stream stream, Schema schema,
                        int legacyPrecision) {

        m_subscriber = subscriber;

        // save stream

        m_stream = stream;

        // save schema

        m_schema = schema;

        // allocate header buffer

        m_headerBuffer = ByteBuffer.allocate(16);

        // The length is read big-endian whatever m_buffer's order is, because put() copies bytes,
        // not values.
        m_headerBuffer.order(ByteOrder.BIG_ENDIAN);

        m_legacyPrecision = legacyPrecision;

    }

    void setBuffer(ByteBuffer buffer, int row_offset) {

        m_buffer = buffer;

        // set position

        m_currentPosition = row_offset;

        // An offset of 0 means a single message; any offset above 0 marks a block.
        if (row_offset > 0) {
            m_isBlock = true;
        } else {
            m_isBlock = false;
        }
    }
}
