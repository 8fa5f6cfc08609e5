/*
 * Wraps one SDK Publisher lent out by a PublisherPool. Callers get a MessageWriter for a stream,
 * publish through this wrapper, and must call release to hand it back to its pool.
 */
package com.sybase.esp.wsp.rest.resource.common;

import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Publisher;

import java.io.IOException;

public class PublisherConnection {

	private Publisher publisher;
	private PublisherPool fatherPublisherPool;

	public PublisherConnection(Publisher publisher, PublisherPool fatherPublisherPool) {
		super();
		this.publisher = publisher;
		this.fatherPublisherPool = fatherPublisherPool;
	}

	public MessageWriter getMessageWriter(StreamConnection streamConnection) throws IOException {
		return this.publisher.getMessageWriter(streamConnection.getStream());
	}

	void publish(MessageWriter msg) throws IOException {
		this.publisher.publish(msg);
	}

	public void commit() throws IOException {
		this.publisher.commit();
	}

	/**
	 * Uses the pool's blocking put, so it waits if the pool's queue is already full. Releasing the
	 * same wrapper twice puts it in the queue twice.
	 */
	public void release() throws InterruptedException {
		this.fatherPublisherPool.giveBack(this);
	}

	/**
	 * changes the internal publisher
	 * 
	 * @param publisher
	 */
	void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}

	boolean isNull() {
		if (this.publisher == null)
			return true;
		else
			return false;
	}

	/**
	 * Acts only on an open publisher and then clears the field, so a second call does nothing and
	 * isNull reports true afterwards.
	 */
	void disconnect() throws IOException {
		if (this.publisher != null && !this.publisher.isClosed()) {
			this.publisher.disconnect();
			this.publisher.close();
			this.publisher = null;
		}

	}
}
