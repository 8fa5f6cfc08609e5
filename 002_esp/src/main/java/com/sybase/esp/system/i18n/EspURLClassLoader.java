package com.sybase.esp.system.i18n;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;

/**
 * A {@link URLClassLoader} whose {@link #getResourceAsStream(String)}
 * wraps found resources in an {@link EspInputStream}.
 */
public class EspURLClassLoader extends URLClassLoader {

  public EspURLClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
    super(urls, parent, factory);
  }

  public EspURLClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  public EspURLClassLoader(URL[] urls) {
    super(urls);
  }

  /**
   * Returns an input stream for reading the specified resource, wrapped in an
   * {@link EspInputStream}.
   * @param name the resource name
   * @return an input stream for reading the resource or <code>null</code> if the resource could not be found
   */
  public InputStream getResourceAsStream(String name) {
    // Null for a missing resource is passed straight back, since wrapping null would hide the
    // not-found case from callers.
    InputStream inputStream = super.getResourceAsStream(name);
    if (null == inputStream)
      return null;
    // Only this method wraps; getResource and other lookups return the parent's unwrapped results.
    return new EspInputStream(inputStream);
  }

}
