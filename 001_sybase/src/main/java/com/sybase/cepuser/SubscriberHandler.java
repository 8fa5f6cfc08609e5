/*
 * Handles subscriber events by printing each event. On ERROR it also prints the error. On DATA it
 * counts the rows in the delivered message and prints that count.
 */
package com.sybase.cepuser;

import com.sybase.esp.sdk.Callback;
import com.sybase.esp.sdk.data.MessageReader;
import com.sybase.esp.sdk.data.SubscriberEvent;

import java.util.concurrent.Semaphore;

public class SubscriberHandler implements Callback<SubscriberEvent> {
    /**
     * Only the one-argument constructor sets this; the no-argument constructor leaves it null.
     */
    Semaphore sem = null;

    public SubscriberHandler() {
        super();
    }

    public SubscriberHandler ( Semaphore ps ) {
        sem = ps;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void processEvent(SubscriberEvent event) {
        // Reset on every call, so the printed count covers a single DATA message, not a running
        // total.
        int count = 0;
        System.out.println(event);
        switch ( event.getType() ) {
            case ERROR:
                System.out.println(event.getError());
                break;
            case DATA:
                MessageReader  r = event.getMessageReader();
                event.getStream();
                while ( r.hasNextRow() ) {
                    count++;
                    r.nextRowReader(); }
                System.out.println("Got recs:" + count);
                break;
            default:
                break;
        }
    }
}
