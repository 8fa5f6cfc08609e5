/*
 * Stand-in for the BOE (BusinessObjects Enterprise) sign-in SDK, which can't be had here.
 * No BOE server is available: logon always fails with SDKException, so nothing past it is reached.
 */
package com.crystaldecisions.celib.properties;

import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

public class IDHelper
{
  /** The query name of a property id. */
  public static String idToName(int id)
  {
    switch (id)
    {
      case PropertyIDs.SI_ID: return "SI_ID";
      case PropertyIDs.SI_NAME: return "SI_NAME";
      case PropertyIDs.SI_KIND: return "SI_KIND";
      case PropertyIDs.SI_USERFULLNAME: return "SI_USERFULLNAME";
      case PropertyIDs.SI_USERGROUPS: return "SI_USERGROUPS";
      default: throw new IllegalArgumentException("unknown property id " + id);
    }
  }
}
