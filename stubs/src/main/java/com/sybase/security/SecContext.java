/*
 * Stand-in for the outside security framework's (CSI) SecContext, which can't be had here.
 * The security context of one login: its subject.
 */
package com.sybase.security;

public class SecContext
{
  private final SecSubject m_subject;

  SecContext(SecSubject subject)
  {
    m_subject = subject;
  }

  public SecSubject getSubject()
  {
    return m_subject;
  }
}
