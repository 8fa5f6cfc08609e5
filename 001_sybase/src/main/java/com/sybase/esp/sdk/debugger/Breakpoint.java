package com.sybase.esp.sdk.debugger;

import com.sybase.esp.sdk.impl.RowReaderImplV1;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The Breakpoint class is obtained as a result of a call to {@link Debugger#getBreakpoints()}. It represents the server's
 * internal state of a breakpoint instance.
 * <p>
 * <code>Breakpoints</code> have three <code>Types</code>:
 * <ul>
 * <li>Input breakpoints defined on a specific input stream.</li>
 * <li>Input breakpoints defined on all input streams (i.e. a wildcard breakpoint).</li>
 * <li>Output breakpoints.</li>
 * </ul>
 * <p>
 * A breakpoint with a trigger interval of 0 is disabled.
 * 
 * @see Debugger#getBreakpoints()
 */

public final class Breakpoint {

  /**
   * Creates a breakpoint from its decoded fields.
   */
  @SuppressWarnings("javadoc")
  private Breakpoint(int id, String streamName, String origin, String expression, int triggered, int triggerInterval,
      int leftToTrigger) {
    this.m_id = id;
    this.m_streamName = streamName;
    this.m_origin = origin;
    this.m_expression = expression;
    // The server sends the flag as an int. Any non-zero value means triggered, not only 1.
    this.m_triggered = (triggered != 0);
    this.m_triggerInterval = triggerInterval;
    this.m_leftToTrigger = leftToTrigger;

    // Order does not matter here because "" and "*" cannot both match. Any other origin, including
    // a stream name, counts as a named-stream input breakpoint. A null origin throws
    // NullPointerException from compareTo.
    if ("".compareTo(origin) == 0) {
      /* output breakpoint */
      this.m_type = Type.BREAK_ON_OUTPUT;
    } else if ("*".compareTo(origin) == 0) {
      /* breakpoint on any input stream */
      this.m_type = Type.BREAK_ON_ALL_INPUT;
    } else {
      this.m_type = Type.BREAK_ON_STREAM_INPUT;
    }
  }

  /**
   * The origin of output breakpoints.
   */
  @SuppressWarnings("javadoc")
  public static String BREAK_ON_OUTPUT = "";

  /**
   * The origin of wildcard breakpoints, i.e. input breakpoints defined on all input streams.
   */
  @SuppressWarnings("javadoc")
  public static String BREAK_ON_ALL_INPUTS = "*";

  /**
   * An enumeration of the different breakpoint types.
   * <p>
   * All Breakpoint objects fall into one of these categories. *INPUT refers to input breakpoints. BREAK_ON_STREAM_INPUT refers
   * to breakpoints defined on named input streams. BREAK_ON_ALL_INPUT refers to wildcard breakpoints, i.e. breakpoints defined
   * on all input streams.
   */
  public enum Type {
    /**
     * An input breakpoint assigned to a specific input stream.
     */
    BREAK_ON_STREAM_INPUT,

    /**
     * A wildcard breakpoint, defined with the special name ("*") meaning all streams.
     */
    BREAK_ON_ALL_INPUT,

    /**
     * An output breakpoint.
     */
    BREAK_ON_OUTPUT
  }

  /**
   * Decodes a breakpoint from a row buffer.
   */
  static public Breakpoint createBreakpoint(ByteOrder order, int numFields, byte[] buffer) {
    // Field indices 0 to 6 below must match the server's column order for a breakpoint row.
    // Columns 4 and 5 come before 6 on the wire, which is not the constructor's argument order.
    final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
    byteBuffer.order(order);
    // numFields is passed through unchecked, so every index read below must be less than it.
    final int[] offsets = RowReaderImplV1.getOffsets(byteBuffer, numFields);

    final int id = RowReaderImplV1.getInteger(0, byteBuffer, offsets);
    final String name = RowReaderImplV1.getString(1, byteBuffer, offsets);
    final String origin = RowReaderImplV1.getString(2, byteBuffer, offsets);
    final String expression = RowReaderImplV1.getString(3, byteBuffer, offsets);

    final int triggerInterval = RowReaderImplV1.getInteger(4, byteBuffer, offsets);
    final int leftToTrigger = RowReaderImplV1.getInteger(5, byteBuffer, offsets);

    final int triggered = RowReaderImplV1.getInteger(6, byteBuffer, offsets);

    // The constructor takes triggered before the interval fields, so the argument order here
    // differs from the read order above.
    return new Breakpoint(id, name, origin, expression, triggered, triggerInterval, leftToTrigger);
  }

  /**
   * Returns the type of the Breakpoint.
   * 
   * @return {@link Breakpoint.Type Breakpoint.Type} the breakpoint type
   */
  public Type getType() {
    return m_type;
  }

  /**
   * Returns the internal id of the breakpoint.
   * 
   * @return int the breakpoint id
   */
  public int getId() {
    return m_id;
  }

  /**
   * Returns the name of the stream on which the breakpoint was defined.
   * 
   * @return String the stream name
   */
  public String getStreamName() {
    return m_streamName;
  }

  /**
   * Returns the origin of the breakpoint: empty for output breakpoints, "*" for wildcard breakpoints, otherwise the input
   * stream name.
   * 
   * @return String the origin
   */
  public String getOrigin() {
    return m_origin;
  }

  /**
   * Returns the expression associated with the breakpoint.
   * 
   * @return String the breakpoint expression
   */
  public String getExpression() {
    return m_expression;
  }

  /**
   * Returns whether the breakpoint has been triggered.
   * 
   * @return boolean the triggered state
   */
  public boolean isTriggered() {
    return m_triggered;
  }

  /**
   * Returns the enablement state of the breakpoint.
   * 
   * @return boolean the enablement state
   */
  public boolean isEnabled() {
    // Only zero means disabled. A negative interval still counts as enabled.
    return m_triggerInterval != 0;
  }

  /**
   * Returns the trigger interval of the breakpoint.
   * 
   * @return int the breakpoint trigger interval
   */
  public int triggerInterval() {
    return m_triggerInterval;
  }

  /**
   * Returns the number of rows left before the breakpoint triggers.
   * 
   * @return int the number of rows left
   */
  public int leftToTrigger() {
    return m_leftToTrigger;
  }

  /**
   * Returns the String representation of the breakpoint.
   * 
   * @return String the string representation
   */
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append('[').append(m_id).append("'] ").append(" stream:")
        .append(m_streamName).append(" triggered:").append(m_triggered).append(" origin:").append(m_origin)
        .append(" expr:").append(m_expression).append(" interval:").append(m_triggerInterval)
        .append(" triggers left:").append(m_leftToTrigger);
    return sb.toString();
  }

  final Type m_type; // the breakpoint type
  final int m_id; // the id of the breakpoint
  final String m_streamName; // the stream this breakpoint was defined on
  final String m_expression; // the filter expression associated with the breakpoint
  final boolean m_triggered; // whether the breakpoint has been triggered
  /**
   * The interval is also the on/off switch: 0 disables the breakpoint, as isEnabled shows.
   */
  final int m_triggerInterval; // the number of rows to wait for before the next notification ( also represent the on/off of a bp )
  final int m_leftToTrigger;
  final String m_origin; // empty for output bps, "*" for wildcard bps, otherwise the input stream
}
