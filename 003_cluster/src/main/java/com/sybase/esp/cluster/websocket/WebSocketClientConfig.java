/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.sybase.esp.cluster.websocket;

public class WebSocketClientConfig
{
}
