/*
 * JUnit test checking that workspaces and applications added through the cluster RPC service are
 * still present after the node restarts. Class setup loads locale data, recreates an empty storage
 * directory, and publishes its name in a system property. test_1 starts the same node four times.
 * Each run logs in, changes and checks state, then stops the node in a finally block. Every helper
 * builds a request map, runs one ClusterMethod, and fails on any rpc-status other than "success".
 * login must come first in each run, because the other helpers send the session id it stores.
 */
package com.sybase.esp.cluster.test.junit;

import com.sybase.esp.cluster.ClusterMethod;
import com.sybase.esp.cluster.Node;
import com.sybase.esp.system.i18n.EspLocale;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestClusterPersistence
{
    /**
     * This is a relative path, so it resolves against the JVM's working directory.
     */
    static private String           STORAGE                 = "directory-for-persistence";
    /**
     * Deletes everything inside dir but not dir itself, which the caller deletes afterwards.
     * File.listFiles returns null for a path that is not a readable directory, and the loop would
     * then throw NullPointerException. Results of delete are ignored.
     */
    static public void rm(File dir)
    {
        for(File file : dir.listFiles()) {
            // Recursing first empties a subdirectory, so the delete on the next line can succeed,
            // since File.delete cannot remove a non-empty directory.
            if (file.isDirectory())
                rm(file);
            file.delete();
        }
    }
    
    @BeforeClass
    static public void setUpBeforeClass() throws Exception
    {
        String i18nPath = System.getProperty("com.sybase.esp.cluster.i18n.Message.I18N_DIR");
        EspLocale.initialize(null, i18nPath, null);
        String storage = STORAGE;
        // Other code running in the same JVM can read the storage location from this property.
        System.setProperty("com.sybase.esp.cluster.test.junit.TestClusterPersistence.STORAGE", storage);
        File dir = new File(storage);
        if(dir.exists()) {
            // assertNull on a non-null message string always fails, so each of these calls acts as
            // an unconditional failure carrying that text.
            if(!dir.isDirectory())
                Assert.assertNull("Storage exists but not a directory...failing");
            TestClusterPersistence.rm(dir);
            // Clearing and then recreating the directory means every run starts with no stored
            // workspaces or applications.
            if(!dir.delete())
                Assert.assertNull("Directory could not be deleted");
        }
        if(!dir.mkdirs())
            Assert.assertNull("Storage directory could not be created");
    }
    
    @Test
    public void test_1()
    {
        System.out.println("running " + TestUtils.getMethodName());
        
        // The node is built from this XML configuration and must act as both manager and
        // controller, since the test sends all its RPCs to it alone.
        Node node = TestUtils.createNode("persistence_1_node_1.xml");
        Assert.assertNotNull(node);
        Assert.assertTrue(node.isManager());
        Assert.assertTrue(node.isController());
        
        if(!TestUtils.startNode(node))
        {
            Assert.assertTrue(false);
        }
        // First run: create ws1 holding app1 and ws2 holding app2. Each add helper has already
        // verified its own result, so the checks here repeat them.
        try
        {
            login(node);
            addWorkspace(node, "ws1");
            addWorkspace(node, "ws2");
            addApplication(node, "ws1", "app1");
            addApplication(node, "ws2", "app2");
            verifyWorkspace(node, "ws1", true);
            verifyWorkspace(node, "ws2", true);
            verifyApplication(node, "ws1", "app1", true);
            verifyApplication(node, "ws2", "app2", true);
            
        }
        finally
        {
            // Stopping in finally shuts the node down even after a failed assertion. If stopNode
            // also fails there, Java reports only that second AssertionError, which hides the
            // first one.
            if(!TestUtils.stopNode(node))
            {
                Assert.assertTrue(false);
            }
        }
        // Second run: everything created before the restart must be read back. Then app2 is
        // removed, and removeApplication confirms it is gone before the next stop.
        if(!TestUtils.startNode(node))
        {
            Assert.assertTrue(false);
        }
        try
        {
            login(node);
            verifyWorkspace(node, "ws1", true);
            verifyWorkspace(node, "ws2", true);
            verifyApplication(node, "ws1", "app1", true);
            verifyApplication(node, "ws2", "app2", true);
            removeApplication(node, "ws2", "app2");
        }
        finally
        {
            if(!TestUtils.stopNode(node))
            {
                Assert.assertTrue(false);
            }
        }
        // Third run: app2 must still be absent while ws2 remains. Then ws2 itself is removed.
        if(!TestUtils.startNode(node))
        {
            Assert.assertTrue(false);
        }
        try
        {
            login(node);
            verifyWorkspace(node, "ws1", true);
            verifyWorkspace(node, "ws2", true);
            verifyApplication(node, "ws1", "app1", true);
            verifyApplication(node, "ws2", "app2", false);
            removeWorkspace(node, "ws2");
        }
        finally
        {
            if(!TestUtils.stopNode(node))
            {
                Assert.assertTrue(false);
            }
        }
        // Fourth run: only ws1 and app1 should remain. Checking app2 in the removed ws2 still
        // requires a successful getApplications reply with a non-null list.
        if(!TestUtils.startNode(node))
        {
            Assert.assertTrue(false);
        }
        try
        {
            login(node);
            verifyWorkspace(node, "ws1", true);
            verifyWorkspace(node, "ws2", false);
            verifyApplication(node, "ws1", "app1", true);
            verifyApplication(node, "ws2", "app2", false);
        }
        finally
        {
            if(!TestUtils.stopNode(node))
            {
                Assert.assertTrue(false);
            }
        }
    }
    
    /**
     * Set by login and sent by every other helper. Each run logs in again, which replaces this
     * value.
     */
    private String  m_sessionId;
    
    private void login(Node node)
    {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("login-user", "anything");
        request.put("login-password", "pass123");
        Map<String, Object> response = node.getServices().getRpcService().execute(ClusterMethod.login, request);
        
        Assert.assertNotNull(response);
        String status = (String)response.get("rpc-status");
        Assert.assertNotNull(status);
        if(!status.equals("success"))
        {
            TestUtils.printStatus(request);
            Assert.assertNull("login failed");
        }
        // This is stored without a null check. A missing session-id would only show up in later
        // requests.
        m_sessionId = (String)response.get("session-id");
    }

    private void addWorkspace(Node node, String workspaceName)
    {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("session-id", m_sessionId);
        request.put("workspace-name", workspaceName);
        Map<String, Object> response = node.getServices().getRpcService().execute(ClusterMethod.addWorkspace, request);
        
        Assert.assertNotNull(response);
        String status = (String)response.get("rpc-status");
        Assert.assertNotNull(status);
        if(!status.equals("success"))
        {
            TestUtils.printStatus(request);
            Assert.assertNull("addWorkspace failed");
        }
        
        // Confirms the add through getWorkspaces before returning.
        verifyWorkspace(node, workspaceName, true);
    }
    private void removeWorkspace(Node node, String workspaceName)
    {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("session-id", m_sessionId);
        request.put("workspace-name", workspaceName);
        Map<String, Object> response = node.getServices().getRpcService().execute(ClusterMethod.removeWorkspace, request);
        
        Assert.assertNotNull(response);
        String status = (String)response.get("rpc-status");
        Assert.assertNotNull(status);
        if(!status.equals("success"))
        {
            TestUtils.printStatus(request);
            Assert.assertNull("removeWorkspace failed");
        }
        
        verifyWorkspace(node, workspaceName, false);
    }

    /**
     * Fetches the workspace list and scans it for an exact name match. For example, with the list
     * {"ws1","ws2"}, checking ws2 with exists=false finds it at index 1 and fails, while checking
     * ws1 with exists=true returns early. Reaching the end of the loop without a match fails only
     * when exists is true.
     */
    private void verifyWorkspace(Node node, String workspaceName, boolean exists)
    {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("session-id", m_sessionId);
        request.put("workspace-name", workspaceName);
        Map<String, Object> response = node.getServices().getRpcService().execute(ClusterMethod.getWorkspaces, request);
        
        Assert.assertNotNull(response);
        String status = (String)response.get("rpc-status");
        Assert.assertNotNull(status);
        if(!status.equals("success"))
        {
            TestUtils.printStatus(request);
            Assert.assertNull("getWorkspaces failed");
        }
        
        // The reply must hold an Object[]; any other type throws ClassCastException here.
        Object[] workspaceList = (Object[])response.get("workspace-list");
        Assert.assertNotNull(workspaceList);
        for(int idx = 0; idx < workspaceList.length; idx++)
        {
            if(workspaceName.equals(workspaceList[idx]))
            {
                if(exists)
                {
                    return;
                }
                Assert.assertNull("workspace found when it should not exist");
            }
        }
        if(exists)
        {
            Assert.assertNull("workspace not found when it should exist");
        }
    }

    private void addApplication(Node node, String workspaceName, String applicationName)
    {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("session-id", m_sessionId);
        request.put("workspace-name", workspaceName);
        request.put("application-name", applicationName);
        request.put("application-type", "unit_test_application");
        Map<String, Object> response = node.getServices().getRpcService().execute(ClusterMethod.addApplication, request);
        
        Assert.assertNotNull(response);
        String status = (String)response.get("rpc-status");
        Assert.assertNotNull(status);
        if(!status.equals("success"))
        {
            TestUtils.printStatus(request);
            Assert.assertNull("addApplication failed");
        }
        
        verifyApplication(node, workspaceName, applicationName, true);
    }

    private void removeApplication(Node node, String workspaceName, String applicationName)
    {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("session-id", m_sessionId);
        request.put("workspace-name", workspaceName);
        request.put("application-name", applicationName);
        Map<String, Object> response = node.getServices().getRpcService().execute(ClusterMethod.removeApplication, request);
        
        Assert.assertNotNull(response);
        String status = (String)response.get("rpc-status");
        Assert.assertNotNull(status);
        if(!status.equals("success"))
        {
            TestUtils.printStatus(request);
            Assert.assertNull("removeApplication failed");
        }
        
        // Checks right away, so a removal that does not take effect fails before any restart.
        verifyApplication(node, workspaceName, applicationName, false);
    }

    /**
     * An application counts as present only when the list has exactly one entry; its name is never
     * compared. For example, a one-element list passes exists=true, while an empty list passes
     * exists=false. A two-element list would fail exists=true but pass exists=false.
     */
    private void verifyApplication(Node node, String workspaceName, String applicationName, boolean exists)
    {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("session-id", m_sessionId);
        request.put("workspace-name", workspaceName);
        request.put("application-name", applicationName);
        Map<String, Object> response = node.getServices().getRpcService().execute(ClusterMethod.getApplications, request);
        
        Assert.assertNotNull(response);
        String status = (String)response.get("rpc-status");
        Assert.assertNotNull(status);
        if(!status.equals("success"))
        {
            TestUtils.printStatus(request);
            Assert.assertNull("getWorkspaces failed");
        }
        
        Object   applicationList_object = response.get("application-list");
        Assert.assertNotNull(applicationList_object);
        Object[] applicationList = (Object[])applicationList_object;
        Assert.assertNotNull(applicationList);
        if(exists)
        {
            if(applicationList.length==1)
            {
                return;
            }
            Assert.assertNull("application not found when it should exist");
        }
        if(applicationList.length==1)
        {
            Assert.assertNull("application found when it should not exist");
        }
    }
}
