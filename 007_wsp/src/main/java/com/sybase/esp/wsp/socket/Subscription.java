/*
 * Ties a topic URI and an optional filter to one subscriber, for use as a hash-map key. equals and
 * hashCode cover all three fields, with nulls compared safely. As a result, subscribing the same
 * subscriber twice with an equal topic and filter produces a single entry.
 */
package com.sybase.esp.wsp.socket;

import com.sybase.esp.wsp.socket.message.formatter.Filter;

public class Subscription {
	private String topicUri;
	private Filter filter;
	private EventSubscriber eventSubscriber;
	
	public Subscription(String topicUri, Filter filter, EventSubscriber eventSubscriber) {
		super();
		this.topicUri = topicUri;
		this.filter = filter;
		this.eventSubscriber = eventSubscriber;
	}
	
	public String getTopicUri() {
		return topicUri;
	}

	public Filter getFilter() {
		return filter;
	}
	
	public EventSubscriber getEventSubscriber() {
		return eventSubscriber;
	}
	
	@Override
	public int hashCode() {
		// Each null field adds 0, which keeps the hash consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((eventSubscriber == null) ? 0 : eventSubscriber.hashCode());
		result = prime * result + ((filter == null) ? 0 : filter.hashCode());
		result = prime * result
				+ ((topicUri == null) ? 0 : topicUri.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so subclasses never compare equal.
		if (!getClass().equals(obj.getClass()))
			return false;
		Subscription other = (Subscription) obj;
		if (eventSubscriber == null) {
			if (other.eventSubscriber != null)
				return false;
		} else if (!eventSubscriber.equals(other.eventSubscriber))
			return false;
		if (filter == null) {
			if (other.filter != null)
				return false;
		} else if (!filter.equals(other.filter))
			return false;
		if (topicUri == null) {
			if (other.topicUri != null)
				return false;
		} else if (!topicUri.equals(other.topicUri))
			return false;
		return true;
	}

	
	
	
}
