/*
 * Publishes data to a gateway connection and manages the session on it. doLogin sends the
 * credentials and then any session settings the options ask for, and requires a success reply to
 * each. Each input stream gets one cached writer, and every writer draws its own queue from
 * m_dataToPublish. When the buffer size is positive, a PublishTask thread drains the ready queues
 * onto m_access. publish either writes blocks straight to the connection, retrying once after a
 * reconnect in sync mode, or queues the writer with a PUBLISH_CMD so that the update monitor later
 * runs doPublish. Commits and heartbeats lock m_access, and doDisconnect stops the thread before
 * it flushes and closes the connection.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Publishable;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.RawMessageWriter;
import com.sybase.esp.sdk.exception.ProjectErrorException;
import com.sybase.esp.sdk.internal.DataAccess;
import com.sybase.esp.sdk.internal.MultiQueueQueue;
import com.sybase.esp.sdk.internal.ProjectGateway;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.security.auth.login.LoginException;

public class PublisherImplV3 extends PublisherImpl {

    /**
     * One queue set shared by all writers; getMessageWriter and getRawMessageWriter each take a
     * new queue from it, and PublishTask waits on it for data.
     */
    MultiQueueQueue<ByteBuffer> m_dataToPublish = new MultiQueueQueue<ByteBuffer>();
    /**
     * The writer doPublish is sending at the moment; it is null between publishes.
     */
    MessageWriterImplV3 m_writerToPublish;
    /**
     * Writers that publish has handed to the update path and that still wait for doPublish; it is
     * a concurrent queue because publish and doPublish may run on different threads.
     */
    final ConcurrentLinkedQueue<MessageWriterImplV3> m_writersToPublish = new ConcurrentLinkedQueue<MessageWriterImplV3>();
    /**
     * This is null when the buffer size is zero or less, and doDisconnect checks for that before
     * it stops the thread.
     */
    PublishTask m_publishTask;
    /**
     * Holds one writer per stream, filled lazily by getMessageWriter; commit waits on each of them
     * and doDisconnect closes them.
     */
    final Map<Stream, MessageWriterImplV3> m_writers = new HashMap<Stream, MessageWriterImplV3>();
    /**
     * Created on the first getRawMessageWriter call and reused afterwards; it is not in m_writers.
     */
    RawMessageWriterImpl m_rawWriter = null;

    PublisherImplV3(ProjectImpl project, ByteOrder order, String host, int port, PublisherOptions options,
            Credentials credentials) {
        super(project, order, host, port, options, credentials);
        if (m_options.getBufferSize() > 0) {
            // The publish thread is only created here, not started; without a positive buffer size
            // there is no background drain.
            m_publishTask = new PublishTask(m_writers);
            m_publishThread = new Thread(m_publishTask, (m_project.m_projectName) + "-publish-thread");
        }
    }

    @Override
    void doLogin() throws IOException, LoginException {
        ByteBuffer buff = null;
        if (m_project.m_projectType != Server.Application.Type.ESP_SINGLE_PROJECT) {
            String id = ProjectGateway.INSTANCE.getSessionId(m_token);
            if (null == id) {
                throw new LoginException("Server session not found");
            }
            buff = m_creds.formatGatewayBuffer(id);
        }
        else {
            buff = m_creds.formatGatewayBuffer();
        }

        m_access.write(buff);
        m_access.readWhole(m_buffer);
        m_creds.interpretGatewayResponse(m_buffer);

        if(m_options.getTimeoutFinalizerInterval() > 0){
            // A two-column row carries the finalizer interval and string; the row's operation code
            // marks it as a stale-handle command.
            RelativeRowWriterImplV2 rw = new RelativeRowWriterImplV2(null, 2, 0, -1, null);
            rw.startRow();
            rw.setOperation(GatewayBlockOpcode.PUBLISH_HANDLE_STALE);
            rw.setInteger(m_options.getTimeoutFinalizerInterval());
            rw.setString(m_options.getTimeoutFinalizerString());
            rw.endRow();
            m_access.write(rw.getBuffer());
            m_access.readWhole(m_buffer);
            if (DataBufferHelperV2.getOperationEnum(m_buffer) != GatewayBlockOpcode.EXP_SUCCESS) {
                throw new ProjectErrorException("Failure to set finalizer");
            }
        }

        if(m_options.getTimeoutForExit() > 0){
            buff = DataBufferHelperV2.createCommandBuffer();
            DataBufferHelperV2.setOperation(buff, GatewayBlockOpcode.EXIT_NO_BEAT);
            // The exit timeout travels in the handle field of the command buffer.
            DataBufferHelperV2.setHandle(buff, m_options.getTimeoutForExit());
            DataBufferHelperV2.setFlag(buff, StreamFlags.BIGENDIAN.flag());
            DataBufferHelperV2.closeBuffer(buff);
            m_access.write(buff);
            m_access.readWhole(m_buffer);
            if (DataBufferHelperV2.getOperationEnum(m_buffer) != GatewayBlockOpcode.EXP_SUCCESS) {
                throw new ProjectErrorException("Failure to set exit on close");
            }
        }

        if(m_options.isExitOnClose()){
            buff = DataBufferHelperV2.createCommandBuffer();
            DataBufferHelperV2.setOperation(buff, GatewayBlockOpcode.EXIT_ON_DROP);
            // Exit-on-drop names no handle, so -1 is sent.
            DataBufferHelperV2.setHandle(buff, -1);
            DataBufferHelperV2.setFlag(buff, StreamFlags.BIGENDIAN.flag());
            DataBufferHelperV2.closeBuffer(buff);
            m_access.write(buff);
            m_access.readWhole(m_buffer);
            if (DataBufferHelperV2.getOperationEnum(m_buffer) != GatewayBlockOpcode.EXP_SUCCESS) {
                throw new ProjectErrorException("Failure to set exit on drop");
            }
        }
    }

    @Override
    void doPublish() throws IOException{
        m_writerToPublish = m_writersToPublish.poll();
        if(m_writerToPublish == null){
            return;
        }
        m_writerToPublish.write(m_access);
        if(!m_options.isAsyncMode()) {
            m_access.readWhole(m_buffer);
            if (DataBufferHelperV2.getOperationEnum(m_buffer) != GatewayBlockOpcode.EXP_SUCCESS)
                throw new ProjectErrorException("Publish failed");
        }

        m_writerToPublish.m_busy = false;
        m_writerToPublish = null;
        // Registers the publisher with the monitor again once the write is done.
        m_selectionKey = m_updater.getMonitor().registerForSelectionMonitoring(this, 4);
    }

    /**
     * Sends an 8-byte message, made of the total length and then the DATA_FLUSH opcode. The reply
     * is read into m_buffer but its operation is not checked.
     */
    void doFlush() throws IOException{
        m_buffer.clear();
        m_buffer.putInt(8);
        m_buffer.putInt(GatewayBlockOpcode.DATA_FLUSH.code());
        m_buffer.flip();
        m_access.write(m_buffer);
        m_access.readWhole(m_buffer);

    }

    @Override
    void doDisconnect(boolean blocking) throws IOException {
        if(null != m_publishTask){
            m_publishTask.done();
            m_dataToPublish.dataAvailable();
            try {
                m_publishThread.join();
            }
            catch (InterruptedException e) {
            }
        }
        for(MessageWriterImplV3 mwi : m_writers.values()){
            mwi.close(blocking);
        }
        if(null != m_rawWriter){
            m_rawWriter.close(blocking);
        }
        m_writers.clear();
        m_state = State.OPENED_STATE;
        doFlush();
        m_access.close();
        m_deployment = null;
    }

    /**
     * Background task that drains the ready queues and writes their blocks to the gateway.
     */
    class PublishTask implements Runnable {
        /**
         * Holds a count that the code shown never updates.
         */
        int TOTALROWS = 0;

        final Map<Stream, MessageWriterImplV3> writers;
        /**
         * The loop tests this only after waitForData returns, which is why doDisconnect calls
         * dataAvailable after done().
         */
        boolean m_run = true;
        /**
         * Reused for every autoblocking batch header: 8 bytes holding the total length and then
         * the opcode, big-endian.
         */
        ByteBuffer m_headerBuffer;

        PublishTask(Map<Stream, MessageWriterImplV3> writers) {
            this.writers= writers;
            m_headerBuffer = ByteBuffer.allocate(8);
            m_headerBuffer.order(ByteOrder.BIG_ENDIAN);
        }

        public void done() {
            m_run = false;
        }

        @Override
        public void run() {
            while(m_run){
                try {
                    m_dataToPublish.waitForData();
                    Iterator<MultiQueueQueue.MultiQueue<ByteBuffer>> it  = m_dataToPublish.readyQueues();
                    while(it.hasNext()){
                        MultiQueueQueue.MultiQueue<ByteBuffer> queue = it.next();
                        if(!queue.hasData()){
                            continue;
                        }
                        List<ByteBuffer> blocks = queue.blockAndDrain();
                        int numToPublish = blocks.size();
                        if(numToPublish == 0){
                            continue;
                        }
                        try {
                            if(m_options.getBlockingMode() == PublisherOptions.BlockingMode.AUTOBLOCKING){
                                // clear sets position 0 and limit 8, and the absolute putInt calls
                                // do not move the position, so the write below sends all 8 header
                                // bytes.
                                m_headerBuffer.clear();
                                int totalLength = queue.getLengthSum();
                                // The header length counts itself: with a queue length sum of 300,
                                // the header says 308.
                                totalLength += 8;
                                m_headerBuffer.putInt(0, totalLength);
                                m_headerBuffer.putInt(4, GatewayBlockOpcode.TRANSACTION_BLOCK.code());
                                m_access.write(m_headerBuffer);

                            }
                            for (ByteBuffer buffer : blocks) {
                                m_access.write(buffer);
                            }
                        }
                        finally {
                            // Rows are released only after every block has been written, or the
                            // write has failed, so waitUntilEmpty on the writer returns once the
                            // data has reached the gateway or cannot.
                            blocks.clear();
                            queue.doneWithRows(numToPublish);
                        }
                    }
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    m_backGroundException = e;
                    break;
                }
            }
        }
    }

    void writeData(List<ByteBuffer> blocks) throws IOException {
        // Locking m_access keeps the blocks and their responses from interleaving with
        // commits or heartbeats on other threads; in sync mode each block is acknowledged.
        synchronized (m_access) {
            for (ByteBuffer buffer : blocks) {
                m_access.write(buffer);

                if (!m_options.isAsyncMode()) {
                    m_access.readWhole(m_buffer);
                    if (DataBufferHelperV2.getOperationEnum(m_buffer) != GatewayBlockOpcode.EXP_SUCCESS) {
                        int[] offs = DataBufferHelperV2.getOffsets(m_buffer);
                        // The error text lies between the second and third offsets. With offs[1] =
                        // 20 and offs[2] = 31, 10 characters are read from offset 20.
                        int mlen = offs[2] - offs[1] - 1;
                        String msg = DataBufferHelperV2.getStringField(m_buffer, offs[1], mlen);
                        throw new ProjectErrorException(msg);
                    }
                }
            }
        }
    }

    @Override
    public void publish(Publishable publishObject) throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Publisher not connected");
        }
        if (m_state == State.CLOSED_STATE) {
            throw new IllegalStateException("Publisher closed");
        }
        List<ByteBuffer> blocks = null;
        if (m_doDirectWrite) {
            try {
                blocks = publishObject.getBuffers();
                int numToPublish = blocks.size();
                if (numToPublish > 0) {
                    writeData(blocks);
                    blocks.clear();
                }
            }
            catch (InterruptedException e) {
            }
            catch (ProjectErrorException e){
            	throw e;
            }
            catch (IOException e) {
                if(m_options.isAsyncMode()){
                    throw e;
                }
                m_access.close();
                m_deployment = m_project.getCurrentDeployment();
                m_token = m_project.m_token;
                m_access = DataAccess.createDataAccess(m_deployment.getGatewayHost(), m_deployment.getGatewayPort(), m_order, false, false);
                m_access.open(true);
                try {
                    doLogin();
                }
                catch (LoginException e1) {
                    throw new IOException(e1.getLocalizedMessage());
                }
                // reset the buffers
                for(ByteBuffer buffer : blocks){
                    // The failed write consumed the buffers. Rewinding resets the position so each
                    // buffer can be sent again.
                    buffer.rewind();
                }
                writeData(blocks);
                blocks.clear();
            }

        }

        // Outside DIRECT mode the object must be a MessageWriterImplV3. It is marked busy until
        // doPublish has written it.
        if(m_accessMode != SDK.AccessMode.DIRECT){
            MessageWriterImplV3 writer = (MessageWriterImplV3) publishObject;
            writer.m_busy = true;
            // A writer already waiting is not queued twice; its rows all go in the one write.
            if (!m_writersToPublish.contains(writer))
                m_writersToPublish.add(writer);
            // Each publish adds a command even when the writer was already queued, and doPublish
            // returns early once the queue is empty.
            m_commands.add(Command.PUBLISH_CMD);
            m_updater.getMonitor().triggerUpdate(this);
        }
        else {
            // A failure on the publish thread is reported once, by the next DIRECT publish, and is
            // then cleared.
            if (null != m_backGroundException) {
                IOException thrown = m_backGroundException;
                m_backGroundException = null;
                throw thrown;
            }
            try {
                // Blocks until the writer's queue is empty, which happens when PublishTask has
                // released its rows.
                publishObject.waitUntilEmpty();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void commit() throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Publisher not connected");
        }
        if (m_state == State.CLOSED_STATE) {
            throw new IllegalStateException("Publisher closed");
        }
        if(m_accessMode == SDK.AccessMode.DIRECT){
            for(MessageWriterImplV3 pmi : m_writers.values()){
                try {
                    pmi.waitUntilEmpty();
                }
                catch (InterruptedException e) {
                }
            }
            doCommit();
        }
        else {
            m_commands.add(Command.COMMIT_CMD);
            m_updater.getMonitor().triggerUpdate(this);
        }
    }

    @Override
    public void doCommit() throws IOException{
        synchronized(m_access) {
            m_buffer.clear();
            m_buffer.putInt(8);
            m_buffer.putInt(GatewayBlockOpcode.SYNC_BASE_STREAMS.code());
            m_buffer.flip();
            try {
                m_access.write(m_buffer);
                m_access.readWhole(m_buffer);
                if (DataBufferHelperV2.getOperationEnum(m_buffer) != GatewayBlockOpcode.EXP_SUCCESS) {
                    throw new ProjectErrorException("Failed to commit");
                }

            }
            catch (ProjectErrorException e){
                throw e;
            }
            catch (IOException e) {
                if(m_options.isAsyncMode()){
                    throw e;
                }
                m_access.close();
                m_deployment = m_project.getCurrentDeployment();
                m_token = m_project.m_token;
                m_access = DataAccess.createDataAccess(m_deployment.getGatewayHost(), m_deployment.getGatewayPort(), m_order, false, false);
                m_access.open(true);
                try {
                    doLogin();
                }
                catch (LoginException e1) {
                    throw new IOException(e1.getLocalizedMessage());
                }
                m_buffer.clear();
                m_buffer.putInt(8);
                m_buffer.putInt(GatewayBlockOpcode.SYNC_BASE_STREAMS.code());
                m_buffer.flip();
                m_access.write(m_buffer);
                m_access.readWhole(m_buffer);
            }
        }
        if(m_accessMode != SDK.AccessMode.DIRECT){
            m_selectionKey = m_updater.getMonitor().registerForSelectionMonitoring(this, 4);
        }
    }

    @Override
    public boolean commitGD(String application, int[] streamIds, long[] rowCounts) throws IOException {
        int count = streamIds.length;

        RelativeRowWriterImplV2 rw = new RelativeRowWriterImplV2(null, 2 + 2 * count, 0, -1, null);
        rw.startRow();
        rw.setOperation(GatewayBlockOpcode.GD_COMMIT);
        rw.setString(m_creds.getUser());
        rw.setString(application);
        for(int i=0; i< count; i++){
            rw.setInteger(streamIds[i]);
            rw.setLong(rowCounts[i]);
        }
        rw.endRow();
        m_access.write(rw.getBuffer());
        m_access.readWhole(m_buffer);
        if(DataBufferHelperV2.getOperationEnum(m_buffer)!= GatewayBlockOpcode.EXP_SUCCESS){
            return false;
        }
        return true;
    }

    @Override
    public void sendHeartbeat() throws IOException {
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Publisher not connected");
        }
        if (m_state == State.CLOSED_STATE) {
            throw new IllegalStateException("Publisher closed");
        }

        // A heartbeat is only possible with direct write; every other mode throws.
        if (m_doDirectWrite) {
            synchronized(m_access) {
                ByteBuffer buffer = DataBufferHelperV2.createCommandBuffer();
                DataBufferHelperV2.setOperation(buffer, GatewayBlockOpcode.PUBLISH_HEARTBEAT);
                DataBufferHelperV2.setHandle(buffer, -1);
                DataBufferHelperV2.setFlag(buffer, StreamFlags.BIGENDIAN.flag());
                DataBufferHelperV2.closeBuffer(buffer);

                m_access.write(buffer);
                m_access.readWhole(m_buffer);

                if (DataBufferHelperV2.getOperationEnum(m_buffer) != GatewayBlockOpcode.EXP_SUCCESS) {
                    throw new ProjectErrorException("Failure to set exit on drop");
                }
            }
            return;
        }
        throw new IllegalStateException("Heartbeat not supported in this mode");
    }

    @Override
    public MessageWriter getMessageWriter(Stream stream) throws IOException {
        if(stream.getVisibility() != Stream.Visibility.INPUT){
            throw new IllegalArgumentException(stream + " is not publishable");
        }
        // The writer is cached per stream, so later calls return the same writer and the same
        // queue.
        MessageWriterImplV3 writer = m_writers.get(stream);
        if(null == writer){
            // Without a publish buffer there is no background thread, so the writer is forced to
            // EXPLICIT blocking.
            PublisherOptions.BlockingMode blockingMode = (m_options.getBufferSize() > 0)? m_options.getBlockingMode(): PublisherOptions.BlockingMode.EXPLICIT;
            MultiQueueQueue.MultiQueue queue = m_dataToPublish.getNewQueue( m_options.getBufferSize());
            writer = new MessageWriterImplV3(this, stream, blockingMode, m_options.isAsyncMode(),
                    m_project.m_activeDeployment.m_moneyPrecision, queue);
            m_writers.put(stream, writer);
        }
        return writer;
    }

    @Override
    public RawMessageWriter getRawMessageWriter() {
        if(null == m_rawWriter){
            // The options' blocking mode is used here as it stands, even when the buffer size is
            // zero or less.
            m_rawWriter = new RawMessageWriterImpl(this, m_options.getBlockingMode(), m_dataToPublish.getNewQueue(m_options.getBufferSize()));
        }
        return m_rawWriter;
    }
}
