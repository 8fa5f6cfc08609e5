/*
 * Names admin RPC methods; stopNode yields the string Admin.stopNode.
 */
package com.sybase.esp.cluster;

public enum AdminMethod implements RpcMethod
{
    stopNode;

    @Override
    public String getMethod() { return "Admin." + name(); }
}
