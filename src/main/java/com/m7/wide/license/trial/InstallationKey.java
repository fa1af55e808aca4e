/*
 * Derives an installation key from an email address by trimming and lower-casing it, hashing the
 * result with MD5 and Base64-encoding the digest; checking a key recomputes this value and
 * compares the two.
 */
package com.m7.wide.license.trial;

import com.m7.util.encoder.Base64Encoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InstallationKey {
  private String mEmailAddress;

  public InstallationKey(String emailAddress) {
    assert emailAddress != null;
    mEmailAddress = emailAddress;
  }

  public String getInstallationKeyString() {
    String email = mEmailAddress.trim().toLowerCase();
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException nsae) {
      nsae.printStackTrace();
      return null;
    }
    assert md != null;
    byte[] bytes = md.digest(email.getBytes());
    Base64Encoder base64Encoder = new Base64Encoder();
    String key = base64Encoder.encodeBuffer(bytes);
    return key;
  }

  /**
   * Only the supplied string is trimmed before it is compared ignoring case, and a null computed
   * key makes the check return false.
   */
  public boolean checkInstallationKeyString(String keyString) {
    if (keyString.trim().equalsIgnoreCase(getInstallationKeyString())) {
      return true;
    } else {
      return false;
    }
  }
}
