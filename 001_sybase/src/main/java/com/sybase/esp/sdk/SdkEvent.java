package com.sybase.esp.sdk;

/**
 * Base interface for SDK Events. An event captures an asynchronous state change in the SDK. Categories include servers, ESP projects and data flow
 * events from subscribers.
 * 
 */
public interface SdkEvent<E extends Enum<E>> {
    /**
     * Tells callers which concrete event class to cast to before reading event-specific data.
     */
    public static enum Category {
        SERVER, ESP_PROJECT, SUBSCRIBER, PUBLISHER
    };

    public Category getCategory();

    public E getType();

    public SdkEventError<E> getError();

    /**
     * True when no further events will follow from the same source.
     */
    public boolean isFinal();
}
