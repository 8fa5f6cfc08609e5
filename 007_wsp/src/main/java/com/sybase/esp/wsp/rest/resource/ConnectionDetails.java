/*
 * Describes one request's target: a Cluster with the server settings, plus project name,
 * workspace, resource name and action. The setServer* and getServer* methods delegate to the
 * Cluster, so IResource.getConnectionDetails and ConnectionHandler can read and fill server
 * settings without reaching Cluster's package-private API.
 */
package com.sybase.esp.wsp.rest.resource;

public class ConnectionDetails {
  /* package */final static String ESP_STRING = "esp";
  /* package */final static String ESPS_STRING = "esps";
  /* package */Cluster cluster;
  /* package */String projectName;
  /* package */String workspace;
  /* package */String resourceName;
  /* package */String action;
  
  /**
   * Starts with an empty Cluster so the setServer* methods have a target; the string fields stay
   * null.
   */
  public ConnectionDetails() {
    cluster = new Cluster();
  }

  /**
   * The copy shares the source's Cluster object instead of cloning it, so a later setServerName or
   * setServerCredData on either instance changes both; the string fields are copied by reference.
   */
  public ConnectionDetails(ConnectionDetails cd) {
    this.setCluster(cd.getCluster());
    this.setProjectName(cd.getProjectName());
    this.setWorkspace(cd.getWorkspace());
    this.setResourceName(cd.getResourceName());
    this.setAction(cd.getAction());
  }

  @Override
  public String toString() {
    // Cluster has no toString override here, so it prints as Object's default class-and-hash text
    // and no credential data appears in the result.
    return new StringBuffer().append("cluster: '" + cluster + "', ").append("project: '" + projectName + "', ").append("workspace: '" + workspace + "', ").append("resource: '" + resourceName + "', ")
        .append("action: '" + action + "'").toString();
  }

  /* package */Cluster getCluster() {
    return cluster;
  }

  public void setCluster(Cluster cluster) {
    this.cluster = cluster;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public String getWorkspace() {
    return this.workspace;
  }

  public void setWorkspace(String workspace) {
    this.workspace = workspace;
  }

  public String getResourceName() {
    return resourceName;
  }

  public void setResourceName(String resourceName) {
    this.resourceName = resourceName;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getServerName() {
    return this.cluster.getName();
  }

  public void setServerName(String name) {
    this.cluster.setName(name);
  }

  public String getServerPort() {
    return this.cluster.getPort();
  }

  public void setServerPort(String port) {
    this.cluster.setPort(port);
  }

  public boolean isServerIsSslEnabled() {
    return this.cluster.isSsl;
  }

  public void setServerSsl(boolean sslEnabled) {
    this.cluster.setSsl(sslEnabled);
  }

  public String getServerCredType() {
    return this.cluster.getCredType();
  }

  public void setServerCredType(String ct) {
    this.cluster.setCredType(ct);
  }

  public String getServerCredData() {
    return this.cluster.getCredData();
  }

  public void setServerCredData(String cd) {
    this.cluster.setCredData(cd);
  }

}
