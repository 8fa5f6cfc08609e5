/*
 * Stand-in for the BOE (BusinessObjects Enterprise) sign-in SDK, which can't be had here.
 * No BOE server is available: logon always fails with SDKException, so nothing past it is reached.
 */
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public class CrystalEnterprise
{
  private static final ISessionMgr SESSION_MGR = new ISessionMgr()
  {
    @Override
    public IEnterpriseSession logon(String user, String password, String cms, String authentication)
        throws SDKException
    {
      // This stub always throws, whereas the BOE SDK returns a session on valid credentials.
      throw new SDKException("BOE is not available: cannot log on " + user + " at " + cms);
    }
  };

  public static ISessionMgr getSessionMgr() throws SDKException
  {
    return SESSION_MGR;
  }
}
