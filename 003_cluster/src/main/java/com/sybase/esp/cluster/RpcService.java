package com.sybase.esp.cluster;

import java.util.Map;

/**
 * Runs RPC methods; the result map holds the method-specific response.
 */
public interface RpcService {
    /**
     * Execute RPC-type Service
     * @param methodName Method-type supported by the service type
     * @param parameters method-specific parameters
     * @return response from the operation
     */
    Map<String, Object> execute(RpcMethod methodName, Map<String, Object> parameters);

}
