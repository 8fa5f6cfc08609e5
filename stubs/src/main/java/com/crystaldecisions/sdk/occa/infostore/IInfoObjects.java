/*
 * Stand-in for the BOE (BusinessObjects Enterprise) sign-in SDK, which can't be had here.
 * No BOE server is available: logon always fails with SDKException, so nothing past it is reached.
 */
package com.crystaldecisions.sdk.occa.infostore;

import java.util.Iterator;

public interface IInfoObjects
{
  int size();

  Object get(int index);

  Iterator<?> iterator();
}
