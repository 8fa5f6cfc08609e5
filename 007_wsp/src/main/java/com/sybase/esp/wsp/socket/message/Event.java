/*
 * Marker base class for event payloads such as ESPEvent.
 */
package com.sybase.esp.wsp.socket.message;

public abstract class Event
{
    protected Event()
    {
        ;
    }
}
