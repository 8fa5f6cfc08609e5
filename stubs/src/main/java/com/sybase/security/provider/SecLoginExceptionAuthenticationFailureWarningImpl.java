/*
 * Stand-in for the outside security framework's (CSI) login failure exception of that name, which
 * can't be had here. A LoginException that carries the error that made authentication fail.
 */
package com.sybase.security.provider;

import javax.security.auth.login.LoginException;

public class SecLoginExceptionAuthenticationFailureWarningImpl extends LoginException
{
  private static final long serialVersionUID = 1L;

  public SecLoginExceptionAuthenticationFailureWarningImpl(Throwable cause)
  {
    super("authentication failed: " + cause);
    initCause(cause);
  }
}
