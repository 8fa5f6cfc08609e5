/*
 * Runs queued dispatchable entities, either on its own thread or on the caller's thread. Entities
 * enter through addForDispatch; DispatchTask takes them one at a time and calls their dispatch,
 * and dispatch(long) drains the same queue on the calling thread. stopDispatcher interrupts and
 * joins the thread, then empties the queue.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Dispatcher;
import com.sybase.esp.sdk.internal.Trace;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** 
 * dispatcher based on the dispatchable entity for client callbacks
 */
public class DispatcherImpl implements Dispatcher 
{
	
	/**
	 * Bounded to 100 entries; once it is full, addForDispatch blocks its caller.
	 */
	final BlockingQueue<DispatchableEntityImpl<?,?>> m_dispatchEntities = new ArrayBlockingQueue<DispatchableEntityImpl<?,?>>(100);
	final String 						              m_name;
	boolean                                     m_trace             = false;
	Thread                                      m_thread            = null;
	
	@Override
	public String getDispatcherName() {
		return m_name;
	}

	@Override
	public void startDispatcher() {
		// A second start is a no-op while a thread reference is held.
		if (null == m_thread) {
  		m_thread = new Thread(new DispatchTask(),m_name);
  		m_thread.start();
		}
	}

	@Override
	public boolean isStarted() {
		return m_thread != null && m_thread.isAlive();
	}
	

	@Override
	public void stopDispatcher() {
		if (null != m_thread) {
  		try {
  			m_thread.interrupt();
  			// Join waits until DispatchTask leaves its loop in response to the interrupt.
  			m_thread.join();
  		} catch (InterruptedException e) {
  			// do we care
  		}
  		m_thread = null;
		}
		// Entities still queued are discarded without being dispatched.
		m_dispatchEntities.clear();
	}
	
	@Override
	public void dispatch(long args) {
		while(true) try {
			// args is a timeout in milliseconds; the loop ends only after a poll waits the full
			// timeout with nothing queued.
			DispatchableEntityImpl<?,?> entity = m_dispatchEntities.poll(args, TimeUnit.MILLISECONDS);
			if (entity == null)
				break;
			else
				entity.dispatch();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setTracing(boolean trace) {
		m_trace = trace;
	}

	public DispatcherImpl(String name) {
		m_name = name;
	}

	void addForDispatch(DispatchableEntityImpl<?,?> item) {
		if (m_trace) {
			Trace.trace(m_name,"adding entity:" + item.toString());
		}
		try {
			// An interrupt while blocked drops this entity without queuing it.
			m_dispatchEntities.put(item);
		} catch (InterruptedException e) {
			// do nohting
		}
	}
	
	/**
	 * runnable to perform dispatching
	 * 
	 */
	class DispatchTask implements Runnable {
		@Override
		public void run() {
			try {
				for(;;) {
				 // take blocks until an entity arrives; an interrupt ends the thread.
				 m_dispatchEntities.take().dispatch();
				}
			} catch (InterruptedException e) {
				if (m_trace) 
					Trace.trace("thread stopped");
				return;
			}
		}
	}

}
