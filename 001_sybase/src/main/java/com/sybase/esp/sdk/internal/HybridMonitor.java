package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.impl.DispatchableEntityImpl;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * @exclude from javadoc
 * Monitors entities for updates, using a selector for selectable channels and
 * periodic polling for the others.
 *
 */
public final class HybridMonitor {

    Selector m_selector;

    /**
     * The entities for which to wait for updates by means of selectable channels
     */
    Set<DispatchableEntityImpl<?, ?>> m_selectableEntities;

    /**
     * The entities that have to be check for updates by means of polling
     */
    Set<DispatchableEntityImpl<?, ?>> m_pollableEntities;

    /**
     * When new entities are added that need to be monitored by means of polling, they are added to this queue 
     * instead of directly to the pollableEntities set. The reason is that pollableEntities is the set that is
     * iterated in search for updates, and modification (addition) of elements while an iteration is in progress
     * throws a ConcurrentModificationException.
     */
    Queue<DispatchableEntityImpl<?, ?>> m_pollableEntitiesToRegister;

    /**
     * The entities for which updates have to be check as soon as possible. For example this can happen
     * after calling an asynchronous method on an entity
     */
    BlockingQueue<DispatchableEntityImpl<?, ?>> m_triggeredEntities;

    // --- if we timed-out
    public boolean m_timedout = false;

    Timer m_timer;

    class UpdateTask extends TimerTask {

        private HybridMonitor m_monitor;

        UpdateTask(HybridMonitor m) {
            m_monitor = m;
        }

        @Override
        public void run() {
            // Every 2000 ms the timer sets the flag and wakes select, so polled entities are
            // checked even when no channel is ready.
            m_monitor.m_timedout = true;
            m_monitor.m_selector.wakeup();
        }
    }

    /**
     * Block for an update. The update may be satisfied by select or poll.
     * @param timeout not used
     * @return the number of selected channels, or the number of triggered entities if none was selected
     * @throws IOException
     */
    public int waitForUpdate(int timeout) throws IOException {
        // This will block until a selectable channel is ready, or the monitor has been explicitly woken up
        int numSelectedChannels = m_selector.select();

        // A wakeup from triggerUpdate or the timer returns 0, so the count falls back to the
        // triggered queue. It can still be 0 after a timer-only wakeup; m_timedout tells the
        // caller when to poll.
        if (numSelectedChannels == 0) {
            // The wakeup may have been triggered by a non-selectable channel, so report
            // as many updates as there are entities in m_triggeredEntities.
            numSelectedChannels = m_triggeredEntities.size();
        }
        
        return numSelectedChannels;
    }

    /**
     * Updates the entities whose channels were returned by select, and the
     * entities queued in m_triggeredEntities. Triggered entities that no longer
     * need polling are dropped from the polling sets.
     */
    public void updateSelectedEntities() {
    	Collection<DispatchableEntityImpl<?, ?>> entitiesToUpdate = new ArrayList<DispatchableEntityImpl<?, ?>>();
    	// The queue is drained first, so entities triggered while this runs wait for the next
    	// round instead of being lost.
    	m_triggeredEntities.drainTo(entitiesToUpdate);

        Set<SelectionKey> selectedKeys = m_selector.selectedKeys();
        Iterator<SelectionKey> iterator = selectedKeys.iterator();
        while (iterator.hasNext()) {
            SelectionKey key = iterator.next();
            // The key is removed from the selected set by hand, because the selector never clears
            // it and the same key would be reported again on the next select.
            iterator.remove();
            DispatchableEntityImpl<?, ?> entity = (DispatchableEntityImpl<?, ?>)key.attachment();
            entity.update();
        }
        
        for (DispatchableEntityImpl<?, ?> entity : entitiesToUpdate) {
            boolean shouldContinueToPoll = entity.update();
            if (!shouldContinueToPoll) {
            	m_pollableEntities.remove(entity);
            	// A removal from the pending queue covers entities that have not yet been moved
            	// into the polling set.
            	m_pollableEntitiesToRegister.remove(entity);
            }
        }
    }

    /**
     * Updates all entities that are monitored by polling, after moving newly registered
     * ones into the polling set, and clears the timed-out flag.
     */
    public void updateAllPollableEntities() {
    	// Add all newly-registered entity to the polling set
        DispatchableEntityImpl<?, ?> newlyAddedEntity;
        // Pending entities are moved in only here, before iterating, so the set is never changed
        // during the loop except through iter.remove.
        while ((newlyAddedEntity = m_pollableEntitiesToRegister.poll()) != null) {
        	m_pollableEntities.add(newlyAddedEntity);
        }

        // Update all relevant channels
    	for (Iterator<DispatchableEntityImpl<?, ?>> iter = m_pollableEntities.iterator(); iter.hasNext();) {
        	DispatchableEntityImpl<?, ?> entity = iter.next();
        	boolean shouldContinueToPoll = entity.update();
        	if (!shouldContinueToPoll) {
        		iter.remove();
        	}
        }
        
        m_timedout = false;
    }
    
    public void start() throws IOException {
        m_selector = Selector.open();
        
        m_timer = new Timer("HybridMonitorTimerThread");
        // The first run has no delay, so the first select returns at once with the timed-out flag
        // set.
        m_timer.schedule(new UpdateTask(this), 0, 2000L);
    }
    
    public void close() {
        if (null != m_timer) {
            // Cancelling stops the timer thread. The selector is closed afterwards, so a late
            // wakeup only reaches a selector that is still open or already closed.
            m_timer.cancel();
        }
        
        if (null != m_selector) {
            try {
                m_selector.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Triggers an update of the specified entity.
     * @param entity
     */
    public void triggerUpdate(DispatchableEntityImpl<?, ?> entity) {
        m_triggeredEntities.add(entity);
        // The selector exists only after start. Before that, entities are just queued and picked
        // up on the first update.
        if (null != m_selector) {
        	m_selector.wakeup();
        }
    }

    /**
     * Add an entity for which the state of the channel needs to be checked by polling.
     * @param entity
     */
	public void registerForPolledMonitoring(DispatchableEntityImpl<?, ?> entity) {
		m_selectableEntities.remove(entity);  // entity may not have been in set, but that's fine - nothing to remove
		m_pollableEntitiesToRegister.add(entity);
    }

    /**
     * Add an entity for which the state of the channel needs to be checked by using a selector.
     * @param entity  the entity for which events on the channel should be monitored 
     * @param interestOps bit-mask defining the operations supported (read, write etc)
     * @return  the selection key, or null if the entity is not selectable
     * @throws IOException
     */
    public SelectionKey registerForSelectionMonitoring(DispatchableEntityImpl<?, ?> entity, int interestOps) throws IOException {
    	SelectionKey selectionKey = null;
    	
        if (entity.isSelectable()) {
            m_selectableEntities.add(entity);
            
            SelectableChannel channel = entity.getChannel();
            // Channels must be in non-blocking mode before they can register with a selector, or
            // register throws IllegalBlockingModeException.
            channel.configureBlocking(false);
            selectionKey = channel.register(m_selector, interestOps, entity);
        }
        
        return selectionKey;
    }

    /**
     * Tell the monitor to stop monitoring an entity because the entity no longer
     * has subscriptions.
     * 
     * @param entity
     */
    public void stopMonitoring(DispatchableEntityImpl<?, ?> entity) {
    	// The channel's selection key is left registered, so select can still report this entity.
    	m_selectableEntities.remove(entity);
    }

    public HybridMonitor() {
        m_selectableEntities = new HashSet<DispatchableEntityImpl<?, ?>>();
        m_pollableEntities = new HashSet<DispatchableEntityImpl<?, ?>>();
        m_pollableEntitiesToRegister = new LinkedList<DispatchableEntityImpl<?, ?>>();
        m_triggeredEntities = new LinkedBlockingQueue<DispatchableEntityImpl<?, ?>>();
    }
}
