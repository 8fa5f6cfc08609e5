/*
 * Supplies the method name string for a method passed to RpcService.execute.
 */
package com.sybase.esp.cluster;

public interface RpcMethod {
    String getMethod();
}
