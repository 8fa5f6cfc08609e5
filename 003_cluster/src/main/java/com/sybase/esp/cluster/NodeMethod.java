/*
 * Names the node RPC methods; getMethod prefixes each constant, e.g. ping gives "Node.ping".
 */
package com.sybase.esp.cluster;

public enum NodeMethod implements RpcMethod {
    login,
    logout,
    getNode,
    getNodes,
    getProperties,
    ping
    ;

    public String getMethod() {
        return "Node."+name();
   }
}
