/*
 * Carries one request's parsed data: its connection details, named string parameters and a set of
 * flag names tested by isSet. put overwrites an existing name, get returns null for an absent one,
 * and repeating set has no further effect.
 */
package com.sybase.esp.wsp.rest.resource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class ResourceData {
  ConnectionDetails connectionDetails;
  Map<String, String> paraMap = new HashMap<String, String>();
  Set<String> paraSet = new HashSet<String>();

  public ConnectionDetails getConnectionDetails() {
    return connectionDetails;
  }

  public void setConnectionDetails(ConnectionDetails connectionDetails) {
    this.connectionDetails = connectionDetails;
  }

  public void put(String name, String value) {
    paraMap.put(name, value);
  }

  public String get(String name) {
    return paraMap.get(name);
  }

  public void set(String s) {
    paraSet.add(s);
  }

  public boolean isSet(String s) {
    return paraSet.contains(s);
  }
}
