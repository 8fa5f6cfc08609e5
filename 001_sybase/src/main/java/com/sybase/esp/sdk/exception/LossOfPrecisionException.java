package com.sybase.esp.sdk.exception;

/**
 * Checked, so callers converting money must handle or declare it.
 */
public class LossOfPrecisionException
  extends Exception
{
  /*
   * @see java.io.Serializable: any class that might be serialized should
   * provide a serialVersionUID field
   */
  private static final long serialVersionUID = 1L;

  public LossOfPrecisionException()
  {
    super("Loss of precision converting money");
  }

}
