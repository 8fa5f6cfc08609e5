/*
 * Keeps a fixed set of connected publishers for one stream in a bounded blocking queue. The
 * constructor creates and connects all five through the owning StreamConnection. borrow takes one,
 * waiting while all are lent out, and giveBack returns it. disconnect closes the queued publishers
 * and empties the queue.
 */
package com.sybase.esp.wsp.rest.resource.common;

import com.sybase.esp.sdk.data.Publisher;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.security.auth.login.LoginException;

public class PublisherPool {
	/**
	 * Caps concurrent publishes on one stream at five. A sixth borrower blocks in take until one
	 * is given back.
	 */
	private final static int POOL_SIZE = 5;

	private BlockingQueue<PublisherConnection> publishersBlockingQueue;
	private StreamConnection fatherStreamConnection;

	void giveBack(PublisherConnection publisherConnection) throws InterruptedException {
		publishersBlockingQueue.put(publisherConnection);
	}

	PublisherPool(StreamConnection streamConnection) throws LoginException, IOException {
		this.fatherStreamConnection = streamConnection;
		this.publishersBlockingQueue = new ArrayBlockingQueue<PublisherConnection>(POOL_SIZE);

		PublisherConnection newPublisher = null;
		// create the requested amount of publishers
		for (int i = 0; i < POOL_SIZE; i++) {
			newPublisher = createPublisherConnection();
			publishersBlockingQueue.add(newPublisher);
		}
	}

	public PublisherConnection borrow() throws LoginException, IOException, InterruptedException {
		return publishersBlockingQueue.take();
	}

	private Publisher createPublisher() throws IOException, LoginException {
		Publisher publisher = fatherStreamConnection.createPublisher();
		publisher.connect();
		return publisher;
	}

	PublisherConnection createPublisherConnection() throws IOException, LoginException {
		Publisher publisher = createPublisher();
		return new PublisherConnection(publisher, this);
	}

	/**
	 * Walks only the publishers currently in the queue; any that are lent out at that moment are
	 * not disconnected here.
	 */
	private void disconnPublishers() throws IOException {

		for (Iterator<PublisherConnection> it = publishersBlockingQueue.iterator(); it.hasNext();) {
			PublisherConnection currentConnection = it.next();
			currentConnection.disconnect();
		}
	}

	void disconnect() throws IOException {
		disconnPublishers();
		// Once the queue is cleared, borrow blocks until some publisher is given back.
		publishersBlockingQueue.clear();
	}

}
