/*
 * Stand-in for the outside security framework's (CSI) AbstractLoginModule, which can't be had
 * here. The base of a user name / password JAAS login module: a subclass's login() gets the
 * credentials with getUsername()/getPassword() (asked once from the callback handler), sets
 * _loginSuccess and fills _addedPrincipalSet; commit adds those principals to the subject, abort
 * and logout take them away again.
 */
package com.sybase.security.provider;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public abstract class AbstractLoginModule implements LoginModule
{
  /** The JAAS shared state keys for the user name and password. */
  private static final String SHARED_NAME = "javax.security.auth.login.name";
  private static final String SHARED_PASSWORD = "javax.security.auth.login.password";

  protected Subject _subject;
  protected CallbackHandler _callbackHandler;
  protected Map<String, Object> _sharedState;

  protected boolean _loginSuccess = false;
  protected boolean _commitSuccess = false;
  protected Set<Principal> _addedPrincipalSet = new HashSet<Principal>();

  private String m_username;
  private char[] m_password;

  @SuppressWarnings("unchecked")
  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
      Map<String, ?> options)
  {
    _subject = subject;
    _callbackHandler = callbackHandler;
    _sharedState = (Map<String, Object>) sharedState;
  }

  protected String getUsername() throws LoginException
  {
    fetchCredentials();
    return m_username;
  }

  protected char[] getPassword() throws LoginException
  {
    fetchCredentials();
    return m_password;
  }

  private void fetchCredentials() throws LoginException
  {
    if (m_username != null)
    {
      return;
    }
    if (_callbackHandler == null)
    {
      throw new LoginException("no callback handler to get the user name and password");
    }
    NameCallback name = new NameCallback("Username: ");
    PasswordCallback password = new PasswordCallback("Password: ", false);
    try
    {
      _callbackHandler.handle(new Callback[] {name, password});
    }
    catch (IOException | UnsupportedCallbackException ex)
    {
      throw new LoginException(ex.getMessage());
    }
    if (name.getName() == null || password.getPassword() == null)
    {
      throw new LoginException("no user name or password given");
    }
    m_username = name.getName();
    m_password = password.getPassword();
    password.clearPassword();
  }

  /** Puts the user name and password into the JAAS shared state for the modules after this one. */
  protected void storeSharedCredentials()
  {
    if (_sharedState != null && m_username != null)
    {
      _sharedState.put(SHARED_NAME, m_username);
      _sharedState.put(SHARED_PASSWORD, m_password.clone());
    }
  }

  /** Forgets the user name and password this module holds. */
  protected void cleanupLocalCredentials()
  {
    if (m_password != null)
    {
      Arrays.fill(m_password, ' ');
    }
    m_password = null;
    m_username = null;
  }

  @Override
  public boolean commit() throws LoginException
  {
    _commitSuccess = false;
    if (_loginSuccess)
    {
      _subject.getPrincipals().addAll(_addedPrincipalSet);
      _commitSuccess = true;
    }
    return _commitSuccess;
  }

  @Override
  public boolean abort() throws LoginException
  {
    if (_commitSuccess)
    {
      logout();
    }
    cleanupLocalCredentials();
    _addedPrincipalSet.clear();
    boolean result = _loginSuccess;
    _loginSuccess = false;
    return result;
  }

  @Override
  public boolean logout() throws LoginException
  {
    if (!_subject.isReadOnly())
    {
      _subject.getPrincipals().removeAll(_addedPrincipalSet);
    }
    _commitSuccess = false;
    return true;
  }
}
