/*
 * Carries the License whose subscription has ended; its product ID is read from that license.
 */
package com.m7.wide.license;

public class SubscriptionEndStatus extends LicenseStatus
{
	License mLicense = null;
	
	protected SubscriptionEndStatus(License _license)
	{
		super();
		mLicense = _license;
	}
	
	public License getLicense()
	{
		return mLicense;
	}
	
	public String getProdId()
	{
		return mLicense.getProductID();
	}
}
