package com.sybase.esp.cluster;

import java.util.Map;

/**
 * This class contains the services offered by the Cluster.
 *
 */
public interface ClusterService
{
    /**
     * Echo a string.
     *
     * @param methodName String to echo.
     * @return Echoed string.
     */
    public String echoString(String methodName);

    /**
     * Ping the cluster.
     *
     * @param request Request map.
     * @return Ping status map.
     */
    public Map<String, Object> ping(Map<String, Object> request);

    /**
     * Initiate a new user session.
     *
     * @param request Request map.
     * @return New session info map (may contain failure).
     */
    public Map<String, Object> login(Map<String, Object> request);

    /**
     * Terminate an existing user session.
     *
     * @param request Request map.
     * @return Optional logout status map.
     */
    public Map<String, Object> logout(Map<String, Object> request);

    /**
     * Add an application to the cluster.
     *
     * @param request Request map.
     * @return New application info (may contain failure).
     */
    public Map<String, Object> addApplication(Map<String, Object> request);

    /**
     * Remove an application from the cluster.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> removeApplication(Map<String, Object> request);

    /**
     * Get a list of applications currently in the cluster.
     *
     * @param request Request map.
     * @return List of application info.
     */
    public Map<String, Object> getApplications(Map<String, Object> request);

    /**
     * Start an application in the cluster.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> startApplication(Map<String, Object> request);

    /**
     * Stop an application in the cluster.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> stopApplication(Map<String, Object> request);

    /**
     * Wait for an application to enter a target state.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> waitForApplication(Map<String, Object> request);

    /**
     * Execute a service request.
     *
     * @param request Request map.
     * @return Service response.
     */
    public Map<String, Object> executeService(Map<String, Object> request);

    /**
     * Add a workspace to the cluster.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> addWorkspace(Map<String, Object> request);

    /**
     * Remove a workspace from the cluster.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> removeWorkspace(Map<String, Object> request);

    /**
     * Get the workspaces in the cluster.
     *
     * @param request Request map.
     * @return List of workspaces data.
     */
    public Map<String, Object> getWorkspaces(Map<String, Object> request);

    /**
     * Get the controllers in the cluster.
     *
     * @param request Request map.
     * @return List of controller data.
     */
    public Map<String, Object> getControllers(Map<String, Object> request);

    /**
     * Get the managers in the cluster.
     *
     * @param request Request map.
     * @return List of manager data.
     */
    public Map<String, Object> getManagers(Map<String, Object> request);

    /**
     * Get the service providers in the cluster.
     *
     * @param request Request map.
     * @return List of service provider data.
     */
    public Map<String, Object> getServiceProviders(Map<String, Object> request);

    /**
     * Get the nodes in the cluster.
     *
     * @param request Request map.
     * @return List of node data.
     */
    public Map<String, Object> getNodes(Map<String, Object> request);

    /**
     * Get a single node in the cluster.
     *
     * @param request Request map.
     * @return Status map for requested node.
     */
    public Map<String, Object> getNode(Map<String, Object> request);

    /**
     * Resolve a list of keys to a list of nodes.
     *
     * @param request Request map.
     * @return List of resolved nodes.
     */
    public Map<String, Object> resolveKeys(Map<String, Object> request);

    /**
     * Get the list of known application types.
     *
     * @param request Request map.
     * @return List of application types.
     */
    public Map<String, Object> getApplicationTypes(Map<String, Object> request);

    /**
     * Get the available service types.
     *
     * @param request Request map.
     * @return List of service types.
     */
    public Map<String, Object> getServiceTypes(Map<String, Object> request);

    /**
     * Deploy the RSA public key to the cluster.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> deployRsaPublicKey(Map<String, Object> request);

    /**
     * Get the requested public key, by type.
     *
     * @param request Request map.
     * @return public key.
     */
    public Map<String, Object> getPublicKey(Map<String, Object> request);

    /**
     * Encrypt a string.
     *
     * @param request Request map.
     * @return Encrypted string.
     */
    public Map<String, Object> encrypt(Map<String, Object> request);
    

    /**
     * Encrypt a string. 
     *
     * @param request Request map.
     * @return Encrypted string.
     */
    public Map<String, Object> encryptText(Map<String, Object> request);

    /**
     * Get the roles for the current session.
     *
     * @param request Request map.
     * @return List of roles.
     */
    public Map<String, Object> checkRoles(Map<String, Object> request);

    /**
     * Add a data service to the cluster.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> addDataService(Map<String, Object> request);

    /**
     * Remove a data service from the cluster.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> removeDataService(Map<String, Object> request);

    /**
     * Get the available data service instances.
     *
     * @param request Request map.
     * @return List of data service instances.
     */
    public Map<String, Object> getDataServices(Map<String, Object> request);

    /**
     * Update the runtime properties for a data service instance.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> updateDataService(Map<String, Object> request);

    /**
     * Grant a cluster-specific policy to a user.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> grantPolicy(Map<String, Object> request);

    /**
     * Revoke a cluster-specific policy from a user.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> revokePolicy(Map<String, Object> request);

    /**
     * Get the known cluster-specific policies for a user.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> getPolicies(Map<String, Object> request);

    /**
     * Add a role.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> addRole(Map<String, Object> request);

    /**
     * Remove a role.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> removeRole(Map<String, Object> request);

    /**
     * Get the roles for all users.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> getRoles(Map<String, Object> request);

    /**
     * Get the users.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> getUsers(Map<String, Object> request);

    /**
     * Get the cluster configuration file.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> readConfig(Map<String, Object> request);

    /**
     * Update the cluster configuration file.
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> writeConfig(Map<String, Object> request);

    /**
     * Check for specific roles. 
     *
     * @param request Request map.
     * @return Optional status map.
     */
    public Map<String, Object> checkAuthorization(Map<String, Object> request);
}
