/*
 * Empty subclass of ResourceData that inherits all of its state and behaviour.
 */
package com.sybase.esp.wsp.socket.rest;

import com.sybase.esp.wsp.rest.resource.ResourceData;

public class WebSocketProviderResourceData extends ResourceData {
}
