/*
 * Stand-in for the licence server's client API (SyLAPI), which can't be had here.
 * It is not the real licence server: it refuses every request.
 */
package com.sybase.sylapi;

public class SyLAPIException extends Exception
{
  public SyLAPIException(String message)
  {
    super(message);
  }
}
