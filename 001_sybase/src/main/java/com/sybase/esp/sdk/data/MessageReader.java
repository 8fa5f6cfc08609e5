package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.Stream;

import java.nio.ByteBuffer;

/**
 * MessageReader.
 * 
 * Message handlers in stream subscribers should use an object of the type 
 * {@link MessageReader} to iterate through the rows. 
 * 
 * Use {@code hasNextRow()} to determine if there are any more rows to read.
 * Use {@code nextRowReader()} to get a {@code RowReader} to read 
 * data from the next row.
 * 
 * In most cases, a subscriber will manage any message reading that is needed.
 * However, this class is made available in the API for developers 
 * who are subscribing using a {@link RawSubscriber}.
 * 
 * @see RawSubscriber
 */
public interface MessageReader 
{
  /**
   * Get the stream
   *
   * @return
   *   stream
   */
  public Stream 
  getStream( );
  
  /**
   * Get the subscriber.
   * 
   * @return
   *   subscriber
   */
  public Subscriber 
  getSubscriber( );
  
	/**
	 * Whether default blocking setting of {@code MessageHandler} is {@code true} or not.
	 * @return
	 *   blocking setting
	 */
	public boolean 
	isBlock( );

	/**
	 * Whether there are any more rows to be read using the {@code MessageReader}.
	 * @return
	 *   {@code true} if there are more rows, {@code false} otherwise
	 */
	public
	boolean 
	hasNextRow( );

	
	/**
	 * Get a RowReader for reading data in the next row in the received message.
	 * @return
	 *   RowReader instance
	 */
	public
	RowReader 
	nextRowReader( );

	/**
	 * Get a RowReader for reading data in the next row in the received message.
	 *
	 * @param p_block
	 *   whether reading row should block or not
	 * @return
	 *   RowReader instance
	 */
	public
	RowReader 
	nextRowReader( boolean p_block );

  /**
   * Get the number of publish options included in envelope.
   *
   * @return
   *   the number of options
   */
  public int getNumberOfOptions( );

  /**
   * Get an option.
   *
   * @param p_position
   *   position of option
   * @return
   *   option as a buffer
   */
  public ByteBuffer getOption( int p_position );

  /**
   * Get the raw buffer that is used to read from an envelope.
   *
   * @return
   *   the raw buffer
   */
  public ByteBuffer getRawBuffer( );

}
