/*
 * Stand-in for the engine adapter toolkit's AdapterSchema (the stream metadata an adapter is
 * configured with), which can't be had here. Holds the connection tag, project URL, stream name
 * and stream schema it is built with.
 */
package com.sybase.esp.adapter.framework;

import com.sybase.esp.sdk.data.Schema;

public class AdapterSchema
{
  private final String m_connectionTag;
  private final String m_connectionString;
  private final String m_streamName;
  private final Schema m_schema;

  public AdapterSchema(String connectionTag, String connectionString, String streamName, Schema schema)
  {
    m_connectionTag = connectionTag;
    m_connectionString = connectionString;
    m_streamName = streamName;
    m_schema = schema;
  }

  /** The tag naming the project connection of the stream. */
  public String getConnectionTag()
  {
    return m_connectionTag;
  }

  /** The project URL, e.g. esp://host:port/workspace/project. */
  public String getConnectionString()
  {
    return m_connectionString;
  }

  public String getStreamName()
  {
    return m_streamName;
  }

  public Schema getSchema()
  {
    return m_schema;
  }
}
