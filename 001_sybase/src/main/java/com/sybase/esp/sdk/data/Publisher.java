package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.DispatchableEntity;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.Stream;

import java.io.IOException;
import java.net.SocketException;

import javax.security.auth.login.LoginException;

/**
 * Publisher
 * <p>
 * A publisher publishes data to an ESP server.
 * 
 * Before use, the connection to the server must be opened using 
 * the {@code connect()} method, and when no longer required
 * closed using the {@code close()} method.
 * 
 * Data for a stream can be published using a {@link MessageWriter} or 
 * a {@link RawMessageWriter}.
 */
public interface Publisher extends DispatchableEntity<PublisherEvent.Type, PublisherEvent>
{
  /**
   * Connect to the server using the TCP/IP address provided in 
   * {@link PublisherOptions PublisherOptions} used to initialize the 
   * publisher.
   * 
   * @throws IOException 
   * @throws LoginException
   */
  public void 
  connect( ) throws IOException, LoginException;
  
  /**
   * Disconnect from the server. The underlying socket connection is 
   * disconnected from the server, but the publisher can be 
   * reconnected and used later.
   * 
   * @throws IOException
   */
  public void 
  disconnect( ) throws IOException;
  
  
  /**
   * Close this publisher.
   * 
   * @throws IOException
   */
  public void 
  close( ) throws IOException;
  
  /**
   * Close this publisher immediately.
   * 
   * @throws IOException 
   */
  
  public void 
  closeNow( ) throws IOException;
  /**
   * Whether this publisher is closed or not.
   * @return
   *   {@code true} if this publisher is closed, {@code false} otherwise
   */
  
  public boolean 
  isClosed( );
  
  /**
   * Get the socket details. This is only available once a publisher has 
   * connected to the server. 
   * 
   * If the publisher is not currently connected 
   * to the server, then a {@code SocketException} will occur.
   * 
   * @return
   *   socket details
   * @throws SocketException
   */
  public
  SocketDetails 
  getSocketDetails( ) throws SocketException;
  

  /**
   * Get the project for this publisher.
   * @return
   *   project
   */
  public
  Project 
  getProject( );
  
  
  /**
   * Get the publisher options for this publisher.
   * <p>
   * @return 
   *   options
   */
  public
  PublisherOptions 
  getOptions( );
  
  /**
   * Return a {@code MessageWriter} which can be used to publish data to 
   * a stream.
   * 
   * @param p_stream
   *   stream associated with the message writer
   * @return
   *   MessageWriter
   * @throws IOException
   */
  public
  MessageWriter 
  getMessageWriter( Stream p_stream ) throws IOException;

  /**
   * Return a {@code MessageWriter} which can be used to publish data to a stream.
   * @param p_streamName
   *   name of stream for message writer
   * @return
   *   MessageWriter
   * @throws IOException
   */
  public
  MessageWriter 
  getMessageWriter( String p_streamName ) throws IOException;

  /**
   * Get a raw message writer. This is used for advanced use cases where the 
   * data must be published to the server as raw data.
   * @return 
   *   RawMessageWriter
   */
  public
  RawMessageWriter 
  getRawMessageWriter( );
  
  /**
   * Publishes a {@code Publishable} object to the server. 
   * @param p_publishable 
   *   {@code Publishable} object to publish
   * @throws IOException
   */
  public
  void 
  publish( Publishable p_publishable ) throws IOException;
  
  /**
   * Commit buffered data to the network.
   * @throws IOException
   */
  public
  void 
  commit( ) throws IOException;
  
  /**
   * Force the sending of a heartbeat to the server.
   * Heartbeats are used to maintain connections that are not active.
   * @throws IOException
   */
  void
  sendHeartbeat( ) throws IOException;
  
  /**
   * Commits a GUID associated with a guaranteed delivery cache.
   * @param p_gdCacheName
   *   name of guaranteed delivery cache
   * @param p_partitions
   *   array of partition ids, C style
   * @param p_counts
   *   array of GUIDs corresponding to the partition ids, C style
   * @throws IOException
   */
  boolean
  commitGD( String p_gdCacheName, int p_partitions[], long p_counts[] )
  throws IOException;

}
