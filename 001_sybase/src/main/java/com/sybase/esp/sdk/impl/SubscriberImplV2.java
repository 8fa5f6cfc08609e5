/*
 * Subscribes to streams over a wire format in which each message is a self-describing block,
 * parsed and built through DataBufferHelperV2. getNextEvent reads whole blocks into fresh buffers,
 * maps each block's handle to a subscribed Stream, and gathers chained data blocks into one
 * MessageReaderImplV2 until a block arrives without the CHAINED flag. The first doSubscribe call
 * sends a subscribe row and waits for a success reply, which carries m_handle; later calls add
 * streams under that handle through ProjectGateway. doLogin authenticates the channel and then
 * sends optional queue-size and base-drain-timeout commands. Each of those commands must be
 * answered with EXP_SUBSCRIBE_SUCCESS.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.SubscriberEvent;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.sdk.exception.ProjectErrorException;
import com.sybase.esp.sdk.internal.ProjectGateway;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

public class SubscriberImplV2 extends SubscriberImpl {
    
    
    

    Map<Integer, MessageReaderImplV2> m_readers = new HashMap<Integer, MessageReaderImplV2>();
    /**
     * This is the starting size for every block buffer; it grows to the largest block read so far,
     * so later allocations are sized for it.
     */
    int m_defaultBufferSize = 4096;
    
    @Override
    public synchronized SubscriberEvent getNextEvent() throws IOException {
        // Unlike a read failure, calling this method while not connected throws instead of
        // returning a DISCONNECTED event.
        if (m_state != State.CONNECTED_STATE) {
            throw new IllegalStateException("Subscriber not connected");
        }
    	MessageReaderImplV2 last_reader = null;
        // Each call starts with a fresh buffer, because buffers handed to a reader are kept by it.
        m_buffer = ByteBuffer.allocate(m_defaultBufferSize);
        
        try {

        boolean operationComplete=false;
        while (!operationComplete) {
           int read = m_access.readWhole(m_buffer);

           // After a 6000-byte block, for example, the next buffers are allocated with 6000 bytes
           // instead of 4096.
           m_defaultBufferSize = Math.max(m_defaultBufferSize, read);

           int s = -1;
           Stream stream = null;
           
           // Operations not listed here match no case, so the loop simply reads the next block.
           switch(DataBufferHelperV2.getOperationEnum(m_buffer)) {
              case SYNC_START:
                 s = DataBufferHelperV2.getHandle(m_buffer);
                 stream = m_streamSubscriptionMap.get(s);
                 return new SubscriberEvent(this, SubscriberEvent.Type.SYNC_START, stream, null);
              case SYNC_END:
                 s = DataBufferHelperV2.getHandle(m_buffer);
                 stream = m_streamSubscriptionMap.get(s);
                 return new SubscriberEvent(this, SubscriberEvent.Type.SYNC_END, stream, null);
              case UPDATE:
              case UPSERT:
              case DELETE:
              case INSERT:
              case SAFEDELETE:
                 s = DataBufferHelperV2.getHandle(m_buffer);
                 stream = m_streamSubscriptionMap.get(s);
     
                 int flag = DataBufferHelperV2.getFlagInt(m_buffer);
                 // The first data block of an event creates the reader from its stream's effective
                 // schema; chained blocks that follow are appended to that same reader.
                 if (null == last_reader) {
                    last_reader = new MessageReaderImplV2(this, stream, stream.getEffectiveSchema());
                 }
                 last_reader.addBuffer(m_buffer);
                 // The filled buffer now belongs to the reader, so a new one is allocated before
                 // the next read.
                 m_buffer = ByteBuffer.allocate(m_defaultBufferSize);
     
                 // Chained buffers are collected into the same reader.
                 if ((flag & StreamFlags.CHAINED.flag()) == 0 ) {
                    return new SubscriberEvent(this, SubscriberEvent.Type.DATA, stream, last_reader);
                 }
              break;
           }
        }
        return null;
        } catch (IOException ioex) {
            //Disconnect our subscription:
            doDisconnect();
            return new SubscriberEvent(this, SubscriberEvent.Type.DISCONNECTED, null, null);
        }
    }

    @Override
    synchronized boolean doSubscribe(boolean useHandle) throws IOException {
        boolean cont=true;
        if ((m_state == State.CONNECTED_STATE) && (m_streamsToSubscribe.size() != 0)) {
            // Only the first subscription is built as a row; once a handle exists, further streams
            // are added through the gateway in the else branch.
            if (this.m_subState == SubscriptionState.SUB_UNSUBSCRIBED_STATE) {
                int flags = 0;
                if (this.m_options.getPulseInterval() > 0)
                    flags |= (SubscriptionFlag.PULSED.flag());
                if (this.m_options.isShineThrough())
                    flags |= (SubscriptionFlag.SHINETHROUGH.flag());
                if (this.m_options.isDroppable())
                    flags |= (SubscriptionFlag.DROPPABLE.flag());
                if (this.m_options.isLossy())
                    flags |= (SubscriptionFlag.LOSSY.flag());
                if (this.m_options.isNoBase())
                    flags |= (SubscriptionFlag.NOBASE.flag());
                if (this.m_options.isPreserveBlocks())
                    flags |= (SubscriptionFlag.PRESERVE_BLOCKS.flag());
                // The row has one column for the flags, one for the pulse interval and one per
                // stream id, so three streams give five columns.
                RelativeRowWriterImplV2 writer = new RelativeRowWriterImplV2(null, m_streamsToSubscribe.size() + 2, 0, -1, null);
                
                writer.startRow(ByteOrder.LITTLE_ENDIAN);
                
                //TODO: Switch to SUBSCRIBE_SQL
                writer.setOperation(GatewayBlockOpcode.SUBSCRIBE_TO_STREAM);
                writer.setInteger(flags);
                
                // The pulse column is always present, and it is set to null when no positive
                // interval is configured.
                if (this.m_options.getPulseInterval() > 0) {
                    writer.setInteger(this.m_options.getPulseInterval());
                } else {
                    writer.setNull();
                }
                
                for (Stream s: m_streamsToSubscribe) {
                    //TO DO:  streams by name?
                    
                    writer.setInteger(s.getStreamId());
                    m_streamSubscriptionMap.put(s.getStreamId(), s);
                        if (m_accessMode == SDK.AccessMode.CALLBACK) {
                           this.informDistributionOfUpdate(new SubscriberEvent(this, SubscriberEvent.Type.SUBSCRIBED, s, null));
                        }
                }
                // The pending set is cleared only after the loop, so it is not changed while it is
                // being iterated.
                m_streamsToSubscribe.clear();

                
                writer.endRow();

                // This buffer holds the outgoing 16-byte header and is then reused for the
                // subscription reply.
                ByteBuffer buf = ByteBuffer.allocate(1024);
                buf.order(ByteOrder.BIG_ENDIAN);

                //Copy the 16-byte header into a big-endian buffer.
                ByteBuffer bufwriter = writer.getBuffer();
                
                //TODO: this is building another buffer.
                buf.putInt(bufwriter.getInt(0));
                // The four header words are copied one at a time, so they are written out in
                // big-endian order whatever order the row was built in.
                buf.putInt(bufwriter.getInt(4));
                buf.putInt(bufwriter.getInt(8));
                buf.putInt(bufwriter.getInt(12));

                //Skip over the first 16 and we can just send the rest.
                bufwriter.position(16);
                // The flip limits the buffer to the 16 header bytes just copied.
                buf.flip();

                // The BIGENDIAN flag is reset only in the copied header; the row body is sent as
                // the writer built it.
                DataBufferHelperV2.resetFlag(buf, StreamFlags.BIGENDIAN.flag());
               
                // The header goes out first, then the row body starting at offset 16.
                m_access.write(buf);
                m_access.write(bufwriter);
                
                //Blocking read of the subscription reply.
                m_access.readWhole(buf);

                // Any reply other than EXP_SUBSCRIBE_SUCCESS throws here, before m_handle or the
                // subscription state are set.
                if (DataBufferHelperV2.getOperationEnum(buf) != GatewayBlockOpcode.EXP_SUBSCRIBE_SUCCESS) {
                    throw new ProjectErrorException("Failed subscription");
                }
                // The handle in the reply identifies this subscription, and later calls pass it to
                // ProjectGateway to add streams.
                m_handle = DataBufferHelperV2.getHandle(buf);
                this.m_subState = SubscriptionState.SUB_REGULAR_STATE;

                if (m_accessMode == SDK.AccessMode.CALLBACK) {
                    //register for updates...
                    m_selectionKey = this.m_updater.getMonitor().registerForSelectionMonitoring(this, SelectionKey.OP_READ);
                }
            } else {
                for (Stream s: m_streamsToSubscribe) {
                    //if we're already subscribing we can just do it.
                    ProjectGateway.INSTANCE.addStreamToSubscription(m_token, m_handle, s.getName());
                    m_streamSubscriptionMap.put(s.getStreamId(), s);

                    if (m_accessMode == SDK.AccessMode.CALLBACK) {
                       this.informDistributionOfUpdate(new SubscriberEvent(this, SubscriberEvent.Type.SUBSCRIBED, s, null));
                    }
                    m_streamsToSubscribe.remove(s);
                }
            }
        }
        return cont;
    }


    @Override
    void doLogin() throws IOException, LoginException {
        // Channel authentication comes before either command, so both are sent on an authenticated
        // connection.
        m_creds.doChannelAuthenticate(m_access.getChannel());
        //OK, so once we've got our credentials set up, we can set up the buffer maximum we want to use.
        
        if (m_options.getQueueSize() > 0) {
            ByteBuffer commandBuffer = DataBufferHelperV2.createCommandBuffer();
            DataBufferHelperV2.setOperation(commandBuffer, GatewayBlockOpcode.SUBSCRIBE_BUFFER_MAX);
            // The queue size is carried in the block's handle field, because this command has no
            // body.
            DataBufferHelperV2.setHandle(commandBuffer, m_options.getQueueSize());
            DataBufferHelperV2.setFlag(commandBuffer, StreamFlags.BIGENDIAN.flag());
            DataBufferHelperV2.closeBuffer(commandBuffer);
            m_access.write(commandBuffer);
            // The reply is read into the shared m_buffer, and only its operation code is checked.
            m_access.readWhole(m_buffer);

            int operation = DataBufferHelperV2.getOperationInt(m_buffer);
            if (operation != GatewayBlockOpcode.EXP_SUBSCRIBE_SUCCESS.code()) {
               throw new ProjectErrorException("Failure setting queue size");
            }
            
        }

        // A timeout of 1000 or less sends nothing; 1001 is the smallest value that is sent.
        if (m_options.getBaseDrainTimeout() > 1000) {
            ByteBuffer commandBuffer = DataBufferHelperV2.createCommandBuffer();
            DataBufferHelperV2.setOperation(commandBuffer, GatewayBlockOpcode.SUBSCRIBE_BASEDRAIN_TIMEOUT);
            // As with the queue size, the timeout value travels in the handle field.
            DataBufferHelperV2.setHandle(commandBuffer, m_options.getBaseDrainTimeout());
            DataBufferHelperV2.setFlag(commandBuffer, StreamFlags.BIGENDIAN.flag());
            DataBufferHelperV2.closeBuffer(commandBuffer);
            m_access.write(commandBuffer);
            m_access.readWhole(m_buffer);

            int operation = DataBufferHelperV2.getOperationInt(m_buffer);
            if (operation != GatewayBlockOpcode.EXP_SUBSCRIBE_SUCCESS.code()) {
               throw new ProjectErrorException("Failure setting base drain timeout");
            }
        }
    }


    @Override
    boolean doUnSubscribe(String streamname) {
        // Unsubscribing is not carried out here; the method returns false and sends nothing.
        return false;
    }


    SubscriberImplV2(ProjectImpl project, ByteOrder byteOrder, String allhosts, int port,
            SubscriberOptions options, int unused, Credentials creds) {
        // The byteOrder argument is ignored and big-endian is always used; the int parameter is
        // unused.
        super(project, ByteOrder.BIG_ENDIAN, allhosts, port, options, creds);
        
        
    }
}
