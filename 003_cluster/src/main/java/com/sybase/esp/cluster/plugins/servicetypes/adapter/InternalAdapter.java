/*
 * Runs discovery and table creation for one adapter configuration by launching a parser child
 * process on a free local port and driving it over XML-RPC. Each public operation begins with
 * startParser, which builds the command line, looks up the node name and a manager URL through the
 * cluster node service, and passes them to the child through its environment. startParser then
 * calls initLib, getSPConnectionTypes and getConnectionType in that order. Every later call sends
 * the session id and the cached connection pointer as its first two arguments. Each public
 * operation stops the child in a finally block, and shutdownParser clears the port, session id and
 * cached values, so the next operation starts a new child from scratch.
 */
package com.sybase.esp.cluster.plugins.servicetypes.adapter;

import com.sybase.esp.cluster.Services;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Adapter implementation that spawns an esp_parse process as a child process
 * and interacts with the parser via XMLRPC calls.
 * 
 */
public class InternalAdapter extends Adapter
{
   /**
    * Environment variable names under which startParser hands the node name, manager URL, session
    * id and hashed session id to the child process.
    */
   private final static String ESP_PARSE_NODE_NAME = "ESP_PARSE_NODE_NAME";
   private final static String ESP_PRIMARY_MANAGER = "ESP_PRIMARY_MANAGER";
   private final static String ESP_PARSE_SESSION_ID = "ESP_PARSE_SESSION_ID";
   private final static String ESP_PARSE_HASHED_SESSION_ID = "ESP_PARSE_HASHED_SESSION_ID";

   public static final String PARSE_HOST = "parseHost";
   /**
    * getClient builds every XML-RPC URL from this address and _port, so the child is always
    * reached on the loopback interface.
    */
   private static final String DEFAULT_PARSE_HOST = "127.0.0.1";

   /**
    * Keys read from each XML-RPC reply map. STATUS holds an integer where 0 means success, RESULT
    * holds the payload, and ERROR holds the message read by initLib.
    */
   private static final String STATUS = "status";
   private static final String RESULT = "result";
   private static final String ERROR = "error";

   /**
    * Guards creation and destruction of _process. startParser and shutdownParser both check
    * _process before taking this lock and again inside it.
    */
   private Object _processLock = new Object();
   /**
    * Port chosen by getEphemeral and passed to the child after -p. getClient uses it for every
    * call, and shutdownParser sets it to -1.
    */
   private int _port;
   private Process _process = null;
   /**
    * Values obtained from the child during initialization. Each is filled once per child process
    * and cleared by shutdownParser, so they are only valid for the session that produced them.
    */
   private boolean _libInitialized;
   private String _connTypesPtr;
   private String _connTypePtr;
   /**
    * Cluster services used to open a privileged session and to look up the local node and a
    * manager.
    */
   private Services m_services;
   /**
    * Random UUID created on each start. It is sent as the first argument of every XML-RPC call and
    * cleared on shutdown.
    */
   private String _sessionId;

   private static Logger LOGGER = Logger
         .getLogger(InternalAdapter.class);

   /**
    * Constructs an internally-configured parser instance.
    * 
    * @param services cluster services
    * @param config adapter config
    * 
    * @throws Exception error occurs
    */
   public InternalAdapter(Services services, AdapterConfig config)
         throws Exception
   {
      super(config);
      m_services = services;
   }

   /**
    * Spawns a new parser process, if not already running.
    * 
    * @throws Exception error occurs
    */
   private void startParser() throws Exception
   {
      LOGGER.trace("Entering InternalAdapter.start parser()");
      // Checked without the lock and again inside it, so concurrent callers start at most one
      // child; a caller that finds a child already set returns at once.
      if (_process == null)
      {
         synchronized (_processLock)
         {
            if (_process != null)
            {
               // someone else beat us to it
               return;
            }

            // The UUID kept in _sessionId goes with each XML-RPC call, while only its digest is
            // placed in the child's environment. The plain ESP_PARSE_SESSION_ID variable receives
            // the privileged admin session created below instead.
            _sessionId = UUID.randomUUID().toString();
            String hashedSessionId = hashSessionId(_sessionId);

            List<String> cmdLine = new ArrayList<String>();
            // The command line is the parser executable followed by -c, -p and the port number.
            cmdLine.add(getParseCommand());
            cmdLine.add("-c");
            cmdLine.add("-p");

            // The port comes from briefly binding and closing a server socket, so it was free when
            // chosen; the child is expected to bind it once started.
            _port = getEphemeral();
            cmdLine.add(String.valueOf(_port));

            // Privileged session named for discovery. It authorizes the node lookups below and is
            // passed to the child.
            String sessionId = m_services.getAdminService()
                  .newPrivilegedUserSession("DiscoveryService");

            String manager;
            String nodeName;
            Map nodeParams = new HashMap();
            nodeParams.put("session-id", sessionId);
            // getNode is called with only a session id, and the first entry of node-list is taken
            // as this node.
            Map m = m_services.getNodeService().getNode(nodeParams);

            // A failed lookup prints diagnostics to standard output and returns without starting
            // the child and without throwing.
            if (!"success".equals(m.get("rpc-status")))
            {
               System.out.println("Failed to get nodes");
               Utils.Debug.printStatus(nodeParams);
               return;
            }
            Object[] nodes = (Object[]) m.get("node-list");
            if (nodes == null || nodes.length == 0)
            {
               System.out.println("Missing or empty node list");
               Utils.Debug.print(m);
               return;
            }
            Map node = (Map) nodes[0];
            nodeName = (String) node.get("node-name");
            // If node-is-manager is true, this node's own node-url is the manager; otherwise the
            // first entry of a getNodes query filtered by node-type-manager supplies it.
            boolean isManager = Utils.getBooleanValue(node, "node-is-manager");
            manager = null;
            if (isManager)
            {
               // this node is a manager, so use its own url
               manager = (String) node.get("node-url");
            }
            else
            {
               // find a manager to use
               Map reqParams = new HashMap();
               reqParams.put("session-id", sessionId);
               reqParams.put("node-type", "node-type-manager");
               m = m_services.getNodeService().getNodes(reqParams);
               if (!"success".equals(m.get("rpc-status")))
               {
                  System.out.println("Failed to get nodes");
                  Utils.Debug.printStatus(reqParams);
                  return;
               }
               Object[] ns = (Object[]) m.get("node-list");
               if (ns == null || ns.length == 0)
               {
                  System.out.println("Missing or empty node list");
                  Utils.Debug.print(m);
                  return;
               }
               manager = (String) ((Map) ns[0]).get("node-url");
            }

            // pass session, manager and node to the parser process through
            // its environment
            ProcessBuilder builder = new ProcessBuilder(cmdLine);
            builder.environment().put(ESP_PARSE_SESSION_ID, sessionId);
            builder.environment()
                  .put(ESP_PARSE_HASHED_SESSION_ID, hashedSessionId);
            builder.environment().put(ESP_PRIMARY_MANAGER, manager);
            builder.environment().put(ESP_PARSE_NODE_NAME, nodeName);
            // redirect stderr to stdout
            builder.redirectErrorStream(true);
            
            Process p = null;
            int ch;
            // stdout and stderr arrive on one stream because of redirectErrorStream, so the first
            // line read below may come from either.
            p = builder.start();
            InputStream in = p.getInputStream();
            // wait for the first line of output (or end of stream) before
            // handing the output over to the logging thread
            while ((ch = in.read()) != '\n' && ch >= 0)
            {
               //do nothing
            }
            LOGGER.debug("esp_parse started");
            if (p != null && LOGGER != null)
            {
               // All output after the first newline is logged line by line by a background thread,
               // which also keeps reading the child's pipe for as long as it is open.
               new StreamReader(p.getInputStream(), LOGGER).start();
            }
            try
            {
               // These run in this order, and each caches its result. getConnectionType is called
               // again by every later operation and then returns the cached pointer.
               initLib();
               getSPConnectionTypes();
               getConnectionType();
            }
            catch (Exception e)
            {
               // _process is set first because shutdownParser returns early on null; this way it
               // destroys this child and resets the cached state before the exception propagates.
               _process = p;
               shutdownParser();
               throw e;
            }
            // Assigned last, so other threads see a non-null _process only once init has finished.
            // If any init call throws, the child is stopped and the state reset before rethrowing.
            _process = p;
         }
      }
      LOGGER.trace("Leaving InternalAdapter.start parser()");
   }
   
   /**
    * Hex-encodes the SHA-256 digest of the id's platform-default bytes, giving 64 lowercase
    * characters. %02x formats each signed byte as two hex digits, so byte -1 becomes ff and byte
    * 10 becomes 0a.
    */
   private String hashSessionId(String sessionID) throws Exception
   {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(sessionID.getBytes());
      StringBuilder hexString = new StringBuilder();

      for(byte b : hash)
      {
          hexString.append(String.format("%02x", b));
      }

      return hexString.toString();
   }

   /**
    * Tells the child parser process to initialize.
    * 
    * @throws Exception error occurs
    */
   private void initLib() throws Exception
   {
      LOGGER.trace("Entering InternalAdapter.initLib");
      // Runs at most once per child, because only shutdownParser clears the flag.
      if (!_libInitialized)
      {
         XmlRpcClient client = getClient();
         Vector v = new Vector();
         LOGGER.debug("Using new parser session id");
         v.add(_sessionId);
         // The reply carries a status and an error text. A nonzero status raises an exception that
         // includes the child's error text.
         Map result = (Map) client.execute("SpConnection.initLib", v);
         Integer status = (Integer) result.get(STATUS);
         String error = (String) result.get(ERROR);
         if (status != 0)
         {
            throw new Exception("xmlrpc call SpConnection.initLib() error: "
                  + error);
         }
         _libInitialized = true;
      }
      LOGGER.trace("Leaving InternalAdapter.initLib");
   }

   /**
    * Gets a list of supported connection types for the SP.
    * 
    * @throws Exception error occurs
    */
   private void getSPConnectionTypes() throws Exception
   {
      LOGGER.trace("Entering InternalAdapter.getSPConnectionTypes()");
      LOGGER.debug("getConnectionTypes, _connTypesPtr = " + _connTypesPtr);
      // Fetched once per child. The returned pointer string is cached, and
      // ConnectionTypes.getTypes is then called with the session id; its reply is not read.
      if (_connTypesPtr == null)
      {
         XmlRpcClient client = getClient();
         Vector v = new Vector();
         v.add(_sessionId);
         Map result = (Map) client.execute("SpConnection.getConnectionTypes", v);
         Integer status = (Integer) result.get(STATUS);
         String ptr = (String) result.get(RESULT);
         // Only the numeric status is reported here, not a message from the child.
         if (status != 0)
         {
            throw new Exception(
                  "xmlrpc call SpConnection.getConnectionTypes() failed, with code: "
                        + status);
         }
         _connTypesPtr = ptr;
         v.clear();
         v.add(_sessionId);
         client.execute("ConnectionTypes.getTypes", v);
      }
      LOGGER.debug("getConnectionTypes, returning _connTypesPtr = " + _connTypesPtr);
      LOGGER.trace("Leaving InternalAdapter.getSPConnectionTypes()");
   }

   /**
    * Gets a pointer to the connection type for this connection.
    * 
    * @return connection type pointer
    * 
    * @throws Exception error occurs
    */
   private String getConnectionType() throws Exception
   {
      LOGGER.trace("Entering InternalAdapter.getConnectionType()");
      // Two calls resolve the pointer. The config id maps to a connection type id, which then
      // yields the connection pointer that later calls send as their second argument.
      if (_connTypePtr == null)
      {
         XmlRpcClient client = getClient();
         Vector v = new Vector();
         v.add(_sessionId);
         v.add(_config.getId());
         Map result = (Map) client.execute("ConnectionTypes.getConnectionType",
               v);
         Integer status = (Integer) result.get(STATUS);
         String typeId = (String) result.get(RESULT);
         if (status != 0)
         {
            throw new Exception(
                  "xmlrpc call ConnectionTypes.getConnectionType() failed, with code: "
                        + status);
         }
         v.clear();
         v.add(_sessionId);
         v.add(typeId);// connectiontype
         result = (Map) client.execute("ConnectionType.getConnection", v);
         status = (Integer) result.get(STATUS);
         String connPtr = (String) result.get(RESULT);
         // getError needs the connection type, so only the status code is reported here.
         if (status != 0)
         {
            String s = "ConnectionType.getConnection() failed, with code: "
                  + status;
            throw new Exception(s);
         }
         // Cached only after both calls succeed, so a failure leaves it null and the next call
         // repeats both steps.
         _connTypePtr = connPtr;
      }
      LOGGER.trace("getConnectionType, returning _connTypePtr = " + _connTypePtr);
      return _connTypePtr;
   }

   @Override
   public boolean canDiscover() throws Exception
   {
      // Starts a child, asks whether this connection supports discovery, and stops the child in
      // finally. A null result raises an exception, and any exception, including that one, is
      // logged with the config id and rethrown wrapped.
      LOGGER.trace("Entering InternalAdapter.canDiscover()");
      try
      {
         startParser();
         XmlRpcClient client = getClient();

         List<Object> params = new ArrayList<Object>();
         params.add(_sessionId);
         params.add(getConnectionType());
         Map result = (Map) client.execute("Connection.canDiscover", params);
         Boolean canDiscover = Utils.getBooleanValue(result, RESULT);
         if (canDiscover == null)
         {
            // This exception is caught by the catch below, which logs and wraps it again.
            Message._702013.warn(LOGGER, _config.getId());
            throw new Exception(Message._702013.getMessage(_config.getId()));
         }
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("canDiscover = " + canDiscover);
         }
         LOGGER.trace("Leaving InternalAdapter.canDiscover()");
         // The Boolean is unboxed on return, and the finally block still stops the child
         // afterwards.
         return canDiscover;
      }
      catch (Exception e)
      {
         Message._702013.warn(LOGGER, e, _config.getId());
         throw new Exception(Message._702013.getMessage(_config.getId()), e);
      }
      finally
      {
         // stop parser subprocess between calls
         shutdownParser();
      }
   }

   /**
    * Stores parameter key-value pairs in the parser instance.
    * 
    * @param params parameters
    * 
    * @throws Exception error occurs
    */
   private void setParams(Map<String, Object> params) throws Exception
   {
      // Sends the map as a count followed by parallel key and value lists built in one pass over
      // keySet, so keys.get(i) pairs with values.get(i). For {a=1, b=2}, the arguments after the
      // session and pointer are 2, [a, b], [1, 2], in the map's iteration order.
      LOGGER.trace("Entering InternalAdapter.setParams()");
      XmlRpcClient client = getClient();
      Vector v = new Vector();
      v.add(_sessionId);
      v.add(getConnectionType());

      v.add(params.size());
      List<String> keys = new ArrayList<String>();
      List<Object> values = new ArrayList<Object>();
      for (String key : params.keySet())
      {
         keys.add(key);
         values.add(params.get(key));
      }
      v.add(keys);
      v.add(values);
      Map result = (Map) client.execute("Connection.setParams", v);
      Integer status = (Integer) result.get(STATUS);
      // On failure, the child's last error text is fetched with a further call and placed in the
      // exception message.
      if (status != 0)
      {
         String s = "xmlrpc call Connection.setParams() failed with msg: "
               + getError();
         throw new Exception(s);
      }
      LOGGER.trace("Leaving InternalAdapter.setParams()");
   }

   /**
    * Gets the last error message from the parser instance.
    * 
    * @return message
    * 
    * @throws Exception error occurs
    */
   private String getError() throws Exception
   {
      // Asks the child for its last error on this connection. A nonzero status is logged and
      // returned as the text "Unknown error" rather than thrown, so the messages built by callers
      // still get some text.
      LOGGER.trace("Entering InternalAdapter.getError()");
      XmlRpcClient client = getClient();
      Vector v = new Vector();
      v.add(_sessionId);
      v.add(getConnectionType());
      Map result = (Map) client.execute("Connection.getError", v);
      Integer status = (Integer) result.get(STATUS);
      String error = (String) result.get(RESULT);

      LOGGER.trace("Leaving InternalAdapter.setParams()");
      if (status.intValue() != 0)
      {
         LOGGER.error("xmlrpc call Connection.getError() failed, with code: "
               + status);

         return "Unknown error";
      }
      return error;
   }

   /**
    * Calls the reset() method on the parser instance.
    * 
    * @throws Exception error occurs
    */
   private void reset() throws Exception
   {
      // Called right after setParams by each public operation that sends parameters. A nonzero
      // status throws with the child's error text.
      LOGGER.trace("Entering InternalAdapter.reset()");
      XmlRpcClient client = getClient();
      Vector v = new Vector();
      v.add(_sessionId);
      v.add(getConnectionType());
      Map result = (Map) client.execute("Connection.reset", v);
      int status = ((Integer) result.get(STATUS)).intValue();
      if (status != 0)
      {
         String s = "xmlrpc call Connection.reset() failed msg: " + getError();
         LOGGER.error(s);
         throw new Exception(s);
      }
      LOGGER.trace("Leaving InternalAdapter.reset()");
   }

   /**
    * Kills the esp_parse subprocess and resets internal state.
    */
   private void shutdownParser()
   {
      // Destroys the child and waits for it to exit; an interrupt during the wait is swallowed and
      // the reset below still happens.
      if (_process != null)
      {
         synchronized (_processLock)
         {
            if (_process == null)
            {
               // someone else beat us to it
               return;
            }
            _process.destroy();
            try
            {
               _process.waitFor();
            }
            catch (InterruptedException e)
            {
               // ignore
            }
         }
         // Runs outside the lock, but only in the thread that found _process non-null under it.
         // Afterwards getClient targets port -1 until the next start assigns a new port.
         _port = -1;
         
         _libInitialized = false;
         _connTypesPtr = null;
         _connTypePtr = null;
         _process= null;
         _sessionId = null;
      }
      // Logged even when no child was running.
      LOGGER.debug("esp_parse stopped");
   }

   private String getParseCommand()
   {
      // Builds home, separator, bin, separator, esp_parse from the configured home and the
      // platform separator. For example, home /opt/x on Unix gives /opt/x/bin/esp_parse; no file
      // extension is added.
      return new StringBuffer(_config.getEspHome()).append(
            System.getProperty("file.separator")).append("bin").append(
            System.getProperty("file.separator")).append("esp_parse")
            .toString();
   }

   private synchronized XmlRpcClient getClient() throws Exception
   {
      XmlRpcClientConfigImpl xrcc = null;
       String destURL = null;
       URL target = null;

       destURL = MessageFormat.format("http://{0}:{1,number,#}/RPC2", DEFAULT_PARSE_HOST, _port);

       // create default config
       xrcc = new XmlRpcClientConfigImpl();

       target = new URL(destURL);
       xrcc.setServerURL(target);
       // Extensions are enabled, and both timeouts are 60000 ms, so a child that does not answer
       // makes the call fail after a minute.
       xrcc.setEnabledForExtensions(true);
       xrcc.setConnectionTimeout(60000);
       xrcc.setReplyTimeout(60000);

       // instantiate the client
       XmlRpcClient client = new XmlRpcClient();
       client.setConfig(xrcc);
       
       return client;
   }

   @Override
   public Map<String, Boolean> getCapabilities(Map<String, Object> params) throws Exception
   {
      // Parameters are sent only when the config requires a connection. Each Capability constant
      // is then queried in turn and stored under its toString name, with any unreadable answer
      // recorded as false.
      LOGGER.trace("Entering InternalAdapter.getCapabilities()");
      try
      {
         startParser();
         // don't do setparams if the adapter doesn't require a connection for
         // getCapabilities
         if (_config.isConnRequiredForCapabilities())
         {
            setParams(params);
            reset();
         }

         // Sized to the number of constants, since each constant gets exactly one entry.
         Map<String, Boolean> map = new HashMap<String, Boolean>(Capability.values().length);
         for (Capability cap : Capability.values())
         {
            map.put(cap.toString(), getCapability(cap));
         }
         LOGGER.trace("Leaving InternalAdapter.getCapabilities()");
         return map;
      }
      finally
      {
         // stop parser subprocess between calls
         shutdownParser();
      }
   }

   @Override
   public List<String> getSchemaNames(Map<String, Object> params) throws Exception
   {
      // Each operation runs in this order: start, setParams, reset, then the query with session id
      // and pointer. A nonzero status or a null result throws with the child's error text.
      LOGGER.trace("Entering InternalAdapter.getSchemaNames()");
      try
      {
         startParser();
         setParams(params);
         reset();
         XmlRpcClient client = getClient();
         Vector v = new Vector();
         v.add(_sessionId);
         v.add(getConnectionType());

         Map map = (Map) client.execute("Connection.getSchemaNames", v);
         Integer status = (Integer) map.get(STATUS);
         Object[] schemas = (Object[]) map.get(RESULT);
         ArrayList<String> schemaNames = new ArrayList<String>();
         if (status != 0 || schemas == null)
         {
            String s = "xmlrpc call Connection.getSchemaNames() failed with msg: " + getError();
            LOGGER.error(s);
            throw new Exception(s);
         }
         else
         {
            // Each element is cast to String, so a non-string element raises ClassCastException.
            for (Object schema : schemas)
            {
               String s = (String) schema;
               schemaNames.add(s);
            }
         }

         LOGGER.trace("Leaving InternalAdapter.getSchemaNames()");
         return schemaNames;
      }
      finally
      {
         // stop parser subprocess between calls
         shutdownParser();
      }
   }

   @Override
   public List<String> getTableNames(String schemaName, Map<String, Object> params)
         throws Exception
   {
      LOGGER.trace("Entering InternalAdapter.getTableNames()");
      try
      {
         startParser();
         setParams(params);
         reset();
         XmlRpcClient client = getClient();
         Vector v = new Vector();
         v.add(_sessionId);
         v.add(getConnectionType());
         // A null schema name becomes an empty string, and surrounding whitespace is trimmed
         // before sending.
         v.add(StringUtils.trimToEmpty(schemaName));

         Map map = (Map) client.execute("Connection.getTableNames", v);
         Integer status = (Integer) map.get(STATUS);
         Object[] tables = (Object[]) map.get(RESULT);
         if (status != 0 || tables == null)
         {
            String s = "xmlrpc call Connection.getTableNames() failed with msg: " + getError();
            LOGGER.error(s);
            throw new Exception(s);
         }
         ArrayList<String> tableNames = new ArrayList<String>(tables.length);
         for (Object table : tables)
         {
            String s = (String) table;
            tableNames.add(s);
         }
         LOGGER.trace("Leaving InternalAdapter.getTableNames()");
         return tableNames;
      }
      finally
      {
         // stop parser subprocess between calls
         shutdownParser();
      }
   }

   @Override
   public DiscoveredTable getTableDefinition(String schemaName, String tableName,
         Map<String, Object> params) throws Exception
   {
      // Sends the same four arguments to three queries in turn, for field names, types and keys,
      // and combines them into one DiscoveredTable named with the untrimmed tableName argument.
      LOGGER.trace("Entering InternalAdapter.getTableDefinition()");
      try
      {
         startParser();
         setParams(params);
         reset();
         XmlRpcClient client = getClient();
         Vector v = new Vector();
         v.add(_sessionId);
         v.add(getConnectionType());
         v.add(StringUtils.trimToEmpty(schemaName));
         v.add(StringUtils.trimToEmpty(tableName));

         // get field names
         Map map = (Map) client.execute("Connection.getFieldNames", v);
         Integer status = (Integer) map.get(STATUS);
         Object[] fields = (Object[]) map.get(RESULT);
         if (status != 0 || fields == null)
         {
            String s = "xmlrpc call Connection.getFieldNames() failed with msg: " + getError();
            LOGGER.error(s);
            throw new Exception(s);
         }
         ArrayList<String> fieldNames = new ArrayList<String>(fields.length);
         for (Object field : fields)
         {
            fieldNames.add((String) field);
         }

         // get corresponding field types
         map = (Map) client.execute("Connection.getFieldTypes", v);
         status = (Integer) map.get(STATUS);
         Object[] types = (Object[]) map.get(RESULT);
         if (status != 0 || types == null)
         {
            String s = "xmlrpc call Connection.getFieldTypes() failed with msg: " + getError();
            LOGGER.error(s);
            throw new Exception(s);
         }
         // Types are copied as returned, with no padding to the field count.
         ArrayList<String> fieldTypes = new ArrayList<String>(types.length);
         for (Object type : types)
         {
            fieldTypes.add((String) type);
         }

         // get corresponding field keys
         map = (Map) client.execute("Connection.getFieldKeys", v);
         status = (Integer) map.get(STATUS);
         Object[] keys = (Object[]) map.get(RESULT);
         if (status != 0 || keys == null)
         {
            String s = "xmlrpc call Connection.getFieldKeys() failed with msg: " + getError();
            LOGGER.error(s);
            throw new Exception(s);
         }
         ArrayList<Boolean> fieldKeys = new ArrayList<Boolean>(keys.length);
         // The key list always matches the field count. For 3 fields and keys [true], the result
         // is [true, false, false]; keys beyond the field count are ignored.
         for (int i = 0; i < fieldNames.size(); i++)
         {
            // if we have more fields than keys, fill up missing keys with false values
            fieldKeys.add((keys.length> i)?Boolean.valueOf((Boolean) keys[i]):false);
         }

         LOGGER.trace("Leaving InternalAdapter.getTableNames()");
         return new DiscoveredTable(tableName, fieldNames, fieldTypes, fieldKeys);
      }
      finally
      {
         // stop parser subprocess between calls
         shutdownParser();
      }
   }

   @Override
   public void createTable(Map<String, Object> params, String schemaName, String tableName,
         List<String> fieldNames, List<String> fieldTypes, List<Boolean> fieldKeys,
         boolean createTableIfNeeded, boolean isWindowSchema) throws Exception
   {
      LOGGER.trace("Entering InternalAdapter.createTable()");
      try
      {
         // Sends the field lists and both flags to the child after the usual start, setParams and
         // reset sequence.
         startParser();
         setParams(params);
         reset();
         XmlRpcClient client = getClient();
         Vector v = new Vector();
         v.add(_sessionId);
         v.add(getConnectionType());
         v.add(StringUtils.trimToEmpty(schemaName));
         v.add(StringUtils.trimToEmpty(tableName));
         v.add(fieldNames);
         v.add(fieldTypes);
         v.add(fieldKeys);
         v.add(createTableIfNeeded);
         v.add(isWindowSchema);

         Map map = (Map) client.execute("Connection.createTable", v);
         Integer status = (Integer) map.get(STATUS);
         // The Boolean result is unboxed in the check below, and creation counts as success only
         // when it is true.
         Boolean actuallyCreated = (Boolean) map.get(RESULT);
         if (status != 0 || !actuallyCreated)
         {
            String s = "xmlrpc call Connection.createTable() failed with msg: " + getError();
            LOGGER.error(s);
            throw new Exception(s);
         }
      }
      finally
      {
         // stop parser subprocess between calls
         shutdownParser();
      }
      // Logged only on success, after the finally block has already stopped the child.
      LOGGER.trace("Leaving InternalAdapter.createTable()");
   }

   /**
    * Binding port 0 lets the operating system pick a free port. The socket is closed right away
    * and the number is returned; a bind failure is rethrown unchanged.
    */
   private int getEphemeral() throws IOException
   {
      ServerSocket ss = null;
      int port = 0;
      try
      {
         ss = new ServerSocket(port);
         int lport = ss.getLocalPort();
         ss.close();
         return lport;
      }
      catch (IOException e)
      {
         throw e;
      }
   }

   private Boolean getCapability(Capability cap) throws Exception
   {
      // Sends the capability name and parses the first element of the result array with
      // Boolean.parseBoolean, so only the string true, in any letter case, yields true. A nonzero
      // status or an empty array logs an info message and returns false.
      LOGGER.trace("Entering InternalAdapter.getCapability()");
      List<Object> params = new ArrayList<Object>();
      params.add(_sessionId);
      params.add(getConnectionType());
      params.add(cap.toString());

      XmlRpcClient client = getClient();
      Map result = (Map) client.execute("Connection.getCapability", params);

      Integer status = ((Integer) result.get(STATUS)).intValue();
      Object[] capabilities = (Object[]) result.get(RESULT);
      if (status == null || status.intValue() != 0 || capabilities.length == 0)
      {
         Message._702019.info(LOGGER, cap.toString(), _config.getId());
         // if we couldn't read the capability returned, default to false
         return false;
      }
      else
      {
         boolean value = Boolean.parseBoolean((String) capabilities[0]);
         LOGGER.trace("Leaving InternalAdapter.getCapability()");
         return value;
      }
   }

   /**
    * Copies each line of the child's combined output to the given logger at info level until end
    * of stream. Read errors are logged at debug level, and both readers are closed quietly.
    */
   class StreamReader extends Thread
   {
      private InputStream m_in;
      private Logger m_logger;

      public StreamReader(InputStream in, Logger logger)
      {
         m_in = in;
         m_logger = logger;
      }

      @Override
      public void run()
      {
         InputStreamReader r = null;
         BufferedReader br = null;
         try
         {
            r = new InputStreamReader(m_in);
            br = new BufferedReader(r);
            String line = null;

            // read until the pipe has been closed (eof)
            while ((line = br.readLine()) != null)
            {
               m_logger.info(line);
            }
         }
         catch (Exception e)
         {
            Message._702050.debug(LOGGER, e);
         }
         finally
         {
            try
            {
               if (br != null)
               {
                  br.close();
               }
            }
            catch (Exception e)
            {
               // ignore
            }
            try
            {
               if (r != null)
               {
                  r.close();
               }
            }
            catch (Exception e)
            {
               // ignore
            }
         }
         // Logged once the stream has ended or reading has failed.
         Message._702051.info(LOGGER);
      }
   }

}
