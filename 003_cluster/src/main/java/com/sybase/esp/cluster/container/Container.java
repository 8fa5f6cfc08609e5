/*
 * Keeps an application process attached to one of a list of cluster managers, using web socket
 * connections and XML-RPC calls keyed by a session id. start() creates a ConnectionManager, which
 * tries manager addresses until one accepts open, associate and, the first time only, register. It
 * then runs a heartbeat thread on that Connection. Replies from the managers replace the shared
 * manager list, and registration fills the workspace name, application name and index. Subclasses
 * implement stopRequested(), which is called when a manager reports a stopped status or when
 * reconnecting after a dropped connection fails.
 */
package com.sybase.esp.cluster.container;

import com.sybase.esp.cluster.websocket.WebSocketClient;
import com.sybase.esp.cluster.websocket.WebSocketEventHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public abstract class Container {
	private static Logger LOGGER = Logger.getLogger(Container.class);

	private ConnectionManager m_connectionManager;

	private String m_sessionId;

	private List<String> m_managers;

	private String m_workspaceName;

	private String m_applicationName;

	private int m_applicationIndex;

	/**
	 * Interruption ends the sleep early without rethrowing or restoring the interrupt flag.
	 */
	public static void sleep(long milliSeconds) {
		try {
			Thread.sleep(milliSeconds);
		} catch (InterruptedException e) {
		}
	}

	public Container(String sessionId, List<String> managers) {
		m_sessionId = sessionId;
		// Takes a copy, so later replacements of the list by manager replies never touch the
		// caller's list.
		m_managers = new LinkedList<String>(managers);
	}

	/**
	 * The result of ConnectionManager.start is not used; this returns true even when no manager
	 * was reached.
	 */
	public boolean start() {
		m_connectionManager = new ConnectionManager();
		m_connectionManager.start(m_managers);
		
		return true;
	}

	/**
	 * No caller shown here uses the returned boolean.
	 */
	public abstract boolean stopRequested();

	/**
	 * These three getters return null, null and 0 until a registration reply has been processed.
	 */
	public String getWorkspaceName() {
		return m_workspaceName;
	}

	public String getApplicationName() {
		return m_applicationName;
	}

	public int getApplicationIndex() {
		return m_applicationIndex;
	}

	private class ConnectionManager {
		/**
		 * Bounds the retry window of open in milliseconds. It starts at 20000 and is replaced by
		 * the manager's value on registration.
		 */
		private long m_applicationHeartbeatTimeout = 20000L;

		private Connection m_currentConnection = null;

		/**
		 * Registration happens once per ConnectionManager; later reconnects only associate.
		 */
		private boolean m_registered = false;

		public ConnectionManager() {
		}

		public boolean start(List<String> managers) {
			return open(null, managers);
		}

		/**
		 * Repeats passes until the timeout runs out. Each pass tries every manager except the
		 * current connection's, then retries the current one. For example, with managers [A, B]
		 * and current A, a pass tries B and then A. The first success returns true.
		 */
		public boolean open(Connection restartingConnection, List<String> managers) {
			long timeStarted = System.currentTimeMillis();
			while (System.currentTimeMillis() - timeStarted < m_applicationHeartbeatTimeout) {
				for (String manager : managers) {
					if (m_currentConnection != null
							&& manager.equals(m_currentConnection.m_manager)) {
						continue;
					}
					LOGGER.info("Container.ConnectionManager opening manager="
							+ manager);
					if (open(manager)) {
						LOGGER.info("Container.ConnectionManager opened manager="
								+ manager);
						return true;
					}
					
                    LOGGER.info("Container.ConnectionManager failed opening manager=" + manager);
				}
        if (m_currentConnection != null)
        {
          if (open(m_currentConnection.m_manager))
            return true;
        }
			}
			
			// Applies only when onClose passed in the live connection. start passes null, so a
			// first-connect failure just returns false.
			if (restartingConnection != null &&
					restartingConnection == m_currentConnection)
				stopRequested();
			return false;
		}

		/**
		 * Order is open, associate, register on first success, then heartbeats. A connection that
		 * fails associate or register is closed without locking, because no other thread holds it
		 * yet.
		 */
		public boolean open(String manager) {
			LOGGER.info("Container.ConnectionManager.open() manager=" + manager);

			Connection connection = new Connection();
			if (connection.open(manager)) {
				LOGGER.info("Container.ConnectionManager.open() opened manager="
						+ manager);

				if (connection.associate()) {
					LOGGER
							.info("Container.ConnectionManager.open() associated manager="
									+ manager);

					if (!m_registered) {
						LOGGER
								.info("Container.ConnectionManager.open() registering manager="
										+ manager);
						if (!connection.register()) {
							connection.close(false);
							return false;
						}
						LOGGER
								.info("Container.ConnectionManager.open() registered manager="
										+ manager);
            // In this case it returns true but leaves m_registered false, does not make the
            // connection current and starts no heartbeats.
            if (connection.m_stopRequested)
            {
                LOGGER
                    .info("Container.ConnectionManager.open() stopRequested manager="
                        + manager);

              stopRequested();
              return true;
            }
            
						m_registered = true;
					}

					if (m_registered) {
						LOGGER
								.info("Container.ConnectionManager.open() starting heartbeats manager="
										+ manager);
						// Making it current first lets a later failover pass skip this manager.
						m_currentConnection = connection;
						connection.startHeartbeats();
						LOGGER
								.info("Container.ConnectionManager.open() started heartbeats manager="
										+ manager);
						return true;
					}
				} else {
					LOGGER
							.info("Container.ConnectionManager.open() failed associating manager="
									+ manager);
					connection.close(false);
				}
			} else
				LOGGER
						.info("Container.ConnectionManager.open() failed opening manager="
								+ manager);
			
			return false;
		}

		private class Connection implements
				WebSocketEventHandler.OnClose,
				WebSocketEventHandler
		{
			/**
			 * Set only after WebSocketClient.open succeeds, so a failed open leaves it null.
			 */
			private String m_manager;

			/**
			 * Taken from each reply; the heartbeat loop switches to it whenever it differs from
			 * m_manager.
			 */
			private String m_primaryManager;

			private boolean m_stopRequested = false;

			private WebSocketClient m_client;

			private Thread m_heartbeatThread;

			private boolean m_heartbeatRunning = false;

			/**
			 * Guards close(true), which the heartbeat thread calls when switching to the primary
			 * manager.
			 */
			private ReentrantReadWriteLock m_rwLock = new ReentrantReadWriteLock();

			private void readLock(boolean lock) {
				if (lock)
					m_rwLock.readLock().lock();
			}

			private void readUnlock(boolean lock) {
				if (lock)
					m_rwLock.readLock().unlock();
			}

			private void writeLock(boolean lock) {
				if (lock)
					m_rwLock.writeLock().lock();
			}

			private void writeUnlock(boolean lock) {
				if (lock)
					m_rwLock.writeLock().unlock();
			}

			/**
			 * Overwrites the primary on each reply, even with null when the key is absent. The
			 * manager list is replaced only when "manager-list" is present, and each entry is cast
			 * to String.
			 */
			private void setManagers(Map<String, Object> map) {
				m_primaryManager = (String) map.get("manager-primary");
				Object[] objs = (Object[]) map.get("manager-list");
				if (objs != null) {
					List<String> managers = new LinkedList<String>();
					for (Object obj : objs) {
						managers.add((String) obj);
					}
					m_managers = managers;
				}
			}

			/**
			 * Passes itself as the event handler, so onClose runs when this socket closes. Any
			 * exception yields false.
			 */
			public boolean open(String manager) {
				try {
					LOGGER
							.info("Container.ConnectionManager.Connection.open() manager="
									+ manager);

					m_client = WebSocketClient.open(manager, this);
					m_manager = manager;

          LOGGER
              .info("Container.ConnectionManager.Connection.open() established connection to..."
                  + manager);
          return true;
				} catch (Exception e) {
			    LOGGER
	            .info("Container.ConnectionManager.Connection.open() caught exception trying to open connection to..."
	                + manager);
					e.printStackTrace();
				}

				return false;
			}

			/**
			 * Sends a single map holding the session id. It returns true only for rpc-status
			 * "success", and only XmlRpcException is caught.
			 */
			public boolean associate() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("session-id", m_sessionId);
				Vector<Object> rpcParams = new Vector<Object>();
				rpcParams.add(params);
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> result = (Map<String, Object>) m_client
							.execute("Manager.associateApplication", rpcParams
									.toArray());
					if (!"success".equals(result.get("rpc-status")))
						return false;

					setManagers(result);
					return true;
				} catch (XmlRpcException e) {
					e.printStackTrace();
				}
				return false;
			}

			/**
			 * Sends the session id, a fixed address and three fixed key pairs.
			 */
			public boolean register() {
				Map<String, String> appKeys = new HashMap<String, String>();
				appKeys.put("key1", "value1");
				appKeys.put("key2", "value2");
				appKeys.put("key3", "value3");

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("session-id", m_sessionId);
				params.put("application-address", "http://localhost:8080");
				params.put("application-keys", appKeys);
				Vector<Object> rpcParams = new Vector<Object>();
				rpcParams.add(params);
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> result = (Map<String, Object>) m_client
							.execute("Manager.registerApplication", rpcParams
									.toArray());
					if (!"success".equals(result.get("rpc-status")))
						return false;

					// A stopped reply returns before the names, index and timeout are read, so
					// those keep their earlier values.
					if ("stopped".equals(result.get("requested-status"))) {
						m_stopRequested = true;
						return true;
					}

					setManagers(result);

					m_workspaceName = (String) result.get("workspace-name");
					m_applicationName = (String) result.get("application-name");
					// Both Integer casts need the entries present. The timeout reply value is then
					// treated as milliseconds by open.
					m_applicationIndex = (Integer) result.get("application-instance-index");
					m_applicationHeartbeatTimeout = ((Integer) result
							.get("application-heartbeat-timeout")).intValue();
					return true;
				} catch (XmlRpcException e) {
					e.printStackTrace();
				}
				return false;
			}

			/**
			 * Clears m_heartbeatRunning before closing, so the heartbeat loop ends and onClose
			 * does not start a failover for this deliberate close.
			 */
			public boolean close(boolean lock) {
				writeLock(lock);
				try {
					m_heartbeatRunning = false;
					m_client.close(3101, "Switching connections");
					m_client = null;
				} finally {
					writeUnlock(lock);
				}
				return true;
			}

			public boolean stop() {
				m_heartbeatRunning = false;
				m_client.close(3102, "Stopping");
				m_client = null;
				return true;
			}

			public void startHeartbeats() {
				m_heartbeatThread = new Thread() {
					@Override
					public void run() {
						heartbeatLoop();
					}
				};

				m_heartbeatThread.start();
			}

			/**
			 * Polls every 500 ms and sends once at least 1999 ms have passed since the last
			 * success. For example, a success at 0 ms leads to skips at 500, 1000 and 1500 and a
			 * send at 2000. A failure leaves lastHeartbeatTime unchanged, so it retries on later
			 * polls. After each send attempt that does not end in a continue, a primary manager
			 * that differs from this one is opened. If that succeeds, this connection closes
			 * itself under the write lock, which ends the loop.
			 */
			private void heartbeatLoop() {
				long applicationHeartbeatTimeStart = System
						.currentTimeMillis();
				long lastHeartbeatTime = applicationHeartbeatTimeStart;

				m_heartbeatRunning = true;
				while (m_heartbeatRunning) {
					if (System.currentTimeMillis() - lastHeartbeatTime < 1999L) {
						sleep(500L);
						continue;
					}

					Map<String, Object> params = new HashMap<String, Object>();
					params.put("session-id", m_sessionId);
					Vector<Object> rpcParams = new Vector<Object>();
					rpcParams.add(params);
					try {
						@SuppressWarnings("unchecked")
						Map<String, Object> result = (Map<String, Object>) m_client
								.execute("Manager.heartbeatApplication",
										rpcParams.toArray());
						// The continue skips the switch to the primary manager on this pass.
						if (!"success".equals(result.get("rpc-status"))) {
							LOGGER
									.info("Container.ConnectionManager.Connection.heartbeatLoop() heartbeat failed, status="
											+ result.get("rpc-status"));
							sleep(500L);
							continue;
						}
						else {
							lastHeartbeatTime = System.currentTimeMillis();
							
						  if ("stopped".equals(result.get("requested-status"))) {
	                long now = lastHeartbeatTime;

	                LOGGER.info("Container.ConnectionManager.Connection.heartbeatLoop() stopRequested, delta="
	                    + (now - applicationHeartbeatTimeStart));
	                // Clearing the flag makes the continue exit the loop.
	                m_heartbeatRunning = false;
                  m_stopRequested = true;
          
                  stopRequested();
                  continue;
      	        } else {
      	          // Resetting on each normal success makes the delta logged at a stop the time
      	          // since the previous success, about 2000 ms in steady state.
      	          applicationHeartbeatTimeStart = lastHeartbeatTime;
                  setManagers(result);
      	        }
            }

					} catch (XmlRpcException e) {
						e.printStackTrace();
						// retried on the next 500 ms poll, as a failed heartbeat is
						sleep(500L);
					}
					
					// switch over to the primary manager when it is not the current one
					if (m_primaryManager != null && 
							!m_primaryManager.equals(m_manager) &&
							ConnectionManager.this.open(m_primaryManager))
              close(true);
				}
			}

			/**
			 * Acts only while heartbeats are running, that is for a close this object did not
			 * start. It passes itself so open can call stopRequested if this is still current and
			 * every attempt fails.
			 */
			public void onClose(int statusCode, String statusMessage) {
				if (m_heartbeatRunning) {
					m_heartbeatRunning = false;
					ConnectionManager.this.open(this, m_managers);
				}
			}
		}
	}
}
