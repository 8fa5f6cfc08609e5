/*
 * A serializable record holding a stream name, an operation code and named column values, so it
 * can itself serve as the external form of an ESPMessage.
 */
package com.sybase.esp.connectors;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultESPMessage implements ESPMessage, Serializable
{
  private static final long         serialVersionUID = 1L;

  private String                    streamName;

  private String                    opCode;

  /**
   * Insertion order is kept, so toString lists the columns as given; a repeated name keeps its
   * first place but takes the later value.
   */
  private LinkedHashMap<String, Serializable> columnValues;

  public DefaultESPMessage(String streamName, String opCode,
                            String[] colNames, Serializable[] colValues)
  {
    this.streamName = streamName;
    this.opCode = opCode;
    columnValues = new LinkedHashMap<String, Serializable>();
    // Names and values are paired by index, so colValues needs at least as many entries as
    // colNames.
    for ( int i = 0; i < colNames.length; i++ ) {
      columnValues.put(colNames[i], colValues[i]);
    }
  }

  public Map<String, Serializable> getColumnValues()
  {
    return columnValues;
  }

  public String getOpCode()
  {
    return opCode;
  }

  public String getStreamName()
  {
    return streamName;
  }

  public void setStreamName(String streamName) 
  {
    this.streamName = streamName;
  } 

  public void setColumnValue(String col, Serializable val) 
  {
    this.columnValues.put(col, val);
  } 

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("[").append("opCode=").append(opCode);
    sb.append(", streamName=").append(streamName);
    sb.append(", columnValues=").append(columnValues).append("]");
    return sb.toString();
  }
}
