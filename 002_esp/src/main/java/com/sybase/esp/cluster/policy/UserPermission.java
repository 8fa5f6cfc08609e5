/*
 * Mutable record of a permission held by a user, together with the grantor, whether the grant
 * option was given, and the role name it came from.
 */
package com.sybase.esp.cluster.policy;

public class UserPermission {
  private Permission m_permission;
  private String m_fromRole;
  private String m_grantor;
  /**
   * Defaults to false until setGrantOption is called; there is no constructor taking values, so
   * each field is filled through its setter.
   */
  private boolean m_grantOption = false;

  public void setPermission(Permission permission) {
    m_permission = permission;
  }
  
  public Permission getPermission() {
    return m_permission;
  }
  
  public void setFromRole(String fromRole) {
    m_fromRole = fromRole;
  }
  
  public String getFromRole() {
    return m_fromRole;
  }
  
  public void setGrantor(String grantor) {
    m_grantor = grantor;
  }
  
  public String getGrantor() {
    return m_grantor;
  }
  
  public void setGrantOption(boolean grantOption) {
    m_grantOption = grantOption;
  }
  
  public boolean getGrantOption() {
    return m_grantOption;
  }
  
  /**
   * Null fields print as [null]; a non-null permission is printed by Permission.toString, which
   * throws if its enum fields are null.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("permission=" + "[" + m_permission +"], ");
    sb.append("grantor=" + "[" + m_grantor + "], ");
    sb.append("grantOption=" + "[" + m_grantOption + "], ");
    sb.append("fromRole=" + "[" + m_fromRole + "]");
    return sb.toString();
  }
}
