/*
 * Declares a writer that fills one row's columns. Each typed setter takes either a numeric column
 * id or a column name, alongside setNull, per-column shine-through flags and a bulk
 * setColumnValues list. setOperation supplies the row's Stream.Operation, and endRow closes the
 * row; its second form takes two extra boolean flags.
 */
package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.Stream;

import java.util.Date;
import java.util.List;

/**
 * AbsoluteRowWriter.
 * 
 * More powerful than relative row writer. All column values 
 * are available through this writer. 
 */
public interface AbsoluteRowWriter
{   
  void setOperation( Stream.Operation p_operation );
  
  // Indicate that column will not be subjected to conflation.
  void setShineThrough(int p_columnId, boolean p_shineThrough);
  void setShineThrough(String p_columnName, boolean p_shineThrough);
  
	void setNull(int p_columnId);
	void setNull(String p_columnName);
	
	void setInteger(int p_columnId, int p_value);
	void setInteger(String p_columnName, int p_value);
	
	void setLong(int p_columnId, long p_value);
	void setLong(String p_columnName, long p_value);
	
	void setDouble(int p_columnId, double p_value);
	void setDouble(String p_columnName, double p_value);
	
	void setString(int p_columnId, String p_value);
	void setString(String p_columnName, String p_value);
	
	void setMoney(int p_columnId, Money p_value);
	void setMoney(String p_columnName, Money p_value);
	
	void setTimestamp(int p_columnId, Date p_value);
	void setTimestamp(String p_columnName, Date p_value);
	
	/**
	 * Interval values travel as a long, the same Java type as setLong, but through their own
	 * setter.
	 */
	void setInterval(int p_columnId, long p_value);
  void setInterval(String p_columnName, long p_value);
		
	void setColumnValues( List<Object> p_lcv );
	void endRow();
	void endRow(boolean p_debugRetrans, boolean p_lowLatency);
}
