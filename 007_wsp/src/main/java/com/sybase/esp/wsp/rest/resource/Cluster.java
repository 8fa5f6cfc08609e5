/*
 * Holds one server's connection settings (host name, port, SSL flag, credential type and
 * credential data) behind package-private accessors that ConnectionDetails calls.
 */
package com.sybase.esp.wsp.rest.resource;

public class Cluster {
  /**
   * The fields enum lists the same five field names, spelled exactly as the fields, including
   * credentailsData.
   */
  public static enum fields {
    credentialType, credentailsData, name, port, isSsl
  };

  /* package */String credentialType;
  /* package */String credentailsData;
  /* package */String name;
  /* package */String port;
  /* package */boolean isSsl;

  /* package */String getName() {
    return name;
  }

  /* package */void setName(String n) {
    name = n;
  }

  /* package */String getPort() {
    return port;
  }

  /* package */void setPort(String c) {
    port = c;
  }

  /* package */boolean isSsl() {
    return isSsl;
  }

  /* package */void setSsl(boolean sslEnabled) {
    isSsl = sslEnabled;
  }

  /* package */String getCredType() {
    return credentialType;
  }

  /* package */void setCredType(String ct) {
    credentialType = ct;
  }

  /* package */String getCredData() {
    return credentailsData;
  }

  /* package */void setCredData(String cd) {
    credentailsData = cd;
  }
}
