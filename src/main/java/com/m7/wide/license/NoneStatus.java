package com.m7.wide.license;

/**
 * 	The NoneStatus class indicates that no license is present.
 */

public class NoneStatus extends LicenseStatus
{
	/**
	 * Always null, so callers must check before using the product id.
	 */
	public String getProdId()
	{
		return null;
	}
}
