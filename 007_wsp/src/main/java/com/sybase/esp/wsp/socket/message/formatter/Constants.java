/*
 * Holds the shared constants of the socket messages: a single-instance enum, the message types,
 * and the JSON field-name keys as static strings in a nested class.
 */
package com.sybase.esp.wsp.socket.message.formatter;

/**
 * Common constants for the socket messages.
 */
public enum Constants
{

  INSTANCE;

  /**
   * A nested enum, so each message type is referred to as Constants.MessageType.HELLO and so on.
   */
  public enum MessageType {
    HELLO,
    SUBSCRIBE,
    UNSUBSCRIBE,
    PUBLISH,
    EVENT
  }

  // json field names
  public class FieldName {
    public static final String MESSAGE_TYPE = "messageType";
    public static final String SESSION_ID = "sessionId";
    public static final String HELLO_DETAILS = "C_HELLO_DETAILS";
    public static final String TOPIC_URI = "topic";
    public static final String EVENT = "event";
    public static final String ENDPOINT_URI = "endpoint";
    public static final String PUBLISH_OPTIONS = "publishOptions";
    public static final String SUBSCRIBE_OPTIONS = "subscribeOptions";
    public static final String SQL = "sql";
    public static final String AUTHORIZATION = "authorization";
  }
}
