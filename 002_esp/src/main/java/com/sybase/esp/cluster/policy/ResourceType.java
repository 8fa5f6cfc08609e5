/*
 * Mirrors PrivilegeType constant for constant, copying each one's text and id at construction, so
 * text and id lookups agree between the two enums. It adds a flag that tells whether resources of
 * that type carry names.
 */
package com.sybase.esp.cluster.policy;

public enum ResourceType {
  /**
   * All, Cluster and Globalspace are the only types built with named resources off; every other
   * constant uses the one-argument constructor, which sets the flag true.
   */
  All(PrivilegeType.All, false),
  System(PrivilegeType.System),
  Service(PrivilegeType.Service),
  Cluster(PrivilegeType.Cluster, false),
  Node(PrivilegeType.Node),
  Globalspace(PrivilegeType.Globalspace, false),
  Workspace(PrivilegeType.Workspace),
  DataService(PrivilegeType.DataService),
  Application(PrivilegeType.Application),
  Adapter(PrivilegeType.Adapter),
  Project(PrivilegeType.Project),
  Stream(PrivilegeType.Stream);
  
  private String m_text;
  private int m_id;
  private boolean m_hasNamedResources;
  
  ResourceType(PrivilegeType privilegeType, boolean hasNamedResources) {
    m_text = privilegeType.getText();
    m_id = privilegeType.getId();
    m_hasNamedResources = hasNamedResources;
  }
  
  ResourceType(PrivilegeType privilegeType) {
    this(privilegeType, true);
  }
  
  public String getText() {
    return m_text;
  }
  
  public int getId() {
    return m_id;
  }
  
  public boolean hasNamedResources() {
    return m_hasNamedResources;
  }
  
  public static ResourceType fromText(String text) {
    if (text == null) {
      return null;
    }
    else {
      for (ResourceType resourceType : values()) {
        if (resourceType.getText().compareToIgnoreCase(text) == 0) {
          return resourceType;
        }
      }

      return null;
    }
  }

  /**
   * Ids are the PrivilegeType ids, so fromId(256) gives Globalspace both here and in
   * PrivilegeType.
   */
  public static ResourceType fromId(final int id) {
    for (ResourceType r : values()) {
      if (r.getId() == id) {
        return r;
      }
    }
    
    return null;
  }
}
