/*
 * A data source that is configured with setParams and opened with connect. It may list tables and
 * columns, and it returns query rows through next and getColumn.
 */
package com.sybase.esp.connectors;

import java.util.Vector;

public interface JavaConnection
{
   public void setParams(String[] desc, String[] values);
   
   public void connect();
   
   public boolean canDiscover();
   
   public boolean discoverTables(Vector<String> tables);
   
   public boolean discoverTable(String table, Vector<String> cols, Vector<String> types);
   
   public void query();
   
   public boolean next();
   
   public String getColumn(int col); 
}
