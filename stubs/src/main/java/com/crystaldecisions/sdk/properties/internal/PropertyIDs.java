/*
 * Stand-in for the BOE (BusinessObjects Enterprise) sign-in SDK, which can't be had here.
 * No BOE server is available: logon always fails with SDKException, so nothing past it is reached.
 */
package com.crystaldecisions.sdk.properties.internal;

/** Ids of the object properties a query can name (see IDHelper.idToName). */
public class PropertyIDs
{
  public static final int SI_ID = 1;
  public static final int SI_NAME = 2;
  public static final int SI_KIND = 3;
  public static final int SI_USERFULLNAME = 4;
  public static final int SI_USERGROUPS = 5;
}
