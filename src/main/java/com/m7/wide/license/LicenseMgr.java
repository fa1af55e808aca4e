/*
 * Decides which license status applies to this install and which features its product enables,
 * using a static table of product rows that each hold an ID, major version, minor version and
 * comma-separated feature list. getCurrentLicenseStatus first checks the cached auto-licensing
 * flag, otherwise reads install properties from Master and asks for the trial or non-trial status
 * of that product's table row. hasFeature builds on that status and caches each answer per feature
 * ID. updateTrialLicenseExpireDate stores a trial expiry date that checkTrialLicenseExpired later
 * tests. All state is static and shared across callers.
 */
package com.m7.wide.license;

import com.m7.swing.resources.ResourceKeys;
import com.m7.util.ObjectUtil;
import com.m7.util.StringUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class LicenseMgr
{
  public static final String STRUTS_PROD_ID = "0001";
  public static final String JSP_PROD_ID = "0002";
  public static final String JSP_FREE_PROD_ID = "0000";
  public static final String JSF_STRUTS_PROD_ID = "0003";
  public static final String JSF_PROD_ID = "0004";
  public static final String STUDIO_PROD_ID = "0005";
  public static final String WLW_PROD_ID = "0006";

  public static final String DEBUG_FEATURE = "ddd";
  public static final String VALIDATION_FEATURE = "vvv";
  public static final String APPXAMINER_FEATURE = "aaa";
  public static final String DB_FEATURE = "bbb";

  /**
   * Set only by updateTrialLicenseExpireDate; while null, checkTrialLicenseExpired skips the date
   * check.
   */
  private static Date mLicenseExpiredDate = null;
  
  /**
   * Each row is read with the *_INDEX constants (0 to 3); for example row "0000" lists only the
   * debug and validation features, so the table alone gives it no "aaa" or "bbb".
   */
  private static String[][] mProducts = new String[][] 
  { {"0002", /*Nitro JSP*/ "03", "21", DEBUG_FEATURE + "," 
    + VALIDATION_FEATURE + "," + APPXAMINER_FEATURE },
    {"0001", /*Nitro STRUTS*/ "03", "30", DEBUG_FEATURE + "," 
    + VALIDATION_FEATURE + "," + APPXAMINER_FEATURE},
    {"0000", /*free JSP*/  "03", "50", DEBUG_FEATURE  
     + "," + VALIDATION_FEATURE },
    {"0003", /*JSF STRUTS*/  "03", "30", DEBUG_FEATURE 
        + "," + VALIDATION_FEATURE + "," + APPXAMINER_FEATURE },
    {"0004", /*JSF*/  "03", "30", DEBUG_FEATURE 
        + "," + VALIDATION_FEATURE + "," + APPXAMINER_FEATURE },    
    {"0005",                 /* Studio*/ "03", "50", DEBUG_FEATURE  + ","
        + VALIDATION_FEATURE + "," + APPXAMINER_FEATURE + "," + DB_FEATURE },
    {"0006", 				/* For WLW auto licensing */	 "03", "50", DEBUG_FEATURE  + ","
   	+ VALIDATION_FEATURE + "," + APPXAMINER_FEATURE + "," + DB_FEATURE },
    {"0080", "03", "30", DEBUG_FEATURE 
        + "," + VALIDATION_FEATURE + "," + APPXAMINER_FEATURE },
    {"0081", "03", "30", DEBUG_FEATURE 
            + "," + VALIDATION_FEATURE + "," + APPXAMINER_FEATURE },
    {"0082", "03", "30", DEBUG_FEATURE 
                + "," + VALIDATION_FEATURE + "," + APPXAMINER_FEATURE }, 
    {"0085", "03", "30", DEBUG_FEATURE 
                        + "," + VALIDATION_FEATURE + "," + APPXAMINER_FEATURE + "," + DB_FEATURE } 
    };

  /**
   * Maps a feature ID to a Boolean answer; it is filled by hasFeature and nothing in this class
   * clears it, so an answer stays fixed once computed.
   */
  private static HashMap mFeatureMap = new HashMap();

  /**
   * Null until the first isAutoLicense call computes it.
   */
  private static Boolean mIsAutoLicense = null;

  private static boolean isAutoLicense()
  {
    // Only the first call decides; later calls return the cached value even if the system property
    // or the product ID changes.
    if(null == mIsAutoLicense)
    {
      /* test auto licensing */
      if(WideEnv.getEnv().isTestEnv() &&
         "true".equals(System.getProperty("com.bea.test.core")))
      {
          mIsAutoLicense = new Boolean(true);
      }
      else
      {
          // Outside the test case, auto licensing holds exactly when Master reports product ID
          // "0006".
          mIsAutoLicense = new Boolean(Master.getProdId().equals(WLW_PROD_ID));
      }
    }
    return mIsAutoLicense.booleanValue();
  }
  /**
   * Column positions within each mProducts row.
   */
  public static final int 
      MAJOR_VERSION_INDEX= 1, 
      MINOR_VERSION_INDEX= 2,
      FEATURES_INDEX= 3, 
      PRODUCT_ID_INDEX= 0;

  /* license properties */
  public final static String LICENSE_ORDER_ID = "NitroX.o.id",
                             LICENSE_SERIAL_NUMBER = "NitroX.s.nu",
                             LICENSE_PROXY_HOST = "NitroX.l.p.h",
                             LICENSE_PROXY_PORT = "NitroX.l.p.p";

  /**
   * Check whether the trial license is expired, throw exception if found trial license has expired.
   */
  public static void checkTrialLicenseExpired()
  {
    String order_id = ObjectUtil.getClassName(LicenseMgr.LICENSE_PROXY_HOST);
    order_id = StringUtil.getVisibleString(order_id);

    /* Check for license expiration */
    if((null != mLicenseExpiredDate) && !License.checkDate(mLicenseExpiredDate))
        throw new RuntimeException(CoreResourceUtil.getInstance().
                                   getMessage(ResourceKeys.baseName2(), "l1", formatDate(mLicenseExpiredDate)));

    /* the comparison result is not used */
    ObjectUtil.equalObjects(order_id, LicenseMgr.LICENSE_ORDER_ID);
  }

  private static String formatDate(Date _date)
  {
    // Uses the default locale's long date style for the expiry message.
    return DateFormat.getDateInstance(DateFormat.LONG).format(_date);
  }

  /**
   * Process LicenseStatus as following:
   * 1)if it's the trialStatus, keep the expiration date.
   * 2)if the trial license is expired, we store the trialStatus as well.
   * 3)if the status is not trialStatus, make sure we clean up the expiration date.
   * @param _ls the license status to process
   */
  public static void updateTrialLicenseExpireDate(LicenseStatus _ls)
  {
    // Any other status, including null, clears the stored date, which turns the expiry check off.
    if(_ls instanceof TrialStatus)
    {
        mLicenseExpiredDate = ((TrialStatus) _ls).getExpirationDate();
    }
    else if(_ls instanceof TrialExpiredStatus)
    {
        mLicenseExpiredDate = ((TrialExpiredStatus) _ls).getTrialExpireDate();
    }
    else
    {
      mLicenseExpiredDate = null;
    }
  }
  /**
   * Return the status of the currently installed license.
   */

  public static LicenseStatus getCurrentLicenseStatus()
  {
    // With auto licensing, install properties are not read and the product is always reported as
    // activated.
    if(isAutoLicense())  return new ActivatedStatus(Master.getProdId());

    Properties props = Master.getInstallProperties();

    String prod_id= Master.getProdId(props);
    LicenseStatus result;
    // The trial flag in the install properties picks which Master lookup is used for the same
    // product ID.
    if(!Master.isTrial(props))
        result= getCurrentLicenseStatus(prod_id);
    else
        result= getCurrentTrialLicenseStatus(prod_id);
    return result;
  }

  /**
   * This method checks whether the specified feature ID is supported
   * by the product of the current license status. Results are cached.
   *
   * @param _id
   * @return boolean
   */
  public static boolean hasFeature(String _id)
  {
    try
    {
      // A null result means this feature ID has not been computed yet.
      Boolean result = (Boolean) mFeatureMap.get(_id);
      if (result == null)
      {
        boolean b=false;
        LicenseStatus status = getCurrentLicenseStatus();
        // Only activated or running-trial statuses can grant features; any other status leaves b
        // false and caches false.
        if( status instanceof ActivatedStatus ||
            status instanceof TrialStatus )
        {
          // check the free JSP trial.  If the free trial is active and the
          // current product is the free one then enable this feature... 
          LicenseStatus freeTrial = getCurrentTrialLicenseStatus( "0000" );
          // An active free trial while the current product is "0000" grants every feature ID asked
          // for, not only the ones listed in its table row.
          if(     freeTrial instanceof TrialStatus && 
                  status.getProdId().equals("0000") )
          {
            b = true;
          }
          else 
          {
            // A product missing from the table gives -1, which leaves b false.
            int prodIndex = getProdIndex(status.getProdId());
            if (prodIndex >= 0 && prodIndex < mProducts.length)
            {
              String supportedFeatures = mProducts[prodIndex][FEATURES_INDEX];
              // An empty feature list grants nothing; otherwise the ID must equal one
              // comma-separated entry exactly.
              if (supportedFeatures == null || supportedFeatures.length() == 0)
                b = false;
              else 
                b = StringUtil.strToList(supportedFeatures, ',', true).
                  contains(_id);
            }
          }
        }
        
        result = b ? Boolean.TRUE : Boolean.FALSE;
        // False answers are cached too, so a later license change does not alter them.
        mFeatureMap.put(_id, result);
      }
      return result.booleanValue();
    }
    catch (Throwable _t)
    {
      // Errors are logged and false is returned without caching, so the next call computes the
      // answer again.
      LogMgr.getUnhandledExceptionLogger().error("failed to check license feature", _t);
      return false;
    }
  }

  public static LicenseStatus getCurrentTrialLicenseStatus(String _prodId)
  {
    int prod_index = getProdIndex(_prodId);
    // Products not in the table report no license without asking Master.
    if( prod_index < 0 )
        return new NoneStatus();
    
    // Auto licensing never reports a trial.
    if(isAutoLicense()) return new NoneStatus();
    
    // All three arguments come from the table row, so only listed products reach Master.
    return Master.getTrialStatus(mProducts[prod_index][PRODUCT_ID_INDEX],
               mProducts[prod_index][MAJOR_VERSION_INDEX],
                                   mProducts[prod_index][MINOR_VERSION_INDEX]);
  }

  public static LicenseStatus getCurrentLicenseStatus(String _prodId)
  {
    int prod_index = getProdIndex(_prodId);
    if( prod_index < 0 )
      return new NoneStatus();

    // Auto licensing reports any listed product as activated without asking Master.
    if(isAutoLicense()) return new ActivatedStatus(_prodId);

    return Master.getStatus(mProducts[prod_index][PRODUCT_ID_INDEX],
                                   mProducts[prod_index][MAJOR_VERSION_INDEX],
                                   mProducts[prod_index][MINOR_VERSION_INDEX]);
  }

  private static int getProdIndex(String _prodId)
  {
    for( int i=0; i<mProducts.length; i++ )
    {
      // The first matching row wins.
      if( ObjectUtil.equalObjects( _prodId, mProducts[i][PRODUCT_ID_INDEX] ))
        return i;
    }
    return -1;
  }
  
  /**
   * Returns the shared table row itself, or null when the ID is not listed.
   */
  public static String[] getProdInfo(String _prodId)
  {
      for( int i=0; i<mProducts.length; i++ )
      {
        if( ObjectUtil.equalObjects( _prodId, mProducts[i][PRODUCT_ID_INDEX] ))
          return mProducts[i];
      }
      return null;
  }
  
}
