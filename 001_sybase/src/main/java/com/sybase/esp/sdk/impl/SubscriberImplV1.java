/*
 * Turns the blocks that one server connection sends into SubscriberEvent objects, and builds the
 * subscribe and login commands for that same wire format. getNextEvent reads an opcode byte and a
 * stream id, then finds the stream that doSubscribe stored in m_streamSubscriptionMap under that
 * id. For a transaction block it copies the block into the shared m_buffer and wraps that buffer
 * in a MessageReaderImplV1. doSubscribe sends one size-prefixed command that lists every pending
 * stream id. doLogin sends a login packet with an empty user name and password.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.SubscriberEvent;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.sdk.exception.InternalErrorException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;

public class SubscriberImplV1 extends SubscriberImpl {
    
    
    

    @Override
    public synchronized SubscriberEvent getNextEvent() throws IOException {
        int divisor = -1;
        int extrversion = -1;
        
        int opcode;
        int streamid=-1;
        
        try {
        // A read failure on either header field is not thrown to the caller; the subscriber
        // disconnects and returns a DISCONNECTED event instead.
        opcode = m_access.readByte();
        streamid = m_access.readInt();
        } catch (IOException ex) {
            this.doDisconnect();
            return new SubscriberEvent(this, SubscriberEvent.Type.DISCONNECTED, null, null);
        }
        
        Stream s = m_streamSubscriptionMap.get(streamid);
            
        if (opcode == GatewayBlockOpcode.SYNC_START.code()) {
            return new SubscriberEvent(this, SubscriberEvent.Type.SYNC_START, s, null);
        } else if (opcode == GatewayBlockOpcode.SYNC_END.code()) {
            return new SubscriberEvent(this, SubscriberEvent.Type.SYNC_END, s, null);
        } else if (opcode == GatewayBlockOpcode.DATA_LOST.code()) {
            return new SubscriberEvent(this, SubscriberEvent.Type.DATA_LOST, s, null);
        } else if (opcode == GatewayBlockOpcode.DATA_WIPEOUT.code()) {
            return new SubscriberEvent(this, SubscriberEvent.Type.DATA_INVALID, s, null);
        } else if (opcode == GatewayBlockOpcode.STREAM_EXIT.code()) {
            return new SubscriberEvent(this, SubscriberEvent.Type.STREAM_EXIT, s, null);
        } else if (opcode == GatewayBlockOpcode.TRANSACTION.code()) {
            // The size field follows the opcode and the stream id, and only a TRANSACTION block
            // carries it.
            final int transactionSize = m_access.readInt();
            // The transaction size includes its own 4-byte size field.
            if (transactionSize < 4) {
                throw new InternalErrorException("Invalid transaction size from server:"+transactionSize);
            }
            //Reallocate if the transaction doesn't fit.
            if (transactionSize > m_buffer.capacity()) {
                // The buffer grows to 1.5 times the needed size, so slightly larger transactions
                // later can reuse it; a 10000-byte transaction gives a capacity of 15000.
                m_buffer = ByteBuffer.allocate((int)(transactionSize* 1.5));
                // A newly allocated ByteBuffer is big-endian, so the order must be set to m_order
                // again, or the size written below and the reader's decoding would use the wrong
                // byte order.
                m_buffer.order(m_order);
            }
            m_buffer.position(0);

            // The size has already been read from the stream, so it is written back at offset 0,
            // and the buffer then holds the whole transaction as the server framed it.
            m_buffer.putInt(transactionSize); // put the transaction size.

            // The limit makes the read stop at the end of this transaction; a size of 100 leaves
            // positions 4 to 99, that is 96 bytes, to fill.
            m_buffer.limit(transactionSize);
            m_access.read(m_buffer);
        
            // The reader wraps m_buffer itself, and the next TRANSACTION block refills that same
            // buffer, so a caller must finish with this event's data before asking for the next
            // event.
            MessageReaderImplV1 reader = new MessageReaderImplV1(this, s, s.getEffectiveSchema(), m_buffer);
            
            return new SubscriberEvent(this, SubscriberEvent.Type.DATA, s, reader);
        } else if (opcode == GatewayBlockOpcode.EXP_CHECKPOINT.code()) {
            return new SubscriberEvent(this, SubscriberEvent.Type.CHECKPOINT, s, null);
        } else
            throw new InternalErrorException("Unrecognized opcode from server:"+opcode);
    }

    @Override
    synchronized boolean doSubscribe(boolean useHandle) throws IOException {
        boolean cont=true;
        if ((m_state == State.CONNECTED_STATE) && (m_streamsToSubscribe.size() != 0)) {
            if (m_state == State.CONNECTED_STATE) {
                // The fixed 10 bytes are the 4-byte size, the 2-byte operation and flags, and the
                // 4-byte stream count; each stream id adds 4. Three streams with a pulse interval
                // give 10 + 12 + 4 = 26.
                int commandSize = 10 + 4*m_streamsToSubscribe.size();
                if (this.m_options.getPulseInterval() != 0)
                    commandSize += 4;
                ByteBuffer buf = ByteBuffer.allocate(commandSize);
                
                buf.order(m_order);
                
                short operation = (short) GatewayBlockOpcode.SUBSCRIBE_TO_STREAM.code();
                if (m_subscriptionSql != null)  //switch to SQL mode if they're using SQL subscriptions.
                    operation = (short) GatewayBlockOpcode.SUBSCRIBE_SQL.code(); 
                // The low byte holds the operation code, and each subscription option is shifted
                // into the high byte of the same short.
                short flags = (operation);
                if (this.m_options.getPulseInterval() > 0)
                    flags |= (SubscriptionFlag.PULSED.flag() << 8);
                if (this.m_options.isShineThrough())
                    flags |= (SubscriptionFlag.SHINETHROUGH.flag() << 8);
                if (this.m_options.isDroppable())
                    flags |= (SubscriptionFlag.DROPPABLE.flag() << 8);
                if (this.m_options.isLossy())
                    flags |= (SubscriptionFlag.LOSSY.flag() << 8);
                if (this.m_options.isNoBase())
                    flags |= (SubscriptionFlag.NOBASE.flag() << 8);
                if (this.m_options.isPreserveBlocks())
                    flags |= (SubscriptionFlag.PRESERVE_BLOCKS.flag() << 8);
                
                // The wire order is size, operation and flags, the optional pulse interval, the
                // stream count, and then the stream ids.
                buf.putInt(commandSize).putShort(flags);
                if (this.m_options.getPulseInterval() != 0) {
                    buf.putInt(this.m_options.getPulseInterval());
                }
                
                
                buf.putInt(m_streamsToSubscribe.size());
                for (Stream s: m_streamsToSubscribe) {
                    //TO DO:  streams by name?
                    
                    buf.putInt(s.getStreamId());
                    m_streamSubscriptionMap.put(s.getStreamId(), s);
                        if (m_accessMode == SDK.AccessMode.CALLBACK) {
                           this.informDistributionOfUpdate(new SubscriberEvent(this, SubscriberEvent.Type.SUBSCRIBED, s, null));
                        }
                    m_streamsToSubscribe.remove(s);
                }


                buf.flip();
                
                m_access.sendCommand(buf);
                m_subState = SubscriptionState.SUB_REGULAR_STATE;
                
                // In callback mode, read readiness on the connection is registered with the
                // updater's monitor, so incoming blocks get dispatched without polling.
                if (m_accessMode == SDK.AccessMode.CALLBACK) {
                    //register for updates...
                    m_selectionKey = this.m_updater.getMonitor().registerForSelectionMonitoring(this, SelectionKey.OP_READ);
                }
                
            }
        }
        // This method returns true on every path.
        return cont;
    }


    @Override
    void doLogin() throws IOException {
        m_buffer.clear();
        final String username = "";
        final String password = "";
        // Eight bytes cover the 4-byte length, the 2-byte opcode and one NUL terminator after each
        // string; with both strings empty the packet is 8 bytes long.
        final int len = 8 + username.length() + password.length();
        m_buffer.putInt(len);
        //write the login packet manually, as v1 is "weird".
        
        m_buffer.putShort((short)69);
        m_buffer.put(username.getBytes());
        m_buffer.put((byte)0);
        m_buffer.put(password.getBytes());
        m_buffer.put((byte)0);
        // The flip sets the limit to the bytes just written, so that sendCommand sends only the
        // packet.
        m_buffer.flip();
        m_access.sendCommand(m_buffer);
    }



    @Override
    boolean doUnSubscribe(String streamname) {
        // Unsubscribing is not carried out here; the method returns false and sends nothing.
        return false;
    }


    SubscriberImplV1(ProjectImpl project, ByteOrder byteOrder, String allhosts, int port,
            SubscriberOptions options, int unused) {
        // The trailing int parameter is ignored, and no credentials are passed to the superclass.
        super(project, byteOrder, allhosts, port, options, null);
        
        
    }
}
