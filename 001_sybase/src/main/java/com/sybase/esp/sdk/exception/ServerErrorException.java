/*
 * Builds a checked exception from a server RPC result map, turning its status into bracketed text
 * and keeping any remote trace text, a timeout flag and remote stack frames. When "rpc-status" is
 * "rpc-list", the map constructor joins the formatted entries of the "rpc-list" array; otherwise
 * it formats one result. parseResultMap does the formatting and sets the other state as a side
 * effect, so the getters read what the constructor left.
 */
package com.sybase.esp.sdk.exception;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ServerErrorException
  extends Exception
{
  private static final long serialVersionUID = 1L;

  private String m_message = null;
  private boolean m_isTimeout = false;
  private String m_remoteStackTrace;

  public ServerErrorException(Map<String, ?> data)
  {
    // "rpc-status" must be present, since a null value makes equals throw NullPointerException.
    if (((String) data.get("rpc-status")).equals("rpc-list"))
    {
      StringBuilder sb = new StringBuilder();
      Object[] lst = (Object[]) data.get("rpc-list");
      // Each entry runs through parseResultMap, so a later entry's remote trace text overwrites an
      // earlier one's; the cause is the first entry's stack trace.
      for (Object ro : lst)
      {
        sb.append(parseResultMap((Map<String, Object>) ro));
      }

      m_message = sb.toString();

    }
    else
    {
      m_message = parseResultMap(data);
    }
  }

  public ServerErrorException(String message)
  {
    super();
    m_message = message;
  }

  @Override
  public String getMessage()
  {
    return m_message;

  }

  public boolean hasRemoteStackTrace()
  {
    return m_remoteStackTrace != null;
  }

  public String getRemoteStackTrace()
  {
    return m_remoteStackTrace;
  }

  public boolean isTimeout()
  {
    return m_isTimeout;
  }

  /**
   * With status "failure", rpc-failure "bad", code 7 and exception message "x", this gives
   * "[FAILURE:bad][CODE:7][EXCEPTION:x]". "timeout" gives "[TIMEOUT]", and any unknown or null
   * status gives "[]".
   */
  String parseResultMap(Map<String, ?> data)
  {
    StringBuilder sb = new StringBuilder();

    String status = (String) data.get("rpc-status");
    if ("success".equals(status))
    {
      sb.append("[SUCCESS]");
    }
    else if ("failure".equals(status))
    {
      sb.append("[FAILURE:");
      sb.append(data.get("rpc-failure"));
      sb.append(']');

      if (data.get("rpc-failure-code") != null)
      {
        sb.append("[CODE:");
        sb.append(data.get("rpc-failure-code"));
        sb.append(']');
      }
      // A blank message is skipped, but a non-blank one is appended untrimmed. The trimmed value
      // also becomes the cause's message.
      String exceptionMessage = StringUtils.trimToNull((String) data.get("rpc-exception-message"));
      if (exceptionMessage != null)
      {
        sb.append("[EXCEPTION:");
        sb.append(data.get("rpc-exception-message"));
        sb.append(']');
      }

      if (StringUtils.trimToNull((String) data.get("rpc-exception")) != null)
      {
        m_remoteStackTrace = StringUtils.trimToNull((String) data.get("rpc-exception"));
      }

      Object[] st = (Object[]) data.get("rpc-exception-stack-trace");
      if (st != null)
      {
        // construct a stack trace exception as a cause
        StackTraceElement[] stackTrace = new StackTraceElement[st.length];
        for (int i = 0; i < st.length; i++)
        {
          Map<String, Object> ste = (Map<String, Object>) st[i];

          String c = (String) ste.get("rpc-stack-trace-class");
          String m = (String) ste.get("rpc-stack-trace-method");
          String f = (String) ste.get("rpc-stack-trace-file");
          // The line number is unboxed for StackTraceElement, so a missing line entry throws
          // NullPointerException.
          Integer l = (Integer) ste.get("rpc-stack-trace-line");

          StackTraceElement element = new StackTraceElement(c, m, f, l);
          stackTrace[i] = element;
        }

        // A Throwable's cause can be set only once, so this guard keeps later list entries from
        // throwing IllegalStateException.
        if (getCause() == null)
        {
          this.initCause(new RemoteServerException(exceptionMessage, stackTrace));
        }
      }
    }
    else if ("timeout".equals(status))
    {
      sb.append("[TIMEOUT]");
      // The flag is never cleared, so one timed-out entry in a list marks the whole exception as a
      // timeout.
      m_isTimeout = true;
    }
    else
    {
      sb.append("[]");
    }

    return sb.toString();
  }

  public static class RemoteServerException
    extends Exception
  {
    private static final long serialVersionUID = 1L;

    public RemoteServerException(String message, StackTraceElement[] st)
    {
      super(message);
      setStackTrace(st);
    }
  }
}
