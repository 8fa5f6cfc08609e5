/*
 * Serializes rows for one stream into gateway messages and writes them through a DataAccess,
 * either one row at a time or grouped into transaction blocks. A RelativeRowWriterImplV1 fills a
 * list of row buffers. This writer swaps that list out and prefixes each row with a 10-byte
 * header, or each block with a 20-byte gateway-plus-transaction header and an offset table, then
 * writes the pieces in order. The blocking mode fixed at construction picks the path. In EXPLICIT
 * mode, start and endBlock calls frame blocks that are queued under a lock and later drained by
 * writeBufferedData; in AUTOBLOCKING mode writeBufferedData cuts pending rows into blocks of at
 * most 1024; NONE rejects buffered writes.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.AbsoluteRowWriter;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.exception.InternalErrorException;
import com.sybase.esp.sdk.internal.DataAccess;
import com.sybase.esp.sdk.internal.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class MessageWriterImplV1 extends MessageWriter {

    final PublisherImplV1                    m_publisher;        // Associated publisher
    final Stream                             m_stream;           // Associated stream
    final Schema                             m_schema;           // Associated schema
    /**
     * Applied to every header and offset buffer built here and passed to the row writer, so all
     * parts of a message share one byte order.
     */
    final ByteOrder                          m_order;

    final PublisherOptions.BlockingMode      m_blockingMode;

    RelativeRowWriterImplV1                  m_rowWriter         = null;
    
    // keep handy reference to last row buffers from rowWriter
    List<ByteBuffer>                         m_rowBuffers        = null;

    /**
     * One header reused for every row sent by write(access); computeRowHeader refills it, so it
     * must be written out before the next row's header is computed.
     */
    ByteBuffer                               m_rowHeader         = null;
    /**
     * Block framed between a start call and endBlock; null when no block is open, which
     * writeBufferedData and write(access) both test.
     */
    DataBlock                                m_aDataBlock;

    /**
     * Created only in EXPLICIT mode; holds finished blocks until writeBufferedData swaps in an
     * empty list.
     */
    List<DataBlock>                          m_dataQueue         = null;

    Semaphore                                m_semaphore         = null;
    /**
     * Guards the queue swap and the m_aDataBlock check between endBlock and writeBufferedData.
     */
    Lock                                     m_dataQueueLock     = new ReentrantLock();

    int                                      m_bufferSize        = 0;

    boolean                                  m_trace             = false;

    /**
     * Byte positions inside the 20-byte block header: a 10-byte gateway header (length, opcode,
     * stream id) followed by the transaction block header (length, opcode, row count).
     */
    static final int                         TOTAL_LENGTH_OFFSET = 0;
    static final int                         GWY_OP_OFFSET       = 4;
    static final int                         STREAM_INDEX_OFFSET = 6;
    static final int                         BLOCK_LENGTH_OFFSET = 10;
    static final int                         BLOCK_OPCODE_OFFSET = 14;
    static final int                         NUMBLOCKS_OFFSET    = 16;

    static final int                         GWY_HEADER_SIZE     = 10;
    static final int                         TXBLOCK_HEADER_SIZE = 10;

    /**
     * Upper bound on rows per block in AUTOBLOCKING mode; larger batches are split into several
     * blocks.
     */
    static final int                         MAX_ROWS_PER_BLOCK  = 1024;

    class DataBlock {
        public ByteBuffer   mm_headerBuffer = null;
        public ByteBuffer   mm_offsetBuffer = null;
        List<ByteBuffer>    mm_rowBuffers   = null;
    }

    //---------------------------------------------------------------------
    // MessageWriter implementation
    //---------------------------------------------------------------------

    @Override
    public Publisher getPublisher() {
        return m_publisher;
    }

    @Override
    public List<ByteBuffer> getBuffers() throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void waitUntilEmpty() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Stream getStream() {
        return m_stream;
    }

    @Override
    public void startTransaction(int trxId) {
        if (m_blockingMode == PublisherOptions.BlockingMode.AUTOBLOCKING)
            return;

        // m_rowWriter is dereferenced here, so getRelativeRowWriter must have been called first;
        // AUTOBLOCKING ignores framing since writeBufferedData builds blocks itself.
        m_rowWriter.m_blockActive = true;

        m_aDataBlock = new DataBlock();

    }

    @Override
    public void startEnvelope(int trxId) {
        if (m_blockingMode == PublisherOptions.BlockingMode.AUTOBLOCKING)
            return;

        m_rowWriter.m_blockActive = true;

        m_aDataBlock = new DataBlock();
    }

    @Override
    public void endBlock() {

        if (m_blockingMode == PublisherOptions.BlockingMode.AUTOBLOCKING)
            return;

        // You should have already called startTransaction

        if (m_aDataBlock == null) {
            // Also reached in NONE or EXPLICIT mode when endBlock repeats without a new start,
            // since EXPLICIT nulls the block after queueing it.
            throw new IllegalStateException(
                "endBlock without corresponding start");
        }

        // switches buffers at the rowWriter level

        m_aDataBlock.mm_rowBuffers = m_rowWriter
            .switchRowBuffers(new ArrayList<ByteBuffer>());

        // now we have our rows allocated, compute the other headers

        m_rowBuffers = m_rowWriter.m_rowBuffers;

        // Offsets come from each row buffer's limit, so rows must be complete before this point.
        this.computeBlockHeaders(m_aDataBlock);

        // In NONE mode the framed block stays in m_aDataBlock for write(access) to send.
        if (m_blockingMode == PublisherOptions.BlockingMode.EXPLICIT) {
            try {
                // The row count goes to the publisher before queueing; an interrupt is only
                // printed and the block is still queued.
                m_publisher.allowPublish(m_aDataBlock.mm_rowBuffers.size());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Adding and nulling happen under the lock so writeBufferedData never swaps the queue
            // mid-add or sees a half-cleared m_aDataBlock.
            m_dataQueueLock.lock();

            m_dataQueue.add(m_aDataBlock);
            m_aDataBlock = null;

            m_dataQueueLock.unlock();

            // Tells the publisher that queued data is waiting to be drained.
            m_publisher.ping();
        }

        m_rowWriter.m_blockActive = false;

    }

    public void endBlock(RelativeRowWriter rw) {

        throw new UnsupportedOperationException();
    }

    @Override
    public RelativeRowWriter getRelativeRowWriter() {

        if (null == m_rowWriter) {

            // Created lazily once; m_rowBuffers is given to it as the list it fills, and later
            // swaps keep the two references in step.
            m_rowWriter = new RelativeRowWriterImplV1(this, m_schema, m_order);
            m_rowBuffers = new ArrayList<ByteBuffer>();

            m_rowWriter.switchRowBuffers(m_rowBuffers);
        }

        return m_rowWriter;
    }

    @Override
    public AbsoluteRowWriter getAbsoluteRowWriter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOption(int index, ByteBuffer option) {
        throw new UnsupportedOperationException();
    }

    public void setBuffer(ByteBuffer buffer) {
        throw new UnsupportedOperationException();
    }

    public boolean validateBuffer() {
        throw new UnsupportedOperationException();
    }

    public void setTracing(boolean trace) {
        m_trace = trace;
    }

    //---------------------------------------------------------------------
    // MessageWriterImplV1
    //---------------------------------------------------------------------

    /**
     * Constructor.
     */
    MessageWriterImplV1(PublisherImplV1 publisher, Stream stream,
            ByteOrder order, PublisherOptions.BlockingMode blockingMode) throws IOException {

        // save publisher reference

        m_publisher = publisher;

        // save stream reference

        m_stream = stream;

        // save schema reference

        m_schema = m_stream.getEffectiveSchema();

        m_order = order;

        m_blockingMode = blockingMode;

        // create header buffer

        m_rowHeader = ByteBuffer.allocate(GWY_HEADER_SIZE);
        m_rowHeader.order(m_order);

        if (m_blockingMode == PublisherOptions.BlockingMode.EXPLICIT) {
            m_dataQueue = new ArrayList<DataBlock>();
        }

    }

    /**
     * Write buffered data.
     */
    int writeBufferedData(DataAccess access) throws IOException {

        // Called only for buffered modes; NONE treats the call as an internal error.
        switch (m_blockingMode) {
        case NONE: {
            throw new InternalErrorException(
                "Buffered write called in non buffered mode");
        }
        case EXPLICIT: {
            m_dataQueueLock.lock();

            // Taking the whole queue and replacing it under the lock lets endBlock keep queueing
            // while these blocks are written outside it.
            List<DataBlock> data_queue = m_dataQueue;
            m_dataQueue = new ArrayList<DataBlock>();

            // we must take care of current transaction in progress

            List<ByteBuffer> blockrows = null;

            // With no block open, rows written since the last endBlock are taken for raw sending;
            // with a block open they stay in the writer so its endBlock collects them.
            if (m_aDataBlock == null) {
                // switch rows
                blockrows = m_rowWriter
                    .switchRowBuffers(new ArrayList<ByteBuffer>());
                // adjust ref
                m_rowBuffers = m_rowWriter.m_rowBuffers;
            }

            m_dataQueueLock.unlock();

            // write data

            for (DataBlock block : data_queue) {
                // Headers are rebuilt from the block's rows, since write(access, block) sends and
                // then drops them.
                computeBlockHeaders(block);
                write(access, block);
            }

            if (blockrows != null) {
                for (ByteBuffer buffer : blockrows) {
                    // These left-over rows are written as they are, with no row or block header
                    // added here.
                    access.write(buffer);
                }
            }

            // EXPLICIT mode reports 0 whatever was sent; only AUTOBLOCKING returns a row count.
            return 0;
        }
        case AUTOBLOCKING: {

            // deal with special case when there is no pending data
            if (m_rowBuffers.size() == 0)
                return 0;

            // first switch buffers
            List<ByteBuffer> blockrows = m_rowWriter.switchRowBuffers(new ArrayList<ByteBuffer>());
            // adjust ref
            m_rowBuffers = m_rowWriter.m_rowBuffers;

            // next breaks in smaller batch if necessary
            int rows_count = 0;
            // the rows switched out hold publish permits; if a write fails they are lost, and their
            // permits are given back here, as the caller gets no count
            int rows_taken = blockrows.size();

            DataBlock block = new DataBlock();

            try {
                // writing a block clears its sub list, removing those rows from blockrows
                while (blockrows.size() > MAX_ROWS_PER_BLOCK) {
                    // Example: 2500 pending rows give blocks of 1024 and 1024 in this loop, then a
                    // last block of 452, for rows_count 2500.
                    block.mm_rowBuffers = blockrows.subList(0, MAX_ROWS_PER_BLOCK);

                    // compute header for block
                    this.computeBlockHeaders(block);

                    // send data block
                    rows_count += write(access, block);

                }

                // reuse same block object
                block.mm_rowBuffers = blockrows;

                this.computeBlockHeaders(block);

                // send last block
                rows_count += write(access, block);
            } catch (IOException e) {
                m_publisher.m_semaphore.release(rows_taken);
                throw e;
            }
            // Once all blocks are written no permits are returned; the count goes back to the
            // caller instead.
            blockrows = null;

            return rows_count;
        }

        default:
            return 0;
        }

    }

    /**
     * Write a gateway block
     */
    int write(DataAccess access, DataBlock block) throws IOException {

        if (m_trace) {
            Trace.trace("MessageWriterImplV1", "writing block");
        }

        if (m_trace) {
            Trace.binary_dumpheader(block.mm_headerBuffer);
        }
        access.write(block.mm_headerBuffer);
        // clear resets position and limit so the buffer can be filled again.
        block.mm_headerBuffer.clear();

        if (m_trace) {
            Trace.binary_dump(block.mm_offsetBuffer);
        }
        access.write(block.mm_offsetBuffer);
        block.mm_offsetBuffer.clear();

        for (ByteBuffer buffer : block.mm_rowBuffers) {
            if (m_trace) {
                Trace.binary_dump(buffer);
            }
            access.write(buffer);
            buffer.clear();
        }

        // Counted before the list is emptied below.
        int nb = block.mm_rowBuffers.size();

        // Emptying the list also empties its backing source when it is a sub list, as in
        // AUTOBLOCKING splitting.
        block.mm_rowBuffers.clear();

        // free data
        block.mm_headerBuffer = null;
        block.mm_offsetBuffer = null;
        block.mm_rowBuffers = null;

        return nb;
    }

    /**
     * Sends the collected block if one exists; otherwise sends each pending row with its own
     * gateway header, then empties the shared row list.
     */
    void write(DataAccess access)
            throws IOException {

        // see if we have a block been collected

        if (m_aDataBlock != null) {
            this.write(access, m_aDataBlock);
            m_aDataBlock = null;

        } else {

            if (m_trace) {
                Trace.trace("MessageWriterImplV1", "writing individual rows");
            }
            for (ByteBuffer buffer : m_rowBuffers) {

                // use opcode and append to header
                // Stream id/opcode start at position 4 in the data buffer

                // need to write header and entire buffer
                computeRowHeader(buffer);

                if (m_trace) {
                    Trace.binary_dumpheader(m_rowHeader);
                }
                access.write(m_rowHeader);

                access.write(buffer);
            }

            // Clear buffer list for next batch
            m_rowBuffers.clear();
        }
    }

    /**
     * Example: a row with limit 40 gets total length 50, its opcode and flags copied from bytes 4
     * and 5 of the row, then the stream id.
     */
    void computeRowHeader(ByteBuffer buffer) {
        m_rowHeader.clear();
        // write rows length
        m_rowHeader.putInt(GWY_HEADER_SIZE + buffer.limit());
        // copy opcode and flags from buffer
        m_rowHeader.putShort(buffer.getShort(4));
        // streamId
        m_rowHeader.putInt(m_stream.getStreamId());
        // flip sets the limit at the 10 bytes just put so only they are written.
        m_rowHeader.flip();
    }

    /**
     * Example: rows of 20 and 30 bytes give an 8-byte offset table holding 18 and 38, block length
     * 68 and total length 78.
     */
    void computeBlockHeaders(DataBlock block)

    {
        final int numbBlocks = block.mm_rowBuffers.size();

        // allocate offset buffer

        block.mm_offsetBuffer = ByteBuffer.allocate(numbBlocks * 4);
        block.mm_offsetBuffer.order(m_order);
        // Offsets are measured from the start of the transaction block: its 10-byte header plus 4
        // bytes per offset entry.
        int offset = GWY_HEADER_SIZE + numbBlocks * 4;

        int index = 0;

        // Reads index 0 before testing the count, so the block must hold at least one row;
        // AUTOBLOCKING guards this with its empty check.
        do {
            block.mm_offsetBuffer.putInt(offset);
            offset += block.mm_rowBuffers.get(index).limit();
            index++;
        } while (index < numbBlocks);

        block.mm_offsetBuffer.flip();

        // allocate gateway header. We have to pack the transaction header
        // in
        // so that we can do a scatter write

        block.mm_headerBuffer = ByteBuffer.allocate(GWY_HEADER_SIZE
                + TXBLOCK_HEADER_SIZE);
        block.mm_headerBuffer.order(m_order);

        // Gateway Header

        block.mm_headerBuffer.putInt(TOTAL_LENGTH_OFFSET, offset
                + GWY_HEADER_SIZE);
        block.mm_headerBuffer.putShort(GWY_OP_OFFSET,
                (short) GatewayBlockOpcode.TRANSACTION_BLOCK.code());
        block.mm_headerBuffer.putInt(STREAM_INDEX_OFFSET, m_stream
            .getStreamId());

        // Transaction Block Header

        block.mm_headerBuffer.putInt(BLOCK_LENGTH_OFFSET, offset);
        block.mm_headerBuffer.putShort(BLOCK_OPCODE_OFFSET,
                (short) GatewayBlockOpcode.TRANSACTION_BLOCK.code());

        // number of messages.

        block.mm_headerBuffer.putInt(NUMBLOCKS_OFFSET, numbBlocks);
    }

    //---------------------------------------------------------------------
    // Implementation deviation
    //---------------------------------------------------------------------

    @Override
    public int getRowHeaderSize() {
        // Both sizes are reported as 0 by this writer.
        return 0;
    }

    @Override
    public int getCurrentBlockSize() {
        return 0;
    }
}
