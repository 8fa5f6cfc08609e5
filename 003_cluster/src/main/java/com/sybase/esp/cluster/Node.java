package com.sybase.esp.cluster;

/**
 * Node represents a single ESP Cluster Node and its associated group of 
 * Service instances in a single JVM.
 * <p>
 * A cluster Node supports the following configuration view:
 * <p>
 * <pre>
 * Node (Container)
 *    |-->Service = ESP
 *    |-->Service = EGW-RPC
 * </pre>
 * 
 */
public interface Node {
	/**
	 * Returns true iff this is an elastic Manager node.
	 * @return true iff Manager
	 */
	boolean isManager();
	/**
	 * Return true iff this node is hosting a Cluster Controller service.
	 * This is indicative of whether a cluster setting is available on 
	 * this node.
	 * @return true iff Controller (single member of a Cluster).
	 */
	boolean isController();
	
	/**
	 * Return true iff this node is providing services (vs only a control node).
	 * @return true iff an ACTIVE node
	 */
	boolean isServiceProvider();
    /**
     * Return true iff this node is started.
     * @return true iff started
     */
    boolean isRunning();
	/**
	 * Start the Node and its Services.
	 * If the start is successful, a corresponding "stop" operation must be 
	 * invoked to release OS resources.
	 * @throws Exception if something goes wrong....
	 */
	void start() throws Exception;
	/**
	 * Stop the Node and its Services.
     * After stop, it is possible that "start" will restart the node, OR
     * at least certain services.
	 * @throws Exception if something goes wrong...
	 */
	void stop() throws Exception;

    /**
     * Return the client data address and port, if relevant.
     */
    String getAddress();

    /**
     * Return the admin address and port of the node, if relevant.
     */
    String getAdminAddress();

    /**
     * Return the client rpc port of the node, if relevant.
     */
    int getRpcPort();

    /**
     * Return the admin rpc port of the node, if relevant.
     */
    int getAdminRpcPort();

    /**
     * Return the cluster name
     */
    String getClusterName();

    /**
     * Return the cluster instance
     */
    String getClusterInstance();

    /**
     * Return the node name
     */
    String getNodeName();

    /**
     * Return the node instance
     */
    String getNodeInstance();
    /**
     * Return the configured services on this node
     */

    Services getServices();

    /**
     * Dump Hazelcast information to the log for debugging.
     */

    public void dumpHz();
}
