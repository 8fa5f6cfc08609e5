package com.sybase.esp.sdk.impl;

/** Bit flags
 *
 */
@Deprecated
public enum SubscriptionFlag {
  /**
   * Each value is a separate bit, so flags combine with bitwise OR into the subscribe request's
   * flags field.
   */
  LOSSY ((short) 0x1),
  NOBASE((short) 0x2),
  /**
   * This flag is never set by the subscribe code shown.
   */
  DISTRIBUTED((short) 0x4),
  DROPPABLE((short) 0x8),
  PULSED((short) 0x10),
  PRESERVE_BLOCKS((short) 0x20),
  SHINETHROUGH((short) 0x40);
  /** Value of the flag */
  short m_flag;

  /** Get flag */
  short flag() { return m_flag;}

  /** Private constructor
   * @param flag value of flag
   */
  SubscriptionFlag(short flag) {
    m_flag = flag;
  }
}
