/*
 * Stand-in for the engine adapter toolkit's AdapterRow (a group of records passed between adapter
 * modules with one timestamp), which can't be had here. Holds the data list and timestamp it is
 * built with; setData replaces an entry in place.
 */
package com.sybase.esp.adapter.framework.utilities;

import java.sql.Timestamp;
import java.util.List;

public class AdapterRow
{
  private final List<Object> m_dataList;
  private final Timestamp m_timestamp;

  public AdapterRow(List<Object> dataList, Timestamp timestamp)
  {
    m_dataList = dataList;
    m_timestamp = timestamp;
  }

  public List<Object> getDataList()
  {
    return m_dataList;
  }

  public Object getData(int index)
  {
    return m_dataList.get(index);
  }

  public void setData(int index, Object data)
  {
    m_dataList.set(index, data);
  }

  public Timestamp getTimestamp()
  {
    return m_timestamp;
  }
}
