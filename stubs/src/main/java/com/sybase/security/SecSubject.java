/*
 * Stand-in for the subject of a context of the outside security framework (CSI), which can't be
 * had here. It wraps the JAAS Subject the login modules filled and whether the login succeeded.
 */
package com.sybase.security;

import com.sybase.security.core.RoleCheck;

import java.io.Serializable;
import java.security.Principal;

import javax.security.auth.Subject;

public class SecSubject implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Subject m_subject;
  private final boolean m_authenticated;

  SecSubject(Subject subject, boolean authenticated)
  {
    m_subject = subject;
    m_authenticated = authenticated;
  }

  public boolean isAuthenticated()
  {
    return m_authenticated;
  }

  /**
   * The user name: the name of the first principal a module added that is not a role holder
   * (RoleCheck), or null if there is none.
   */
  public String getName()
  {
    for (Principal principal : m_subject.getPrincipals())
    {
      if (!(principal instanceof RoleCheck))
      {
        return principal.getName();
      }
    }
    return null;
  }

  /**
   * Whether a role holder (RoleCheck) among the principals the modules added holds the role.
   */
  public boolean checkRole(String role)
  {
    for (Principal principal : m_subject.getPrincipals())
    {
      if (principal instanceof RoleCheck && ((RoleCheck) principal).checkRole(role))
      {
        return true;
      }
    }
    return false;
  }
}
