package com.sybase.esp.cluster.impl;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.MembershipEvent;
import com.sybase.esp.cluster.i18n.Message;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class CacheService {
    private static Logger LOGGER = Logger.getLogger(CacheService.class);

    public class WebSocketUserContext {

        private CacheInfoSession m_session;
        private long m_ticket;
        private volatile long m_heartbeatTime;
        /**
         * A client silent for longer than this stops getting heartbeats; each pump advances the
         * heartbeat by m_advanceHeartbeatTime.
         */
        private long m_maxHeartbeatInterval = 60*1000; //one minute
        private long m_advanceHeartbeatTime = 12*1000; //12 seconds
        private ApplicationInstanceEntryListener m_entryListener;
    }

    private class ApplicationFailoverQueueMonitor extends Thread
    {
        private boolean m_done = false;
        private int m_interval = 1 * 1000; // 1 second

        public ApplicationFailoverQueueMonitor() {
        }

        public void shutdown()
        {
            m_done = true;

            try
            {
                join(3*m_interval);
                if(this.isAlive()) {
                    interrupt();
                    join();
                }
            } 
            catch(InterruptedException e)
            {
                Message._700112.warn(LOGGER, e);
            }
        }

        @SuppressWarnings("unchecked")
        public void run() {
            IQueue<Id> queue = m_instance.getQueue("ApplicationRecoveryIds");
            IMap<Id, CacheInfoApplicationFailoverId> m_recoverMap = m_instance.getMap("ApplicationRecoveryIds");
            Id id;

            while(!m_done && !interrupted()) {
                try {
                    // The timed poll lets the loop check m_done at least once per m_interval.
                    id = queue.poll(m_interval,TimeUnit.MILLISECONDS);
                    if(id==null) {
                        continue;
                    }
                    CacheInfoApplicationFailoverId fid = m_recoverMap.get(id);
                    if(fid==null) {
                        continue;
                    }
                    Message._700113.info(LOGGER, id.toString());
                    
                    Map<String,Object> map = new HashMap<String,Object>();
                    map.put("workspace-name", fid.getWorkspace());
                    map.put("application-name", fid.getName());
                    map.put("application-instance-index", fid.getIndex());
                    
                    @SuppressWarnings("rawtypes")
                    Map result = rpcClusterStartApplication(map,true);
                    // Assumes the result always carries a String "rpc-status"; if it is missing,
                    // the cast and equals throw, the catch below logs it, and the map entry stays
                    // in place.
                    if(!((String)result.get("rpc-status")).equals("success")) {
                        Message._700114.debug(LOGGER, fid.getWorkspace() + "." + fid.getName() + "." + fid.getIndex(), (String)result.get("rpc-failure"));
                    }
                    // The entry is removed whether the start succeeded or failed, so a failed
                    // start is not retried from this queue.
                    m_recoverMap.remove(id);
                } catch(Exception e) {
                    Message._700115.warn(LOGGER, e);
                }
            }
        }
    }

    private class ApplicationFailoverMapMonitor extends Thread
    {
        private boolean m_done = false;
        private int m_interval = 1 * 1000; // one second
        private long m_retryTime = (long)30*1000; // 30 seconds
 
        public ApplicationFailoverMapMonitor() {
        }

        public void shutdown()
        {
            m_done = true;

            try
            {
                join(3*m_interval);
                if(this.isAlive()) {
                    interrupt();
                    join();
                }
            } 
            catch(InterruptedException e)
            {
                Message._700109.warn(LOGGER, e);
            }
        }

        @SuppressWarnings("unchecked")
        public void run() {
            IQueue<Id> queue = m_instance.getQueue("ApplicationRecoveryIds");
            IMap<Id, CacheInfoApplicationFailoverId> m_recoverMap = m_instance.getMap("ApplicationRecoveryIds");

            while(!m_done && !interrupted()) {
                try {
                    sleep(m_interval);
                    long clusterTime = m_instance.getCluster().getClusterTime();

                    // Only keys owned by this member are scanned, so each entry is requeued by a
                    // single member across the cluster.
                    Set<Id> keys = m_recoverMap.localKeySet();

                    Iterator<Id> it = keys.iterator();
                    while(it.hasNext()) {
                        if(m_done || interrupted()) {
                            return;
                        }
                        Id id = it.next();
                        CacheInfoApplicationFailoverId rid = m_recoverMap.get(id);
                        if(rid==null) {
                            continue;
                        }

                        // The entry is requeued only when more than m_retryTime (30 seconds) of
                        // cluster time has passed since its retry time; for example a retry time
                        // of 100000 at a cluster time of 130001 qualifies.
                        if((clusterTime - rid.getRetryTime()) > m_retryTime) {
                            // The key is locked and containsKey is checked again because the queue
                            // monitor may have removed the entry since the unlocked get above.
                            m_recoverMap.lock(id);
                            try {
                                if(m_recoverMap.containsKey(id)) {
                                    // add an entry to the queue
                                    Message._700110.info(LOGGER, id.toString());
                                    // The retry time moves forward by 30 seconds from its old
                                    // value, not from now, so an entry far behind is requeued on
                                    // each pass until it catches up.
                                    rid.setRetryTime(rid.getRetryTime() + (long)30*1000);
                                    queue.add(id);
                                    // The changed retry time is written back with put, because
                                    // changing the object returned by get alone does not update
                                    // the map.
                                    m_recoverMap.put(id, rid);
                                }
                            } finally {
                                m_recoverMap.unlock(id);
                            }
                        }
                    }
                } catch(Exception e) {
                    Message._700111.warn(LOGGER, e);
                }
            }
        }
    }

    private class ActiveSessionMapMonitor extends Thread
    {
        private boolean m_done = false;
        private int m_interval = 1 * 1000; // 1 second
 
        public ActiveSessionMapMonitor() {
        }

        public void shutdown()
        {
            m_done = true;

            try
            {
                join(3*m_interval);
                if(this.isAlive()) {
                    interrupt();
                    join();
                }
            } 
            catch(InterruptedException e)
            {
            }
        }

        public void run() {
            IMap<String, CacheInfoActiveSession> m_activeMap = m_instance.getMap("ActiveSessions");
            IMap<String, CacheInfoSession> m_sessionMap = m_instance.getMap("SessionBySessionId");

            while(!m_done && !interrupted()) {
                try {
                    sleep(m_interval);

                    // Active entries owned by this member are dropped when their session id is no
                    // longer in SessionBySessionId.
                    Set<String> keys = m_activeMap.localKeySet();
                    Iterator<String> it = keys.iterator();
                    while(it.hasNext()) {
                        if(m_done || interrupted()) {
                            return;
                        }
                        String sessionId = it.next();
                        if(sessionId==null) {
                            continue;
                        }
                        if(!m_sessionMap.containsKey(sessionId)) {
                            // drop active entries whose session no longer exists
                            m_activeMap.remove(sessionId);
                        }
                    }
                } catch(Exception e) {
                }
            }
        }
    }

    private class WebSocketApplicationHeartbeatPump extends HeartbeatPump
    {
        private WebSocketApplicationHeartbeatPump() {
        }

        public boolean initialize()
        {
            m_interval = 2 * 1000L;
            return super.initialize();
        }

        public void pumpHeartbeat()
        {
            long now = System.currentTimeMillis();
            
            for(Long key : m_websocketUserContextMap.keySet()) {
                WebSocketUserContext ctx = m_websocketUserContextMap.get(key);
                if (ctx == null) {
                    continue;
                }
                // A context whose client has not sent a heartbeat within m_maxHeartbeatInterval
                // (one minute) is skipped, so its application heartbeat is no longer advanced and
                // can expire.
                if (now - ctx.m_heartbeatTime >= ctx.m_maxHeartbeatInterval) {
                    Message._700232.debug(LOGGER, ctx.m_session.getApplication().toString());
                    continue;
                }
                
                try {
                    // Each context is wrapped in its own try, so a failing application does not
                    // stop the heartbeats of the others.
                    pumpApplicationHeartbeat(ctx.m_session.getApplication(), ctx.m_advanceHeartbeatTime, true);
                } catch(Exception e) {
                    Message._700231.debug(LOGGER, e, ctx.m_session.getApplication().toString());
                }
            }
        }
    }

    private class ApplicationHeartbeatPump extends HeartbeatPump
    {
        private ApplicationHeartbeatPump() {
        }

        public boolean initialize()
        {
            m_interval = 2 * 1000L;
            if(super.initialize()==false)
                return false;

            return true;
        }
 
        public void pumpHeartbeat()
        {
            Set<Id> ids = null;
            synchronized(m_monitors) {
                if(m_monitors.isEmpty())
                    return;
                // The keys are copied while holding the lock so that the heartbeat calls run
                // without blocking changes to m_monitors.
                ids = new HashSet<Id>(m_monitors.keySet());
            }
            
            Iterator<Id> it = ids.iterator();
            while(it.hasNext()) {
                Id id = it.next();

                pumpApplicationHeartbeat(id,0L,true);
            }
        }
    }

    private class ControllerHeartbeatPump extends HeartbeatPump
    {
        private Id m_id;

        private ControllerHeartbeatPump()
        {
        }

        public boolean initialize()
        {
            if(super.initialize()==false)
                return false;

            return true;
        }

        public void pumpHeartbeat()
        {
            pumpControllerHeartbeat(m_id,0L,true);
        }

        public void start()
        {
            // One heartbeat is sent right away before the thread starts, so the controller is
            // registered before the first sleep interval ends.
            pumpControllerHeartbeat(m_id,0L,false);
            super.start();
        }
    }
    
    private abstract class HeartbeatPump extends Thread
    {
        private boolean m_done = false;
        protected long m_interval = 1 * 1000L; // default pump interval to be 1 second

        public HeartbeatPump()
        {
        }

        public boolean initialize()
        {
            return true;
        }

        public abstract void pumpHeartbeat();

        public void shutdown()
        {
            m_done = true;

            try
            {
                join(3L*m_interval);
                if(this.isAlive()) {
                    interrupt();
                    join();
                }
            } 
            catch(InterruptedException e)
            {
                Message._700429.warn(LOGGER, e);
            }
        }

        public void run()
        {
            try
            {
                // This loop checks only the interrupt flag, never m_done, so shutdown() stops the
                // pump through interrupt() after the timed join runs out.
                while(!interrupted()) {
                    sleep(m_interval);
			
                    pumpHeartbeat();
                }
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    private class SessionHeartbeatMonitor extends HeartbeatMonitor<String>
    {
        private IMap<String, Long> m_heartbeatMap;
        private IMap<String, CacheInfoActiveSession> m_activeSessionMap;

        private SessionHeartbeatMonitor()
        {
        }

        public boolean initialize()
        {
            if(super.initialize()==false) {
               return false;
            }

            m_debug = false;
            // The session monitor scans every 3 seconds and expires after 300 seconds, instead of
            // the base defaults of 0.5 and 7.5 seconds.
            m_interval = 3 * 1000L; // scan for expiration every three seconds
            m_max = 300 * 1000L; // Expire sessions after 300 seconds

            m_heartbeatMap = m_instance.getMap("SessionHeartbeats");
            m_activeSessionMap = m_instance.getMap("ActiveSessions");
            setName("SessionHeartbeatMonitor");
            return true;
        }

        public IMap<String, Long> getHeartbeatMap()
        {
            return m_heartbeatMap;
        }

        public void handleHeartbeatExpiration(String s)
        {
            Message._700189.debug(LOGGER, s);

            CacheInfoActiveSession active = (CacheInfoActiveSession)m_activeSessionMap.get(s);
            // The session is removed only when no active entry holds it, that is when there is no
            // entry or its usage count is 0; otherwise only the heartbeat is evicted.
            if(active==null || active.getUsageCount() == 0) {
                m_activeSessionMap.remove(s);
                CacheInfoSession session = removeSession(s,true);
                if(session!=null) {
                    Message._701003.warn(Loggers.SECURITY_AUDIT_LOGGER, session.getUser());
                }
            }
            // Evict drops only this member's copy of the heartbeat; it does not delete the entry
            // across the cluster.
            m_heartbeatMap.evict(s);
        }
    }

    private class ApplicationHeartbeatMonitor extends HeartbeatMonitor<Id>
    {
        private IMap<Id, Long> m_heartbeatMap;
        private IMap<Id, CacheInfoApplicationId> m_applicationMap;
        private IMap<Id, CacheInfoKeyMap> m_applicationKeyMap;

        private ApplicationHeartbeatMonitor()
        {
        }

        public boolean initialize()
        {
            if(super.initialize()==false)
               return false;

            m_heartbeatMap = m_instance.getMap("ApplicationHeartbeats");
            m_applicationMap = m_instance.getMap("ApplicationsById");
            m_applicationKeyMap = m_instance.getMap("KeyMapsById");
            setName("ApplicationHeartbeatMonitor");
            return true;
        }

        public IMap<Id, Long> getHeartbeatMap()
        {
            return m_heartbeatMap;
        }

        public void handleHeartbeatExpiration(Id id)
        {
            Message._700108.info(LOGGER,id.toString());

            // The application is expired before its instance is locked; the sessions and map
            // entries are then cleared under the lock, and the finally block always releases it.
            expireApplication(id);

            // Lock the application entry
            lockApplicationInstance(id);
            try {
                // Remove residual client session
                cleanupSessions(id);
                m_applicationKeyMap.evict(id);
                m_applicationMap.evict(id);
                m_heartbeatMap.evict(id);
            } finally {
                unlockApplicationInstance(id);
            }
        }
    }

    private class ControllerHeartbeatMonitor extends HeartbeatMonitor<Id>
    {
        private IMap<Id, Long> m_heartbeatMap;

        private ControllerHeartbeatMonitor()
        {
        }

        public boolean initialize()
        {
            if(super.initialize()==false)
                return false;

            m_heartbeatMap = m_instance.getMap("ControllerHeartbeats");
            setName("ControllerHeartbeatMonitor");
            return true;
        }

        public IMap<Id, Long> getHeartbeatMap()
        {
            return m_heartbeatMap;
        }

        public void handleHeartbeatExpiration(Id id)
        {
            Message._700107.info(LOGGER,id.toString());
            cleanupNode(id);
            m_heartbeatMap.evict(id);
        }
    }

    private abstract class HeartbeatMonitor<KeyType> extends Thread
    {
        private boolean m_done = false;
        protected boolean m_debug = true ;
        protected long m_interval = 500L; // .5 seconds is default interval
        protected long m_max = 7500L;

        public HeartbeatMonitor()
        {
        }

        public boolean initialize()
        {
            return true;
        }

        public abstract IMap<KeyType, Long> getHeartbeatMap();

        public abstract void handleHeartbeatExpiration(KeyType key);

        public void shutdown()
        {
            m_done = true;

            try
            {
                // Waits up to three scan intervals for the loop to see m_done, then interrupts it
                // to break out of sleep and waits without a limit.
                join(3L*m_interval);
                if(this.isAlive()) {
                    interrupt();
                    join();
                }
            } 
            catch(InterruptedException e)
            {
                Message._700105.warn(LOGGER, e);
            }
        }

        public void run()
        {
            try
            {
                IMap<KeyType,Long> heartbeatMap = getHeartbeatMap();
                while(!m_done && !interrupted()) {
                    Iterator<KeyType> it;
                    sleep(m_interval);

                    long clusterTime = m_instance.getCluster().getClusterTime();

                    // Check the local key set entries
                    Set<KeyType> keys = heartbeatMap.localKeySet();
                    it = keys.iterator();
                    while(it.hasNext()) {
                        if(m_done || interrupted()) {
                            return;
                        }
				
                        KeyType key = it.next();
                        // The value can go missing between localKeySet and get, and then
                        // time.longValue() throws; that exception is not caught here.
                        Long time = heartbeatMap.get(key);

                        // Expiry is measured against cluster time rather than local time so that
                        // members with different clocks agree; an entry expires once its age is
                        // more than m_max, which is 7500 ms by default.
                        if ((clusterTime - time.longValue()) > m_max) {
                            Message._700106.debug(LOGGER,key.toString(),Long.toString(clusterTime - time.longValue()),Long.toString(m_max));
							
                            try {
                                // Exceptions from a handler are swallowed so that one bad key
                                // cannot stop the scan of the remaining keys.
                                handleHeartbeatExpiration(key);
                            } catch(Exception e) {}
                        }
                    }
                }
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    /* This class monitors a local process and cleans up all resources associated with an Id */
    private class ProcessMonitor
    {
        private String m_workspaceName;
        private String m_applicationName;
        private Id m_id;
        private int m_index;
        private Process m_process; // We keep around a process handle to get the exit code
        private ProcessMonitorThread m_thread;

        public ProcessMonitor(CacheInfoApplication.Instance instance, Process process)
        {
            m_workspaceName = instance.getApplication().getWorkspace();
            m_applicationName = instance.getApplication().getName();
            m_id = instance.getId();
            m_index = instance.getIndex();
            m_process = process;

            m_thread = new ProcessMonitorThread();
            m_thread.setDaemon(true);
            // The thread is started and waited on while holding its monitor, so the constructor
            // returns only after run() has begun and issued its notify; a notify sent before
            // wait() began would be lost and the constructor would block.
            synchronized(m_thread) {
                m_thread.start();
                try {
                    m_thread.wait();
                }
                catch(InterruptedException e) {}
            }
        }

        private void stop()
        {
            m_thread.m_stop = true;
            m_thread.interrupt();
        }

        private class ProcessMonitorThread extends Thread
        {
            private boolean m_stop = false;

            public ProcessMonitorThread() {
            }

            public void run()
            {
                int exitValue = 0;
                boolean closeProcess = false;

                synchronized(this) {
                    notify(); // Tell caller we started
                }

                // An interrupt without m_stop set lands in the empty catch and loops back to
                // waitFor, so only stop() ends the wait early.
                while(!m_stop) {
                    try {
                        if(m_process!=null) {
                            exitValue = m_process.waitFor();
                            closeProcess = true;

                            Message._700104.info(LOGGER,getApplicationName(m_workspaceName,m_applicationName,m_index),Integer.toString(exitValue));
                        }

                        // Clean up
                        expireApplication(m_id);

                        // Remove pump and monitor and process structs
                        removeMonitor(m_id);

                        break;
                    }
                    catch(InterruptedException e) {
                    }
                    finally {
                        // Clears any pending interrupt so a stop() arriving during cleanup does
                        // not carry over into the next waitFor; m_stop is what ends the loop.
                        interrupted();
                        // The streams are closed and the process destroyed only once waitFor has
                        // returned, and m_process is nulled so a later pass never waits on it
                        // again.
                        if (closeProcess) {
                            close(m_process.getErrorStream());
                            close(m_process.getOutputStream());
                            close(m_process.getInputStream());
                            m_process.destroy();
                            m_process = null;
                        }
                    }
                }
            }

            private void close(Closeable closeable) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (IOException exc) {
                    // Ignore
                }
            }
        }
    }

    private class MembershipListener implements com.hazelcast.core.MembershipListener 
    { 

        public MembershipListener() 
        {
        }

        public void memberAdded(MembershipEvent event) 
        {
            Message._700101.info(LOGGER,event.getMember().toString());
        }
	
        public void memberRemoved(MembershipEvent event) 
        {     
            Message._700102.info(LOGGER,event.getMember().toString());
            if(isManager()) {
                // Only the member that owns the removed member's partition runs the cleanup, so
                // each departed member is cleaned up by exactly one manager node.
                if(m_instance.getPartitionService().getPartition(event.getMember()).getOwner().localMember()) {
                    Message._700103.info(LOGGER,event.getMember().toString());
                    cleanupMember(event.getMember());
                }
            }
        } 
    }

    static class LoggerPool
    {
        private static Map<String, Integer> s_refCount = new HashMap<String, Integer>();
        private static Map<String, Logger> s_loggers = new HashMap<String, Logger>();
        private static Map<Logger, String> s_appenders = new HashMap<Logger, String>();
        private static List<Logger> s_pool = new LinkedList<Logger>();
        private static int s_count = 0;
        private static Object s_mutex = new Object();

        /**
         * Returns a shared Logger per file name, counted by reference; a caller must hand every
         * non-null result back through checkinLogger once. Returns null if the appender cannot be
         * opened.
         */
        private static Logger checkoutLogger(String fileName)
        {
            Logger logger;

            synchronized(s_mutex) {
                if ((logger = s_loggers.get(fileName) ) != null) {
                    //if there already exists a logger for this name
                    //then use it, increment the ref count and return
                    int refCount = s_refCount.get(fileName);
                    s_refCount.put(fileName, ++refCount);
                    return logger;
                }

                // Returned loggers are reused before new names are made, so the number of distinct
                // log4j loggers grows only with the peak number of open files.
                if (s_pool.size() != 0) {
                    logger = s_pool.remove(0);
                }
                else {
                    String t = "com.sybase.esp.cluster.applications.count" + s_count++;
                    logger = Logger.getLogger(t);
                }

                RollingFileAppender m_rolling;
                try {
                    m_rolling = new RollingFileAppender();
                    m_rolling.setLayout(new PatternLayout("%m%n"));
                    m_rolling.setFile(fileName);
                    m_rolling.setAppend(true);
                    m_rolling.setBufferedIO(false);
                    m_rolling.setImmediateFlush(true);
                    m_rolling.setName(fileName);
                    m_rolling.activateOptions();
                } catch(Exception e) {
                    Message._700090.info(LOGGER, e);
                    // On failure the logger goes back into the pool and no counts change, so the
                    // maps stay consistent.
                    s_pool.add(logger);
                    return null;
                }

                s_appenders.put(logger, fileName);
                s_refCount.put(fileName, 1);
                s_loggers.put(fileName, logger);

                logger.addAppender(m_rolling);
                return logger;
            }
        }

        private static void checkinLogger(Logger logger)
        {
            String name;
            int refCount;

            if (logger == null) {
                return;
            }

            synchronized(s_mutex) {

                // A logger that is not in s_appenders has already been fully checked in, so extra
                // check-ins are ignored.
                if ((name = s_appenders.get(logger)) == null) {
                    //logger already checked back in, return.
                    return;
                }

                refCount = s_refCount.get(name);
                // The appender is closed and the logger returned to the pool only when the last
                // holder of the file checks it in.
                if (--refCount == 0) {
                    s_refCount.remove(name);
                    s_appenders.remove(logger);

                    Appender appender = logger.getAppender(name);

                    s_loggers.remove(name);
                    logger.removeAppender(appender);
                    appender.close();

                    s_pool.add(logger);
                } else {
                    s_refCount.put(name, refCount);
                }
            }
        }
    }

    class StreamReader extends Thread
    {
        private InputStream m_in;
        private Logger m_logger;

        public StreamReader(InputStream in, Logger logger)
        {
            m_in = in;
            m_logger = logger;
        }

        public void run()
        {
            InputStreamReader isr = null;
            BufferedReader br = null;
            String line;
            try
            {
                isr = new InputStreamReader(m_in);
                br = new BufferedReader(isr);
                // Each line of the child stream is copied to the file logger until end of stream,
                // which comes when the process closes its side.
                while ( (line = br.readLine()) != null)
                    m_logger.info(line);
            }
            catch(Exception e)
            {
                Message._700088.debug(LOGGER, e);
            }
            finally {
                try {
                    if (br != null)
                        br.close();
                } catch (Exception e) {}
                try {
                    if (isr != null)
                        isr.close();
                } catch (Exception e) {}
                // The logger is returned in finally, so the file's reference is released even when
                // reading fails.
                LoggerPool.checkinLogger(m_logger);
            }

            Message._700089.info(LOGGER);
        }
    }

    private ConcurrentMap<Long, WebSocketUserContext> m_websocketUserContextMap = new ConcurrentHashMap<Long, WebSocketUserContext>();
    protected HazelcastInstance m_instance;
    protected Id m_id;
    protected Map<Id, ProcessMonitor> m_monitors;

}
