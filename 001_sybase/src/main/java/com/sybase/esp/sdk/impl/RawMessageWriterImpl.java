/*
 * Collects pre-encoded row buffers for a publisher and feeds them to a queue that the publisher
 * drains. In EXPLICIT blocking mode, startTransaction or startEnvelope opens a block, setBuffer
 * appends rows to it (growing it as needed), and endBlock fills in the length and queues the whole
 * block. In every other mode the start and end calls do nothing, and each buffer goes onto the
 * queue by itself. getBuffers and waitUntilEmpty hand the queue's blocking behaviour to the
 * publisher.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.RawMessageWriter;
import com.sybase.esp.sdk.exception.InternalErrorException;
import com.sybase.esp.sdk.internal.MultiQueueQueue;

import java.nio.ByteBuffer;
import java.util.List;

public class RawMessageWriterImpl extends RawMessageWriter {

	MultiQueueQueue.MultiQueue<ByteBuffer> m_queue;
	PublisherImplV3 m_publisher;
	final PublisherOptions.BlockingMode m_blockingMode;
	
	ByteBuffer m_headerBuffer;
	/**
	 * Bytes in the open block, including its 8-byte header.
	 */
	int m_totalLength;
	int m_rowCount;
	boolean m_busy;
	/**
	 * The capacity for new blocks; it starts at 12 KB, and once grown it stays grown for later
	 * blocks.
	 */
	int m_defaultBufferSize;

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

	ByteBuffer m_buffer;

	@Override
	public void startTransaction() {
		if(m_blockingMode != PublisherOptions.BlockingMode.EXPLICIT){
			return;
		}
		m_buffer = ByteBuffer.allocate(m_defaultBufferSize);
		m_buffer.putInt(4, GatewayBlockOpcode.TRANSACTION_BLOCK.code());
		m_rowCount = 0;
		m_totalLength = 8;
		m_buffer.position(8);
	}

	@Override
	public void startEnvelope() {
		if(m_blockingMode != PublisherOptions.BlockingMode.EXPLICIT){
			return;
		}
		m_buffer = ByteBuffer.allocate(m_defaultBufferSize);
		m_buffer.putInt(4, GatewayBlockOpcode.ENVELOPE_BLOCK.code());
		m_rowCount = 0;
		m_totalLength = 8;
		m_buffer.position(8);
	}

	@Override
	public void endBlock() {
		if(m_blockingMode != PublisherOptions.BlockingMode.EXPLICIT){
			return;
		}
		// flip sets the limit to the bytes written, so only the header and the rows are queued.
		// The put may block while the queue is full, and an interrupt there becomes an
		// InternalErrorException.
		m_buffer.putInt(0, m_totalLength);
		try {
			m_buffer.flip();
			m_queue.put(m_buffer, m_totalLength);
		}
		catch (InterruptedException e1) {
		   throw new InternalErrorException("Interrupted while waiting to put data");
		}
	}

	@Override
	public void setBuffer(ByteBuffer buffer) {
		if(m_blockingMode == PublisherOptions.BlockingMode.EXPLICIT){
			m_rowCount++;
			m_totalLength += DataBufferHelperV2.getLength(buffer);
			if(m_buffer.capacity() < m_totalLength){
				int required = m_totalLength - m_buffer.capacity();
				// add padding
				m_defaultBufferSize += (required < 6*1024)? 6*1024: required * 2;
				ByteBuffer newBuffer = ByteBuffer.allocate(m_defaultBufferSize);
				m_buffer.flip();
				newBuffer.put(m_buffer);
				m_buffer = newBuffer;
			}
			m_buffer.put(buffer);
		}
		else{
			try {
				// Each buffer is queued alone with its own length. If the put is interrupted, the
				// trace is printed and the row is not queued.
				m_queue.put(buffer, DataBufferHelperV2.getLength(buffer));
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public RawMessageWriterImpl(PublisherImplV3 publisher, PublisherOptions.BlockingMode blockingMode, MultiQueueQueue.MultiQueue<ByteBuffer> queue){
		m_publisher = publisher;
		m_blockingMode = blockingMode;
		m_queue = queue;
		m_busy = false;
		m_defaultBufferSize = 12*1024;
	}

	public void close(boolean blocking) {
		m_queue.close(blocking);
	}

	public void setBusy(boolean b) {
		m_busy = b;		
	}

}
