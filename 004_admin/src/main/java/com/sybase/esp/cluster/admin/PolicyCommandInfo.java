/*
 * Holds the parsed parts of one grant or revoke policy command: grant type, role, permission,
 * grantee, grantee type and grant option. Callers fill it through the setters, then read it back
 * through the getters.
 */
package com.sybase.esp.cluster.admin;

import com.sybase.esp.cluster.policy.GrantType;
import com.sybase.esp.cluster.policy.GranteeType;
import com.sybase.esp.cluster.policy.Permission;

public class PolicyCommandInfo {
  private GrantType m_grantType;
  private String m_role;
  /**
   * Created up front and has no setter, so callers change the permission through the object that
   * getPermission returns.
   */
  private Permission m_permission = new Permission();
  private String m_grantee;
  private GranteeType m_granteeType;
  /**
   * Stays false unless setGrantOption(true) is called.
   */
  private boolean m_grantOption = false;

  public void setGrantType(GrantType granteType)
  {
    m_grantType = granteType;
  }

  public GrantType getGrantType()
  {
    return m_grantType;
  }

  public void setRole(String role)
  {
      m_role = role;
  }

  public String getRole()
  {
    return m_role;
  }

  public Permission getPermission()
  {
    return m_permission;
  }

  public void setGrantee(String grantee)
  {
    m_grantee = grantee;
  }

  public String getGrantee()
  {
    return m_grantee;
  }

  public void setGranteeType(GranteeType granteType)
  {
    m_granteeType = granteType;
  }

  public GranteeType getGranteeType()
  {
    return m_granteeType;
  }

  public void setGrantOption(boolean grantOption) { m_grantOption = grantOption;  }

  public boolean getGrantOption()  { return m_grantOption; }
}
