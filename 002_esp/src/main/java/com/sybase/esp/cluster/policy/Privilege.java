/*
 * Enumerates privileges, each with a lowercase text and an integer id, and looks them up by
 * either.
 */
package com.sybase.esp.cluster.policy;

public enum Privilege {
  All("all", 1),
  Admin("admin", 2),
  Add("add", 4),
  Remove("remove", 8),
  Start("start", 16),
  Stop("stop", 32),
  Control("control", 64),
  Execute("execute", 128),
  Read("read", 256),
  Write("write", 512),
  View("view", 1024);

  private String m_text;
  private int m_id;
  
  Privilege(String text, int id) {
    m_text = text;
    m_id = id;
  }
  
  public String getText() {
    return m_text;
  }
  
  public int getId() {
    return m_id;
  }
  
  public static Privilege fromText(String text) {
    if (text == null) {
      return null;
    }
    else {
      for (Privilege privilege : values()) {
        if (privilege.getText().compareToIgnoreCase(text) == 0) {
          return privilege;
        }
      }
      
      return null;
    }
  }

  /**
   * Ids are distinct powers of two from 1 to 1024, so at most one constant matches; a combined
   * value such as 3 (All plus Admin) matches none and returns null.
   */
  public static Privilege fromId(final int id) {
    for (Privilege p : values()) {
      if (p.getId() == id) {
        return p;
      }
    }
    
    return null;
  }
}
