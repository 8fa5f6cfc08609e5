package com.sybase.esp.sdk.exception;

/**
 * Checked; thrown when a named entity (a project, workspace or stream) does not exist. It extends
 * Exception directly, so handlers catching IOException or LoginException do not catch it.
 */
public class EntityNotFoundException extends Exception
{
  /*
   * @see java.io.Serializable: any class that might be serialized should
   * provide a serialVersionUID field
   */
  private static final long serialVersionUID = 1L;

  /**
   * Only a message is carried. The cause is left unset, so a caller can attach one once with
   * initCause.
   */
  public EntityNotFoundException(String message)
  {
    super(message);
  }
}
