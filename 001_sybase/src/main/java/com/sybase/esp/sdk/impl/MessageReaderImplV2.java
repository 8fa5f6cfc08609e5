/*
 * Holds rows that arrive as separate byte buffers, one row per buffer, and hands them out in order
 * as row readers. Buffers are appended with addBuffer, and iteration then walks the list from
 * index zero. m_currentRow starts at -1, so the first nextRowReader call lands on the first
 * buffer. Each returned reader gets the stored buffer and the shared schema. The message counts as
 * a block only when more than one buffer was added.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.MessageReader;
import com.sybase.esp.sdk.data.RowReader;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.Subscriber;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;

public class MessageReaderImplV2 implements MessageReader {

    final Schema      m_schema;
    final Subscriber  m_subscriber;
    final Stream      m_stream;

    boolean           m_trace      = false;

    int               m_numrows;           // number of rows in block
    int               m_currentRow;

    /**
     * One entry per row, in arrival order; Vector gives synchronized add and get.
     */
    List<ByteBuffer>  m_buffers    = new Vector<ByteBuffer>();

    static private final ByteBuffer[] EMPTY_BUFFER_ARRAY = new ByteBuffer[0];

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
        // A single buffer is one plain row and two or more make a block, so an empty reader is not
        // a block either.
        return (m_buffers.size() > 1);
    }

    @Override
    public boolean hasNextRow() {
        // With three buffers and m_currentRow at 2 this gives 3 < 3, false, so the last row has
        // already been handed out.
        return (m_currentRow + 1) < m_buffers.size();
    }

    @Override
    public RowReader nextRowReader() {

        // Advances before reading; calling this without a true hasNextRow makes the get below
        // throw an index-out-of-range exception.
        ++m_currentRow;

        RowReaderImplV2 rdr = new RowReaderImplV2(this);

        rdr.setDataBuffer(m_buffers.get(m_currentRow));
        rdr.setSchema(m_schema);

        return rdr;
    }

    @Override
    public ByteBuffer getRawBuffer() {
        throw new UnsupportedOperationException();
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

    @Override
    public RowReader nextRowReader(boolean readind) {
        return null;
    }

    //---------------------------------------------------------------------
    // MessageReaderImplV2 implementation
    //---------------------------------------------------------------------

    /**
     * Constructor
     */
    MessageReaderImplV2(Subscriber subscriber, Stream stream, Schema schema) {

        m_subscriber = subscriber;

        // save stream

        m_stream = stream;

        // save schema

        m_schema = schema;

        // set position to -1 for iteration

        m_currentRow = -1;
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        m_buffers.clear();
        m_buffers = null;
    }

    /**
     * Rows added after iteration began are still reached, since hasNextRow reads the current list
     * size.
     */
    void addBuffer(ByteBuffer buffer) {

        m_buffers.add(buffer);
    }

}
