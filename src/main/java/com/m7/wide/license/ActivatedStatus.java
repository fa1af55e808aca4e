/*
 * Holds the product id of an activation that came without license data. getLicense is always null,
 * so callers must use getProdId.
 */
package com.m7.wide.license;

/**
 * Activated license. Only the auto-license path makes one, and it gives only a product id.
 */
public class ActivatedStatus extends LicenseStatus
{
  String mProdId = null;

  public ActivatedStatus(String _prodId)
  {
    super();
    mProdId = _prodId;
  }

  /**
   * Null: the auto-license path carries no license.
   */
  public License getLicense()
  {
    return null;
  }

  public String getProdId()
  {
    return mProdId;
  }
}
