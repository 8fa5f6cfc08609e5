/*
 * Manages a subscriber's life against a project's gateway: connecting with login, subscribing to
 * streams or to one SQL query, unsubscribing, disconnecting and closing. Each public operation
 * takes the write lock. In DIRECT access mode it then does the work at once through doConnect,
 * doSubscribe, doUnSubscribe, doDisconnect and doClose. In the other modes it queues a Command and
 * asks the updater's monitor to trigger update(), which drains the queue, reports each outcome as
 * a SubscriberEvent, and reads the next event once the selection key says the channel is readable.
 * Subclasses supply login and the subscribe exchanges, and share with this class the
 * pending-stream set, the subscribed map and the subscription state.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK.AccessMode;
import com.sybase.esp.sdk.SdkEventError;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.Subscriber;
import com.sybase.esp.sdk.data.SubscriberEvent;
import com.sybase.esp.sdk.data.SubscriberEvent.Type;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.sdk.internal.DataAccess;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.login.LoginException;

/**
 * Subclasses implement doLogin, doSubscribe and doUnSubscribe; this class sequences them and keeps
 * the state they rely on.
 */
public abstract class SubscriberImpl extends
    DispatchableEntityImpl<SubscriberEvent.Type, SubscriberEvent> implements
        Subscriber
{
    /**
     * Copied from the project's token when doConnect fetches a fresh deployment.
     */
    int m_token;
    /**
     * Reset to -1 by every doDisconnect; nothing in this class sets any other value.
     */
    int m_handle = -1;
    final ProjectImpl m_project;
    /**
     * While non-null, an SQL subscription is requested and every stream-subscribe method refuses
     * to run.
     */
    String m_subscriptionSql = null;
    
    /**
     * Streams currently subscribed; getSubscribedStreams returns its values outside SQL mode, and
     * doClose clears it.
     */
    final Map<Integer, Stream> m_streamSubscriptionMap = new HashMap<Integer, Stream>();
    
    
    /**
     * Sole element returned by getSubscribedStreams while the subscription state is SQL.
     */
    Stream m_sqlStream = null; 
        // this mapping is why doConnect
    // and connect have to distinguished
    // so that we can restore the state
    // of the subscriptions
    final Collection<Stream> m_subscribedStreams = m_streamSubscriptionMap
        .values();

    
    /**
     * Streams waiting for the next doSubscribe; doDisconnect moves subscribed streams back here so
     * a later connect restores them, and subscribeSql refuses while this set is non-empty.
     */
    final Set<Stream> m_streamsToSubscribe = new HashSet<Stream>();
    /**
     * Stream names queued by unsubscribeStream outside DIRECT mode; the UNSUBSCRIBE command drains
     * them.
     */
    final Set<String> m_streamsToUnsubscribe = new HashSet<String>();
    
    /**
     * Fundamentally this object is multiple reader OR
     * one writer.
     */
    final ReadWriteLock m_lock;
    /**
     * Supplies the user name sent with GD session requests and cancellations.
     */
    final Credentials m_creds;

    
    SubscriptionState m_subState;
    /**
     * Null whenever not connected; doConnect asserts it is null and doDisconnect closes it and
     * nulls it.
     */
    DataAccess m_access;
    ByteOrder m_order;
    String m_host;
    int m_port;
    /**
     * 4096-byte buffer in the subscriber's byte order; each GD request reads its whole reply into
     * it, overwriting what was there.
     */
    ByteBuffer m_buffer;
    /**
     * While null, update() reports success without attempting a read.
     */
    SelectionKey m_selectionKey;
    State m_state;
    final SubscriberOptions m_options;
    ProjectImpl.DeploymentImpl m_deployment;
    /**
     * True only after a GD request succeeded; cleared by a failed request, a successful cancel, or
     * disconnect().
     */
    boolean m_gd = false;
    private String m_gdName;
    
    /**
     * When already connected, it only repeats the GD session request from the options and opens no
     * new connection. DIRECT mode connects and then subscribes every pending stream; the other
     * modes defer both to update().
     */
    @Override
    public void connect() throws IOException, LoginException
    {
        try
        {
            m_lock.writeLock().lock();
            if (m_state == State.CONNECTED_STATE)
            {
                m_gd = setGDSubscriberSession(m_options.getGDSession());
                return;
            }
            if (m_state == State.CLOSED_STATE)
            {
                throw new IllegalStateException("Subscriber closed");
            }
            if (m_accessMode == AccessMode.DIRECT)
            {
                doConnect();
                doSubscribe(true);
            }
            else
            {
                m_commands.add(Command.CONNECT_CMD);
                m_updater.getMonitor().triggerUpdate(this);
            }
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }
    
    /**
     * m_gd is cleared straight away, even in queued modes where the actual disconnect happens
     * later in update().
     */
    @Override
    public void disconnect() throws IOException
    {
        try
        {
            m_lock.writeLock().lock();
            if (m_state == State.CLOSED_STATE)
            {
                throw new IllegalStateException("Subscriber closed");
            }
            if (m_accessMode == AccessMode.DIRECT)
            {
                doDisconnect();
            }
            else
            {
                m_commands.add(Command.DISCONNECT_CMD);
                m_updater.getMonitor().triggerUpdate(this);
            }
            m_gd = false;
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }
    
    /**
     * Repeat calls are no-ops. In DIRECT mode a connected subscriber is disconnected before
     * doClose, because doClose does not close the data access itself.
     */
    @Override
    public void close() throws IOException
    {
        try
        {
            m_lock.writeLock().lock();
            if (m_state == State.CLOSED_STATE)
            {
                return;
            }
            if (m_accessMode == AccessMode.DIRECT)
            {
                // doDisconnect runs only when connected; an opened but unconnected subscriber goes
                // straight to doClose.
                if (m_state == State.CONNECTED_STATE)
                {
                    doDisconnect();
                }
                doClose();
                closeEntity();
            }
            else
            {
                m_commands.add(Command.CLOSE_CMD);
                m_updater.getMonitor().triggerUpdate(this);
            }
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }
    
    @Override
    public Project getProject()
    {
        if (m_state == State.CLOSED_STATE)
        {
            throw new IllegalStateException("Subscriber closed");
        }
        return m_project;
    }
    
    /**
     * Zero-length array handed to toArray, so toArray allocates a result of the right size.
     */
    static final Stream[] EMPTY_STREAM_ARRAY = new Stream[0];
    
    /**
     * In SQL mode the result is the single SQL stream; otherwise it is an array snapshot of the
     * subscribed map's values, so later subscription changes do not alter it.
     */
    @Override
    public Stream[] getSubscribedStreams()
    {
        if (m_state == State.CLOSED_STATE)
        {
            throw new IllegalStateException("Subscriber closed");
        }
        if (m_subState == SubscriptionState.SUB_SQL_STATE)
        {
            return new Stream[]
                { m_sqlStream };
        }
        return m_streamSubscriptionMap.values()
            .toArray(EMPTY_STREAM_ARRAY);
    }
    
    
    /**
     * Concurrent queue because public methods add commands on caller threads while update() polls
     * them on the monitor's side; commands run in the order they were added.
     */
    Queue<Command> m_commands = new ConcurrentLinkedQueue<Command>();
    
    @Override
    public SubscriberOptions getOptions()
    {
        if (m_state == State.CLOSED_STATE)
        {
            throw new IllegalStateException("Subscriber closed");
        }
        return m_options;
    }
    
    public void setTracingLevel(int level)
    {
        throw new UnsupportedOperationException();
    }
    
    public void startBenchmarks()
    {
        throw new UnsupportedOperationException();
    }
    
    public void stopBenchmarks()
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * The name is resolved through the project before it is added to the pending set. The closed
     * and SQL checks run before the lock is taken.
     */
    @Override
    public void subscribeStream(String name) throws IOException
    {
        if (m_state == State.CLOSED_STATE)
        {
            throw new IllegalStateException("Subscriber closed");
        }
        final Stream stream;
        if (m_subState == SubscriptionState.SUB_SQL_STATE
            || m_subscriptionSql != null)
        {
            throw new IllegalStateException(
                "Cannot add streams to an active SQL subscription");
        }
        try
        {
            m_lock.writeLock().lock();
            stream = m_project.getStream(name);
            m_streamsToSubscribe.add(stream);
            if (m_accessMode == AccessMode.DIRECT)
            {
                
                doSubscribe(true);
            }
            else
            {
                m_commands.add(Command.SUBSCRIBE_CMD);
                m_updater.getMonitor().triggerUpdate(this);
            }
        }
        catch (IOException ioe)
        {
            // doDisconnect first moves the subscribed streams into the pending set, and the clear
            // then drops them as well. After a failure the subscriber is opened but unconnected
            // and remembers no streams. For example, with A subscribed and B being added, both are
            // forgotten.
            doDisconnect();
            m_streamsToSubscribe.clear();
            m_subscriptionSql = null;
            throw ioe;
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }
    
    /**
     * Every name is resolved and added first, so the whole batch goes through one doSubscribe or
     * one queued command. Failure handling matches the single-name form.
     */
    @Override
    public void subscribeStreams(String[] names) throws IOException
    {
        if (m_state == State.CLOSED_STATE)
        {
            throw new IllegalStateException("Subscriber closed");
        }
        if (m_subState == SubscriptionState.SUB_SQL_STATE
            || m_subscriptionSql != null)
        {
            throw new IllegalStateException(
                "Cannot add streams to an active SQL subscription");
        }
        try
        {
            m_lock.writeLock().lock();
            for (String name : names)
            {
                m_streamsToSubscribe.add(m_project.getStream(name));
            }
            if (m_accessMode == AccessMode.DIRECT)
            {
                doSubscribe(true);
            }
            else
            {
                m_commands.add(Command.SUBSCRIBE_CMD);
                m_updater.getMonitor().triggerUpdate(this);
            }
        }
        catch (IOException ioe)
        {
            doDisconnect();
            m_streamsToSubscribe.clear();
            m_subscriptionSql = null;
            throw ioe;
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }
    
    
    /**
     * Same as the name-based form, except that the Stream is added as given, with no lookup.
     */
    @Override
    public void subscribeStream(Stream stream) throws IOException
    {
        if (m_state == State.CLOSED_STATE)
        {
            throw new IllegalStateException("Subscriber closed");
        }
        if (m_subState == SubscriptionState.SUB_SQL_STATE
            || m_subscriptionSql != null)
        {
            throw new IllegalStateException(
                "Cannot add streams to an active SQL subscription");
        }
        try
        {
            m_lock.writeLock().lock();
            m_streamsToSubscribe.add(stream);
            if (m_accessMode == AccessMode.DIRECT)
            {
                
                doSubscribe(true);
            }
            else
            {
                m_commands.add(Command.SUBSCRIBE_CMD);
                m_updater.getMonitor().triggerUpdate(this);
            }
        }
        catch (IOException ioe)
        {
            doDisconnect();
            m_streamsToSubscribe.clear();
            m_subscriptionSql = null;
            throw ioe;
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }
    
    /**
     * While connected (m_access non-null), each GD-enabled stream also triggers a GD session
     * request named after that stream, and m_gd ends with the last request's result. For example,
     * if A succeeds and B fails, m_gd is false but m_gdName still holds A.
     */
    @Override
    public void subscribeStreams(Stream[] streams) throws IOException
    {
        if (m_state == State.CLOSED_STATE)
        {
            throw new IllegalStateException("Subscriber closed");
        }
        if (m_subState == SubscriptionState.SUB_SQL_STATE
            || m_subscriptionSql != null)
        {
            throw new IllegalStateException(
                "Cannot add streams to an active SQL subscription");
        }
        try
        {
            m_lock.writeLock().lock();

            for (Stream stream : streams)
            {
            	m_streamsToSubscribe.add(stream);
                if(stream.isGDEnabled() && m_access != null)
                {
                	m_gd = setGDSubscriberSession(stream.getName());
                }
            }
            if (m_accessMode == AccessMode.DIRECT)
            {
                doSubscribe(true);
            }
            else
            {
                m_commands.add(Command.SUBSCRIBE_CMD);
                m_updater.getMonitor().triggerUpdate(this);
            }
        }
        catch (IOException ioe)
        {
            doDisconnect();
            m_streamsToSubscribe.clear();
            m_subscriptionSql = null;
            throw ioe;
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }
    
    /**
     * A null name returns false with no I/O. Otherwise it writes one row holding the
     * REQUEST_GD_MODE opcode, the user and the name, then reads the whole reply. Only an
     * EXP_SUCCESS reply stores the name and sets m_gd. A failed reply returns false and leaves
     * m_gdName as it was. It needs an open m_access.
     */
    boolean setGDSubscriberSession(String gdName)
	    throws IOException
    {
        if(gdName!=null)
        {
	        RelativeRowWriterImplV2 writer = new RelativeRowWriterImplV2(
	                null,
	                2,
	                0,
	                -1, 
	                null);
	        writer.startRow();
	        writer.setOperation(GatewayBlockOpcode.REQUEST_GD_MODE);
	        writer.setString(m_creds.getUser());
	        writer.setString(gdName);
	        writer.endRow();
	        m_access.write(writer.getBuffer());
	        m_access.readWhole(m_buffer);
	        if (DataBufferHelperV2.getOperationEnum(m_buffer) != GatewayBlockOpcode.EXP_SUCCESS)
	            return false;
	    	m_gdName = gdName;
	    	m_gd = true;
	    	return true;
        }
        return false;
    }
    
    /**
     * Returns the name from the last successful request; disconnect() clears m_gd but not this
     * name.
     */
    String getGDSubscriberSession() throws IOException
    {
		return m_gdName;
    }
    
    @Override
	public boolean isGD() throws IOException 
	{
    	return m_gd;
	}

    /**
     * Sends CANCEL_GD_MODE only when a session is active and the given name matches it, ignoring
     * case. For example, with "Orders" active, "orders" sends the cancel, while "Trades" returns
     * false with no I/O. Only an EXP_SUCCESS reply clears the session.
     */
    boolean cancelGDSubscriberSession(String gdName) throws IOException
    {
    	if(gdName!=null && m_gdName !=null && m_gd == true)
    	{
	    	if(!m_gdName.equalsIgnoreCase(gdName))
	    			return false;

	        RelativeRowWriterImplV2 writer = new RelativeRowWriterImplV2(null,
	                2,
	                0,
	                -1, 
	                null);
	
	        writer.startRow();
	        writer.setOperation(GatewayBlockOpcode.CANCEL_GD_MODE);
	        writer.setString(m_creds.getUser());
	        writer.setString(gdName);
	        writer.endRow();
	        m_access.write(writer.getBuffer());
	        m_access.readWhole(m_buffer);
	        if (DataBufferHelperV2.getOperationEnum(m_buffer) != GatewayBlockOpcode.EXP_SUCCESS)
	            return false;
	    	m_gdName = null;
	    	m_gd = false;
	    	return true;
    	}
    	return false;
    }

    
    /**
     * Refused while a regular subscription exists or any stream is pending. Unlike the stream
     * methods, an IOException is not caught here, so m_subscriptionSql stays set after a failure.
     * Outside DIRECT mode the update is triggered only when an updater exists; otherwise the
     * command waits in the queue.
     */
    @Override
    public void subscribeSql(String sql) throws IOException
    {
        if (m_state == State.CLOSED_STATE)
        {
            throw new IllegalStateException("Subscriber closed");
        }
        if (m_subState == SubscriptionState.SUB_REGULAR_STATE
            || m_streamsToSubscribe.size() != 0)
        {
            throw new IllegalStateException(
                "Cannot sql subscribe to a regular subscription");
        }
        try
        {
            m_lock.writeLock().lock();
            m_subscriptionSql = sql;
            if (m_accessMode == AccessMode.DIRECT)
            {
                doSubscribe(true);
            }
            else
            {
                m_commands.add(Command.SUBSCRIBE_CMD);
                if (m_updater != null)
                {
                    m_updater.getMonitor().triggerUpdate(this);
                }
            }
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
    }
    
    public void unsetCallback(int events)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Delegates by name, so the same failure and queuing rules apply.
     */
    @Override
    public void unsubscribeStream(Stream s) throws IOException
    {
        unsubscribeStream(s.getName());
    }
    
    /**
     * DIRECT mode unsubscribes at once; other modes queue the name for update(). A failure
     * disconnects, clears pending streams and SQL, and rethrows.
     */
    @Override
    public void unsubscribeStream(String s) throws IOException
    {
        if (m_state == State.CLOSED_STATE)
        {
            throw new IllegalStateException("Subscriber closed");
        }
        
        try
        {
            m_lock.writeLock().lock();
            if (m_accessMode == AccessMode.DIRECT)
            {
                doUnSubscribe(s);
            }
            else
            {
                m_streamsToUnsubscribe.add(s);
                m_commands.add(Command.UNSUBSCRIBE_CMD);
                m_updater.getMonitor().triggerUpdate(this);
            }
        }
        catch (IOException ioe)
        {
            doDisconnect();
            m_streamsToSubscribe.clear();
            m_subscriptionSql = null;
            throw ioe;
        }
        finally
        {
            m_lock.writeLock().unlock();
        }
        
    }
    
    /**
     * Starts opened, unsubscribed and with no data access. CALLBACK mode takes both the updater
     * and the dispatcher from the options, and SELECT mode takes only the updater. Both register
     * for polled monitoring; DIRECT mode registers with no monitor.
     */
    SubscriberImpl(
        ProjectImpl parent,
        ByteOrder order,
        final String host,
        final int port,
        SubscriberOptions o,
        final Credentials creds)
    {
        this.m_project = parent;
        this.m_options = o;
        this.m_host = host;
        this.m_port = port;
        this.m_order = order;
        this.m_state = State.OPENED_STATE;
        this.m_subState = SubscriptionState.SUB_UNSUBSCRIBED_STATE;
        // Buffer capacity is fixed at 4096 bytes here and gets the subscriber's byte order on the
        // next step.
        this.m_buffer = ByteBuffer.allocate(4096);

        m_buffer.order(m_order);
        this.m_access = null;
        this.m_creds = creds;
        this.m_accessMode = o.getAccessMode();
        this.m_lock = new ReentrantReadWriteLock();
        if (m_accessMode == AccessMode.CALLBACK)
        {
            m_updater = (GenericMultiUpdaterImpl) m_options.getUpdater();
            m_dispatcher = (DispatcherImpl) m_options.getDispatcher();
            m_updater.getMonitor().registerForPolledMonitoring(this);
        }
        else if (m_accessMode == AccessMode.SELECT)
        {
            m_updater = (GenericMultiUpdaterImpl) m_options.getUpdater();
            m_updater.getMonitor().registerForPolledMonitoring(this);
        }
    }
    
    /**
     * Starts each event-type set empty.
     */
    @Override
    EnumSet<SubscriberEvent.Type> getNewEnumSet()
    {
        return EnumSet.noneOf(SubscriberEvent.Type.class);
    }
    
    @Override
    int getBufferSize()
    {
        return 0;
    }
    
    @Override
    public boolean isSelectable()
    {
        return true;
    }
    
    /**
     * Usable only while connected, because m_access is null at any other time.
     */
    @Override
    public SelectableChannel getChannel()
    {
        return m_access.getChannel();
    }
    
    /**
     * Returns false once the subscriber is closed and true otherwise. Queued commands run before
     * any read, and a command that returns ends this call, leaving the rest of the queue for later
     * calls.
     */
    @Override
    public boolean update()
    {
        // deliver any undelivered events
        if (m_event != null)
        {
            return true;
        }
        Command curCommand;
        while ((curCommand = m_commands.poll()) != null)
        {
            switch (curCommand)
            {
            // For a connected subscriber both branches run, because doDisconnect leaves the state
            // OPENED. The dispatch order is DISCONNECTED, then CLOSED.
            case CLOSE_CMD:
                try
                {
                    m_lock.writeLock().lock();
                    if (m_state == State.CONNECTED_STATE)
                    {
                        try
                        {
                            doDisconnect();
                        }
                        catch (IOException e)
                        {
                            // ignore
                        }
                        informDistributionOfUpdate(new SubscriberEvent(
                            this,
                            Type.DISCONNECTED,
                            null,
                            null));
                        
                    }
                    if (m_state == State.OPENED_STATE)
                    {
                        doClose();
                        informDistributionOfUpdate(new SubscriberEvent(
                            this,
                            Type.CLOSED,
                            null,
                            null));
                    }
                    // False ends monitoring; doClose has already emptied the command queue.
                    return false;
                }
                finally
                {
                    m_lock.writeLock().unlock();
                }
            // The lock is taken before the try here, and the continue below still passes through
            // finally, which unlocks it.
            case CONNECT_CMD:
                m_lock.writeLock().lock();
                try
                {
                    if (m_state != State.OPENED_STATE)
                    {
                        // CONNECT is ignored unless the subscriber is opened and unconnected, for
                        // example when it is already connected.
                        continue;
                    }
                    doConnect();
                    informDistributionOfUpdate(new SubscriberEvent(
                        this,
                        Type.CONNECTED,
                        null,
                        null));
                    // Subscribes whatever is pending right after connecting, so a SUBSCRIBE
                    // command dropped earlier for lack of a connection is still served. For
                    // example, a queue of SUBSCRIBE then CONNECT subscribes once.
                    return doSubscribe(true);
                }
                catch (IOException ioe)
                {
                    SubscriberEvent event = new SubscriberEvent(
                        this,
                        Type.ERROR,
                        null,
                        null);
                    event.m_error = new SdkEventError<SubscriberEvent.Type>(
                        null,
                        ioe,
                        Type.CONNECTED);
                    informDistributionOfUpdate(event);
                    return true;
                }
                catch (LoginException le)
                {
                    SubscriberEvent event = new SubscriberEvent(
                        this,
                        Type.ERROR,
                        null,
                        null);
                    event.m_error = new SdkEventError<SubscriberEvent.Type>(
                        null,
                        le,
                        Type.CONNECTED);
                    informDistributionOfUpdate(event);
                    return true;
                }
                finally
                {
                    m_lock.writeLock().unlock();
                }
            // A SUBSCRIBE polled while unconnected is dropped, not re-queued; the pending set
            // keeps the streams for the next connect.
            case SUBSCRIBE_CMD:
                if (m_state != State.CONNECTED_STATE)
                {
                    continue;
                }
                try
                {
                    m_lock.writeLock().lock();
                    return doSubscribe(true);
                }
                catch (IOException ioe)
                {
                    // Pending streams are discarded on failure, so a retry has to name them again.
                    m_streamsToSubscribe.clear();
                    SubscriberEvent event = new SubscriberEvent(
                        this,
                        Type.ERROR,
                        null,
                        null);
                    event.m_error = new SdkEventError<SubscriberEvent.Type>(
                        null,
                        ioe,
                        Type.SUBSCRIBED);
                    informDistributionOfUpdate(event);
                    return true;
                }
                finally
                {
                    m_lock.writeLock().unlock();
                }
            case UNSUBSCRIBE_CMD:
                if (m_state != State.CONNECTED_STATE)
                {
                    continue;
                }
                try
                {
                    m_lock.writeLock().lock();
                    // Each queued name is removed in turn. The set is cleared only when all
                    // succeed, so after a failure the names stay queued for the next UNSUBSCRIBE
                    // command.
                    for (String stream : m_streamsToUnsubscribe)
                    {
                        doUnSubscribe(stream);
                    }
                    m_streamsToUnsubscribe.clear();
                }
                catch (IOException ioe)
                {
                    m_streamsToSubscribe.clear();
                    SubscriberEvent event = new SubscriberEvent(
                        this,
                        Type.ERROR,
                        null,
                        null);
                    event.m_error = new SdkEventError<SubscriberEvent.Type>(
                        null,
                        ioe,
                        Type.SUBSCRIBED);
                    informDistributionOfUpdate(event);
                    return true;
                }
                finally
                {
                    m_lock.writeLock().unlock();
                }
                // Unlike the other commands, a successful unsubscribe carries on to the next
                // queued command.
                continue;
                
            // After disconnecting, the subscriber re-registers for polling and triggers another
            // update. No return follows, so the loop carries on with the next command.
            case DISCONNECT_CMD:
                try
                {
                    m_lock.writeLock().lock();
                    if (m_state == State.CONNECTED_STATE)
                    {
                        doDisconnect();
                        informDistributionOfUpdate(new SubscriberEvent(this,
                            Type.DISCONNECTED,
                            null,
                            null));
                        m_updater.getMonitor().registerForPolledMonitoring(this);
                        m_updater.getMonitor().triggerUpdate(this);
                    }
                    
                }
                catch (IOException ioe)
                {
                    SubscriberEvent event = new SubscriberEvent(
                        this,
                        Type.ERROR,
                        null,
                        null);
                    event.m_error = new SdkEventError<SubscriberEvent.Type>(
                        null,
                        ioe,
                        Type.DISCONNECTED);
                    informDistributionOfUpdate(event);
                }
                finally
                {
                    m_lock.writeLock().unlock();
                }
                
            }
        }
        // Reached once the queue is empty; a closed subscriber stops being monitored.
        if (m_state == State.CLOSED_STATE)
        {
            return false;
        }
        if (null == m_selectionKey)
        {
            return true;
        }
        
        int readyOps = 0;
        
        try
        {
            // A cancelled key means nothing can be read now, but monitoring continues.
            readyOps = m_selectionKey.readyOps();
        }
        catch (CancelledKeyException cke)
        {
            return true;
        }
        // see if the socket is readable
        if ((readyOps & SelectionKey.OP_READ) != 0)
        {
            try
            {
                // Reads one event only when the channel is readable, and passes it straight to
                // distribution.
                informDistributionOfUpdate(getNextEvent());
            }
            catch (IOException ioe)
            {
                // A read failure is reported with no event type, then the connection is dropped
                // and the subscriber re-registers and triggers an update. The ignored exception
                // cannot come from doDisconnect, which swallows close errors.
                SubscriberEvent event = new SubscriberEvent(
                    this,
                    Type.ERROR,
                    null,
                    null);
                event.m_error = new SdkEventError<SubscriberEvent.Type>(
                    null,
                    ioe,
                    null);
                informDistributionOfUpdate(event);
                try
                {
                    doDisconnect();
                    m_updater.getMonitor().registerForPolledMonitoring(this);
                }
                catch (IOException ignored)
                {
                    // shouldn't happen
                }
                m_updater.getMonitor().triggerUpdate(this);
            }
        }
        return true;
    }
    
    /**
     * The caller must have disconnected first. The deployment and token are fetched only when none
     * is held, and doDisconnect clears the deployment, so every reconnect uses the gateway host
     * and port current at that moment. The state becomes CONNECTED before the GD request, so a GD
     * failure still leaves it connected.
     */
    public void doConnect() throws IOException, LoginException
    {
        assert m_access == null;
        if (null == m_deployment)
        {
            m_deployment = (ProjectImpl.DeploymentImpl) m_project
                .getCurrentDeployment();
            m_token = this.m_project.m_token;
        }
        m_access = DataAccess.createDataAccess(
            m_deployment.getGatewayHost(),
            m_deployment.getGatewayPort(),
            m_order,
            false, 
            false);
        // The connection is opened before login, because doLogin talks over m_access.
        m_access.open(true);
        
        
        // perform login
        doLogin();
        m_state = State.CONNECTED_STATE;
        m_gd = setGDSubscriberSession(m_options.getGDSession());
    }
    
    /**
     * Called by doConnect after the data access is opened and before the state becomes CONNECTED.
     */
    abstract void doLogin() throws IOException, LoginException;
    
    /**
     * A missing access and close errors are both tolerated. The state returns to opened and the
     * deployment is dropped. Subscribed streams move back into the pending set, so with A and B
     * subscribed and C pending, the pending set becomes A, B and C and the map is emptied.
     */
    public void doDisconnect() throws IOException
    {
        if (null != m_access)
        {
            try
            {
                m_access.close();
            }
            catch (IOException io)
            {
                // possible it is already closed
            }
            m_access = null;
        }
        m_state = State.OPENED_STATE;
        m_handle = -1;
        m_deployment = null;
        
        /*
         * Pull back all regularly subscribed streams.
         */
        m_subState = SubscriptionState.SUB_UNSUBSCRIBED_STATE;
        m_streamsToSubscribe.addAll(m_subscribedStreams);
        // Clearing the values view empties the backing map itself.
        m_subscribedStreams.clear();
        
    }
    
    /**
     * Marks the subscriber closed, detaches it from its project and monitor, signals m_stopped,
     * and drops all subscription and command state. It does not close m_access, so callers
     * disconnect before calling it.
     */
    public void doClose()
    {
        m_state = State.CLOSED_STATE;
        m_project.closeSubscriber(this);
        if (null != m_updater)
        {
            m_updater.getMonitor().stopMonitoring(this);
        }
        m_stopped.signal();
        m_streamSubscriptionMap.clear();
        m_commands.clear();
        m_streamsToSubscribe.clear();
    }
    
    @Override
    public boolean isClosed()
    {
        return m_state == State.CLOSED_STATE;
    }
    
    /**
     * update() returns this method's result, so it decides whether the subscriber stays monitored;
     * the flag says whether a subscribe request is sent.
     */
    abstract boolean doSubscribe(boolean sendSubscribe) throws IOException;
    
    abstract boolean doUnSubscribe(String s) throws IOException;
    
    // when IOExceptions occur it can occur that
    // gateway info is stale and we
    // must reconnect
    public boolean processIOException(IOException e)
    {
        try
        {
            doDisconnect();
            doConnect();
            doSubscribe(false);

        }
        catch (IOException ioe)
        {
            return false;
        }
        catch (LoginException le)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Each flag has its own bit, so flags combine by OR into one int; for example, LOSSY and
     * PULSED give 1 | 16 = 17.
     */
    enum SubscriptionFlag
    {
        LOSSY(1), NOBASE(2), DISTRIBUTED(4), DROPPABLE(8), PULSED(16), PRESERVE_BLOCKS(
            32), SHINETHROUGH(64);
        int m_flag;
        
        int flag()
        {
            return m_flag;
        }
        
        SubscriptionFlag(int flag)
        {
            this.m_flag = flag;
        }
    }
    
    /**
     * OPENED after construction or disconnect, CONNECTED after doConnect, and CLOSED is final.
     */
    enum State
    {
        CLOSED_STATE, OPENED_STATE, CONNECTED_STATE
    }
    
    /**
     * Operations queued outside DIRECT mode and carried out by update().
     */
    enum Command
    {
        CLOSE_CMD, CONNECT_CMD, DISCONNECT_CMD, SUBSCRIBE_CMD, UNSUBSCRIBE_CMD
    }
    
    /**
     * Regular and SQL subscriptions exclude each other; the subscribe methods check this state.
     */
    enum SubscriptionState
    {
        SUB_UNSUBSCRIBED_STATE, SUB_REGULAR_STATE, SUB_SQL_STATE
    }
    
}
