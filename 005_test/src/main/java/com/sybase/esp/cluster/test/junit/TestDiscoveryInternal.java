/*
 * Integration tests that start one cluster node, log in, register three database data services and
 * then drive the discovery service through executeService. The tests check adapter listings,
 * adapter parameters, capabilities, schema and table lookups, table definitions and table
 * creation. setUpBeforeClass must run first: it starts s_node1, logs in and stores the session id
 * in s_sessionId, and createServiceMap(true) copies that id into every request, so a request built
 * before login would carry a null session. Each test builds a request map with service-type,
 * service-method and a service-args map, usually holding adapterType and a discoveryArgs map that
 * names a registered data service. It then asserts on rpc-status, rpc-failure-code and the result
 * keys. The success cases depend on what the databases behind the registered data services
 * contain, so the expected schema, table and column names describe that content.
 */
package com.sybase.esp.cluster.test.junit;

import com.sybase.esp.cluster.ClusterMethod;
import com.sybase.esp.cluster.Node;
import com.sybase.esp.cluster.RpcMethod;
import com.sybase.esp.cluster.impl.Utils;
import com.sybase.esp.cluster.plugins.servicetypes.adapter.Adapter;
import com.sybase.esp.system.i18n.EspLocale;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JUnit 4 creates a new instance of this class for every test method, so everything shared between
 * tests (the node, the session ids) lives in static fields filled once by setUpBeforeClass.
 */
public class TestDiscoveryInternal {
 
  /**
   * A table expected to exist under schema HANA_USER behind s_hana_service. getTableNames must
   * list it, and getTableDefinition must report its columns INT_FIELD_1, STR_FIELD_1 and
   * DBL_FIELD_1 in that order.
   */
  private final static String HANA_TEST_TABLE = "UNIT_TEST_1";
  /**
   * Used twice: as the user property of the s_hana_service data service and as the schemaName
   * argument in the tests that target that service. test_getSchemas_hana requires the schema list
   * to contain this exact string.
   */
  private final static  String HANA_USER = "ESPR51TEST";
  /**
   * Becomes the default-value of the password property of s_hana_service. The s_bad_hana_service
   * registration uses other credentials, so only that service's login differs.
   */
  private final static  String HANA_PW = "<HANA_PASSWORD>";
  /**
   * Shared by s_hana_service and s_bad_hana_service, so the two registrations differ only in their
   * user and password properties.
   */
  private final static  String HANADSN = "qahanadsn";
  
  /**
   * Adapter id used by most discovery calls here, including those aimed at s_hana_service.
   * getAdapterTypes must report it as an input adapter, and getAdapterInfo must describe it with
   * exactly 12 parameters.
   */
  private final static String DB_IN_ADAPTER_TYPE = "db_in";
  /**
   * Adapter id that getAdapterTypes must report as an output adapter. It is also used for the
   * getCapabilities and getSchemaNames calls against s_hana_service.
   */
  private final static String HANA_OUT_ADAPTER_TYPE = "hana_out";
  
    
  /**
   * Created and started in setUpBeforeClass and stopped in tearDownAfterClass. Every request in
   * every test goes through this one node's services.
   */
  private static Node s_node1;
  /**
   * Null until login(..., true, ...) runs in setUpBeforeClass. putSessionId(Map) reads it, so
   * every createServiceMap(true) call depends on that login having happened first.
   */
  private static String s_sessionId;
  /**
   * Filled by newAdminSession in setUpBeforeClass and asserted non-null there.
   */
  private static String s_adminSessionId;

  final static String s_adapter = "sybase_ase_out";
  /**
   * Name under which initInService registers the first data service. Tests pass it as the
   * "service" entry of discoveryArgs to select that connection.
   */
  final static String s_inservice = "ASE_WATERLOO_IN_X";
  /**
   * Name of the data service registered by initHanaService with HANADSN, HANA_USER and HANA_PW.
   */
  final public static String s_hana_service = "HANA";
  /**
   * Name of the data service registered by initBadHanaService. It has the same DSN as
   * s_hana_service but different user and password values.
   */
  final public static String s_bad_hana_service = "BAD_HANA";
  /**
   * Value placed under "service-type" in every discovery request, which tells executeService which
   * service handles the request.
   */
  final public static String DISCOVERY_SERVICE = "discovery";
 
  /**
   * Runs once before all tests in this order: system and logging setup, node creation and start,
   * user login, admin session, then data service registration. Any failed assertion here prevents
   * every test from running.
   */
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {

    // Set before createNode so the setting is already in place when the node is built and started.
    System.setProperty("hazelcast.wait.seconds.before.join", "0");
    // The message directory comes from a system property. If that property is not set, getProperty
    // returns null, and null is what gets passed on.
    EspLocale.initialize(null, System.getProperty("com.sybase.esp.cluster.i18n.Message.I18N_DIR"), null);
    
    // Configures log4j in code: the root logger at debug level writes to one console appender
    // named A, using SimpleLayout.
    Properties props = new Properties( );
    props.setProperty("log4j.rootLogger","debug, A");
    props.setProperty("log4j.appender.A","org.apache.log4j.ConsoleAppender");
    props.setProperty("log4j.appender.A.layout","org.apache.log4j.SimpleLayout");
    PropertyConfigurator.configure(props);

    System.out.println("java.net.preferIPv4Stack = " + System.getProperty("java.net.preferIPv4Stack"));

    // Builds the node from the named configuration file. The assertions that follow require this
    // single node to be manager, controller and service provider at once, because all requests are
    // sent to it.
    s_node1 = TestUtils.createNode("api_1_svc_1.xml");
    Assert.assertNotNull(s_node1);

    Assert.assertTrue(s_node1.isManager());
    Assert.assertTrue(s_node1.isController());

    Assert.assertTrue("Node 1 should be serviceProvider", s_node1.isServiceProvider());

    // startNode reports success as a boolean, so a start failure shows up as this assertion
    // message instead of an exception.
    Assert.assertTrue("Node1 failed to start", TestUtils.startNode(s_node1));

    // Built without a session id, because no session exists yet; the login request carries
    // credentials only.
    Map serviceMap = createServiceMap();

    putLoginCredentials(serviceMap, "anything", "pass123");
    // updateSessionId=true stores the returned id in s_sessionId, and expectedOK=true makes login
    // assert success and a non-null id.
    String sessionId = login(serviceMap, true, true);
    Assert.assertNotNull(sessionId);

    // Opens a separate admin session through the admin service, independent of the user session
    // stored in s_sessionId.
    s_adminSessionId = s_node1.getServices().getAdminService().newAdminSession("testadmin");
    Assert.assertNotNull(s_adminSessionId);
    
       
    // Must follow the login above, because each registration request is built with
    // createServiceMap(true) and so needs s_sessionId to be set.
    initDataServices();
  }
    
  /**
   * Registers the three data services in a fixed order. Each init method asserts success, so a
   * failure in one throws and the later ones are not registered.
   */
  private static void initDataServices() throws Exception {
    
    initInService();
    initHanaService();
    initBadHanaService();
    
  }
  
  /**
   * Registers s_inservice through ClusterMethod.addDataService. The request ends up holding
   * session-id, dataservice-name, dataservice-attributes {type=db} and dataservice-properties with
   * driverlibrary, dsn, password and user. Each property is wrapped as
   * {default-value={encrypted=false, value=...}}.
   */
  private static void initInService() throws Exception{
    Map service = createServiceMap(true);
    
    putDataServiceName(service, s_inservice);
    
    // The "type" attribute of "db" marks this as a database data service; all three registrations
    // use the same value.
    Map attributes = new TreeMap<String, Object>();
    attributes.put("type", "db"); 
     
    putDataServiceAttributes(service, attributes);
    
    Map props = new TreeMap<String, Object>();
    
    
    // Each property is a map of its own. putDataServicePropertyDefaultValue stores it under
    // "default-value" as a non-encrypted value, and putDataServiceProperty files it under the
    // property name. For example, dsnProp becomes {default-value={encrypted=false,
    // value=waterlooase}}.
    Map driverLibProp = new TreeMap<String, Object>();
    putDataServicePropertyDefaultValue(driverLibProp, "esp_db_odbc_lib");
    putDataServiceProperty(props, "driverlibrary", driverLibProp);
    
    Map dsnProp = new TreeMap<String, Object>();
    putDataServicePropertyDefaultValue(dsnProp, "waterlooase");
    putDataServiceProperty(props, "dsn", dsnProp);
    
    Map pwProp = new TreeMap<String, Object>();
    putDataServicePropertyDefaultValue(pwProp, "<ASE_PASSWORD>");
    putDataServiceProperty(props, "password", pwProp);
    
    Map userProp = new TreeMap<String, Object>();
    putDataServicePropertyDefaultValue(userProp, "espdev");
    putDataServiceProperty(props, "user", userProp);
    
    
    // The properties map is attached only after all four entries are filled. The request holds a
    // reference to the map, so entries added later would still be sent.
    putDataServiceProperties(service, props);
    
    // Registration goes through the RPC service with ClusterMethod.addDataService, not through
    // executeService as the discovery calls do. The reply carries its outcome under "rpc-status".
    Map status = s_node1.getServices().getRpcService().execute(ClusterMethod.addDataService, service);
    String rpcStatus = (String)status.get("rpc-status");
    // The full status map is printed before the assertion, so the failure details reach the
    // output. A failed assertEquals would report only the two status strings.
    if(!rpcStatus.equals("success")) {
      Utils.Debug.printStatus(status);
    }
    Assert.assertEquals("success", rpcStatus);
  }
  
  /**
   * Same shape as initInService. Only the name, the dsn (HANADSN), the user (HANA_USER) and the
   * password (HANA_PW) differ.
   */
  private static void initHanaService() throws Exception{
    Map service = createServiceMap(true);
    
    putDataServiceName(service, s_hana_service);
    Map attributes = new TreeMap<String, Object>();
    attributes.put("type", "db"); 
    
    putDataServiceAttributes(service, attributes);
    
    Map props = new TreeMap<String, Object>();
    
    
    Map driverLibProp = new TreeMap<String, Object>();
    putDataServicePropertyDefaultValue(driverLibProp, "esp_db_odbc_lib");
    putDataServiceProperty(props, "driverlibrary", driverLibProp);
    
    Map dsnProp = new TreeMap<String, Object>();
    putDataServicePropertyDefaultValue(dsnProp, HANADSN);
    putDataServiceProperty(props, "dsn", dsnProp);
    
    Map pwProp = new TreeMap<String, Object>();
    putDataServicePropertyDefaultValue(pwProp, HANA_PW);
    putDataServiceProperty(props, "password", pwProp);
    
    Map userProp = new TreeMap<String, Object>();
    putDataServicePropertyDefaultValue(userProp, HANA_USER);
    putDataServiceProperty(props, "user", userProp);
        
    putDataServiceProperties(service, props);
    
    Map status = s_node1.getServices().getRpcService().execute(ClusterMethod.addDataService, service);
    String rpcStatus = (String)status.get("rpc-status");
    if(!rpcStatus.equals("success")) {
      Utils.Debug.printStatus(status);
    }
    Assert.assertEquals("success", rpcStatus);
  }
  
  /**
   * Same DSN as initHanaService but with user BAR and password FOO. Registration is still asserted
   * to succeed, so the registration step is not rejected because of these credentials.
   */
  private static void initBadHanaService() throws Exception{
    Map service = createServiceMap(true);
    
    putDataServiceName(service, s_bad_hana_service);
    Map attributes = new TreeMap<String, Object>();
    attributes.put("type", "db"); 
    
    putDataServiceAttributes(service, attributes);
    
    Map props = new TreeMap<String, Object>();
    
    
    Map driverLibProp = new TreeMap<String, Object>();
    putDataServicePropertyDefaultValue(driverLibProp, "esp_db_odbc_lib");
    putDataServiceProperty(props, "driverlibrary", driverLibProp);
    
    Map dsnProp = new TreeMap<String, Object>();
    putDataServicePropertyDefaultValue(dsnProp, HANADSN);
    putDataServiceProperty(props, "dsn", dsnProp);
    
    Map pwProp = new TreeMap<String, Object>();
    putDataServicePropertyDefaultValue(pwProp, "FOO");
    putDataServiceProperty(props, "password", pwProp);
    
    Map userProp = new TreeMap<String, Object>();
    putDataServicePropertyDefaultValue(userProp, "BAR");
    putDataServiceProperty(props, "user", userProp);
        
    putDataServiceProperties(service, props);
    
    Map status = s_node1.getServices().getRpcService().execute(ClusterMethod.addDataService, service);
    String rpcStatus = (String)status.get("rpc-status");
    if(!rpcStatus.equals("success")) {
      Utils.Debug.printStatus(status);
    }
    Assert.assertEquals("success", rpcStatus);
  }


  /**
   * Stops the single node once after all tests in the class have run.
   */
  @AfterClass
  public static void tearDownAfterClass() throws Exception {

    TestUtils.stopNode(s_node1);
  }

  /**
   * Runs before each test and fails it at once if s_node1 was never created.
   */
  @Before
  public void setUpBefore() throws Exception {
    Assert.assertNotNull(s_node1);

  }

  @After
  public void tearDownAfter() throws Exception {
  }

  /**
   * Calls getAdapterTypes with empty service-args and requires both DB_IN_ADAPTER_TYPE and
   * HANA_OUT_ADAPTER_TYPE to appear in the returned adapterList, each with its fixed type, label
   * and description.
   */
  @Test
  public void test_getAdapterTypes() {
    System.out.println("running " + TestUtils.getMethodName());
    
    Map serviceMap = null; 

    serviceMap = createServiceMap(true);
    String serviceType = DISCOVERY_SERVICE; 
    serviceMap.put("service-type", serviceType);
    serviceMap.put("service-method", "getAdapterTypes");
    Map serviceArgs = new HashMap();
    serviceMap.put("service-args", serviceArgs);

    // executeService returns a map, not an exception. Success or failure is read from its
    // "rpc-status" entry, with "rpc-failure-code" and "rpc-failure" explaining a failure.
    Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
    Assert.assertNotNull("return map is null", rc);

    String rpcStatus = (String)rc.get("rpc-status");
    // On failure, the code and message are printed before the status assertion, because the
    // assertion alone would report only "success" against the actual status.
    if(!rpcStatus.equals("success")) {
      System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
    }
    Assert.assertEquals("success", rpcStatus);

    // Each list element is a map describing one adapter, with keys id, type, label and desc.
    List adapterTypes = (List)rc.get("adapterList");
    Assert.assertNotNull(adapterTypes);
      
    boolean sawDbIn = false;
    boolean sawHanaOut = false;
    Iterator i = adapterTypes.iterator();
    
    // Every entry must carry an id. Entries whose id matches neither constant are passed over, so
    // other adapters in the list do not affect the result.
    while(i.hasNext()) {
      Map aMap = (Map)i.next();
      Assert.assertNotNull(aMap.get("id"));
      if(DB_IN_ADAPTER_TYPE.equals(aMap.get("id"))) {
        Assert.assertEquals("input", (String)aMap.get("type"));
        Assert.assertEquals("Generic DB Input", (String)aMap.get("label"));
        Assert.assertEquals("Reads data from a database", (String)aMap.get("desc"));

        sawDbIn = true;
      } else if (HANA_OUT_ADAPTER_TYPE.equals(aMap.get("id"))) {
        Assert.assertEquals("output", (String)aMap.get("type"));
        Assert.assertEquals("HANA Output", (String)aMap.get("label"));
        Assert.assertEquals("Reads data from ESP and writes it to HANA.", (String)aMap.get("desc"));
        sawHanaOut = true;
      }
    } 
      
    // Both flags must be set after the loop. The position of the two adapters in the list does not
    // matter, only that each appeared at least once.
    Assert.assertTrue(DB_IN_ADAPTER_TYPE +" not found", sawDbIn);
    Assert.assertTrue(HANA_OUT_ADAPTER_TYPE +" not found", sawHanaOut);    
  }
  
  /**
   * Asks getAdapterInfo for DB_IN_ADAPTER_TYPE and checks the adapter summary, the parameter count
   * and the full description of the "service" and "permutation" parameters.
   */
  @Test
  public void test_getAdapterInfo() {
    System.out.println("running " + TestUtils.getMethodName());
    
    Map serviceMap = null; 
    
    serviceMap = createServiceMap(true);
    String serviceType = DISCOVERY_SERVICE; 
    serviceMap.put("service-type", serviceType);
    serviceMap.put("service-method", "getAdapterInfo");
    Map serviceArgs = new HashMap();
    serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
    serviceMap.put("service-args", serviceArgs);
    
    Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
    Assert.assertNotNull("return map is null", rc);
    
    String rpcStatus = (String)rc.get("rpc-status");
    if(!rpcStatus.equals("success")) {
      System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
    }
    Assert.assertEquals("success", rpcStatus);
    
    // The description comes back under "adapterInfo". Its type, label and desc must match what
    // getAdapterTypes reported for the same adapter.
    Map adapterInfoMap = (Map)rc.get("adapterInfo");
    Assert.assertNotNull("No adapterInfo found", adapterInfoMap);

    Assert.assertEquals("input",adapterInfoMap.get("type"));
    Assert.assertEquals("Generic DB Input", (String)adapterInfoMap.get("label"));
    Assert.assertEquals("Reads data from a database", (String)adapterInfoMap.get("desc"));
    
    List params = (List) adapterInfoMap.get("params");
    Assert.assertNotNull(params);
    // Exactly 12 parameters are expected, so adding or removing a parameter of this adapter
    // changes this number.
    Assert.assertEquals("Incorrect number of params",12,params.size());
    
    boolean sawService = false;
    boolean sawPermutation= false;
    Iterator i = params.iterator();
    
    // Parameter maps use the key "descr", while the adapter-level map uses "desc". Only the
    // parameters with ids "service" and "permutation" are inspected; the other ten only need a
    // non-null id.
    while(i.hasNext()) {
      Map aMap = (Map)i.next();
      String id = (String)aMap.get("id");
      Assert.assertNotNull(id);
      if(id.equals("service")) {  

        Assert.assertEquals("Name of database service where adapter would obtain database connection from",aMap.get("descr"));
        Assert.assertEquals("Database Service Name", aMap.get("label"));
        Assert.assertEquals("string", aMap.get("type"));
        Assert.assertEquals("required", aMap.get("use"));
        // A required parameter is expected to have no default value at all, not an empty one.
        Assert.assertNull("service default should be null", aMap.get("default"));
        sawService = true;
      } else if(id.equals("permutation")) {
        Assert.assertEquals("Mapping between the in-platform and external fields", aMap.get("descr"));
        Assert.assertEquals("Field Mapping",aMap.get("label"));
        Assert.assertEquals("permutation", aMap.get("type"));
        Assert.assertEquals("advanced", aMap.get("use"));
        Assert.assertNull("permutation default should be null", aMap.get("default"));
        sawPermutation = true;
      } 
    }
    
    Assert.assertTrue("service param not found", sawService);
    Assert.assertTrue("permutation param not found", sawPermutation);
  }
  
  /**
   * getAdapterInfo with no adapterType entry in service-args must fail with code 720006. The same
   * code is expected from getSchemaNames, getTableNames and getTableDefinition when adapterType is
   * missing.
   */
  @Test
  public void test_getAdapterInfo_noName() {
    System.out.println("running " + TestUtils.getMethodName());
    
    Map serviceMap = null; 
    
    serviceMap = createServiceMap(true);
    String serviceType = DISCOVERY_SERVICE; 
    serviceMap.put("service-type", serviceType);
    serviceMap.put("service-method", "getAdapterInfo");
    Map serviceArgs = new HashMap();
    serviceMap.put("service-args", serviceArgs);
    Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
    Assert.assertNotNull("return map is null", rc);
    
    String rpcStatus = (String)rc.get("rpc-status");
    Assert.assertEquals("failure", rpcStatus);
    // This resolves to assertEquals(Object, Object) with the literal boxed to Integer, so the
    // returned code must be an Integer. A Long with the same value would not be equal.
    Assert.assertEquals(720006, rc.get("rpc-failure-code"));
  }
  
  /**
   * An adapterType the node does not know must fail with 720004. The same code is expected for
   * unknown adapters in getSchemaNames, getTableNames and getTableDefinition.
   */
  @Test
  public void test_getAdapterInfo_unknownAdapter() {
    System.out.println("running " + TestUtils.getMethodName());
    
    Map serviceMap = null; 
    
    serviceMap = createServiceMap(true);
    String serviceType = DISCOVERY_SERVICE; 
    serviceMap.put("service-type", serviceType);
    serviceMap.put("service-method", "getAdapterInfo");
    Map serviceArgs = new HashMap();
    serviceArgs.put("adapterType", "invalidAdapter");
    serviceMap.put("service-args", serviceArgs);
    
    Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
    Assert.assertNotNull("return map is null", rc);
    
    String rpcStatus = (String)rc.get("rpc-status");
    Assert.assertEquals("failure", rpcStatus);
    Assert.assertEquals(720004, rc.get("rpc-failure-code"));
  }
  
  /**
   * getCapabilities for DB_IN_ADAPTER_TYPE against s_inservice. The result must contain every
   * capability and the expected true or false value for the four checked here.
   */
  @Test 
  public void test_getCapabilities() {
      System.out.println("running " + TestUtils.getMethodName());

      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getCapabilities");
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      // The data service is chosen through the "service" entry of the nested discoveryArgs map,
      // not through a top-level argument.
      discoveryArgs.put("service", s_inservice);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);

      String rpcStatus = (String)rc.get("rpc-status");
      if(!rpcStatus.equals("success")) {
        System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      }
      Assert.assertEquals("success", rpcStatus);

      Map capabilities = (Map) rc.get("capabilities");
      Assert.assertNotNull(capabilities);
      // The capabilities map is keyed by each Adapter.Capability constant's toString. Its size
      // must equal the number of constants, so a new constant in that enum must also be reported
      // by the service or this check fails.
      Assert.assertEquals("Incorect number of capabilities", Adapter.Capability.values().length, capabilities.size());
      
      Assert.assertNotNull(capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_CAPS.toString()));
      // Values are cast to Boolean. A value of another type fails with ClassCastException instead
      // of an assertion message.
      Assert.assertTrue((Boolean) capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_CAPS.toString()));
      
      Assert.assertNotNull(capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_KEYS.toString()));
      Assert.assertFalse((Boolean) capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_KEYS.toString()));
      
      Assert.assertNotNull(capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_SCHEMA.toString()));
      Assert.assertTrue((Boolean) capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_SCHEMA.toString()));
      
      Assert.assertNotNull(capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_CREATE_TABLE.toString()));
      Assert.assertFalse((Boolean) capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_CREATE_TABLE.toString()));

    }
  
  /**
   * Same request shape as test_getCapabilities, with HANA_OUT_ADAPTER_TYPE against s_hana_service.
   * It expects the same four capability values.
   */
  @Test 
  public void test_getCapabilities_hana() {
      System.out.println("running " + TestUtils.getMethodName());

      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getCapabilities");
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", HANA_OUT_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);

      String rpcStatus = (String)rc.get("rpc-status");
      if(!rpcStatus.equals("success")) {
        System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      }
      Assert.assertEquals("success", rpcStatus);

      Map capabilities = (Map) rc.get("capabilities");
      Assert.assertNotNull(capabilities);
      Assert.assertEquals("Incorect number of capabilities", Adapter.Capability.values().length, capabilities.size());
      
      Assert.assertNotNull(capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_CAPS.toString()));
      Assert.assertTrue((Boolean) capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_CAPS.toString()));
      
      Assert.assertNotNull(capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_KEYS.toString()));
      Assert.assertFalse((Boolean) capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_KEYS.toString()));
      
      Assert.assertNotNull(capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_SCHEMA.toString()));
      Assert.assertTrue((Boolean) capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_SCHEMA.toString()));
      
      Assert.assertNotNull(capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_CREATE_TABLE.toString()));
      Assert.assertFalse((Boolean) capabilities.get(Adapter.Capability.ADAPTER_CAPS_SUPPORTS_CREATE_TABLE.toString()));

    }
  
    /**
     * discoveryArgs is present but empty, so no data service is named; getCapabilities must then
     * fail with 720020.
     */
    @Test
    public void test_getCapabilities_noParams() 
    {
      System.out.println("running " + TestUtils.getMethodName());

      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getCapabilities");
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      Assert.assertEquals(720020, rc.get("rpc-failure-code"));
    }
    
    /**
     * getSchemaNames for s_inservice must return exactly two schema names, dbo and espdev, in any
     * order.
     */
    @Test 
    public void test_getSchemas() {
        System.out.println("running " + TestUtils.getMethodName());

        Map serviceMap = null; 
        
        serviceMap = createServiceMap(true);
        String serviceType = DISCOVERY_SERVICE; 
        serviceMap.put("service-type", serviceType);
        serviceMap.put("service-method", "getSchemaNames");
        Map serviceArgs = new HashMap();
        serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
        Map discoveryArgs = new HashMap();
        discoveryArgs.put("service", s_inservice);
        serviceArgs.put("discoveryArgs", discoveryArgs);
        serviceMap.put("service-args", serviceArgs);
        Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
        Assert.assertNotNull("return map is null", rc);

        String rpcStatus = (String)rc.get("rpc-status");
        if(!rpcStatus.equals("success")) {
          System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
        }
        Assert.assertEquals("success", rpcStatus);

        List schemas = (List) rc.get("schemaNames");
        Assert.assertNotNull(schemas);
        
        Assert.assertEquals("incorrect schema size",2, schemas.size());
        Assert.assertTrue("missing schema name dbo",schemas.contains("dbo"));
        Assert.assertTrue("missing schema name espdev",schemas.contains("espdev"));
        
      }
    
    /**
     * Checks only that at least one schema exists and that HANA_USER is among them. No exact count
     * is required, since other schemas may exist behind that DSN.
     */
    @Test 
    public void test_getSchemas_hana() {
        System.out.println("running " + TestUtils.getMethodName());

        Map serviceMap = null; 
        
        serviceMap = createServiceMap(true);
        String serviceType = DISCOVERY_SERVICE; 
        serviceMap.put("service-type", serviceType);
        serviceMap.put("service-method", "getSchemaNames");
        Map serviceArgs = new HashMap();
        serviceArgs.put("adapterType", HANA_OUT_ADAPTER_TYPE);
        Map discoveryArgs = new HashMap();
        discoveryArgs.put("service", s_hana_service);
        serviceArgs.put("discoveryArgs", discoveryArgs);
        serviceMap.put("service-args", serviceArgs);
        Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
        Assert.assertNotNull("return map is null", rc);

        String rpcStatus = (String)rc.get("rpc-status");
        if(!rpcStatus.equals("success")) {
          System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
        }
        Assert.assertEquals("success", rpcStatus);

        List schemas = (List) rc.get("schemaNames");
        Assert.assertNotNull("schemaNames is null", schemas);
        Assert.assertTrue("No schemas found", schemas.size() > 0);
        Assert.assertTrue("missing schema name ESPR51TEST",schemas.contains(HANA_USER));
        
      }
    
    /**
     * "foo" is not a registered data service name, and getSchemaNames must fail with 720028.
     */
    @Test 
    public void test_getSchemas_invalidService() {
        System.out.println("running " + TestUtils.getMethodName());

        Map serviceMap = null; 
        
        serviceMap = createServiceMap(true);
        String serviceType = DISCOVERY_SERVICE; 
        serviceMap.put("service-type", serviceType);
        serviceMap.put("service-method", "getSchemaNames");
        Map serviceArgs = new HashMap();
        serviceArgs.put("adapterType", HANA_OUT_ADAPTER_TYPE);
        Map discoveryArgs = new HashMap();
        discoveryArgs.put("service", "foo");
        serviceArgs.put("discoveryArgs", discoveryArgs);
        serviceMap.put("service-args", serviceArgs);
        Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
        Assert.assertNotNull("return map is null", rc);

        String rpcStatus = (String)rc.get("rpc-status");
        Assert.assertEquals("failure",rpcStatus);
        
        Assert.assertEquals(720028, rc.get("rpc-failure-code"));
      }
    
    /**
     * getSchemaNames without adapterType must fail with 720006, the same code as getAdapterInfo
     * without one.
     */
    @Test
    public void test_getSchemas_noAdapterType() 
    {
      System.out.println("running " + TestUtils.getMethodName());

      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getSchemaNames");
      Map serviceArgs = new HashMap();
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      Assert.assertEquals(720006, rc.get("rpc-failure-code"));
    }
    
    /**
     * This request sets service-type to DB_IN_ADAPTER_TYPE instead of DISCOVERY_SERVICE and passes
     * an unknown adapterType. It expects failure code 720004.
     */
    @Test
    public void test_getSchemas_unknownAdapterType() 
    {
      System.out.println("running " + TestUtils.getMethodName());

      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DB_IN_ADAPTER_TYPE; 
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getSchemaNames");
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", "invalidAdapter");
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      Assert.assertEquals(720004, rc.get("rpc-failure-code"));
    }
    
    /**
     * Sends adapterType "testOutputAdapter" with no discoveryArgs and expects failure 720028.
     * Because the expected outcome is a failure, the guarded print always runs on the passing path
     * and shows the failure text.
     */
    @Test 
    public void test_getSchemasUnsupported() {
        System.out.println("running " + TestUtils.getMethodName());

        Map serviceMap = null; 
        
        serviceMap = createServiceMap(true);
        String serviceType = DISCOVERY_SERVICE; 
        serviceMap.put("service-type", serviceType);
        serviceMap.put("service-method", "getSchemaNames");
        Map serviceArgs = new HashMap();
        serviceArgs.put("adapterType", "testOutputAdapter");
        serviceMap.put("service-args", serviceArgs);
        Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
        Assert.assertNotNull("return map is null", rc);

        String rpcStatus = (String)rc.get("rpc-status");
        if(!rpcStatus.equals("success")) {
          System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
        }
        
        Assert.assertEquals("failure",rpcStatus);
        Assert.assertEquals(720028, rc.get("rpc-failure-code"));
      }
    
    /**
     * Puts the "service" entry directly in service-args, naming s_bad_hana_service, with no
     * discoveryArgs map. It expects getSchemaNames to fail with 720028.
     */
    @Test 
    public void test_getSchemas_badCreds() {
        System.out.println("running " + TestUtils.getMethodName());

        Map serviceMap = null; 
        
        serviceMap = createServiceMap(true);
        String serviceType = DISCOVERY_SERVICE; 
        serviceMap.put("service-type", serviceType);
        serviceMap.put("service-method", "getSchemaNames");
        Map serviceArgs = new HashMap();
        serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
        serviceArgs.put("service", s_bad_hana_service);
        serviceMap.put("service-args", serviceArgs);
        Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
        Assert.assertNotNull("return map is null", rc);

        String rpcStatus = (String)rc.get("rpc-status");
        if(!rpcStatus.equals("success")) {
          System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
        }
        
        Assert.assertEquals("failure",rpcStatus);
        Assert.assertEquals(720028, rc.get("rpc-failure-code"));
        
      }
    
    /**
     * getTableNames for schema espdev on s_inservice must return exactly five names, including
     * TESTTABLE and TABLECOMMON.
     */
    @Test 
    public void test_getTableNames() {
        System.out.println("running " + TestUtils.getMethodName());

        Map serviceMap = null; 
        
        serviceMap = createServiceMap(true);
        String serviceType = DISCOVERY_SERVICE; 
        serviceMap.put("service-type", serviceType);
        serviceMap.put("service-method", "getTableNames");
        Map serviceArgs = new HashMap();
        serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
        Map discoveryArgs = new HashMap();
        discoveryArgs.put("service", s_inservice);
        serviceArgs.put("discoveryArgs", discoveryArgs);
        // schemaName sits at the service-args level beside adapterType, not inside discoveryArgs.
        serviceArgs.put("schemaName", "espdev");
        serviceMap.put("service-args", serviceArgs);
        Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
        Assert.assertNotNull("return map is null", rc);

        String rpcStatus = (String)rc.get("rpc-status");
        if(!rpcStatus.equals("success")) {
          System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
        }
        Assert.assertEquals("success", rpcStatus);

        List tableNames = (List) rc.get("tableNames");
        Assert.assertNotNull(tableNames);
        
        Assert.assertEquals("incorrect tables size", 5, tableNames.size());
        Assert.assertTrue("incorrect tables name", tableNames.contains("TESTTABLE"));
        Assert.assertTrue("incorrect tables name", tableNames.contains("TABLECOMMON"));
       
    }
    
    /**
     * Uses DB_IN_ADAPTER_TYPE against s_hana_service with schema HANA_USER. The result needs only
     * to be non-empty and to contain HANA_TEST_TABLE.
     */
    @Test 
    public void test_getTableNames_hana() {
        System.out.println("running " + TestUtils.getMethodName());

        Map serviceMap = null; 
        
        serviceMap = createServiceMap(true);
        String serviceType = DISCOVERY_SERVICE; 
        serviceMap.put("service-type", serviceType);
        serviceMap.put("service-method", "getTableNames");
        Map serviceArgs = new HashMap();
        serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
        Map discoveryArgs = new HashMap();
        discoveryArgs.put("service", s_hana_service);
        serviceArgs.put("discoveryArgs", discoveryArgs);
        serviceArgs.put("schemaName", HANA_USER);
        serviceMap.put("service-args", serviceArgs);
        Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
        Assert.assertNotNull("return map is null", rc);

        String rpcStatus = (String)rc.get("rpc-status");
        if(!rpcStatus.equals("success")) {
          System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
        }
        Assert.assertEquals("success", rpcStatus);

        List tableNames = (List) rc.get("tableNames");
        Assert.assertNotNull("tableNames is null", tableNames);
       
        Assert.assertTrue("no tables found", tableNames.size() > 0);
        Assert.assertTrue("incorrect tables name", tableNames.contains(HANA_TEST_TABLE));
       
    }
    
    /**
     * An unregistered data service name makes getTableNames fail with 720029, whereas
     * getSchemaNames fails with 720028 for the same input.
     */
    @Test 
    public void test_getTableNames_invalidService() {
        System.out.println("running " + TestUtils.getMethodName());

        Map serviceMap = null; 
        
        serviceMap = createServiceMap(true);
        String serviceType = DISCOVERY_SERVICE; 
        serviceMap.put("service-type", serviceType);
        serviceMap.put("service-method", "getTableNames");
        Map serviceArgs = new HashMap();
        serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
        Map discoveryArgs = new HashMap();
        discoveryArgs.put("service", "foo");
        serviceArgs.put("discoveryArgs", discoveryArgs);
        serviceArgs.put("schemaName", HANA_USER);
        serviceMap.put("service-args", serviceArgs);
        Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
        Assert.assertNotNull("return map is null", rc);

        String rpcStatus = (String)rc.get("rpc-status");
        Assert.assertEquals("failure",rpcStatus);

        Assert.assertEquals(720029, rc.get("rpc-failure-code"));
       
    }
    
    /**
     * getTableNames without adapterType must fail with 720006.
     */
    @Test
    public void test_getTableNames_noAdapterType() 
    {
      System.out.println("running " + TestUtils.getMethodName());

      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getTableNames");
      Map serviceArgs = new HashMap();
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      Assert.assertEquals(720006, rc.get("rpc-failure-code"));
    }
    
    /**
     * getTableNames with an unknown adapterType must fail with 720004.
     */
    @Test
    public void test_getTableNames_unknownAdapterType() 
    {
      System.out.println("running " + TestUtils.getMethodName());

      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getTableNames");
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", "invalidAdapter");
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      Assert.assertEquals(720004, rc.get("rpc-failure-code"));
    }
    
    /**
     * With no schemaName, getTableNames on s_inservice must return 11 names, drawn from more than
     * one schema: TESTTABLE and TABLECOMMON also appear in the espdev-only listing of five. Ten of
     * the eleven names are checked explicitly.
     */
    @Test 
    public void test_getTableNames_supportsSchema_notProvided() {
        System.out.println("running " + TestUtils.getMethodName());

        Map serviceMap = null; 
        
        serviceMap = createServiceMap(true);
        String serviceType = DISCOVERY_SERVICE; 
        serviceMap.put("service-type", serviceType);
        serviceMap.put("service-method", "getTableNames");
        Map serviceArgs = new HashMap();
        serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
        Map discoveryArgs = new HashMap();
        discoveryArgs.put("service", s_inservice);
        serviceArgs.put("discoveryArgs", discoveryArgs);
        serviceMap.put("service-args", serviceArgs);
        Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
        Assert.assertNotNull("return map is null", rc);

        String rpcStatus = (String)rc.get("rpc-status");
        if(!rpcStatus.equals("success")) {
          System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
        }
        Assert.assertEquals("success", rpcStatus);

        List tableNames = (List) rc.get("tableNames");
        Assert.assertNotNull("tableNames is null", tableNames);  
        
        Assert.assertEquals("incorrect tables size", 11, tableNames.size());
        Assert.assertTrue("incorrect tables name", tableNames.contains("TABLE11"));
        Assert.assertTrue("incorrect tables name", tableNames.contains("TABLE12"));
        Assert.assertTrue("incorrect tables name", tableNames.contains("TABLE21"));
        Assert.assertTrue("incorrect tables name", tableNames.contains("TABLE22"));
        Assert.assertTrue("incorrect tables name", tableNames.contains("TABLECOMMON"));
        Assert.assertTrue("incorrect tables name", tableNames.contains("FUNTIME"));
        Assert.assertTrue("incorrect tables name", tableNames.contains("aseout_alltypes_gd"));
        Assert.assertTrue("incorrect tables name", tableNames.contains("spt_TableTransfer"));
        Assert.assertTrue("incorrect tables name", tableNames.contains("TESTTABLE"));
        Assert.assertTrue("incorrect tables name", tableNames.contains("TEST_DECIMAL"));
      
    }
    
    /**
     * Here schemaName is placed inside discoveryArgs rather than in service-args, with value
     * "bad_schema". getTableNames must fail with 720029.
     */
    @Test
    public void test_getTableNames_unknownSchema() 
    {
      System.out.println("running " + TestUtils.getMethodName());

      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getTableNames");
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_inservice);
      discoveryArgs.put("schemaName", "bad_schema");
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      Assert.assertEquals(720029, rc.get("rpc-failure-code"));
    }
    
    /**
     * getTableDefinition returns three parallel lists, fields, types and keys, where index i of
     * each describes column i. For espdev.TABLECOMMON the expected result is one column, F2C1, of
     * type integer. Only the size of keys is checked, not its value.
     */
    @Test
    public void test_getTableDefinition()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getTableDefinition");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_inservice);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", "espdev"); 
      serviceArgs.put("tableName","TABLECOMMON");
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      if(!rpcStatus.equals("success")) {
        System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      }
      Assert.assertEquals("success", rpcStatus);
      
      Map tableDefinition = (Map) rc.get("tableDefinition");
      Assert.assertNotNull("TableDefinition not found", tableDefinition);
      
      List fields = (List) tableDefinition.get("fields");
      Assert.assertNotNull(fields);
      Assert.assertEquals(1, fields.size());
      Assert.assertEquals("F2C1", fields.get(0));
      
      List types = (List) tableDefinition.get("types");
      Assert.assertNotNull(types);
      Assert.assertEquals(1,types.size());
      Assert.assertEquals("integer",types.get(0));
      
      List keys = (List) tableDefinition.get("keys");
      Assert.assertNotNull(keys);
      Assert.assertEquals(1,keys.size());
    }
    
    /**
     * For HANA_TEST_TABLE the lists must line up by position. Index 0 is INT_FIELD_1 / integer /
     * true, index 1 is STR_FIELD_1 / string / false and index 2 is DBL_FIELD_1 / float / false.
     */
    @Test
    public void test_getTableDefinition_hana()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getTableDefinition");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER); 
      serviceArgs.put("tableName", HANA_TEST_TABLE);
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      if(!rpcStatus.equals("success")) {
        System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      }
      Assert.assertEquals("success", rpcStatus);
      
      Map tableDefinition = (Map) rc.get("tableDefinition");
      Assert.assertNotNull("TableDefinition not found", tableDefinition);
      
      List fields = (List) tableDefinition.get("fields");
      Assert.assertNotNull(fields);
      Assert.assertEquals(3, fields.size());
      Assert.assertEquals("INT_FIELD_1", fields.get(0));
      Assert.assertEquals("STR_FIELD_1", fields.get(1));
      Assert.assertEquals("DBL_FIELD_1", fields.get(2));
      
      List types = (List) tableDefinition.get("types");
      Assert.assertNotNull(types);
      Assert.assertEquals(3, types.size());
      Assert.assertEquals("integer",types.get(0));
      Assert.assertEquals("string",types.get(1));
      Assert.assertEquals("float",types.get(2));
      
      List keys = (List) tableDefinition.get("keys");
      Assert.assertNotNull(keys);
      Assert.assertEquals(3, keys.size());
      Assert.assertNotNull(keys.get(0));
      // Key flags are Boolean objects, one per column; true marks a column that belongs to the
      // table's key.
      Assert.assertTrue("INT_FIELD_1 should be a key", (Boolean)keys.get(0));
      Assert.assertNotNull(keys.get(1));
      Assert.assertFalse("STR_FIELD_1 should not be a key", (Boolean)keys.get(1));
      Assert.assertNotNull(keys.get(2));
      Assert.assertFalse("DBL_FIELD_1 should not be a key", (Boolean)keys.get(2));
    }
    
    /**
     * Reads table "BadType" under HANA_USER. Decimal columns must come back with precision and
     * scale in the type string, for example c27 as decimal(6,4) and Column3 as decimal(19,12),
     * while c6 is a plain integer. None of the three columns is a key.
     */
    @Test
    public void test_getTableDefinition_fixedTypes()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getTableDefinition");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER); 
      serviceArgs.put("tableName", "BadType");
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      if(!rpcStatus.equals("success")) {
        System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      }
      Assert.assertEquals("success", rpcStatus);
      
      Map tableDefinition = (Map) rc.get("tableDefinition");
      Assert.assertNotNull("TableDefinition not found", tableDefinition);
      
      List fields = (List) tableDefinition.get("fields");
      Assert.assertNotNull(fields);
      Assert.assertEquals(3, fields.size());
      Assert.assertEquals("c6", fields.get(0));
      Assert.assertEquals("c27", fields.get(1));
      Assert.assertEquals("Column3", fields.get(2));
      
      List types = (List) tableDefinition.get("types");
      Assert.assertNotNull(types);
      Assert.assertEquals(3, types.size());
      Assert.assertEquals("integer",types.get(0));
      Assert.assertEquals("decimal(6,4)",types.get(1));
      Assert.assertEquals("decimal(19,12)",types.get(2));
      
      List keys = (List) tableDefinition.get("keys");
      Assert.assertNotNull(keys);
      Assert.assertEquals(3, keys.size());
      Assert.assertNotNull(keys.get(0));
      Assert.assertFalse("INT_FIELD_1 should not be a key", (Boolean)keys.get(0));
      Assert.assertNotNull(keys.get(1));
      Assert.assertFalse("STR_FIELD_1 should not be a key", (Boolean)keys.get(1));
      Assert.assertNotNull(keys.get(2));
      Assert.assertFalse("DBL_FIELD_1 should not be a key", (Boolean)keys.get(2));
    }
    
    /**
     * A table name that exists under HANA_USER is looked up under schema "FOO", and
     * getTableDefinition must fail with 720005. If the call succeeds instead, the returned fields,
     * types and keys are printed first so the unexpected definition appears in the output before
     * the assertion fails.
     */
    @Test
    public void test_getTableDefinition_wrongSchema()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getTableDefinition");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", "FOO"); 
      serviceArgs.put("tableName", HANA_TEST_TABLE);
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      if("success".equals(rpcStatus)) {
        Map tableDefinition = (Map) rc.get("tableDefinition");
      
        List fields = (List) tableDefinition.get("fields");
        System.out.println("** found "+fields.size()+" fields");
        Iterator i = fields.iterator();
        while(i.hasNext()) {
          System.out.println("** field == "+i.next());
        }
      
        List types = (List) tableDefinition.get("types");
        System.out.println("** found "+types.size()+" types");
        i = types.iterator();
        while(i.hasNext()) {
          System.out.println("** type == "+i.next());
        }
      
        List keys = (List) tableDefinition.get("keys");
        System.out.println("** found "+keys.size()+" keys");
        i = keys.iterator();
        while(i.hasNext()) {
          System.out.println("** key == "+i.next());
        }
      }
      // 720005 is also the code expected for a table name that does not exist at all, as in
      // test_getTableDefinition_unknownTableName.
      Assert.assertEquals("failure", rpcStatus);
      Assert.assertEquals(720005, rc.get("rpc-failure-code"));
    }        
    
    /**
     * getTableDefinition without adapterType must fail with 720006.
     */
    @Test
    public void test_getTableDefinition_noAdapterType() 
    {
      System.out.println("running " + TestUtils.getMethodName());

      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getTableDefinition");
      Map serviceArgs = new HashMap();
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      Assert.assertEquals(720006, rc.get("rpc-failure-code"));
    }
    
    /**
     * getTableDefinition with an unknown adapterType must fail with 720004.
     */
    @Test
    public void test_getTableDefinition_unknownAdapterType() 
    {
      System.out.println("running " + TestUtils.getMethodName());

      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getTableDefinition");
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", "invalidAdapter");
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      Assert.assertEquals(720004, rc.get("rpc-failure-code"));
    }
    
    /**
     * Everything but tableName is supplied, and getTableDefinition must fail with 720016.
     */
    @Test
    public void getTableDefinition_noTableName() 
    {
      System.out.println("running " + TestUtils.getMethodName());

      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getTableDefinition");
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER);
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      Assert.assertEquals(720016, rc.get("rpc-failure-code"));
    }
    
    /**
     * A tableName of "FOO" that does not exist under HANA_USER must make getTableDefinition fail
     * with 720005.
     */
    @Test
    public void test_getTableDefinition_unknownTableName()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "getTableDefinition");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER); 
      serviceArgs.put("tableName","FOO");
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      Assert.assertEquals(720005, rc.get("rpc-failure-code"));
    }
    
    /**
     * Creates a one-column table and reads its definition back. The same serviceMap and args are
     * reused for the read; only service-method changes, so the create-only entries (fields, types,
     * keys, force, isRowtable) are sent with the read as well.
     */
    @Test
    public void test_createTable_hana()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "createTable");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER); 
      // The name is "TEST_" followed by the current millisecond count, so each run creates a table
      // name not used by earlier runs.
      serviceArgs.put("tableName","TEST_"+System.currentTimeMillis());
      // fields, types and keys are parallel lists, so position i in each describes column i.
      // createTable rejects lists that are empty or of unequal length; see the noFields, noTypes,
      // noKeys and mismatchedFields tests.
      List fields = new ArrayList(1);
      List types = new ArrayList(1);
      List keys = new ArrayList(1);
      fields.add("INT_FIELD_1");
      types.add("integer");
      keys.add(true);
      
      serviceArgs.put("fields", fields);
      serviceArgs.put("types", types);
      serviceArgs.put("keys", keys);
      // force=false asks for a plain creation; test_createTable_force shows force=true replacing
      // an existing table of the same name.
      serviceArgs.put("force", false);
      serviceArgs.put("isRowtable", false);
      
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      if(!rpcStatus.equals("success")) {
        System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      }
      
      Assert.assertEquals("success", rpcStatus);
      
      // Only the method name is switched. serviceArgs still holds the same schemaName and
      // tableName, so the read targets the table just created.
      serviceMap.put("service-method", "getTableDefinition");
      
      Map rc2 = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc2);
      
      String rpcStatus2 = (String)rc2.get("rpc-status");
      if(!rpcStatus2.equals("success")) {
        System.err.println("Failed to execute service: " + rc2.get("rpc-failure-code").toString() + " : " + (String)rc2.get("rpc-failure"));
      }
      
      Assert.assertEquals("success", rpcStatus2);
      
      Map tableDefinition = (Map) rc2.get("tableDefinition");
      Assert.assertNotNull("TableDefinition not found", tableDefinition);
      
      List fieldNames = (List) tableDefinition.get("fields");
      Assert.assertNotNull(fieldNames);
      Assert.assertEquals(1, fieldNames.size());
      Assert.assertEquals("INT_FIELD_1", fieldNames.get(0));
      
      List typeNames = (List) tableDefinition.get("types");
      Assert.assertNotNull(typeNames);
      Assert.assertEquals(1,typeNames.size());
      Assert.assertEquals("integer",typeNames.get(0));
      
      List keyList = (List) tableDefinition.get("keys");
      Assert.assertNotNull(keyList);
      Assert.assertEquals(1,keyList.size());
      // The key flag must come back as true, matching the keys entry sent to createTable.
      Assert.assertTrue((Boolean)keyList.get(0));
     
      
    }
    
    /**
     * Creates a seven-column table with isRowtable=true and mixed key flags, then checks that the
     * definition read back keeps column order, types and key flags by position.
     */
    @Test
    public void test_createTable_rowtable()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "createTable");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER); 
      serviceArgs.put("tableName","TEST_"+System.currentTimeMillis());
      // The capacity of 5 is only the starting size; each ArrayList grows as the seven entries are
      // added.
      List fields = new ArrayList(5);
      List types = new ArrayList(5);
      List keys = new ArrayList(5);
      fields.add("RecordType");
      types.add("string");
      keys.add(true);
      fields.add("SnapshotTime");
      // A column created as "date" is reported back by getTableDefinition as "bigdatetime". For
      // example, SnapshotTime at index 1 is sent as date and asserted as bigdatetime below.
      types.add("date");
      keys.add(true);
      fields.add("LoadNumber");
      types.add("integer");
      keys.add(false);
      fields.add("LoaderId");
      types.add("string");
      keys.add(true);
      fields.add("StrType");
      types.add("string");
      keys.add(false);
      fields.add("BinType1");
      types.add("binary");
      keys.add(true);
      fields.add("BinType2");
      types.add("binary");
      keys.add(false);
      
      serviceArgs.put("fields", fields);
      serviceArgs.put("types", types);
      serviceArgs.put("keys", keys);
      serviceArgs.put("force", false);
      serviceArgs.put("isRowtable", true);
      
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      if(!rpcStatus.equals("success")) {
        System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      }
      
      Assert.assertEquals("success", rpcStatus);
      
      serviceMap.put("service-method", "getTableDefinition");
      
      Map rc2 = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc2);
      
      String rpcStatus2 = (String)rc2.get("rpc-status");
      if(!rpcStatus2.equals("success")) {
        System.err.println("Failed to execute service: " + rc2.get("rpc-failure-code").toString() + " : " + (String)rc2.get("rpc-failure"));
      }
      
      Assert.assertEquals("success", rpcStatus2);
      
      Map tableDefinition = (Map) rc2.get("tableDefinition");
      Assert.assertNotNull("TableDefinition not found", tableDefinition);
      
      List fieldNames = (List) tableDefinition.get("fields");
      Assert.assertNotNull(fieldNames);
      Assert.assertEquals(7, fieldNames.size());
      Assert.assertEquals("RecordType", fieldNames.get(0));
      Assert.assertEquals("SnapshotTime",fieldNames.get(1));
      Assert.assertEquals("LoadNumber",fieldNames.get(2));
      Assert.assertEquals("LoaderId",fieldNames.get(3));
      Assert.assertEquals("StrType",fieldNames.get(4));
      Assert.assertEquals("BinType1",fieldNames.get(5));
      Assert.assertEquals("BinType2",fieldNames.get(6));
      List typeNames = (List) tableDefinition.get("types");
      Assert.assertNotNull(typeNames);
      Assert.assertEquals(7,typeNames.size());
      Assert.assertEquals("string",typeNames.get(0));
      Assert.assertEquals("bigdatetime",typeNames.get(1));
      Assert.assertEquals("integer",typeNames.get(2));
      Assert.assertEquals("string",typeNames.get(3));
      Assert.assertEquals("string",typeNames.get(4));
      Assert.assertEquals("binary",typeNames.get(5));
      Assert.assertEquals("binary",typeNames.get(6));
      
      List keyList = (List) tableDefinition.get("keys");
      Assert.assertNotNull(keyList);
      Assert.assertEquals(7,keyList.size());
      // Expected flags follow the keys list sent above: true, true, false, true, false, true,
      // false for indexes 0 to 6.
      Assert.assertTrue((Boolean)keyList.get(0));
      Assert.assertTrue((Boolean)keyList.get(1));
      Assert.assertFalse((Boolean)keyList.get(2));
      Assert.assertTrue((Boolean)keyList.get(3));
      Assert.assertFalse((Boolean)keyList.get(4));
      Assert.assertTrue((Boolean)keyList.get(5));
      Assert.assertFalse((Boolean)keyList.get(6));
    }
    
    /**
     * Creates a four-column table with force=false, then calls createTable again on the same table
     * name with force=true and renamed fields. It checks that the definition now shows the new
     * column names, which shows that the second call replaced the table.
     */
    @Test
    public void test_createTable_force()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "createTable");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER); 
      serviceArgs.put("tableName","TEST_"+System.currentTimeMillis());
      List fields = new ArrayList(4);
      List types = new ArrayList(4);
      List keys = new ArrayList(4);
      fields.add("RecordType");
      types.add("string");
      keys.add(true);
      fields.add("SnapshotTime");
      types.add("date");
      keys.add(true);
      fields.add("LoadNumber");
      types.add("integer");
      keys.add(false);
      fields.add("LoaderId");
      types.add("string");
      keys.add(true);
     
      
      serviceArgs.put("fields", fields);
      serviceArgs.put("types", types);
      serviceArgs.put("keys", keys);
      serviceArgs.put("force", false);
      serviceArgs.put("isRowtable", false);
      
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      if(!rpcStatus.equals("success")) {
        System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      }
      
      Assert.assertEquals("success", rpcStatus);
      
      serviceMap.put("service-method", "getTableDefinition");
      
      Map rc2 = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc2);
      
      String rpcStatus2 = (String)rc2.get("rpc-status");
      if(!rpcStatus2.equals("success")) {
        System.err.println("Failed to execute service: " + rc2.get("rpc-failure-code").toString() + " : " + (String)rc2.get("rpc-failure"));
      }
      
      Assert.assertEquals("success", rpcStatus2);
      
      Map tableDefinition = (Map) rc2.get("tableDefinition");
      Assert.assertNotNull("TableDefinition not found", tableDefinition);
      
      // The same list object was stored in serviceArgs, so clearing and refilling it changes what
      // the next request sends.
      fields.clear();
      fields.add("RecordType2");
      fields.add("SnapshotTime2");
      fields.add("LoadNumber2");
      fields.add("LoaderId2");
      
      // This clears the args map that serviceMap still points to, then puts back the adapterType,
      // discoveryArgs, schemaName and tableName of the table created above.
      String tableName = (String) serviceArgs.get("tableName");
      // serviceArgs is the same map that serviceMap holds under service-args, so rebuilding it in
      // place changes the next request without putting it into serviceMap again.
      serviceArgs.clear();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER);
      serviceArgs.put("tableName", tableName);
      serviceArgs.put("fields", fields);
      // types and keys are reused unchanged, so the new columns keep the original types and key
      // flags position by position.
      serviceArgs.put("types", types);
      serviceArgs.put("keys", keys);
      // force=true lets createTable proceed although a table with this name was created above.
      // isRowtable is also switched to true for the second creation.
      serviceArgs.put("force", true);
      serviceArgs.put("isRowtable", true);
      
      serviceMap.put("service-method", "createTable");
      Map rc3 = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc3);
      
      String rpcStatus3 = (String)rc3.get("rpc-status");
      if(!rpcStatus3.equals("success")) {
        System.err.println("Failed to execute service: " + rc3.get("rpc-failure-code").toString() + " : " + (String)rc3.get("rpc-failure"));
      }
      
      Assert.assertEquals("success", rpcStatus3);
      
      serviceMap.put("service-method", "getTableDefinition");
      
      Map rc4 = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc4);
      
      String rpcStatus4 = (String)rc4.get("rpc-status");
      if(!rpcStatus4.equals("success")) {
        System.err.println("Failed to execute service: " + rc4.get("rpc-failure-code").toString() + " : " + (String)rc4.get("rpc-failure"));
      }
      
      Assert.assertEquals("success", rpcStatus4);
      
      // These assertions read tableDefinition, refetched after the forced re-creation.
      tableDefinition = (Map) rc4.get("tableDefinition");
      List fieldNames = (List) tableDefinition.get("fields");
      Assert.assertNotNull(fieldNames);
      // Seeing the names with the suffix 2 shows that the read reflects the second creation, not
      // the first.
      Assert.assertEquals(4, fieldNames.size());
      Assert.assertEquals("RecordType2", fieldNames.get(0));
      Assert.assertEquals("SnapshotTime2",fieldNames.get(1));
      Assert.assertEquals("LoadNumber2",fieldNames.get(2));
      Assert.assertEquals("LoaderId2",fieldNames.get(3));
     
      List typeNames = (List) tableDefinition.get("types");
      Assert.assertNotNull(typeNames);
      Assert.assertEquals(4,typeNames.size());
      Assert.assertEquals("string",typeNames.get(0));
      Assert.assertEquals("bigdatetime",typeNames.get(1));
      Assert.assertEquals("integer",typeNames.get(2));
      Assert.assertEquals("string",typeNames.get(3));
     
      
      List keyList = (List) tableDefinition.get("keys");
      Assert.assertNotNull(keyList);
      Assert.assertEquals(4,keyList.size());
      Assert.assertTrue((Boolean)keyList.get(0));
      Assert.assertTrue((Boolean)keyList.get(1));
      Assert.assertFalse((Boolean)keyList.get(2));
      Assert.assertTrue((Boolean)keyList.get(3));
    
    }
    
    /**
     * force=true on a table name that does not exist yet must still succeed and produce the
     * requested four columns, so force does not require an existing table.
     */
    @Test
    public void test_createTable_force_noExisting()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "createTable");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER); 
      serviceArgs.put("tableName","TEST_"+System.currentTimeMillis());
      List fields = new ArrayList(4);
      List types = new ArrayList(4);
      List keys = new ArrayList(4);
      fields.add("RecordType");
      types.add("string");
      keys.add(true);
      fields.add("SnapshotTime");
      types.add("date");
      keys.add(true);
      fields.add("LoadNumber");
      types.add("integer");
      keys.add(false);
      fields.add("LoaderId");
      types.add("string");
      keys.add(true);
     
      
      serviceArgs.put("fields", fields);
      serviceArgs.put("types", types);
      serviceArgs.put("keys", keys);
      serviceArgs.put("force", true);
      serviceArgs.put("isRowtable", false);
      
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      if(!rpcStatus.equals("success")) {
        System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      }
      
      Assert.assertEquals("success", rpcStatus);
      
      serviceMap.put("service-method", "getTableDefinition");
      
      Map rc2 = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc2);
      
      String rpcStatus2 = (String)rc2.get("rpc-status");
      if(!rpcStatus2.equals("success")) {
        System.err.println("Failed to execute service: " + rc2.get("rpc-failure-code").toString() + " : " + (String)rc2.get("rpc-failure"));
      }
      
      Assert.assertEquals("success", rpcStatus2);
      
      Map tableDefinition = (Map) rc2.get("tableDefinition");
      Assert.assertNotNull("TableDefinition not found", tableDefinition);
      
      List fieldNames = (List) tableDefinition.get("fields");
      Assert.assertNotNull(fieldNames);
      Assert.assertEquals(4, fieldNames.size());
      Assert.assertEquals("RecordType", fieldNames.get(0));
      Assert.assertEquals("SnapshotTime",fieldNames.get(1));
      Assert.assertEquals("LoadNumber",fieldNames.get(2));
      Assert.assertEquals("LoaderId",fieldNames.get(3));
     
      List typeNames = (List) tableDefinition.get("types");
      Assert.assertNotNull(typeNames);
      Assert.assertEquals(4,typeNames.size());
      Assert.assertEquals("string",typeNames.get(0));
      Assert.assertEquals("bigdatetime",typeNames.get(1));
      Assert.assertEquals("integer",typeNames.get(2));
      Assert.assertEquals("string",typeNames.get(3));
     
      
      List keyList = (List) tableDefinition.get("keys");
      Assert.assertNotNull(keyList);
      Assert.assertEquals(4,keyList.size());
      Assert.assertTrue((Boolean)keyList.get(0));
      Assert.assertTrue((Boolean)keyList.get(1));
      Assert.assertFalse((Boolean)keyList.get(2));
      Assert.assertTrue((Boolean)keyList.get(3));
    }
    
    /**
     * fields is empty while types and keys each hold one entry, and createTable must fail with
     * 720021.
     */
    @Test
    public void test_createTable_noFields()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "createTable");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER); 
      serviceArgs.put("tableName","TEST_"+System.currentTimeMillis());
      List fields = new ArrayList(1);
      List types = new ArrayList(1);
      List keys = new ArrayList(1);
      types.add("integer");
      keys.add(true);
      
      serviceArgs.put("fields", fields);
      serviceArgs.put("types", types);
      serviceArgs.put("keys", keys);
      serviceArgs.put("force", false);
      serviceArgs.put("isRowtable", false);
      
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      // Printed without a guard, because failure is the expected outcome here. This requires
      // rpc-failure-code to be present, since calling toString on a missing code would throw.
      System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      Assert.assertEquals(720021, rc.get("rpc-failure-code"));
      
      
    }
    
    /**
     * types is empty while fields and keys each hold one entry, and createTable must fail with
     * 720022.
     */
    @Test
    public void test_createTable_noTypes()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "createTable");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER); 
      serviceArgs.put("tableName","TEST_"+System.currentTimeMillis());
      List fields = new ArrayList(1);
      List types = new ArrayList(1);
      List keys = new ArrayList(1);
      fields.add("INT_FIELD_1");
      
      keys.add(true);
      
      serviceArgs.put("fields", fields);
      serviceArgs.put("types", types);
      serviceArgs.put("keys", keys);
      serviceArgs.put("force", false);
      serviceArgs.put("isRowtable", false);
      
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      Assert.assertEquals(720022, rc.get("rpc-failure-code"));
      
      
    }
    
    /**
     * keys is empty while fields and types each hold one entry, and createTable must fail with
     * 720023.
     */
    @Test
    public void test_createTable_noKeys()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "createTable");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER); 
      serviceArgs.put("tableName","TEST_"+System.currentTimeMillis());
      List fields = new ArrayList(1);
      List types = new ArrayList(1);
      List keys = new ArrayList(1);
      fields.add("INT_FIELD_1");
      types.add("integer");
      
      
      serviceArgs.put("fields", fields);
      serviceArgs.put("types", types);
      serviceArgs.put("keys", keys);
      serviceArgs.put("force", false);
      serviceArgs.put("isRowtable", false);
      
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      Assert.assertEquals(720023, rc.get("rpc-failure-code"));
      
      
    }
    
    /**
     * Two calls with list lengths that do not match. First fields=1, types=2, keys=1 must fail
     * with 720024. Then, after the lists are edited in place, fields=1, types=1, keys=2 must fail
     * with 720025.
     */
    @Test
    public void test_createTable_mismatchedFields()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "createTable");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", s_hana_service);
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER); 
      serviceArgs.put("tableName","TEST_"+System.currentTimeMillis());
      List fields = new ArrayList(1);
      List types = new ArrayList(1);
      List keys = new ArrayList(1);
      fields.add("INT_FIELD_1");
      types.add("integer");
      types.add("string");
      keys.add(true);
      
      serviceArgs.put("fields", fields);
      serviceArgs.put("types", types);
      serviceArgs.put("keys", keys);
      serviceArgs.put("force", false);
      serviceArgs.put("isRowtable", false);
      
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus);
      System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      Assert.assertEquals(720024, rc.get("rpc-failure-code"));
      
      // Removing index 1 drops "string" and leaves types as [integer]; adding to keys makes it
      // [true, true]. The lists are edited in place, so the second call sends the new lengths
      // without rebuilding the request.
      types.remove(1);
      keys.add(true);
      Map rc2 = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc2);
      
      String rpcStatus2 = (String)rc2.get("rpc-status");
      Assert.assertEquals("failure", rpcStatus2);
      System.err.println("Failed to execute service: " + rc2.get("rpc-failure-code").toString() + " : " + (String)rc2.get("rpc-failure"));
      Assert.assertEquals(720025, rc2.get("rpc-failure-code"));
      
    }
    
    /**
     * The lists here are consistent (one field, one type, one key), but the data service "foo" is
     * not registered, so createTable must fail with 720026.
     */
    @Test
    public void test_createTable_invalidService()
    {
      System.out.println("running " + TestUtils.getMethodName());
      
      Map serviceMap = null; 
      
      serviceMap = createServiceMap(true);
      String serviceType = DISCOVERY_SERVICE; 
      
      serviceMap.put("service-type", serviceType);
      serviceMap.put("service-method", "createTable");
      
      Map serviceArgs = new HashMap();
      serviceArgs.put("adapterType", DB_IN_ADAPTER_TYPE);
      Map discoveryArgs = new HashMap();
      discoveryArgs.put("service", "foo");
      serviceArgs.put("discoveryArgs", discoveryArgs);
      serviceArgs.put("schemaName", HANA_USER); 
      serviceArgs.put("tableName","TEST_"+System.currentTimeMillis());
      List fields = new ArrayList(1);
      List types = new ArrayList(1);
      List keys = new ArrayList(1);
      fields.add("INT_FIELD_1");
      types.add("integer");
      
      keys.add(true);
      
      serviceArgs.put("fields", fields);
      serviceArgs.put("types", types);
      serviceArgs.put("keys", keys);
      serviceArgs.put("force", false);
      serviceArgs.put("isRowtable", false);
      
      serviceMap.put("service-args", serviceArgs);
      Map rc = s_node1.getServices().getClusterService().executeService(serviceMap);
      Assert.assertNotNull("return map is null", rc);
      
      String rpcStatus = (String)rc.get("rpc-status");
      Assert.assertEquals("failure",rpcStatus);
      System.err.println("Failed to execute service: " + rc.get("rpc-failure-code").toString() + " : " + (String)rc.get("rpc-failure"));
      Assert.assertEquals(720026, rc.get("rpc-failure-code"));
    }
   

  /**
   * Returns a new HashMap each call, so tests never share request maps. With withSessionId true it
   * copies the current s_sessionId under "session-id".
   */
  private static Map<String, Object> createServiceMap(boolean withSessionId) {
    HashMap<String, Object> map = new HashMap<String, Object>();
    if (withSessionId) {
      putSessionId(map);
    }
    return map;
  }

  /**
   * Puts an explicit session id rather than the shared s_sessionId.
   */
  private void putSessionId(Map<String, Object> serviceMap, String sid) {
    serviceMap.put("session-id", sid);
  }

  /**
   * Reads s_sessionId at call time, so maps built before login receive null.
   */
  private static void putSessionId(Map<String, Object> serviceMap) {
    serviceMap.put("session-id", s_sessionId);
  }

  /**
   * Used for the login request, which cannot carry a session id yet.
   */
  private static Map<String, Object> createServiceMap() {
    return createServiceMap(false);
  }

  /**
   * User name and password are sent as UTF-8 byte arrays, not as strings, under "login-user" and
   * "login-password".
   */
  private static void putLoginCredentials(Map<String, Object> serviceMap, String username, String password) {
    try {
      serviceMap.put("login-user", username.getBytes("UTF-8"));
      serviceMap.put("login-password", password.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      // assertNull with a non-null string always fails, so this acts as a forced failure that
      // reports the given text as the unexpected value.
      Assert.assertNull("unsupported encoding exception");
    }
  }


  /**
   * Logs in on s_node1. When updateSessionId is true, the returned id replaces s_sessionId, which
   * changes the session of every request built afterwards by createServiceMap(true).
   */
  private static String login(Map<String, Object> serviceMap, boolean updateSessionId, boolean expectedOK) {
    String sid = login(s_node1, serviceMap, expectedOK);
    if (updateSessionId) {
      s_sessionId = sid;
    } 
    return sid;
  }

  /**
   * Delegates with ClusterMethod.login as the RPC method.
   */
  private static String login(Node node, Map<String, Object> serviceMap, boolean expectedOK) {
    return login(node, ClusterMethod.login, serviceMap, expectedOK);
  }
        
  /**
   * Runs the given RPC method and checks its status. With expectedOK true it requires "success"
   * and a non-null session-id and returns that id. With expectedOK false it requires any status
   * other than "success" and returns null.
   */
  private static String login(Node node, RpcMethod api, Map<String, Object> serviceMap, boolean expectedOK) {
    Map map = null;
    String status = null;
    String sid = null;
    map = node.getServices().getRpcService().execute(api, serviceMap);
    
    Assert.assertNotNull(map );
    status = (String) map.get("rpc-status");
    Assert.assertNotNull(status);
    if (expectedOK) {
      if (!status.equals("success")) {
        printStatus(map);
        // Forced failure through assertNull on a non-null string, after the status map has been
        // printed.
        Assert.assertNull(api + "() : failed.");
      }
      sid = (String) map.get("session-id");
      Assert.assertNotNull(sid);
    } else {
      if (status.equals("success")) {
        printStatus(map);
        // In the negative case a successful login is itself the failure; the status is printed and
        // the test is failed the same way.
        Assert.assertNull("Cluster.login() : negative test failed.");
      } 
    }
    return sid;
  }
  
  /**
   * When updateSID is true, the shared session id is written into the request before logout and
   * cleared to null afterwards. Requests built by createServiceMap(true) after that carry no
   * session.
   */
  private void logout(Map<String, Object> serviceMap, boolean updateSID, boolean expectedOK) {
    if (updateSID) {
      serviceMap.put("session-id", s_sessionId);
    }
    logout(s_node1, serviceMap, expectedOK);
    if (updateSID) {
      s_sessionId = null;
    }

  }

  /**
   * Passes the label "Cluster.logout" along with the request.
   */
  private void logout(Node node, Map<String, Object> serviceMap, boolean expectedOK) {
    logout(node, "Cluster.logout", serviceMap, expectedOK);
  }
  
  /**
   * The RPC call always uses ClusterMethod.logout. With expectedOK true a status other than
   * "success" fails the test; with expectedOK false a "success" status fails it.
   */
  private void logout(Node node, String api, Map<String, Object> serviceMap, boolean expectedOK) {
    Map map = null;
    String status = null;
    
    map = node.getServices().getRpcService().execute(ClusterMethod.logout, serviceMap);
    Assert.assertNotNull(map );
    status = (String) map.get("rpc-status");
    Assert.assertNotNull(status);
    if (expectedOK) {
      if (!status.equals("success")) {
        printStatus(map);
        Assert.assertNull("Cluster.logout() : failed.");
      }
    } else {
      if (status.equals("success")) {
        printStatus(map);
        Assert.assertNull("Cluster.logout() : negative test failed.");
      } 
    }
  }

  /**
   * Forwards to TestUtils.printStatus so the failure details of an RPC reply reach the output.
   */
  private static void printStatus(Map<String, Object> map) {
    TestUtils.printStatus(map);
  }


  /**
   * Sets the name under which addDataService registers the service; tests later refer to it
   * through discoveryArgs "service".
   */
  private static void putDataServiceName(Map<String, Object> serviceMap, String name) {
    serviceMap.put("dataservice-name", name);
  }

  /**
   * Stores the attributes map by reference, so it can still be changed until the request is
   * executed.
   */
  private static void putDataServiceAttributes(Map<String, Object> serviceMap, Map<String, Object> dataServiceAttributesMap) {
    serviceMap.put("dataservice-attributes", dataServiceAttributesMap);
  }

  /**
   * Writes name and value straight into the given map, beside the other top-level request entries.
   */
  private static void putDataServiceAttribute(Map<String, Object> serviceMap, String name, String value) {
    serviceMap.put(name, value);
  }

  /**
   * Attaches the map of named properties under "dataservice-properties".
   */
  private static void putDataServiceProperties(Map<String, Object> serviceMap, Map<String, Object> propertiesMap) {
    serviceMap.put("dataservice-properties", propertiesMap);
  }

  /**
   * Each property is filed under its own name, and its value is itself a map that holds the
   * "default-value" wrapper.
   */
  private static void putDataServiceProperty(Map<String, Object> propertiesMap, String name, Map<String, Object> propertyMap) {
    propertiesMap.put(name, propertyMap);
  }

  /**
   * Defaults to encrypted=false, which is what all three registrations in this class use.
   */
  private static void putDataServicePropertyDefaultValue(Map<String, Object> propertyMap, Object defaultValue) {
    putDataServicePropertyDefaultValue(propertyMap, defaultValue, false);
  }

  /**
   * Always uses the key "default-value". Callers choose only the value and whether it is marked
   * encrypted.
   */
  private static void putDataServicePropertyDefaultValue(Map<String, Object> propertyMap, Object defaultValue, boolean encrypted) {
    putDataServicePropertyValue(propertyMap, "default-value", defaultValue, encrypted);
  }

  /**
   * Wraps the value as a two-entry TreeMap, {encrypted=<flag>, value=<value>}, kept in sorted key
   * order. A second call with the same key replaces the earlier wrapper.
   */
  private static void putDataServicePropertyValue(Map<String, Object> propertyMap, String key, Object value, boolean encrypted) {
    Map<String, Object> valueMap = new TreeMap<String, Object>();
    valueMap.put("encrypted", encrypted);
    valueMap.put("value", value);
    propertyMap.put(key, valueMap);
  }

}
