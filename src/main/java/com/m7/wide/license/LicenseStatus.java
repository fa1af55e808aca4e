package com.m7.wide.license;

/**
 * Base for every license outcome. Some subclasses return null from getProdId.
 */
public abstract class LicenseStatus {
  /**
   * Returns String representing the Nitro supported product per this licence status.
   * 
   * @return product id
   */
  public abstract String getProdId();
}
