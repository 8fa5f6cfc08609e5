/*
 * Exercises several node configurations loaded as classpath resources, checking the roles each
 * resulting Node reports and that the nodes start and stop. Each three-node test builds all three
 * nodes through TestUtils.createNode before starting any, then starts them in the order its case
 * names. On a failed start it stops the nodes already started and then forces a failure. Stops run
 * node 3, then 2, then 1, and each failure ORs bits into an int that must end at zero, so every
 * stop is attempted even after one fails. The 4a to 4l cases only check that createNode yields
 * null for their resources.
 */
package com.sybase.esp.cluster.test.junit;

import com.sybase.esp.cluster.Node;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TestNodeConfiguration
{

    /**
     * Covers the first start order for the config_1 resources, where each node's expected roles
     * are fixed by the checks right after it is created.
     */
    @Test
    /**
     * Test node configuration type 1a.
     *
     *  Config type 1: 3 node configuration
     *  node 1: manager, controller
     *  node 2: manager
     *  node 3: controller
     *  Test case 1: start in the order 1, 2, 3.  Stop in the order 3, 2, 1.
     *
     */
    public void test_1a()
    {
        // Collects stop failures as bit flags: a failed stop of node 3 ORs in 0x03, node 2 ORs in
        // 0x02 and node 1 ORs in 0x01, so the value stays 0 only when all three stops succeed; if
        // only node 2 fails, result ends at 2 and the final assertion fails.
        int result = 0;
        // getMethodName reads its caller's stack frame, so this prints "running test_1a" and marks
        // where this test's output begins.
        System.out.println("running " + TestUtils.getMethodName());

        // createNode returns null when the resource is not on the classpath or the factory throws,
        // and assertNotNull then ends the test before any node is started.
        Node node1 = TestUtils.createNode("config_1_node_1.xml");
        assertNotNull(node1);
        // Node 1 must report both roles; node 2 below must be manager only and node 3 controller
        // only.
        assertTrue(node1.isManager());
        assertTrue(node1.isController());

        Node node2 = TestUtils.createNode("config_1_node_2.xml");
        assertNotNull(node2);
        assertTrue(node2.isManager());
        assertFalse(node2.isController());

        Node node3 = TestUtils.createNode("config_1_node_3.xml");
        assertNotNull(node3);
        assertFalse(node3.isManager());
        assertTrue(node3.isController());

        // startNode turns an exception from start into false, and assertTrue(false) then throws
        // AssertionError; nothing needs stopping here because no other node has started yet.
        if (!TestUtils.startNode(node1))
        {
            assertTrue(false);
        }

        // A failed second start first stops node 1 so it is not left running once the assertion
        // ends the test; the result of that stop is ignored.
        if (!TestUtils.startNode(node2))
        {
            TestUtils.stopNode(node1);
            assertTrue(false);
        }

        // Both nodes already started are stopped before failing, again without checking whether
        // those stops succeed.
        if (!TestUtils.startNode(node3))
        {
            TestUtils.stopNode(node1);
            TestUtils.stopNode(node2);
            assertTrue(false);
        }

        // The three stops run one after another with no early exit, because a failure is only
        // recorded in result and checked once at the end.
        if (!TestUtils.stopNode(node3))
        {
            result |= 0x03;
        }

        if (!TestUtils.stopNode(node2))
        {
            result |= 0x02;
        }

        if (!TestUtils.stopNode(node1))
        {
            result |= 0x01;
        }

        // The int result widens to long to match the 0L argument, so this passes only when every
        // stop returned true.
        assertEquals(result, 0L);
    }

    /**
     * Same nodes and role checks as test_1a; only the start order differs, beginning with node 2,
     * the manager without the controller role.
     */
    @Test
    /**
     * Test node configuration type 1b.
     *
     *  Config type 1: 3 node configuration
     *  node 1: manager, controller
     *  node 2: manager
     *  node 3: controller
     *  Test case 2: start in the order 2, 1, 3.  Stop in the order 3, 2, 1.
     *
     */
    public void test_1b()
    {
        int result = 0;
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_1_node_1.xml");
        assertNotNull(node1);
        assertTrue(node1.isManager());
        assertTrue(node1.isController());

        Node node2 = TestUtils.createNode("config_1_node_2.xml");
        assertNotNull(node2);
        assertTrue(node2.isManager());
        assertFalse(node2.isController());

        Node node3 = TestUtils.createNode("config_1_node_3.xml");
        assertNotNull(node3);
        assertFalse(node3.isManager());
        assertTrue(node3.isController());

        // Node 2 starts first here, so a failure at this point leaves nothing to clean up.
        if (!TestUtils.startNode(node2))
        {
            assertTrue(false);
        }

        // If node 1 fails to start, only node 2 is running and is the only node stopped.
        if (!TestUtils.startNode(node1))
        {
            TestUtils.stopNode(node2);
            assertTrue(false);
        }

        // With nodes 2 and 1 running, both are stopped before the forced failure.
        if (!TestUtils.startNode(node3))
        {
            TestUtils.stopNode(node1);
            TestUtils.stopNode(node2);
            assertTrue(false);
        }

        if (!TestUtils.stopNode(node3))
        {
            result |= 0x03;
        }

        if (!TestUtils.stopNode(node2))
        {
            result |= 0x02;
        }

        if (!TestUtils.stopNode(node1))
        {
            result |= 0x01;
        }

        assertEquals(result, 0L);
    }

    /**
     * Starts node 3, the controller-only node, before node 2, so both controllers are up before
     * the second manager.
     */
    @Test
    /**
     * Test node configuration type 1c.
     *
     *  Config type 1: 3 node configuration
     *  node 1: manager, controller
     *  node 2: manager
     *  node 3: controller
     *  Test case 3: start in the order 1, 3, 2.  Stop in the order 3, 2, 1.
     *
     */
    public void test_1c()
    {
        int result = 0;
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_1_node_1.xml");
        assertNotNull(node1);
        assertTrue(node1.isManager());
        assertTrue(node1.isController());

        Node node2 = TestUtils.createNode("config_1_node_2.xml");
        assertNotNull(node2);
        assertTrue(node2.isManager());
        assertFalse(node2.isController());

        Node node3 = TestUtils.createNode("config_1_node_3.xml");
        assertNotNull(node3);
        assertFalse(node3.isManager());
        assertTrue(node3.isController());

        if (!TestUtils.startNode(node1))
        {
            assertTrue(false);
        }

        // A failed start of node 3 leaves only node 1 running, so only node 1 is stopped.
        if (!TestUtils.startNode(node3))
        {
            TestUtils.stopNode(node1);
            assertTrue(false);
        }

        // Cleanup stops node 3 then node 1, the reverse of the order they were started in.
        if (!TestUtils.startNode(node2))
        {
            TestUtils.stopNode(node3);
            TestUtils.stopNode(node1);
            assertTrue(false);
        }

        if (!TestUtils.stopNode(node3))
        {
            result |= 0x03;
        }

        if (!TestUtils.stopNode(node2))
        {
            result |= 0x02;
        }

        if (!TestUtils.stopNode(node1))
        {
            result |= 0x01;
        }

        assertEquals(result, 0L);
    }

    /**
     * Starts the node holding both roles last, after the manager-only and controller-only nodes
     * are already running.
     */
    @Test
    /**
     * Test node configuration type 1d.
     *
     *  Config type 1: 3 node configuration
     *  node 1: manager, controller
     *  node 2: manager
     *  node 3: controller
     *  Test case 4: start in the order 2, 3, 1.  Stop in the order 3, 2, 1.
     *
     */
    public void test_1d()
    {
        int result = 0;
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_1_node_1.xml");
        assertNotNull(node1);
        assertTrue(node1.isManager());
        assertTrue(node1.isController());

        Node node2 = TestUtils.createNode("config_1_node_2.xml");
        assertNotNull(node2);
        assertTrue(node2.isManager());
        assertFalse(node2.isController());

        Node node3 = TestUtils.createNode("config_1_node_3.xml");
        assertNotNull(node3);
        assertFalse(node3.isManager());
        assertTrue(node3.isController());

        // Node 2 is first, so a failure here needs no cleanup.
        if (!TestUtils.startNode(node2))
        {
            assertTrue(false);
        }

        if (!TestUtils.startNode(node3))
        {
            TestUtils.stopNode(node2);
            assertTrue(false);
        }

        // Cleanup after a failed start of node 1 stops node 3 then node 2, reverse of their start
        // order.
        if (!TestUtils.startNode(node1))
        {
            TestUtils.stopNode(node3);
            TestUtils.stopNode(node2);
            assertTrue(false);
        }

        if (!TestUtils.stopNode(node3))
        {
            result |= 0x03;
        }

        if (!TestUtils.stopNode(node2))
        {
            result |= 0x02;
        }

        if (!TestUtils.stopNode(node1))
        {
            result |= 0x01;
        }

        assertEquals(result, 0L);
    }

    /**
     * Repeats the test_1a start order with the config_2 resources, expecting the same role for
     * each node as config_1.
     */
    @Test
    /**
     * Test node configuration type 2a.
     *
     *  Config type 2: 3 node configuration
     *  node 1: manager, controller
     *  node 2: manager
     *  node 3: controller
     *  Test case 1: start in the order 1, 2, 3.  Stop in the order 3, 2, 1.
     *
     */
    public void test_2a()
    {
        int result = 0;
        System.out.println("running " + TestUtils.getMethodName());

        // Only the resource names differ from the config_1 tests; the role assertions are
        // identical.
        Node node1 = TestUtils.createNode("config_2_node_1.xml");
        assertNotNull(node1);
        assertTrue(node1.isManager());
        assertTrue(node1.isController());

        Node node2 = TestUtils.createNode("config_2_node_2.xml");
        assertNotNull(node2);
        assertTrue(node2.isManager());
        assertFalse(node2.isController());

        Node node3 = TestUtils.createNode("config_2_node_3.xml");
        assertNotNull(node3);
        assertFalse(node3.isManager());
        assertTrue(node3.isController());

        if (!TestUtils.startNode(node1))
        {
            assertTrue(false);
        }

        if (!TestUtils.startNode(node2))
        {
            TestUtils.stopNode(node1);
            assertTrue(false);
        }

        if (!TestUtils.startNode(node3))
        {
            TestUtils.stopNode(node1);
            TestUtils.stopNode(node2);
            assertTrue(false);
        }

        if (!TestUtils.stopNode(node3))
        {
            result |= 0x03;
        }

        if (!TestUtils.stopNode(node2))
        {
            result |= 0x02;
        }

        if (!TestUtils.stopNode(node1))
        {
            result |= 0x01;
        }

        assertEquals(result, 0L);
    }

    /**
     * Start order 2, 1, 3 with the config_2 resources, mirroring test_1b.
     */
    @Test
    /**
     * Test node configuration type 2b.
     *
     *  Config type 2: 3 node configuration
     *  node 1: manager, controller
     *  node 2: manager
     *  node 3: controller
     *  Test case 2: start in the order 2, 1, 3.  Stop in the order 3, 2, 1.
     *
     */
    public void test_2b()
    {
        int result = 0;
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_2_node_1.xml");
        assertNotNull(node1);
        assertTrue(node1.isManager());
        assertTrue(node1.isController());

        Node node2 = TestUtils.createNode("config_2_node_2.xml");
        assertNotNull(node2);
        assertTrue(node2.isManager());
        assertFalse(node2.isController());

        Node node3 = TestUtils.createNode("config_2_node_3.xml");
        assertNotNull(node3);
        assertFalse(node3.isManager());
        assertTrue(node3.isController());

        // Node 2 first: a failure ends the test with no node to stop.
        if (!TestUtils.startNode(node2))
        {
            assertTrue(false);
        }

        if (!TestUtils.startNode(node1))
        {
            TestUtils.stopNode(node2);
            assertTrue(false);
        }

        if (!TestUtils.startNode(node3))
        {
            TestUtils.stopNode(node1);
            TestUtils.stopNode(node2);
            assertTrue(false);
        }

        if (!TestUtils.stopNode(node3))
        {
            result |= 0x03;
        }

        if (!TestUtils.stopNode(node2))
        {
            result |= 0x02;
        }

        if (!TestUtils.stopNode(node1))
        {
            result |= 0x01;
        }

        assertEquals(result, 0L);
    }

    /**
     * Start order 1, 3, 2 with the config_2 resources, mirroring test_1c.
     */
    @Test
    /**
     * Test node configuration type 2c.
     *
     *  Config type 2: 3 node configuration
     *  node 1: manager, controller
     *  node 2: manager
     *  node 3: controller
     *  Test case 3: start in the order 1, 3, 2.  Stop in the order 3, 2, 1.
     *
     */
    public void test_2c()
    {
        int result = 0;
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_2_node_1.xml");
        assertNotNull(node1);
        assertTrue(node1.isManager());
        assertTrue(node1.isController());

        Node node2 = TestUtils.createNode("config_2_node_2.xml");
        assertNotNull(node2);
        assertTrue(node2.isManager());
        assertFalse(node2.isController());

        Node node3 = TestUtils.createNode("config_2_node_3.xml");
        assertNotNull(node3);
        assertFalse(node3.isManager());
        assertTrue(node3.isController());

        if (!TestUtils.startNode(node1))
        {
            assertTrue(false);
        }

        if (!TestUtils.startNode(node3))
        {
            TestUtils.stopNode(node1);
            assertTrue(false);
        }

        // Nodes 3 and 1 are running at this point and are stopped in reverse start order before
        // failing.
        if (!TestUtils.startNode(node2))
        {
            TestUtils.stopNode(node3);
            TestUtils.stopNode(node1);
            assertTrue(false);
        }

        if (!TestUtils.stopNode(node3))
        {
            result |= 0x03;
        }

        if (!TestUtils.stopNode(node2))
        {
            result |= 0x02;
        }

        if (!TestUtils.stopNode(node1))
        {
            result |= 0x01;
        }

        assertEquals(result, 0L);
    }

    /**
     * Start order 2, 3, 1 with the config_2 resources, mirroring test_1d.
     */
    @Test
    /**
     * Test node configuration type 2d.
     *
     *  Config type 2: 3 node configuration
     *  node 1: manager, controller
     *  node 2: manager
     *  node 3: controller
     *  Test case 4: start in the order 2, 3, 1.  Stop in the order 3, 2, 1.
     *
     */
    public void test_2d()
    {
        int result = 0;
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_2_node_1.xml");
        assertNotNull(node1);
        assertTrue(node1.isManager());
        assertTrue(node1.isController());

        Node node2 = TestUtils.createNode("config_2_node_2.xml");
        assertNotNull(node2);
        assertTrue(node2.isManager());
        assertFalse(node2.isController());

        Node node3 = TestUtils.createNode("config_2_node_3.xml");
        assertNotNull(node3);
        assertFalse(node3.isManager());
        assertTrue(node3.isController());

        if (!TestUtils.startNode(node2))
        {
            assertTrue(false);
        }

        if (!TestUtils.startNode(node3))
        {
            TestUtils.stopNode(node2);
            assertTrue(false);
        }

        // Node 1 starts last; if it fails, nodes 3 and 2 are stopped first.
        if (!TestUtils.startNode(node1))
        {
            TestUtils.stopNode(node3);
            TestUtils.stopNode(node2);
            assertTrue(false);
        }

        if (!TestUtils.stopNode(node3))
        {
            result |= 0x03;
        }

        if (!TestUtils.stopNode(node2))
        {
            result |= 0x02;
        }

        if (!TestUtils.stopNode(node1))
        {
            result |= 0x01;
        }

        assertEquals(result, 0L);
    }

    /**
     * Single-node case: one manager with no controller role, started and then stopped.
     */
    @Test
    /**
     * Test node configuration type 3.
     *
     *  Config type 3: 1 node configuration
     *  node 1: manager
     */
    public void test_3()
    {
        // Only node 1 exists, so a failed stop can only set 0x01.
        int result = 0;
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_3_node_1.xml");
        assertNotNull(node1);
        assertTrue(node1.isManager());
        assertFalse(node1.isController());

        // No cleanup is needed on a failed start because node 1 is the only node.
        if (!TestUtils.startNode(node1))
        {
            assertTrue(false);
        }

        if (!TestUtils.stopNode(node1))
        {
            result |= 0x01;
        }

        assertEquals(result, 0L);
    }

    /**
     * Test node configuration type 4a.
     *
     *  Config type 4a: no node is created from this configuration.  Should result in null.
     */
    @Test
    public void test_4a()
    {
        System.out.println("running " + TestUtils.getMethodName());

        // createNode returns null both when the resource is missing and when FactoryNode.factory
        // throws (its stack trace goes to standard output), so this passes in either case.
        Node node1 = TestUtils.createNode("config_4a_node_1.xml");
        assertNull(node1);
    }

    /**
     * Test node configuration type 4b.
     *
     *  Config type 4b: no node is created from this configuration.  Should result in null.
     */
    @Test
    public void test_4b()
    {
        System.out.println("running " + TestUtils.getMethodName());

        // Same null expectation as test_4a, for the 4b resource.
        Node node1 = TestUtils.createNode("config_4b_node_1.xml");
        assertNull(node1);
    }

    /**
     * Test node configuration type 4c.
     *
     *  Config type 4c: no node is created from this configuration.  Should result in null.
     */
    @Test
    public void test_4c()
    {
        System.out.println("running " + TestUtils.getMethodName());

        // Same null expectation, for the 4c resource; no node is ever started in these cases.
        Node node1 = TestUtils.createNode("config_4c_node_1.xml");
        assertNull(node1);
    }

    /**
     * Tests 4d through 4l repeat the 4a check, each with its own resource name.
     */
    @Test
    public void test_4d()
    {
        System.out.println("running " + TestUtils.getMethodName());

        // Passes only if no Node comes back for this resource.
        Node node1 = TestUtils.createNode("config_4d_node_1.xml");
        assertNull(node1);
    }

    @Test
    public void test_4e()
    {
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_4e_node_1.xml");
        assertNull(node1);
    }

    @Test
    public void test_4f()
    {
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_4f_node_1.xml");
        assertNull(node1);
    }

    @Test
    public void test_4g()
    {
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_4g_node_1.xml");
        assertNull(node1);
    }

    @Test
    public void test_4h()
    {
        System.out.println("running " + TestUtils.getMethodName());

        // Any non-null Node from this resource fails the test.
        Node node1 = TestUtils.createNode("config_4h_node_1.xml");
        assertNull(node1);
    }

    @Test
    public void test_4i()
    {
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_4i_node_1.xml");
        assertNull(node1);
    }

    @Test
    public void test_4j()
    {
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_4j_node_1.xml");
        assertNull(node1);
    }

    @Test
    public void test_4k()
    {
        System.out.println("running " + TestUtils.getMethodName());

        // Null is expected here as well; nothing is started or stopped.
        Node node1 = TestUtils.createNode("config_4k_node_1.xml");
        assertNull(node1);
    }

    @Test
    public void test_4l()
    {
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_4l_node_1.xml");
        assertNull(node1);
    }

    /**
     * Same roles, start order and stop order as test_1a, using the config_sec resources and also
     * checking the service-provider flag.
     */
    @Test
    /**
     * Test node configuration type secure.
     *
     *  Config type secure: 3 node test.
     *  node 1: manager, controller
     *  node 2: manager
     *  node 3: controller
     *
     */
    public void test_sec()
    {
        int result = 0;
        System.out.println("running " + TestUtils.getMethodName());

        Node node1 = TestUtils.createNode("config_sec_node_1.xml");
        assertNotNull(node1);
        assertTrue(node1.isManager());
        assertTrue(node1.isController());
        // Node 1 must not report the service-provider role.
        assertFalse(node1.isServiceProvider());

        Node node2 = TestUtils.createNode("config_sec_node_2.xml");
        assertNotNull(node2);
        assertTrue(node2.isManager());
        assertFalse(node2.isController());
        assertFalse(node1.isServiceProvider());

        Node node3 = TestUtils.createNode("config_sec_node_3.xml");
        assertNotNull(node3);
        assertFalse(node3.isManager());
        assertTrue(node3.isController());
        assertFalse(node1.isServiceProvider());

        // From here on the start, cleanup and stop logic matches test_1a step for step.
        if (!TestUtils.startNode(node1))
        {
            assertTrue(false);
        }

        if (!TestUtils.startNode(node2))
        {
            TestUtils.stopNode(node1);
            assertTrue(false);
        }

        if (!TestUtils.startNode(node3))
        {
            TestUtils.stopNode(node1);
            TestUtils.stopNode(node2);
            assertTrue(false);
        }

        // A failed stop of node 3 ORs in 0x03, as in the other three-node tests.
        if (!TestUtils.stopNode(node3))
        {
            result |= 0x03;
        }

        if (!TestUtils.stopNode(node2))
        {
            result |= 0x02;
        }

        if (!TestUtils.stopNode(node1))
        {
            result |= 0x01;
        }

        assertEquals(result, 0L);
    }

    /**
     * Test node configuration type service provider.
     *
     *  Config type secure: single node test.
     *  node 1: service provider
     *
     */
    public void test_serviceProvider_1()
    {
        // Prints the running banner in the same way as the other tests.
        System.out.println("running " + TestUtils.getMethodName());

        // Expects a node that reports the service-provider role and neither the manager nor the
        // controller role.
        Node node1 = TestUtils.createNode("config_sec_node_1.xml");
        assertNotNull(node1);
        assertFalse(node1.isManager());
        assertFalse(node1.isController());
        assertTrue(node1.isServiceProvider());

        // Unlike the other tests, the start and stop results are asserted directly; a failed start
        // ends the test before stop is attempted.
        assertTrue(TestUtils.startNode(node1));

        assertTrue(TestUtils.stopNode(node1));
    }
}
