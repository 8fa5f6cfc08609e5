package com.sybase.esp.wsp.socket.message.formatter;

/**
 * Filter logic by input stream uri.
 *
 */
public class UriFilter implements Filter
{

  /** The uri prefix. */
  private final String uriPattern;

  /**
   * Instantiates a new uri filter.
   *
   * @param uri
   *          esp uri prefix to match
   */
  public UriFilter(String uri) {
    uriPattern = uri;
  }

  @Override
  public boolean apply(String uri)
  {
    // match the beginning of the string
    if (uri.startsWith(uriPattern)) {
      return true;
    }
    return false;
  }

  @Override
  public String toString()
  {
    return "uri starts with " + uriPattern + "";
  }

  @Override
  public int hashCode()
  {
    // Equality and hash use only uriPattern, so filters with the same prefix are treated as
    // duplicates in maps and lists.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((uriPattern == null) ? 0 : uriPattern.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!getClass().equals(obj.getClass())) {
      return false;
    }
    UriFilter other = (UriFilter) obj;
    if (uriPattern == null) {
      if (other.uriPattern != null) {
        return false;
      }
    }
    else if (!uriPattern.equals(other.uriPattern)) {
      return false;
    }
    return true;
  }

}
