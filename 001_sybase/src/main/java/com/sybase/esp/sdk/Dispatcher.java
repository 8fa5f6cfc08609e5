package com.sybase.esp.sdk;

/**
 * The dispatcher object is a high level interface providing a uniform programmatic
 * interface for SDK consumers to dispatch events via a dispatch(long maxTimeout) call.
 * The name of the dispatcher is returned by getDispatcherName().
 * 
 * Events are processed by callback objects implementing the Callback interface.
 */
public interface Dispatcher
{
    public String getDispatcherName();
    /**
     * Dispatches pending events, waiting at most maxTimeout. This interface does not fix the time
     * unit.
     */
    public void dispatch(long maxTimeout);
    public void startDispatcher();
    public boolean isStarted();
    public void stopDispatcher();
    public void setTracing(boolean tracingEnabled);
}
