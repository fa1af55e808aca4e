/*
 * Records trial statuses with LicenseMgr.updateTrialLicenseExpireDate and checks that
 * checkTrialLicenseExpired throws only for a trial that has expired. The recorded status outlives
 * the test, so tearDown clears it by passing null.
 */
package com.m7.wide.license;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

public class LicenseMgrTest
{
  /**
   * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
   */
  private static final long DAY = 24L * 60L * 60L * 1000L;

  @After
  public void tearDown()
  {
    LicenseMgr.updateTrialLicenseExpireDate(null);
  }

  @Test
  public void recordedPastTrialExpiryStopsWork()
  {
    // The expiry is set one day before now.
    LicenseMgr.updateTrialLicenseExpireDate(new TrialExpiredStatus(new Date(System.currentTimeMillis() - DAY), "0002"));
    try
    {
      LicenseMgr.checkTrialLicenseExpired();
      fail("expired trial let through");
    }
    catch(RuntimeException e)
    {
      // The message is this fixed text followed by the date, so only the prefix is checked.
      assertTrue(e.getMessage(), e.getMessage().startsWith("The trial license expired on "));
    }

    // a running trial, or no trial recorded, lets work go on
    LicenseMgr.updateTrialLicenseExpireDate(new TrialStatus(new Date(System.currentTimeMillis() + DAY), "0002"));
    LicenseMgr.checkTrialLicenseExpired();
    LicenseMgr.updateTrialLicenseExpireDate(new NoneStatus());
    LicenseMgr.checkTrialLicenseExpired();
  }
}
