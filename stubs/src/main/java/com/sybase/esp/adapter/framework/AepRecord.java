/*
 * Stand-in for the engine adapter toolkit's AepRecord (one row of a stream with its operation and
 * source), which can't be had here. Holds the operation, source project tag, source stream and the
 * column values it is built with.
 */
package com.sybase.esp.adapter.framework;

import com.sybase.esp.sdk.Stream;

import java.util.List;

public class AepRecord
{
  private final Stream.Operation m_opcode;
  private final String m_sourceProjectTag;
  private final String m_sourceStreamName;
  private final List<Object> m_values;

  public AepRecord(Stream.Operation opcode, String sourceProjectTag, String sourceStreamName, List<Object> values)
  {
    m_opcode = opcode;
    m_sourceProjectTag = sourceProjectTag;
    m_sourceStreamName = sourceStreamName;
    m_values = values;
  }

  public Stream.Operation getOpcode()
  {
    return m_opcode;
  }

  public String getSourceProjectTag()
  {
    return m_sourceProjectTag;
  }

  public String getSourceStreamName()
  {
    return m_sourceStreamName;
  }

  /** The value of the column at the given position. */
  public Object getValue(int index)
  {
    return m_values.get(index);
  }
}
