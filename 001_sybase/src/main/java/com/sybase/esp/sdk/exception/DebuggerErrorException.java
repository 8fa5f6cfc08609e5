/*
 * Turns a numeric debugger status code, plus an optional map of error strings, into a checked
 * exception whose message is fixed once in the constructor. The constructor first picks a set text
 * for the code from the instance fields. When a data map is given, it replaces that text with a
 * line built from the map's messages. Both message getters return the stored text.
 */
package com.sybase.esp.sdk.exception;

import java.util.Map;

public class DebuggerErrorException
  extends Exception
{
  /*
   * @see java.io.Serializable: any class that might be serialized should
   * provide a serialVersionUID field
   */
  private static final long serialVersionUID = 1L;
  /**
   * The text for each status code.
   */
  private String SP_ERROR_DEBUGGER_GATEWAY_ERROR = "Debugger gateway error";
  /**
   * The switch below pairs status 1 with the gateway text above and statuses 2 to 24 with these
   * fields in declaration order, so a new field needs its own case.
   */
  private String SP_ERROR_DEBUGGER_NO_SUCH_STREAM = "No such stream";
  private String SP_ERROR_DEBUGGER_MODIFY_SUBSCRIBER_FAILURE = "Failed to modify the subscriber";
  private String SP_ERROR_DEBUGGER_AUTHORIZATION_FAILURE = "Authorization failure";
  private String SP_ERROR_DEBUGGER_SUBSCRIPTION_PERF_FAILURE = "Subscription failure";
  private String SP_ERROR_DEBUGGER_REDUNDANCY_FAILURE = "Redundancy failure";
  private String SP_ERROR_DEBUGGER_MIGRATION_FAILURE = "Migration failure";
  private String SP_ERROR_DEBUGGER_WRITE_FAILURE = "Write failure";
  private String SP_ERROR_DEBUGGER_LOAD_FAILURE = "Load failure";
  private String SP_ERROR_DEBUGGER_PLATFORM_SHUTTING_DOWN = "Platform is shutting down";
  private String SP_ERROR_DEBUGGER_INVALID_ARGUMENT = "Invalid argument";
  private String SP_ERROR_DEBUGGER_NO_SUCH_CLIENT = "No such client";
  private String SP_ERROR_DEBUGGER_IN_REQUESTED_STATE = "Already in the requested state";
  private String SP_ERROR_DEBUGGER_NOT_IN_TRACE_MODE = "Not in trace mode";
  private String SP_ERROR_DEBUGGER_NOT_PAUSED = "Not paused";
  private String SP_ERROR_DEBUGGER_NO_SUCH_BREAKPOINT = "No such breakpoint";
  private String SP_ERROR_DEBUGGER_INVALID_COOKIE = "Invalid cookie";
  private String SP_ERROR_DEBUGGER_INVALID_DATA_FOR_STREAM = "Invalid data for stream";
  private String SP_ERROR_DEBUGGER_NO_SUCH_OBJECT = "No such object";
  private String SP_ERROR_DEBUGGER_BAD_DATA_FORMAT = "Bad data format";
  private String SP_ERROR_DEBUGGER_MALFORMED_ARGUMENTS = "Malformed arguments";
  private String SP_ERROR_DEBUGGER_SYNTAX_ERROR = "Syntax error";
  private String SP_ERROR_DEBUGGER_IO_BLOCKING = "I/O blocking";
  private String SP_ERROR_DEBUGGER_INSUFFICIENT_STEPS = "Insufficient steps";
  /**
   * Used for any status outside 1 to 24, including 0 and negative codes.
   */
  private String SP_ERROR_DEBUGGER_UNKNOWN_ERROR = "Unknown debugger error";
  /**
   * Set only in the constructor. Both getters return it rather than Throwable's detail message,
   * which stays null because no text is passed to a superclass constructor.
   */
  String m_message=null;
       
  /**
   * Constructor
   * 
   * @param status
   *          debugger error code
   * @param data
   *          error strings
   */
  public DebuggerErrorException(int status, Map<String, Object> data)
  {
    
    // For example, status 16 gives "No such breakpoint", while 25 or -1 falls to the default text.
    switch(status) {
    case 1 :
      m_message = SP_ERROR_DEBUGGER_GATEWAY_ERROR;
      break;
    case 2 :
      m_message = SP_ERROR_DEBUGGER_NO_SUCH_STREAM;
      break;
    case 3 :
      m_message = SP_ERROR_DEBUGGER_MODIFY_SUBSCRIBER_FAILURE;
      break;
    case 4 :
      m_message = SP_ERROR_DEBUGGER_AUTHORIZATION_FAILURE;
      break;
    case 5 :
      m_message = SP_ERROR_DEBUGGER_SUBSCRIPTION_PERF_FAILURE;
      break;
    case 6 :
      m_message = SP_ERROR_DEBUGGER_REDUNDANCY_FAILURE;
      break;
    case 7 :
      m_message = SP_ERROR_DEBUGGER_MIGRATION_FAILURE;
      break;
    case 8 :
      m_message = SP_ERROR_DEBUGGER_WRITE_FAILURE;
      break;
    case 9 :
      m_message = SP_ERROR_DEBUGGER_LOAD_FAILURE;
      break;
    case 10 :
      m_message = SP_ERROR_DEBUGGER_PLATFORM_SHUTTING_DOWN;
      break;
    case 11 :
      m_message = SP_ERROR_DEBUGGER_INVALID_ARGUMENT;
      break;
    case 12 :
      m_message = SP_ERROR_DEBUGGER_NO_SUCH_CLIENT;
      break;
    case 13 :
      m_message = SP_ERROR_DEBUGGER_IN_REQUESTED_STATE;
      break;
    case 14 :
      m_message = SP_ERROR_DEBUGGER_NOT_IN_TRACE_MODE;
      break;
    case 15 :
      m_message = SP_ERROR_DEBUGGER_NOT_PAUSED;
      break;
    case 16 :
      m_message = SP_ERROR_DEBUGGER_NO_SUCH_BREAKPOINT;
      break;
    case 17 :
      m_message = SP_ERROR_DEBUGGER_INVALID_COOKIE;
      break;
    case 18 :
      m_message = SP_ERROR_DEBUGGER_INVALID_DATA_FOR_STREAM;
      break;
    case 19 :
      m_message = SP_ERROR_DEBUGGER_NO_SUCH_OBJECT;
      break;
    case 20 :
      m_message = SP_ERROR_DEBUGGER_BAD_DATA_FORMAT;
      break;
    case 21 :
      m_message = SP_ERROR_DEBUGGER_MALFORMED_ARGUMENTS;
      break;
    case 22 :
      m_message = SP_ERROR_DEBUGGER_SYNTAX_ERROR;
      break;
    case 23 :
      m_message = SP_ERROR_DEBUGGER_IO_BLOCKING;
      break;
    case 24 :
      m_message = SP_ERROR_DEBUGGER_INSUFFICIENT_STEPS;
      break;
    default:
      m_message = SP_ERROR_DEBUGGER_UNKNOWN_ERROR;
      break;
    }
    
    // A supplied map overrides the switch result completely, so the set text survives only when
    // data is null.
    if (null!=data)
    {
      // The map must hold an Object[] under "errMsgs". A missing entry leaves errMsgs null and the
      // loop throws NullPointerException, and any other type throws ClassCastException.
      Object[] errMsgs = (Object[])data.get("errMsgs");
      // Each message gets a trailing colon. Status 4 with errMsgs {"denied", "user"} yields
      // "Debugger error (4): denied:user:", and an empty array leaves just the prefix.
      m_message = "Debugger error (" + status + "): ";
      for (Object msg : errMsgs)
        m_message += msg + ":";
    }
  }
  
  /**
   * Same stored text as getMessage, with no locale handling.
   */
  public String getLocalizedMessage()
  {
    return m_message;

  }

  public String getMessage()
  {
    return m_message;

  }
}
