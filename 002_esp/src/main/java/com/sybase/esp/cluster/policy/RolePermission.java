/*
 * Pairs a Permission with the name of a role; the shorter constructors leave one or both unset for
 * the setters to fill later.
 */
package com.sybase.esp.cluster.policy;

public class RolePermission {
  private Permission m_permission;
  private String m_role;
  
  public RolePermission() {
    
  }
      
  public RolePermission(Permission permission) {
    m_permission = permission;
  }
  
  public RolePermission(Permission permission, String role) {
    m_permission = permission;
    m_role = role;
  }
  
  public void setPermission(Permission permission) {
    m_permission = permission;
  }
  
  public Permission getPermission() {
    return m_permission;
  }
  
  public void setRole(String role) {
    m_role = role;
  }
  
  public String getRole() {
    return m_role;
  }
  
  /**
   * A missing permission or role prints as [null] instead of failing, because string concatenation
   * does not call toString on a null reference.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("permission=" + "[" + m_permission +"], ");
    sb.append("role=" + "[" + m_role + "]");
    return sb.toString();
  }
}
