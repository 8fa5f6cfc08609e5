/*
 * Base for a publisher that connects to a project's gateway and moves through CLOSED, OPENED and
 * CONNECTED states under a read-write lock. In DIRECT access mode, connect, disconnect, close and
 * closeNow do their work at once on the caller's thread; in the other modes they queue a Command
 * and trigger the monitor, which later calls update to run the queued commands and send
 * PublisherEvents to listeners. update also turns selection-key readiness into READY or
 * DISCONNECTED events. Subclasses supply login, publishing, committing, disconnecting and the
 * per-stream message writers.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.SdkEventError;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Publishable;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.PublisherEvent;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.SocketDetails;
import com.sybase.esp.sdk.internal.DataAccess;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.EnumSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.login.LoginException;

public abstract class PublisherImpl extends DispatchableEntityImpl<PublisherEvent.Type,PublisherEvent> implements Publisher {

	/**
	 * Declaration order matters: disconnect compares ordinals, so CLOSED_STATE and OPENED_STATE
	 * both rank below CONNECTED_STATE.
	 */
	enum State 
	{
		CLOSED_STATE,
		OPENED_STATE,
		CONNECTED_STATE
	}
	
	enum Command 
	{
		CLOSE_CMD,
		CONNECT_CMD,
		DISCONNECT_CMD,
		PUBLISH_CMD,
		COMMIT_CMD
	}
	
	@Override
	public void connect() throws IOException,LoginException{
		try 
		{	
			m_lock.writeLock().lock();		
			
			if (m_state == State.CONNECTED_STATE ) 
			{	
				return;	// Already connected
			}
			
			if (m_state == State.CLOSED_STATE ) 
			{				
				throw new IllegalStateException("Publisher closed");
			}
			
			// DIRECT mode connects on the calling thread, so IOException and LoginException reach
			// the caller.
			if (m_accessMode == SDK.AccessMode.DIRECT ) 
			{	
				doConnect();
			} else 
			{
				// queue for the monitor to do
				m_commands.add(Command.CONNECT_CMD);
				// The command is only queued here; its result arrives later as a CONNECTED or
				// ERROR event from update.
				m_updater.getMonitor().triggerUpdate(this);
			}
		} 
		finally 
		{
			m_lock.writeLock().unlock();
		}
	}

	
	@Override
	public void disconnect() throws IOException 
	{
		try 
		{	
			m_lock.writeLock().lock();
			
			// Both CLOSED_STATE and OPENED_STATE are below CONNECTED_STATE, so either returns
			// quietly here.
			if (m_state.compareTo(State.CONNECTED_STATE)  < 0 ) 
			{	
				return;  // Not connected
			}
			
			if (m_state == State.CLOSED_STATE ) 
			{
				throw new IllegalStateException("Publisher closed");
			}
			
			if (m_accessMode == SDK.AccessMode.DIRECT ) 
			{	
				doDisconnect(false);
			} else 
			{
				// queue for the monitor to do
				m_commands.add(Command.DISCONNECT_CMD);
				m_updater.getMonitor().triggerUpdate(this);
			}
		} 
		finally 
		{
			m_lock.writeLock().unlock();
		}
	}
	
	@Override
	public void close() throws IOException {
		try 
		{	
			m_lock.writeLock().lock();			
			
			if (m_state == State.CLOSED_STATE ) 
			{
				return;	// Already closed
			}
			
			if (m_accessMode == SDK.AccessMode.DIRECT ) 
			{	
				// A connected publisher is disconnected before it is closed; close passes false
				// and closeNow passes true.
				if (m_state == State.CONNECTED_STATE )
				{
					doDisconnect(false);
				}
				doClose();
				closeEntity();
			} else 
			{
				// queue for the monitor to do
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
	public void closeNow() throws IOException 
	{
		try 
		{	
			m_lock.writeLock().lock();			
			
			if (m_state == State.CLOSED_STATE ) 
			{
				return;	// Already closed
			}
			
			if (m_accessMode == SDK.AccessMode.DIRECT ) 
			{	
				if (m_state == State.CONNECTED_STATE )
				{
					// Same sequence as close, but the disconnect is asked to happen at once.
					doDisconnect(true);
				}
				doClose();
				closeEntity();
			} else 
			{
				// queue for the monitor to do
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
	public boolean isClosed() 
	{
		return (m_state == State.CLOSED_STATE );
	}
	
	@Override
	public SocketDetails getSocketDetails() throws SocketException {
		// Socket details are only available while connected, since they come from the live data
		// access.
		if (m_state != State.CONNECTED_STATE)
		{
			throw new IllegalStateException("Publisher not connected");
		}
		if (m_state == State.CLOSED_STATE)
		{
			throw new IllegalStateException("Publisher closed");
		}
		SocketDetailsImpl sdi = new SocketDetailsImpl();
		
		// The three socket values are read while holding the access object's monitor, so they come
		// from one consistent view.
		synchronized (m_access)
		{
			sdi.m_receiveBufferSize = m_access.getReceiveBufferSize();
			sdi.m_sendBufferSize = m_access.getSendBufferSize();
			sdi.m_interfaceMtu = m_access.getInterfaceMtu();
		}
		
		return sdi;
	}

	@Override
	public Project getProject() 
	{
		if (m_state == State.CLOSED_STATE)
			throw new IllegalStateException("Publisher closed");
		
		return m_project; 
	}

	@Override
	public PublisherOptions getOptions() { 
		if (m_state == State.CLOSED_STATE)
			throw new IllegalStateException("Publisher closed");
		
		return m_options; 
	}

	@Override
	public abstract MessageWriter getMessageWriter(Stream stream) throws IOException;

	@Override
	public MessageWriter getMessageWriter(String streamName) throws IOException 
	{
		if (m_state != State.CONNECTED_STATE)
		{
			throw new IllegalStateException("Publisher not connected");
		}
		if (m_state == State.CLOSED_STATE)
		{
			throw new IllegalStateException("Publisher closed");
		}
		// The name is resolved through the project, then the stream overload supplied by the
		// subclass builds the writer.
		return this.getMessageWriter(m_project.getStream(streamName));
	}
	
	final ProjectImpl m_project;
	final PublisherOptions m_options;
	/**
	 * Its write lock is held across every state change in connect, disconnect, close and most
	 * update commands.
	 */
	final ReadWriteLock m_lock;
	

	@Override
	public abstract void publish(Publishable publishable) throws IOException;

	@Override
	EnumSet<PublisherEvent.Type>getNewEnumSet() 
	{		
		return EnumSet.noneOf(PublisherEvent.Type.class);
	}
	
	@Override
	public boolean isSelectable() 
	{
		return true;
	}	
	
	@Override
	public SelectableChannel getChannel() 
	{
		// The data access is created in doConnect, so before the first connect there is no channel
		// to return.
		return m_access.getChannel();
	}	

	abstract void doLogin() throws IOException, LoginException;

	abstract void doPublish() throws IOException;
	
	abstract void doCommit() throws IOException;
	
	abstract void doDisconnect(boolean now) throws IOException;
				
	@Override
	int getBufferSize() 
	{
		return 0;
	}

	State m_state;
	/**
	 * Started by doConnect when the configured buffer size is above zero.
	 */
	Thread m_publishThread = null;
	IOException m_backGroundException = null;		
	final String m_host;
	final int m_port;
	int m_token;
	final ByteOrder m_order;
	final Credentials m_creds;
	/**
	 * True only in DIRECT mode with a buffer size of zero or less.
	 */
	boolean m_doDirectWrite;
	Project.Deployment m_deployment;
	long m_totalPublished = 0L;
	
	SelectionKey m_selectionKey;
	
	ByteBuffer m_buffer;
	DataAccess m_access;
	/**
	 * Concurrent, so callers can add commands while the monitor thread polls them in update.
	 */
	Queue<Command> m_commands = new ConcurrentLinkedQueue<Command>();

	@Override
	public boolean update() 
	{
		Command c;
		// Commands run in the order they were queued; a case that returns leaves later commands
		// for the next update call.
		while ((c = m_commands.poll()) != null )
		{
			switch (c)
			{

			// A disconnect failure is ignored so the close still goes ahead.
			case CLOSE_CMD:
				try 
				{
					m_lock.writeLock().lock();	
					if (m_state == State.CONNECTED_STATE)
					{
						try 
						{
							doDisconnect(false);
						} catch (IOException ie)
						{
							// ignored							
						}
						informDistributionOfUpdate( new PublisherEvent(this, PublisherEvent.Type.DISCONNECTED,null));
					}

					// Checked after the disconnect step, so it sees whatever state doDisconnect
					// left behind.
					if (m_state == State.OPENED_STATE)
					{
						doClose();
						informDistributionOfUpdate( new PublisherEvent(this, PublisherEvent.Type.CLOSED,null) );
					}
				} finally 
				{
					m_lock.writeLock().unlock();
				}
				return false;			

			case CONNECT_CMD:
				try 
				{
					m_lock.writeLock().lock();
					doConnect();
					informDistributionOfUpdate( new PublisherEvent(this, PublisherEvent.Type.CONNECTED,null) );
					
					// register for writable only when data to be written
					m_selectionKey = m_updater.getMonitor().registerForSelectionMonitoring(this,SelectionKey.OP_WRITE);						
					return false;
				} catch (IOException ie)
				{
					// Connect and login failures become an ERROR event tagged with CONNECTED, and
					// the loop goes on to the next command.
					PublisherEvent eventData = new PublisherEvent(this, PublisherEvent.Type.ERROR, null);
					eventData.m_error = new SdkEventError<PublisherEvent.Type>(null, ie, PublisherEvent.Type.CONNECTED);
					informDistributionOfUpdate(eventData);
				} catch (LoginException le)
				{
					PublisherEvent eventData = new PublisherEvent(this, PublisherEvent.Type.ERROR, null);
					eventData.m_error = new SdkEventError<PublisherEvent.Type>(null, le, PublisherEvent.Type.CONNECTED);
					informDistributionOfUpdate(eventData);
				}
				finally 
				{
					m_lock.writeLock().unlock();
				}
				break;		
				
				
			case DISCONNECT_CMD:
				try 
				{
					m_lock.writeLock().lock();
					
					if (m_state != State.CONNECTED_STATE)
					{
						// Leaves the switch; the finally block still releases the lock.
						break; // can happen just after close			
					}
					doDisconnect(false);
					informDistributionOfUpdate( new PublisherEvent(this, PublisherEvent.Type.DISCONNECTED,null) );
					// stop updating selection monitor back to polled
					m_updater.getMonitor().registerForPolledMonitoring(this);
					m_updater.getMonitor().triggerUpdate(this);					
					return true;						
				} catch (IOException ie)
				{
					PublisherEvent eventData = new PublisherEvent(this, PublisherEvent.Type.ERROR, null);
					eventData.m_error = new SdkEventError<PublisherEvent.Type>(null, ie, PublisherEvent.Type.DISCONNECTED);
					informDistributionOfUpdate(eventData);
				}
				finally 
				{
					m_lock.writeLock().unlock();
				}
				break;		

				
			case PUBLISH_CMD:
				// Publish and commit run without taking the lock, and are skipped unless
				// connected.
				if (m_state != State.CONNECTED_STATE)
				{
					break; // can happen just after close			
				}
				try 
				{
					doPublish();
				} catch (IOException ie)
				{
					// A publish failure forces an immediate disconnect, ignores any error from it
					// and reports DISCONNECTED.
					try
					{
						doDisconnect(true);
					} catch (IOException ie1)
					{
						// ignored							
					}
					informDistributionOfUpdate(new PublisherEvent(this, PublisherEvent.Type.DISCONNECTED,null));
					return false;
				}
				break;
				
			case COMMIT_CMD:
				if (m_state != State.CONNECTED_STATE)
				{
					break; // can happen just after close			
				}
				try 
				{
					doCommit();
				} catch (IOException ie)
				{
					try
					{
						doDisconnect(true);
					} catch (IOException ie1)
					{
						// ignored							
					}
					informDistributionOfUpdate(new PublisherEvent(this, PublisherEvent.Type.DISCONNECTED,null));
					return false;
				}
				break;			
			}
		}

		// nothing more to handle once closed
		if ( m_state == PublisherImpl.State.CLOSED_STATE ) 
		{
			return false;
		}

		if (null != m_selectionKey) 
		{
			if (m_selectionKey.isValid())
			{
				try 
				{
					int bits = m_selectionKey.readyOps();
					if ((bits & SelectionKey.OP_WRITE) != 0)
					{
						// The key is cancelled on write readiness, so READY is sent once per
						// registration.
						m_selectionKey.cancel();
						informDistributionOfUpdate(new PublisherEvent(this, PublisherEvent.Type.READY,null));
					}
					// Read readiness is treated as the peer closing the connection.
					if ((bits & SelectionKey.OP_READ ) != 0)
					{
						// can only be a disconnect on a write channel
						try
						{
							doDisconnect(true);
						} 
						catch (IOException ie1)
						{
							// ignored
						}
						m_selectionKey.cancel();
						informDistributionOfUpdate(new PublisherEvent(this,PublisherEvent.Type.DISCONNECTED,null));
					}

				} catch (final CancelledKeyException cke) 
				{
					// ignored, means close beat us
				}
			}
		}	
		return true;
	}

	PublisherImpl(ProjectImpl project, ByteOrder order, 
			String host, int port, PublisherOptions options,Credentials creds)  {					
		
		m_project = project;
		m_options = options;
		m_host = host;
		m_port = port;
		
		m_order = order;
		// A 4096-byte buffer set to the byte order given at construction.
		m_buffer = ByteBuffer.allocate(4096);
		m_buffer.order(m_order);
		m_creds = creds;
		m_accessMode = options.getAccessMode();
		m_lock = new ReentrantReadWriteLock();
		m_state = State.OPENED_STATE;
		// CALLBACK mode takes both updater and dispatcher from the options, SELECT takes only the
		// updater, and both start under polled monitoring.
		if (m_accessMode == SDK.AccessMode.CALLBACK)
		{
			m_updater = (GenericMultiUpdaterImpl) m_options.getUpdater();
			m_dispatcher = (DispatcherImpl) m_options.getDispatcher();
			m_updater.getMonitor().registerForPolledMonitoring(this);
			m_doDirectWrite = false;
		} else if (m_accessMode == SDK.AccessMode.SELECT)
		{
			m_updater = (GenericMultiUpdaterImpl) m_options.getUpdater();
			m_updater.getMonitor().registerForPolledMonitoring(this);
			m_doDirectWrite = false;
		} else
		{
			if (m_options.getBufferSize() > 0 )
			{
				m_doDirectWrite = false;
			} else
			{
				m_doDirectWrite = true;
			}
		}
	}

	void doConnect() throws IOException,LoginException
	{
		// The data access must not already exist; this is only checked when assertions are
		// enabled.
		assert m_access == null;
		// Deployment and token are fetched on the first connect only; later reconnects reuse them.
		if (null == m_deployment )
		{
			// first time through
			m_deployment = m_project.getCurrentDeployment();
			m_token = m_project.m_token;
		}
		
		m_access = DataAccess.createDataAccess(m_deployment.getGatewayHost(), m_deployment.getGatewayPort(), m_order, false,m_deployment.isSslEnabled());
		m_access.open(true);
		doLogin();
		if (m_options.getBufferSize() > 0 )
			m_publishThread.start();
		// The state becomes CONNECTED only after open, login and the thread start succeed; an
		// exception leaves the state as it was.
		m_state =State.CONNECTED_STATE;
		
	}
	
	void doClose()
	{
		// The state is marked closed first, then the project drops the publisher and the monitor
		// stops watching it.
		m_state = State.CLOSED_STATE;
		m_project.closePublisher(this);
		if (m_updater != null)
			m_updater.getMonitor().stopMonitoring(this);		
		m_stopped.signal();
	}

}
