/*
 * Read-only view of a record: its target stream, operation code and column values by name.
 */
package com.sybase.esp.connectors;

import java.io.Serializable;
import java.util.Map;

public interface ESPMessage extends Serializable
{
   public String getStreamName();

   public String getOpCode();

   public Map<String, Serializable> getColumnValues();
}
