package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.DispatchableEntity;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.Stream;

import java.io.IOException;

import javax.security.auth.login.LoginException;

/**
 * <p>
 * This interface defines the primary mechanism for consuming data from a CCL
 * service. Multiple Subscriber instances can be created from the {@link Project}
 * using multiple SubscriberOptions instances. 
 * <p>
 * For more information, please see {@link SubscriberSelectAccess} and
 * {@link SubscriberCallbackAccess}.
 * </p>
 * 
 */
public interface Subscriber extends DispatchableEntity<SubscriberEvent.Type, SubscriberEvent> {

  /**
   * Returns the Project instance that was specified while using
   * {@link Project#createSubscriber} 
   * 
   * @return the Project instance
   */
  public Project getProject();

  /**
   * Connect to the server
   * <p>
   * Please note that this is a blocking call.
   * 
   * @throws IOException
   *           if the connection was not successful, the exception will contain
   *           a description
   * @throws LoginException
   *           If the authorisation on the server failed.
   */
  public void connect() throws IOException, LoginException;

  /**
   * Disconnect from the server
   * <p>
   * Please note that this is a blocking call.
   * 
   * @throws IOException
   *           if some error occurred during the disconnect process.
   */
  public void disconnect() throws IOException;

  /**
   * Close the session. This action also closes all the streams related to the 
   * session on the server side.
   * 
   * @throws IOException
   *           If the Subscriber cannot be closed due to some error.
   */
  public void close() throws IOException;

  /**
   * Retrieves if the subscriber has been closed.
   * 
   * @return The value of the flag. 
   */
  public boolean isClosed();
  
  /**
   * Subscribe to data from a specified stream
   * 
   * @param stream Name of the stream to subscribe to.
   * 
   * <hr>
   * @throws IOException
   * @throws IllegalArgumentException
   *           if the stream name is null and/or is not found in the {@link Project}.
   */
  public void subscribeStream(String stream) throws IOException;

  /**
   * Subscribe to data from a list of streams
   * 
   * @param streams Names of the streams to subscribe to
   * <hr>
   * @throws IOException
   * @throws IllegalArgumentException
   *           if the array is null or empty or if any
   *           stream name does not match an entry in 
   *           the project
   */
  public void subscribeStreams(String[] streams) throws IOException;

  /**
   * Subscribe to data from a specified stream
   * 
   * @param stream Stream to subscribe to 
   * <hr>
   * @throws IOException
   * @throws IllegalArgumentException
   *           if the stream is null or not found in the 
   *           {@link Project}
   */
  public void subscribeStream(Stream stream) throws IOException;

  /**
   * Subscribe to data from a list of streams
   * 
   * @param streams Streams to subscribe to
   * <hr>
   * @throws IOException
   * @throws IllegalArgumentException
   *           if the array is null or empty or if any
   *           stream name does not match an entry in 
   *           the project
   */
  public void subscribeStreams(Stream[] streams) throws IOException;

  /**
   * Subscribe to an SQL query in the server. The query can be a simple selection,
   * window or an aggregation.  
   * @param sql A valid CCL query
   * <hr>
   * @throws IOException
   * @throws IllegalArgumentException
   */
  public void subscribeSql(String sql) throws IOException;


  /**
   * Unsubscribe data from a specified stream
   * 
   * @param stream Name of the stream to unsubscribe from.
   * <hr>
   * @throws IOException
   * @throws IllegalArgumentException
   */
  public void unsubscribeStream(String stream) throws IOException;

  /**
   * Unsubscribe data from a specified stream
   * 
   * @param stream Stream to unsubscribe from. 
   * <hr>
   * @throws IOException
   * @throws IllegalArgumentException
   */
  public void unsubscribeStream(Stream stream) throws IOException;


  /**
   * Get the next available <i>SubscriberEvent</i> for this subscriber. 
   * <p>
   * Note: This method is only permitted for SELECT access mode.
   * <p>
   * @return The next available subscriber event
   * <hr>
   * @throws IOException if the Subscriber is not in SELECT mode or if an error occurred in
   * fetching the next subscriber event
   * <hr>
   */
  public SubscriberEvent getNextEvent() throws IOException;

  /**
   * Retrieve all streams that are subscribed to for this subscriber
   * @return The subscribed streams
   */
  public Stream[] getSubscribedStreams();

  /**
   * Retrieve the subscription options (if any) used to create this subscriber
   * @return The subscription options
   */
  public SubscriberOptions getOptions();


  /**
   * Returns true if the subscriber is configured to deliver the disaster recovery
   * information to the client.
   * @return true if target subscriber is for DR
   * @throws IOException in case of errors
   */
  boolean isGD() throws IOException;
}
