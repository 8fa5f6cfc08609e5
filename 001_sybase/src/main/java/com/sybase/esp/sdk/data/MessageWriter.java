package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.Stream;

import java.nio.ByteBuffer;

/**
 * MessageWriter.
 * 
 * A {@code MessageWriter} is used by a {@link Publisher} to publish messages of rows 
 * to a {@link Stream}.
 *  
 *  A {@code Publisher} will obtain a {@code MessageWriter} using 
 *  {@link Publisher#getMessageWriter(String)}. By calling 
 *  {@link #getRelativeRowWriter()} or {@link #getAbsoluteRowWriter()} one can obtain one of
 *  the {@code RowWriters}, and publish rows of data using the {@code RowWriter}.
 */
public abstract class MessageWriter implements Publishable 
{
  /**
   * The size of block header.
   */
  public static final int BLOCK_HEADER_SIZE = 8;
  
  /**
   * get the stream that is associated with this message writer.
   * @return
   *   the associated stream
   */
  public abstract Stream getStream( );
  public abstract void startTransaction( int p_TransactionId );
   
  /**
   * The number of blocks is given when the envelope is started.
   */
  public abstract void startEnvelope( int p_numOfBlocks );
  public abstract void endBlock();
    
  public abstract int getRowHeaderSize();
  public abstract int getCurrentBlockSize();
  
  /**
   * Two ways to write rows into this message. The absolute writer exposes all column values.
   */
  public abstract RelativeRowWriter getRelativeRowWriter();
  public abstract AbsoluteRowWriter getAbsoluteRowWriter();
  
  /**
   * Options are set by id here. MessageReader reads them back by position.
   */
  public abstract void setOption( int p_optionId, ByteBuffer p_opt );
}
