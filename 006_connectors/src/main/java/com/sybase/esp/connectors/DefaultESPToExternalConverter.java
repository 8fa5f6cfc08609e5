/*
 * Passes each ESPMessage out unchanged, since the message is itself Serializable; the String
 * constructor ignores its argument.
 */
package com.sybase.esp.connectors;

import java.io.Serializable;

public class DefaultESPToExternalConverter implements ESPToExternalConverter
{

   public DefaultESPToExternalConverter()
   {
   }

   public DefaultESPToExternalConverter(String params)
   {
   }

   public Serializable ESPToExternal(ESPMessage msg) throws Exception
   {
      return msg;
   }
  
}
