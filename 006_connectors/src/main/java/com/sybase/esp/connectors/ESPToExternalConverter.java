/*
 * Turns an ESPMessage into a Serializable external record, and may throw on failure.
 */
package com.sybase.esp.connectors;

import java.io.Serializable;

public interface ESPToExternalConverter
{

   public Serializable ESPToExternal(ESPMessage msg) throws Exception;
}
