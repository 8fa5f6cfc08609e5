/*
 * Base for REST resources that bundles a publisher, a formatter and an optional initializer
 * supplied by a subclass constructor. It also fills request connection details from the
 * process-wide default cluster. The GET, OPTIONS and HEAD handlers return a placeholder string
 * unless a subclass overrides them.
 */
package com.sybase.esp.wsp.rest.resource;

import com.sybase.esp.wsp.WSProvider;
import com.sybase.esp.wsp.rest.resource.common.ConnectionHandler;

import java.io.IOException;

public abstract class IResource {
  /**
   * Public, static and non-final, so any code can reassign this base address at run time.
   */
  public static String REST_API_PREFIX = "http://localhost:9091/espws/restservice";
  IPublisher publisher;
  IFormatter formatter;
  IInitialzer initialzer;

  /**
   * Copies server name, port, SSL flag, credential type and workspace from WSProvider's default
   * cluster, but takes the credential data from the caller. Project name, resource name and action
   * are left as they were. If the default is not valid, the method throws IOException before it
   * changes connectionDetails.
   */
  public void getConnectionDetails(ConnectionDetails connectionDetails, String credData) throws IOException {
    if (!WSProvider.s_defaultClusterConnDetails.isValid())
      throw new IOException("Default cluster configuration is not valid");
    connectionDetails.setServerName(WSProvider.s_defaultClusterConnDetails.getServerName());
    connectionDetails.setServerPort(WSProvider.s_defaultClusterConnDetails.getServerPort());
    connectionDetails.setServerSsl(WSProvider.s_defaultClusterConnDetails.isServerIsSslEnabled());
    connectionDetails.setServerCredType(WSProvider.s_defaultClusterConnDetails.getServerCredType());
    connectionDetails.setServerCredData(credData);
    connectionDetails.setWorkspace(WSProvider.s_defaultClusterConnDetails.getWorkspace());
  }

  public IResource(IPublisher publisher, IFormatter formatter, IInitialzer initialzer) {
    this.publisher = publisher;
    this.formatter = formatter;
    this.initialzer = initialzer;
  }

  public IPublisher getPublisher() {
    return publisher;
  }

  public IFormatter getFormatter() {
    return formatter;
  }

  public IInitialzer getInitialzer() {
    return initialzer;
  }

  // Serves HTTP GET
  public String processGet(String resourceName, ConnectionHandler handler, String paramString) throws Exception {
    return "should not be called!";
  }

  // Serves HTTP OPTIONS
  public String processOptions(String resourceName, ConnectionHandler handler) throws Exception {
    return "should not be called!";
  }

  // Serves HTTP HEAD
  public String processHead(String resourceName, ConnectionHandler handler, String paramString) throws Exception {
    return "should not be called!";
  }

}
