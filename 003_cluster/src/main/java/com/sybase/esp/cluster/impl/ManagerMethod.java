/*
 * Names the manager's remote calls, each mapped to a "Manager."-prefixed RPC method string.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.RpcMethod;

public enum ManagerMethod implements RpcMethod
{
  getDataService;
  
  @Override
  public String getMethod()
  {
    return "Manager." + this.name();
  }
}
