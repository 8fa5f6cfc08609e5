package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Updater;
import com.sybase.esp.sdk.internal.HybridMonitor;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;

/**
 * class implmeenting server based reactor processing.
 *
 */
final public class GenericMultiUpdaterImpl implements Updater {
	
	final String                      m_name;
	// tread on which the update tasks are performed.
	Thread                            m_thread             = null;
	// monitor to use to provide selector like access to and dispatch.
	final HybridMonitor               m_monitor;
	
	public HybridMonitor getMonitor() {
		return m_monitor;
	}

	@Override
	public void startUpdater() throws IOException {
		// The monitor is started before the thread so the update loop never waits on an unstarted
		// monitor.
		if (null == m_thread) {
  		m_thread = new Thread(new UpdateTask(),m_name);
  		m_monitor.start();
  		m_thread.start();
		}
	}
	
	@Override
	public boolean isStarted() {
		return m_thread != null && m_thread.isAlive();
	}
	
	@Override
	public void stopUpdater() {
		// Closing the monitor first ends the loop through -1 or ClosedSelectorException; the
		// interrupt covers a thread still blocked elsewhere.
		m_monitor.close();
		if (m_thread != null) {
			try {
				m_thread.interrupt();
				m_thread.join();
				m_thread = null;
			} catch (InterruptedException e) {
				// interrupted - ignore
			}
		}
	}
	
	@Override
	public String getUpdaterName() {
		return m_name;
	}
		
	
	/**
	 * updates are performed on the updater thread; this method does nothing.
	 */
	@Override
	public void update(long milliseconds) {	
	}

	/**
	 * creates an updater with a specified name; the options are currently unused.
	 *
	 */
	public GenericMultiUpdaterImpl(String name,int options) throws IOException {
		m_name = name;
		m_monitor = new HybridMonitor();
	}

	/**
	 * running task to perform updates, 
	 *
	 */
	
	class UpdateTask implements Runnable {

		@Override
		public void run() {
			int block;
			try {
				for(;;) {
					// A result of -1 ends the loop, 0 means nothing selected, and a positive count
					// updates the selected entities.
					switch(block = m_monitor.waitForUpdate(0)) {
					  case -1: return;
					  case 0:
						  break;
					  default:
						  if (block > 0)
							  m_monitor.updateSelectedEntities();
						  break;
					}
					// After a timed-out wait every pollable entity is updated as well, so entities
					// without a selectable channel still progress.
					if (m_monitor.m_timedout)
  				 m_monitor.updateAllPollableEntities();
				}
			} catch (ClosedSelectorException e) {
				return;
			} catch (IOException me) {
				// monitor failed - stop updating
			}
		}
	}
}
