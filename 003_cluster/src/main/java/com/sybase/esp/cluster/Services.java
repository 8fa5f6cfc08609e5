/*
 * Lookup for the services a node exposes: macro expansion, admin, cluster, node and RPC, one
 * getter each.
 */
package com.sybase.esp.cluster;

import com.sybase.esp.cluster.impl.NodeService;

/**
 * Service lookup
 */

public interface Services {
    MacroService getMacroService();

    AdminService getAdminService();

    ClusterService getClusterService();

    NodeService getNodeService();

    RpcService getRpcService();
}
