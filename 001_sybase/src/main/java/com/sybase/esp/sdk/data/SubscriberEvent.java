package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.SdkEvent;
import com.sybase.esp.sdk.SdkEventError;
import com.sybase.esp.sdk.Stream;

/**
 * This class describes a subscriber related event
 * 
 * @see Subscriber
 */
public final class SubscriberEvent implements SdkEvent<SubscriberEvent.Type> {

  /**
   * Enumeration for subscriber event constants.
   */
  public static enum Type {
    /**
     * Subscriber is opened and ready for activity
     */
    OPENED,
    /**
     * Subscriber has been successfully connected to the server
     */
    CONNECTED,
    /**
     * Subscriber has been successfully subscribed to a stream
     */
    SUBSCRIBED,
    /**
     * Subscriber has been successfully unsubscribed from a stream
     */
    UNSUBSCRIBED,
    /**
     * Subscriber has been disconnected from the server
     */
    DISCONNECTED,
    /**
     * Subscriber has been closed
     */
    CLOSED {
      // CLOSED is the only constant that overrides isFinal to return true.
      @Override
      public boolean isFinal() {
        return true;
      }
    },
    /**
     * New data has arrived for the subscriber
     */
    DATA,
    /**
     * Marks the start of a sync block
     */
    SYNC_START,
    /**
     * Marks the end of a sync block
     */
    SYNC_END,

    /**
     * Internal server error
     */
    DATA_INVALID,
    /**
     * Stream exits the query
     */
    STREAM_EXIT,
    /**
     * Server has lost some data. This can happen when the client is slow and
     * cannot absorb the data fast enough or when the server is under load and
     * is dropping the droppable data based on the specifications in the queue
     * policy
     */
    DATA_LOST,
    /**
     * Checkpoint message
     */
    CHECKPOINT,
    /**
     * Error event
     */
    ERROR;
    
    /**
     * Retrieve whether the Subscriber event is a final event
     * @return The value of the flag
     */
    public boolean isFinal() {
      return false;
    }
  };

  long m_seqNo;
  final Type m_type;
  final Stream m_stream;
  final MessageReader m_reader;
  final Subscriber m_subscriber;
  public SdkEventError<Type> m_error;

  /**
   * @see SdkEvent#close()
   */
  public void close() {
    // Events cannot be closed; every call throws.
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a MessageReader if the event is of {@link Type#DATA} type.
   * 
   * @return Message reader.
   */
  public MessageReader getMessageReader() {
    // Only the MessageReader constructor can set a reader. Events built with a checkpoint number
    // always throw here.
    if (m_reader == null)
      throw new IllegalStateException("DataBlock not valid for this event");
    return m_reader;
  }

  /**
   * Find out if this event type is the last event type that may be sent to the
   * dispatcher. i.e. CLOSED events are final and no further events will be
   * delivered after the CLOSED event is delivered.
   * 
   * @return true if this is the last event sent, otherwise false;
   */
  @Override
  public boolean isFinal() {
    return m_type.isFinal();
  }

  /**
   * Returns the Stream instance associated with this event or null
   * 
   * @return the Stream instance or null
   */
  public Stream getStream() {
    return m_stream;
  }

  /**
   * Returns the Subscriber associated with this event.
   * 
   * @return The Subscriber instance.
   */
  public Subscriber getSubscriber() {
    return m_subscriber;
  }

  /**
   * Boilerplate.
   * 
   * @return SUBSCRIBER
   * @see SdkEvent#getCategory()
   */
  public Category getCategory() {
    return SdkEvent.Category.SUBSCRIBER;
  }

  /**
   * @see SdkEvent#getType()
   */
  public Type getType() {
    return m_type;
  }

  /**
   * Retrieve sequence number of the message.
   * @return The sequence number.
   */
  public long getSeqNo() {
    return m_seqNo;
  }
  /**
   * A formatted string describing the event.
   */
  @Override
  public String toString() {
    // A null stream prints "[]" with no trailing space. The sequence number is appended only for
    // CHECKPOINT, e.g. "[Trades] CHECKPOINT 42".
    return (m_stream == null ? "[]" : "[" + m_stream.getName() + "] ")
            + m_type.toString()
            + (m_type == Type.CHECKPOINT ? new String(" ") + m_seqNo : "");
  }

  @Override
  public SdkEventError<Type> getError() {
    return m_error;
  }

  /* Constructors */
  /**
   * Internal constructor.
   * 
   * @param subscriber
   * @param type
   * @param stream
   * @param reader
   */
  public SubscriberEvent(Subscriber subscriber, Type type, Stream stream, MessageReader reader) {
    // m_seqNo stays 0 for events built with a reader.
    m_type = type;
    m_stream = stream;
    m_reader = reader;
    m_error = null;
    m_subscriber = subscriber;
  }

  /**
   * Internal constructor.
   * 
   * @param subscriber
   * @param type
   * @param stream
   * @param checkpoint
   */
  public SubscriberEvent(Subscriber subscriber, Type type, Stream stream, long checkpoint) {
    // m_error is not assigned here and keeps the default null until the public field is set.
    m_type = type;
    m_stream = stream;
    m_seqNo = checkpoint;
    m_subscriber = subscriber;
    m_reader = null;
  }
  
}
