package com.sybase.esp.system.license;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** E5: with no licence server to grant it, the core licence is not checked out. */
public class LicenseManagerTest
{
  @Test
  public void coreLicenceIsRefused()
  {
    // No licence server answers here, so the checkout returns null instead of throwing.
    assertNull(LicenseManager.getInstance().checkOutLicense(LicenseManager.SY_ESP));
  }
}
