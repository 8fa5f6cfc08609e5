/*
 * Opens one TestNode server for the whole class and stops the SDK afterwards. Tests add and remove
 * workspaces, applications and data services through the ServerController, checking what the
 * server lists after each change; compare the masked and unmasked value of a protected
 * data-service property; and check a refused login and how ServerErrorException builds its message
 * and cause from failure replies. instanceCountChangeIsAChange needs no node: it builds
 * ApplicationImpl objects from maps and compares them with isSameState.
 */
package com.sybase.esp.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sybase.esp.cluster.TestNode;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.sdk.impl.ServerImpl;
import com.sybase.esp.system.crypto.SymmetricCipher;

/** S1, S2: the SDK connects to the sample node, lists it and administers workspaces and data services. */
public class ServerTest
{
  private static Server s_server;

  @BeforeClass
  public static void connect() throws Exception
  {
    s_server = TestNode.server();
  }

  @AfterClass
  public static void stop()
  {
    SDK.getInstance().stop();
  }

  @Test
  public void connectAndList() throws Exception
  {
    // The sample node has one manager on port 19011 and a controller named node1.
    assertEquals("http://127.0.0.1:19011", s_server.getManagers()[0].getUrl().toString());
    assertEquals("node1", s_server.getControllers()[0].getName());

    ServerController controller = s_server.getServerController();
    controller.addWorkspace("sdk_apps");
    // A one-byte array is enough content to register the project; it is never started, so its
    // instance reports STOPPED.
    controller.addApplication(ServerController.ApplicationConfig.newInstance("sdk_apps", "p1",
        Server.Application.Type.ESP_PROJECT, new byte[] { 1 }));
    try
    {
      Server.Application app = application("sdk_apps", "p1");
      assertEquals("project", app.getTypeName());
      assertEquals(Server.Status.STOPPED, app.getInstances()[0].getCurrentStatus());
    }
    finally
    {
      // Removing in finally keeps a failed assertion from leaving sdk_apps behind for later runs.
      controller.removeApplication("sdk_apps", "p1");
      controller.removeWorkspace("sdk_apps");
    }
    assertEquals(null, application("sdk_apps", "p1"));
  }

  private static Server.Application application(String workspace, String name) throws Exception
  {
    // A linear scan over the registered applications, matching both workspace and name; null when
    // none matches.
    for (Server.Application app : s_server.getRegisteredApplications())
      if (app.getWorkspace().equals(workspace) && app.getName().equals(name))
        return app;
    return null;
  }

  @Test
  public void workspaceAddRemove() throws Exception
  {
    ServerController controller = s_server.getServerController();
    controller.addWorkspace("sdk_ws");
    assertTrue(Arrays.asList(s_server.getWorkspaces()).contains("sdk_ws"));
    controller.removeWorkspace("sdk_ws");
    assertFalse(Arrays.asList(s_server.getWorkspaces()).contains("sdk_ws"));
  }

  @Test
  public void dataServiceWithProtectedProperty() throws Exception
  {
    ServerController.DataServiceConfig ds = new ServerController.DataServiceConfig("sdk_ds");
    // Attributes, properties and default values are inner classes, created through the instance
    // they belong to.
    ds.addAttribute(ds.new Attribute("service-type", "jdbc"));
    Server.DataService.Property password = ds.new Property("password");
    password.setProtected(true);
    password.addValue(password.new DefaultValue("secret"));
    ds.addProperty(password);
    s_server.getServerController().addDataService(ds);

    Server.DataServiceFilter filter = new Server.DataServiceFilter(null, "sdk_ds");
    Server.DataService listed = s_server.getDataServices(filter)[0];
    assertEquals("jdbc", listed.getAttribute("service-type").getValue());
    assertTrue(listed.getProperty("password").isProtected());
    // The masked listing, the default for the filter, shows ten asterisks in place of the
    // protected value.
    assertEquals("**********", listed.getProperty("password").getDefaultValue().getObject().getValue());

    // unmasked, the node returns the value encrypted with its cipher key, and the SDK marks it so
    Server.DataService.Property.ValueObject value = s_server.getDataServices(filter.setMaskProtected(false))[0]
        .getProperty("password").getDefaultValue().getObject();
    assertTrue(value.isEncrypted());
    // The key file path is relative, so it resolves against the working directory the test runs
    // in.
    SymmetricCipher cipher = SymmetricCipher.getInstance(SymmetricCipher.Key.getInstance(new File("003_cluster/conf/cipher.key")));
    // The encrypted value arrives as a string; its UTF-8 bytes are decrypted with the node's key
    // to get the plain value back.
    assertEquals("secret", new String(cipher.decrypt(((String) value.getValue()).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));

    s_server.getServerController().removeDataService("sdk_ds");
    assertEquals(0, s_server.getDataServices(filter).length);
  }

  @Test
  public void refusedLogin() throws Exception
  {
    try
    {
      // A separate server object is built with a wrong password; connect throws before any call is
      // made.
      SDK.getInstance().getServer(new Uri.Builder(TestNode.URI).create(),
          new Credentials.Builder(Credentials.Type.USER_PASSWORD).setUser("admin").setPassword("wrong").create()).connect();
      fail("connected with a wrong password");
    }
    catch (LoginException e)
    {
      assertEquals("Authentication failure:Invalid login credentials", e.getMessage());
    }
  }

  @Test
  public void rpcErrors() throws Exception
  {
    ServerController controller = s_server.getServerController();
    controller.addWorkspace("sdk_err");
    try
    {
      // Adding the same name a second time fails, even with the extra true argument.
      controller.addWorkspace("sdk_err", true);
      fail("existing workspace added");
    }
    catch (ServerErrorException e)
    {
      assertEquals("[FAILURE:Workspace already exists][CODE:710100]", e.getMessage());
      // This failure reply carries no stack trace from the node.
      assertFalse(e.hasRemoteStackTrace());
    }
    finally
    {
      controller.removeWorkspace("sdk_err");
    }

    // a failure reply that carries the node's exception; two of them in an rpc-list keep the first trace
    Map<String, Object> reply = TestNode.call("Cluster.getApplications",
        TestNode.request("session-id", TestNode.login("admin", "admin-pass"), "workspace-name", 5));
    ServerErrorException one = new ServerErrorException(reply);
    assertTrue(one.getMessage(), one.getMessage().startsWith("[FAILURE:Caught unhandled exception in Cluster.getApplications][CODE:705017][EXCEPTION:"));
    assertTrue(one.hasRemoteStackTrace());
    // The cause gets one stack frame for each entry in the reply's rpc-exception-stack-trace.
    assertEquals(((Object[]) reply.get("rpc-exception-stack-trace")).length, one.getCause().getStackTrace().length);

    ServerErrorException list = new ServerErrorException(TestNode.request("rpc-status", "rpc-list", "rpc-list",
        new Object[] { reply, TestNode.request("rpc-status", "success"), reply }));
    // For an rpc-list the message joins the items' messages in order, a success item adding
    // "[SUCCESS]", so failure, success, failure gives the failure message twice around it.
    assertEquals(one.getMessage() + "[SUCCESS]" + one.getMessage(), list.getMessage());
    assertArrayEquals(one.getCause().getStackTrace(), list.getCause().getStackTrace());
  }

  /** A project whose instance count changes between two polls has changed, whichever way the count goes. */
  @Test
  public void instanceCountChangeIsAChange()
  {
    // ApplicationImpl is built from maps shaped like node replies, so isSameState can be tested
    // without polling a node.
    Server.Application one = application(1);
    Server.Application two = application(2);
    // Both directions are checked, because the count goes up from one to two in one and down from
    // two to one in the other.
    assertFalse(two.isSameState(one));
    assertFalse(one.isSameState(two));
    assertTrue(two.isSameState(application(2)));
  }

  private static Server.Application application(int instances)
  {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("workspace-name", "ws");
    map.put("application-name", "p");
    map.put("application-type", "ha_project");
    map.put("application-instance-count", instances);
    // The instance list is as long as the stated count, each instance an empty map.
    Object[] list = new Object[instances];
    for (int i = 0; i < instances; i++)
      list[i] = new HashMap<String, Object>();
    map.put("application-instance-list", list);
    return new ServerImpl.ApplicationImpl(map);
  }
}
