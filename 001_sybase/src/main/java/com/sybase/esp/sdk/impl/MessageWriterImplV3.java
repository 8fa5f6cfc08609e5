/*
 * Builds gateway data blocks for one stream and hands finished buffers to a shared multi-queue,
 * which write later drains to the data access in order. In EXPLICIT blocking mode,
 * startTransaction or startEnvelope allocates a block buffer with an 8-byte header, the relative
 * row writer appends rows after the header and reports each one through addRow, and endBlock
 * stamps the total length and queues the whole block. Outside a block, or in any other blocking
 * mode, addRow queues each row buffer on its own. A block must be ended before another can be
 * started.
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
import com.sybase.esp.sdk.internal.MultiQueueQueue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public final class MessageWriterImplV3 extends MessageWriter {
	/**
	 * Shared with the relative row writer; both getBuffers and write take items from it through
	 * blockAndDrain.
	 */
	MultiQueueQueue.MultiQueue<ByteBuffer> m_queue;
	ByteBuffer m_blockBuffer;
	PublisherImplV3 m_publisher;
	Stream m_stream;	
	RelativeRowWriterImplV3 m_relativeWriter;	
	Schema m_schema;	
	int m_numColumns;
	/**
	 * Rows added to the open block; reset to zero each time a block is started.
	 */
	int m_rowCount;
	/**
	 * Bytes used in the open block, header included; starts at 8 per block and drops to zero after
	 * endBlock, which is what getCurrentBlockSize reports.
	 */
	int m_totalLength;
	PublisherOptions.BlockingMode m_blockingMode;	
	boolean m_async;
	int m_legacyPrecision;
	/**
	 * Checked before a block is started or the row writer is handed out; the constructor clears
	 * it.
	 */
	boolean m_busy;
	/**
	 * True from a block start until endBlock; addRow uses it to choose between counting the row
	 * into the block and queueing the row by itself.
	 */
	boolean m_inBlock;
	static final int MAX_ROWS_PER_BLOCK = 1024;
	@Override
	public Publisher getPublisher() {
		return m_publisher;
	}
	@Override
	public List<ByteBuffer> getBuffers() throws InterruptedException {
		return m_queue.blockAndDrain();
	}	
	
	@Override
	public void waitUntilEmpty() throws InterruptedException {
		m_queue.waitUntilEmpty();
	}


	@Override
	public Stream getStream() {
		return m_stream;
	}


	@Override
	public void startTransaction(int labelId) {
		// Any mode other than EXPLICIT returns here; the row writer was built with its auto flag
		// set for those modes.
		if (m_blockingMode != PublisherOptions.BlockingMode.EXPLICIT) 
		{
			// Nothing to do. Everything is taken care of when a row is submitted.
			return;
		}

		// Only one block may be open at a time, so a second start before endBlock throws.
		if (m_busy || m_inBlock)
			throw new IllegalStateException("Writer is busy");

		m_inBlock = true;
		// block header: total length at offset 0, opcode at offset 4, rows follow
		m_blockBuffer = ByteBuffer.allocate(4096*3);
		m_blockBuffer.putInt(4, GatewayBlockOpcode.TRANSACTION_BLOCK.code());
		m_rowCount = 0;
		// The 8 header bytes are counted up front: two rows of 100 bytes give a total of 208.
		m_totalLength = 8;
		m_relativeWriter.startBlock(m_blockBuffer, 8);
	}


	@Override
	public void startEnvelope(int envelopeId) 	
	{	
		if (m_blockingMode != PublisherOptions.BlockingMode.EXPLICIT) 
		{
			// Nothing to do. Everything is taken care of when a row is submitted.
			return;	
		}

		if (m_busy || m_inBlock)
			throw new IllegalStateException("Writer is busy");

		m_inBlock = true;	

		// block header: total length at offset 0, opcode at offset 4, rows follow
		m_blockBuffer = ByteBuffer.allocate(4096*3);
		m_blockBuffer.putInt(4, GatewayBlockOpcode.ENVELOPE_BLOCK.code());
		m_rowCount = 0;
		m_totalLength = 8;
		m_relativeWriter.startBlock(m_blockBuffer, 8);
	}
	
	@Override
	public void endBlock() {
		if (m_blockingMode != PublisherOptions.BlockingMode.EXPLICIT) 
		{
			// Nothing to do. Everything is taken care of when a row is submitted.
			return;
		} 

		// Position 0 and limit at the total length make the queued buffer expose just the header
		// and rows, 208 bytes in the example above, with that same length stored at offset 0.
		m_blockBuffer.position(0);
		m_blockBuffer.putInt(0, m_totalLength);
		m_blockBuffer.limit(m_totalLength);
		try {
			// put can wait for room; an interrupt there is turned into an unchecked
			// InternalErrorException.
			m_queue.put(m_blockBuffer,m_totalLength);
		} catch (InterruptedException e)
		{
			throw new InternalErrorException("Interrupted while waiting to put data");
		}
		m_totalLength = 0;
		m_inBlock = false;	
		m_relativeWriter.endBlock();
	}
	
	@Override
	public RelativeRowWriter getRelativeRowWriter() {
		if (m_busy)
			throw new IllegalStateException("Writer is busy");

		return m_relativeWriter;
	}
	
	@Override
	public int getRowHeaderSize() {
		// A fixed 24 bytes plus 4 per column: five columns give 44.
		return 24 + m_schema.getColumnCount() * 4;
	}
	
	@Override
	public int getCurrentBlockSize() {
		return m_totalLength;
	}

	@Override
	public AbsoluteRowWriter getAbsoluteRowWriter() {
		throw new UnsupportedOperationException();
	}


	@Override
	public void setOption(int option, ByteBuffer value) {
		throw new UnsupportedOperationException();
	}


	public void setBuffer(ByteBuffer value) {
		throw new UnsupportedOperationException();
	}


	public boolean validateBuffer() {
		throw new UnsupportedOperationException();
	}


	public void setTracing(boolean enabled) {
		throw new UnsupportedOperationException();
	}


	void close(boolean now) {
		m_queue.close(now);
	}

	/**
	 * Inside a block only the count and length change and the buffer argument is not used; outside
	 * a block the row buffer is queued with its length.
	 */
	void addRow(int rowLength, ByteBuffer rowBuffer ) {
		if (m_inBlock)
		{
			m_rowCount++;
			m_totalLength = m_totalLength + rowLength;
		} else
		{
			try {
				m_queue.put(rowBuffer,rowLength);
			} catch (InterruptedException e)
			{
				throw new InternalErrorException("Interrupted while waiting to put data");
			}
		}
	}


	void write(DataAccess access) throws IOException {
		List<ByteBuffer> q;
		try 
		{
			// Waits until data is queued; if interrupted it returns with nothing written.
			q = m_queue.blockAndDrain();
		} 
		catch (InterruptedException e) 
		{
			// interrupted: nothing is written
			return;
		}
		for (ByteBuffer b : q) 
		{
			access.write(b);
		}
		q.clear();
	}

	public MessageWriterImplV3(PublisherImplV3 publisher,
			Stream stream, PublisherOptions.BlockingMode blockingMode, boolean async, int legacyPrecision,
			final MultiQueueQueue.MultiQueue<ByteBuffer> queue	)
			throws IOException {
		m_publisher = publisher;
		m_stream = stream;
		m_schema = m_stream.getEffectiveSchema();
		m_numColumns = m_schema.getColumnCount();
		m_blockingMode = blockingMode;
		m_async = async;
		m_legacyPrecision = legacyPrecision;
		m_queue = queue;
		
		m_busy = false;
		// The last flag is true for every mode except EXPLICIT; the row writer is created once
		// here rather than on first request.
		m_relativeWriter = new RelativeRowWriterImplV3(this,m_schema.getColumnFullTypes(),m_schema.getColumnTypes(), m_numColumns, 0, 
				m_stream.getStreamId(), m_async, m_blockingMode != PublisherOptions.BlockingMode.EXPLICIT, m_queue);
		m_totalLength = 0;
	}
	
	
	
}
