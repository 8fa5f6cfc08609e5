/*
 * Lists the kinds of object that privileges apply to, each with lowercase text and an integer id,
 * with lookup by either; ResourceType copies these text and id pairs.
 */
package com.sybase.esp.cluster.policy;

public enum PrivilegeType {
  /**
   * Ids are powers of two but skip 4, 8 and 16, so fromId(4) returns null, as does any sum of two
   * ids such as 3.
   */
  All("all", 1), 
  System("system", 2), 
  Service("service", 32),
  Cluster("cluster", 64),
  Node("node", 128),
  Globalspace("globalspace", 256),
  Workspace("workspace", 512),
  DataService("dataservice", 1024),
  Application("application", 2048),
  Adapter("adapter", 4096),
  Project("project", 8192),
  Stream("stream", 16384);
  

  private String m_text;
  private int m_id;
  
  PrivilegeType(String text, int id) {
    m_text = text;
    m_id = id;
  }
  
  public String getText() {
    return m_text;
  }
  
  public int getId() {
    return m_id;
  }
  
  public static PrivilegeType fromText(String text) {
    if (text == null) {
      return null;
    }
    else {
      for (PrivilegeType privilegeType : values()) {
        if (privilegeType.getText().compareToIgnoreCase(text) == 0) {
          return privilegeType;
        }
      }

      return null;
    }
  }

  public static PrivilegeType fromId(final int id) {
    for (PrivilegeType p : values()) {
      if (p.getId() == id) {
        return p;
      }
    }
    
    return null;
  }
}
