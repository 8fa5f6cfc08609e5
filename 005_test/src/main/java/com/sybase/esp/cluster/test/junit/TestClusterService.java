/*
 * Integration tests that start four cluster nodes in one JVM, each with a different mix of
 * manager, controller and service-provider roles, log in once, and then exercise login, node and
 * role listings, workspaces, dataservices, applications, key resolution and a test service through
 * RPC request maps. Each test builds a HashMap request with createServiceMap and the put* helpers,
 * then passes it to a helper that runs one RPC on a chosen node and asserts on the "rpc-status"
 * field against an expected success or failure. Most changes go through node 2 while listings are
 * read through node 1. The static maps s_workspaces, s_applications and s_dataservices mirror what
 * the cluster should hold, and the add and remove helpers compare mirror and cluster before and
 * after every call, so a test that leaves objects behind can make later tests fail. The session
 * stored by setUpBeforeClass is copied into each request, so that login must succeed before any
 * test can pass.
 */
package com.sybase.esp.cluster.test.junit;

import com.sybase.esp.cluster.AdminMethod;
import com.sybase.esp.cluster.ClusterMethod;
import com.sybase.esp.cluster.Node;
import com.sybase.esp.cluster.NodeMethod;
import com.sybase.esp.cluster.RpcMethod;
import com.sybase.esp.cluster.impl.ManagerMethod;
import com.sybase.esp.cluster.impl.Utils;
import com.sybase.esp.system.i18n.EspLocale;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Suppresses every compiler warning for the class, which covers the raw Map, List and Set types
 * and the unchecked casts used by nearly all the request and response helpers below.
 */
@SuppressWarnings("all")
public class TestClusterService {
    /**
     * Sent as "service-type" by the three executeService tests. Those tests expect the cluster to
     * route it to a service that answers the "echo" and "getInitProps" methods and returns a
     * "service-result" map.
     */
    private static final String TEST_SERVICE_NAME = "testService";

    // Affinity strength strings as reported in the application info
    private static String STRONG = "strong";
    private static String WEAK = "weak";
    /**
     * Default "application-type" written by the one-argument putApplicationType. Every application
     * test calls that helper before addApplication, so all test applications share this type.
     */
    private static String s_unit_test_app_type = "unit_test_application";

    /**
     * Shared by all tests and built once in setUpBeforeClass, where assertions fix their roles:
     * node 1 is manager, controller and service provider; node 2 is manager and controller; node 3
     * is manager only; node 4 is controller and service provider.
     */
    private static Node s_node1;
    private static Node s_node2;
    private static Node s_node3;
    private static Node s_node4;
    /**
     * Expected node descriptions keyed by node name, each built by getNodeProperties after
     * start-up. Tests copy entries into a scratch map because verifyNodeInfo removes entries as it
     * matches them, and this map has to stay whole for later tests.
     */
    private static Map<String, Map<String, Object>> s_nodes = new TreeMap<String, Map<String, Object>>();
    /**
     * Addresses of the three manager nodes. test_api_getManagers compares the response only with
     * the values, so the "node1" to "node3" keys are just labels that keep the TreeMap ordered.
     */
    private static Map<String, Object> s_managers = new TreeMap<String, Object>();
    /**
     * Names of the three controller nodes, 1, 2 and 4. test_api_getControllers compares the
     * returned list only against these values, in any order.
     */
    private static Map<String, Object> s_controllers = new TreeMap<String, Object>();

    //
    // Objects to manage workspace, application and other interactions
    private static Map<String, Object> s_workspaces = new TreeMap<String, Object>();
    /**
     * Mirror of the applications the cluster should hold, with key and value both
     * "workspace.application", for example "ws_1.app_1". Only addApplication and removeApplication
     * change it, and verifyApplicationList checks it against the cluster.
     */
    private static Map<String, Object> s_applications = new TreeMap<String, Object>();
    /**
     * Mirror of the dataservices, stored as "workspace.name" when the request carried a workspace
     * and as the bare name otherwise. verifyDataServiceList requires it to match the cluster list
     * in both directions.
     */
    private static Map<String, Object> s_dataservices = new TreeMap<String, Object>();

    /**
     * Session from the login in setUpBeforeClass. createServiceMap(true) copies it into each
     * request, and the three-argument logout clears it to null when told to use the stored ID.
     */
    private static String s_sessionId;
    /**
     * Admin session opened on node 1 in setUpBeforeClass. Only createAdminServiceMap puts it into
     * a request, and only the getDataService lookups in the dataservice tests use such requests.
     */
    private static String s_adminSessionId;

    /**
     * Builds the shared four-node cluster, records the expected node, manager and controller data,
     * and logs in once. Every test depends on the static nodes and sessions set here, so an
     * assertion failure in this method means no test in the class runs.
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // Set before any node is created, so the value is already in the system properties when
        // the four nodes below are built and started.
        System.setProperty("hazelcast.wait.seconds.before.join", "0");
        // Localized messages are set up before any node exists, with their directory read from a
        // system property; the other two arguments are passed as null.
        EspLocale.initialize(null, System.getProperty("com.sybase.esp.cluster.i18n.Message.I18N_DIR"), null);

        // Set up the default
        Properties rootProperties = new Properties();
        // Root logger at debug level, writing to a console appender named "A" with log4j's simple
        // layout, so all logging from the nodes goes to the console during the run.
        rootProperties.setProperty("log4j.rootLogger", "debug, A");
        rootProperties.setProperty("log4j.appender.A", "org.apache.log4j.ConsoleAppender");
        rootProperties.setProperty("log4j.appender.A.layout", "org.apache.log4j.SimpleLayout");
        // Applies these settings to log4j before any node is created, so start-up logging already
        // uses them.
        PropertyConfigurator.configure(rootProperties);

        //
        // Create all the nodes first. If the construction of any of the
        // nodes fails, ABORT the tests.

        s_node1 = TestUtils.createNode("api_1_node_1.xml");
        // Each node file gives a different role mix, and the roles are checked right after
        // creation so that a wrong configuration stops the run before any node starts.
        Assert.assertNotNull(s_node1);
        Assert.assertTrue(s_node1.isManager());
        Assert.assertTrue(s_node1.isController());
        Assert.assertTrue("Node 1 should be serviceProvider", s_node1.isServiceProvider());

        // Node 2 is a manager and controller but not a service provider; test_services_remote_node
        // sends its echo request through this node.
        s_node2 = TestUtils.createNode("api_1_node_2.xml");
        Assert.assertNotNull(s_node2);
        Assert.assertTrue(s_node2.isManager());
        Assert.assertTrue(s_node2.isController());
        Assert.assertFalse("Node 2 should not be serviceProvider", s_node2.isServiceProvider());

        // Node 3 is a manager but not a controller, which is why it is left out of s_controllers
        // below.
        s_node3 = TestUtils.createNode("api_1_node_3.xml");
        Assert.assertNotNull(s_node3);
        Assert.assertTrue(s_node3.isManager());
        Assert.assertFalse(s_node3.isController());
        Assert.assertFalse("Node 3 should not be serviceProvider", s_node3.isServiceProvider());

        // Node 4 is the one node here that is not a manager, so s_managers gets three entries and
        // the ClusterMethod.getNodes tests query only nodes 1 to 3.
        s_node4 = TestUtils.createNode("api_1_node_4.xml");
        Assert.assertNotNull(s_node4);
        Assert.assertFalse(s_node4.isManager());
        Assert.assertTrue(s_node4.isController());
        Assert.assertTrue("Node 4 should be serviceProvider", s_node4.isServiceProvider());

        //
        // Try to start all the nodes and abort if any fail to start
        Assert.assertTrue("Node1 failed to start", TestUtils.startNode(s_node1));

        // Nodes start in order 1 to 4. If one fails, each node already started is stopped, newest
        // first, before Assert.fail throws and ends the setup.
        if (!TestUtils.startNode(s_node2)) {
            TestUtils.stopNode(s_node1);
            Assert.fail("failed to start node 2");
        }

        if (!TestUtils.startNode(s_node3)) {
            TestUtils.stopNode(s_node2);
            TestUtils.stopNode(s_node1);
            Assert.fail("failed to start node 3");
        }

        if (!TestUtils.startNode(s_node4)) {
            TestUtils.stopNode(s_node3);
            TestUtils.stopNode(s_node2);
            TestUtils.stopNode(s_node1);
            Assert.fail("failed to start node 4");
        }

        //
        // Init all the objects representing the 4 nodes
        s_nodes.put(s_node1.getNodeName(), getNodeProperties(s_node1));
        // These snapshots are taken after all four nodes have started and serve as the expected
        // values for every getNode and getNodes test.
        s_nodes.put(s_node2.getNodeName(), getNodeProperties(s_node2));
        s_nodes.put(s_node3.getNodeName(), getNodeProperties(s_node3));
        s_nodes.put(s_node4.getNodeName(), getNodeProperties(s_node4));

        // s_managers holds addresses, the same getAddress value that getNodeProperties stores as
        // "node-url", while s_controllers holds node names; each matches what the getManagers or
        // getControllers response is compared with.
        s_managers.put("node1", s_node1.getAddress());
        s_managers.put("node2", s_node2.getAddress());
        s_managers.put("node3", s_node3.getAddress());
        s_controllers.put("node1", s_node1.getNodeName());
        s_controllers.put("node2", s_node2.getNodeName());
        s_controllers.put("node4", s_node4.getNodeName());

        //
        // LOGIN
        // Attempt to login and get a session ID that can
        // be used by all tests. If login fails, the test
        // has failed and should be ABORTED.
        Map map = createServiceMap();
        // Plain user and password login on node 1. The credentials are put as UTF-8 byte arrays,
        // and the map has no "session-id" because createServiceMap() adds none.
        putLoginCredentials(map, "anything", "pass123");
        // save_session is true, so the returned ID is stored in s_sessionId and carried by every
        // later createServiceMap(true) request; a failed or null login fails the setup.
        Assert.assertNotNull(login(map, true, true));

        // Separate admin session on node 1, used only through createAdminServiceMap for the
        // ManagerMethod.getDataService lookups in the dataservice tests.
        s_adminSessionId = s_node1.getServices().getAdminService().newAdminSession("testadmin");
        Assert.assertNotNull(s_adminSessionId);
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        // Stops the nodes in reverse start order, node 4 first and node 1 last.
        TestUtils.stopNode(s_node4);
        TestUtils.stopNode(s_node3);
        TestUtils.stopNode(s_node2);
        TestUtils.stopNode(s_node1);
    }

    //
    // -------------------------------------------------------------
    //

    @Before
    public void setUpBefore() throws Exception {
        // Guards each test, so a missing static node fails here with a clear assertion rather than
        // with a NullPointerException inside a helper.
        Assert.assertNotNull(s_node1);
        Assert.assertNotNull(s_node2);
        Assert.assertNotNull(s_node3);
        Assert.assertNotNull(s_node4);

    }

    @After
    public void tearDownAfter() throws Exception {
    }

    /**
     * Logs in with a new session that is not stored, then logs that session out twice. The test
     * expects both logouts to report success, so ending an already ended session is not treated as
     * an error.
     */
    @Test
    public void test_login() {

        System.out.println("running " + TestUtils.getMethodName());
        Map login_map = createServiceMap();
        putLoginCredentials(login_map, "anything", "pass123");
        // save_session is false, so s_sessionId, which the other tests rely on, stays unchanged.
        String session_1 = login(login_map, false, true);

        Map logout_map_1 = createServiceMap();
        putSessionId(logout_map_1, session_1);
        // use_stored_session_id is false, so the "session-id" put just above is the one that gets
        // sent to node 1.
        logout(logout_map_1, false, true);

        Map logout_map_2 = createServiceMap();
        putSessionId(logout_map_2, session_1);
        logout(logout_map_2, false, true);
    }

    /**
     * Starts an extra node 5, asks it through the admin stopNode RPC to stop itself, and checks
     * after a pause that it no longer runs.
     */
    @Test
    public void test_stop_node() {

        System.out.println("running " + TestUtils.getMethodName());
        Node node_5 = null;
        try {

            // Node 5 is a controller but not a manager; it is created and started only for this
            // test and is not part of the shared static nodes.
            node_5 = TestUtils.createNode("api_1_node_5.xml");
            org.junit.Assert.assertNotNull(node_5);
            org.junit.Assert.assertFalse(node_5.isManager());
            org.junit.Assert.assertTrue(node_5.isController());
            if (!TestUtils.startNode(node_5)) {
                org.junit.Assert.assertTrue(false);
            }

            Map<String, Object> map = null;
            Map response_2 = null;
            String rpc_status_2 = null;

            // Stop the running node
            // This should succeed
            map = createServiceMap(true);
            // The request carries the shared session from node 1's login plus the name of the node
            // to stop, and it is executed on node 5's own RPC service; the test expects "success".
            map.put("node-name", node_5.getNodeName());
            response_2 = node_5.getServices().getRpcService().execute(AdminMethod.stopNode, map);
            org.junit.Assert.assertNotNull(response_2);
            rpc_status_2 = (String) response_2.get("rpc-status");
            org.junit.Assert.assertNotNull(rpc_status_2);
            org.junit.Assert.assertEquals(rpc_status_2, "success");

        } finally {
            // Runs even when an assertion above has thrown. If the node still runs, it gets five
            // seconds to finish stopping before it is checked again.
            if (node_5 != null && node_5.isRunning()) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (node_5.isRunning()) {
                    // assertNull with a single non-null String argument treats the string as the
                    // object under test, so this call always fails the test; the same form marks
                    // failures throughout this class.
                    Assert.assertNull("Node is still running after stop request");
                }
            }
        }

    }

    /**
     * Starts node 5 from its own configuration, logs in with keystore-based signed credentials,
     * logs out twice, then expects a login with another alias to be rejected; the finally block
     * stops the node whatever the outcome.
     */
    @Test
    public void test_login_rsa() {

        System.out.println("running " + TestUtils.getMethodName());

        Node node_5_rsa = TestUtils.createNode("api_1_node_5_rsa.xml");
        Assert.assertNotNull(node_5_rsa);
        Assert.assertTrue(node_5_rsa.isManager());
        Assert.assertTrue(node_5_rsa.isController());
        if (!TestUtils.startNode(node_5_rsa)) {
            Assert.assertTrue(false);
        }

        try {
            Map login_map = createServiceMap();
            // The first argument is the keystore alias of the signing key and the second is that
            // key's password, as putRsaLoginCredentials passes them to KeyStore.getKey.
            putRsaLoginCredentials(login_map, "sybase", "sybase");
            // The three-argument login is used, so this session is never written to s_sessionId
            // and the shared session stays intact.
            String session_1 = login(node_5_rsa, login_map, true);

            Map logout_map_1 = createServiceMap();
            putSessionId(logout_map_1, session_1);
            logout(node_5_rsa, logout_map_1, true);

            Map logout_map_2 = createServiceMap();
            putSessionId(logout_map_2, session_1);
            logout(node_5_rsa, logout_map_2, true);

            // negative test
            Map login_map_3 = createServiceMap();
            // Differs from the first request only in the alias; the test expects this login to be
            // refused.
            putRsaLoginCredentials(login_map_3, "sybase1", "sybase"); // invalid
                                                                      // user
            String session_2 = login(node_5_rsa, login_map_3, false);

        } finally {
            // Stopping the node is asserted as well, so a stop failure fails the test even when
            // the login checks passed.
            if (!TestUtils.stopNode(node_5_rsa)) {
                Assert.assertTrue(false);
            }
        }
    }

    @Ignore
    @Test
    public void test_login_ldap() {
        System.out.println("running " + TestUtils.getMethodName());

        Node node_6_ldap = TestUtils.createNode("api_1_node_6_ldap.xml");
        Assert.assertNotNull(node_6_ldap);
        Assert.assertTrue(node_6_ldap.isManager());
        Assert.assertTrue(node_6_ldap.isController());
        if (!TestUtils.startNode(node_6_ldap)) {
            Assert.assertTrue(false);
        }

        Map map = createServiceMap();
        putLoginCredentials(map, "atest", "secret");
        String sessionId = login(node_6_ldap, map, true);

        Map logout_map = createServiceMap();
        putSessionId(logout_map, sessionId);
        logout(node_6_ldap, logout_map, true);

        // negative test
        map = createServiceMap();
        putLoginCredentials(map, "atest1", "secret");
        login(node_6_ldap, map, false);

        // negative test
        map = createServiceMap();
        putLoginCredentials(map, "atest", "badsecret");
        login(node_6_ldap, map, false);

        if (!TestUtils.stopNode(node_6_ldap)) {
            Assert.assertTrue(false);
        }
    }

    @Ignore
    @Test
    public void test_login_kerberos() {

        System.out.println("running " + TestUtils.getMethodName());
        Node node_7_kerberos = TestUtils.createNode("api_1_node_7_kerberos.xml");
        Assert.assertNotNull(node_7_kerberos);
        Assert.assertTrue(node_7_kerberos.isManager());
        Assert.assertTrue(node_7_kerberos.isController());
        if (!TestUtils.startNode(node_7_kerberos)) {
            Assert.assertTrue(false);
        }

        Map login_map = createServiceMap();
        putLoginCredentials(login_map, "mytest", "sec123");
        String session_1 = login(node_7_kerberos, login_map, true);

        Map logout_map = createServiceMap();
        putSessionId(logout_map, session_1);
        logout(node_7_kerberos, logout_map, true);

        // negative test
        Map login_map_2 = createServiceMap();
        putLoginCredentials(login_map_2, "mytest1", "sec123");
        String session_2 = login(node_7_kerberos, login_map_2, false);

        // negative test
        Map login_map_3 = createServiceMap();
        putLoginCredentials(login_map_3, "mytest", "secret");
        String session_3 = login(node_7_kerberos, login_map_3, false);

        if (!TestUtils.stopNode(node_7_kerberos)) {
            Assert.assertTrue(false);
        }
    }

    /**
     * Logs in on node 1 with the shared credentials and replaces s_sessionId with the new session.
     */
    @Ignore
    public void test_login_01() {

        System.out.println("running " + TestUtils.getMethodName());
        Map login_map = createServiceMap();
        putLoginCredentials(login_map, "anything", "pass123");
        Assert.assertNotNull(login(login_map, true, true));
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_session_01() {

        // Checks that sessions are enforced: ClusterMethod.getManagers succeeds with the stored
        // session and reports "failure" for a request that has no "session-id" key at all.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;
        Object[] managers = null;

        // Try to get manager list with a session ID
        // This should work since the test was configured to login
        // before proceeding

        Map request_1 = createServiceMap(true);
        //
        // Get the list of managers from the cluster
        response = s_node1.getServices().getRpcService().execute(ClusterMethod.getManagers, request_1);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);
        Assert.assertEquals(rpc_status, "success");

        //
        // Try to get manager list without a session ID
        // This should fail since the request carries no session ID


        Map request_2 = createServiceMap(false);
        //
        // Get the list of managers from the cluster
        response = s_node1.getServices().getRpcService().execute(ClusterMethod.getManagers, request_2);
        // createServiceMap(false) leaves the key out entirely, which differs from sending a null
        // session ID; the test expects the explicit status "failure", not just any non-success
        // value.
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);
        Assert.assertEquals(rpc_status, "failure");

    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_api_getNode() {

        // Calls NodeMethod.getNode on each node and expects each to describe only itself, with the
        // values captured in s_nodes at setup.
        System.out.println("running " + TestUtils.getMethodName());

        Map<String, Map<String, Object>> node_list = new TreeMap<String, Map<String, Object>>();
        NodeMethod cmd = NodeMethod.getNode;
        // Take each node in the node list, call getNode and verify results.

        node_list.put(s_node1.getNodeName(), s_nodes.get(s_node1.getNodeName()));
        // verifyNodeInfo removes each matched entry from node_list, so the map is empty after this
        // call and each following put starts again with exactly one expected node.
        verifyNodeInfo(s_node1, cmd, null, node_list);

        node_list.put(s_node2.getNodeName(), s_nodes.get(s_node2.getNodeName()));
        verifyNodeInfo(s_node2, cmd, null, node_list);

        node_list.put(s_node3.getNodeName(), s_nodes.get(s_node3.getNodeName()));
        verifyNodeInfo(s_node3, cmd, null, node_list);

        node_list.put(s_node4.getNodeName(), s_nodes.get(s_node4.getNodeName()));
        verifyNodeInfo(s_node4, cmd, null, node_list);
    }

    @Test
    public void test_api_getNodes_01() {

        // Asks each of the four nodes for NodeMethod.getNodes and expects all four descriptions
        // every time.
        System.out.println("running " + TestUtils.getMethodName());

        Map<String, Map<String, Object>> node_list = new TreeMap<String, Map<String, Object>>();
        NodeMethod cmd = NodeMethod.getNodes;

        // putAll refills node_list before each call because verifyNodeInfo empties it while
        // matching; without the refill, the first node in the next response would be reported as
        // unexpected.
        node_list.putAll(s_nodes);
        verifyNodeInfo(s_node1, cmd, null, node_list);

        node_list.putAll(s_nodes);
        verifyNodeInfo(s_node2, cmd, null, node_list);

        node_list.putAll(s_nodes);
        verifyNodeInfo(s_node3, cmd, null, node_list);

        node_list.putAll(s_nodes);
        verifyNodeInfo(s_node4, cmd, null, node_list);
    }

    @Test
    public void test_api_getNodes_02() {

        // Same check as the previous test but through ClusterMethod.getNodes, sent only to the
        // three manager nodes.
        System.out.println("running " + TestUtils.getMethodName());

        Map<String, Map<String, Object>> node_list = new TreeMap<String, Map<String, Object>>();
        ClusterMethod cmd = ClusterMethod.getNodes;

        node_list.putAll(s_nodes);
        verifyNodeInfo(s_node1, cmd, null, node_list);

        node_list.putAll(s_nodes);
        verifyNodeInfo(s_node2, cmd, null, node_list);

        node_list.putAll(s_nodes);
        verifyNodeInfo(s_node3, cmd, null, node_list);
    }

    @Test
    public void test_api_getNodes_03() {

        // Adds a "node-name" filter for node 3 to NodeMethod.getNodes and expects every node, node
        // 3 included, to return exactly node 3.
        System.out.println("running " + TestUtils.getMethodName());

        Map<String, Object> add_filter = new TreeMap<String, Object>();
        Map<String, Map<String, Object>> node_list = new TreeMap<String, Map<String, Object>>();
        NodeMethod cmd = NodeMethod.getNodes;

        // Add filtering on node names and call getNodes.

        add_filter.put("node-name", TestClusterService.s_node3.getNodeName());
        // One expected entry; verifyNodeInfo fails if node 3 is missing, if any other node comes
        // back, or if any stored field differs.
        node_list.put(TestClusterService.s_node3.getNodeName(), s_nodes.get(TestClusterService.s_node3.getNodeName()));

        verifyNodeInfo(s_node1, cmd, add_filter, node_list);

        // Put back before each call because the previous verifyNodeInfo removed it when it
        // matched.
        node_list.put(TestClusterService.s_node3.getNodeName(), s_nodes.get(TestClusterService.s_node3.getNodeName()));
        verifyNodeInfo(s_node2, cmd, add_filter, node_list);

        node_list.put(TestClusterService.s_node3.getNodeName(), s_nodes.get(TestClusterService.s_node3.getNodeName()));
        verifyNodeInfo(TestClusterService.s_node3, cmd, add_filter, node_list);

        node_list.put(TestClusterService.s_node3.getNodeName(), s_nodes.get(TestClusterService.s_node3.getNodeName()));
        verifyNodeInfo(s_node4, cmd, add_filter, node_list);

    }

    @Test
    public void test_api_getNodes_04() {

        // ClusterMethod.getNodes with the same node 3 filter, queried on the manager nodes 1 to 3.
        System.out.println("running " + TestUtils.getMethodName());

        Map<String, Object> add_filter = new TreeMap<String, Object>();
        Map<String, Map<String, Object>> node_list = new TreeMap<String, Map<String, Object>>();
        ClusterMethod cmd = ClusterMethod.getNodes;

        // Add filtering on node names and call getNodes.

        add_filter.put("node-name", TestClusterService.s_node3.getNodeName());
        node_list.put(TestClusterService.s_node3.getNodeName(), s_nodes.get(TestClusterService.s_node3.getNodeName()));

        verifyNodeInfo(s_node1, cmd, add_filter, node_list);

        node_list.put(TestClusterService.s_node3.getNodeName(), s_nodes.get(TestClusterService.s_node3.getNodeName()));
        verifyNodeInfo(s_node2, cmd, add_filter, node_list);

        node_list.put(TestClusterService.s_node3.getNodeName(), s_nodes.get(TestClusterService.s_node3.getNodeName()));
        verifyNodeInfo(TestClusterService.s_node3, cmd, add_filter, node_list);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_api_getManagers() {

        // Fetches the manager list from node 1 and checks that it has as many entries as
        // s_managers and contains every stored address.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;
        Object[] managers = null;

        Map request_1 = createServiceMap(true);

        //
        // Get the list of managers from the cluster
        response = s_node1.getServices().getRpcService().execute(ClusterMethod.getManagers, request_1);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (rpc_status.equals("success")) {
            managers = null;
            // The list is expected as an Object[]; if another type comes back, this cast throws
            // ClassCastException and the test errors.
            managers = (Object[]) response.get("manager-list");
            Assert.assertNotNull(managers);
            // The array should be of the same size as the s_managers array
            Assert.assertEquals(s_managers.size(), managers.length);

            // The arrays should be the same contents
            final Collection<Object> collection = s_managers.values();
            final List<Object> verify_list = new LinkedList<Object>();
            for (int ii = 0; ii < managers.length; ii++) {
                verify_list.add(managers[ii]);
            }

            // Together with the equal lengths above, this accepts the three addresses in any
            // order.
            Assert.assertTrue(verify_list.containsAll(collection));
        } else {
            // Any status other than "success" fails the test here, with the failed call named in
            // the message.
            Assert.assertNull("Cluster.getManagers() failed.");
        }
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_api_getControllers() {

        // Same comparison as the managers test, against the three controller node names in
        // s_controllers, read through node 1.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;
        Object[] controllers = null;

        Map request_1 = createServiceMap(true);
        //
        // Get the list of controllers from the cluster

        response = s_node1.getServices().getRpcService().execute(ClusterMethod.getControllers, request_1);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (rpc_status.equals("success")) {
            controllers = null;
            controllers = (Object[]) response.get("controller-list");
            Assert.assertNotNull(controllers);
            // The list should be of the same size as the s_controllers list
            Assert.assertEquals(s_controllers.size(), controllers.length);

            // The arrays should be the same contents
            final Collection<Object> collection = s_controllers.values();
            final List<Object> verify_list = new LinkedList<Object>();
            for (int ii = 0; ii < controllers.length; ii++) {
                verify_list.add(controllers[ii]);
            }

            Assert.assertTrue(verify_list.containsAll(collection));
        } else {
            Assert.assertNull("Cluster.getControllers() failed.");
        }
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_workspaces_01() {

        // Creates three workspaces through node 2 and removes them again; addWorkspace and
        // removeWorkspace compare s_workspaces with node 1's workspace list before and after each
        // call.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;

        String workspace_name[] = new String[3];
        // Prefixed with TestUtils.getMethodName(), which keeps names from different tests distinct
        // in the shared cluster.
        workspace_name[0] = TestUtils.getMethodName() + "_workspace_1";
        workspace_name[1] = TestUtils.getMethodName() + "_workspace_2";
        workspace_name[2] = TestUtils.getMethodName() + "_workspace_3";

        //
        // Create some workspaces
        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name[0]);
        addWorkspace(request_1, true);

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name[1]);
        addWorkspace(request_2, true);

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name[2]);
        addWorkspace(request_3, true);

        //
        // Delete the workspaces
        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name[0]);
        removeWorkspace(request_4, true);

        Map request_5 = createServiceMap(true);
        putWorkspaceName(request_5, workspace_name[1]);
        removeWorkspace(request_5, true);

        Map request_6 = createServiceMap(true);
        putWorkspaceName(request_6, workspace_name[2]);
        removeWorkspace(request_6, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_workspaces_02() {

        // Expects the cluster to reject both adding and removing a workspace whose name ends in
        // "-invalid-1"; the mirror is left unchanged by both calls.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "-invalid-1";

        //
        // Adding and removing a workspace with this name is expected to fail

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        addWorkspace(request_1, false);

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        removeWorkspace(request_2, false);

    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_workspaces_03() {

        // Expects removal to succeed twice in a row, so removing a workspace that is already gone
        // is reported as success.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;
        Object[] managers = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        //
        // Create a workspace and remove it twice
        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        addWorkspace(request_1, true);

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        removeWorkspace(request_2, true);

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        removeWorkspace(request_4, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_workspaces_04() {

        // Expects removal of a workspace that was never created to succeed as well.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;
        Object[] managers = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        //
        // Remove a workspace that was never created
        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        removeWorkspace(request_1, true);

    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_workspaces_05() {

        // Exercises the existence flags: "workspace-must-not-exist" on add and
        // "workspace-must-exist" on remove, each once where the condition holds and once where it
        // does not.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;
        Object[] managers = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        // ================================================================
        //

        //
        // If we put "workspace-must-not-exist" in the request and the
        // workspace DOES NOT exist, addWorkspace will succeed.

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        // The flag travels as the string "true", not as a Boolean, as putWorkspaceMustNotExist
        // writes it.
        putWorkspaceMustNotExist(request_1, true);
        addWorkspace(request_1, true);

        // ================================================================
        //

        // If we put "workspace-must-not-exist" in the request and the
        // workspace EXISTS, addWorkspace will fail.
        //
        // Since we just created the workspace,
        // the pre-existence condition fails.

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putWorkspaceMustNotExist(request_2, true);
        addWorkspace(request_2, false);

        // ================================================================
        //

        // If we put "workspace-must-exist" in the request and the
        // workspace EXISTS, removeWorkspace will succeed.
        //
        // Since we just created the workspace,
        // the pre-existence condition succeeds.

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        putWorkspaceMustExist(request_3, true);
        removeWorkspace(request_3, true);

        // ================================================================
        //

        // If we put "workspace-must-exist" in the request and the
        // workspace DOES NOT exist, removeWorkspace will fail.
        //
        // Since we just deleted the workspace,
        // the pre-existence condition fails.

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        putWorkspaceMustExist(request_4, true);
        removeWorkspace(request_4, false);
    }

    //
    // API testing for dataservices
    // -------------------------------------------------------------
    //

    @Test
    public void test_dataservices_01() {

        // Creates a dataservice without a workspace, removes it, then expects a second removal to
        // fail; repeated workspace removals, by contrast, are expected to succeed.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String dataservice1_name = TestUtils.getMethodName() + "_dataservice_1";

        String prefix1 = TestUtils.getMethodName() + "-";

        //
        // Create a novalue dataservice in the root

        Map request_1 = createServiceMap(true);
        // With no "workspace-name" in the request, addDataService and removeDataService track this
        // dataservice in s_dataservices under its bare name.
        putDataServiceName(request_1, dataservice1_name);

        // add attributes

        TreeMap<String, Object> map_attributes_1 = new TreeMap<String, Object>();
        // Attributes are flat name-to-string pairs in their own map, which goes into the request
        // under "dataservice-attributes".
        putDataServiceAttribute(map_attributes_1, "attr1", prefix1 + "attr1-value");
        putDataServiceAttribute(map_attributes_1, "attr2", prefix1 + "attr2-value");
        putDataServiceAttributes(request_1, map_attributes_1);

        // add properties

        TreeMap<String, Object> map_properties_2 = new TreeMap<String, Object>();

        // Each property maps to a criteria map. With only a default, prop1 becomes
        // {"default-value": {"encrypted": false, "value": prefix + "prop1-default-value"}}.
        TreeMap<String, Object> withnovaluecritera_1 = new TreeMap<String, Object>();
        putDataServicePropertyDefaultValue(withnovaluecritera_1, prefix1 + "prop1-default-value");
        putDataServiceProperty(map_properties_2, "prop1", withnovaluecritera_1);

        TreeMap<String, Object> withnovaluecritera_2 = new TreeMap<String, Object>();
        putDataServicePropertyDefaultValue(withnovaluecritera_2, prefix1 + "prop2-default-value");
        putDataServiceProperty(map_properties_2, "prop2", withnovaluecritera_2);

        // Stored under "dataservice-properties", next to the attributes map, in the same request.
        putDataServiceProperties(request_1, map_properties_2);

        // put it

        addDataService(request_1, true);

        //
        // delete the novalue dataservice from the root

        Map request_2 = createServiceMap(true);
        putDataServiceName(request_2, dataservice1_name);
        removeDataService(request_2, true);

        // if the dataservice is not exists, it cant delete it

        Map request_3 = createServiceMap(true);
        putDataServiceName(request_3, dataservice1_name);
        // The dataservice is already gone, so this removal is expected to fail and the mirror
        // stays as it is.
        removeDataService(request_3, false);
    }

    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_dataservices_02() {

        // Creates a dataservice inside a workspace and shows that it can be removed only by a
        // request that names the same workspace.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        //
        // create workspace1, which is needed when create dataservice in it

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String dataservice1_name = TestUtils.getMethodName() + "_dataservice_1";

        String prefix1 = TestUtils.getMethodName() + "-";

        //
        // Create a novalue dataservice in workspace1

        Map request_1 = createServiceMap(true);
        // If the workspace does not exist yet, the response may report "workspace-added", and
        // addDataService then records the workspace in s_workspaces.
        putWorkspaceName(request_1, workspace_name);
        putDataServiceName(request_1, dataservice1_name);

        // add attributes

        TreeMap<String, Object> map_attributes_1 = new TreeMap<String, Object>();
        putDataServiceAttribute(map_attributes_1, "attr1", prefix1 + "attr1-value");
        putDataServiceAttribute(map_attributes_1, "attr2", prefix1 + "attr2-value");
        putDataServiceAttributes(request_1, map_attributes_1);

        // add properties

        TreeMap<String, Object> map_properties_2 = new TreeMap<String, Object>();

        TreeMap<String, Object> withnovaluecritera_1 = new TreeMap<String, Object>();
        putDataServicePropertyDefaultValue(withnovaluecritera_1, prefix1 + "prop1-default-value");
        putDataServiceProperty(map_properties_2, "prop1", withnovaluecritera_1);

        TreeMap<String, Object> withnovaluecritera_2 = new TreeMap<String, Object>();
        putDataServicePropertyDefaultValue(withnovaluecritera_2, prefix1 + "prop2-default-value");
        putDataServiceProperty(map_properties_2, "prop2", withnovaluecritera_2);

        putDataServiceProperties(request_1, map_properties_2);

        // put it

        addDataService(request_1, true);

        //
        // delete the novalue dataservice in workspace1, the dataservice in
        // default workspace will not delete
        // according to the routine
        // "fullDataServiceName = dataServiceWorkspaceName + "." + dataServiceName;"
        // if delete dataservice from workspace, it need to specify workspace

        Map request_2 = createServiceMap(true);
        putDataServiceName(request_2, dataservice1_name);
        // Without "workspace-name" the request points at a bare name that was never added, so this
        // removal is expected to fail.
        removeDataService(request_2, false);

        //
        // delete the novalue dataservice in workspace1,

        Map request_3 = createServiceMap(true);
        // Same workspace and name as the add, so the mirror key "workspace.name" matches and is
        // removed on success.
        putWorkspaceName(request_3, workspace_name);
        putDataServiceName(request_3, dataservice1_name);
        removeDataService(request_3, true);

        //
        // if the dataservice is not found in workspace1, it cant delete it

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        putDataServiceName(request_4, dataservice1_name);
        // Already removed, so a second removal in the workspace must fail.
        removeDataService(request_4, false);
    }

    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_dataservices_03() {

        // Defines two properties whose values vary by node, OS type, OS family and OS name, then
        // queries ManagerMethod.getDataService once per criterion and expects that criterion's
        // value, or the default when nothing matches.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String dataservice1_name = TestUtils.getMethodName() + "_dataservice_1";

        String prefix1 = TestUtils.getMethodName() + "-";

        //
        // Create a novalue dataservice in the root

        Map request_1 = createServiceMap(true);
        putDataServiceName(request_1, dataservice1_name);

        // add attributes
        TreeMap<String, Object> map_attributes_1 = new TreeMap<String, Object>();
        putDataServiceAttribute(map_attributes_1, "attr1", prefix1 + "attr1-value");
        putDataServiceAttribute(map_attributes_1, "attr2", prefix1 + "attr2-value");
        putDataServiceAttributes(request_1, map_attributes_1);

        // add properties with restrictive criteria i.e. node, os type etc.

        TreeMap<String, Object> map_properties_2 = new TreeMap<String, Object>();

        TreeMap<String, Object> prop1 = new TreeMap<String, Object>();
        putDataServicePropertyDefaultValue(prop1, prefix1 + "prop1-default-value");
        // Node-specific values go into a "node-values" sub-map created on first use, so after
        // these two calls prop1 holds {"node-values": {"node1": {...}, "node2": {...}}} beside its
        // default.
        putDataServicePropertyNodeValue(prop1, "node1", prefix1 + "prop1-node1-value");
        putDataServicePropertyNodeValue(prop1, "node2", prefix1 + "prop1-node2-value");
        // OS-based values likewise go into "os-type-values", "os-family-values" and
        // "os-name-values", each keyed by the criterion value, for example "ostype1".
        putDataServicePropertyOsTypeValue(prop1, "ostype1", prefix1 + "prop1-ostype1-value");
        putDataServicePropertyOsTypeValue(prop1, "ostype2", prefix1 + "prop1-ostype2-value");
        putDataServicePropertyOsFamilyValue(prop1, "osfamily1", prefix1 + "prop1-osfamily1-value");
        putDataServicePropertyOsFamilyValue(prop1, "osfamily2", prefix1 + "prop1-osfamily2-value");
        putDataServicePropertyOsNameValue(prop1, "osname1", prefix1 + "prop1-osname1-value");
        putDataServicePropertyOsNameValue(prop1, "osname2", prefix1 + "prop1-osname2-value");
        putDataServiceProperty(map_properties_2, "prop1", prop1);

        TreeMap<String, Object> prop2 = new TreeMap<String, Object>();
        putDataServicePropertyDefaultValue(prop2, prefix1 + "prop2-default-value");
        putDataServicePropertyNodeValue(prop2, "node1", prefix1 + "prop2-node1-value");
        putDataServicePropertyNodeValue(prop2, "node2", prefix1 + "prop2-node2-value");
        putDataServicePropertyOsTypeValue(prop2, "ostype1", prefix1 + "prop2-ostype1-value");
        putDataServicePropertyOsTypeValue(prop2, "ostype2", prefix1 + "prop2-ostype2-value");
        putDataServicePropertyOsFamilyValue(prop2, "osfamily1", prefix1 + "prop2-osfamily1-value");
        putDataServicePropertyOsFamilyValue(prop2, "osfamily2", prefix1 + "prop2-osfamily2-value");
        putDataServicePropertyOsNameValue(prop2, "osname1", prefix1 + "prop2-osname1-value");
        putDataServicePropertyOsNameValue(prop2, "osname2", prefix1 + "prop2-osname2-value");
        putDataServiceProperty(map_properties_2, "prop2", prop2);

        putDataServiceProperties(request_1, map_properties_2);

        addDataService(request_1, true);

        //
        // getDataServices, it is just a check for make sure it works
        Map request_1a = createServiceMap(true);
        // Only checks that getDataServices with a name filter reports success; the returned list
        // is not examined.
        putDataServiceName(request_1a, dataservice1_name);
        getDataServices(request_1a);

        //
        // check wih no criteria should have default value

        Map request_2 = createAdminServiceMap();
        // The lookup uses the admin session rather than s_sessionId, and with no criterion key in
        // the request the expected result is each property's default.
        putDataServiceName(request_2, dataservice1_name);
        Map<String, Object> map_2 = getDataService(request_2);
        Map<String, Object> properties = getDataServiceProperties(map_2);
        // The returned properties hold plain resolved values, so they are compared with strings,
        // not with the {"encrypted", "value"} maps sent on creation.
        Assert.assertTrue((prefix1 + "prop1-default-value").equals(properties.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-default-value").equals(properties.get("prop2")));

        //
        // check with node1

        Map request_3 = createAdminServiceMap();
        putDataServiceName(request_3, dataservice1_name);
        // Criterion keys go straight into the request: "node" here, and "os-name", "os-type" or
        // "os-family" below, one criterion per lookup.
        request_3.put("node", "node1");
        Map<String, Object> map_3 = getDataService(request_3);
        Map<String, Object> properties_3 = getDataServiceProperties(map_3);
        Assert.assertTrue((prefix1 + "prop1-node1-value").equals(properties_3.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-node1-value").equals(properties_3.get("prop2")));

        //
        // check with node2

        Map request_4 = createAdminServiceMap();
        putDataServiceName(request_4, dataservice1_name);
        request_4.put("node", "node2");
        Map<String, Object> map_4 = getDataService(request_4);
        Map<String, Object> properties_4 = getDataServiceProperties(map_4);
        Assert.assertTrue((prefix1 + "prop1-node2-value").equals(properties_4.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-node2-value").equals(properties_4.get("prop2")));

        //
        // check with os-name1

        Map request_5 = createAdminServiceMap();
        putDataServiceName(request_5, dataservice1_name);
        request_5.put("os-name", "osname1");
        Map<String, Object> map_5 = getDataService(request_5);
        Map<String, Object> properties_5 = getDataServiceProperties(map_5);
        Assert.assertTrue((prefix1 + "prop1-osname1-value").equals(properties_5.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-osname1-value").equals(properties_5.get("prop2")));

        //
        // check with os-name2

        Map request_6 = createAdminServiceMap();
        putDataServiceName(request_6, dataservice1_name);
        request_6.put("os-name", "osname2");
        Map<String, Object> map_6 = getDataService(request_6);
        Map<String, Object> properties_6 = getDataServiceProperties(map_6);
        Assert.assertTrue((prefix1 + "prop1-osname2-value").equals(properties_6.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-osname2-value").equals(properties_6.get("prop2")));

        //
        // check with os-type1

        Map request_7 = createAdminServiceMap();
        putDataServiceName(request_7, dataservice1_name);
        request_7.put("os-type", "ostype1");
        Map<String, Object> map_7 = getDataService(request_7);
        Map<String, Object> properties_7 = getDataServiceProperties(map_7);
        Assert.assertTrue((prefix1 + "prop1-ostype1-value").equals(properties_7.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-ostype1-value").equals(properties_7.get("prop2")));

        //
        // check with os-type2

        Map request_8 = createAdminServiceMap();
        putDataServiceName(request_8, dataservice1_name);
        request_8.put("os-type", "ostype2");
        Map<String, Object> map_8 = getDataService(request_8);
        Map<String, Object> properties_8 = getDataServiceProperties(map_8);
        Assert.assertTrue((prefix1 + "prop1-ostype2-value").equals(properties_8.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-ostype2-value").equals(properties_8.get("prop2")));

        //
        // check with os-family1

        Map request_9 = createAdminServiceMap();
        putDataServiceName(request_9, dataservice1_name);
        request_9.put("os-family", "osfamily1");
        Map<String, Object> map_9 = getDataService(request_9);
        Map<String, Object> properties_9 = getDataServiceProperties(map_9);
        Assert.assertTrue((prefix1 + "prop1-osfamily1-value").equals(properties_9.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-osfamily1-value").equals(properties_9.get("prop2")));

        //
        // check with os-family2

        Map request_10 = createAdminServiceMap();
        putDataServiceName(request_10, dataservice1_name);
        request_10.put("os-family", "osfamily2");
        Map<String, Object> map_10 = getDataService(request_10);
        Map<String, Object> properties_10 = getDataServiceProperties(map_10);
        Assert.assertTrue((prefix1 + "prop1-osfamily2-value").equals(properties_10.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-osfamily2-value").equals(properties_10.get("prop2")));

        //
        // check with fulfilled node and fulfilled os criteria with node3 but it
        // should return default value since it is not found in the property
        // list

        Map request_11 = createAdminServiceMap();
        putDataServiceName(request_11, dataservice1_name);
        // Every criterion is set, but none of these values appears in the definitions, so both
        // properties are expected to fall back to their defaults.
        request_11.put("node", "node3");
        request_11.put("os-name", "osname3");
        request_11.put("os-type", "ostype3");
        request_11.put("os-family", "osfamily3");

        Map<String, Object> map_11 = getDataService(request_11);
        Map<String, Object> properties_11 = getDataServiceProperties(map_11);
        Assert.assertTrue((prefix1 + "prop1-default-value").equals(properties_11.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-default-value").equals(properties_11.get("prop2")));

        //
        // delete the novalue dataservice from the root

        Map request_12 = createServiceMap(true);
        // Cleanup through removeDataService, which also drops the bare name from s_dataservices.
        putDataServiceName(request_12, dataservice1_name);
        removeDataService(request_12, true);
    }

    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_dataservices_04() {

        // Repeats the criteria checks of test_dataservices_03 with the dataservice placed in a
        // named workspace, so every lookup and the removal carry "workspace-name".
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        //
        // create workspace1, which is needed when create dataservice in it

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String dataservice1_name = TestUtils.getMethodName() + "_dataservice_1";

        String prefix1 = TestUtils.getMethodName() + "-";

        //
        // Create a novalue dataservice in workspace1

        Map request_1 = createServiceMap(true);
        // In s_dataservices this dataservice is tracked as "workspace.name" rather than by its
        // bare name.
        putWorkspaceName(request_1, workspace_name);
        putDataServiceName(request_1, dataservice1_name);

        // add attributes
        TreeMap<String, Object> map_attributes_1 = new TreeMap<String, Object>();
        putDataServiceAttribute(map_attributes_1, "attr1", prefix1 + "attr1-value");
        putDataServiceAttribute(map_attributes_1, "attr2", prefix1 + "attr2-value");
        putDataServiceAttributes(request_1, map_attributes_1);

        // add properties with restrictive criteria i.e. node, os type etc.

        TreeMap<String, Object> map_properties_2 = new TreeMap<String, Object>();

        TreeMap<String, Object> prop1 = new TreeMap<String, Object>();
        putDataServicePropertyDefaultValue(prop1, prefix1 + "prop1-default-value");
        putDataServicePropertyNodeValue(prop1, "node1", prefix1 + "prop1-node1-value");
        putDataServicePropertyNodeValue(prop1, "node2", prefix1 + "prop1-node2-value");
        putDataServicePropertyOsTypeValue(prop1, "ostype1", prefix1 + "prop1-ostype1-value");
        putDataServicePropertyOsTypeValue(prop1, "ostype2", prefix1 + "prop1-ostype2-value");
        putDataServicePropertyOsFamilyValue(prop1, "osfamily1", prefix1 + "prop1-osfamily1-value");
        putDataServicePropertyOsFamilyValue(prop1, "osfamily2", prefix1 + "prop1-osfamily2-value");
        putDataServicePropertyOsNameValue(prop1, "osname1", prefix1 + "prop1-osname1-value");
        putDataServicePropertyOsNameValue(prop1, "osname2", prefix1 + "prop1-osname2-value");
        putDataServiceProperty(map_properties_2, "prop1", prop1);

        TreeMap<String, Object> prop2 = new TreeMap<String, Object>();
        putDataServicePropertyDefaultValue(prop2, prefix1 + "prop2-default-value");
        putDataServicePropertyNodeValue(prop2, "node1", prefix1 + "prop2-node1-value");
        putDataServicePropertyNodeValue(prop2, "node2", prefix1 + "prop2-node2-value");
        putDataServicePropertyOsTypeValue(prop2, "ostype1", prefix1 + "prop2-ostype1-value");
        putDataServicePropertyOsTypeValue(prop2, "ostype2", prefix1 + "prop2-ostype2-value");
        putDataServicePropertyOsFamilyValue(prop2, "osfamily1", prefix1 + "prop2-osfamily1-value");
        putDataServicePropertyOsFamilyValue(prop2, "osfamily2", prefix1 + "prop2-osfamily2-value");
        putDataServicePropertyOsNameValue(prop2, "osname1", prefix1 + "prop2-osname1-value");
        putDataServicePropertyOsNameValue(prop2, "osname2", prefix1 + "prop2-osname2-value");
        putDataServiceProperty(map_properties_2, "prop2", prop2);

        putDataServiceProperties(request_1, map_properties_2);

        addDataService(request_1, true);

        //
        // getDataServices, it is just a check for make sure it works
        Map request_1a = createServiceMap(true);
        putWorkspaceName(request_1a, workspace_name);
        putDataServiceName(request_1a, dataservice1_name);
        getDataServices(request_1a);

        //
        // check wih no criteria should have default value

        Map request_2 = createAdminServiceMap();
        // The lookup names the workspace, matching where the dataservice was added.
        putWorkspaceName(request_2, workspace_name);
        putDataServiceName(request_2, dataservice1_name);
        Map<String, Object> map_2 = getDataService(request_2);
        Map<String, Object> properties = getDataServiceProperties(map_2);
        Assert.assertTrue((prefix1 + "prop1-default-value").equals(properties.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-default-value").equals(properties.get("prop2")));

        //
        // check with node1

        Map request_3 = createAdminServiceMap();
        putWorkspaceName(request_3, workspace_name);
        putDataServiceName(request_3, dataservice1_name);
        request_3.put("node", "node1");
        Map<String, Object> map_3 = getDataService(request_3);
        Map<String, Object> properties_3 = getDataServiceProperties(map_3);
        Assert.assertTrue((prefix1 + "prop1-node1-value").equals(properties_3.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-node1-value").equals(properties_3.get("prop2")));

        //
        // check with node2

        Map request_4 = createAdminServiceMap();
        putWorkspaceName(request_4, workspace_name);
        putDataServiceName(request_4, dataservice1_name);
        request_4.put("node", "node2");
        Map<String, Object> map_4 = getDataService(request_4);
        Map<String, Object> properties_4 = getDataServiceProperties(map_4);
        Assert.assertTrue((prefix1 + "prop1-node2-value").equals(properties_4.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-node2-value").equals(properties_4.get("prop2")));

        //
        // check with os-name1

        Map request_5 = createAdminServiceMap();
        putWorkspaceName(request_5, workspace_name);
        putDataServiceName(request_5, dataservice1_name);
        request_5.put("os-name", "osname1");
        Map<String, Object> map_5 = getDataService(request_5);
        Map<String, Object> properties_5 = getDataServiceProperties(map_5);
        Assert.assertTrue((prefix1 + "prop1-osname1-value").equals(properties_5.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-osname1-value").equals(properties_5.get("prop2")));

        //
        // check with os-name2

        Map request_6 = createAdminServiceMap();
        putWorkspaceName(request_6, workspace_name);
        putDataServiceName(request_6, dataservice1_name);
        request_6.put("os-name", "osname2");
        Map<String, Object> map_6 = getDataService(request_6);
        Map<String, Object> properties_6 = getDataServiceProperties(map_6);
        Assert.assertTrue((prefix1 + "prop1-osname2-value").equals(properties_6.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-osname2-value").equals(properties_6.get("prop2")));

        //
        // check with os-type1

        Map request_7 = createAdminServiceMap();
        putWorkspaceName(request_7, workspace_name);
        putDataServiceName(request_7, dataservice1_name);
        request_7.put("os-type", "ostype1");
        Map<String, Object> map_7 = getDataService(request_7);
        Map<String, Object> properties_7 = getDataServiceProperties(map_7);
        Assert.assertTrue((prefix1 + "prop1-ostype1-value").equals(properties_7.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-ostype1-value").equals(properties_7.get("prop2")));

        //
        // check with os-type2

        Map request_8 = createAdminServiceMap();
        putWorkspaceName(request_8, workspace_name);
        putDataServiceName(request_8, dataservice1_name);
        request_8.put("os-type", "ostype2");
        Map<String, Object> map_8 = getDataService(request_8);
        Map<String, Object> properties_8 = getDataServiceProperties(map_8);
        Assert.assertTrue((prefix1 + "prop1-ostype2-value").equals(properties_8.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-ostype2-value").equals(properties_8.get("prop2")));

        //
        // check with os-family1

        Map request_9 = createAdminServiceMap();
        putWorkspaceName(request_9, workspace_name);
        putDataServiceName(request_9, dataservice1_name);
        request_9.put("os-family", "osfamily1");
        Map<String, Object> map_9 = getDataService(request_9);
        Map<String, Object> properties_9 = getDataServiceProperties(map_9);
        Assert.assertTrue((prefix1 + "prop1-osfamily1-value").equals(properties_9.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-osfamily1-value").equals(properties_9.get("prop2")));

        //
        // check with os-family2

        Map request_10 = createAdminServiceMap();
        putWorkspaceName(request_10, workspace_name);
        putDataServiceName(request_10, dataservice1_name);
        request_10.put("os-family", "osfamily2");
        Map<String, Object> map_10 = getDataService(request_10);
        Map<String, Object> properties_10 = getDataServiceProperties(map_10);
        Assert.assertTrue((prefix1 + "prop1-osfamily2-value").equals(properties_10.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-osfamily2-value").equals(properties_10.get("prop2")));

        //
        // check with fulfilled node and fulfilled os criteria with node3 but it
        // should return default value since it is not found in the property
        // list

        Map request_11 = createAdminServiceMap();
        putWorkspaceName(request_11, workspace_name);
        putDataServiceName(request_11, dataservice1_name);
        request_11.put("node", "node3");
        request_11.put("os-name", "osname3");
        request_11.put("os-type", "ostype3");
        request_11.put("os-family", "osfamily3");

        Map<String, Object> map_11 = getDataService(request_11);
        Map<String, Object> properties_11 = getDataServiceProperties(map_11);
        Assert.assertTrue((prefix1 + "prop1-default-value").equals(properties_11.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-default-value").equals(properties_11.get("prop2")));

        //
        // delete the novalue dataservice in workspace1

        Map request_12 = createServiceMap(true);
        putWorkspaceName(request_12, workspace_name);
        putDataServiceName(request_12, dataservice1_name);
        // Removed with the workspace named, matching the mirror key used when it was added.
        removeDataService(request_12, true);
    }

    //
    // API testing for dataservices
    // -------------------------------------------------------------
    //

    @Test
    public void test_dataservices_05() {

        // Creates the dataservice without a workspace but runs the listing and every
        // getDataService lookup with "workspace-name" set; the test expects the same per-criterion
        // results as test_dataservices_03 and removes it by its bare name.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String dataservice1_name = TestUtils.getMethodName() + "_dataservice_1";

        String prefix1 = TestUtils.getMethodName() + "-";

        //
        // Create a novalue dataservice in the root

        Map request_1 = createServiceMap(true);

        // no "workspace-name" here, unlike test_dataservices_04

        putDataServiceName(request_1, dataservice1_name);

        // add attributes
        TreeMap<String, Object> map_attributes_1 = new TreeMap<String, Object>();
        putDataServiceAttribute(map_attributes_1, "attr1", prefix1 + "attr1-value");
        putDataServiceAttribute(map_attributes_1, "attr2", prefix1 + "attr2-value");
        putDataServiceAttributes(request_1, map_attributes_1);

        // add properties with restrictive criteria i.e. node, os type etc.

        TreeMap<String, Object> map_properties_2 = new TreeMap<String, Object>();

        TreeMap<String, Object> prop1 = new TreeMap<String, Object>();
        putDataServicePropertyDefaultValue(prop1, prefix1 + "prop1-default-value");
        putDataServicePropertyNodeValue(prop1, "node1", prefix1 + "prop1-node1-value");
        putDataServicePropertyNodeValue(prop1, "node2", prefix1 + "prop1-node2-value");
        putDataServicePropertyOsTypeValue(prop1, "ostype1", prefix1 + "prop1-ostype1-value");
        putDataServicePropertyOsTypeValue(prop1, "ostype2", prefix1 + "prop1-ostype2-value");
        putDataServicePropertyOsFamilyValue(prop1, "osfamily1", prefix1 + "prop1-osfamily1-value");
        putDataServicePropertyOsFamilyValue(prop1, "osfamily2", prefix1 + "prop1-osfamily2-value");
        putDataServicePropertyOsNameValue(prop1, "osname1", prefix1 + "prop1-osname1-value");
        putDataServicePropertyOsNameValue(prop1, "osname2", prefix1 + "prop1-osname2-value");
        putDataServiceProperty(map_properties_2, "prop1", prop1);

        TreeMap<String, Object> prop2 = new TreeMap<String, Object>();
        putDataServicePropertyDefaultValue(prop2, prefix1 + "prop2-default-value");
        putDataServicePropertyNodeValue(prop2, "node1", prefix1 + "prop2-node1-value");
        putDataServicePropertyNodeValue(prop2, "node2", prefix1 + "prop2-node2-value");
        putDataServicePropertyOsTypeValue(prop2, "ostype1", prefix1 + "prop2-ostype1-value");
        putDataServicePropertyOsTypeValue(prop2, "ostype2", prefix1 + "prop2-ostype2-value");
        putDataServicePropertyOsFamilyValue(prop2, "osfamily1", prefix1 + "prop2-osfamily1-value");
        putDataServicePropertyOsFamilyValue(prop2, "osfamily2", prefix1 + "prop2-osfamily2-value");
        putDataServicePropertyOsNameValue(prop2, "osname1", prefix1 + "prop2-osname1-value");
        putDataServicePropertyOsNameValue(prop2, "osname2", prefix1 + "prop2-osname2-value");
        putDataServiceProperty(map_properties_2, "prop2", prop2);

        putDataServiceProperties(request_1, map_properties_2);

        // Without a workspace the mirror key is the bare name, which the removal at the end uses
        // too.
        addDataService(request_1, true);

        //
        // getDataServices, it is just a check for make sure it works
        Map request_1a = createServiceMap(true);
        // The filter names a workspace this dataservice was not added to; only a "success" status
        // is checked.
        putWorkspaceName(request_1a, workspace_name);
        putDataServiceName(request_1a, dataservice1_name);
        getDataServices(request_1a);

        //
        // check wih no criteria should have default value

        Map request_2 = createAdminServiceMap();
        putWorkspaceName(request_2, workspace_name);
        putDataServiceName(request_2, dataservice1_name);
        // Expected to return the root-level dataservice's default values even though the request
        // names a workspace.
        Map<String, Object> map_2 = getDataService(request_2);
        Map<String, Object> properties = getDataServiceProperties(map_2);
        Assert.assertTrue((prefix1 + "prop1-default-value").equals(properties.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-default-value").equals(properties.get("prop2")));

        //
        // check with node1

        Map request_3 = createAdminServiceMap();
        putWorkspaceName(request_3, workspace_name);
        putDataServiceName(request_3, dataservice1_name);
        request_3.put("node", "node1");
        Map<String, Object> map_3 = getDataService(request_3);
        Map<String, Object> properties_3 = getDataServiceProperties(map_3);
        Assert.assertTrue((prefix1 + "prop1-node1-value").equals(properties_3.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-node1-value").equals(properties_3.get("prop2")));

        //
        // check with node2

        Map request_4 = createAdminServiceMap();
        putWorkspaceName(request_4, workspace_name);
        putDataServiceName(request_4, dataservice1_name);
        request_4.put("node", "node2");
        Map<String, Object> map_4 = getDataService(request_4);
        Map<String, Object> properties_4 = getDataServiceProperties(map_4);
        Assert.assertTrue((prefix1 + "prop1-node2-value").equals(properties_4.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-node2-value").equals(properties_4.get("prop2")));

        //
        // check with os-name1

        Map request_5 = createAdminServiceMap();
        putWorkspaceName(request_5, workspace_name);
        putDataServiceName(request_5, dataservice1_name);
        request_5.put("os-name", "osname1");
        Map<String, Object> map_5 = getDataService(request_5);
        Map<String, Object> properties_5 = getDataServiceProperties(map_5);
        Assert.assertTrue((prefix1 + "prop1-osname1-value").equals(properties_5.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-osname1-value").equals(properties_5.get("prop2")));

        //
        // check with os-name2

        Map request_6 = createAdminServiceMap();
        putWorkspaceName(request_6, workspace_name);
        putDataServiceName(request_6, dataservice1_name);
        request_6.put("os-name", "osname2");
        Map<String, Object> map_6 = getDataService(request_6);
        Map<String, Object> properties_6 = getDataServiceProperties(map_6);
        Assert.assertTrue((prefix1 + "prop1-osname2-value").equals(properties_6.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-osname2-value").equals(properties_6.get("prop2")));

        //
        // check with os-type1

        Map request_7 = createAdminServiceMap();
        putWorkspaceName(request_7, workspace_name);
        putDataServiceName(request_7, dataservice1_name);
        request_7.put("os-type", "ostype1");
        Map<String, Object> map_7 = getDataService(request_7);
        Map<String, Object> properties_7 = getDataServiceProperties(map_7);
        Assert.assertTrue((prefix1 + "prop1-ostype1-value").equals(properties_7.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-ostype1-value").equals(properties_7.get("prop2")));

        //
        // check with os-type2

        Map request_8 = createAdminServiceMap();
        putWorkspaceName(request_8, workspace_name);
        putDataServiceName(request_8, dataservice1_name);
        request_8.put("os-type", "ostype2");
        Map<String, Object> map_8 = getDataService(request_8);
        Map<String, Object> properties_8 = getDataServiceProperties(map_8);
        Assert.assertTrue((prefix1 + "prop1-ostype2-value").equals(properties_8.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-ostype2-value").equals(properties_8.get("prop2")));

        //
        // check with os-family1

        Map request_9 = createAdminServiceMap();
        putWorkspaceName(request_9, workspace_name);
        putDataServiceName(request_9, dataservice1_name);
        request_9.put("os-family", "osfamily1");
        Map<String, Object> map_9 = getDataService(request_9);
        Map<String, Object> properties_9 = getDataServiceProperties(map_9);
        Assert.assertTrue((prefix1 + "prop1-osfamily1-value").equals(properties_9.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-osfamily1-value").equals(properties_9.get("prop2")));

        //
        // check with os-family2

        Map request_10 = createAdminServiceMap();
        putWorkspaceName(request_10, workspace_name);
        putDataServiceName(request_10, dataservice1_name);
        request_10.put("os-family", "osfamily2");
        Map<String, Object> map_10 = getDataService(request_10);
        Map<String, Object> properties_10 = getDataServiceProperties(map_10);
        Assert.assertTrue((prefix1 + "prop1-osfamily2-value").equals(properties_10.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-osfamily2-value").equals(properties_10.get("prop2")));

        //
        // check with fulfilled node and fulfilled os criteria with node3 but it
        // should return default value since it is not found in the property
        // list

        Map request_11 = createAdminServiceMap();
        putWorkspaceName(request_11, workspace_name);
        putDataServiceName(request_11, dataservice1_name);
        request_11.put("node", "node3");
        request_11.put("os-name", "osname3");
        request_11.put("os-type", "ostype3");
        request_11.put("os-family", "osfamily3");

        Map<String, Object> map_11 = getDataService(request_11);
        Map<String, Object> properties_11 = getDataServiceProperties(map_11);
        Assert.assertTrue((prefix1 + "prop1-default-value").equals(properties_11.get("prop1")));
        Assert.assertTrue((prefix1 + "prop2-default-value").equals(properties_11.get("prop2")));

        //
        // delete the novalue dataservice from the root

        Map request_12 = createServiceMap(true);
        putDataServiceName(request_12, dataservice1_name);
        removeDataService(request_12, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    // create a dataservice name
    private void putDataServiceName(Map map, final String dataservice_name) {

        // Used for creation, lookup and removal alike; together with "workspace-name" it forms the
        // full name the mirror uses.
        map.put("dataservice-name", dataservice_name);
    }

    // session state,List, the key is always named "dataservice-attributes"

    private void putDataServiceAttributes(Map map, final Map attributes) {

        map.put("dataservice-attributes", attributes);
    }

    // put session state every key/value pair
    private void putDataServiceAttribute(Map map, final String key, final String value) {

        // Writes into whichever map is passed; callers pass the attributes map, so these pairs
        // never land at the top level of the request.
        map.put(key, value);
    }

    // nodevalue,the key is always named "dataservice-properties"
    private void putDataServiceProperties(Map map, final Map dataservice_properties) {

        map.put("dataservice-properties", dataservice_properties);
    }

    // put nodevalue with key/value pair. Note the pair is a map. the
    // key is attribute name, the value valuecriteria
    private void putDataServiceProperty(Map map, final String property_name, final Map property) {

        // The criteria map is stored by reference, so entries added to it later still reach the
        // request.
        map.put(property_name, property);
    }

    private void putDataServicePropertyProtection(Map map, final boolean protect) {

        map.put("proected", protect);

    }

    // default node value
    private void putDataServicePropertyDefaultValue(Map map, final Object property_default_value) {
        // Delegates with protect false, so the wrapped value carries "encrypted" false.
        putDataServicePropertyDefaultValue(map, property_default_value, false);
    }

    // default node value
    private void putDataServicePropertyDefaultValue(Map map, final Object property_default_value, final boolean protect) {

        // The default lives under the fixed key "default-value" inside the property's criteria
        // map, wrapped like every other value.
        putDataServicePropertyValue(map, "default-value", property_default_value, protect);

    }

    // specify node node value
    private void putDataServicePropertyNodeValue(Map map, final String node_name, final Object property_value) {
        // Unprotected form; values written through it carry "encrypted" false.
        putDataServicePropertyNodeValue(map, node_name, property_value, false);
    }

    // specify node node value
    private void putDataServicePropertyNodeValue(Map map, final String node_name, final Object property_value,
            final boolean protect) {

        // The "node-values" map is created on first use and reused afterwards, so several nodes
        // collect in one map; a second call for the same node replaces that node's entry.
        Map node_values = (Map) map.get("node-values");
        if (node_values == null) {
            node_values = new TreeMap<String, Object>();
            map.put("node-values", node_values);
        }

        putDataServicePropertyValue(node_values, node_name, property_value, protect);
    }

    // specify os-name node value
    private void putDataServicePropertyOsNameValue(Map map, final String property_name, final Object property_value) {
        // Unprotected form of the OS-name helper below.
        putDataServicePropertyOsNameValue(map, property_name, property_value, false);
    }

    // specify os-name node value
    private void putDataServicePropertyOsNameValue(Map map, final String property_name, final Object property_value,
            final boolean protect) {

        // Same lazy pattern under "os-name-values"; the second parameter holds the OS name that
        // callers pass, such as "osname1".
        Map os_name_values = (Map) map.get("os-name-values");
        if (os_name_values == null) {
            os_name_values = new TreeMap<String, Object>();
            map.put("os-name-values", os_name_values);
        }

        putDataServicePropertyValue(os_name_values, property_name, property_value, protect);
    }

    // specify os family value
    private void putDataServicePropertyOsFamilyValue(Map map, final String property_name, final Object property_value) {
        // Unprotected form of the OS-family helper below.
        putDataServicePropertyOsFamilyValue(map, property_name, property_value, false);
    }

    // specify os family value
    private void putDataServicePropertyOsFamilyValue(Map map, final String property_name, final Object property_value,
            final boolean protect) {

        // Same lazy pattern under "os-family-values", keyed by the OS family that callers pass,
        // such as "osfamily1".
        Map os_family_values = (Map) map.get("os-family-values");
        if (os_family_values == null) {
            os_family_values = new TreeMap<String, Object>();
            map.put("os-family-values", os_family_values);
        }

        putDataServicePropertyValue(os_family_values, property_name, property_value, protect);
    }

    // specify os type node value
    private void putDataServicePropertyOsTypeValue(Map map, final String property_name, final Object property_value) {
        // Unprotected form of the OS-type helper below.
        putDataServicePropertyOsTypeValue(map, property_name, property_value, false);
    }

    // specify os type node value
    private void putDataServicePropertyOsTypeValue(Map map, final String property_name, final Object property_value,
            final boolean protect) {

        // Same lazy pattern under "os-type-values", keyed by the OS type that callers pass, such
        // as "ostype1".
        Map os_type_values = (Map) map.get("os-type-values");
        if (os_type_values == null) {
            os_type_values = new TreeMap<String, Object>();
            map.put("os-type-values", os_type_values);
        }

        putDataServicePropertyValue(os_type_values, property_name, property_value, protect);
    }

    private Map<String, Object> getDataServiceProperties(Map<String, Object> properties) {

        // Reads the properties out of a getDataService response; in the tests they come back as
        // plain values keyed by property name, not as the criteria maps that were sent.
        return (Map<String, Object>) properties.get("dataservice-properties");
    }

    private void putDataServicePropertyValue(Map map, final String key, final Object value, final boolean protect) {

        // Every value is wrapped as {"encrypted": protect, "value": value}; a default of "x" with
        // protect false becomes {"encrypted": false, "value": "x"} under "default-value".
        Map value_protect = new TreeMap();
        value_protect.put("encrypted", protect);
        value_protect.put("value", value);

        map.put(key, value_protect);

    }

    //
    // API testing for applications
    // -------------------------------------------------------------
    //


    @Test
    public void test_applications_01() {

        // Creates three applications in each of two workspaces, reusing the same three names, and
        // expects all six adds to succeed, so names need only be unique within a workspace.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;

        String workspace_name[] = new String[2];
        workspace_name[0] = TestUtils.getMethodName() + "_workspace_1";
        workspace_name[1] = TestUtils.getMethodName() + "_workspace_2";

        String application_name[] = new String[3];
        application_name[0] = TestUtils.getMethodName() + "_application_1";
        application_name[1] = TestUtils.getMethodName() + "_application_2";
        application_name[2] = TestUtils.getMethodName() + "_application_3";

        //
        // Create some applications
        Map request_1 = createServiceMap(true);
        // The workspace is not created first; when the response reports "workspace-added",
        // addApplication records it in s_workspaces, keeping that mirror in line for the
        // removeWorkspace calls at the end.
        putWorkspaceName(request_1, workspace_name[0]);
        putApplicationName(request_1, application_name[0]);
        putApplicationType(request_1);
        addApplication(request_1, true);

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name[0]);
        putApplicationName(request_2, application_name[1]);
        putApplicationType(request_2);
        addApplication(request_2, true);

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name[0]);
        putApplicationName(request_3, application_name[2]);
        putApplicationType(request_3);
        addApplication(request_3, true);

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name[1]);
        putApplicationName(request_4, application_name[0]);
        putApplicationType(request_4);
        addApplication(request_4, true);

        Map request_5 = createServiceMap(true);
        putWorkspaceName(request_5, workspace_name[1]);
        putApplicationName(request_5, application_name[1]);
        putApplicationType(request_5);
        addApplication(request_5, true);

        Map request_6 = createServiceMap(true);
        putWorkspaceName(request_6, workspace_name[1]);
        putApplicationName(request_6, application_name[2]);
        putApplicationType(request_6);
        addApplication(request_6, true);

        //
        // Delete the applications
        Map request_7 = createServiceMap(true);
        // Removal uses the same workspace and name pair, matching the "workspace.application"
        // mirror key.
        putWorkspaceName(request_7, workspace_name[0]);
        putApplicationName(request_7, application_name[0]);
        removeApplication(request_7, true);

        Map request_8 = createServiceMap(true);
        putWorkspaceName(request_8, workspace_name[0]);
        putApplicationName(request_8, application_name[1]);
        removeApplication(request_8, true);

        Map request_9 = createServiceMap(true);
        putWorkspaceName(request_9, workspace_name[0]);
        putApplicationName(request_9, application_name[2]);
        removeApplication(request_9, true);

        Map request_10 = createServiceMap(true);
        putWorkspaceName(request_10, workspace_name[1]);
        putApplicationName(request_10, application_name[0]);
        removeApplication(request_10, true);

        Map request_11 = createServiceMap(true);
        putWorkspaceName(request_11, workspace_name[1]);
        putApplicationName(request_11, application_name[1]);
        removeApplication(request_11, true);

        Map request_12 = createServiceMap(true);
        putWorkspaceName(request_12, workspace_name[1]);
        putApplicationName(request_12, application_name[2]);
        removeApplication(request_12, true);

        //
        // Delete the workspaces
        Map request_13 = createServiceMap(true);
        // The workspaces are removed only after all their applications; test_workspaces_10 expects
        // removing a workspace that still holds one to fail.
        putWorkspaceName(request_13, workspace_name[0]);
        removeWorkspace(request_13, true);

        Map request_14 = createServiceMap(true);
        putWorkspaceName(request_14, workspace_name[1]);
        removeWorkspace(request_14, true);
    }

    //
    // API testing for applications
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_02() {

        // Expects an application name ending in "-invalid-1" to be rejected, then expects the
        // workspace removal to succeed whether or not the failed add created it.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "-invalid-1";

        //
        // Adding an application with this name is expected to fail

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        addApplication(request_1, false);

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        removeWorkspace(request_2, true);

    }

    //
    // API testing for applications
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_03() {

        // A second add of the same workspace and application must fail, leaving one mirror entry
        // that the later removal deletes.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;
        Object[] managers = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        //
        // Create an application and attempt to add it again
        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        addApplication(request_1, true);

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        putApplicationType(request_2);
        addApplication(request_2, false);

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        putApplicationName(request_3, application_name);
        removeApplication(request_3, true);

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        removeWorkspace(request_4, true);
    }

    //
    // API testing for applications
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_04() {

        // Shows that an application can be removed and then created again under the same name in
        // the same workspace.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;
        Object[] managers = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        //
        // Create an application and delete it
        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        addApplication(request_1, true);

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        removeApplication(request_2, true);

        //
        // Create it again and delete it again
        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        putApplicationName(request_3, application_name);
        putApplicationType(request_3);
        addApplication(request_3, true);

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        putApplicationName(request_4, application_name);
        removeApplication(request_4, true);

        Map request_5 = createServiceMap(true);
        putWorkspaceName(request_5, workspace_name);
        removeWorkspace(request_5, true);
    }
    //
    // API testing for applications
    // -------------------------------------------------------------
    //

    @Test
    public void test_workspaces_10() {

        // A workspace that still contains an application cannot be removed; after the application
        // is removed, the workspace removal is expected to succeed.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        //
        // Create an application, then try to delete its workspace (which
        // should fail), then delete the application and finally the workspace

        Object[] managers = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        addApplication(request_1, true);

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        removeWorkspace(request_2, false);

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        putApplicationName(request_3, application_name);
        removeApplication(request_3, true);

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        removeWorkspace(request_4, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_05() {

        // Checks "workspace-must-exist": with "true" the add fails while the workspace is missing
        // and succeeds once it exists; with "false" the add succeeds for a missing workspace.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name[] = new String[2];
        workspace_name[0] = TestUtils.getMethodName() + "_workspace_1";
        workspace_name[1] = TestUtils.getMethodName() + "_workspace_2";

        String application_name = TestUtils.getMethodName() + "_application_1";

        // ================================================================
        //

        //
        // Create an application with workspace must exist
        // and it does not

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name[0]);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        putWorkspaceMustExist(request_1, true);
        // Expected failure, so the application mirror is not changed; a "workspace-added" report
        // would still be recorded, because addApplication checks it before the status.
        addApplication(request_1, false);

        // ================================================================
        //

        //
        // Create a workspace

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name[0]);
        addWorkspace(request_2, true);

        //
        // Create an application with workspace must exist
        // and it does

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name[0]);
        putApplicationName(request_3, application_name);
        putApplicationType(request_3);
        putWorkspaceMustExist(request_3, true);
        addApplication(request_3, true);

        //
        // Delete the application
        // It should succeed

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name[0]);
        putApplicationName(request_4, application_name);
        removeApplication(request_4, true);

        //
        // Delete the workspace
        // It should succeed

        Map request_5 = createServiceMap(true);
        putWorkspaceName(request_5, workspace_name[0]);
        removeWorkspace(request_5, true);

        // ================================================================
        //

        //
        // Create an application with workspace must exist set to false
        // and it does not exist

        Map request_6 = createServiceMap(true);
        putWorkspaceName(request_6, workspace_name[1]);
        putApplicationName(request_6, application_name);
        putApplicationType(request_6);
        putWorkspaceMustExist(request_6, false);
        addApplication(request_6, true);

        //
        // Delete the application
        // It should succeed

        Map request_7 = createServiceMap(true);
        putWorkspaceName(request_7, workspace_name[1]);
        putApplicationName(request_7, application_name);
        removeApplication(request_7, true);

        //
        // Delete the workspace
        // It should not fail

        Map request_8 = createServiceMap(true);
        putWorkspaceName(request_8, workspace_name[1]);
        removeWorkspace(request_8, true);

    }

    //
    // API testing for applications
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_06() {

        // Controller affinity by name without a strength: the add succeeds even for a node that
        // does not exist, and the application info must show a weak positive affinity.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        String controller_name = "node_that_does_not_exist";

        //
        // Create an application with an affinity to a non-existent controller
        // by name

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        // Only "controller-name" is set; no "controller-affinity-strength" or
        // "controller-must-exist" key is sent.
        putControllerName(request_1, controller_name);
        addApplication(request_1, true);

        // createServiceMap() without a session returns an empty map, so the only expectation is
        // the affinity-list entry that addControllerAffinity appends.
        Map expected = createServiceMap();
        addControllerAffinity(expected, controller_name, WEAK, true);
        verifyApplicationInfo(workspace_name, application_name, expected);

        //
        // Delete the application

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        removeApplication(request_2, true);

        //
        // Delete the workspace

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        removeWorkspace(request_3, true);

    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_07() {

        // Explicit weak strength to a missing controller; it is expected to be stored as weak and
        // positive, the same as when no strength is given.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        String controller_name = "node_that_does_not_exist";

        //
        // Create an application with a weak affinity to a non-existent controller
        // by name

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        putControllerName(request_1, controller_name);
        putControllerWeakAffinity(request_1);
        addApplication(request_1, true);

        Map expected = createServiceMap();
        addControllerAffinity(expected, controller_name, WEAK, true);
        verifyApplicationInfo(workspace_name, application_name, expected);

        //
        // Delete the application

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        removeApplication(request_2, true);

        //
        // Delete the workspace

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        removeWorkspace(request_3, true);

    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_08() {

        // Explicit strong strength to a missing controller is accepted at add time and reported as
        // strong; test_applications_15 shows that starting such an application fails.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        String controller_name = "node_that_does_not_exist";

        //
        // Create an application with a strong affinity to a non-existent controller
        // by name

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        putControllerName(request_1, controller_name);
        putControllerStrongAffinity(request_1);
        addApplication(request_1, true);

        Map expected = createServiceMap();
        addControllerAffinity(expected, controller_name, STRONG, true);
        verifyApplicationInfo(workspace_name, application_name, expected);

        //
        // Delete the application

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        removeApplication(request_2, true);

        //
        // Delete the workspace

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        removeWorkspace(request_3, true);

    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_09() {

        // Four "controller-must-exist" cases: "true" with a missing node fails; "true" with node 4
        // gives strong; "true" with weak requested still gives strong; "false" with a missing node
        // gives weak.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name[] = new String[3];
        application_name[0] = TestUtils.getMethodName() + "_application_1";
        application_name[1] = TestUtils.getMethodName() + "_application_2";
        application_name[2] = TestUtils.getMethodName() + "_application_3";

        String controller_name[] = new String[2];
        controller_name[0] = "node_that_does_not_exist";
        controller_name[1] = s_node4.getNodeName();

        //
        // Create an application with a affinity to a nonexistent controller
        // by name that must exist

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name[0]);
        putApplicationType(request_1);
        putControllerName(request_1, controller_name[0]);
        putControllerMustExist(request_1, true);
        // The expected failure leaves application_name[0] unused, so the next request can add it
        // under the same name.
        addApplication(request_1, false);

        //
        // Change the application so that it has a strong affinity
        // to an existing controller

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name[0]);
        putApplicationType(request_2);
        putControllerName(request_2, controller_name[1]);
        putControllerMustExist(request_2, true);
        // No strength is given, yet with must-exist the expected strength is strong, unlike the
        // weak result seen without the flag.
        addApplication(request_2, true);

        Map expected_1 = createServiceMap();
        addControllerAffinity(expected_1, controller_name[1], STRONG, true);
        verifyApplicationInfo(workspace_name, application_name[0], expected_1);

        //
        // Create an application with a strong affinity to an existing controller
        // but turn the affinity from strong to weak

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        putApplicationName(request_3, application_name[1]);
        putApplicationType(request_3);
        putControllerName(request_3, controller_name[1]);
        putControllerMustExist(request_3, true);
        // Weak is requested here, but the test expects the info to report strong, as with the
        // previous application.
        putControllerWeakAffinity(request_3);
        addApplication(request_3, true);

        Map expected_2 = createServiceMap();
        addControllerAffinity(expected_2, controller_name[1], STRONG, true);
        verifyApplicationInfo(workspace_name, application_name[1], expected_2);

        //
        // Create an application with a affinity to a nonexistent controller
        // by name that must NOT exist

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        putApplicationName(request_4, application_name[2]);
        putApplicationType(request_4);
        putControllerName(request_4, controller_name[0]);
        // "false" behaves like leaving the key out: the add succeeds and the affinity is reported
        // as weak.
        putControllerMustExist(request_4, false);
        addApplication(request_4, true);

        Map expected_3 = createServiceMap();
        addControllerAffinity(expected_3, controller_name[0], WEAK, true);
        verifyApplicationInfo(workspace_name, application_name[2], expected_3);

        //
        // Delete the applications

        Map request_5 = createServiceMap(true);
        putWorkspaceName(request_5, workspace_name);
        putApplicationName(request_5, application_name[0]);
        removeApplication(request_5, true);

        Map request_6 = createServiceMap(true);
        putWorkspaceName(request_6, workspace_name);
        putApplicationName(request_6, application_name[1]);
        removeApplication(request_6, true);

        Map request_7 = createServiceMap(true);
        putWorkspaceName(request_7, workspace_name);
        putApplicationName(request_7, application_name[2]);
        removeApplication(request_7, true);

        //
        // Delete the workspace

        Map request_8 = createServiceMap(true);
        putWorkspaceName(request_8, workspace_name);
        removeWorkspace(request_8, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_10() {

        // Start and stop cycle: each request goes through node 2, then node 1's waitForApplication
        // blocks until the application reaches the requested state or the wait times out.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        //
        // Create an application

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        addApplication(request_1, true);

        //
        // start the application

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        startApplication(request_2, true);
        // startApplication checks only the RPC status; this wait is what confirms the application
        // actually reached "started".
        waitForApplicationStarted(workspace_name, application_name);

        //
        // stop the application

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        putApplicationName(request_3, application_name);
        stopApplication(request_3, true);
        // The application must be "stopped" before removal, since test_applications_13 expects
        // removing a running application to fail.
        waitForApplicationStopped(workspace_name, application_name);

        //
        // Delete the application

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        putApplicationName(request_4, application_name);
        removeApplication(request_4, true);

        //
        // Delete the workspace

        Map request_5 = createServiceMap(true);
        putWorkspaceName(request_5, workspace_name);
        removeWorkspace(request_5, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_11() {

        // A start request for an application that is already running must fail; the application is
        // then stopped normally.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        //
        // Create an application

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        addApplication(request_1, true);

        //
        // start the application

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        startApplication(request_2, true);
        waitForApplicationStarted(workspace_name, application_name);

        //
        // try to start the application again, it should fail

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        putApplicationName(request_3, application_name);
        startApplication(request_3, false);

        //
        // stop the application

        Map request_3a = createServiceMap(true);
        putWorkspaceName(request_3a, workspace_name);
        putApplicationName(request_3a, application_name);
        stopApplication(request_3a, true);
        waitForApplicationStopped(workspace_name, application_name);

        //
        // Delete the application

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        putApplicationName(request_4, application_name);
        removeApplication(request_4, true);

        //
        // Delete the workspace

        Map request_5 = createServiceMap(true);
        putWorkspaceName(request_5, workspace_name);
        removeWorkspace(request_5, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_12() {

        // A stop request for an application that is already stopped must fail.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        //
        // Create an application

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        addApplication(request_1, true);

        //
        // start the application

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        startApplication(request_2, true);
        waitForApplicationStarted(workspace_name, application_name);

        //
        // stop the application

        Map request_2a = createServiceMap(true);
        putWorkspaceName(request_2a, workspace_name);
        putApplicationName(request_2a, application_name);
        stopApplication(request_2a, true);
        waitForApplicationStopped(workspace_name, application_name);

        //
        // try to stop the application again, it should fail

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        putApplicationName(request_3, application_name);
        stopApplication(request_3, false);

        //
        // Delete the application

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        putApplicationName(request_4, application_name);
        removeApplication(request_4, true);

        //
        // Delete the workspace

        Map request_5 = createServiceMap(true);
        putWorkspaceName(request_5, workspace_name);
        removeWorkspace(request_5, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_13() {

        // Removing a running application must fail; the application is stopped before the cleanup
        // removal.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        //
        // Create an application

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        addApplication(request_1, true);

        //
        // start the application

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        startApplication(request_2, true);
        waitForApplicationStarted(workspace_name, application_name);

        //
        // try to remove the running application, it should fail

        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        removeApplication(request_2, false);

        //
        // stop the application

        Map request_2a = createServiceMap(true);
        putWorkspaceName(request_2a, workspace_name);
        putApplicationName(request_2a, application_name);
        stopApplication(request_2a, true);
        waitForApplicationStopped(workspace_name, application_name);

        //
        // Delete the application

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        putApplicationName(request_4, application_name);
        removeApplication(request_4, true);

        //
        // Delete the workspace

        Map request_5 = createServiceMap(true);
        putWorkspaceName(request_5, workspace_name);
        removeWorkspace(request_5, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_14() {

        // Strong affinity to existing controller node 4 through must-exist, then a full start and
        // stop cycle that is expected to succeed.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        String controller_name = s_node4.getNodeName();

        //
        // Create an application with an affinity to a controller
        // by name

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        putControllerName(request_1, controller_name);
        putControllerMustExist(request_1, true);
        addApplication(request_1, true);

        Map expected = createServiceMap();
        addControllerAffinity(expected, controller_name, STRONG, true);
        verifyApplicationInfo(workspace_name, application_name, expected);

        //
        // start the application

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        startApplication(request_2, true);
        waitForApplicationStarted(workspace_name, application_name);

        //
        // stop the application

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        putApplicationName(request_3, application_name);
        stopApplication(request_3, true);
        waitForApplicationStopped(workspace_name, application_name);

        //
        // Delete the application

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        putApplicationName(request_4, application_name);
        removeApplication(request_4, true);

        //
        // Delete the workspace

        Map request_5 = createServiceMap(true);
        putWorkspaceName(request_5, workspace_name);
        removeWorkspace(request_5, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_15() {

        // Strong affinity to a missing controller: the add succeeds, but the start must fail and
        // the application must then report "stopped".
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        String controller_name = "node_that_does_not_exist";

        //
        // Create an application with an affinity to a non-existent controller
        // by name

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        putControllerName(request_1, controller_name);
        putControllerStrongAffinity(request_1);
        addApplication(request_1, true);

        Map expected = createServiceMap();
        addControllerAffinity(expected, controller_name, STRONG, true);
        verifyApplicationInfo(workspace_name, application_name, expected);

        //
        // Start the application, which we expect to fail

        Map request_1a = createServiceMap(true);
        putWorkspaceName(request_1a, workspace_name);
        putApplicationName(request_1a, application_name);
        startApplication(request_1a, false);
        // Confirms that the failed start left the application stopped, so the cleanup removal can
        // succeed.
        waitForApplicationStopped(workspace_name, application_name);

        //
        // Delete the application

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        removeApplication(request_2, true);

        //
        // Delete the workspace

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        removeWorkspace(request_3, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_16() {

        // A weak affinity to a missing controller does not block start: the start is expected to
        // succeed and reach "started".
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        String controller_name = "node_that_does_not_exist";

        //
        // Create an application with a weak affinity to a non-existent controller
        // by name

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        putControllerName(request_1, controller_name);
        putControllerWeakAffinity(request_1);
        addApplication(request_1, true);

        Map expected = createServiceMap();
        addControllerAffinity(expected, controller_name, WEAK, true);
        verifyApplicationInfo(workspace_name, application_name, expected);

        //
        // start the application

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        startApplication(request_2, true);
        waitForApplicationStarted(workspace_name, application_name);

        //
        // stop the application

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        putApplicationName(request_3, application_name);
        stopApplication(request_3, true);
        waitForApplicationStopped(workspace_name, application_name);

        //
        // Delete the application

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        putApplicationName(request_4, application_name);
        removeApplication(request_4, true);

        //
        // Delete the workspace

        Map request_5 = createServiceMap(true);
        putWorkspaceName(request_5, workspace_name);
        removeWorkspace(request_5, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_applications_17() {

        // After start, resolves six application keys and expects exactly four values back, key1 to
        // key4 mapping to value1 to value4.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;

        String workspace_name = TestUtils.getMethodName() + "_workspace_1";

        String application_name = TestUtils.getMethodName() + "_application_1";

        //
        // Create an application

        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        putApplicationType(request_1);
        addApplication(request_1, true);

        //
        // start the application

        Map request_2 = createServiceMap(true);
        putWorkspaceName(request_2, workspace_name);
        putApplicationName(request_2, application_name);
        startApplication(request_2, true);
        waitForApplicationStarted(workspace_name, application_name);

        //
        // resolve keys

        List keys = new LinkedList();
        keys.add("key1");
        keys.add("key2");
        keys.add("key3");
        keys.add("key4");
        // These two names have no expected value; because verifyApplicationKeys requires the
        // result size to equal the four expected entries, they must be absent from the result.
        keys.add("not-there-1");
        keys.add("not-there-2");

        Map values = new TreeMap();
        values.put("key1", "value1");
        values.put("key2", "value2");
        values.put("key3", "value3");
        values.put("key4", "value4");

        verifyApplicationKeys(workspace_name, application_name, keys, values);

        //
        // stop the application

        Map request_3 = createServiceMap(true);
        putWorkspaceName(request_3, workspace_name);
        putApplicationName(request_3, application_name);
        stopApplication(request_3, true);
        waitForApplicationStopped(workspace_name, application_name);

        //
        // Delete the application

        Map request_4 = createServiceMap(true);
        putWorkspaceName(request_4, workspace_name);
        putApplicationName(request_4, application_name);
        removeApplication(request_4, true);

        //
        // Delete the workspace

        Map request_5 = createServiceMap(true);
        putWorkspaceName(request_5, workspace_name);
        removeWorkspace(request_5, true);
    }

    //
    //
    // -------------------------------------------------------------
    //

    @Test
    public void test_service_local_node() {

        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;
        String rpc_failure = null;
        Object rpc_faiulure_code = null;

        //
        // Call a service connected to node 1
        Map request_1 = createServiceMap(true);
        // The echo method of the test service is expected to send every argument back as a
        // top-level field of the service result.
        request_1.put("service-type", TEST_SERVICE_NAME);
        request_1.put("service-method", "echo");
        request_1.put("service-args", getMethodArgs());
        // Uses the cluster service's executeService rather than an RpcMethod; the request names
        // the service type, the method and the argument map.
        response = s_node1.getServices().getClusterService().executeService(request_1);

        Assert.assertNotNull("return map is null", response);
        // On failure the failure code and message are printed first, then the assertion below
        // fails the test.
        if (!((String) response.get("rpc-status")).equals("success")) {
            rpc_faiulure_code = response.get("rpc-failure-code");
            rpc_failure = (String) response.get("rpc-failure");
            System.err.println("Failed to execute service: " + rpc_faiulure_code.toString() + " : " + rpc_failure);
        }
        Assert.assertEquals("success", response.get("rpc-status"));
        // From here on, response refers to the service result, not the outer map with
        // "rpc-status".
        response = (Map) response.get("service-result");

        Assert.assertEquals("Foo", response.get("stringValue"));
        Assert.assertNotNull("intValue is null", response.get("intValue"));
        // 777 was put as an autoboxed Integer, so the echoed value must equal
        // Integer.valueOf(777), not a Long or a String.
        Assert.assertEquals(Integer.valueOf(777), response.get("intValue"));
        Assert.assertEquals("booleanValue not true", Boolean.TRUE, response.get("booleanValue"));

        Assert.assertNotNull(response.get("listValue"));
        // The service runs in this JVM, so the list comes back as the List that was sent (over
        // XML-RPC it is an Object[]). Comparing size plus containsAll ignores element order.
        final List<Object> verify_list = (List<Object>) response.get("listValue");
        final List<String> method_list_args = getListArg();

        Assert.assertEquals("list contains wrong number of values", method_list_args.size(), verify_list.size());
        Assert.assertTrue("list does not contain proper values", verify_list.containsAll(method_list_args));

        final Map map_rpc_value = (Map) response.get("mapValue");
        Assert.assertNotNull("mapValue is null", map_rpc_value);
        final Map map_method_args = getMapArg();
        // A size check plus two field checks; getMapArg has two entries, "stringValue" "map1" and
        // "intValue" 33.
        Assert.assertEquals("map has incorerct number of values", map_method_args.size(), map_rpc_value.size());
        Assert.assertEquals("stringValue in map incorrect", map_method_args.get("stringValue"), map_rpc_value.get("stringValue"));
        Assert.assertEquals("intValue in map incorrect", map_method_args.get("intValue"), map_rpc_value.get("intValue"));

        final Map map_rpc_nested = (Map) response.get("nestedMap");
        // A fresh getMethodArgs call supplies the expected values, since the request's argument
        // map is not kept in a variable.
        final Map nested_map_method_args = (Map) getMethodArgs().get("nestedMap");

        Assert.assertNotNull("nestedMap is null", map_rpc_nested);
        Assert.assertEquals("nestedMap has incorerct number of values", nested_map_method_args.size(), map_rpc_nested.size());

        // The nested level holds one entry, "submap", built by getMapArg, so the same two fields
        // are checked one level down.
        final Map submap_rpc = (Map) map_rpc_nested.get("submap");
        final Map submap_method_args = (Map) nested_map_method_args.get("submap");

        Assert.assertNotNull("submap is null", submap_rpc);
        Assert.assertEquals("submap has incorerct number of values", submap_method_args.size(), submap_rpc.size());
        Assert.assertEquals("stringValue in submap incorrect", submap_method_args.get("stringValue"), submap_rpc.get("stringValue"));
        Assert.assertEquals("intValue in submap incorrect", submap_method_args.get("intValue"), submap_rpc.get("intValue"));

    }

    @Test
    public void test_services_remote_node() {

        // Same echo check as the local test, but sent through node 2, which setup asserted is not
        // a service provider.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;
        String rpc_failure = null;
        Object rpc_faiulure_code = null;

        //
        // Call a service connected to node 2
        Map request_1 = createServiceMap(true);
        request_1.put("service-type", TEST_SERVICE_NAME);
        request_1.put("service-method", "echo");
        request_1.put("service-args", getMethodArgs());
        response = s_node2.getServices().getClusterService().executeService(request_1);

        Assert.assertNotNull("return map is null", response);
        rpc_status = (String) response.get("rpc-status");
        if (!rpc_status.equals("success")) {
            rpc_faiulure_code = response.get("rpc-failure-code");
            rpc_failure = (String) response.get("rpc-failure");
            System.err.println("Failed to execute service: " + rpc_faiulure_code.toString() + " : " + rpc_failure);
        }
        Assert.assertEquals("success", rpc_status);
        response = (Map) response.get("service-result");

        Assert.assertEquals("Foo", response.get("stringValue"));
        Assert.assertNotNull("intValue is null", response.get("intValue"));
        Assert.assertEquals(Integer.valueOf(777), response.get("intValue"));
        Assert.assertEquals("booleanValue not true", Boolean.TRUE, response.get("booleanValue"));

        Assert.assertNotNull(response.get("listValue"));
        // Through node 2 the list must arrive as an Object[]; Arrays.asList wraps it so the same
        // size and containsAll checks apply.
        final Object[] array_rpc_values = (Object[]) response.get("listValue");
        final List<Object> verify_list = Arrays.asList(array_rpc_values);
        final List<String> method_list_args = getListArg();

        Assert.assertEquals("list contains wrong number of values", method_list_args.size(), verify_list.size());
        Assert.assertTrue("list does not contain proper values", verify_list.containsAll(method_list_args));

        final Map map_rpc_value = (Map) response.get("mapValue");
        Assert.assertNotNull("mapValue is null", map_rpc_value);
        final Map map_method_args = getMapArg();
        Assert.assertEquals("map has incorerct number of values", map_method_args.size(), map_rpc_value.size());
        Assert.assertEquals("stringValue in map incorrect", map_method_args.get("stringValue"), map_rpc_value.get("stringValue"));
        Assert.assertEquals("intValue in map incorrect", map_method_args.get("intValue"), map_rpc_value.get("intValue"));

        final Map map_rpc_nested = (Map) response.get("nestedMap");
        final Map nested_map_method_args = (Map) getMethodArgs().get("nestedMap");

        Assert.assertNotNull("nestedMap is null", map_rpc_nested);
        Assert.assertEquals("nestedMap has incorerct number of values", nested_map_method_args.size(), map_rpc_nested.size());

        final Map submap_rpc = (Map) map_rpc_nested.get("submap");
        final Map submap_method_args = (Map) nested_map_method_args.get("submap");

        Assert.assertNotNull("submap is null", submap_rpc);
        Assert.assertEquals("submap has incorerct number of values", submap_method_args.size(), submap_rpc.size());
        Assert.assertEquals("stringValue in submap incorrect", submap_method_args.get("stringValue"), submap_rpc.get("stringValue"));
        Assert.assertEquals("intValue in submap incorrect", submap_method_args.get("intValue"), submap_rpc.get("intValue"));

    }

    @Test
    public void test_service_init_props() {

        // Calls the test service's getInitProps method on node 1 and checks two of the properties
        // in its result.
        System.out.println("running " + TestUtils.getMethodName());

        Map response = null;
        String rpc_status = null;
        String rpc_failure = null;
        Object rpc_faiulure_code = null;

        //
        // Use the test service to read back the properties it was
        // initialized with

        // Call a test service on manager node 1
        Map request_1 = createServiceMap(true);
        request_1.put("service-type", TEST_SERVICE_NAME);
        request_1.put("service-method", "getInitProps");
        request_1.put("service-args", getMethodArgs());
        response = s_node1.getServices().getClusterService().executeService(request_1);

        Assert.assertNotNull("return map is null", response);
        rpc_status = (String) response.get("rpc-status");
        if (!rpc_status.equals("success")) {
            rpc_faiulure_code = response.get("rpc-failure-code");
            rpc_failure = (String) response.get("rpc-failure");
            System.err.println("Failed to execute service: " + rpc_faiulure_code.toString() + " : " + rpc_failure);
        }
        Assert.assertEquals("success", rpc_status);
        // The echo arguments are sent again here; only "test-prop1" and "testprop" in the result
        // are checked.
        response = (Map) response.get("service-result");

        Assert.assertEquals("test-value1", response.get("test-prop1"));

        // Compared with this JVM's "testprop" system property; if it is unset both sides are null
        // and assertEquals passes.
        Assert.assertEquals(System.getProperty("testprop"), response.get("testprop"));

    }

    //
    // Support functions
    // ----------------------------------------------------------------------
    //

    private Map<String, Object> getMethodArgs() {

        // Builds a new six-entry argument map on each call (string, int, boolean, list, map and a
        // map nested one level), so one copy can be sent and another used for expected values.
        Map<String, Object> map_args_1 = new HashMap<String, Object>(7);

        map_args_1.put("stringValue", "Foo");
        map_args_1.put("intValue", 777);
        map_args_1.put("booleanValue", true);

        List<String> list_args_1 = getListArg();
        map_args_1.put("listValue", list_args_1);

        Map<String, Object> map_value_map_1 = getMapArg();
        map_args_1.put("mapValue", map_value_map_1);

        HashMap<String, Object> level1 = new HashMap<String, Object>();
        level1.put("submap", getMapArg());
        map_args_1.put("nestedMap", level1);

        return map_args_1;
    }

    private List<String> getListArg() {

        // Three strings in fixed order; callers compare with size and containsAll, so order is not
        // checked.
        ArrayList<String> list_args_1 = new ArrayList<String>(3);
        list_args_1.add("foo1");
        list_args_1.add("foo2");
        list_args_1.add("foo3");
        return list_args_1;
    }

    private Map<String, Object> getMapArg() {

        // Two entries, "stringValue" "map1" and "intValue" 33, used at the top level as "mapValue"
        // and one level down as "submap".
        HashMap<String, Object> map_value_map_1 = new HashMap<String, Object>();
        map_value_map_1.put("stringValue", "map1");
        map_value_map_1.put("intValue", 33);
        return map_value_map_1;
    }

    // Login helpers; the returned session id can optionally be stored
    // for use by the other requests.
    private static String login(Map<String, Object> map_service_request, boolean save_session, boolean positive_test) {

        // Always logs in through node 1 with ClusterMethod.login.
        String session_id = login(s_node1, map_service_request, positive_test);

        if (save_session) {
            // Stores whatever came back, so a negative login with save_session true would set
            // s_sessionId to null.
            s_sessionId = session_id;
        }

        return session_id;
    }

    private static String login(Node node, Map<String, Object> map_service_request, boolean positive_test) {
        // Uses ClusterMethod.login as the command for the given node.
        return login(node, ClusterMethod.login, map_service_request, positive_test);
    }

    /**
     * Runs the login command on a node and checks the status: a positive test needs "success" and
     * a non-null "session-id", a negative test needs any other status.
     */
    private static String login(Node node, RpcMethod command, Map<String, Object> map_service_request, boolean positive_test) {
        String rpc_status = null;
        String session_id = null;

        Map map_service_response = node.getServices().getRpcService().execute(command, map_service_request);

        Assert.assertNotNull(map_service_response);

        rpc_status = (String) map_service_response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (positive_test) {
            if (!rpc_status.equals("success")) {
                printStatus(map_service_response);
                // Fails the test, with the command in the message.
                Assert.assertNull(command + "() : failed.");
            }
            // Only the positive path reads "session-id", so negative tests always return null.
            session_id = (String) map_service_response.get("session-id");
            Assert.assertNotNull(session_id);
        } else {
            if (rpc_status.equals("success")) {
                printStatus(map_service_response);
                Assert.assertNull("Cluster.login() : negative test failed.");
            }
        }

        return session_id;

    }

    /**
     * When use_stored_session_id is true, the stored ID overwrites any "session-id" in the
     * request, and s_sessionId is set to null after the call, so later createServiceMap(true)
     * requests would carry a null session.
     */
    private void logout(Map<String, Object> map_service_request, boolean use_stored_session_id, boolean positive_test) {

        if (use_stored_session_id) {
            map_service_request.put("session-id", s_sessionId);
        }

        logout(s_node1, map_service_request, positive_test);

        // If we used the stored session id, clear the field
        // to simulate real world usage
        if (use_stored_session_id) {
            s_sessionId = null;
        }
    }

    private void logout(Node node, Map<String, Object> map_service_request, boolean positive_test) {
        logout(node, "Cluster.logout", map_service_request, positive_test);
    }

    /**
     * Executes ClusterMethod.logout on the node and applies the same positive and negative status
     * rules as login.
     */
    private void logout(Node node, String command, Map<String, Object> map_service_request, boolean positive_test) {
        Map map_service_response = null;
        String rpc_status = null;

        map_service_response = node.getServices().getRpcService().execute(ClusterMethod.logout, map_service_request);

        Assert.assertNotNull(map_service_response);

        rpc_status = (String) map_service_response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (positive_test) {
            if (!rpc_status.equals("success")) {
                printStatus(map_service_response);
                Assert.assertNull("Cluster.logout() : failed.");
            }
        } else {
            if (rpc_status.equals("success")) {
                printStatus(map_service_response);
                Assert.assertNull("Cluster.logout() : negative test failed.");
            }
        }
    }

    //
    //
    // -------------------------------------------------------------
    //

    private void verifyWorkspaceList() {

        // Requires node 1's workspace list to have the same size as s_workspaces and to contain
        // every mirrored name; both workspace helpers call it before and after their RPC.
        Map response = null;
        String rpc_status = null;

        Object[] list = null;

        Map request_1 = createServiceMap(true);
        //
        // Get the list of workspaces from the cluster

        response = s_node1.getServices().getRpcService().execute(ClusterMethod.getWorkspaces, request_1);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (rpc_status.equals("success")) {
            list = null;
            list = (Object[]) response.get("workspace-list");
            Assert.assertNotNull(list);

            // The array should be of the same size as the s_workspaces array
            if (list.length != s_workspaces.size()) {
                // Printed only on a size mismatch, so the log shows both lists just before the
                // size assertion below fails.
                for (int ii = 0; ii < list.length; ii++) {
                    System.out.println("verifyWorkspaceList         list[" + ii + "]=[" + list[ii] + "]");
                }

                int index = 0;
                for (String key : s_workspaces.keySet()) {
                    System.out.println("verifyWorkspaceList s_workspaces[" + index + "]=[" + s_workspaces.get(key) + "]");
                    index++;
                }
            }
            Assert.assertEquals(s_workspaces.size(), list.length);

            // The arrays should be the same contents
            final Collection<Object> collection = s_workspaces.values();
            final List<Object> verify_list = new LinkedList<Object>();
            for (int ii = 0; ii < list.length; ii++) {
                verify_list.add(list[ii]);
            }

            // With equal sizes, containsAll passing means the cluster lists the mirrored names, in
            // any order.
            Assert.assertTrue(verify_list.containsAll(collection));

        } else {
            printStatus(response);
            Assert.assertNull("Cluster.getWorkspaces() failed.");
        }
    }

    //
    //
    // -------------------------------------------------------------
    //

    private boolean doesWorkspaceExist(String workspace_name) {

        Map response = null;
        String rpc_status = null;

        Object[] list = null;

        Map request_1 = createServiceMap(true);
        //
        // Get the list of workspaces from the cluster

        response = s_node1.getServices().getRpcService().execute(ClusterMethod.getWorkspaces, request_1);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (rpc_status.equals("success")) {
            list = null;
            list = (Object[]) response.get("workspace-list");
            Assert.assertNotNull(list);

            // Look for the workspace in the returned list
            for (int ii = 0; ii < list.length; ii++) {
                if (workspace_name.equals(list[ii])) {
                    return true;
                }
            }
        } else {
            Assert.assertNull("Cluster.getWorkspaces() failed.");
        }

        return false;
    }

    private void addWorkspace(Map<String, Object> request_workspace, boolean succeed) {

        // Checking first catches a mismatch left by an earlier step before this request runs.
        verifyWorkspaceList();

        String workspace_name = (String) request_workspace.get("workspace-name");
        Map response = null;
        String rpc_status = null;

        // The change goes through node 2 while verifyWorkspaceList reads through node 1, so the
        // change must be visible from another node.
        response = s_node2.getServices().getRpcService().execute(ClusterMethod.addWorkspace, request_workspace);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (succeed) {
            if (rpc_status.equals("success")) {
                // If the create worked, add the workspace
                s_workspaces.put(workspace_name, workspace_name);
                verifyWorkspaceList();
            } else {
                printStatus(response);
                verifyWorkspaceList();
                Assert.assertNull("Cluster.addWorkspace() failed.");
            }
        } else {
            if (rpc_status.equals("success")) {
                // On an unexpected success the mirror is updated first, so it still matches the
                // cluster for the tests that follow this failure.
                s_workspaces.put(workspace_name, workspace_name);
                verifyWorkspaceList();
                Assert.assertNull("Cluster.addWorkspace() should have failed.");
            } else {
                // Expected failure: nothing changes, and the list must still match.
                verifyWorkspaceList();
            }
        }
    }

    //
    //
    // -------------------------------------------------------------
    //

    private void removeWorkspace(Map<String, Object> request_workspace, boolean succeed) {

        verifyWorkspaceList();

        String workspace_name = (String) request_workspace.get("workspace-name");
        Map response = null;
        String rpc_status = null;

        // Sent through node 2 and checked through node 1, as in addWorkspace.
        response = s_node2.getServices().getRpcService().execute(ClusterMethod.removeWorkspace, request_workspace);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (succeed) {
            if (rpc_status.equals("success")) {
                // If the remove worked, remove the workspace
                s_workspaces.remove(workspace_name);
                verifyWorkspaceList();
            } else {
                printStatus(response);
                verifyWorkspaceList();
                Assert.assertNull("Cluster.removeWorkspace() failed.");
            }
        } else {
            if (rpc_status.equals("success")) {
                // On an unexpected success the entry is dropped from the mirror before failing,
                // keeping mirror and cluster in step.
                s_workspaces.remove(workspace_name);
                verifyWorkspaceList();
                Assert.assertNull("Cluster.removeWorkspace() should have failed.");
            } else {
                verifyWorkspaceList();
            }
        }
    }

    /*
     * Checks that the locally tracked dataservice names and the names reported
     * by the cluster contain each other.
     */
    private void verifyDataServiceList() {

        // Lists every dataservice through node 1 with an unfiltered request; the two containsAll
        // checks below require both collections to hold the same names, in any order.
        List<Map<String, Object>> dataservices_info = getDataServices(createServiceMap(true));

        Collection<Object> local_dataservices_collection = s_dataservices.values();

        List<Object> cluster_dataservices_list = new LinkedList<Object>();

        for (int ii = 0; ii < dataservices_info.size(); ii++) {

            Map dataservice_info = (Map) dataservices_info.get(ii);

            // same naming as in addDataService(Map)

            String workspace_name = (String) dataservice_info.get("workspace-name");
            String dataservice_name = (String) dataservice_info.get("dataservice-name");
            // Builds the full name like the add and remove helpers: "workspace.name" when the
            // entry has a workspace, else the bare name, for example "ws.ds" or "ds".
            String fullDataServiceName = dataservice_name;
            if (workspace_name != null) {
                fullDataServiceName = workspace_name + "." + dataservice_name;
            }

            cluster_dataservices_list.add(fullDataServiceName);
        }

        Assert.assertTrue(cluster_dataservices_list.containsAll(local_dataservices_collection));

        Assert.assertTrue(local_dataservices_collection.containsAll(cluster_dataservices_list));

    }

    //
    //
    // -------------------------------------------------------------
    //

    private void addDataService(Map<String, Object> request_dataservice, boolean succeed) {

        verifyDataServiceList();

        String workspace_name = (String) request_dataservice.get("workspace-name");
        String dataservice_name = (String) request_dataservice.get("dataservice-name");

        String fullDataServiceName = dataservice_name;

        Map response = null;
        String rpc_status = null;

        // Must use the same rule as verifyDataServiceList, or the mirror and the cluster list
        // would never match.
        if (workspace_name != null) {
            fullDataServiceName = workspace_name + "." + dataservice_name;
        }
        // Sent through node 2; verifyDataServiceList reads through node 1.
        response = s_node2.getServices().getRpcService().execute(ClusterMethod.addDataService, request_dataservice);
        Assert.assertNotNull(response);

        String workspace_added = (String) response.get("workspace-added");
        // Checked before the status, so a workspace reported as added is recorded even when the
        // call fails.
        if (Utils.isTrue(workspace_added)) {
            // also add workspace cache
            s_workspaces.put(workspace_name, workspace_name);
        }

        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (succeed) {
            if (rpc_status.equals("success")) {
                // If the create worked, add the dataservice
                s_dataservices.put(fullDataServiceName, fullDataServiceName);
                verifyDataServiceList();
            } else {
                printStatus(response);
                verifyDataServiceList();
                Assert.assertNull("Cluster.addDataService() failed.");
            }
        } else {
            if (rpc_status.equals("success")) {
                // On an unexpected success the name is recorded, so the mirror still matches the
                // cluster for later tests.
                s_dataservices.put(fullDataServiceName, fullDataServiceName);
                verifyDataServiceList();
                Assert.assertNull("Cluster.addDataService() should have failed.");
            } else {
                verifyDataServiceList();
            }
        }
    }

    //
    //
    // -------------------------------------------------------------
    //

    private void removeDataService(Map<String, Object> request_dataservice, boolean succeed) {

        verifyDataServiceList();

        String workspace_name = (String) request_dataservice.get("workspace-name");
        String dataservice_name = (String) request_dataservice.get("dataservice-name");
        String fullDataServiceName = dataservice_name;

        Map response = null;
        String rpc_status = null;

        if (workspace_name != null) {
            fullDataServiceName = workspace_name + "." + dataservice_name;
        }
        // Sent through node 2 with the same workspace and name keys the caller put in the request.
        response = s_node2.getServices().getRpcService().execute(ClusterMethod.removeDataService, request_dataservice);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");

        Assert.assertNotNull(rpc_status);

        if (succeed) {

            if (rpc_status.equals("success")) {
                // If the remove worked, remove the dataservice
                s_dataservices.remove(fullDataServiceName);
                verifyDataServiceList();
            } else {
                printStatus(response);
                verifyDataServiceList();
                Assert.assertNull("Cluster.removeDataService() failed.");
            }
        } else {
            if (rpc_status.equals("success")) {
                // On an unexpected success the mirror entry is removed before failing.
                s_dataservices.remove(fullDataServiceName);
                verifyDataServiceList();
                Assert.assertNull("Cluster.removeDataService() should have failed.");
            } else {
                verifyDataServiceList();
            }
        }
    }

    //
    //
    // -------------------------------------------------------------
    //

    private List<Map<String, Object>> getDataServices(Map<String, Object> customizable) {

        Map response = null;
        String rpc_status = null;

        // Lists dataservices through node 1 with whatever filters the caller put in the request;
        // any status other than "success" fails the test.
        response = s_node1.getServices().getRpcService().execute(ClusterMethod.getDataServices, customizable);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (rpc_status.equals("success")) {
            Object[] array_dataservices = (Object[]) response.get("dataservice-list");
            Assert.assertNotNull(array_dataservices);

            List<Map<String, Object>> dataservice_list = new ArrayList();

            for (int ii = 0; ii < array_dataservices.length; ii++) {
                // Each element is cast to a map; a non-map element throws ClassCastException.
                dataservice_list.add((Map<String, Object>) array_dataservices[ii]);
            }
            return dataservice_list;
        } else {
            printStatus(response);
            Assert.assertNull("Cluster.getDataServices() failed.");
        }

        return null;
    }

    //
    //
    // -------------------------------------------------------------
    //

    private Map<String, Object> getDataService(Map<String, Object> condition) {

        Map response = null;
        String rpc_status = null;

        // Runs ManagerMethod.getDataService on node 1 and returns the whole response on success,
        // so callers read "dataservice-properties" from it themselves.
        response = s_node1.getServices().getRpcService().execute(ManagerMethod.getDataService, condition);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (rpc_status.equals("success")) {
            return response;
        } else {
            printStatus(response);
            Assert.assertNull("Manager.getDataService() failed.");
        }
        return null;
    }

    //
    //
    // -------------------------------------------------------------
    //

    private List<Map<String, Object>> getApplcationInfo(Map app_request) {

        Map response = null;
        String rpc_status = null;

        // Lists applications through node 1, filtered by whatever keys the request holds, and
        // returns the entries as maps.
        response = s_node1.getServices().getRpcService().execute(ClusterMethod.getApplications, app_request);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (rpc_status.equals("success")) {
            Object[] app_list = null;
            app_list = (Object[]) response.get("application-list");
            Assert.assertNotNull(app_list);
            List<Map<String, Object>> mapped_app_list = new ArrayList<Map<String, Object>>();
            for (int ii = 0; ii < app_list.length; ii++) {
                mapped_app_list.add((Map<String, Object>) app_list[ii]);
            }
            return mapped_app_list;
        } else {
            printStatus(response);
            Assert.assertNull("Cluster.getApplications() failed.");
        }
        return null;
    }

    private void verifyApplicationList() {

        // No filter keys besides the session, so every application is listed.
        Map request_1 = createServiceMap(true);

        // get all by workspace name not specify
        List<Map<String, Object>> app_list = getApplcationInfo(request_1);

        final Collection<Object> local_application_collection = s_applications.values();
        List<Object> converted_cluster_application_list = new LinkedList<Object>();

        for (int ii = 0; ii < app_list.size(); ii++) {
            Map app = (Map) app_list.get(ii);
            // Rebuilds "workspace.application" from each entry to match the mirror keys.
            converted_cluster_application_list.add(app.get("workspace-name") + "." + app.get("application-name"));
        }

        // Checked one way only: every mirrored application must be listed, while the cluster may
        // list more.
        Assert.assertTrue(converted_cluster_application_list.containsAll(local_application_collection));
    }

    private void verifyApplicationInfo(String workspace_name, String application_name, Map<String, Object> creation_map) {
        Map request_1 = createServiceMap(true);
        request_1.put("workspace-name", workspace_name);
        request_1.put("application-name", application_name);

        // Filtered by workspace and application name; exactly one entry is expected back.
        List<Map<String, Object>> app_list = getApplcationInfo(request_1);

        if (app_list.size() != 1) { // should return singleton
            System.err.println("verifyApplicationInfo() list size=" + app_list.size());
            Assert.assertNull("Application info list size is not 1.");
        }

        Map<String, Object> extracted_info = app_list.get(0);

        // Expected String values are compared with the returned info, and each expected affinity
        // entry must match a returned entry on strength and charge.
        for (String key : creation_map.keySet()) {
            Object value = creation_map.get(key);
            // String expectations must equal the returned value under the same key.
            if (value instanceof String) {

                if (!value.equals(extracted_info.get(key))) {
                    System.out.println("verifyApplicationInfo() expected value=" + creation_map.get(key));
                    System.out.println("verifyApplicationInfo() returned value=" + extracted_info.get(key));
                    Assert.assertNull("Application info value does not match expected.");
                }
            } else if (value instanceof Map) {
            } else if (value instanceof List) {
                Object returned = extracted_info.get(key);
                // The returned list may arrive as an Object[] or as a List; both become a List
                // here.
                List returned_list = (returned instanceof Object[]) ? Arrays.asList((Object[]) returned) : (List) returned;
                if (returned_list == null) {
                    Assert.assertNull("Application info list missing: " + key);
                }
                for (Object expected_item : (List) value) {
                    Map expected_entry = (Map) expected_item;
                    boolean found = false;
                    for (Object returned_item : returned_list) {
                        Map returned_entry = (Map) returned_item;
                        // "affinity-type" and "affinity-subject" of the expected entry are not
                        // compared; an expected {strength "weak", charge "positive"} passes if any
                        // returned entry has those two values.
                        if (expected_entry.get("affinity-strength").equals(returned_entry.get("affinity-strength"))
                                && expected_entry.get("affinity-charge").equals(returned_entry.get("affinity-charge"))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        System.out.println("verifyApplicationInfo() expected entry=" + expected_entry);
                        System.out.println("verifyApplicationInfo() returned list=" + returned_list);
                        Assert.assertNull("Application info value does not match expected.");
                    }
                }
            }
        }

    }

    //
    //
    // -------------------------------------------------------------
    //

    private void verifyNodeInfo(Node target_node, RpcMethod cmd, Map<String, Object> add_args, Map<String, Map<String, Object>> nodes) {

        Map response = null;
        String rpc_status = null;

        // Starts from a session request and merges the optional filter into it; a null add_args
        // sends no filter.
        Map request_1 = createServiceMap(true);
        Map map_result = null;

        if (null != add_args) {
            request_1.putAll(add_args);
        }

        // Get the list of nodes from the target node

        response = target_node.getServices().getRpcService().execute(cmd, request_1);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (rpc_status.equals("success")) {
            Object[] node_list = null;
            node_list = (Object[]) response.get("node-list");
            Assert.assertNotNull(node_list);

            // Go through all the nodes in the result set

            for (int ii = 0; ii < node_list.length; ii++) {

                Object node = node_list[ii];
                Assert.assertNotNull(node);
                Map mapped_node = (Map) node;
                Assert.assertNotNull(mapped_node);
                // Removing from the caller's map both finds the expected entry and marks it
                // matched; a node that is not expected, or that is returned twice, fails as
                // unexpected.
                Map entry = nodes.remove((String) mapped_node.get("node-name"));

                if (null == entry) {
                    Assert.assertNull("unexpected entry in node list");
                }
                // Go through all the fields in the stored map. If a field
                // does not match the value in the returned map, fail

                Set<Map.Entry> node_fields = entry.entrySet();
                for (Map.Entry node_field : node_fields) {
                    // Only the fields stored in the expected map are compared, by equals; extra
                    // fields in the response are ignored, and a Boolean such as "node-is-manager"
                    // must come back as an equal Boolean.
                    if (!node_field.getValue().equals(mapped_node.get(node_field.getKey()))) {
                        Assert.assertNull("Node info value does not match expected.");
                    }
                }
            }
            // Anything left means an expected node was not returned; getNodes returning three
            // nodes while four were expected leaves one entry and fails.
            if (nodes.size() > 0) {
                Assert.assertNull("Not all expected results found");
            }
        } else {
            printStatus(response);
            Assert.assertNull("Rpc failed");
        }
    }

    //
    //
    // -------------------------------------------------------------
    //

    private Object resolveKeys(Map<String, Object> request_resolve_map) {
        Map response = null;
        String rpc_status = null;

        // Runs ClusterMethod.resolveKeys on node 1 and returns the "application-keys" value
        // uncast; the caller decides its type.
        response = s_node1.getServices().getRpcService().execute(ClusterMethod.resolveKeys, request_resolve_map);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (rpc_status.equals("success")) {
            Object resolved_map = response.get("application-keys");
            Assert.assertNotNull(resolved_map);
            return resolved_map;
        } else {
            Assert.assertNull("Cluster.resolveKeys() failed.");
        }

        return null;

    }

    private Map<String, String> resolveApplicationKeys(Map<String, Object> request_resolve_map) {
        // Sets the resolve type before the call, then casts the result to a map of key names to
        // values.
        request_resolve_map.put("resolve-type", "application");
        return (Map<String, String>) resolveKeys(request_resolve_map);
    }

    private void verifyApplicationKeys(String workspace_name, String application_name, List<String> keys, Map<String, String> expected) {
        Map request_1 = createServiceMap(true);
        putWorkspaceName(request_1, workspace_name);
        putApplicationName(request_1, application_name);
        // The key list is sent as an Object[] built by toArray.
        request_1.put("resolve-key-list", keys.toArray());

        Map<String, String> resolved_map = resolveApplicationKeys(request_1);

        // The size must match exactly, so unknown keys such as "not-there-1" must be left out of
        // the result rather than returned with a null value.
        if (resolved_map.size() != expected.size()) {
            Assert.assertNull("Application key set size does not match expected.");
        }

        for (Map.Entry<String, String> expected_entry : expected.entrySet()) {

            // A null expected value requires the key to be missing or null in the result.
            if (expected_entry.getValue() != null) {
                if (!expected_entry.getValue().equals(resolved_map.get(expected_entry.getKey()))) {
                    Assert.assertNull("resolved key value does not match expected");
                }
            } else {
                if (resolved_map.get(expected_entry.getKey()) != null) {
                    Assert.assertNull("resolved key value does not match expected");
                }
            }
        }

    }

    //
    //
    // -------------------------------------------------------------
    //

    private boolean doesApplicationExist(String workspace_name, String application_name) {

        Map response = null;

        Map request_1 = createServiceMap(true);
        request_1.put("workspace-name", workspace_name);
        request_1.put("application-name", application_name);

        List<Map<String, Object>> app_list = getApplcationInfo(request_1);
        if ((null != app_list) && (app_list.size() == 1)) {
            return true;
        }

        return false;
    }

    //
    //
    // -------------------------------------------------------------
    //

    private void waitForApplicationStarted(String workspace_name, String application_name) {

        Map response = null;
        String rpc_status = null;

        Map request_1 = createServiceMap(true);
        request_1.put("workspace-name", workspace_name);
        request_1.put("application-name", application_name);
        // Target state and timeout travel as request fields; the wait runs on node 1 with the
        // timeout passed as the Integer 10000.
        request_1.put("application-wait-for-status", "started");
        request_1.put("application-wait-for-timeout", new Integer(10000));
        response = s_node1.getServices().getRpcService().execute(ClusterMethod.waitForApplication, request_1);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        // "success" means the state was reached; "timeout" and any other status both fail the
        // test, with a separate message for the timeout.
        if (rpc_status.equals("success")) {
            // The application has started. We are done
            return;
        }

        if (rpc_status.equals("timeout")) {
            Assert.assertNull("Application has not started running within the required time");
        }

        printStatus(response);

        Assert.assertNull("Application wait for status failed");
    }

    //
    //
    // -------------------------------------------------------------
    //

    private void waitForApplicationStopped(String workspace_name, String application_name) {

        Map response = null;
        String rpc_status = null;

        Map request_1 = createServiceMap(true);
        request_1.put("workspace-name", workspace_name);
        request_1.put("application-name", application_name);
        // Same wait as waitForApplicationStarted, with "stopped" as the target state.
        request_1.put("application-wait-for-status", "stopped");
        request_1.put("application-wait-for-timeout", new Integer(10000));
        response = s_node1.getServices().getRpcService().execute(ClusterMethod.waitForApplication, request_1);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (rpc_status.equals("success")) {
            // The application has stopped. We are done
            return;
        }

        if (rpc_status.equals("timeout")) {
            Assert.assertNull("Application has not stopped running within the required time");
        }

        printStatus(response);

        Assert.assertNull("Application wait for status failed");
    }

    //
    //
    // -------------------------------------------------------------
    //

    private void addApplication(Map<String, Object> request_application, boolean succeed) {

        verifyApplicationList();

        String workspace_name = (String) request_application.get("workspace-name");
        String application_name = (String) request_application.get("application-name");
        // Joined with "." to match the mirror keys built by verifyApplicationList.
        String fullApplicationName = workspace_name + "." + application_name;
        Map response = null;
        String rpc_status = null;

        // Sent through node 2, checked through node 1 by verifyApplicationList.
        response = s_node2.getServices().getRpcService().execute(ClusterMethod.addApplication, request_application);
        Assert.assertNotNull(response);

        String workspace_added = (String) response.get("workspace-added");
        // Checked before the status; records workspaces the cluster reports as added so later
        // verifyWorkspaceList calls still match.
        if (Utils.isTrue(workspace_added)) {
            // also add workspace cache
            s_workspaces.put(workspace_name, workspace_name);
        }

        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (succeed) {
            if (rpc_status.equals("success")) {
                // If the create worked, add the application
                s_applications.put(fullApplicationName, fullApplicationName);
                verifyApplicationList();
            } else {
                printStatus(response);
                verifyApplicationList();
                Assert.assertNull("Cluster.addApplication() failed.");
            }
        } else {
            if (rpc_status.equals("success")) {
                // On an unexpected success the application is recorded before failing, keeping the
                // mirror in step.
                s_applications.put(fullApplicationName, fullApplicationName);
                verifyApplicationList();
                Assert.assertNull("Cluster.addApplication() should have failed.");
            } else {
                verifyApplicationList();
            }
        }
    }

    //
    //
    // -------------------------------------------------------------
    //

    private void removeApplication(Map<String, Object> request_application, boolean succeed) {

        verifyApplicationList();

        String workspace_name = (String) request_application.get("workspace-name");
        String application_name = (String) request_application.get("application-name");
        String fullApplicationName = workspace_name + "." + application_name;
        Map response = null;
        String rpc_status = null;

        // Sent through node 2 with the workspace and application names from the request.
        response = s_node2.getServices().getRpcService().execute(ClusterMethod.removeApplication, request_application);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (succeed) {
            if (rpc_status.equals("success")) {
                // If the delete worked, remove the application
                s_applications.remove(fullApplicationName);
                verifyApplicationList();
            } else {
                printStatus(response);
                verifyApplicationList();
                Assert.assertNull("Cluster.removeApplication() failed.");
            }
        } else {
            if (rpc_status.equals("success")) {
                // On an unexpected success the mirror entry is removed before failing.
                s_applications.remove(fullApplicationName);
                verifyApplicationList();
                Assert.assertNull("Cluster.removeApplication() should have failed.");
            } else {
                verifyApplicationList();
            }
        }
    }

    //
    //
    // -------------------------------------------------------------
    //

    private void startApplication(Map<String, Object> request_application, boolean succeed) {
        Map response = null;
        String rpc_status = null;

        // Only the RPC status is checked, with no mirror change and no wait, so callers follow
        // with waitForApplicationStarted when the start must complete.
        response = s_node2.getServices().getRpcService().execute(ClusterMethod.startApplication, request_application);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (succeed) {
            if (rpc_status.equals("success")) {
                // If the start worked, good
            } else {
                printStatus(response);
                Assert.assertNull("Cluster.startApplication() failed.");
            }
        } else {
            if (rpc_status.equals("success")) {
                Assert.assertNull("Cluster.startApplication() should have failed.");
            } else {
                // It failed, so everything is status quo
            }
        }
    }

    //
    //
    // -------------------------------------------------------------
    //

    private void stopApplication(Map<String, Object> request_application, boolean succeed) {
        Map response = null;
        String rpc_status = null;

        // Only the RPC status is checked; callers follow with waitForApplicationStopped when the
        // stop must complete.
        response = s_node2.getServices().getRpcService().execute(ClusterMethod.stopApplication, request_application);
        Assert.assertNotNull(response);
        rpc_status = (String) response.get("rpc-status");
        Assert.assertNotNull(rpc_status);

        if (succeed) {
            if (rpc_status.equals("success")) {
                // If the stop worked, good
            } else {
                printStatus(response);
                Assert.assertNull("Cluster.stopApplication() failed.");
            }
        } else {
            if (rpc_status.equals("success")) {
                Assert.assertNull("Cluster.stopApplication() should have failed.");
            } else {
                // It failed, so everything is status quo
            }
        }
    }

    //
    // -------------------------------------------------------------
    //

    private static void printStatus(Map response) {
        // Static so that the static login helpers can call it; delegates to TestUtils.printStatus.
        TestUtils.printStatus(response);
    }

    //
    // -------------------------------------------------------------
    //

    private static Map<String, Object> getNodeProperties(Node node) {

        Map<String, Object> map_properties = new TreeMap<String, Object>();

        // Eight fields from the local Node object; verifyNodeInfo requires the matching response
        // fields to be equal, for example "node-is-manager" false for node 4.
        map_properties.put("node-is-manager", node.isManager());
        map_properties.put("node-is-controller", node.isController());
        map_properties.put("node-name", node.getNodeName());
        map_properties.put("node-instance", node.getNodeInstance());
        // "node-url" is the same getAddress value that s_managers holds.
        map_properties.put("node-url", node.getAddress());
        map_properties.put("cluster-name", node.getClusterName());
        map_properties.put("cluster-instance", node.getClusterInstance());
        map_properties.put("node-is-service-provider", node.isServiceProvider());

        return map_properties;
    }

    //
    // -------------------------------------------------------------
    //

    private static Map<String, Object> createServiceMap(boolean add_session_id) {
        // A new map for each request, so keys one helper adds never leak into another request.
        Map<String, Object> map_service_request = new HashMap<String, Object>();

        if (add_session_id) {
            // Adds "session-id" even when s_sessionId is null, so the key is then present with a
            // null value, unlike createServiceMap(false), which leaves it out.
            putSessionId(map_service_request);
        }

        return map_service_request;
    }

    //
    // -------------------------------------------------------------
    //

    private static Map<String, Object> createServiceMap() {
        // No session; used for login requests and for the expected-value maps in the affinity
        // tests.
        return createServiceMap(false);
    }

    //
    // -------------------------------------------------------------
    //

    private static Map<String, Object> createAdminServiceMap() {
        Map<String, Object> map_service_request = createServiceMap();
        // Puts the admin session under "session-id", the same key that ordinary requests use.
        putAdminSessionId(map_service_request);
        return map_service_request;
    }

    //
    // -------------------------------------------------------------
    //

    //
    // Services to put information into the request map
    //

    private void putWorkspaceName(Map map, final String workspace_name) {
        map.put("workspace-name", workspace_name);
    }

    private void putWorkspaceMustExist(Map map, final boolean workspace_must_exist) {
        // The flag is sent as the strings "true" or "false", not as Boolean values; the other flag
        // helpers below follow the same pattern.
        if (workspace_must_exist) {
            map.put("workspace-must-exist", "true");
        } else {
            map.put("workspace-must-exist", "false");
        }
    }

    private void putWorkspaceMustNotExist(Map map, final boolean workspace_must_not_exist) {
        if (workspace_must_not_exist) {
            map.put("workspace-must-not-exist", "true");
        } else {
            map.put("workspace-must-not-exist", "false");
        }
    }

    private void putApplicationName(Map map, final String application_name) {
        map.put("application-name", application_name);
    }

    private void putApplicationType(Map map, final String application_type) {
        map.put("application-type", application_type);
    }

    private void putApplicationType(Map map) {
        // Uses the shared s_unit_test_app_type.
        this.putApplicationType(map, s_unit_test_app_type);
    }

    /**
     * Builds the expected affinity entries for verifyApplicationInfo, appending to an
     * "affinity-list" created on first use; positive selects charge "positive", otherwise
     * "negative".
     */
    private void addControllerAffinity(Map map, String append_nodename, String controller_type, boolean positive) {
        List affinity_list = (List) map.get("affinity-list");
        if (affinity_list == null) {
            affinity_list = new LinkedList();
            map.put("affinity-list", affinity_list);
        }
        Map entry = new HashMap();
        entry.put("affinity-type", "controller");
        // A fixed placeholder that verifyApplicationInfo does not compare.
        entry.put("affinity-subject", "affinity-subject");
        entry.put("affinity-strength", controller_type);
        if (positive) {
            entry.put("affinity-charge", "positive");
        } else {
            entry.put("affinity-charge", "negative");
        }
        affinity_list.add(entry);
    }

    private void putControllerNameAsConfigured(Map map, final String controller_name) {
        map.put("controller-affinity", controller_name);
    }

    private void putControllerName(Map map, final String controller_name) {
        // The controller is named under "controller-name"; strength and must-exist are separate
        // optional keys.
        map.put("controller-name", controller_name);
    }

    private void putControllerStrongAffinity(Map map) {
        // "strong" and "weak" match the STRONG and WEAK constants that verifyApplicationInfo
        // compares.
        map.put("controller-affinity-strength", "strong");
    }

    private void putControllerWeakAffinity(Map map) {
        map.put("controller-affinity-strength", "weak");
    }

    private void putControllerNoneAffinity(Map map) {
        map.put("controller-affinity-strength", "none");
    }

    private void putControllerMustExist(Map map, final boolean controller_must_exist) {
        // Sent as the string "true" or "false", like the workspace flags.
        if (controller_must_exist) {
            map.put("controller-must-exist", "true");
        } else {
            map.put("controller-must-exist", "false");
        }
    }

    private void putSessionId(Map map, final String session_id) {
        // Sets an explicit session, used to log out a session other than the stored one.
        map.put("session-id", session_id);
    }

    private static void putSessionId(Map<String, Object> map) {
        // Copies the current stored session, which is null before login and after a stored logout.
        map.put("session-id", s_sessionId);
    }

    private static void putAdminSessionId(Map<String, Object> map) {
        // Uses the admin session from setUpBeforeClass in place of the ordinary one.
        map.put("session-id", s_adminSessionId);
    }

    private static void putLoginCredentials(Map map, String user, String password) {
        try {
            // Sent as UTF-8 byte arrays rather than strings; every Java platform must support
            // UTF-8, so the catch branch does not run in practice.
            map.put("login-user", user.getBytes("UTF-8"));
            map.put("login-password", password.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Assert.assertNull("unsupported encoding exception");
        }
    }

    private void putRsaLoginCredentials(Map map, String user, String password) {

        // Using keystore attributes from the system
        String PROPERTY_SECURITY_KEYSTORE_TYPE = "com.sybase.esp.cluster.impl.Macro.SECURITY_KEYSTORE_TYPE";
        // Keystore type, file and password come from system properties that must be set when the
        // test JVM starts.
        String keyStoreType = System.getProperty(PROPERTY_SECURITY_KEYSTORE_TYPE);
        String PROPERTY_SECURITY_KEYSTORE_FILE = "com.sybase.esp.cluster.impl.Macro.SECURITY_KEYSTORE_FILE";
        String keyStoreFile = System.getProperty(PROPERTY_SECURITY_KEYSTORE_FILE);
        String PROPERTY_SECURITY_KEYSTORE_PASSWORD = "com.sybase.esp.cluster.impl.Macro.SECURITY_KEYSTORE_PASSWORD";
        String keyStorePassword = System.getProperty(PROPERTY_SECURITY_KEYSTORE_PASSWORD);

        try {
            // Getting the private key from a keystore
            FileInputStream fis = new FileInputStream(keyStoreFile);
            KeyStore ks = KeyStore.getInstance(keyStoreType);

            // The keystore password opens the store; the password argument then opens the private
            // key stored under the alias passed as user.
            ks.load(fis, keyStorePassword.toCharArray());

            PrivateKey privateKey = (PrivateKey) ks.getKey(user, password.toCharArray());
            // SHA1withRSA from the SunRsaSign provider signs a fixed byte string; the same bytes
            // are sent as "login-data" beside the signature.
            Signature signature = Signature.getInstance("SHA1withRSA", "SunRsaSign");

            byte[] data = "Example Corporation Login Data".getBytes();

            // Generate the signature.
            signature.initSign(privateKey);
            signature.update(data);
            byte[] signature_value = signature.sign();

            // An MD5 digest of the same bytes is sent as "login-digest".
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            byte[] digest_value = md.digest();

            if ((null == signature) || (null == digest_value)) {
                Assert.assertNull("Cluster.login():The signature value is NULL.");
            }
            try {
                // Only the user name goes into the request as bytes; no password is sent, unlike
                // putLoginCredentials.
                map.put("login-user", user.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException uex) {
                uex.printStackTrace();
                Assert.assertNull("unsupported encoding exception");
            }
            map.put("login-data", data);
            map.put("login-signature", signature_value);
            map.put("login-digest", digest_value);
        } catch (Exception e) {
            Assert.assertNotNull("caught exception=" + Utils.getStackTrace(e));
        }
        return;
    }

}
