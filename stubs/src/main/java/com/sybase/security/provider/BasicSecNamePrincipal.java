/*
 * Stand-in for the outside security framework's (CSI) BasicSecNamePrincipal, which can't be had
 * here. A principal that is just a name; principals of the same class and name are equal.
 */
package com.sybase.security.provider;

import java.io.Serializable;
import java.security.Principal;

public class BasicSecNamePrincipal implements Principal, Serializable
{
  private static final long serialVersionUID = 1L;

  private final String m_name;

  public BasicSecNamePrincipal(String name)
  {
    m_name = name;
  }

  @Override
  public String getName()
  {
    return m_name;
  }

  @Override
  public boolean equals(Object o)
  {
    return o != null && o.getClass() == getClass()
        && (m_name == null ? ((BasicSecNamePrincipal) o).m_name == null : m_name.equals(((BasicSecNamePrincipal) o).m_name));
  }

  @Override
  public int hashCode()
  {
    return m_name == null ? 0 : m_name.hashCode();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + m_name + "]";
  }
}
