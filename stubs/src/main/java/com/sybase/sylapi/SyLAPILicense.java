/*
 * Stand-in for the licence server's client API (SyLAPI), which can't be had here.
 * A checked-out licence; the refusing stand-in never hands one out.
 */
package com.sybase.sylapi;

public class SyLAPILicense
{
  public int status;
  public int quantity;
}
