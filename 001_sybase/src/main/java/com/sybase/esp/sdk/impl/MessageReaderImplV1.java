package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.MessageReader;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.RowReader;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.Subscriber;
import com.sybase.esp.sdk.internal.Trace;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Reads one gateway message. A transaction or envelope block holds several rows reached through an
 * offset table; any other message is read as a single row. Iteration starts with m_currentRow at
 * -1.
 */
class MessageReaderImplV1 implements MessageReader {

    final Schema      m_schema;
    final Subscriber  m_subscriber;
    final Stream      m_stream;            // Associated stream

    ByteBuffer        m_buffer;            // transaction or envelope data block

    final boolean     m_isBlock;

    boolean           m_trace              = false;

    short             m_code;              // envelope or transaction opcode
    short             m_flags;

    int               m_numrows;           // number of rows in block
    int               m_currentRow;
    int               m_startingPosition;

    int               m_dataOffset;        // offset to data part

    /**
     * Row start offsets, counted from the start of m_buffer. A plain message has the single offset
     * 0.
     */
    int[]             m_blockOffsets       = null;

    //---------------------------------------------------------------------
    // MessageReader implementation
    //---------------------------------------------------------------------

    @Override
    public boolean isBlock() {
        return m_isBlock;
    }

    @Override
    public int getNumberOfOptions() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNextRow() {
        if (m_currentRow + 1 < m_numrows)
            return true;

        return false;
    }

    @Override
    public RowReader nextRowReader() {

        // move to next row
        m_currentRow++;

        // move to row offset

        m_buffer.clear(); // point to beginning of buffer
        // Call only after hasNextRow() returned true, or this index runs past the table. clear()
        // comes first so the absolute offset is reachable after an earlier row narrowed the limit.
        m_buffer.position(m_blockOffsets[m_currentRow]);

        // read length
        int rowLength = m_buffer.getInt(m_blockOffsets[m_currentRow]);

        // set the end of the row data
        m_buffer.limit(m_buffer.position() + rowLength);

        if (m_trace) {
            Trace.trace("MessageReaderImplV1", "new row");
            Trace.binary_dump(m_buffer);
        }

        // slice() always comes back big-endian, so the message's byte order is passed on to the
        // row reader. The slice shares content with m_buffer and runs from the row's length field
        // to the row's end.
        return new RowReaderImplV1(this, m_schema, m_buffer.slice(),
                                   m_buffer.order());
    }

    @Override
    public ByteBuffer getOption(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Stream getStream() {
        return m_stream;
    }

    @Override
    public Subscriber getSubscriber() {
        return m_subscriber;
    }

    public MessageWriter getWriter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuffer getRawBuffer() {
        throw new UnsupportedOperationException();
    }

    public void setTracing(boolean trace) {
        m_trace = trace;
    }

    @Override
    public RowReader nextRowReader(boolean readind) {
        return null;
    }

    //---------------------------------------------------------------------
    // MessageReaderImplV1 implementation
    //---------------------------------------------------------------------

    /**
     * Constructor
     */
    MessageReaderImplV1(Subscriber subscriber, Stream stream, Schema schema,
                        ByteBuffer buffer) {
        // save subscriber reference
        m_subscriber = subscriber;

        // save stream
        m_stream = stream;

        // save schema
        m_schema = schema;

        // configure buffer
        m_buffer = buffer;

        // no need to bother with message length here

        m_buffer.getInt();

        // read opcode and flags
        short codeAndFlags = m_buffer.getShort();

        // The low byte is the opcode and the high byte the flags, so 0x0305 gives code 5 and flags
        // 3. The masks drop sign extension, so 0x8102 gives flags 0x81 rather than a negative
        // value.
        m_code = (short) (codeAndFlags & 0xff);
        m_flags = (short) ((codeAndFlags >> 8) & 0xff);
        // check opcode
        if (m_code == GatewayBlockOpcode.TRANSACTION_BLOCK.code()
                || m_code == GatewayBlockOpcode.ENVELOPE_BLOCK.code()) {
            // read number of rows
            m_numrows = readRowCount();

            // read row offsets
            m_blockOffsets = new int[m_numrows];
            // Reads from the current position in the buffer's byte order, without moving
            // m_buffer's own position.
            m_buffer.asIntBuffer().get(m_blockOffsets);

            // update flag indicating we have a transaction
            m_isBlock = true;
        } else {
            // assume row data in a message
            m_numrows = 1;
            // The row starts at offset 0, so the message's leading length word is the row length.
            m_blockOffsets = new int[m_numrows];
            m_blockOffsets[0] = 0;

            // update flag
            m_isBlock = false;
        }

        // start before the first row for iteration
        m_currentRow = -1;

    }

    /**
     * Rejects a negative count, or one whose offset table cannot fit in the remaining bytes,
     * before the array is allocated. With 40 bytes left, at most 10 rows pass.
     */
    private int readRowCount() {
        int numrows = m_buffer.getInt();
        if (numrows < 0 || numrows > m_buffer.remaining() / 4)
            throw new BufferUnderflowException();
        return numrows;
    }

    private void setBuffer(ByteBuffer buffer) {

        // set buffer
        m_buffer = buffer;

        // no need to bother with message length here

        // read opcode and flags
        short codeAndFlags = m_buffer.getShort(4);

        // The opcode is taken with an absolute read at byte 4, so the buffer position does not
        // move.
        m_code = (short) (codeAndFlags & 0xff);
        m_flags = (short) ((codeAndFlags >> 8) & 0xff);

        // Unlike the constructor, only transaction blocks are split here. An envelope block is
        // read as one row.
        if (m_code == GatewayBlockOpcode.TRANSACTION_BLOCK.code()) {
            // read number of rows
            m_numrows = readRowCount();
            // read row offsets
            m_blockOffsets = new int[m_numrows];
            m_buffer.asIntBuffer().get(m_blockOffsets);
        } else {
            // assume row data in a message
            m_numrows = 1;
            m_blockOffsets = new int[m_numrows];
            m_blockOffsets[0] = 0;
        }

    }

}
