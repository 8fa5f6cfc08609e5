/*
 * Stand-in for the BOE (BusinessObjects Enterprise) sign-in SDK, which can't be had here.
 * No BOE server is available: logon always fails with SDKException, so nothing past it is reached.
 */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IInfoStore
{
  IInfoObjects query(String query) throws SDKException;
}
