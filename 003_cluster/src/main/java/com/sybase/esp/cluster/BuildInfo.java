/*
 * Holds fixed build identification strings and returns each one through its own static getter, so
 * callers read product, version, platform and build details without creating an instance. Every
 * value, including the slash-joined full version, is a compile-time constant, so nothing is
 * computed at run time.
 */
package com.sybase.esp.cluster;

public class BuildInfo
{
  private static final String PRODUCT         = "SAP Event Stream Processor Cluster";
  /**
   * The major, minor and subminor parts are separate literals from VERSION, so editing one does
   * not update the other; they must be kept consistent by hand. The subminor part stays a String
   * so that its leading zero is kept.
   */
  private static final String VERSION_MAJOR   = "5";
  private static final String VERSION_MINOR   = "1";
  private static final String VERSION_SUBMINOR= "08";
  private static final String VERSION         = "5.1.08.00";
  private static final String ID              = "20140618.1";
  private static final String EBF             = "SP08 PL00";
  private static final String BITS            = "64-bit";
  private static final String SERVER_TYPE     = "x86_64";
  private static final String OS              = "linux";
  private static final String TYPE            = "OPT";
  private static final String DATE            = "Wed Jun 18 10:33:37 PDT 2014";
  private static final String DATE_LICENSE    = "2014.0618";
  private static final String ADDRESS         = "Example Corp, 1 Example Street, 00000 Example City";
  private static final String COPYRIGHT       = "Copyright 2014 SAP AG or an SAP affiliate company. All Rights Reserved.\nNo part of this publication may be reproduced or transmitted in any form\nor for any purpose without the express permission of SAP AG. The\ninformation contained herein may be changed without prior notice.";
  /**
   * Joins eight fields with slashes in this order: version, ID, EBF, OS, server type, bits, type
   * and date. The result therefore begins with the VERSION value, then a slash, then the ID.
   */
  private static final String FULL_VERSION    = VERSION + "/" + ID + "/" + EBF + "/" + OS + "/" + SERVER_TYPE + "/" + BITS + "/" + TYPE + "/" + DATE;
 
  public static String getProduct()
  {
    return PRODUCT;
  }
   
  public static String getMajorVersion()
  {
    return VERSION_MAJOR;
  }
   
  public static String getMinorVersion()
  {
    return VERSION_MINOR;
  }
   
  public static String getSubminorVersion()
  {
    return VERSION_SUBMINOR;
  }
   
  public static String getVersion()
  {
    return VERSION;
  }
   
  public static String getFullVersion()
  {
    return FULL_VERSION;
  }
   
  public static String getId()
  {
    return ID;
  }

  public static String getEbf()
  {
    return EBF;
  }

  public static String getBits()
  {
    return BITS;
  }
   
  public static String getServerType()
  {
    return SERVER_TYPE;
  }
   
  public static String getOs()
  {
    return OS;
  }
   
  public static String getType()
  {
    return TYPE;
  }
   
  public static String getDate()
  {
    return DATE;
  }

  public static String getDateLicense()
  {
    return DATE_LICENSE;
  }
   
  public static String getAddress()
  {
    return ADDRESS;
  }

  public static String getCopyright()
  {
    return COPYRIGHT;
  }
}
