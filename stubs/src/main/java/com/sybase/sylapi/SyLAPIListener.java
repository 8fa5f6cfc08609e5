/*
 * Stand-in for the licence server's client API (SyLAPI), which can't be had here.
 * The callbacks the licence server makes to its client.
 */
package com.sybase.sylapi;

public interface SyLAPIListener
{
  void displayMsg(int severity, int messageNumber, String message);

  void expiryHandler(String featureName, String featureVersion, String filter, String duplicateGroup, int number);
}
