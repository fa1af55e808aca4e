package com.m7.wide.license;

/**
 * Activated license. The auto-license path gives only a product id; otherwise the status carries
 * the activated license.
 */
public class ActivatedStatus extends LicenseStatus
{
  License mLicense = null;
  String mProdId = null;

  public ActivatedStatus(String _prodId)
  {
    super();
    mProdId = _prodId;
  }

  ActivatedStatus(License _license)
  {
    super();
    mLicense = _license;
    mProdId = _license.getProductID();
  }

  /**
   * Null on the auto-license path.
   */
  public License getLicense()
  {
    return mLicense;
  }

  public String getProdId()
  {
    return mProdId;
  }
}
