/*
 * Gateway block opcodes paired with their integer codes, with a switch-based reverse lookup. Each
 * constant stores its code, which code() returns. parseInt turns a code back into a constant, and
 * any value it does not list falls back to NOOP.
 */
package com.sybase.esp.sdk.impl;

public enum GatewayBlockOpcode {
  NOOP(0),
  
  INSERT(1),
  UPDATE(3),
  DELETE(5),
  UPSERT(7),
  SAFEDELETE(13),
  
  TRANSACTION_BLOCK(9),
  ENVELOPE_BLOCK(15),
  
  // Control Blocks
  SEND_STREAM_EXIT(67),
  SYNC_BASE_STREAMS(68),
  AUTHENTICATE_CLIENT(69),
  REQUEST_SSL_MODE(70),
  AUTHENTICATE_CLIENT_RSA(71),
  AUTHENTICATE_CLIENT_KERBV5(72),
  AUTHENTICATE_CLIENT_SESSION(73),
  REQUEST_GD_MODE(74),
  CANCEL_GD_MODE(75),
  GD_COMMIT(76),
  
  // Data Requests
  SUBSCRIBE_TO_STREAM(128),
  SUBSCRIBE_HEARTBEAT(129),
  SUBSCRIBE_SQL(130),
  SET_CONNECTION_NAME(131),
  PUBLISH_HANDLE_STALE(132),
  PUBLISH_HEARTBEAT(133),
  EXIT_ON_DROP(134),
  EXIT_NO_BEAT(135),
  SUBSCRIBE_BUFFER_MAX(136),
  SUBSCRIBE_BASEDRAIN_TIMEOUT(137),
  
  // Literals
  DATA_FLUSH(150),
  
  // Replies
  SYNC_START(194),
  SYNC_END(195),
  TRANSACTION(196),
  STREAM_EXIT(197),
  DATA_WIPEOUT(198),
  DATA_LOST(199),
  
  // Exception Responses
  EXP_SUCCESS(192),
  EXP_FAILURE(193),
  
  // Subscribe Responses
  EXP_SUBSCRIBE_SUCCESS(200),
  EXP_STREAM_SCHEMA(201),
  EXP_HEARTBEAT(202),
  EXP_GD_KEY(203),
  EXP_CHECKPOINT(204);
  
  /**
   * Set only by the constructor and read through code().
   */
  public int m_code;
  
  GatewayBlockOpcode(int value) {
    m_code = value;
  }
  
  public final int code() { return m_code; }
  
  /**
   * The order of the cases does not matter, because each code selects exactly one constant;
   * parseInt(196) gives TRANSACTION, while parseInt(2) gives NOOP, the same as parseInt(0).
   */
  public static GatewayBlockOpcode parseInt(int c) {
    switch (c) {
      case 0: return NOOP;
      case 1: return INSERT;
      case 3: return UPDATE;
      case 5: return DELETE;
      case 7: return UPSERT;
      case 13: return SAFEDELETE;
      case 9: return TRANSACTION_BLOCK;
      case 15: return ENVELOPE_BLOCK;
      
      case 67: return SEND_STREAM_EXIT;
      case 68: return SYNC_BASE_STREAMS;
      case 69: return AUTHENTICATE_CLIENT;
      case 70: return REQUEST_SSL_MODE;
      case 71: return AUTHENTICATE_CLIENT_RSA;
      case 72: return AUTHENTICATE_CLIENT_KERBV5;
      case 73: return AUTHENTICATE_CLIENT_SESSION;
      case 74: return REQUEST_GD_MODE;
      case 75: return CANCEL_GD_MODE;
      case 76: return GD_COMMIT;
      
      case 128: return SUBSCRIBE_TO_STREAM;
      case 129: return SUBSCRIBE_HEARTBEAT;
      case 130: return SUBSCRIBE_SQL;
      case 131: return SET_CONNECTION_NAME;
      case 132: return PUBLISH_HANDLE_STALE;
      case 133: return PUBLISH_HEARTBEAT;
      case 134: return EXIT_ON_DROP;
      case 135: return EXIT_NO_BEAT;
      case 136: return SUBSCRIBE_BUFFER_MAX;
      case 137: return SUBSCRIBE_BASEDRAIN_TIMEOUT;
      
      // Exception responses sit between data requests and replies numerically, at 192 and 193,
      // even though they are declared after the replies.
      case 192: return EXP_SUCCESS;
      case 193: return EXP_FAILURE;
      
      case 194: return SYNC_START;
      case 195: return SYNC_END;
      case 196: return TRANSACTION;
      case 197: return STREAM_EXIT;
      case 198: return DATA_WIPEOUT;
      case 199: return DATA_LOST;
      
      case 200: return EXP_SUBSCRIBE_SUCCESS;
      case 201: return EXP_STREAM_SCHEMA;
      case 202: return EXP_HEARTBEAT;
      case 203: return EXP_GD_KEY;
      case 204: return EXP_CHECKPOINT;
      
      // Callers cannot tell an unrecognised code from a real NOOP, since both return NOOP.
      default: return NOOP;
    }
  }
};
