/*
 * Runs a subscriber over the gateway message protocol: doLogin sends credentials and then, if
 * configured, a queue-size and a base-drain-timeout command, each of which must be acknowledged
 * before the next is sent. doSubscribe sends one row that subscribes either to a list of stream
 * ids or to an SQL query; for SQL it then reads the effective schema and builds a query stream
 * from it. getNextEvent reads one message at a time and turns its opcode into a SubscriberEvent,
 * resolving the stream through m_streamSubscriptionMap or m_sqlStream according to m_subState. The
 * methods share m_buffer, m_defaultBufferSize, m_handle and the subscription state, so login comes
 * first, then subscription, then event reading.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.SubscriberEvent;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.sdk.exception.ProjectErrorException;
import com.sybase.esp.sdk.internal.DataAccess;
import com.sybase.esp.sdk.internal.ProjectGateway;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.util.Vector;

import javax.security.auth.login.LoginException;

public class SubscriberImplV3 extends SubscriberImpl
{
    /**
     * Starting size of the buffer for each incoming message; it is replaced by the size reported
     * for the last message that did not fit, so later reads start at that size.
     */
    int m_defaultBufferSize = 512;

    /******************************************************************************
     * Do handle for login
     * @throws java.io.IOException
     * @throws javax.security.auth.login.LoginException if no server session is found
     *******************************************************************************/
    @Override
    void doLogin() throws IOException, javax.security.auth.login.LoginException
    {
      ByteBuffer b = null;
      // Single-project servers take the plain credential buffer; otherwise the gateway session for
      // m_token is required, and a missing session fails the login before anything is written.
      if (this.m_project.m_projectType ==  Server.Application.Type.ESP_SINGLE_PROJECT) {
        b = m_creds.formatGatewayBuffer();
      }
      else {
        String sessionId = ProjectGateway.INSTANCE.getSessionId(m_token);
        if (null == sessionId) throw new javax.security.auth.login.LoginException("Server session not found");
        b =   m_creds.formatGatewayBuffer(sessionId);
      }
      m_access.write(b);
      // The login reply is read into m_buffer, overwriting whatever it held, and is checked by the
      // credentials object.
      m_access.readWhole(m_buffer);
      m_creds.interpretGatewayResponse(m_buffer);

      // Only a positive queue size is sent; zero or a negative value sends no command.
      if (m_options.getQueueSize() > 0)
      {
        // Send command to set queue size
        ByteBuffer cmd = DataBufferHelperV2.createCommandBuffer();
        DataBufferHelperV2.setOperation(cmd, GatewayBlockOpcode.SUBSCRIBE_BUFFER_MAX);
        // The handle field of the command carries the option value itself, here the queue size.
        DataBufferHelperV2.setHandle(cmd, m_options.getQueueSize());
        DataBufferHelperV2.setFlag(cmd, StreamFlags.BIGENDIAN.flag());
        DataBufferHelperV2.closeBuffer(cmd);
        m_access.write(cmd);

        // Read response
        m_access.readWhole(m_buffer);
        // Each option command is answered before the next one is sent; any reply other than
        // EXP_SUBSCRIBE_SUCCESS aborts the login.
        int opcode = DataBufferHelperV2.getOperationInt(m_buffer);
        if (opcode!=GatewayBlockOpcode.EXP_SUBSCRIBE_SUCCESS.code()) {
          throw new ProjectErrorException("Failure setting queue size");
        }

      }

      // The timeout is sent only from 1000 upward: 999 sends nothing, 1000 is sent.
      if (m_options.getBaseDrainTimeout() >= 1000)
      {
        // Send command to set base drain timeout
        ByteBuffer cmd = DataBufferHelperV2.createCommandBuffer();
        DataBufferHelperV2.setOperation(cmd, GatewayBlockOpcode.SUBSCRIBE_BASEDRAIN_TIMEOUT);
        DataBufferHelperV2.setHandle(cmd, m_options.getBaseDrainTimeout());
        DataBufferHelperV2.setFlag(cmd, StreamFlags.BIGENDIAN.flag());
        DataBufferHelperV2.closeBuffer(cmd);
        m_access.write(cmd);


        // Read response
        m_access.readWhole(m_buffer);
        int opcode = DataBufferHelperV2.getOperationInt(m_buffer);
        if (opcode!=GatewayBlockOpcode.EXP_SUBSCRIBE_SUCCESS.code()) {
          throw new ProjectErrorException("Failure setting base drain timeout");

        }
      }

    }

    /****************************************************
     * Poll for next message
     * @return next event; DISCONNECTED or DATA_INVALID on a network failure
     * @throws java.io.IOException if network issue
     */
    @Override
    public synchronized SubscriberEvent getNextEvent() throws IOException {

      // Events can only be read while connected; otherwise the caller gets an
      // IllegalStateException rather than an event.
      if (m_state!= State.CONNECTED_STATE)
            throw new IllegalStateException("Subscriber not connected");


        // Every handled opcode returns from inside the switch, so the loop repeats only for an
        // opcode the switch does not list, which is skipped before the next message is read.
        boolean done = false;
        try {
        while (!done) {

          // A fresh buffer per message means a reader handed out with an earlier event keeps its
          // own buffer after the next read.
          m_buffer = ByteBuffer.allocate(m_defaultBufferSize);
          // A positive result means the message did not fit; it is used as the size for the
          // expanded buffer and the second read. With the default of 512 and a result of 2000,
          // this message is re-read into 2000 bytes and the next call starts with 2000.
          int tries = m_access.readEspMessage(m_buffer);
          if (tries > 0) {
            m_buffer = DataAccess.expandBuffer(m_buffer,tries);
            m_access.readEspMessage(m_buffer,tries);
            m_defaultBufferSize = tries;
          }

          // See if we get something
          int start = 0; // Offset into block

          // The opcode in the message header decides which event is built.
          GatewayBlockOpcode operation = DataBufferHelperV2.getOperationEnum(m_buffer);
          Stream    stream = null;        // Stream we are dealing with
          int       streamId = 0;         // ID of stream we are dealing with
          // Stays SYNC_START unless the SYNC_END case overwrites it before falling through.
          SubscriberEvent.Type event = SubscriberEvent.Type.SYNC_START;
          MessageReaderImplV3 thisReader = null;
          long checkpoint = 0;

          switch (operation) {
            // Update, insert or delete operations
            case UPDATE:
            case UPSERT:
            case DELETE:
            case INSERT:
            case SAFEDELETE:

              // In the regular state the handle is a stream id looked up in the subscription map;
              // under an SQL subscription the single query stream is used whatever the handle
              // says.
              streamId = DataBufferHelperV2.getHandle(m_buffer);
              done = true;
              if (m_subState==SubscriptionState.SUB_REGULAR_STATE)
                stream  = m_streamSubscriptionMap.get(streamId);
              else
                stream = m_sqlStream;

              // A freshly allocated ByteBuffer is big-endian, so the order is changed only when
              // the message flags say the data is not big-endian, and before the reader is
              // created.
              boolean bigE = (DataBufferHelperV2.getFlagInt(m_buffer) & StreamFlags.BIGENDIAN.flag())!=0;

              if (!bigE) m_buffer.order(ByteOrder.LITTLE_ENDIAN);

              thisReader = new MessageReaderImplV3(this, stream, stream.getEffectiveSchema(), m_deployment.m_moneyPrecision);

              // Row operations are read from offset 0 of the buffer.
              thisReader.setBuffer(m_buffer,start);

              return new SubscriberEvent(this, SubscriberEvent.Type.DATA, stream, thisReader);

              // Check point
            case EXP_CHECKPOINT:

              streamId = DataBufferHelperV2.getHandle(m_buffer);
              bigE = (DataBufferHelperV2.getFlagInt(m_buffer) & StreamFlags.BIGENDIAN.flag())!=0;
              done = true;
              if (m_subState==SubscriptionState.SUB_REGULAR_STATE)
                stream  = m_streamSubscriptionMap.get(streamId);
              else
                stream = m_sqlStream;
              // The sequence number from the message becomes the checkpoint value of the event.
              checkpoint = DataBufferHelperV2.getSeqNo(m_buffer);

              return new SubscriberEvent(this, SubscriberEvent.Type.CHECKPOINT, stream, checkpoint);

              // End of snapshot
            case SYNC_END:
              /* FALLTHROUGH */

              event =  SubscriberEvent.Type.SYNC_END;
            // SYNC_END sets its event type and falls into this case, so both share the stream
            // lookup and return a SubscriberEvent with no reader.
            case SYNC_START:
              streamId = DataBufferHelperV2.getHandle(m_buffer);
              if (m_subState==SubscriptionState.SUB_REGULAR_STATE)
                stream  = m_streamSubscriptionMap.get(streamId);
              else
                stream = m_sqlStream;

              done = true;
              return new SubscriberEvent(this, event, stream, null);

              // End of data for this stream forever
            case STREAM_EXIT:
              done = true;
              streamId = DataBufferHelperV2.getHandle(m_buffer);
              if (m_subState==SubscriptionState.SUB_REGULAR_STATE)
                stream  = m_streamSubscriptionMap.get(streamId);
              else
                stream = m_sqlStream;

              // STREAM_EXIT means no more data will arrive for this stream.
              return new SubscriberEvent(this,  SubscriberEvent.Type.STREAM_EXIT, stream, null);


              // A wipeout, the info is not valid
            case DATA_WIPEOUT:
              streamId = DataBufferHelperV2.getHandle(m_buffer);
              done = true;
              if (m_subState==SubscriptionState.SUB_REGULAR_STATE)
                stream  = m_streamSubscriptionMap.get(streamId);
              else
                stream = m_sqlStream;

              // A wipeout is reported as DATA_INVALID for the stream it names.
              return new SubscriberEvent(this, SubscriberEvent.Type.DATA_INVALID, stream, null);

              // Missed a bunch of messages
            case DATA_LOST:
              streamId = DataBufferHelperV2.getHandle(m_buffer);
              done = true;
              if (m_subState == SubscriptionState.SUB_REGULAR_STATE)
                stream = m_streamSubscriptionMap.get(streamId);
              else
                stream = m_sqlStream;

              return new SubscriberEvent(this, SubscriberEvent.Type.DATA_LOST, stream, null);

              // Transaction block
            case ENVELOPE_BLOCK:
            // Envelope and transaction blocks share one path, taking handle and flags from their
            // block layout with getHandleForBlock and getFlagIntForBlock.
            case TRANSACTION_BLOCK:
              streamId = DataBufferHelperV2.getHandleForBlock(m_buffer);

              done = true;
              if (m_subState==SubscriptionState.SUB_REGULAR_STATE)
                stream  = m_streamSubscriptionMap.get(streamId);
              else
                stream = m_sqlStream;

              bigE = (DataBufferHelperV2.getFlagIntForBlock(m_buffer) & StreamFlags.BIGENDIAN.flag())!=0;

              if (!bigE) m_buffer.order(ByteOrder.LITTLE_ENDIAN);

              thisReader = new MessageReaderImplV3(this, stream, stream.getEffectiveSchema(), m_deployment.m_moneyPrecision);
              // Block messages hand the reader offset 8 instead of the offset 0 used for single
              // row operations.
              thisReader.setBuffer(m_buffer,8);

              return new SubscriberEvent(this, SubscriberEvent.Type.DATA, stream, thisReader);

          }
        }
        }
        catch (IOException e) {
          // processIOException decides the outcome: false yields DISCONNECTED, true yields
          // DATA_INVALID; both events carry no stream.
          if (!processIOException(e))
            return new SubscriberEvent(this, SubscriberEvent.Type.DISCONNECTED, null, null);
          return new SubscriberEvent(this, SubscriberEvent.Type.DATA_INVALID, null, null);
        }

      return null;
    }


    /************************************************************
     * Do the subscribe process
     * @param inform whether to inform the distribution of new subscriptions
     * @return boolean true for done
     * @throws java.io.IOException if n/w issue
     */
    @Override
    synchronized boolean doSubscribe(boolean inform) throws IOException
    {
      // Without a connection nothing is sent, and true is returned.
      if (m_state !=State.CONNECTED_STATE)
        return true;

      // The first subscription sends a protocol command; later stream additions in the regular
      // state go through ProjectGateway.
      if (m_subState == SubscriptionState.SUB_UNSUBSCRIBED_STATE) {

        // If nothing to do, then won't
        if (m_streamsToSubscribe.size()==0 && null==m_subscriptionSql)
          return true;

        // Option flags are ORed together; for example, a positive pulse interval plus lossy gives
        // 0x10 | 0x1 = 0x11.
        int subscriptionFlags=0;
        if (m_options.getPulseInterval() > 0)
          subscriptionFlags |= SubscriptionFlag.PULSED.flag();
        if (m_options.isShineThrough())
          subscriptionFlags |= SubscriptionFlag.SHINETHROUGH.flag();
        if (m_options.isDroppable())
          subscriptionFlags |= SubscriptionFlag.DROPPABLE.flag();
        if (m_options.isLossy())
          subscriptionFlags |= SubscriptionFlag.LOSSY.flag();
        if (m_options.isNoBase())
          subscriptionFlags |= SubscriptionFlag.NOBASE.flag();
        if (m_options.isPreserveBlocks())
          subscriptionFlags |= SubscriptionFlag.PRESERVE_BLOCKS.flag();

        // Column count is the stream count plus two for the flags and pulse columns, so four
        // streams give six columns; an SQL subscription has flags, pulse and the query text, three
        // columns.
        RelativeRowWriterImplV2 rowWriter = null;
        if (m_streamsToSubscribe.size() > 0) {
          rowWriter = new RelativeRowWriterImplV2(null, m_streamsToSubscribe.size()+2, 0, -1, null);
          rowWriter.startRow();
          rowWriter.setOperation(GatewayBlockOpcode.SUBSCRIBE_TO_STREAM);

        }
        else {
          rowWriter = new RelativeRowWriterImplV2(null, 3, 0, -1, null);
          rowWriter.startRow();
          rowWriter.setOperation(GatewayBlockOpcode.SUBSCRIBE_SQL);

        }
        rowWriter.setInteger(subscriptionFlags);
        // A non-positive pulse interval is sent as a null column.
        if (m_options.getPulseInterval() > 0) {
          rowWriter.setInteger(m_options.getPulseInterval());
        }
        else
          rowWriter.setNull();

        if (m_streamsToSubscribe.size() > 0) {
          for (Stream s: m_streamsToSubscribe) {
            rowWriter.setInteger(s.getStreamId());
          }
        }
        else {
              rowWriter.setString(m_subscriptionSql);
        }
        rowWriter.endRow();
        m_access.write(rowWriter.getBuffer());


        // Need to read back the response and check it
        ByteBuffer reqResp = ByteBuffer.allocate(126);
        int tries = m_access.readEspMessage(reqResp);
         if (tries > 0) {
            reqResp = DataAccess.expandBuffer(reqResp,tries);
            m_access.readEspMessage(reqResp,tries);
        }

        GatewayBlockOpcode opcode = DataBufferHelperV2.getOperationEnum(reqResp);
        if (opcode!=GatewayBlockOpcode.EXP_SUBSCRIBE_SUCCESS) {

          // On failure the error text lies between the second and third offsets, less one byte;
          // offsets 10 and 25 give a 14-character string.
          int offsets[] = DataBufferHelperV2.getOffsets(reqResp);
          int leng = offsets[2] - offsets[1] -1;
          String result = DataBufferHelperV2.getStringField(reqResp, offsets[1], leng);

          // Wasn't a subscribe. Bad problem - terminate
          throw new ProjectErrorException(result);
        }

        // Success
        m_handle = DataBufferHelperV2.getHandle(reqResp);
        // If subscribe to SQL, we now need to understand schema
        if (m_streamsToSubscribe.size() ==0) {
          // An SQL subscription is followed by a schema message, which must carry
          // EXP_STREAM_SCHEMA.
          m_buffer = ByteBuffer.allocate(m_defaultBufferSize);

          tries = m_access.readEspMessage(m_buffer);
          if (tries > 0) {
            m_buffer = DataAccess.expandBuffer(m_buffer,tries);
            m_access.readEspMessage(m_buffer,tries);
            m_defaultBufferSize = tries;
          }

          opcode = DataBufferHelperV2.getOperationEnum(m_buffer);
          if (opcode!=GatewayBlockOpcode.EXP_STREAM_SCHEMA) {
              throw new ProjectErrorException("Failed subscription: Invalid response from project. Expecting effective schema");
          }
            // Get details as vectors for columns, full type codes, types and key flags
          Vector<String>  columns = new Vector<String>();
          Vector<Integer> fullTypes = new Vector<Integer>();
          Vector<Schema.DataType> types = new Vector<Schema.DataType>();
          Vector<Boolean> keys = new Vector<Boolean>();
          // Fills four parallel vectors, one entry per column; a null name means the schema could
          // not be parsed.
          String schemaName = DataBufferHelperV2.parseBufferAsSchema(m_buffer, columns, fullTypes, types, keys);
          if (null == schemaName)  {
            throw new ProjectErrorException("Failed subscription: Invalid effective schema from project");
          }

          Schema schema = new Schema(columns,fullTypes,types,keys);
          // The query results are exposed as a single stream of type SQL_QUERY, which getNextEvent
          // uses in the SQL state.
          m_sqlStream = new StreamImpl(Stream.StreamType.SQL_QUERY, m_project, schemaName, schema);

          // Have now subscribed to the stream list
          m_subState = SubscriptionState.SUB_SQL_STATE;
       }
        else {
          // Have now subscribed to the stream list
          for (Stream stream: m_streamsToSubscribe) {
            // Add controller to subscription
            m_streamSubscriptionMap.put(stream.getStreamId(), stream);
          }

          // Nothing left to subscribe to
          m_streamsToSubscribe.clear();
          m_subState = SubscriptionState.SUB_REGULAR_STATE;
        }

         // Outside direct access mode the subscriber announces its streams, registers for read
         // monitoring and returns false; in direct mode it falls through and returns true.
         if (m_accessMode != SDK.AccessMode.DIRECT) {
          if (inform) {
            if (null!=m_sqlStream) {
              this.informDistributionOfUpdate(new SubscriberEvent(this, SubscriberEvent.Type.SUBSCRIBED, m_sqlStream, null));
            }
            else {
              for (Stream stream: m_streamSubscriptionMap.values()) {
                this.informDistributionOfUpdate(new SubscriberEvent(this, SubscriberEvent.Type.SUBSCRIBED, stream, null));
              }
            }
          }

          // Target update queue for this subscriber
          m_selectionKey = m_updater.getMonitor().registerForSelectionMonitoring(this, SelectionKey.OP_READ);
          return false;
         }
      }

      else if (m_subState == SubscriptionState.SUB_REGULAR_STATE) {
          // Have now subscribed to the stream list
          for (Stream stream: m_streamsToSubscribe) {
            // Add controller to subscription
              ProjectGateway.INSTANCE.addStreamToSubscription(m_token, m_handle, stream.getName());
              m_streamSubscriptionMap.put(stream.getStreamId(), stream);
              // Notify the distribution of the new subscription
              if (inform) {
                if (m_accessMode != SDK.AccessMode.DIRECT) {
                    this.informDistributionOfUpdate(new SubscriberEvent(this, SubscriberEvent.Type.SUBSCRIBED, stream, null));
                }
            }
            m_streamsToSubscribe.remove(stream);
         }
      }
      else if (m_subState==SubscriptionState.SUB_SQL_STATE) {
        // Superseding an existing SQL subscription is not supported
      }
      return true;
    }


  /***********************************************
   * Do the un-subscribe process
   * @param streamName to remove from subscription
   * @return boolean true for done
   * @throws java.io.IOException if n/w issue
   */
  @Override
  boolean doUnSubscribe(String streamName) throws IOException
  {
    Stream subscribedStream = null;

    // Outside direct mode the gateway removal happens only for a stream found in
    // m_subscribedStreams; in direct mode it is sent first, before the search.
    if (m_accessMode != SDK.AccessMode.DIRECT) {
      for (Stream s: m_subscribedStreams) {
        // Matching is by exact stream name; the first match wins.
        if (streamName.compareTo(s.getName())==0) {
          subscribedStream = s;
          break;
        }
      }
      if (null!=subscribedStream) {
        ProjectGateway.INSTANCE.removeStreamFromSubscription(m_token, m_handle, streamName);
      }
    }
   else {
      ProjectGateway.INSTANCE.removeStreamFromSubscription(m_token, m_handle, streamName);
      for (Stream s: m_subscribedStreams) {
        if (streamName.compareTo(s.getName())==0) {
          subscribedStream = s;
          break;
        }
      }
    }
    // Only a stream found in m_subscribedStreams is dropped from that collection, and UNSUBSCRIBED
    // is announced only outside direct mode; the method returns true either way.
    if (null != subscribedStream) {
      if (m_accessMode!= SDK.AccessMode.DIRECT )
        this.informDistributionOfUpdate(new SubscriberEvent(this, SubscriberEvent.Type.UNSUBSCRIBED, subscribedStream , null));
      m_subscribedStreams.remove(subscribedStream);
    }
    return true;
  }


  /**************************************************************
     * Create the gateway subscriber object
     * @param theProject Project being subscribed to
     * @param conn byte order (ignored, big endian is always used)
     */
    SubscriberImplV3(ProjectImpl theProject, ByteOrder conn, String host, int port, SubscriberOptions theOptions, Credentials theCreds) {
        // The passed byte order is ignored and big-endian is always given to the base class.
        super(theProject, ByteOrder.BIG_ENDIAN, host, port, theOptions, theCreds);
    }
}
