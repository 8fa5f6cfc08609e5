package com.sybase.esp.util.recorder;

import com.sybase.esp.sdk.data.SubscriberEvent;

/**
 * Users implement <CODE>RecordObserver</CODE> to specify an event handler and create their own recorder.
 **/
public interface RecordObserver
{
    
    /**
     * The event handler method that will be called every time the recorder observes an <code>SubscriberEvent</code>.
     * @param event The observed event.
     */
    public void notify(SubscriberEvent event);
    
    /**
     * Gets the unique name of the recorder observer implementation.
     * 
     * @return the name of the recorder.
     */
    public String getName();
}
