/*
 * Accepts an external record only if it already is an ESPMessage, and returns it cast without
 * copying; the String constructor ignores its argument.
 */
package com.sybase.esp.connectors;

import java.io.Serializable;

public class DefaultExternalToESPConverter implements ExternalToESPConverter
{

   public DefaultExternalToESPConverter()
   {
   }

   public DefaultExternalToESPConverter(String params)
   {
      
   }

   public ESPMessage externalToESP(Serializable rec) throws Exception
   {
      // Any other type raises an Exception naming the record's class.
      if ( !( rec instanceof ESPMessage) ) {
         throw new Exception("DefaultExternalToESPConverter ERROR: Bad type " +
                             rec.getClass() + " of external message");
      }

      return (ESPMessage) rec;

   }

}
