/*
 * Tests drive the shared test node through TestNode's call, request and login helpers. They cover
 * liveness and the public key, logins with good and bad credentials, logout ending a session,
 * adding, listing and removing workspaces, refusal of calls without a valid session, and a role
 * check. Each RPC reply is a map whose "rpc-status" is the string "success" or "failure".
 */
package com.sybase.esp.cluster;

import static com.sybase.esp.cluster.TestNode.call;
import static com.sybase.esp.cluster.TestNode.login;
import static com.sybase.esp.cluster.TestNode.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** N1, N3, N4: the sample node starts; users log in; workspaces are added, listed and removed. */
public class NodeTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    // One node serves every test in the class, so it is checked once before any of them runs.
    assertTrue(TestNode.get().isRunning());
  }

  @Test
  public void pingAndLogin() throws Exception
  {
    assertEquals("true", call("Node.ping", request()).get("node-is-running"));
    assertNotNull(call("Cluster.getPublicKey", request()).get("cert"));

    String session = login("admin", "admin-pass");
    assertNotNull(session);
    assertNotNull(login("espsysusr", "cluster-pass"));
    // A wrong password and an unknown user both make login return null rather than throw.
    assertNull(login("admin", "wrong"));
    assertNull(login("nobody", "admin-pass"));

    assertEquals("success", call("Cluster.logout", request("session-id", session)).get("rpc-status"));
    // The session ended just above must now be refused.
    assertEquals("failure", call("Cluster.getWorkspaces", request("session-id", session)).get("rpc-status"));
  }

  @Test
  public void workspaces() throws Exception
  {
    String session = login("admin", "admin-pass");
    assertEquals("success", call("Cluster.addWorkspace", request("session-id", session, "workspace-name", "nodetest_ws")).get("rpc-status"));
    // With "workspace-must-not-exist" set, adding the workspace created on the line before must
    // fail.
    assertEquals("failure", call("Cluster.addWorkspace", request("session-id", session, "workspace-name", "nodetest_ws",
        "workspace-must-not-exist", "true")).get("rpc-status"));
    assertTrue(workspaces(session).contains("nodetest_ws"));

    assertEquals("success", call("Cluster.removeWorkspace", request("session-id", session, "workspace-name", "nodetest_ws")).get("rpc-status"));
    assertFalse(workspaces(session).contains("nodetest_ws"));
  }

  @Test
  public void callWithoutSessionIsRefused() throws Exception
  {
    Map<String, Object> reply = call("Cluster.getWorkspaces", request());
    assertEquals("failure", reply.get("rpc-status"));
    // An unknown session id is refused just as a missing one is.
    assertEquals("failure", call("Cluster.addWorkspace", request("session-id", "no-such-session", "workspace-name", "x")).get("rpc-status"));
  }

  private static java.util.List<Object> workspaces(String session) throws Exception
  {
    Map<String, Object> reply = call("Cluster.getWorkspaces", request("session-id", session));
    assertEquals("success", reply.get("rpc-status"));
    // The reply's "workspace-list" is an Object array, wrapped here so callers can use contains.
    return Arrays.asList((Object[]) reply.get("workspace-list"));
  }

  /** A role check answers false for a role the user doesn't hold (the sample users hold none). */
  @Test
  public void roleCheckAnswersHeldRolesOnly() throws Exception
  {
    String session = login("admin", "admin-pass");
    Map<String, Object> reply = call("Cluster.checkRoles", request("session-id", session, "role-list", new Object[] { "no_such_role" }));
    assertEquals("success", reply.get("rpc-status"));
    // The role map is keyed by the requested role name, and its value is the string "false", not a
    // Boolean.
    assertEquals("false", ((Map<?, ?>) reply.get("role-map")).get("no_such_role"));
  }
}
