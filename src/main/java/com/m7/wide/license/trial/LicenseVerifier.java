/*
 * Reads the trial license file from the environment's base directory, deserializing the expiration
 * date from its key element and the product id from its check element. The result is kept in
 * static fields shared by every instance and is worked out once; both getters return null when no
 * entry was built.
 */
package com.m7.wide.license.trial;

import com.m7.util.SerializeUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.WideEnv;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Element;

public class LicenseVerifier {
  private static AEntry mLicEntry;
  private static boolean mLicEntryComputed;

  public String getProdId() {
    AEntry licEntry = this.getLicEntry();
    return licEntry != null ? licEntry.mProdId : null;
  }

  public Date getExpDate() {
    AEntry licEntry = this.getLicEntry();
    return licEntry != null ? licEntry.mDate : null;
  }

  private AEntry getLicEntry() {
    if (mLicEntryComputed) {
      return mLicEntry;
    }
    // The flag is set before reading, so a missing or unreadable file is never tried again and
    // null stays cached.
    mLicEntryComputed = true;
    File basePath =
        UrlUtil.getUrlFile(WideEnv.getEnv().getBaseUrl());
    File licenseFile = new File(basePath, LicenseCreator.LICENSE_FILE_URI);
    try {
      Element rootNode = XmlUtil.parse(licenseFile.toURL());
      String key = XmlUtil.getTagText(rootNode, LicenseCreator.KEY);
      String prodId = XmlUtil.getTagText(rootNode, LicenseCreator.CHECK);
      // A license without a check element gets a fixed default product id.
      if (prodId == null) {
        prodId = "0001";
      } else {
        prodId = (String) SerializeUtil.textDeserialize(prodId);
      }
      // Without a key element no entry is kept, so the product id read above is discarded.
      if (key != null) {
        // Use static method textDeserialize to deserialize object.
        Object obj = SerializeUtil.textDeserialize(key);
        mLicEntry = new AEntry((Date) obj, prodId);
      }
    } catch (IOException ex) { }
    return mLicEntry;
  }

  private class AEntry {
    private Date mDate;
    private String mProdId;

    AEntry(Date date, String prodId) {
      mDate = date;
      mProdId = prodId;
    }
  }

}
