package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.AbsoluteRowWriter;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.internal.DataAccess;
import com.sybase.esp.sdk.internal.MultiQueueQueue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Message writer for the V2 protocol; rows go through a relative row writer whose flag bits are
 * set here, and finished buffers are handed to the shared queue.
 */
public final class MessageWriterImplV2 extends MessageWriter {
	MultiQueueQueue.MultiQueue<ByteBuffer> m_queue;	
	PublisherImplV2 m_publisher;	
	Stream m_stream;	
	RelativeRowWriterImplV2 m_relativeWriter;
	List<ByteBuffer> m_rowBuffers;	
	Schema m_schema;	
	int m_numColumns;
	PublisherOptions.BlockingMode m_blockingMode;	
	boolean m_async;	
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
		// In AUTOBLOCKING mode the row writer already carries the InTrans and Chained flags from
		// getRelativeRowWriter, so nothing changes per transaction.
		if (m_blockingMode == PublisherOptions.BlockingMode.AUTOBLOCKING) 
		{
			// Nothing to do. Everything is taken care of when a row is submitted.
			return;
		}

		// Set the 'InTrans' flag and the 'Chained' flag to indicate the block
		// won't be complete until endBlock() has been called.
		m_relativeWriter.m_flags |= StreamFlags.INTRANS.m_flag | StreamFlags.CHAINED.m_flag;

		// Check for 'Async' flag.
		if (m_async) 
		{
			// Set 'NoAck' flag to indicate no ACKs required from
			// GW.
			m_relativeWriter.m_flags |= StreamFlags.NOACK.m_flag;
		}
	}


	@Override
	public void startEnvelope(int envelopeId) 	
	{	
		if (m_blockingMode == PublisherOptions.BlockingMode.AUTOBLOCKING) 
		{
			// Nothing to do. Everything is taken care of when a row is submitted.
			return;	
		}

		// Since there is no transaction, set the flags
		m_relativeWriter.m_flags |= StreamFlags.CHAINED.m_flag;

		// Check for 'Async' flag.
		if (m_async) 
		{
			// Set 'NoAck' flag to indicate no ACKs required from
			// GW.
			m_relativeWriter.m_flags |= StreamFlags.NOACK.m_flag;
		}
	}
	
	@Override
	public void endBlock() {
	throw new UnsupportedOperationException();
	}

	/**
	 * Clears Chained before ending the row, so the row written by endRow is the one that closes
	 * the chained block; the order matters.
	 */
	public void endBlock(RelativeRowWriter writer) 
	{
		if (m_blockingMode == PublisherOptions.BlockingMode.AUTOBLOCKING)
		{
			// Nothing to do. Everything is taken care of when a row is
			// submitted.
			return;
		} 
		else 
		{
			// Clear 'Chained' flag to indicate it won't be part of current
			// transaction or envelope block.
			m_relativeWriter.m_flags &= ~StreamFlags.CHAINED.m_flag;
		}

		// End the row.
		writer.endRow();
	}

	@Override
	public RelativeRowWriter getRelativeRowWriter() {	
		// The row writer is created lazily once and then reused, so the flags set here persist
		// across later blocks.
		if (m_relativeWriter == null) 
		{	
			m_relativeWriter = new RelativeRowWriterImplV2(this, m_numColumns, 0, m_stream.getStreamId(), m_queue);

			if (m_blockingMode == PublisherOptions.BlockingMode.AUTOBLOCKING) 
			{
				// Set 'InTrans' and 'Chained' flags.
				m_relativeWriter.m_flags |= StreamFlags.INTRANS.m_flag | StreamFlags.CHAINED.m_flag;					
			}
	
			// If 'Async' set, 'NOACK' flag set.
			if (m_async) 
			{
				m_relativeWriter.m_flags |= StreamFlags.NOACK.m_flag;
			}
		}
		
		return m_relativeWriter;
	}

	@Override
	public AbsoluteRowWriter getAbsoluteRowWriter() {
		throw new UnsupportedOperationException();
	}


	@Override
	public int getRowHeaderSize() {
		return 0;
	}


	@Override
	public int getCurrentBlockSize() {
		return 0;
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
	 * Drains every queued buffer and sends each one in queue order; if interrupted while waiting,
	 * returns without writing anything and leaves the queue as it is.
	 */
	void write(DataAccess access) throws IOException {
		List<ByteBuffer> q;
		try 
		{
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

	public MessageWriterImplV2(PublisherImplV2 publisher,
			Stream stream, PublisherOptions.BlockingMode blockingMode, boolean async, 
			final MultiQueueQueue.MultiQueue<ByteBuffer> queue	)
			throws IOException {
		m_publisher = publisher;
		m_stream = stream;
		m_schema = m_stream.getEffectiveSchema();
		m_numColumns = m_schema.getColumnCount();
		m_blockingMode = blockingMode;
		m_async = async;
		m_queue = queue;
	}
	
}
