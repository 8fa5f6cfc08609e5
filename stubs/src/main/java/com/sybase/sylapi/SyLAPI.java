/*
 * Stand-in for the licence server's client API (SyLAPI), which can't be had here.
 * No licence server is reachable, so every call that would need one refuses:
 * init and checkout throw SyLAPIException, and so does every other request.
 */
package com.sybase.sylapi;

import java.util.Date;
import java.util.Locale;

public class SyLAPI
{
  private static final String REFUSED = "no licence server is available";

  public void init(int policy, String product, String instance, String licenseFolder, SyLAPIListener listener,
      Object reserved, String propertiesFile, Locale locale, String localesDir) throws SyLAPIException
  {
    throw new SyLAPIException(REFUSED);
  }

  public SyLAPILicense checkout(String feature, String version, String filter, String duplicateGroup, int quantity,
      int flags) throws SyLAPIException
  {
    throw new SyLAPIException(REFUSED);
  }

  public void checkin(SyLAPILicense license) throws SyLAPIException
  {
    throw new SyLAPIException(REFUSED);
  }

  public String getLicenseAttr(SyLAPILicense license, String name) throws SyLAPIException
  {
    throw new SyLAPIException(REFUSED);
  }

  public String retrieveProperty(String name, boolean global) throws SyLAPIException
  {
    throw new SyLAPIException(REFUSED);
  }

  public void storeProperty(String name, String value, boolean global) throws SyLAPIException
  {
    throw new SyLAPIException(REFUSED);
  }

  public void setInstallDate(Date date) throws SyLAPIException
  {
    throw new SyLAPIException(REFUSED);
  }

  public int getLogicalCPUs() throws SyLAPIException
  {
    throw new SyLAPIException(REFUSED);
  }

  public void doHeartbeat() throws SyLAPIException
  {
    throw new SyLAPIException(REFUSED);
  }

  public void enableTracing(boolean enable)
  {
  }
}
