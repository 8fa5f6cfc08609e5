/*
 * Stand-in for the outside security framework's (CSI) SecContextFactory, which can't be had here.
 * It runs the JAAS login modules its configuration names (see SecConfiguration for the keys), in
 * order, with their control flags and options, as a javax.security.auth.login.LoginContext does:
 * login on each module, then commit on success or abort on failure. Other CSI.* keys (attributer,
 * authorizer) are not used: this stand-in only authenticates. Contexts are stored and loaded with
 * Java serialization of their subject.
 */
package com.sybase.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class SecContextFactory
{
  private static final String PREFIX = "CSI.loginModule.";

  private enum Flag { REQUIRED, REQUISITE, SUFFICIENT, OPTIONAL }

  private static class Entry
  {
    private Class<? extends LoginModule> m_class;
    private String m_provider;
    private Flag m_flag = Flag.REQUIRED;
    private final Map<String, Object> m_options = new HashMap<String, Object>();
  }

  /** Numeric ids by value, before other ids in string order. */
  private static final Comparator<String> ID_ORDER = new Comparator<String>()
  {
    @Override
    public int compare(String a, String b)
    {
      boolean na = a.matches("\\d+"), nb = b.matches("\\d+");
      if (na && nb)
      {
        return Long.valueOf(a).compareTo(Long.valueOf(b));
      }
      return na != nb ? (na ? -1 : 1) : a.compareTo(b);
    }
  };

  private List<Entry> m_entries;

  public static SecContextFactory newInstance()
  {
    return new SecContextFactory();
  }

  public void setConfiguration(SecConfiguration configuration) throws SecException
  {
    TreeMap<String, Entry> entries = new TreeMap<String, Entry>(ID_ORDER);

    for (Map.Entry<String, String> e : configuration.getConfiguration().entrySet())
    {
      if (!e.getKey().startsWith(PREFIX))
      {
        continue;
      }
      String rest = e.getKey().substring(PREFIX.length());
      int dot = rest.indexOf('.');
      if (dot <= 0)
      {
        throw new SecException("malformed security configuration key " + e.getKey());
      }
      String id = rest.substring(0, dot);
      String item = rest.substring(dot + 1);
      Entry entry = entries.get(id);
      if (entry == null)
      {
        entry = new Entry();
        entries.put(id, entry);
      }
      if (item.equals("provider"))
      {
        entry.m_provider = e.getValue() == null ? null : e.getValue().trim();
      }
      else if (item.equals("controlFlag"))
      {
        try
        {
          entry.m_flag = Flag.valueOf(e.getValue().trim().toUpperCase());
        }
        catch (RuntimeException ex)
        {
          throw new SecException("unknown control flag '" + e.getValue() + "' in " + e.getKey());
        }
      }
      else if (item.startsWith("options."))
      {
        entry.m_options.put(item.substring("options.".length()), e.getValue());
      }
      else
      {
        throw new SecException("unknown security configuration key " + e.getKey());
      }
    }

    if (entries.isEmpty())
    {
      throw new SecException("the security configuration names no login module");
    }
    for (Map.Entry<String, Entry> e : entries.entrySet())
    {
      Entry entry = e.getValue();
      if (entry.m_provider == null || entry.m_provider.isEmpty())
      {
        throw new SecException("login module " + e.getKey() + " has no provider");
      }
      try
      {
        entry.m_class = Class.forName(entry.m_provider).asSubclass(LoginModule.class);
      }
      catch (ClassNotFoundException | ClassCastException ex)
      {
        throw new SecException("login module " + entry.m_provider + " cannot be loaded", ex);
      }
    }
    m_entries = new ArrayList<Entry>(entries.values());
  }

  /**
   * Logs in through the configured modules. A failed login throws SecException (its cause is the
   * LoginException that decided it); a returned context is authenticated.
   */
  public SecContext newContext(CallbackHandler handler) throws SecException
  {
    if (m_entries == null)
    {
      throw new SecException("no security configuration is set");
    }

    Subject subject = new Subject();
    Map<String, Object> sharedState = new HashMap<String, Object>();
    LoginModule[] modules = new LoginModule[m_entries.size()];

    for (int i = 0; i < modules.length; i++)
    {
      Entry entry = m_entries.get(i);
      try
      {
        modules[i] = entry.m_class.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException ex)
      {
        throw new SecException("login module " + entry.m_provider + " cannot be created", ex);
      }
      modules[i].initialize(subject, handler, sharedState, new HashMap<String, Object>(entry.m_options));
    }

    try
    {
      invoke(modules, true);
      invoke(modules, false);
    }
    catch (LoginException ex)
    {
      for (LoginModule module : modules)
      {
        try
        {
          module.abort();
        }
        catch (LoginException | RuntimeException ignored)
        {
          // the login has failed already; abort only cleans up
        }
      }
      throw new SecException("login failed" + (ex.getMessage() == null ? "" : ": " + ex.getMessage()), ex);
    }

    return new SecContext(new SecSubject(subject, true));
  }

  /** One phase (login or commit) over all modules, with the JAAS control flag rules. */
  private void invoke(LoginModule[] modules, boolean login) throws LoginException
  {
    LoginException firstRequiredError = null;
    LoginException firstError = null;
    boolean success = false;

    for (int i = 0; i < modules.length; i++)
    {
      Flag flag = m_entries.get(i).m_flag;
      try
      {
        if (login ? modules[i].login() : modules[i].commit())
        {
          if (flag == Flag.SUFFICIENT && firstRequiredError == null)
          {
            return;
          }
          success = true;
        }
      }
      catch (LoginException | RuntimeException ex)
      {
        LoginException le;
        if (ex instanceof LoginException)
        {
          le = (LoginException) ex;
        }
        else
        {
          le = new LoginException(ex.toString());
          le.initCause(ex);
        }

        if (flag == Flag.REQUISITE)
        {
          throw firstRequiredError != null ? firstRequiredError : le;
        }
        if (flag == Flag.REQUIRED)
        {
          if (firstRequiredError == null)
          {
            firstRequiredError = le;
          }
        }
        else if (firstError == null)
        {
          firstError = le;
        }
      }
    }

    if (firstRequiredError != null)
    {
      throw firstRequiredError;
    }
    if (!success)
    {
      throw firstError != null ? firstError : new LoginException("all login modules were ignored");
    }
  }

  public void storeContext(SecContext context, OutputStream stream) throws SecException
  {
    try
    {
      ObjectOutputStream out = new ObjectOutputStream(stream);
      out.writeObject(context.getSubject());
      out.flush();
    }
    catch (IOException ex)
    {
      throw new SecException("the security context cannot be stored", ex);
    }
  }

  public SecContext loadContext(InputStream stream) throws SecException
  {
    try
    {
      return new SecContext((SecSubject) new ObjectInputStream(stream).readObject());
    }
    catch (IOException | ClassNotFoundException | ClassCastException ex)
    {
      throw new SecException("the security context cannot be loaded", ex);
    }
  }
}
