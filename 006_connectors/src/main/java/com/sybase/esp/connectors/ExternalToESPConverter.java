/*
 * Turns a Serializable external record into an ESPMessage, throwing if it cannot.
 */
package com.sybase.esp.connectors;

import java.io.Serializable;

public interface ExternalToESPConverter
{

   public ESPMessage externalToESP(Serializable rec) throws Exception;
}
