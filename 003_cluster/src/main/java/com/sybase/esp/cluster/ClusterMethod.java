/*
 * Lists the cluster RPC method names, grouped by area: session, data services, applications,
 * services, workspaces, nodes, keys and encryption, policies and roles.
 */
package com.sybase.esp.cluster;

/**
 * This class contains the names of methods used to communicate with the Cluster.
 *
 */
public enum ClusterMethod implements RpcMethod
{
    ping,
    login,
    logout,

    addDataService,
    removeDataService,
    getDataServices,
    updateDataService,

    addApplication,
    removeApplication,
    getApplications,

    startApplication,
    stopApplication,
    waitForApplication,

    getServiceTypes,
    getServices,
    executeService,

    addWorkspace,
    removeWorkspace,
    getWorkspaces,

    getControllers,
    getManagers,
    getServiceProviders,

    getNodes,
    getNode,

    resolveKeys,

    getApplicationTypes,

    deployRsaPublicKey,
    getPublicKey,
    encryptText,

    uploadPolicy,
    grantPolicy,
    revokePolicy,
    getPolicies,

    addRole,
    removeRole,
    getRoles,
    getUsers;

    /**
     * Adds a prefix to the constant's name, so getNodes becomes Cluster.getNodes. Renaming a
     * constant therefore changes the method name that is sent.
     */
    @Override
    public String getMethod() { return "Cluster." + name(); }
}
