package com.sybase.esp.wsp.socket;

import com.sybase.esp.wsp.socket.message.formatter.Filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Maintains the subscriptions of event subscribers to topics.
 */
public class EventService {
	
	private static Logger logger = Logger.getLogger(EventService.class);

	
	private static volatile EventService INSTANCE;
	
	/**
	 * Value is the subscriber of its key; every change to the map locks on the map itself.
	 */
	private final HashMap<Subscription, EventSubscriber> subscriptions = new HashMap<Subscription, EventSubscriber>();
	
	private EventService() {}
	
	/**
	 * Built on first call; after reset() the next call starts with no subscriptions.
	 */
	public static EventService getInstance() {
		if (INSTANCE == null)
			INSTANCE = new EventService();
		return INSTANCE;
	}
	
	public static void reset() {
		INSTANCE = null;
	}
	
	/**
	 * Sends the message to every open subscriber whose filter accepts the topic;
	 * subscriptions of closed subscribers are removed.
	 * @param topicUri
	 * @param message
	 */
	public void publish(String topicUri, String message) {
		// Every subscriber must be an ESPWebSocket or the cast throws. The topic is checked only
		// through the filter, so a subscription with no filter gets every message.
		synchronized (subscriptions) {
		for(Iterator<Subscription> it = subscriptions.keySet().iterator(); it.hasNext();) {
			Subscription s = it.next();
			// Only publish to allowed intended recipients.
			if (((ESPWebSocket) s.getEventSubscriber()).isOpen()) {
				if (s.getFilter() != null) {
					if (!s.getFilter().apply(topicUri))
						continue;
				}
				s.getEventSubscriber().inform(message);
			} else {
				// Closed sockets are dropped here, inside the lock, through the iterator, so the
				// loop goes on.
				it.remove();
				logger.trace("Removed closed event subscriber.");
			}	
		}
		}
	  }
	
	/**
	 * Remove all subscriptions for an event subscriber.
	 * @param subscriber The subscriber whose subscriptions are to be removed.
	 */
	public void removeEventSubscriber(EventSubscriber subscriber) {
		logger.trace("There are currently " + subscriptions.size() + " subscriptions.");
		logger.debug("Removing all subscriptions for event subscriber: " + subscriber.getId());
		synchronized (subscriptions) {
			// Removing through the values view deletes every entry of this subscriber, whatever
			// the topic or filter.
			subscriptions.values().removeAll(Collections.singleton(subscriber));
		}
		logger.trace("There are currently " + subscriptions.size() + " subscriptions.");
	}
	
	public void subscribe(String topicUri, Filter filter, EventSubscriber eventSub) {
		Subscription subscription = new Subscription(topicUri, filter, eventSub);
		synchronized (subscriptions) {
			// Subscribing twice with the same topic, filter and socket keeps one entry.
			if (!subscriptions.containsKey(subscription)) {
				subscriptions.put(subscription, eventSub);
				logger.debug("Added subscription to topic " + topicUri + " for socket " + eventSub.getId() + " with filter " + filter);
			}
		}
		
	}
	
	public void unsubscribe(String topicUri, Filter filter, EventSubscriber eventSub) {
		Subscription subscription = new Subscription(topicUri, filter, eventSub);
		EventSubscriber removedSub = null;
		
		synchronized (subscriptions) {
			// Matches only if topic, filter and subscriber all equal those given to subscribe.
			removedSub = subscriptions.remove(subscription);
		}
		
		if (removedSub == null) {
			logger.debug("Could not unsubscribe; no matching subscription.");
		}
	}
	
}
