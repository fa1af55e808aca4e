/*
 * Holds license fields that are set once through a package-private constructor, so only the
 * license package creates instances. There are no setters. The getters return the stored Date
 * objects themselves, not copies.
 */
package com.m7.wide.license;

import java.util.Date;

/**
 * An order's license: the order id (key), the serial number, the product it is for, whether it is
 * a trial, and its activation and subscription end dates.
 */
public class License
{
  private String mKey;
  private String mSerialNumber;
  private String mProdId;
  private boolean mTrial;
  private Date mActivationDate;
  private Date mEndSubscriptionDate;

  License(String _key, String _serialNumber, String _prodId, boolean _trial,
          Date _activationDate, Date _endSubscriptionDate)
  {
    mKey = _key;
    mSerialNumber = _serialNumber;
    mProdId = _prodId;
    mTrial = _trial;
    mActivationDate = _activationDate;
    mEndSubscriptionDate = _endSubscriptionDate;
  }

  public String getKey()
  {
    return mKey;
  }

  public String getSerialNumber()
  {
    return mSerialNumber;
  }

  public String getProductID()
  {
    return mProdId;
  }

  public boolean isTrial()
  {
    return mTrial;
  }

  public Date getActivationDate()
  {
    return mActivationDate;
  }

  public Date getEndSubscriptionDate()
  {
    return mEndSubscriptionDate;
  }

  /**
   * Returns true while the given expiry date lies in the future; a missing date is not valid.
   */
  public static boolean checkDate(Date _expiry)
  {
    // The check uses the time of the call and a strict comparison. An expiry one second ahead
    // gives true; an expiry equal to now, or earlier, gives false.
    return (_expiry != null) && new Date().before(_expiry);
  }
}
