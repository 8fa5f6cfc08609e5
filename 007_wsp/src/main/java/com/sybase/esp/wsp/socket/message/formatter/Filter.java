package com.sybase.esp.wsp.socket.message.formatter;

/**
 * Parameters used for filtering.
 * 
 */
public interface Filter
{

  /**
   * True if the uri passes the filter.
   */
  boolean apply(String uri);

  /**
   * represent filter as a string
   */
  @Override
  String toString();

  /**
   * checks if objects are equal, used for map and list
   */
  @Override
  boolean equals(Object obj);

}
