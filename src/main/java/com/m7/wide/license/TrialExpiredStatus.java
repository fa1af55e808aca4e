/*
 * Records a product ID and the date its trial expired; LicenseMgr keeps that date for its expiry
 * check.
 */
package com.m7.wide.license;

import java.util.Date;

public class TrialExpiredStatus extends LicenseStatus
{
  Date mTrialExpDate = null;
  String mProdId = null;

  TrialExpiredStatus(Date _trial, String _prodId)
  {
    super();
    mTrialExpDate = _trial;
    mProdId = _prodId;
  }

  public Date getTrialExpireDate()
  {
    return mTrialExpDate;
  }

  public String getProdId()
  {
    return mProdId;
  }
}
