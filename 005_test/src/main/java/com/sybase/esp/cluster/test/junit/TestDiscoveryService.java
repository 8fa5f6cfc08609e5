/*
 * Tests for the cluster's discovery service, run against one node that is started and logged into
 * once for the whole class. setUpBeforeClass stores the node in s_node1 and the login session in
 * s_sessionId, and every test reads both. Each test builds a request map holding "session-id",
 * "service-type", "service-method" and "service-args", and sends it through the node's cluster
 * service. It then requires "rpc-status" to be "success" before checking the reply's payload. The
 * login and logout helpers call the node's RPC service directly, and can expect either success or
 * failure.
 */
package com.sybase.esp.cluster.test.junit;

import static org.junit.Assert.*;

import com.sybase.esp.cluster.ClusterMethod;
import com.sybase.esp.cluster.Node;
import com.sybase.esp.cluster.RpcMethod;
import com.sybase.esp.cluster.plugins.servicetypes.adapter.Adapter;
import com.sybase.esp.system.i18n.EspLocale;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Basic tests for discovery service
 */
public class TestDiscoveryService{

	/**
	 * Created and started once in setUpBeforeClass and stopped in tearDownAfterClass, so all tests
	 * share one running node and whatever state it keeps between calls.
	 */
	private static Node s_node1;
	/**
	 * Filled by login when asCurrentSession is true, copied into requests by putSessionId, and
	 * reset to null by logout when asCurrentSession is true. It stays null until setup has logged
	 * in.
	 */
	private static String s_sessionId;
	/**
	 * Session opened through the admin service for "testadmin"; setup only asserts that it is
	 * non-null.
	 */
	private static String s_adminSessionId;
	static final String s_adapter = "sybase_ase_out";
	static final String s_inadapter = "db_in";
	static final String s_service = "ASE_WATERLOO_X";
	static final String s_inservice = "ASE_WATERLOO_IN_X";
	public static final String DISCOVERY_SERVICE = "discovery";
	/**
	 * Adapter ids the discovery replies must contain. getAdapterTypes must list both of them, and
	 * the other tests query only the input one.
	 */
	private static final String IN_ADAPTER_TYPE = "testInputAdapter";
	private static final String OUT_ADAPTER_TYPE = "testOutputAdapter";

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Set before the node is created so the node reads a zero wait before joining when it
		// starts.
		System.setProperty("hazelcast.wait.seconds.before.join", "0");
		// The message directory comes from a system property, and is passed as null if that
		// property is unset.
		EspLocale.initialize(null, System.getProperty("com.sybase.esp.cluster.i18n.Message.I18N_DIR"), null);
		// Configures log4j in code: root logger at debug, writing to the console with the simple
		// layout.
		Properties logProperties = new Properties();
		logProperties.setProperty("log4j.rootLogger", "debug, A");
		logProperties.setProperty("log4j.appender.A",
				"org.apache.log4j.ConsoleAppender");
		logProperties.setProperty("log4j.appender.A.layout",
				"org.apache.log4j.SimpleLayout");
		PropertyConfigurator.configure(logProperties);
		System.out.println("java.net.preferIPv4Stack = "+System.getProperty("java.net.preferIPv4Stack"));
		
		// The node's config must make it manager, controller and service provider, because the
		// discovery requests below run through this node's own services.
		s_node1 = TestUtils.createNode("api_1_svc_1.xml");
		assertNotNull(s_node1);
			
		assertTrue(s_node1.isManager());
		assertTrue(s_node1.isController());
		assertTrue("Node 1 should be serviceProvider", s_node1.isServiceProvider());

		// startNode must report success before the login below, which runs an RPC on this node.
		assertTrue("Node1 failed to start", TestUtils.startNode(s_node1));
		
		// login.
		Map<String, Object> params = createServiceMap();
		// Credentials go into the map as UTF-8 byte arrays, not as strings.
		putLoginCredentials(params, "anything", "pass123");
		// asCurrentSession=true stores the new session id in s_sessionId. Without it,
		// createServiceMap(true) would put a null "session-id" into every test request.
		assertNotNull(login(params, true, true));
		s_adminSessionId  = s_node1.getServices().getAdminService().newAdminSession("testadmin");
		assertNotNull(s_adminSessionId);
	}


	@AfterClass
	public static void tearDownAfterClass() throws Exception {
        TestUtils.stopNode(s_node1);
	}

	@Before
	public void setUpBefore() throws Exception {
		assertNotNull(s_node1);
	}

	@After
	public void tearDownAfter() throws Exception {
	}
	
	@Test
	public void test_getAdapterTypes(){
        System.out.println("running "+TestUtils.getMethodName());

		Map<String, Object> serviceMap = null;
		
		
		// Copies the session id saved at setup into the request.
		serviceMap = createServiceMap(true);
		serviceMap.put("service-type", DISCOVERY_SERVICE);
		serviceMap.put("service-method", "getAdapterTypes");
		// getAdapterTypes gets an empty argument map rather than no "service-args" entry.
		serviceMap.put("service-args", new HashMap<String, Object>());
		Map<String, Object> rtnMap = s_node1.getServices().getClusterService().executeService(serviceMap);
		
		assertNotNull("return map is null", rtnMap);
		String status = (String) rtnMap.get("rpc-status");
		// Prints the failure code and message before the assertion below fails, so the cause of
		// the failure shows up in the output.
		if (!status.equals("success")) {
			System.err.println("Failed to execute service: " + rtnMap.get("rpc-failure-code").toString() + " : " + (String) rtnMap.get("rpc-failure"));
		}
		assertEquals("success", status);
		Object[] tmp;
		// The reply is an array of maps keyed id, type, label and desc. Entries with other ids are
		// skipped, so the test passes as long as both test adapters are present with the expected
		// values.
		tmp = (Object[]) rtnMap.get("adapterList");
		assertNotNull(tmp);
		
		boolean inAdapterFound = false;		
		boolean outAdapterFound = false;;
		for(Object o : tmp){
			Map<String,String> adapterMap = (Map<String,String>)o;
			assertNotNull(adapterMap.get("id"));
			if(IN_ADAPTER_TYPE.equals(adapterMap.get("id"))){
				assertEquals("input", adapterMap.get("type"));
				assertEquals("Test in Adapter", adapterMap.get("label"));
				assertEquals("Discovery test input adapter", adapterMap.get("desc"));
				inAdapterFound = true;
			} else if(OUT_ADAPTER_TYPE.equals(adapterMap.get("id"))){
				assertEquals("output", adapterMap.get("type"));
				assertEquals("Test out Adapter", adapterMap.get("label"));
				assertEquals("Discovery test output adapter", adapterMap.get("desc"));
				outAdapterFound = true;
			}
		}
		assertTrue("testInputAdapter not found", inAdapterFound);
		assertTrue("testOutputAdapter not found", outAdapterFound);
		
	}
	
	@Test
	public void test_getAdapterInfo(){
		System.out.println("running "+TestUtils.getMethodName());

		
		Map<String, Object> serviceMap = null;
		
		
		serviceMap = createServiceMap(true);
		serviceMap.put("service-type", DISCOVERY_SERVICE);
		serviceMap.put("service-method", "getAdapterInfo");
		// The adapter being described is picked by its id under "adapterType".
		Map<String, String> argMap = new HashMap<String, String>();
		argMap.put("adapterType", IN_ADAPTER_TYPE);
		serviceMap.put("service-args", argMap);
		Map<String, Object> rtnMap = s_node1.getServices().getClusterService().executeService(serviceMap);
		
		assertNotNull("return map is null", rtnMap);
		String status = (String) rtnMap.get("rpc-status");
		if (!status.equals("success")) {
			System.err.println("Failed to execute service: " + rtnMap.get("rpc-failure-code").toString() + " : " + (String) rtnMap.get("rpc-failure"));
		}
		assertEquals("success", status);
		
		Map<String,Object> tmp = (Map<String,Object>) rtnMap.get("adapterInfo");
		assertNotNull("No adapterInfo found", tmp);
		
		assertEquals(IN_ADAPTER_TYPE, tmp.get("id"));
		assertEquals("input", tmp.get("type"));
		assertEquals("Test in Adapter", tmp.get("label"));
		assertEquals("Discovery test input adapter", tmp.get("desc"));
		
		assertNotNull("canDiscover is null", tmp.get("canDiscover"));
		assertTrue("Adapter should support discovery", ((Boolean)tmp.get("canDiscover")).booleanValue());
		
		// Exactly five params are required, and any id outside the five handled branches fails the
		// test. A parameter added to the test adapter therefore needs a new count and a new branch
		// here.
		Object[] params = (Object[])tmp.get("params");
		assertNotNull(params);
		assertEquals("Incorrect number of params",5, params.length);
		
		for(Object paramObj:params){
			Map<String,Object> param = (Map<String,Object>)paramObj;
			String id = (String)param.get("id");
			assertNotNull(id);
			// Only stringParam expects a default ("Foo"). intParam is also required but has no
			// default, and the other three are optional with no default.
			if(id.equals("stringParam")){
				assertEquals("Test string adapter param", param.get("descr"));
				assertEquals("string param", param.get("label"));
				assertEquals("string", param.get("type"));
				assertEquals("required", param.get("use"));
				assertEquals("Foo", param.get("default"));
			} else if(id.equals("boolParam")){
				assertEquals("Test bool adapter param", param.get("descr"));
				assertEquals("bool param", param.get("label"));
				assertEquals("boolean", param.get("type"));
				assertEquals("optional", param.get("use"));
				assertNull(param.get("default"));
			}  else if(id.equals("intParam")){
				assertEquals("Test int adapter param", param.get("descr"));
				assertEquals("int param", param.get("label"));
				assertEquals("int", param.get("type"));
				assertEquals("required", param.get("use"));
				assertNull(param.get("default"));
			} else if(id.equals("dirParam")){
				assertEquals("Test dir adapter param", param.get("descr"));
				assertEquals("dir param", param.get("label"));
				assertEquals("directory", param.get("type"));
				assertEquals("optional", param.get("use"));
				assertNull(param.get("default"));
			}else if(id.equals("fileParam")){
				assertEquals("Test file adapter param", param.get("descr"));
				assertEquals("file param", param.get("label"));
				assertEquals("filename", param.get("type"));
				assertEquals("optional", param.get("use"));
				assertNull(param.get("default"));
			} else{
				fail("Unknown param: "+id);
				
			}
		}
	}
	
	@Test
	public void test_getCapabilities(){
		System.out.println("running "+TestUtils.getMethodName());

		
		Map<String, Object> serviceMap = null;
		
		serviceMap = createServiceMap(true);
		serviceMap.put("service-type", DISCOVERY_SERVICE);
		serviceMap.put("service-method", "getCapabilities");
		Map<String, Object> argMap = new HashMap<String, Object>();
		argMap.put("adapterType", IN_ADAPTER_TYPE);
		// Discovery arguments are passed as strings, including the int parameter ("7"). Only the
		// two required params, stringParam and intParam, are supplied.
		Map<String, String> drMap = new HashMap<String, String>();
		drMap.put("stringParam", "foo");
		drMap.put("intParam", "7");
		argMap.put("discoveryArgs", drMap);
		serviceMap.put("service-args", argMap);
		Map<String, Object> rtnMap = s_node1.getServices().getClusterService().executeService(serviceMap);
		
		assertNotNull("return map is null", rtnMap);
		String status = (String) rtnMap.get("rpc-status");
		if (!status.equals("success")) {
			System.err.println("Failed to execute service: " + rtnMap.get("rpc-failure-code").toString() + " : " + (String) rtnMap.get("rpc-failure"));
		}
		assertEquals("success", status);
		
		Map<String,Boolean> tmp = (Map<String,Boolean>) rtnMap.get("capabilities");
		
		assertNotNull(tmp);

		// The reply must hold one entry per Adapter.Capability constant, keyed by the constant's
		// toString(). The four capabilities checked below must all be present and false.
		assertEquals("Incorect number of capabilities", Adapter.Capability.values().length, tmp.size());
		
		assertNotNull(tmp.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_CAPS.toString()));
		assertFalse(tmp.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_CAPS.toString()));
		
		assertNotNull(tmp.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_KEYS.toString()));
		assertFalse(tmp.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_KEYS.toString()));
		
		assertNotNull(tmp.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_SCHEMA.toString()));
		assertFalse(tmp.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_SCHEMA.toString()));
		
		assertNotNull(tmp.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_CREATE_TABLE.toString()));
		assertFalse(tmp.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_CREATE_TABLE.toString()));
	}
	
	@Test
	public void test_getSchemas(){
		System.out.println("running "+TestUtils.getMethodName());

		
		Map<String, Object> serviceMap = null;
		
		serviceMap = createServiceMap(true);
		serviceMap.put("service-type", DISCOVERY_SERVICE);
		serviceMap.put("service-method", "getSchemaNames");
		Map<String, Object> argMap = new HashMap<String, Object>();
		argMap.put("adapterType", IN_ADAPTER_TYPE);

		Map<String, String> drMap = new HashMap<String, String>();
		drMap.put("stringParam", "foo");
		drMap.put("intParam", "7");
		argMap.put("discoveryArgs", drMap);
		serviceMap.put("service-args", argMap);
		Map<String, Object> rtnMap = s_node1.getServices().getClusterService().executeService(serviceMap);
		
		assertNotNull("return map is null", rtnMap);
		String status = (String) rtnMap.get("rpc-status");
		if (!status.equals("success")) {
			System.err.println("Failed to execute service: " + rtnMap.get("rpc-failure-code").toString() + " : " + (String) rtnMap.get("rpc-failure"));
		}
		assertEquals("success", status);
		
		// The array must be present but empty: a null reply fails the test, and so does any schema
		// name.
		Object[] tmp = (Object[])rtnMap.get("schemaNames");
		assertNotNull("schemaNames is null",tmp);
		List<Object> schemas = Arrays.asList(tmp);
		assertEquals("incorrect schema size", 0, tmp.length);
	}
	
	@Test
	public void test_getTableNames(){
		System.out.println("running "+TestUtils.getMethodName());

		
		Map<String, Object> serviceMap = null;
		
		serviceMap = createServiceMap(true);
		serviceMap.put("service-type", DISCOVERY_SERVICE);
		serviceMap.put("service-method", "getTableNames");
		Map<String, Object> argMap = new HashMap<String, Object>();
		argMap.put("adapterType", IN_ADAPTER_TYPE);

		Map<String, String> drMap = new HashMap<String, String>();
		drMap.put("stringParam", "foo");
		drMap.put("intParam", "7");
		argMap.put("discoveryArgs", drMap);
		serviceMap.put("service-args", argMap);
		System.out.println("executing service");

		Map<String, Object> rtnMap = s_node1.getServices().getClusterService().executeService(serviceMap);
		System.out.println("done executing service");

		assertNotNull("return map is null", rtnMap);
		String status = (String) rtnMap.get("rpc-status");
		if (!status.equals("success")) {
			System.err.println("Failed to execute service: " + rtnMap.get("rpc-failure-code").toString() + " : " + (String) rtnMap.get("rpc-failure"));
		}
		assertEquals("success", status);
		
		Object[] tmp = (Object[])rtnMap.get("tableNames");
		assertNotNull("tableNames is null",tmp);
		// Order matters: exactly two names, "table1" first and then "table2".
		assertEquals("incorrect tables size", 2, tmp.length);
		assertEquals("incorrect tables name", "table1", tmp[0]);
		assertEquals("incorrect tables name", "table2", tmp[1]);

	}


	// helpers
	private static Map<String, Object> createServiceMap(boolean hasSessionId) {
		// Builds a fresh map on every call. The session id is added only when hasSessionId is
		// true, and it is whatever s_sessionId holds at that moment, which is null before setup
		// logs in.
		Map<String, Object> serviceMap = new HashMap<String, Object>();
		if (hasSessionId)
			putSessionId(serviceMap);
		return serviceMap;
	}

	private void putSessionId(Map<String, Object> serviceMap, String adminSession) {
		// Puts the given session id in place of the shared s_sessionId.
		serviceMap.put("session-id", adminSession);
	}

	
	private static void putSessionId(Map<String, Object> serviceMap) {
		serviceMap.put("session-id", s_sessionId);
	}


	/**
	 * Builds a map without a session id, as used for the login request in setup.
	 */
	private static Map<String, Object> createServiceMap() {
		return createServiceMap(false);
	}

	private static void putLoginCredentials(Map<String, Object> serviceMap, String username, String password) {
		try {
			// On an encoding error the stack trace is printed, and assertNull is given a non-null
			// string, which always fails. That call works as a forced failure.
			serviceMap.put("login-user", username.getBytes("UTF-8"));
			serviceMap.put("login-password", password.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			assertNull("unsupported encoding exception");
		}
	}

	/**
	 * Logs in on s_node1 and, when asCurrentSession is true, also stores the result as the shared
	 * session id. A negative test returns null, so storing its result clears s_sessionId.
	 */
	private static String login(Map<String, Object> serviceMap, boolean asCurrentSession, boolean positiveTest) {
		String sessionId = login(s_node1, serviceMap, positiveTest);
		if (asCurrentSession) 
			s_sessionId = sessionId;
		return sessionId;
	}
	
	private static String login(Node node, Map<String, Object> serviceMap, boolean positiveTest) {
		return login(node, ClusterMethod.login, serviceMap, positiveTest);
	}
	/**
	 * Runs the given login method through the node's RPC service. With positiveTest the call must
	 * succeed and the reply must hold a "session-id", which is returned. Otherwise the call must
	 * not succeed, and null is returned.
	 */
	private static String login(Node node, RpcMethod method, Map<String, Object> serviceMap, boolean positiveTest) {
		Map<String, Object> rtnMap = null;
		String sessionId = null;
		rtnMap = node.getServices().getRpcService().execute(method, serviceMap);
		assertNotNull(rtnMap);
		
		String status = (String) rtnMap.get("rpc-status");
		assertNotNull(status);
		if (positiveTest) {
			if (!status.equals("success")) {
				printStatus(rtnMap);
				// The method name is joined to a non-null message, so this assertNull always fails
				// once the status has been printed.
				assertNull(method + "() : failed.");
			}
			sessionId = (String) rtnMap.get("session-id");
			assertNotNull(sessionId);
		} else {
			if (status.equals("success")) {
				printStatus(rtnMap);
				assertNull("Cluster.login() : negative test failed.");
			}
		}

		return sessionId;
	}

	/**
	 * When asCurrentSession is true, the shared session id is put into the request before logging
	 * out and cleared afterwards. The map passed in is changed by this call.
	 */
	private void logout(Map<String, Object> serviceMap, boolean asCurrentSession, boolean positiveTest) {
		if (asCurrentSession)
			serviceMap.put("session-id", s_sessionId);
		logout(s_node1, serviceMap, positiveTest);
		if (asCurrentSession)
			s_sessionId = null;
	}
	
	private  void logout(Node node, Map<String, Object> serviceMap, boolean positiveTest) {
		logout(node, "Cluster.logout", serviceMap, positiveTest);
	}


	/**
	 * Always calls ClusterMethod.logout. A positive test fails unless the status is "success", and
	 * a negative test fails if it is "success". The status is printed before either failure.
	 */
	private  void logout(Node node, String message, Map<String, Object> serviceMap, boolean positiveTest) {
		Map<String, Object> rtnMap = null;
		
		rtnMap = node.getServices().getRpcService().execute(ClusterMethod.logout, serviceMap);
		assertNotNull(rtnMap);
		
		String status = (String) rtnMap.get("rpc-status");
		assertNotNull(status);
		if (positiveTest) {
			if (!status.equals("success")) {
				printStatus(rtnMap);
				assertNull("Cluster.logout() : failed.");
			}
		} else {
			if (status.equals("success")) {
				printStatus(rtnMap);
				assertNull("Cluster.logout() : negative test failed.");
			}
		}
	}
	
	/**
	 * Hands the reply map to TestUtils.printStatus so failed RPC replies are shown in the same
	 * format across tests.
	 */
	private static void printStatus(Map<String, Object> rtnMap) {
		TestUtils.printStatus(rtnMap);
	}

}
