/*
 * Keeps a process-wide table of XML-RPC connections to a project server, keyed by integer tokens,
 * and wraps each remote call the server offers in a Java method. connect logs in through the
 * supplied Credentials and registers the resulting session, while init registers an already-known
 * session id without a login round trip; both return the token that the other calls take. Most
 * calls look the token up under the shared read lock, send the session id as the first argument of
 * a "cimarron."-prefixed remote method, check a status integer in the reply, and then copy typed
 * fields into return values or caller-supplied maps and lists. The connection table, lock and
 * token counter are static and shared by every instance, whereas the XmlRpcClient belongs to the
 * instance and serves all connections because each call passes that connection's own
 * configuration. disconnect drops a token from the table, while deinit only blanks the stored
 * fields.
 */
package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.adapter.AdapterController;
import com.sybase.esp.sdk.exception.DebuggerErrorException;
import com.sybase.esp.sdk.exception.ProjectErrorException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.login.LoginException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfig;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * <p>
 * Singleton project gateway.
 * </p>
 */
public final class ProjectGateway
{
   /**
    * Singleton instance
    */
   public static ProjectGateway INSTANCE = new ProjectGateway();
   
   /**
    * Gets the project session id
    * @return Project session id, or null if the token is unknown
    */
   public String getSessionId(int token)
   {
      // A token that was passed to deinit but not to disconnect is still found, and because deinit
      // cleared its session field this method also returns null for it.
      String sessionID = null;
      try
      {
         // The read lock lets many lookups run side by side while keeping them out of the
         // write-locked sections in connect, init, disconnect and deinit.
         m_lock.readLock().lock();
         ProjectConnection connection = m_projectConnections.get(Integer.valueOf(token));
         if(null != connection)
            sessionID = connection.m_projectSessionId;
      }
      finally
      {
         // Unlocking in finally means the read lock is released even if the map lookup throws.
         m_lock.readLock().unlock();
      }
      return sessionID;
   }

   /**
    * Connect to project server.
    *
    * @return Connection token
    * @throws IOException
    * @throws LoginException
    */
   public int connect(String host, int port, boolean ssl, Credentials credentials) throws IOException, LoginException
   {
      // Install security provider ?
      if(ssl && !SDK.g_sslProviderInstalled.get())
         CertTrustProvider.install(SDK.g_sslProviderInstalled);
      
      // Create URL 
      StringBuilder buf = new StringBuilder();
      Formatter formatter = new Formatter(buf);
      formatter.format("%s://%s:%d/RPC2", (ssl ? "https" : "http"), host, port);

      // Create configuration
      XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
      // new URL throws MalformedURLException, which is an IOException, when the text can't form a
      // valid URL, so a bad host fails here before the login call.
      config.setServerURL(new URL(formatter.toString()));

      // Establish session with credentials
      Object[] args = credentials.formatProjectCredentials();
      String sessionID = null;
      HashMap<Object, Object> response = null;

      try
      {
         // The cast expects the login reply to be a struct; the server URL comes from config, so
         // the same client can log in to any number of servers.
         response = (HashMap<Object, Object>)m_client.execute(config, credentials.getProjectAuthenticationMethodName(), args);
      }
      catch (XmlRpcException e)
      {
         // Only transport and XML-RPC faults become an IOException here, with the URL and the
         // fault message in its text; the XmlRpcException is not passed on as the cause.
         throw new java.io.IOException("Login failed: " + formatter.toString() + " (" + e.getMessage() + ")");
      }

      // The session id that every later call sends as its first argument comes from the
      // Credentials object's reading of this reply.
      sessionID = credentials.interpretProjectResponse(response);

      // Create structure
      ProjectConnection connection = new ProjectConnection();
      // The record is filled in completely before it is put in the shared map, so other threads
      // reading the map get a fully set record.
      connection.m_projectUri = formatter.toString();
      connection.m_projectConfig = config;
      connection.m_projectSessionId = sessionID;
 
      try
      {
         // Incrementing and inserting under the write lock keeps two concurrent connects from
         // taking the same token. The counter starts at 100, so the first token returned is 101,
         // the next 102, and a token is not handed out again after disconnect.
         m_lock.writeLock().lock();
         ++m_tokenCount;
         m_projectConnections.put(Integer.valueOf(m_tokenCount), connection);
         // Returning inside try still runs the finally block, so the write lock is released after
         // the return value is taken.
         return m_tokenCount;
      }
      finally
      {
         // Releasing in finally also covers a failure of put, so the write lock is never left held
         // by this method.
         m_lock.writeLock().unlock();         
      }
   }

   /**
    * Registers a connection to the project server using an existing session id.
    *
    * @return Connection token
    * @throws LoginException 
    * @throws IOException 
    */
   public int init(String host, int port, boolean ssl, Credentials credentials, String sessionID) throws LoginException, IOException
   {
      // Install security provider ?
      if(ssl && !SDK.g_sslProviderInstalled.get())
         CertTrustProvider.install(SDK.g_sslProviderInstalled);
          
      // Create URL 
      StringBuilder buf = new StringBuilder();
      // Builds the same URL form as connect. No login request is sent: the given sessionID is
      // stored as passed, and whether the server accepts it only shows when a later call returns a
      // nonzero status.
      Formatter formatter = new Formatter(buf);
      formatter.format("%s://%s:%d/RPC2", (ssl ? "https" : "http"), host, port);

      // Create configuration
      XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
      config.setServerURL(new URL(formatter.toString()));

      // Create structure
      ProjectConnection connection = new ProjectConnection();
      connection.m_projectUri = formatter.toString();
      connection.m_projectConfig = config;
      connection.m_projectSessionId = sessionID;
 
      try
      {
         // This shares the counter with connect, so tokens from both methods come from one
         // increasing sequence and never collide.
         m_lock.writeLock().lock();
         ++m_tokenCount;
         m_projectConnections.put(Integer.valueOf(m_tokenCount), connection);
         return m_tokenCount;
      }
      finally
      {
         m_lock.writeLock().unlock();         
      }
   }

   /**
    * Disconnect from project server.
    */
   public void disconnect(int token)
   {
      try
      {
         // Removing an unknown or already removed token does nothing. After removal, calls that
         // look the token up throw IllegalStateException and getSessionId returns null.
         m_lock.writeLock().lock();
         m_projectConnections.remove(Integer.valueOf(token));
      }
      finally
      {
         // The finally block releases the write lock whether or not the token existed.
         m_lock.writeLock().unlock();         
      }
   }

   /**
    * Clear connection structure.
    */
   public void deinit(int token)
   {
      try
      {
         // Unlike disconnect, the entry stays in the map with its three fields set to null, so
         // later lookups of this token still find the record; disconnect is what removes it.
         m_lock.writeLock().lock();
         ProjectConnection connection = m_projectConnections.get(Integer.valueOf(token));
         // An unknown token is ignored, and the finally block still releases the write lock on
         // this early return.
         if(null == connection)
            return;
         
         connection.m_projectUri = null;
         connection.m_projectConfig = null;
         connection.m_projectSessionId = null;
      }
      finally
      {
         m_lock.writeLock().unlock();         
      }
   }
   
   /**
    * Gets stream channel address (port, host) the server is currently listening on.
    * @throws IOException
    */
   public synchronized void getDataGateway(int token, Map<String, Object> result) throws IOException
   {
      // These checks only run when assertions are enabled. Without them a token of 0 or below
      // still fails at the lookup below, since issued tokens start at 101.
      assert(token>0);
      assert(null!=result);
      // Writing the port and host into this caller-supplied map is how the method returns its
      // result.
      assert(result instanceof Map<?, ?>);
      
      ProjectConnection connection = null;
      
      try
      {
         // The read lock only covers the lookup; the remote call below runs without it, so a slow
         // server does not hold up connect or disconnect. The synchronized modifier still makes
         // any other synchronized call on this instance wait for the whole round trip.
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         // Once the lock is released the local reference keeps working even if another thread
         // disconnects the token meanwhile.
         m_lock.readLock().unlock();
      }

      // The session id is the first argument of every remote call in this class; here it is the
      // only one.
      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         // The same XmlRpcClient serves every connection; passing this connection's config is what
         // picks the server URL for this call.
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GWY_GETGATEWAY.method(), args);
      }
      catch (XmlRpcException e)
      {
         // Transport or XML-RPC faults become an IOException naming the connection's URI, while
         // errors the server reports in a normal reply are handled by the status check below.
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      // A status of 0 means success; any other value throws ProjectErrorException, which is given
      // the whole reply. A reply without a status entry makes the unboxing throw
      // NullPointerException.
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      // The caller's map receives exactly two entries under the literal keys "port" and "host",
      // replacing any earlier values under those keys; the port object is copied as the server
      // sent it.
      result.put("port", response.get(RpcConstants.PORT.val));
      result.put("host", (String)response.get(RpcConstants.HOST.val));
   }

   /**
    * Uses the same lookup, call and status check as getDataGateway but returns only the integer
    * under "port" in the reply.
    */
   public synchronized int getKerberosServerPort(int token) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_KERBEROS_SERVER.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);

      // Unboxing expects an integer port; a reply without that entry throws NullPointerException
      // here.
      int port = ((Integer)response.get(RpcConstants.PORT.val)).intValue();

      return port;
   }

   /**
    * Returns true on a zero status and otherwise throws, so it never returns false; an exception
    * is how a failed ping shows up.
    */
   public synchronized boolean ping(int token) throws IOException
   {
      assert( token > 0 );

      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.PING.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);

      return true;
   }

   /**
    * After a zero status the integer flag is decoded: 0 gives false and any other value, such as 1
    * or -1, gives true.
    */
   public synchronized boolean isQuiesced(int token) throws IOException
   {
      assert( token > 0 );

      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.IS_QUIESCED.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      int flag = ((Integer)response.get(RpcConstants.FLAG.val)).intValue();

      if (0 == flag)
         return false;
      else
         return true;
   }

   /**
    * Sends the request and only checks its status. Nothing is returned, and the connection record
    * stays registered until disconnect is called.
    */
   public synchronized void immediateExit(int token) throws IOException
   {
      assert( token > 0 );

      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.IMMEDIATE_EXIT.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
   }
   
   /**
    * Appends to the two caller lists without clearing them and keeps them index-aligned: element i
    * of streamNames belongs with element i of streamIds.
    */
   public synchronized void getBaseStreams(int token, List<String> streamNames, List<Integer> streamIds) throws IOException
   {
      assert(token>0);
      assert(null!=streamNames);
      assert(null!=streamIds);
      
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_BASE_STREAMS.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      // The loop runs streamNum times and indexes both arrays, so they must hold at least that
      // many entries. Example: streamNum 2, streamNames ["A","B"] and streamIds [7,9] append
      // "A","B" and 7,9.
      int numStreams = ((Integer)response.get(RpcConstants.NO_STREAMS.val)).intValue();
      Object[] streamNamesObj = (Object[])response.get(RpcConstants.STREAM_NAMES.val);
      Object[] streamIdsObj = (Object[])response.get(RpcConstants.STREAM_IDS.val);
      
      for(int ii=0; ii<numStreams; ii++)
      {
         // new String gives a separate String object with the same characters as the reply's
         // value.
         streamNames.add( new String((String)streamNamesObj[ii]));
         streamIds.add( (Integer)streamIdsObj[ii]);
      }
   }

   /**
    * Identical to getBaseStreams except for the remote method it calls; the same append-only,
    * index-aligned filling of both lists applies.
    */
   public synchronized void getDerivedStreams(int token, List<String> streamNames, List<Integer> streamIds) throws IOException
   {
      assert(token>0);
      assert(null!=streamNames);
      assert(null!=streamIds);
      
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_DERIVED_STREAMS.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      int numStreams = ((Integer)response.get(RpcConstants.NO_STREAMS.val)).intValue();
      Object[] streamNamesObj = (Object[])response.get(RpcConstants.STREAM_NAMES.val);
      Object[] streamIdsObj = (Object[])response.get(RpcConstants.STREAM_IDS.val);
      
      for(int ii=0; ii<numStreams; ii++)
      {
         streamNames.add( new String((String)streamNamesObj[ii]));
         streamIds.add( (Integer)streamIdsObj[ii]);
      }
   }

   /**
    * Fills four parallel lists: the name, type, target and id of stream i are all appended in the
    * same loop pass, so lists that start the same length grow together.
    */
   public synchronized void getInputStreams(int token, List<String> streamTypes, List<String> streamNames, List<Integer> streamIds, List<String> streamTargets) throws IOException
   {
      assert(token>0);
      assert(null!=streamNames);
      assert(null!=streamIds);
      
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_INPUT_STREAMS.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      // All four arrays are indexed up to streamNum, so each must have at least streamNum entries
      // when the count is above zero.
      int numStreams = ((Integer)response.get(RpcConstants.NO_STREAMS.val)).intValue();
      Object[] streamNamesObj = (Object[])response.get(RpcConstants.STREAM_NAMES.val);
      Object[] streamTypesObj = (Object[])response.get(RpcConstants.STREAM_TYPES.val);
      Object[] streamTargetsObj = (Object[])response.get(RpcConstants.STREAM_TARGETS.val);
      Object[] streamIdsObj = (Object[])response.get(RpcConstants.STREAM_IDS.val);
      
      for(int ii=0; ii<numStreams; ii++)
      {
         streamNames.add( new String((String)streamNamesObj[ii]));
         streamTypes.add( new String((String)streamTypesObj[ii]));
         streamTargets.add( new String((String)streamTargetsObj[ii]));
         streamIds.add( (Integer)streamIdsObj[ii]);
      }
   }

   /**
    * General form of getInputStreams: the caller chooses the remote method through gwyOp, for
    * example Method.GET_OUTPUT_STREAMS or GET_LOCAL_STREAMS, and the reply is read as the same
    * four parallel arrays.
    */
   public synchronized void getStreams(int token, Method gwyOp, List<String> streamTypes, List<String> streamNames, List<Integer> streamIds, List<String> streamTargets) throws IOException
   {
      assert(token>0);
      assert(null!=streamNames);
      assert(null!=streamIds);
      
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, gwyOp.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      int numStreams = ((Integer)response.get(RpcConstants.NO_STREAMS.val)).intValue();
      Object[] streamNamesObj = (Object[])response.get(RpcConstants.STREAM_NAMES.val);
      Object[] streamTypesObj = (Object[])response.get(RpcConstants.STREAM_TYPES.val);
      Object[] streamTargetsObj = (Object[])response.get(RpcConstants.STREAM_TARGETS.val);
      Object[] streamIdsObj = (Object[])response.get(RpcConstants.STREAM_IDS.val);
      
      for(int ii=0; ii<numStreams; ii++)
      {
         streamNames.add( new String((String)streamNamesObj[ii]));
         streamTypes.add( new String((String)streamTypesObj[ii]));
         streamTargets.add( new String((String)streamTargetsObj[ii]));
         streamIds.add( (Integer)streamIdsObj[ii]);
      }
   }

   /**
    * Sends the stream name after the session id and appends one entry per column to three parallel
    * lists, none of which is cleared first.
    */
   public synchronized void getStreamDefinition(int token, String streamName, List<String> colNames, List<Integer> colTypes, List<Boolean> colPkIndicator ) throws IOException
   {
      assert(token>0);
      assert(null!=colNames);
      assert(null!=colTypes);
      assert(null!=colPkIndicator);
      
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected.");
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      // The stream name is passed exactly as given.
      Object[] args = new Object[] { connection.m_projectSessionId, streamName };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_STREAM_DEFINITION.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      // ColNum bounds the loop. Each column's Keys value becomes a Boolean where any nonzero value
      // counts as true, so Keys [1,0,2] appends true, false, true.
      int numCols = ((Integer)response.get(RpcConstants.NO_COLUMNS.val)).intValue();
      Object[] streamColNames = (Object[])response.get(RpcConstants.COLUMN_NAMES.val);
      Object[] streamColTypes = (Object[])response.get(RpcConstants.COLUMN_TYPES.val);
      Object[] streamColKeys = (Object[])response.get(RpcConstants.COLUMN_KEYS.val);
      
      for(int ii=0; ii<numCols; ii++)
      {
         // Column names are added as the reply's own objects, unlike the stream-list methods,
         // which wrap each name in new String.
         colNames.add( (String)streamColNames[ii]);
         colTypes.add( (Integer)streamColTypes[ii]);
         boolean keyStatus = (((Integer)streamColKeys[ii]).intValue() == 0) ?  false : true;
         colPkIndicator.add(Boolean.valueOf(keyStatus));
      }
   }

   /**
    * Decodes the flag the same way as isQuiesced: 0 is false and every other value is true.
    */
   public synchronized boolean isBigEndian(int token) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.IS_BIGENDIAN.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      int flag = ((Integer)response.get(RpcConstants.FLAG.val)).intValue();

      if ( 0 == flag )
         return false;
      else
         return true;
   }

   /**
    * Returns the integer under "addressSize" unchanged after a zero status.
    */
   public synchronized int getAddressSize(int token) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_ADDRESS_SIZE.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      int addrSize = ((Integer)response.get(RpcConstants.ADDRESS_SIZE.val)).intValue();
      return addrSize;
   }

   /**
    * Returns the integer under "moneyPrecision" unchanged after a zero status; no range check is
    * applied.
    */
   public synchronized int getMoneyPrecision(int token) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_MONEY_PRECISION.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      int precision = ((Integer)response.get(RpcConstants.MONEY_PRECISION.val)).intValue();
      return precision;
   }

   /**
    * Returns the integer under "dateSize" unchanged after a zero status.
    */
   public synchronized int getDateSize(int token) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_DATE_SIZE.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      int dateSize = ((Integer)response.get(RpcConstants.DATE_SIZE.val)).intValue();
      return dateSize;
   }

   /**
    * Returns a new String built from the "serverVersion" value; if the reply lacks that value, new
    * String throws NullPointerException.
    */
   public synchronized String getServerVersion(int token) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_SERVER_VERSION.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      String version = new String((String)response.get(RpcConstants.SERVER_VERSION.val));
      return version;
   }

   /**
    * Returns the whole text under "log" as one String, built the same way as getServerVersion.
    */
   public synchronized String getLog(int token) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_LOG.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      String logContents = new String((String)response.get(RpcConstants.LOG.val));
      return logContents;
   }

   /**
    * The stream name is sent as the second argument, and the reply's latency integer is returned
    * as is.
    */
   public synchronized int getLatency(int token, String streamName) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, streamName };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_LATENCY.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);

      // The latency field is read from the response once the status shows success.
      int latency = ((Integer)response.get(RpcConstants.LATENCY.val)).intValue();
      return latency;
   }

   /**
    * Asks for lineCount lines; the reply's lines come back as one String under "logfileLines", not
    * as a list.
    */
   public synchronized String getLogfileLines(int token, int lineCount) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      // lineCount is autoboxed to an Integer so it travels as an XML-RPC int.
      Object[] args = new Object[] { connection.m_projectSessionId, lineCount };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_LOGFILE_LINES.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      String logful = new String((String)response.get(RpcConstants.LOGFILE_LINES.val));
      return logful;
   }

   /**
    * Unlike the calls that get a struct back, this reply is an array whose first element is the
    * status. A failure throws ProjectErrorException built from a message naming the stream rather
    * than from the reply. There is no token assertion, but an unknown token still fails at the
    * lookup.
    */
   public synchronized void addStreamToSubscription(int token, int flags, String streamName) throws IOException
   {
      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      // flags is passed through unchanged between the session id and the stream name; this class
      // gives it no meaning of its own.
      Object[] args = new Object[] { connection.m_projectSessionId, flags, streamName };
      Object[] objects = null;
      
      try
      {
         objects = (Object[])m_client.execute(connection.m_projectConfig, Method.GWY_ADDSTREAM.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      // An empty reply array would throw ArrayIndexOutOfBoundsException here rather than a project
      // error.
      int status = ((Integer)objects[0]).intValue();
      if (0 != status)
         throw new ProjectErrorException("Error adding stream to subscription:" + streamName);
   }

   /**
    * Mirrors addStreamToSubscription with the remove method, the same array-shaped reply and the
    * same message-based error.
    */
   public synchronized void removeStreamFromSubscription(int token, int flags, String streamName) throws IOException
   {
      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, flags, streamName };
      Object[] objects = null;
      
      try
      {
         objects = (Object[])m_client.execute(connection.m_projectConfig, Method.GWY_REMOVESTREAM.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)objects[0]).intValue();
      if (0 != status)
         throw new ProjectErrorException("Error removing stream from subscription:" + streamName);
   }

   /**
    * Sends the adapter name and only reports success or a ProjectErrorException; it returns
    * nothing, and getAdapterState reads the adapter's state separately.
    */
   public synchronized void startAdapter(int token, String adapterName) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, adapterName };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.ADAPTER_START.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
   }

   public synchronized void stopAdapter(int token, String adapterName) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      // A third argument of 0 is always sent with the stop request; callers have no way to change
      // it through this method.
      Object[]args = new Object[] { connection.m_projectSessionId, adapterName, 0 };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.ADAPTER_STOP.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
   }

   /**
    * The integer under "adapterState" is turned into an AdapterController.State by State.parseInt,
    * so the mapping of numbers to states lives there.
    */
   public synchronized AdapterController.State getAdapterState( int token, String adapterName) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, adapterName };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.ADAPTER_STATE.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);

      int state = ((Integer)response.get(RpcConstants.ADAPTER_STATE.val)).intValue();

      return AdapterController.State.parseInt(state);
   }

   /**
    * Builds a new raw HashMap that pairs PropNames[i] with PropValues[i]. The loop length comes
    * from the names array, so the values array must be at least as long, and a repeated name keeps
    * the later value. Example: names ["a","b"] and values ["1","2"] give {a=1, b=2}.
    */
   public synchronized HashMap getAdapterProps( int token, String adapterName ) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, adapterName };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.ADAPTER_PROPS.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);

      Object[] propNames = (Object[])response.get(RpcConstants.ADAPTER_PROPS_NAMES.val);
      Object[] propValues = (Object[])response.get(RpcConstants.ADAPTER_PROPS_VALUES.val);

      HashMap props = new HashMap();
      for(int ii=0; ii<propNames.length; ii++)
      {
         // Both casts expect strings; a non-string name or value throws ClassCastException.
         props.put( (String)propNames[ii], (String)propValues[ii] );
      }

      return props;
   }

   /**
    * pattern is sent as given. adapterNum sets how many of the returned names are appended to the
    * caller's list, which is not cleared first.
    */
   public synchronized void getAdapterNames( int token, String pattern, List<String> names ) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, pattern };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.ADAPTER_NAMES.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);

      int adapterNum = ((Integer)response.get(RpcConstants.NO_ADAPTERS.val)).intValue();
      Object[] adapterNames = (Object[])response.get(RpcConstants.ADAPTER_NAMES.val);

      // Each appended name is a new String copied from the reply.
      for( int ii=0; ii<adapterNum; ii++)
      {
         names.add(new String((String)adapterNames[ii]));
      }
   }

    /**
     * Returns a new raw HashMap keyed by RpcConstants values rather than the reply itself, with
     * the two rate figures computed here from the counts.
     */
    public synchronized HashMap getStatistics(int token, String streamName) throws IOException
    {
        assert( token > 0 );

        ProjectConnection connection = null;

        try
        {
            m_lock.readLock().lock();
            connection = m_projectConnections.get(Integer.valueOf(token));
            if(null == connection)
                throw new IllegalStateException("Client not connected. Token:" + token);
        }
        finally
        {
            m_lock.readLock().unlock();
        }

        Object[] args = new Object[] { connection.m_projectSessionId, streamName };
        HashMap<String, Object> response = null;

        try
        {
            response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_STATISTICS.method(), args);
        }
        catch (XmlRpcException e)
        {
            throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
        }

        int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
        if (0 != status)
            throw new ProjectErrorException(response);

        HashMap props = new HashMap();

        // Both values must be present as integers; a missing entry throws NullPointerException
        // when unboxed.
        int timeSlice = ((Integer)response.get(RpcConstants.STAT_TIME_SLICE.val)).intValue();
        int totalRows = ((Integer)response.get(RpcConstants.STAT_TOTAL_ROWS.val)).intValue();

        // When either timeSlice or totalRows is 0 every figure is reported as zero, which also
        // keeps the division below from dividing by zero. In this branch rates and CPU go in as
        // Double 0.0 and counts as Integer 0.
        if (timeSlice == 0 || totalRows == 0)
        {
            props.put( RpcConstants.STAT_CPU_PERCENT.val, (double)0.0 );
            props.put( RpcConstants.STAT_TRANS_PER_SECOND.val, (double)0.0 );
            props.put( RpcConstants.STAT_ROWS_PER_SECOND.val, (double)0.0 );
            props.put( RpcConstants.STAT_NO_TRANS.val, (int)0 );
            props.put( RpcConstants.STAT_NO_ROWS.val, (int)0 );
            props.put( RpcConstants.STAT_TOTAL_ROWS.val, (int)0 );
            props.put( RpcConstants.STAT_QUEUE_SIZE.val, (int)0 );
            props.put( RpcConstants.STAT_TIMESTAMP.val, (int)0 );
        }
        else
        {
            // The CPU figure and the counts below are copied as the objects the server sent.
            props.put( RpcConstants.STAT_CPU_PERCENT.val, response.get(RpcConstants.STAT_CPU_PERCENT.val) );
            // Rates use integer arithmetic as 1000 * count / timeSlice and are stored as Integer,
            // unlike the Double zeros above, so readers should treat them as Number. Example:
            // numTrans 50 with timeSlice 2000 gives 1000*50/2000 = 25; numRows 3 with timeSlice
            // 2000 gives 1 because the fraction is dropped.
            props.put( RpcConstants.STAT_TRANS_PER_SECOND.val, 1000 * ((Integer)response.get(RpcConstants.STAT_NO_TRANS.val)).intValue() / timeSlice );
            props.put( RpcConstants.STAT_ROWS_PER_SECOND.val, 1000 * ((Integer)response.get(RpcConstants.STAT_NO_ROWS.val)).intValue() / timeSlice );
            props.put( RpcConstants.STAT_NO_TRANS.val, response.get(RpcConstants.STAT_NO_TRANS.val) );
            props.put( RpcConstants.STAT_NO_ROWS.val, response.get(RpcConstants.STAT_NO_ROWS.val) );
            props.put( RpcConstants.STAT_TOTAL_ROWS.val, response.get(RpcConstants.STAT_TOTAL_ROWS.val) );
            props.put( RpcConstants.STAT_QUEUE_SIZE.val, response.get(RpcConstants.STAT_QUEUE_SIZE.val) );
            props.put( RpcConstants.STAT_TIMESTAMP.val, response.get(RpcConstants.STAT_TIMESTAMP.val) );
        }

        return props;
    }

   /**
    * The reply here is an array with the status first, and a failure throws DebuggerErrorException
    * with no reply attached.
    */
   public synchronized void setTraceMode(int token, boolean tracing) throws IOException, DebuggerErrorException
   {
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }
      
      // The boolean is sent as 1 or 0, which is what getTraceMode reads back in its traceMode
      // entry.
      int mode = tracing ? 1 : 0;
      Object[] args = new Object[] { connection.m_projectSessionId, mode };
      Object[] objects = null;
      
      try
      {
         objects = (Object[])m_client.execute(connection.m_projectConfig, Method.DBG_SET_TRACEMODE.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)objects[0]).intValue();
      if (0 != status )
         throw new DebuggerErrorException(status, null);
   }

   /**
    * A nonzero status throws DebuggerErrorException carrying the reply. Otherwise traceMode 0
    * gives false and any other value gives true.
    */
   public synchronized boolean getTraceMode(int token) throws IOException, DebuggerErrorException
   {
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.DBG_GET_TRACEMODE.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new DebuggerErrorException(status, response);
      
      int traceMode = ((Integer)response.get(RpcConstants.TRACE_MODE.val)).intValue();
      if ( 0 == traceMode )
         return false;
      else
         return true;
   }

   /**
    * Returns the raw status instead of throwing for most nonzero values, so callers must inspect
    * it. Status 0 returns 0; status 15 throws unless cmd is IS_PAUSED; any other nonzero status,
    * such as 3, is simply returned.
    */
   public synchronized int runTraceCommand(int token, DebuggerCommand cmd, String moduleName, int count) throws DebuggerErrorException, IOException
   {
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      // A null module name is sent as an empty string because the XML-RPC standard has no null
      // value; count is passed through as an integer.
      Object[] args = new Object[] { connection.m_projectSessionId, cmd.val, (null==moduleName)?"":moduleName, count };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.DBG_RUN_TRACE_COMMAND.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )      
      {
         /*
          * Ignore pause status
          */
         if( (15 == status) && (cmd != DebuggerCommand.IS_PAUSED) )
            throw new DebuggerErrorException(status, response);
      }
      
      return status;
   }
   
   /**
    * Null module, stream and condition are each sent as empty strings. On success the reply's id
    * is returned, which is the value deleteBreakpoint and enableBreakpoint take.
    */
   public synchronized int addBreakPoint(int token, String module, String stream, String condition, int newState) throws IOException, DebuggerErrorException
   {
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, (null==module)?"":module, (null==stream)?"":stream, (null==condition)?"":condition, newState };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.DBG_ADD_BREAKPOINT.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new DebuggerErrorException(status, response);

      // status is reused here to hold the new breakpoint id.
      status = ((Integer)response.get(RpcConstants.ID.val)).intValue();
      return status;
   }
   
   /**
    * Removes the breakpoint with the id from addBreakPoint; a nonzero status throws
    * DebuggerErrorException with the reply.
    */
   public synchronized void deleteBreakpoint(int token, int breakpointId) throws IOException, DebuggerErrorException
   {
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, breakpointId };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.DBG_DELETE_BREAKPOINT.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new DebuggerErrorException(status, response);
   }
   
   /**
    * newState is passed through unchanged, and nothing is returned on success.
    */
   public synchronized void enableBreakpoint(int token, int breakpointId, int newState) throws IOException, DebuggerErrorException
   {
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, breakpointId, newState };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.DBG_ENABLE_BREAKPOINT.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new DebuggerErrorException(status, response);
   }
   
   /**
    * Opens an examination. The whole reply, including its status and cookie entries, is copied
    * into result, and the cookie is also returned so examineNext can fetch further data with it.
    * Null strings are sent as empty ones.
    */
   @SuppressWarnings("unchecked")
   @Deprecated
   public synchronized int examineStart(int token, ExaminationItem examinationItem, String moduleName, String filter, int max, String userFilter, Map<String, Object> result) throws IOException, DebuggerErrorException
   {
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, examinationItem.val, (null==moduleName)?"":moduleName, (null==filter)?"":filter, max, (null==userFilter)?"":userFilter };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.DBG_EXAMINE_START.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new DebuggerErrorException(status, response);
      
      // putAll replaces values in result under keys the reply also has and leaves the other keys
      // as they were.
      result.putAll(response);
      int cookie = ((Integer)response.get(RpcConstants.COOKIE.val)).intValue();
      
      return cookie;
   }
   
   /**
    * Continues the examination that examineStart opened, named by its cookie; size is sent as
    * given and the reply is merged into result the same way.
    */
   @SuppressWarnings("unchecked")
   @Deprecated
   public synchronized void examineNext(int token, int cookie, int size, Map<String, Object> result) throws IOException, DebuggerErrorException
   {
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, cookie, size };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.DBG_EXAMINE_NEXT.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new DebuggerErrorException(status, response);
      
      result.putAll(response);
   }
   
   /**
    * Same arguments and result handling as examineStart, through the queue-specific remote method;
    * the returned cookie goes to examineQueueNext.
    */
   @SuppressWarnings("unchecked")
   public synchronized int examineQueueStart(int token, ExaminationItem examinationItem, String moduleName, String filter, int max, String userFilter, Map<String, Object> result) throws IOException, DebuggerErrorException
   {
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, examinationItem.val, (null==moduleName)?"":moduleName, (null==filter)?"":filter, max, (null==userFilter)?"":userFilter };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.DBG_EXAMINE_QUEUE_START.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new DebuggerErrorException(status, response);
      
      result.putAll(response);
      int cookie = ((Integer)response.get(RpcConstants.COOKIE.val)).intValue();
      
      return cookie;
   }
   
   /**
    * Continues a queue examination by cookie, merging each reply into result just like
    * examineNext.
    */
   @SuppressWarnings("unchecked")
   public synchronized void examineQueueNext(int token, int cookie, int size, Map<String, Object> result) throws IOException, DebuggerErrorException
   {
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, cookie, size };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.DBG_EXAMINE_QUEUE_NEXT.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new DebuggerErrorException(status, response);
      
      result.putAll(response);
   }
   
   /**
    * Not synchronized, so it can run while a synchronized call on this instance is in progress.
    * Failures come back as DebuggerErrorException, and the size is read from the upper-case key
    * "SIZE".
    */
   public int getHistorySize(int token, String streamName) throws IOException, DebuggerErrorException
   {
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, (null==streamName)?"":streamName };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.GET_HISTORY.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new DebuggerErrorException(status, response);

      // status is reused here to hold the size read from the reply.
      status = ((Integer)response.get(RpcConstants.SIZE.val)).intValue();
      return status;
   }

   /**
    * A null stream name is sent as an empty string, and newSize is passed through with no range
    * check.
    */
   public void setHistorySize(int token, String streamName, int newSize) throws IOException, DebuggerErrorException
   {
      ProjectConnection connection = null;
      
      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, (null==streamName)?"":streamName, newSize };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.SET_HISTORY.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new DebuggerErrorException(status, response);
   }

   /**
    * Copies five clock entries from the reply into result under the same key names; an entry
    * missing from the reply is stored with a null value.
    */
   @SuppressWarnings("unchecked")
   public void clockGetClock(int token, Map<String, Object> result) throws IOException
   {
      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.CLOCK_GETCLOCK.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new ProjectErrorException(response);

      result.put(RpcConstants.CLOCK_RATE.val, response.get( RpcConstants.CLOCK_RATE.val ));
      result.put(RpcConstants.CLOCK_TIME.val, response.get( RpcConstants.CLOCK_TIME.val) );
      result.put(RpcConstants.CLOCK_REAL.val, response.get( RpcConstants.CLOCK_REAL.val) );
      result.put(RpcConstants.CLOCK_MAX_SLEEP.val, response.get( RpcConstants.CLOCK_MAX_SLEEP.val) );
      result.put(RpcConstants.CLOCK_PAUSE_COUNT.val, response.get( RpcConstants.CLOCK_PAUSE_COUNT.val) );
   }

   /**
    * newRate travels as an XML-RPC double and clockReset as an int; only the status is checked.
    */
   public void clockSetRate(int token, double newRate, int clockReset) throws IOException
   {
      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, newRate, clockReset };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.CLOCK_SET_RATE.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new ProjectErrorException(response);
   }

   /**
    * Sets rate and time in one request, in that argument order, followed by clockReset.
    */
   public void clockSetRateTime(int token, double newRate, double newTime, int clockReset) throws IOException
   {
      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, newRate, newTime, clockReset };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.CLOCK_SET_RATETIME.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new ProjectErrorException(response);
   }

   /**
    * Sends only the new time as a double; a nonzero status throws ProjectErrorException.
    */
   public void clockSetTime(int token, double newTime) throws IOException
   {
      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, newTime };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.CLOCK_SET_TIME.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new ProjectErrorException(response);
   }

   /**
    * Sends the stop request with no arguments beyond the session id.
    */
   public void clockPause(int token) throws IOException
   {
      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.CLOCK_PAUSE.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new ProjectErrorException(response);
   }

   /**
    * Sends the resume request with no arguments beyond the session id.
    */
   public void clockResume(int token) throws IOException
   {
      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.CLOCK_RESUME.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new ProjectErrorException(response);
   }

   /**
    * Only a value of exactly 1 gives true; 0, 2 or -1 all give false, a stricter test than the
    * nonzero checks in isBigEndian and getTraceMode.
    */
   public boolean clockGetPauseOnDebug(int token) throws IOException
   {
      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.CLOCK_GET_PAUSE_ONDEBUG.method(), args );
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new ProjectErrorException(response);

      int value = ((Integer)response.get(RpcConstants.CLOCK_VALUE.val)).intValue();

      return value == 1;
   }

   public void clockSetPauseOnDebug(int token, boolean newState) throws IOException
   {
      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      // newState is sent as 1 or 0, matching the value 1 that clockGetPauseOnDebug treats as true.
      Object[] args = new Object[] { connection.m_projectSessionId, newState ? 1 : 0 };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.CLOCK_SET_PAUSE_ONDEBUG.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new ProjectErrorException(response);
   }

   /**
    * Calls the setClockReal remote method with newState passed through unchanged.
    */
   public void clockResetToReal(int token, int newState) throws IOException
   {
      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, newState };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.CLOCK_SET_REAL.method(), args);
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status )
         throw new ProjectErrorException(response);
   }

   /**
    * Constructor
    */
   ProjectGateway()
   {
   }

   /**
    * Is it a GD stream?
    */
   public boolean isGDStream(int token, String streamName) throws IOException
   {
      // Levels 1 and 2 both count as GD here, while 0 or any other value does not;
      // isGDCheckPointStream narrows the test to level 2.
      int supportsGD = supportsGD(token, streamName);
      return (supportsGD == 1 || supportsGD == 2);
   }

   /**
    * Is it a GD Checkpoint stream?
    */
   public boolean isGDCheckPointStream(int token, String streamName) throws IOException
   {
      return supportsGD(token, streamName) == 2;
   }

   /**
    * Private helper for isGDStream and isGDCheckPointStream that returns the raw gdLevel so each
    * caller applies its own test.
    */
   private synchronized int supportsGD(int token, String streamName) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, streamName };
      HashMap<String, Object> response = null;
      
      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.IS_GD_STREAMS.method(), args);
      }
      catch (XmlRpcException e)
      {
          // The stack trace goes to standard error before the fault is rethrown as an IOException.
          e.printStackTrace();

         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }
      
      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
         throw new ProjectErrorException(response);
      
      int gdLevel = ((Integer)response.get(RpcConstants.GDLEVEL.val)).intValue();

      return gdLevel;
   }

   /**
    * Gets list of GD sessions that are (or are not) active.
    */
   public String[] getGDSessions(int token, String streamName, boolean active) throws IOException
   {
      assert(token>0);

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      // The stream name is sent after the session id; the active flag is never sent and is applied
      // locally to the reply.
      Object[] args = new Object[] { connection.m_projectSessionId, streamName };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>) m_client.execute(connection.m_projectConfig, Method.GET_GD_SESSIONS.method(), args);
      }
      catch (XmlRpcException e)
      {
          e.printStackTrace();

         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status) throw new ProjectErrorException(response);

      // collect the session names whose status matches the requested one
      List<String> activeSessions = new ArrayList<>();

      // Arrays.copyOf with String[].class turns the reply's Object[] into a String[]; an element
      // that isn't a String throws ArrayStoreException.
      Object[] gdNamesObj = (Object[])response.get(RpcConstants.GDNAMES.val);
      String[] gdNames = Arrays.copyOf(gdNamesObj, gdNamesObj.length, String[].class);

      Object[] gdStatusesObj = (Object[]) response.get(RpcConstants.GDSTATUSES.val);
      Object[] gdStatuses = Arrays.copyOf(gdStatusesObj, gdStatusesObj.length, Object[].class);

      for (int i = 0; i < gdNames.length; i++)
      {
         // A session is kept when "status equals 1" matches the active flag. With names [s1,s2]
         // and statuses [1,0], active true yields [s1] and active false yields [s2]; any status
         // other than 1 counts as inactive.
         if ((((Integer) gdStatuses[i]).intValue() == 1) == active)
         {
            activeSessions.add(gdNames[i]);
         }
      }

      // The array is sized to the matches, so toArray fills it in place; with no matches an empty
      // array is returned, never null.
      String[] ret = new String[activeSessions.size()];

      if (activeSessions != null && activeSessions.size() > 0)
      {
         activeSessions.toArray(ret);
      }
      return ret;
   }

   /**
    * A null session name returns false before any lookup or remote call. A nonzero status also
    * returns false instead of throwing, so false covers both cases, while transport faults and
    * unknown tokens still throw.
    */
   public boolean cancelGDSession(int token, String streamName, String sessionName) throws IOException
   {
      assert(token>0);

      if (sessionName == null) return false;

      ProjectConnection connection = null;

      try
      {
         m_lock.readLock().lock();
         connection = m_projectConnections.get(Integer.valueOf(token));
         if(null == connection)
            throw new IllegalStateException("Client not connected. Token:" + token);
      }
      finally
      {
         m_lock.readLock().unlock();
      }

      Object[] args = new Object[] { connection.m_projectSessionId, streamName, sessionName };
      HashMap<String, Object> response = null;

      try
      {
         response = (HashMap<String, Object>)m_client.execute(connection.m_projectConfig, Method.CANCEL_GD_SESSION.method(), args );
      }
      catch (XmlRpcException e)
      {
         throw new java.io.IOException("Failed call to:" + connection.m_projectUri + " (" + e.getMessage() + ")");
      }

      int status = ((Integer)response.get(RpcConstants.STATUS.val)).intValue();
      if (0 != status)
      {
         return false;
      }

      // Only reached when status is 0, so this returns true.
      return status == 0;
   }

   /**
    * Holds what each call needs: the URI string for error messages, the session id sent as the
    * first argument, and the client config that selects the server. The fields are set before the
    * record goes into the map; deinit later clears them in place under the write lock.
    */
   static final class ProjectConnection
   {
      public String m_projectUri;
      public String m_projectSessionId;
      public XmlRpcClientConfig m_projectConfig;
   }
   
   /**
    * Key names looked up in reply structs, some also used as keys in the maps handed back by
    * getStatistics and clockGetClock. Each val must match the server's spelling exactly, including
    * case, as in "SIZE" and "ColNum".
    */
   public static enum RpcConstants
   {
      HASH("hash"),
      ERR_MSGS("errMsgs"),
      MONEY_PRECISION("moneyPrecision"),
      DATE_SIZE("dateSize"),
      ADDRESS_SIZE("addressSize"),
      FLAG("flag"),
      SIZE("SIZE"),
      COOKIE("cookie"),
      ID("id"),
      NO_STREAMS("streamNum"),
      STREAM_NAMES("streamNames"),
      STREAM_TYPES("streamTypes"),
      STREAM_TARGETS("streamTargets"),
      STREAM_IDS("streamIds"),
      HOST("host"),
      PORT("port"),
      NO_COLUMNS("ColNum"),
      COLUMN_NAMES("ColNames"),
      COLUMN_TYPES("ColTypes"),
      COLUMN_KEYS("Keys"),
      TRACE_MODE("traceMode"),
      ADAPTER_PROPS_NAMES("PropNames"),
      ADAPTER_PROPS_VALUES("PropValues"),
      ADAPTER_STATE("adapterState"),
      NO_ADAPTERS("adapterNum"),
      ADAPTER_NAMES("adapterNames"),
      SERVER_VERSION("serverVersion"),
      LOG("log"),
      LOGFILE_LINES("logfileLines"),
      STAT_CPU_PERCENT("cpuPecent"),
      STAT_TIME_SLICE("timeSlice"),
      STAT_NO_TRANS("numTrans"),
      STAT_NO_ROWS("numRows"),
      STAT_TOTAL_ROWS("totalRows"),
      STAT_QUEUE_SIZE("queueSize"),
      STAT_TIMESTAMP("timestamp"),
      STAT_TRANS_PER_SECOND("transPerSecond"),
      STAT_ROWS_PER_SECOND("rowsPerSecond"),
      LATENCY("latency"),
      CLOCK_RATE("clockRate"),
      CLOCK_TIME("clockTime"),
      CLOCK_MAX_SLEEP("maxSleep"),
      CLOCK_REAL("clockReal"),
      CLOCK_PAUSE_COUNT("stopDepth"),
      CLOCK_VALUE("value"),
      STATUS("status"),
      GDLEVEL("gdLevel"),
      GDNAMES("gdNames"),
      GDSTATUSES("gdStatuses");

      public final String val;
      
      private RpcConstants(String val) { this.val = val; }
   }

   /**
    * Its val is sent as the second argument of examineStart and examineQueueStart to choose what
    * is examined.
    */
   public static enum ExaminationItem
   {
      BREAKPOINTS("breakpoints"),
      PAUSE_STATES("pause"),
      PAUSE_STATES_ALL("pauseAll"),
      STORE("store"),
      VARIABLE("var"),
      VARIABLE_LIST("listVar"),
      AGGREGATION_GROUP("aggrGroup"),
      PARAMETER("param"),
      OUTPUT_TRANSACTION("outTrans"),
      OUTPUT_ROW("outRow"),
      QUEUE("queue"),
      QUEUE_TAIL("queueTail"),
      QUEUE_HEAD("queueHead"),
      INPUT_TRANSACTION("inTrans"),
      INPUT_ROW("inRow"),
      BAD_ROWS("badRows"),
      BAD_ROW_REASONS("badRowsReason"),
      OUTPUT_HISTORY("outHist"),
      LAST_INPUT_TRANSACTION("lastInTrans"),
      LAST_OUTPUT_TRANSACTION("lastOutTrans"),
      LAST_TRANSACTION("lastTrans"),
      EARLIEST_OUTPUT_HISTORY("outHistEarliest"),
      LATEST_OUTPUT_HISTORY("outHistLatest"),
      INPUT_HISTORY("inHist"),
      LATEST_INPUT_HISTORY("inHistLatest"),
      EARLIEST_INPUT_HISTORY("inHistEarliest"),
      HISTORY("hist"),
      EARLIEST_HISTORY("histEarliest"),
      LATEST_HISTORY("histLatest"),
      STATES("states"),
      BINDINGS("bindings"),
      EVENTS("events"),
      EXPECT("expect");

      public final String val;
      
      private ExaminationItem(String val) { this.val = val; }
   }

   /**
    * Its val is the second argument of runTraceCommand; IS_PAUSED is the one command for which
    * status 15 is returned rather than thrown.
    */
   public static enum DebuggerCommand
   {
      PAUSE("pause"),
      RUN("run"),
      STEP("step"),
      STEP_TRANS("stepTrans"),
      WAIT("wait"),
      RUN_WAIT("runwait"),
      IS_PAUSED("isPaused"),
      QUIESCE_STREAM("stepQuiesceStream"),
      QUIESCE_DOWN_STREAMS("stepQuiesceDownstream"),
      QUIESCE_DERIVED_STREAMS("stepQuiesceFromBase");

      public final String val;

      private DebuggerCommand(String control) { this.val = control; }
   }

   /**
    * Each constant holds a bare remote method name, and every call in this class names its method
    * through one of them; login instead uses the name that Credentials supplies.
    */
   public static enum Method
   {
      DBG_SET_TRACEMODE("setTraceMode"),

      DBG_GET_TRACEMODE("getTraceMode"),

      DBG_RUN_TRACE_COMMAND("runControl"),

      DBG_ADD_BREAKPOINT("addBreakpoint"),

      DBG_DELETE_BREAKPOINT("delBreakpoint"),

      DBG_ENABLE_BREAKPOINT("enableBreakpoint"),

      DBG_EXAMINE_START("examineStart"),

      DBG_EXAMINE_NEXT("examineNext"),

      DBG_EXAMINE_QUEUE_START("examineQueueStart"),

      DBG_EXAMINE_QUEUE_NEXT("examineQueueNext"),

      SET_HISTORY("setHistorySize"),

      GET_HISTORY("getHistorySize"),

      GWY_GETGATEWAY("getGateway"),

      GWY_ADDSTREAM("addStreamToClient"),

      GWY_REMOVESTREAM("removeStreamFromClient"),

      GET_DERIVED_STREAMS("getDerivedStreams"),

      GET_BASE_STREAMS("getBaseStreams"),

      GET_INPUT_STREAMS("getInputStreams"),

      GET_OUTPUT_STREAMS("getOutputStreams"),

      GET_LOCAL_STREAMS("getLocalStreams"),

      GET_KERBEROS_SERVER("getKerberosServer"),

      IS_QUIESCED("isQuiesced"),

      IMMEDIATE_EXIT("immediateExit"),

      GET_STREAM_DEFINITION("getStreamDefinition"),

      IS_BIGENDIAN("isBigEndian"),

      GET_MONEY_PRECISION("getMoneyPrecision"),

      GET_DATE_SIZE("getDateSize"),

      GET_ADDRESS_SIZE("getAddressSize"),

      CLOCK_SET_RATE("setClockRate"),

      CLOCK_SET_TIME("setClockTime"),

      CLOCK_SET_RATETIME("setClockRateTime"),

      CLOCK_SET_REAL("setClockReal"),

      CLOCK_SET_PAUSE_ONDEBUG("setClockStopOnPause"),

      CLOCK_GET_PAUSE_ONDEBUG("getClockStopOnPause"),

      CLOCK_RESUME("resumeClock"),

      CLOCK_PAUSE("stopClock"),

      CLOCK_GETCLOCK("getClock"),

      LOGIN("login"),

      LOGIN_KEY("loginKey"),

      IS_VALID_SESSION("isValidSession"),

      ADAPTER_START("startConnector"),

      ADAPTER_STOP("stopConnector"),

      ADAPTER_STATE("getConnectorState"),

      ADAPTER_PROPS("getConnectorProps"),

      ADAPTER_NAMES("getConnectorNames"),

      GET_SERVER_VERSION("getServerVersion"),

      GET_LOG("getLog"),

      GET_LOGFILE_LINES("getLogfileLines"),

      GET_LATENCY("getLatency"),

      GET_STATISTICS("getStatistics"),

      IS_GD_STREAMS("supportsGD"),

      GET_GD_SESSIONS("getGDSessions"),

      CANCEL_GD_SESSION("cancelGDSubscriberSession"),

      PING("ping");

      final String m_method;

      private Method(String method) { m_method = method; }
      /**
       * The "cimarron." prefix is added here, so PING.method() gives "cimarron.ping".
       */
      public String method() { return "cimarron." + m_method; }
   }

   /**
    * Static, so every ProjectGateway instance shares one token table. ConcurrentHashMap keeps
    * single reads and writes consistent, while m_lock groups the counter increment with the
    * insert.
    */
   protected static Map<Integer, ProjectConnection> m_projectConnections = new ConcurrentHashMap<Integer, ProjectConnection>();
   /**
    * Read-locked for lookups and write-locked for registering, removing and clearing connections;
    * it is static, like the table it guards.
    */
   protected static ReadWriteLock m_lock = new ReentrantReadWriteLock();
   /**
    * Last token handed out. connect and init pre-increment it under the write lock, so tokens
    * start at 101 and satisfy the token>0 assertions.
    */
   protected static int m_tokenCount = 100;

   /**
    * One client per instance, reused for every connection because each execute call supplies that
    * connection's config.
    */
   private final XmlRpcClient m_client = new XmlRpcClient();
}
