package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Callback;
import com.sybase.esp.sdk.DispatchableEntity;
import com.sybase.esp.sdk.Dispatcher;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.SdkEvent;
import com.sybase.esp.sdk.Selector;
import com.sybase.esp.sdk.Updater;
import com.sybase.esp.sdk.internal.Trigger;

import java.nio.channels.SelectableChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * abstract base class for the variousobject types that can be
 * dispatched, provides the callback based API.
 * 
 * @param <EventType> type of enum defining the event type
 * @param <EventClass> type of class defining the event
 */
abstract public class DispatchableEntityImpl<EventType extends Enum<EventType>,EventClass extends SdkEvent<EventType>> implements DispatchableEntity<EventType,EventClass>  {
	
	// contains mapping of callback to the set of event types it is interested in.
	final Map<Callback<EventClass>,EnumSet<EventType>>        m_eventCallbackMap = new HashMap<Callback<EventClass>,EnumSet<EventType>>();
	// contains mapping of selector to the set of event types it is interested in selecting with
	final Map<SelectorImpl, EnumSet<EventType>>  m_selectorRegistrationMap  = new HashMap<SelectorImpl, EnumSet<EventType>>();
	
	// union of the event types this entity is interested in.
	final EnumSet<EventType>    m_interestSet       = getNewEnumSet();
	// used for replying events on dispatch.
	final Collection<EventClass>            m_eventSet          = new HashSet<EventClass>();
	// events waiting to be dispatched to the callbacks.
	final BlockingQueue<EventClass>         m_eventUpdateQueue  = new ArrayBlockingQueue<EventClass>(20);
	// pooled event used between update and getEvent
	EventClass                     m_event;
	// protect the m_event between the update and get event thread.
	Lock                           m_eventLock         = new ReentrantLock();
	// entity dispatcher that the entity will be dispatched on.
	DispatcherImpl                 m_dispatcher        = null;
	// updater on which the entity performs update operations.
	protected GenericMultiUpdaterImpl           m_updater           = null;
	
	protected SDK.AccessMode    m_accessMode;
	
	// empty string array to return from topic/queue list.
	protected static final String[] EMPTY_STRING_ARRAY  = new String[0];
	/**
	 * Signalled on close; waitClose blocks on it.
	 */
	Trigger                  m_stopped           = new Trigger(true, false);
	
	/**
	 * @return
	 * 	returns the dispatcher the entity will be/is dispatched on
	 */
	public Dispatcher getDispatcher() {
		return m_dispatcher;
	}
	
	public Updater getUpdater() {
		return m_updater;
	}
		
	/**
	 * perform channel based updates
	 * 
	 * @return
	 * 	true if the channel requires further updates
	 */
	@Override
	public abstract boolean update();
	
	/**
	 * register a selector for the given event types.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void selectWith(Selector selector, EnumSet<EventType> input) {
		// Re-registering a selector replaces its previous event set, but m_interestSet only grows
		// here; it is rebuilt from scratch only on deregistration.
		if (m_accessMode != SDK.AccessMode.SELECT)
			throw new IllegalStateException("Entity not in select mode");
		synchronized(m_selectorRegistrationMap) {
			m_selectorRegistrationMap.put((SelectorImpl) selector, input);
			m_interestSet.addAll(input);
		}
	}
	/**
	 * deregister a selector from the entity
	 */
	@Override
	public void deregisterSelection(Selector selector) {
		if (m_accessMode != SDK.AccessMode.SELECT)
			throw new IllegalStateException("Entity not in select mode");
		
		synchronized(m_selectorRegistrationMap) {
			m_selectorRegistrationMap.remove((SelectorImpl)selector);
			// The union is recomputed from the remaining selectors, since a removed type may still be
			// wanted by another.
			m_interestSet.clear();
			for (EnumSet<EventType> es : m_selectorRegistrationMap.values())
				m_interestSet.addAll(es);
		}
	}
	
	/**
	 * implementation of the interface called from the updater thread to signal tha the entity has changed.
	 */
	@SuppressWarnings("unchecked")
	void informDistributionOfUpdate(EventClass event) {
		// In callback mode the event is queued before the entity is handed to the dispatcher, so
		// dispatch always finds it; the queue holds 20 events and put blocks the updater thread
		// while it is full.
		if (m_accessMode == SDK.AccessMode.CALLBACK) {
			try {
				m_eventUpdateQueue.put(event);
			} catch (InterruptedException e) {
				// If interrupted while waiting for queue space, the event is dropped and the
				// dispatcher is not told.
				return;
			}
			m_dispatcher.addForDispatch(this);
		} else if (m_accessMode == SDK.AccessMode.SELECT) {
			  // In select mode events go straight to every selector registered for the event's
			  // type, without queueing here. addForSelection blocks while a selector is full, so it
			  // is called outside the lock.
			  ArrayList<SelectorImpl> selectors = new ArrayList<SelectorImpl>();
			  synchronized(m_selectorRegistrationMap) {
				  for(Map.Entry<SelectorImpl,EnumSet<EventType>> me : m_selectorRegistrationMap.entrySet()) {
					  if (me.getValue().contains(event.getType())) {
						  selectors.add(me.getKey());
					  }
				  }
			  }
			  for (SelectorImpl selector : selectors) {
				  selector.addForSelection(event);
			  }
		}  

	}
	
	/**
	 * returns an immutable collection of the pending events.
	 * 
	 * @return
	 * 	updated collection of events.
	 */
	public Collection<EventClass> getEvents() {
		// With a buffer size below 2 only the single pooled m_event is returned; otherwise the
		// queued events are copied and the queue is emptied.
		if (getBufferSize() < 2) {
			m_eventSet.clear();
			m_eventSet.add(m_event);
			return Collections.unmodifiableCollection(m_eventSet);
		} else {
			Collection<EventClass> eventSet = Collections.unmodifiableCollection(new ArrayList<EventClass>(m_eventUpdateQueue));
			m_eventUpdateQueue.clear();
			return eventSet;
		}
	}
	
	/**
	 * called from the dispatcher context when the entity is due to be dispatched.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void dispatch() {
		// Holding the map lock keeps callbacks from being added or removed while events are
		// delivered; callbacks run on the dispatcher thread under this lock.
		synchronized(m_eventCallbackMap) {
			Set<Map.Entry<Callback<EventClass>,EnumSet<EventType>>> entries = (Set<Map.Entry<Callback<EventClass>,EnumSet<EventType>>>) m_eventCallbackMap.entrySet();
			for (EventClass event=null; (event = m_eventUpdateQueue.poll())!= null;) {
				for(Map.Entry<Callback<EventClass>,EnumSet<EventType>> me : (Set<Map.Entry<Callback<EventClass>,EnumSet<EventType>>>) entries) {
					if (me.getValue().contains(event.getType())) {
						me.getKey().processEvent(event);
					}
				}
				// A final event closes the entity and stops the loop, discarding anything queued
				// after it.
				if (event.isFinal()) {
					this.closeEntity();
					return;
				}
			}
		}
	}

	public void waitClose() throws InterruptedException {
		m_stopped.waitForSignal();
	}
	
	/**
	 * called on final flush from dispatcher.
	 */
	void closeEntity() {
		// Clears all callbacks, pending events and interest, so no further events reach callbacks.
		m_eventCallbackMap.clear();
		// clear all data in unprocessed queue.
		m_eventUpdateQueue.clear();
		m_event = null;
		m_eventSet.clear();
		m_interestSet.clear();	
		
	}
	
	// event types derrived classes may have different types for each entity type.
	abstract EnumSet<EventType> getNewEnumSet();
	
	/**
	 * register a callback for the given event types.
	 */
	@Override
	public void setCallback(EnumSet<EventType> events, Callback<EventClass> callback) {
		// used callback method for dispatch.
		if (m_accessMode != SDK.AccessMode.CALLBACK)
			throw new IllegalStateException("Entity not in callback mode");
		// Callbacks accumulate event types across calls; the entity-wide interest set is widened
		// to match.
		synchronized(m_eventCallbackMap) {
			EnumSet<EventType> interestSet = m_eventCallbackMap.get(callback);
			if (interestSet == null) {
				interestSet = getNewEnumSet();
				m_eventCallbackMap.put(callback, interestSet);
			}
			interestSet.addAll(events);
			m_interestSet.addAll(events);	
		}
	}
	
	@Override
	public void removeCallback(Callback<EventClass> callback) {
		// used callback method for dispatch.
		if (m_accessMode != SDK.AccessMode.CALLBACK)
			throw new IllegalStateException("Entity not in callback mode");
		synchronized(m_eventCallbackMap) {
			m_eventCallbackMap.remove(callback);
			// The union is rebuilt from the remaining callbacks so types still wanted by others
			// are kept.
			m_interestSet.clear();
			for (EnumSet<EventType> es : m_eventCallbackMap.values())
				m_interestSet.addAll(es);
		}
	}
	
	abstract public boolean isSelectable();
	abstract public SelectableChannel getChannel();
	abstract int getBufferSize();
	
}
