/*
 * Publishes ResourceData through a shared ConnectionHandler and returns a string result.
 */
package com.sybase.esp.wsp.rest.resource;

import com.sybase.esp.wsp.rest.resource.common.ConnectionHandler;

public interface IPublisher {
  String publish(ResourceData resourceData, ConnectionHandler connHandler) throws Exception;
}
