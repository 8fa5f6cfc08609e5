/*
 * Declares the contract for a remote project handle that reports its identity, lists and looks up
 * its streams, reads logs and statistics, manages guaranteed-delivery sessions, and hands out
 * publishers, subscribers, a debugger, an adapter controller and a clock. Because it extends
 * DispatchableEntity with ProjectEvent types, callers register callbacks or selectors for sets of
 * ProjectEvent.Type values and receive ProjectEvent objects for connection changes, warnings,
 * errors and closing. Most queries declare IOException, as they may need to reach the project.
 */
package com.sybase.esp.sdk;

import com.sybase.esp.sdk.adapter.AdapterController;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.Subscriber;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.sdk.debugger.Debugger;

import java.io.IOException;
import java.util.HashMap;

import javax.security.auth.login.LoginException;

/**
 * SDK representation of an ESP project.
 *
 * A project object must be connected before it can be interrogated for its topology.
 */
public interface Project
    extends DispatchableEntity<ProjectEvent.Type, ProjectEvent>
{
	/**
	 * ProjectEvent.toString prints this value in brackets before the event type, so it is what
	 * identifies the project in event text.
	 */
	public Uri
	    getUri();
	
	public String
	    getName();

	public String
	    getWorkspace();

	public Server
	    getServer();

	public Server.Application.Type
	    getType();

	/**
	 * Stream names are reported in separate groups (modelled, intermediate, system and error),
	 * each by its own call.
	 */
	public String[] 
	    getModelledStreamNames() throws IOException;

    public String[]
	    getIntermediateStreamNames() throws IOException;

    public String[] 
	    getSystemStreamNames() throws IOException;

    public String[] 
	    getErrorStreamNames() throws IOException;

	public Stream 
	    getStream(String streamName) throws IOException;

    public String
        getLog() throws IOException;

    public String
        getLogfileLines(int num) throws IOException;

    public HashMap 
        getStatistics(String statisticsType) throws IOException;

    public Deployment
        getCurrentDeployment() throws IOException;

	public boolean
	    isConnected();

    public boolean
	    isClosed();

    public boolean
	    isQuiesced() throws IOException;

    public boolean
	    isGDStream( String streamName ) throws IOException;

    public boolean
	    isGDCheckPointStream( String streamName ) throws IOException;

    public String[]
	    getActiveGDSessions() throws IOException;

    public String[]
	    getInactiveGDSessions() throws IOException;

    /**
     * Returns a boolean, so callers can learn whether the session was cancelled without an
     * exception.
     */
    public boolean
	    cancelGDSession( String sessionId ) throws IOException;

    /**
     * Connects to the project.
     *
     * @throws LoginException
     *             when authentication fails
     */
    public void
	    connect( int timeout_milliseconds ) throws IOException, LoginException;

    public void 
	    disconnect();

    public void
    	close() throws IOException;

    /**
     * Create a subscriber object.
     */
    public Subscriber 
	    createSubscriber() throws IOException;
    
    public Subscriber
	    createSubscriber( SubscriberOptions options ) 
		throws IOException;

    /**
     * The no-argument form sits beside an overload that takes PublisherOptions; the subscriber
     * pair above follows the same pattern.
     */
    public Publisher 
	    createPublisher() throws IOException;

    public Publisher
	    createPublisher(PublisherOptions options) 
		throws IOException;

    public Debugger getDebugger() throws IOException;

    public AdapterController getAdapterController() throws IOException;

    public Clock getClock() throws IOException;

    /**
     * Groups the host, ports, sizes, version and feature flags that getCurrentDeployment reports
     * for the running project.
     */
    public interface Deployment
    { 
	public String getHost();
	public int getCommandPort();
	public boolean isTopologyIgnored();
	public int getPid();
	public boolean isBigEndian();
	public int getLegacyMoneyPrecision();
	public int getDateSize();
	public int getAddressSize();
	public int getSqlPort();
	public int getPerformanceTimerInterval();
	public String getServerVersion();
	public String getGatewayHost();
	public int getGatewayPort();
	public boolean isSslEnabled();
	public boolean isAa();
	public String getAaRole();
	public boolean isWsEnabled();
	public String getInstanceId();
	public int getInstanceIndex();
    }
}
