package com.sybase.esp.sdk.exception;

import java.io.IOException;
import java.util.Map;

/**
 * Extends IOException, so handlers catching IOException also catch project errors.
 */
public class ProjectErrorException
  extends IOException
{
  /*
   * @see java.io.Serializable: any class that might be serialized should
   * provide a serialVersionUID field
   */
  private static final long serialVersionUID = 1L;

  private String m_message;

  /**
   * Constructor
   * 
   * @param message
   *          error message
   */
  public ProjectErrorException(String message)
  {
    super(message);
    m_message = message;
  }

  public ProjectErrorException(int severity, long msgCode)
  {
    super("Code:" + severity + "-" + msgCode);
    // Copies the superclass message so getMessage keeps returning it after being overridden.
    m_message = super.getMessage();
  }

  /**
   * Constructor
   * 
   * @param data
   *          status code and strings
   */
  public ProjectErrorException(Map<String, Object> data)
  {
    // Requires "status" as an Integer and "errMsgs" as an Object array; a missing key throws
    // NullPointerException.
    int status = (Integer) data.get("status");
    Object[] errMsgs = (Object[]) data.get("errMsgs");

    // Example: status 5 with messages "x" gives "Project error (5) :x:".
    m_message = "Project error (" + status + ") :";
    for (Object msg : errMsgs)
      m_message += msg + ":";
  }

  public String getLocalizedMessage()
  {
    return m_message;

  }

  public String getMessage()
  {
    return m_message;

  }
}
