package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.SdkEvent;
import com.sybase.esp.sdk.Selector;
import com.sybase.esp.sdk.internal.Trigger;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An implementation of a selection mechanism.
 */
public class SelectorImpl implements Selector {
    
    
    /**
     * Swapped for a new list on each select, so reads and writes of this reference must hold
     * m_lock.
     */
    List<SdkEvent<?>> m_events;

    // a trigger that will be signalled whenever an event is added for selection
    final Trigger m_trigger;

    // the name of this selector
    final String m_name;
    
    // lock guarding the event list when pushing or removing events
    final Lock m_lock;
    // a semaphore keeping track of how much free space we have in the event list
    final Semaphore m_spaceAvailSem;
    
    /**
     * The most events that can wait unselected; addForSelection blocks once this many are pending.
     */
    private static final int EVENT_BUFFER_SIZE = 20;


    @Override
    public String getName() {
    	return m_name;
    }
    /**
     * This method blocks until the trigger is signalled that events were added for selection,
     * then returns all pending events and frees their space.
     * 
     * @return A list of the events pushed since the last selection.
     * @throws InterruptedException if this thread was interrupted while waiting for events to be selected
     */
    @Override
    public List<SdkEvent<?>> select() throws InterruptedException  {
    	m_trigger.waitForSignal(); // will throw InterruptedException when interrupted

        m_lock.lock();
        // The whole list is handed to the caller and a fresh one is put in its place, so later
        // adds never touch the returned list. Releasing one permit per event taken frees that many
        // producer slots.
        List<SdkEvent<?>> ret = m_events;
        m_events = new Vector<SdkEvent<?>>();
        m_spaceAvailSem.release(ret.size());
        m_lock.unlock();

        return ret; 
    	
    }
    
    
    /**
     * Adds an event for selection. The method may <em>block</em> the calling thread if the
     * event list is full.
     */
    public void addForSelection(SdkEvent<?> event)  {
    	
        // wait for space in the queue; give up if interrupted
        try {
			m_spaceAvailSem.acquire();
		} catch (InterruptedException ie) {
	    	// An interrupted producer drops the event without adding it, and no permit is held in
	    	// that case.
	    	return;			
		}

        m_lock.lock();
    	// there's space, so push the event on the queue
    	m_events.add(event);
    	m_lock.unlock();

        // the queue is not empty anymore. Signal to the main thread that it should 
        // ask this queue for events
        m_trigger.signal();
        
    }


	public SelectorImpl(String name) {
		m_name = name;
		
        m_trigger = new Trigger(false, true);
        
        m_spaceAvailSem = new Semaphore(EVENT_BUFFER_SIZE);

        this.m_events = new Vector<SdkEvent<?>>();
        m_lock = new ReentrantLock();
        
	}


}
