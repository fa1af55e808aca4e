/*
 * Wraps a License reported as wrong and takes the product ID from it; hasFeature grants nothing
 * for this status.
 */
package com.m7.wide.license;

import java.util.Date;

public class WrongLicenseStatus extends LicenseStatus
{
  Date mTrialExpDate = null;
  License mLicense = null;

  WrongLicenseStatus(License _license)
  {
    super();
    mLicense = _license;
  }

  public License getWrongLicense()
  {
    return mLicense;
  }

  public String getProdId()
  {
    return mLicense.getProductID();
  }
}
