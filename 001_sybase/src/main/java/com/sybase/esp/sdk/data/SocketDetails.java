package com.sybase.esp.sdk.data;

/**
 * This interface is provided to provide the communication library of the SDK
 * with necessary parameters for each individual socket.
 */
public interface SocketDetails {
  /**
   * Size of an IP header
   */
  static final int IP_HEADER_SIZE = 20;

  /**
   * Size of the TCP header
   */
  static final int TCP_HEADER_SIZE = 20;
   
  /**
   * Return the requested receive buffer size for this socket. A provider may
   * elect to use a buffer size that is different than what is requested.
   * 
   * @return The receive buffer size
   */
  public int getReceiveBufferSize();

  /**
   * Return the requested send buffer size for this socket. A provider may elect
   * to use a buffer size that is different than what is requested.
   * 
   * @return The send buffer size
   */
  public int getSendBufferSize();
  
  /**
   * Return the MTU for the interface that this socket will send over.
   * 
   * @return The interface MTU
   */
  public int getInterfaceMtu();
}
