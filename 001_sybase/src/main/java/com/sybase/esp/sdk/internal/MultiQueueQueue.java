/*
 * Bounded multi-producer row queues that one consumer drains after waiting on a single shared
 * auto-reset Trigger. Producers append with put, or with several putNoSignal calls followed by one
 * signal; each publish fires the parent's trigger. The consumer calls waitForData, walks
 * readyQueues, takes each queue's batch with drainIfAvailable or blockAndDrain, and later returns
 * capacity with doneWithRows. A positive size gives the semaphore-based threaded queue, where
 * space permits count rows not yet finished with and data permits count published rows not yet
 * drained. Any other size gives a Vector-backed queue that never blocks and has no capacity limit.
 */
package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.exception.InternalErrorException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class MultiQueueQueue<T> {

	/**
	 * A set backed by ConcurrentHashMap, so close and doneWithRows can remove queues while the
	 * consumer iterates readyQueues without a ConcurrentModificationException.
	 */
	Set<MultiQueue<T>> m_queues = Collections.newSetFromMap(new ConcurrentHashMap<MultiQueue<T>, Boolean>());
	/**
	 * Starts unsignalled with auto-reset. Signals that arrive while nobody waits collapse into one
	 * wake-up, and each wait consumes it.
	 */
	Trigger m_trigger = new Trigger(false, true);

	public interface MultiQueue<T> {

		void put(T row, int length) throws InterruptedException;

		void putNoSignal(T row) throws InterruptedException;

		void signal() throws InterruptedException;

		int getLengthSum();

		boolean hasData();

		List<T> blockAndDrain() throws InterruptedException;

		List<T> drainIfAvailable();

		public void doneWithRows(int numRows);

		void close(boolean imediate);

		void waitUntilEmpty() throws InterruptedException;
	}

	class MultiQueueThreadedImpl implements MultiQueue<T> {
		LinkedList<T> m_set1 = new LinkedList<T>();
		LinkedList<T> m_set2 = new LinkedList<T>();
		LinkedList<T> m_cache = new LinkedList<T>();
		/**
		 * Always points at m_set1 or m_set2, and producers append to it under m_lock.
		 * swapWorkingSet hands it to the consumer without clearing it, so the list becomes the
		 * working set again two swaps later, holding whatever the caller left in it.
		 */
		LinkedList<T> m_workingSet = m_set1;
		boolean m_set1Active = true;
		boolean m_closed = false;
		/**
		 * Summed length of the batch handed out by the latest drain. getLengthSum reports it.
		 */
		int m_savedLength;
		int m_workingLength;
		ReentrantLock m_lock = new ReentrantLock();
		Semaphore m_semDataAvail = null;
		Semaphore m_semSpaceAvail = null;
		int m_size = 0;
		private MultiQueueQueue<T> m_parent;

		MultiQueueThreadedImpl(MultiQueueQueue<T> parent, int size) {

			m_parent = parent;
			m_size = size;
			// With size 3, three rows can be held between put and doneWithRows, and the fourth put
			// blocks.
			m_semSpaceAvail = new Semaphore(size);
			m_semDataAvail = new Semaphore(0);
			m_workingLength = 0;
		}

		@Override
		public void close(boolean imediate) {
			if (m_closed) {
				return;
			}

			m_closed = true;
			try {
				if (!imediate) {
					waitUntilEmpty();
				}
			} catch (InterruptedException e) {
				return;
			} finally {
				m_parent.removeQueue(this);
			}
		}

		@Override
		public List<T> drainIfAvailable() {
			// Swaps out the working list under the lock when rows are waiting; otherwise returns an
			// empty list without blocking.
			m_lock.lock();
			try {
				// Three puts leave three permits. tryAcquire takes one and drainPermits clears the
				// other two, so the count is zero again when the three-row list is returned.
				if (!m_semDataAvail.tryAcquire()) {
					return new LinkedList<T>();
				}
				m_semDataAvail.drainPermits();
				return swapWorkingSet();
			} finally {
				m_lock.unlock();
			}
		}

		@Override
		public boolean hasData() {
			// Rows held in m_cache by putNoSignal do not count until signal publishes them.
			return m_semDataAvail.availablePermits() > 0;
		}

		public void waitUntilEmpty() throws InterruptedException {
			// Taking all size permits blocks until doneWithRows has returned every outstanding
			// row. Releasing them straight away restores the count.
			m_semSpaceAvail.acquire(m_size);
			m_semSpaceAvail.release(m_size);
		}

		@Override
		public void put(T row, int length) throws InterruptedException {
			if (m_closed) {
				throw new IllegalStateException("Queue closed");
			}

			// Capacity is taken before the lock, so a producer blocked on a full queue does not
			// hold the lock a consumer needs in order to drain.
			m_semSpaceAvail.acquire();
			m_lock.lock();
			m_workingSet.add(row);
			m_workingLength += length;
			m_semDataAvail.release();
			// The parent is signalled after the data permit is released, so a woken consumer finds
			// the row published.
			m_parent.dataAvailable();
			m_lock.unlock();
		}

		@Override
		public void putNoSignal(T row) throws InterruptedException {
			if (m_closed) {
				throw new IllegalStateException("Queue closed");
			}

			m_semSpaceAvail.acquire();
			// m_cache is touched without the lock. These rows use capacity but stay invisible to
			// hasData and to the drains until signal, and they add nothing to the length sum.
			m_cache.add(row);
		}

		@Override
		public void signal() throws InterruptedException {
			m_lock.lock();
			try {
				m_workingSet.addAll(m_cache);
				// Releases one data permit per cached row. With an empty cache, release(0) adds
				// nothing, but the parent is still signalled.
				m_semDataAvail.release(m_cache.size());
				m_cache.clear();
				m_parent.dataAvailable();

			} finally {
				m_lock.unlock();
			}
		}

		@Override
		public List<T> blockAndDrain() throws InterruptedException {
			// Blocks until at least one row is published. The remaining permits are cleared so
			// that the next call waits for a new publish.
			m_semDataAvail.acquire();
			m_lock.lock();
			m_semDataAvail.drainPermits();
			try {
				return swapWorkingSet();
			} finally {
				m_lock.unlock();
			}
		}

		/**
		 * Called under the lock: hands over the working list and makes the other one the working set.
		 */
		private List<T> swapWorkingSet() {
			List<T> v = m_workingSet;
			if (m_set1Active) {
				m_workingSet = m_set2;
			} else {
				m_workingSet = m_set1;
			}

			m_set1Active = !m_set1Active;

			// Puts of length 10 and 20 give a working length of 30. After the swap the saved
			// length is 30 and the working length is 0.
			m_savedLength = m_workingLength;
			m_workingLength = 0;
			return v;
		}

		@Override
		public int getLengthSum() {
			return m_savedLength;
		}

		@Override
		public void doneWithRows(int numRows) {
			// Releases numRows space permits, which wakes blocked puts or waitUntilEmpty. Removing
			// an already closed queue from the set again has no effect.
			m_semSpaceAvail.release(numRows);
			if (m_closed) {
				m_parent.removeQueue(this);
			}
		}
	}

	class MultiQueueSimpleImpl implements MultiQueue<T> {
		/**
		 * Both drain methods return this same list rather than swapping it out, so rows stay in it
		 * unless the caller removes them.
		 */
		List<T> m_rows = new Vector<T>();

		@Override
		public void put(T row, int length) throws InterruptedException {
			m_rows.add(row);

		}

		@Override
		public void putNoSignal(T row) throws InterruptedException {
			m_rows.add(row);

		}

		@Override
		public boolean hasData() {
			return m_rows.size() > 0;
		}

		@Override
		public List<T> blockAndDrain() {
			return m_rows;
		}

		@Override
		public void signal() {
			return;

		}

		@Override
		public List<T> drainIfAvailable() {
			return m_rows;
		}

		@Override
		public int getLengthSum() {
			// This variant keeps no lengths, so any call fails with InternalErrorException.
			throw new InternalErrorException("");
		}

		@Override
		public void doneWithRows(int numRows) {

		}

		@Override
		public void close(boolean imediate) {

		}

		@Override
		public void waitUntilEmpty() throws InterruptedException {

		}
	}

	public MultiQueue<T> getNewQueue(int size) {
		MultiQueue<T> q = null;
		// A size of zero or less selects the non-blocking variant. Both kinds are registered in
		// m_queues.
		if (size > 0) {
			q = new MultiQueueThreadedImpl(this, size);
		} else {
			// disabling threading
			q = new MultiQueueSimpleImpl();
		}

		m_queues.add(q);
		return q;
	}

	public void waitForData() throws InterruptedException {
		m_trigger.waitForSignal();
	}

	/**
	 * Yields every registered queue, including empty ones, so the caller must check hasData.
	 */
	public Iterator<MultiQueue<T>> readyQueues() {
		return m_queues.iterator();
	}

	public void dataAvailable() {
		m_trigger.signal();
	}

	/**
	 * The queue argument is ignored. It behaves exactly like dataAvailable().
	 */
	public void dataAvailable(MultiQueue<T> queue) {
		m_trigger.signal();
	}

	public void removeQueue(MultiQueue<T> queue) {
		m_queues.remove(queue);
	}

}
