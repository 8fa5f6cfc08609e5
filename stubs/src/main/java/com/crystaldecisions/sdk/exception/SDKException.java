/*
 * Stand-in for the BOE (BusinessObjects Enterprise) sign-in SDK, which can't be had here.
 * No BOE server is available: logon always fails with SDKException, so nothing past it is reached.
 */
package com.crystaldecisions.sdk.exception;

public class SDKException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SDKException(String message)
  {
    super(message);
  }
}
