package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Publishable;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.RawMessageWriter;
import com.sybase.esp.sdk.internal.Trigger;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Publisher for the V1 gateway protocol. Only publishing through a MessageWriter is supported; raw
 * writers, Publishable, commit and heartbeat throw UnsupportedOperationException.
 */
public abstract class PublisherImplV1 extends PublisherImpl
{
    /**
     * wakes the publish task on ping and disconnect
     */
    Trigger m_trigger = new Trigger(false);
    /**
     * Limit the number of outstanding publish operations
     */
    Semaphore m_semaphore;

    /**
     * Holds data of published rows
     * Only used in callback mode
     */
    MessageWriterImplV1 m_writerToPublish = null;

    /**
     * Writers waiting for doPublish, in publish order
     * Only used in callback mode
     */
    private final ConcurrentLinkedQueue<MessageWriterImplV1> m_writersToPublish = new ConcurrentLinkedQueue<MessageWriterImplV1>();
    
    /**
     * If bufferSize > 0, maintain reference to PublishTask for wait/notify usage.
     * Otherwise null
     */
    PublishTask m_publishTask = null;

    /**
     * writers currently available for this publisher session 
     */
    final Map<Stream, MessageWriterImplV1> m_writers = new HashMap<Stream, MessageWriterImplV1>();
    
    /**
     * Background sender used only when the buffer size is above zero. Each trigger signal flushes
     * buffered rows and returns their count to the semaphore, so blocked allowPublish callers can
     * go on.
     */
    class PublishTask implements Runnable
    {
        final Map<Stream, MessageWriterImplV1> writers;
        volatile boolean m_run = true;
        PublishTask(Map<Stream, MessageWriterImplV1> writers)
        {
            this.writers = writers;
        }
        public void done()
        {
            m_run = false;
        }
        public void run()
        {
            // The constructor creates the semaphore whenever it creates this task, so it is never
            // null here.
            assert (m_semaphore != null);
            while (m_run)
            {
                try
                {
                    m_trigger.waitForSignal();
                    // Every writer present at the time of the signal is flushed.
                    Collection<MessageWriterImplV1> v;
                    synchronized (writers)
                    {
                        v = new ArrayList<MessageWriterImplV1>(writers.values());
                    }
                    for (MessageWriterImplV1 w : v)
                    {
                        // A writer with no row writer yet has no rows to flush.
                        if (w.m_rowWriter == null)
                            continue;
                        // Permits taken in allowPublish are given back after the buffered rows
                        // reach the server, or by the writer when a failed write loses them.
                        int c = w.writeBufferedData(m_access);
                        m_semaphore.release(c);
                        m_totalPublished += c;
                    }
                }
                catch (InterruptedException e)
                {
                    // Interrupts and IO errors are printed and the loop keeps going; only done()
                    // followed by a signal ends it.
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    @Override
    public RawMessageWriter getRawMessageWriter()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void publish(Publishable p)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Direct write sends the rows and, in sync mode, reads the reply while holding m_access, so
     * concurrent publishers cannot interleave on the channel. In callback mode the writer is
     * queued for doPublish on the update thread.
     */
    public void publish(MessageWriter writer) throws IOException
    {
        if (m_doDirectWrite)
        {
            synchronized(m_access)
            {
                ((MessageWriterImplV1)writer).write(m_access);
                // only read response if in synchronous mode
                if (!m_options.isAsyncMode())
                {
                    m_access.handleResponse();
                }
            }
            return;
        }
        if (m_accessMode == SDK.AccessMode.CALLBACK)
        {
            // A writer already waiting is not queued twice; its rows all go in the one write.
            if (!m_writersToPublish.contains(writer))
                m_writersToPublish.add((MessageWriterImplV1)writer);
            m_commands.add(Command.PUBLISH_CMD);
            m_updater.getMonitor().triggerUpdate(this);
            return;
        }

    }

    @Override
    public void commit()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendHeartbeat()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageWriter getMessageWriter(Stream s) throws IOException
    {
        if (s.getVisibility() != Stream.Visibility.INPUT)
        {
            throw new IllegalArgumentException(s + " is not publishable");
        }
        synchronized (m_writers)
        {
        MessageWriterImplV1 w = m_writers.get(s);
        if (null == w)
        {
            // One writer per input stream, reused on later calls; the map is cleared on
            // disconnect.
            w = new MessageWriterImplV1(this, s, m_order, m_options.getBlockingMode());
            m_writers.put(s,  w);
        }
        return w;
        }
    }
    
    PublisherImplV1(ProjectImpl p, ByteOrder order , String pubpath, int port, PublisherOptions options, int maxCommandSize)
    {
        super(p,  order, pubpath, port, options, null);
        if (m_options.getBufferSize() > 0)
        {
            m_publishTask = new PublishTask(m_writers);
            m_publishThread = new Thread(m_publishTask, m_project.m_projectName+"-publish-thread");
            m_semaphore = new Semaphore(m_options.getBufferSize());
        }
        else
        {
            m_semaphore = null;
        }
    }
    
    /**
     * sends the client authentication command
     */
    @Override
    void doLogin() throws IOException
    {
        // timeout and connect byte strings are length zero
        m_buffer.clear();
        // 8 header bytes (int length plus short opcode) plus two empty strings. Each string is
        // followed by a zero terminator byte.
        int len = 8+"".length()+"".length();
        m_buffer.putInt(len);
        m_buffer.putShort((short)GatewayBlockOpcode.AUTHENTICATE_CLIENT.code());
        m_buffer.put("".getBytes());
        m_buffer.put((byte)0);
        m_buffer.put("".getBytes());
        m_buffer.put((byte)0);
        m_buffer.flip();
        m_access.sendCommand(m_buffer);
    }
    
    @Override
    void doPublish() throws IOException
    {
        m_writerToPublish = m_writersToPublish.poll();
        if (m_writerToPublish == null)
            return;
        
        while (m_writerToPublish != null)
        {
        m_writerToPublish.write(m_access);
        
        // only read response if in synchronous mode
        if (!m_options.isAsyncMode())
        {
            m_access.handleResponse();
        }
        m_writerToPublish = m_writersToPublish.poll();
        }
        // Registers for write readiness again after each callback publish so that the next queued
        // command can be handled.
        m_selectionKey = m_updater.getMonitor().registerForSelectionMonitoring(this, SelectionKey.OP_WRITE);
        return;
    }
    
    @Override
    void doDisconnect(boolean force) throws IOException
    {
        // we are going to disconnect, close down this resource
        if (m_publishTask != null)
        {
            // The flag must be cleared before signaling; otherwise the woken task would loop back
            // and wait forever, and join would hang.
            m_publishTask.done();
            m_trigger.signal();
            try
            {
                m_publishThread.join();
            }
            catch (InterruptedException e)
            {
            }
        }
        m_access.close();
        m_writers.clear();
        m_state = State.OPENED_STATE;
    }
    
    void ping()
    {
        // No semaphore means unbuffered mode, which has no publish task to wake.
        if (null == m_semaphore)
            return;
        m_trigger.signal();
    }
    
    /**
     * Blocks until i_cnt buffer slots are free, so at most bufferSize rows are waiting to be sent.
     * It does nothing in unbuffered mode.
     */
    void allowPublish(int i_cnt) throws InterruptedException
    {
        if (null == m_semaphore)
            return;
        m_semaphore.acquire(i_cnt);
    }
}
