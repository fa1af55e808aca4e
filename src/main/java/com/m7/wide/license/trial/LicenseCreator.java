/*
 * Builds a trial license as tagged text: a license element wrapping a version, a key holding the
 * serialized expiration date and a check holding the serialized product id. LicenseVerifier reads
 * these same tag names back from the file named by LICENSE_FILE_URI.
 */
package com.m7.wide.license.trial;

import com.m7.util.SerializeUtil;

import java.io.IOException;
import java.util.Date;

public class LicenseCreator {
  public static final String LICENSE_FILE_URI = "license.xml";
  static final String LICENSE = "license";
  static final String VERSION = "version";
  static final String KEY = "key";
  static final String CHECK = "check";
  private static final String VERSION_NUM = "1";

  public LicenseCreator() {
  }

  public String getExpirationLicense(int days, String prodId) {
    StringBuffer buffer = new StringBuffer();
    this.appendTag(LICENSE, null, buffer);
    this.appendTag(VERSION, VERSION_NUM, buffer);
    Date expDate = new Date();
    // Compute Java milliseconds value.
    long time = expDate.getTime() + days * 24L * 60L *  60L * 1000L;
    expDate.setTime(time);
    try {
      // Serialize the date using textSerialize().
      String key = SerializeUtil.textSerialize(expDate);
      this.appendTag(KEY, key, buffer);
      prodId = SerializeUtil.textSerialize(prodId);
      this.appendTag(CHECK, prodId, buffer);
    } catch (IOException ex) { }
    this.appendEndTag(LICENSE, buffer);
    return buffer.toString();
  }

  /**
   * Null content writes only the opening tag, which appendEndTag closes later; in both cases a
   * line separator follows.
   */
  private void appendTag(String tagName, String content, StringBuffer buffer) {
    String lineSep = System.getProperty("line.separator");
    buffer.append("<" + tagName + ">");
    if (content != null) {
      buffer.append(content);
      this.appendEndTag(tagName, buffer);
    }
    buffer.append(lineSep);
  }

  private void appendEndTag(String tagName, StringBuffer buffer) {
    buffer.append("</" + tagName + ">");
  }

}
