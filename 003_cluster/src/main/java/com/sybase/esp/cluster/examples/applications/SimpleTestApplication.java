/*
 * Runs as a child process that reads its session id and primary manager address from environment
 * variables, starts an RpcServerContainer with them, then blocks the main thread until the
 * container reports a stop request, and exits with status 0 (or 1 if the start fails). The main
 * thread and the container share m_stopRequested, guarded by m_stopRequestSynchronizer, so the
 * container's stopRequested callback wakes the waiting main thread.
 */
package com.sybase.esp.cluster.examples.applications;

import com.sybase.esp.cluster.container.Container;
import com.sybase.esp.system.i18n.EspLocale;
import com.sybase.esp.system.i18n.EspLocaleException;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class SimpleTestApplication {	
	private static Logger LOGGER = Logger.getLogger(SimpleTestApplication.class);
	static {
		// log4j logging is configured in code here
		Properties properties = new Properties();
		// TODO: how to configure the log level?
		properties.setProperty("log4j.rootLogger", "info, F");		
		// Set up a file appender
		properties.setProperty("log4j.appender.F", "org.apache.log4j.RollingFileAppender");
		properties.setProperty("log4j.appender.F.File", "container.log");
		properties.setProperty("log4j.appender.F.MaxFileSize", "5MB");
		properties.setProperty("log4j.appender.F.MaxBackupIndex", "25");
		properties.setProperty("log4j.appender.F.layout", "org.apache.log4j.EnhancedPatternLayout");
		properties.setProperty("log4j.appender.F.layout.ConversionPattern", "%d{MMM dd yyyy HH:mm:ss.SSS} %p %t %c - %m%n");
		// The root logger writes at info level to container.log, relative to the process working
		// directory, rolling over at 5MB and keeping up to 25 backups; when launched by
		// SimpleTestApplicationPlugin, this lands in the per-instance working directory it
		// creates.
		PropertyConfigurator.configure(properties);		
	}
	private String m_sessionId;
	/**
	 * Holds manager addresses; main fills it with one entry, and start passes it to the container.
	 */
	private List<String> m_managers = new LinkedList<String>();
	private RpcServerContainer m_container;
	private boolean m_stopRequested = false;
	/**
	 * Monitor guarding m_stopRequested, shared with the inner container class so the flag change
	 * and the wakeup happen under one lock.
	 */
	private Object m_stopRequestSynchronizer = new Object();
	public SimpleTestApplication() {
		return;
	}
	public void setSessionId(String sessionId) {
		m_sessionId = sessionId;		
		return;
	}
	public void setManagers(List<String> managers) {
		m_managers = new LinkedList<String>(managers);
		return;
	}
	/**
	 * Must follow setting m_sessionId and m_managers, since the container is built from them here;
	 * returns whatever the container's start reports.
	 */
	public boolean start() {
		m_container = new RpcServerContainer(m_sessionId, m_managers);
		return m_container.start();
	}
	public boolean stop() {
		return true;
	}
	/**
	 * Blocks the caller until RpcServerContainer.stopRequested sets the flag; the while loop
	 * re-checks the flag after every wakeup, so an interrupt or spurious wakeup just resumes
	 * waiting.
	 */
	public void waitForStopRequest() {
		synchronized(m_stopRequestSynchronizer) {
			if (m_stopRequested) {
				return;
			}
			while (!m_stopRequested) {
				try {
					m_stopRequestSynchronizer.wait();
				}
				catch (InterruptedException ex) {
					// NOTE: who cares
				}				
			}
		}
		return;		
	}
	public static void main(String args[]) {
		LOGGER.info("hello...");
		try {
			EspLocale.initialize("node");			
		}
		catch (EspLocaleException ex) {
			LOGGER.info("failed to initialize EspLocale");			
		}
		LOGGER.info("creating server");
		SimpleTestApplication server = new SimpleTestApplication();
		// These environment variables are the ones SimpleTestApplicationPlugin puts into the child
		// process environment.
		server.m_sessionId = System.getenv("ESP_APPLICATION_SESSION_ID");
		server.m_managers.add(System.getenv("ESP_APPLICATION_PRIMARY_MANAGER"));
		LOGGER.info("sessionId=" + server.m_sessionId);
		LOGGER.info("managers=" + server.m_managers.get(0));
		LOGGER.info("starting server");
		if (server.start()) {
			LOGGER.info("server started");			
		}
		else {
			LOGGER.info("server failed to start");			
			System.exit(1);
		}
		LOGGER.info("waiting for stop request");
		server.waitForStopRequest();
		LOGGER.info("received stop request");
		server.stop();
		System.exit(0);
	}
	private class RpcServerContainer extends Container {		
		public RpcServerContainer(String sessionId, List<String> managers) {
			super(sessionId, managers);
		}
		@Override
		public boolean stopRequested() {
			// Setting the flag and calling notify under the same lock the waiter holds means the
			// wakeup can't slip in between the waiter's check and its wait.
			synchronized(m_stopRequestSynchronizer) {
				m_stopRequested = true;
				m_stopRequestSynchronizer.notify();
			}
			return true;				
		}
	}
}
