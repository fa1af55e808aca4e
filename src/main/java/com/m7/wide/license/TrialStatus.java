/*
 * Holds a running trial's product ID and expiry date; LicenseMgr treats it as granting features
 * and stores the date.
 */
package com.m7.wide.license;

import java.util.Date;

public class TrialStatus extends LicenseStatus
{
  Date mExpDate = null;
  String mProdId = null;

  protected TrialStatus(Date _expDate, String _prodId)
  {
    super();
    mExpDate = _expDate;
    mProdId = _prodId;
  }

  public Date getExpirationDate()
  {
    return mExpDate;
  }

  public String getProdId()
  {
    return mProdId;
  }
}
