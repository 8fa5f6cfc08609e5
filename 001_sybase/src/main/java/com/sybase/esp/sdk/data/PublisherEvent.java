package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.SdkEvent;
import com.sybase.esp.sdk.SdkEventError;

public final class PublisherEvent implements SdkEvent<PublisherEvent.Type>
{
  public static enum Type 
  {
    /**
     * open completed
     */
    OPENED,   
    /**
     * Connected to the server
     */
    CONNECTED,
    /**
     * Disconnected from the server
     */
    DISCONNECTED,
    /**
     * closing completed
     */
    CLOSED 
    {
      // This override marks CLOSED as the final event.
      @Override
      public boolean 
      isFinal( )
      {
        return true;
      }
    },
    READY,
    ERROR;
    
    public boolean 
    isFinal( )
    {
      return false;
    }         
  }
  
  /**
   * Get the publisher.
   * @return
   *   publisher
   */
  public Publisher
  getPublisher( )
  {
    return m_publisher;
  }
 
  @Override
  public 
  SdkEvent.Category getCategory( )
  {
    return SdkEvent.Category.PUBLISHER;
  }

  @Override
  public 
  Type getType( )
  {
    return m_type;
  }

  /**
   * Delegates to the type. Only CLOSED reports true.
   */
  @Override
  public boolean isFinal( )
  {
    return m_type.isFinal();
  }

  @Override
  public
  SdkEventError<Type> getError( )
  {
    return m_error;
  }

  @Override
  public 
  String toString( )
  {
    // Shows only the type name; any error is left out.
    return m_type.toString();
  }
  
  
  // Internal
  
  final Publisher m_publisher;
  final Type m_type;
  /**
   * Public and not final, so the error can be replaced after construction.
   */
  public SdkEventError<Type> m_error;

  public
  PublisherEvent( Publisher p_publisher, Type p_type, SdkEventError<Type> p_error )
  {
    m_publisher = p_publisher;
    m_type = p_type;
    m_error = p_error;
  }
}
