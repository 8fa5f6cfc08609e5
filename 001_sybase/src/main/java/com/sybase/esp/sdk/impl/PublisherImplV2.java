/*
 * Publishes rows to a project through one cached writer per input stream, each writer getting its
 * own queue inside the shared m_dataToPublish. publish takes one of three paths: a direct write
 * guarded by m_access, a callback path that queues the writer and posts PUBLISH_CMD so doPublish
 * writes it later, or a path that only waits while the buffered queues drain. When the buffer size
 * is above zero, a PublishTask thread drains the ready queues and writes their buffers to the
 * server. doLogin authenticates the channel and then sends the optional session commands, each of
 * which must answer EXP_SUCCESS. doDisconnect closes the writers, wakes the task and joins it,
 * then closes the channel.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Publishable;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.RawMessageWriter;
import com.sybase.esp.sdk.exception.ProjectErrorException;
import com.sybase.esp.sdk.internal.MultiQueueQueue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.security.auth.login.LoginException;

public abstract class PublisherImplV2 extends PublisherImpl
{
    /**
     * Holds buffers of published data
     * Only used in async mode
     */
    MultiQueueQueue<ByteBuffer> m_dataToPublish = new MultiQueueQueue<ByteBuffer>();

    /**
     * Holds data of published rows
     * Only used in callback mode
     */
    MessageWriterImplV2 m_writerToPublish = null;

    /**
     * Writers waiting for doPublish, in publish order
     * Only used in callback mode
     */
    private final ConcurrentLinkedQueue<MessageWriterImplV2> m_writersToPublish = new ConcurrentLinkedQueue<MessageWriterImplV2>();
    /**
     * If bufferSize > 0, maintain reference to PublishTask for wait/notify usage.
     * Otherwise null
     */
    PublishTask m_publishTask = null;

    /**
     * writers currently available for this publisher session 
     */
    final Map<Stream, MessageWriterImplV2> m_writers = new HashMap<Stream, MessageWriterImplV2>();
    
    /**
     * Task reads the buffers to write to the manager.
     */
    class PublishTask implements Runnable
    {
        final Map<Stream, MessageWriterImplV2> writers;
        
        int TOTALROWS = 0;
        boolean m_run = true;
        PublishTask(Map<Stream, MessageWriterImplV2> writers)
        {
            this.writers = writers;
        }
        public void done()
        {
            m_run = false;
        }
        public void run()
        {
            // The loop has one exit, at the null iterator below; an interrupt or I/O error is only
            // printed and the task goes back to waiting.
            while (true)
            {
                try
                {
                    // Blocks until a writer queue has data, or until dataAvailable is called, as
                    // doDisconnect does to wake this thread.
                    m_dataToPublish.waitForData();
                    
                    Iterator i = m_dataToPublish.readyQueues();
                    
                    // A null iterator is the only way this task ends.
                    if (null == i)
                    {
                        break;
                    }
                    while(i.hasNext())
                    {
                        MultiQueueQueue.MultiQueue mq = (MultiQueueQueue.MultiQueue) i.next();
                        // cnt is taken before the list is cleared in the finally block, so
                        // doneWithRows is told how many buffers this pass drained.
                        List<ByteBuffer> lbu = mq.blockAndDrain();
                        int cnt = lbu.size();
                        // An empty drain writes nothing and skips doneWithRows, as no rows were
                        // taken.
                        if (0 == cnt)
                        {
                            continue;
                        }
                        // last buffer now contains the end
                        if (m_options.getBlockingMode() == PublisherOptions.BlockingMode.AUTOBLOCKING)
                        {
                            // return block of rows, must ensure last row does not have chained flag set
                            ByteBuffer b = lbu.get(cnt-1);
                            // In autoblocking mode the rows are chained into one block; clearing
                            // CHAINED on the last drained buffer marks where the block ends for
                            // this batch.
                            DataBufferHelperV2.resetFlag(b, StreamFlags.CHAINED.flag());
                        }
                        // write to the server
                        try
                        {
                            for (ByteBuffer bu : lbu)
                            {
                                m_access.write(bu);
                            }
                        }
                        finally
                        {
                            // Runs even when a write throws, so the queue is still told its
                            // drained rows are done before the IOException is caught below.
                            lbu.clear();
                            mq.doneWithRows(cnt);
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null rather than throwing, so callers must handle a missing raw writer.
     */
    @Override
    public RawMessageWriter getRawMessageWriter()
    {
        // raw message writer not required in V2
        return null;
    }

    @Override
    public void publish(Publishable p) throws IOException
    {
        // Direct writes hold the m_access lock, so the buffers of one Publishable are not
        // interleaved with another thread's writes on the same channel.
        if (m_doDirectWrite)
        {
            synchronized(m_access)
            {
                final List<ByteBuffer> bs;
                try
                {
                    // If getBuffers is interrupted, the method returns without writing, reading a
                    // response or waiting.
                    bs = p.getBuffers();
                    for(ByteBuffer b : bs)
                    {
                        m_access.write(b);
                    }
                    bs.clear();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return;
                }
                
                // only read response if in synchronous mode
                if (!m_options.isAsyncMode())
                {
                    // In synchronous mode one response is read for each publish call, after all
                    // its buffers are written.
                    m_access.handleResponse();
                }
            }
            return;
        }
        
        if (m_accessMode == SDK.AccessMode.CALLBACK)
        {
            // The cast assumes Publishable objects reaching callback mode are MessageWriterImplV2
            // instances.
            // A writer already waiting is not queued twice; its rows all go in the one write.
            if (!m_writersToPublish.contains(p))
                m_writersToPublish.add((MessageWriterImplV2)p);
            // A command is added on every call, even when the writer was already queued, so
            // doPublish may later find the queue empty and return early.
            m_commands.add(Command.PUBLISH_CMD);
            m_updater.getMonitor().triggerUpdate(this);
        }

        // now wait for buffers to be consumed
        try
        {
            // Reached on every non-direct path, so the caller blocks until the writer's buffers
            // are consumed, either by doPublish or by the PublishTask.
            p.waitUntilEmpty();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void commit() throws IOException
    {
            m_buffer.clear();
            // The commit message is 8 bytes: the length field followed by the opcode.
            m_buffer.putInt(8);
            m_buffer.putInt(GatewayBlockOpcode.SYNC_BASE_STREAMS.code());
            m_buffer.flip();
            m_access.write(m_buffer);
            // m_buffer is reused to hold the reply, so its request contents are overwritten here.
            m_access.readWhole(m_buffer);
            // Any reply other than EXP_SUCCESS is reported as a failed commit.
            GatewayBlockOpcode op = DataBufferHelperV2.getOperationEnum(m_buffer);
            if (op != GatewayBlockOpcode.EXP_SUCCESS)
            {
                // expect a success
                throw new ProjectErrorException("Failed to commit");
            }
    }

    @Override
    public void sendHeartbeat()
    {
       throw new UnsupportedOperationException();
    }

    @Override
    public MessageWriter getMessageWriter(Stream s) throws IOException
    {
        // Only INPUT streams accept published rows; any other visibility throws
        // IllegalArgumentException.
        if (s.getVisibility() != Stream.Visibility.INPUT)
        {
            throw new IllegalArgumentException(s + " is not publishable");
        }
        // Writers are cached per stream for the session, and doDisconnect clears the cache.
        MessageWriterImplV2 w = m_writers.get(s);
        if (null == w)
        {
            // Each new writer gets its own queue in m_dataToPublish, sized by the buffer-size
            // option.
            w = new MessageWriterImplV2(this, s, m_options.getBlockingMode(), m_options.isAsyncMode(), m_dataToPublish.getNewQueue(m_options.getBufferSize()));
            m_writers.put(s,  w);
        }
        return w;
    }
    
    PublisherImplV2(ProjectImpl p, ByteOrder order , String pubpath, int port, PublisherOptions options, int maxCommandSize, Credentials creds)
    {
        super(p,  order, pubpath, port, options, creds);
        // The task and thread exist only for a positive buffer size; the thread is created here
        // but not started.
        if (m_options.getBufferSize() > 0)
        {
            m_publishTask = new PublishTask(m_writers);
            m_publishThread = new Thread(m_publishTask, m_project.m_projectName+"-publish-thread");
        }
    }
    
    /**
     * Authenticates the connected channel and applies the session options.
     */
    @Override
    void doLogin() throws IOException, LoginException
    {
        // Authentication comes first, so every later option command goes over an authenticated
        // channel.
        m_creds.doChannelAuthenticate(m_access.getChannel());
        
        
        int finalizeTime = m_options.getTimeoutFinalizerInterval();
        String finalizerString = m_options.getTimeoutFinalizerString();
        
        // The finalizer is registered only for a positive interval; for zero or below, no command
        // is sent.
        if (finalizeTime > 0)
        {
            // register the stale publish finalizer
            RelativeRowWriterImplV2 w = new RelativeRowWriterImplV2(null,2,0, -1, null);
            w.startRow();
            w.setOperation(GatewayBlockOpcode.PUBLISH_HANDLE_STALE);
            w.setInteger((int)finalizeTime);
            w.setString(finalizerString);
            w.endRow();
            ByteBuffer bb = w.getBuffer();
            m_access.write(bb);
            // expect response here
            m_access.readWhole(m_buffer);
            GatewayBlockOpcode op = DataBufferHelperV2.getOperationEnum(m_buffer);
            if (op != GatewayBlockOpcode.EXP_SUCCESS)
            {
                // fast fail
                throw new ProjectErrorException("Failure to set finalizer");
            }
        }
        
        int quitTime = m_options.getTimeoutForExit();
        if (quitTime > 0)
        {
            // EXIT_NO_BEAT
            ByteBuffer bb = DataBufferHelperV2.createCommandBuffer();
            DataBufferHelperV2.setOperation(bb, GatewayBlockOpcode.EXIT_NO_BEAT);
            // The handle field carries the exit timeout value for this command.
            DataBufferHelperV2.setHandle(bb, (int)quitTime);
            DataBufferHelperV2.setFlag(bb, StreamFlags.BIGENDIAN.flag());
            DataBufferHelperV2.closeBuffer(bb);
            m_access.write(bb);
            m_access.readWhole(m_buffer);
            GatewayBlockOpcode op = DataBufferHelperV2.getOperationEnum(m_buffer);
            if (op != GatewayBlockOpcode.EXP_SUCCESS)
            {
                // fast fail
                throw new ProjectErrorException("Failure to set exit on close");
            }

        }
        
        if (m_options.isExitOnClose())
        {
            // EXIT_ON_DROP
            ByteBuffer bb = DataBufferHelperV2.createCommandBuffer();
            DataBufferHelperV2.setOperation(bb, GatewayBlockOpcode.EXIT_ON_DROP);
            // The exit-on-drop command has no value, so the handle is -1.
            DataBufferHelperV2.setHandle(bb, -1);
            DataBufferHelperV2.setFlag(bb, StreamFlags.BIGENDIAN.flag());
            DataBufferHelperV2.closeBuffer(bb);
            m_access.write(bb);
            m_access.readWhole(m_buffer);
            GatewayBlockOpcode op = DataBufferHelperV2.getOperationEnum(m_buffer);
            if (op != GatewayBlockOpcode.EXP_SUCCESS)
            {
                // fast fail
                throw new ProjectErrorException("Failure to set exit on drop");
            }

        }
    }
    
    /**
     * Internal method called on callback when data is published in callback
     * and write not blocked.
     */
    @Override
    void doPublish() throws IOException
    {
        // Only one queued writer is written per call; every publish adds a PUBLISH_CMD, and extra
        // commands find the queue empty and return here.
        m_writerToPublish = m_writersToPublish.poll();
        if (m_writerToPublish == null)
            return;
        
        m_writerToPublish.write(m_access);
        
        // only read response if in synchronous mode
        if (!m_options.isAsyncMode())
        {
            m_access.handleResponse();
        }
        m_writerToPublish = null;
        // Write interest is registered again only after a writer was written, not when the queue
        // was empty.
        m_selectionKey = m_updater.getMonitor().registerForSelectionMonitoring(this, SelectionKey.OP_WRITE);
        return;
    }

    @Override
    void doDisconnect(boolean force) throws IOException
    {
        // The writers are closed before the wakeup below, using the same force flag.
        for(MessageWriterImplV2 w: m_writers.values())
        {
            w.close(force);
        }
        
        // Wakes the task out of waitForData so that it can reach its exit check.
        m_dataToPublish.dataAvailable(); // forces wakeup
        // we are going to disconnect, close down this resource
        if (m_publishTask != null)
        {
            // The task thread is joined so that it stops before the channel is closed below; an
            // interrupt during the join is ignored.
            m_publishTask.done();
            try
            {
                m_publishThread.join();
            }
            catch (InterruptedException e)
            {
            }
        }
        // Clearing the cache means a getMessageWriter call after reconnecting builds new writers
        // and new queues.
        m_writers.clear();
        // close channels
        m_access.close();
        // The publisher returns to OPENED_STATE, not to a closed state.
        m_state = State.OPENED_STATE;
    }
}
