/*
 * Gathers the static license helpers: the install properties file, the stored order and trial
 * data, and the requests to the license server. Install properties are read from disk on every
 * call and written back when a trial flag changes. Order data comes from the preferences under
 * LicenseMgr's keys. A request is built as a URL-encoded query that either goes into a server URL
 * sent by send, or into a base-64 text the user pastes on the server's page. Every answer ends in
 * activateLicense(String) or deActivateLicense(License, String), which always throw the wrong-key
 * exception.
 */
package com.m7.wide.license;

import com.m7.swing.resources.ResourceKeys;
import com.m7.util.encoder.Base64Encoder;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;
import com.m7.wide.license.trial.InstallationKey;
import com.m7.wide.license.trial.LicenseVerifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Install properties, stored license data, and the requests to the license server.
 * <p>
 * The server's address is the setting {@link #SERVER_PROPERTY}. A license or trial key is valid
 * only once it is verified, and nothing here can verify one: every activation, deactivation and
 * trial response, online or pasted, is refused with the wrong-key message. The stored data can
 * therefore only give NoneStatus, WrongLicenseStatus or TrialExpiredStatus.
 */
public class Master
{
  /** Name of the install properties file, looked up by WideEnv.getInstallPropFile. */
  public static final String INSTALL_PROP_FILE = "install.properties";

  /** System property holding the license server's base address. */
  public static final String SERVER_PROPERTY = "m7.license.server";

  /**
   * This default is used when the SERVER_PROPERTY system property is not set.
   */
  private static final String DEFAULT_SERVER = "https://license.example";

  /** Product installed when no install properties name one. */
  private static final String DEFAULT_PROD_ID = "0002";

  /* install property names */
  static final String PROD_ID = "product.id",
                      KEY = "trial.key",
                      ORDER_ID = "order.id",
                      SERIAL_NUMBER = "serial.number",
                      TRIAL = "trial",
                      TRIAL_EMAIL = "trial.email",
                      ACTIVATE = "trial.activate";

  /* characters of an activation, deactivation or trial key text (base-64 and line breaks) */
  private static final String TEXT_CHARS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/= \t\r\n";

  /**
   * The class has only static members and is never instantiated.
   */
  private Master()
  {
  }

  //--------------------------------------------------------------------------
  // install properties

  /**
   * Reads the install properties afresh, or returns null when the install has none.
   */
  public static Properties getInstallProperties()
  {
    File file = getInstallPropFile();
    if(file == null)
      return null;
    Properties props = new Properties();
    try
    {
      // The stream is closed in finally, so the file is released even when load fails.
      InputStream in = new FileInputStream(file);
      try
      {
        props.load(in);
      }
      finally
      {
        in.close();
      }
    }
    catch(IOException e)
    {
      LogMgr.getUnhandledExceptionLogger().error("cannot read " + file, e);
      // A read failure is logged and treated like a missing file, so callers get null in both
      // cases.
      return null;
    }
    return props;
  }

  private static File getInstallPropFile()
  {
    try
    {
      return WideEnv.getEnv().getInstallPropFile(INSTALL_PROP_FILE);
    }
    catch(RuntimeException e)
    {
      // no product, or no environment yet: the install has no properties
      return null;
    }
  }

  private static void storeInstallProperties(Properties _props)
  {
    File file = getInstallPropFile();
    if(file == null)
      return;
    try
    {
      // The whole file is rewritten from the given properties. Callers pass what
      // getInstallProperties read, so the other keys are kept, but the file's comments and order
      // are lost.
      FileOutputStream out = new FileOutputStream(file);
      try
      {
        _props.store(out, null);
      }
      finally
      {
        out.close();
      }
    }
    catch(IOException e)
    {
      // A write failure is only logged, so the caller's Properties object keeps the new value
      // while the file keeps the old one.
      LogMgr.getUnhandledExceptionLogger().error("cannot write " + file, e);
    }
  }

  private static String get(Properties _props, String _name)
  {
    // Null properties, meaning no install file, give null for every name.
    return (_props == null) ? null : _props.getProperty(_name);
  }

  /**
   * The installed product id; never null.
   */
  public static String getProdId()
  {
    return getProdId(getInstallProperties());
  }

  public static String getProdId(Properties _props)
  {
    String prodId = get(_props, PROD_ID);
    // For example, " x1 " gives "x1", while a missing or blank value gives DEFAULT_PROD_ID.
    return (prodId == null || prodId.trim().length() == 0) ? DEFAULT_PROD_ID : prodId.trim();
  }

  public static String getKey(Properties _props)
  {
    return get(_props, KEY);
  }

  /**
   * The order id given at install time. Once an order id is stored in the preferences it is not
   * handed out again, so the automatic activation is tried once.
   */
  public static String getOrderId(Properties _props)
  {
    return isStored(LicenseMgr.LICENSE_ORDER_ID) ? null : get(_props, ORDER_ID);
  }

  /**
   * The serial number given at install time, until one is stored in the preferences.
   */
  public static String getSerialNumber(Properties _props)
  {
    return isStored(LicenseMgr.LICENSE_SERIAL_NUMBER) ? null : get(_props, SERIAL_NUMBER);
  }

  public static String getTrialEmail(Properties _props)
  {
    return get(_props, TRIAL_EMAIL);
  }

  public static boolean isTrial(Properties _props)
  {
    // Only the exact lowercase "true" counts; "TRUE" and "yes" give false.
    return "true".equals(get(_props, TRIAL));
  }

  public static void setTrial(Properties _props, boolean _trial)
  {
    // Without an install file there is nothing to update, so the flag is neither set nor stored.
    if(_props == null)
      return;
    _props.setProperty(TRIAL, String.valueOf(_trial));
    storeInstallProperties(_props);
  }

  /**
   * Whether the trial is to be activated at the first start.
   */
  public static boolean getActivate(Properties _props)
  {
    return "true".equals(get(_props, ACTIVATE));
  }

  public static void setActivate(Properties _props, boolean _activate)
  {
    if(_props == null)
      return;
    _props.setProperty(ACTIVATE, String.valueOf(_activate));
    storeInstallProperties(_props);
  }

  private static String getPreference(String _name)
  {
    PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();
    String value = mgr.getString(_name);
    // An empty preference is treated as absent, so isStored and getStatus see null for both.
    return (value == null || value.length() == 0) ? null : value;
  }

  private static boolean isStored(String _name)
  {
    return getPreference(_name) != null;
  }

  //--------------------------------------------------------------------------
  // status

  /**
   * The status of the product's license from the stored order: NoneStatus when none is stored. A
   * stored order id and serial number for this product were never verified by the server, so they
   * make a WrongLicenseStatus.
   */
  public static LicenseStatus getStatus(String _prodId, String _major, String _minor)
  {
    String orderId = getPreference(LicenseMgr.LICENSE_ORDER_ID);
    String serialNumber = getPreference(LicenseMgr.LICENSE_SERIAL_NUMBER);
    // Both values must be stored, and the serial number must end with the product id; for example,
    // serial "S-77-ab" belongs to product "ab". A serial number for another product gives
    // NoneStatus.
    if(orderId != null && serialNumber != null && serialNumber.endsWith(_prodId))
      return new WrongLicenseStatus(new License(orderId, serialNumber, _prodId, false, null, null));
    return new NoneStatus();
  }

  /**
   * The status of the product's trial from the recorded trial expiry (license.xml beside the
   * plug-in): TrialExpiredStatus once that date has passed. A recorded date that has not passed was
   * not issued by the server, so it grants nothing and the answer is NoneStatus.
   */
  public static LicenseStatus getTrialStatus(String _prodId, String _major, String _minor)
  {
    LicenseVerifier verifier = new LicenseVerifier();
    Date expDate = verifier.getExpDate();
    // The trial counts as expired only when a date is recorded, the product matches and the date
    // is not in the future; a date equal to now counts as passed.
    if(expDate != null && _prodId.equals(verifier.getProdId()) && !License.checkDate(expDate))
      return new TrialExpiredStatus(expDate, _prodId);
    return new NoneStatus();
  }

  //--------------------------------------------------------------------------
  // requests

  private static String getServer()
  {
    String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    // Exactly one trailing slash is removed so that url() adds exactly one; a value ending in two
    // slashes keeps one of them.
    return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
  }

  /**
   * Builds "name=value&..." from name, value pairs, leaving out null values.
   */
  private static String query(String[] _pairs)
  {
    StringBuffer buf = new StringBuffer();
    try
    {
      // Names are not encoded, and a trailing name without a value is ignored. For example,
      // {"a","1","b",null,"c","x y"} gives "a=1&c=x+y".
      for(int i = 0; i + 1 < _pairs.length; i += 2)
      {
        if(_pairs[i + 1] == null)
          continue;
        if(buf.length() > 0)
          buf.append('&');
        buf.append(_pairs[i]).append('=').append(URLEncoder.encode(_pairs[i + 1], "UTF-8"));
      }
    }
    catch(UnsupportedEncodingException e)
    {
      // Java requires every platform to support UTF-8, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
    return buf.toString();
  }

  private static String url(String _page, String _query) throws LicenseException
  {
    // The "?" is always added, even for an empty query.
    String url = getServer() + "/" + _page + "?" + _query;
    try
    {
      // The URL is built only to check its syntax. A MalformedURLException is an IOException and
      // becomes a LicenseException with its message.
      new URL(url);
    }
    catch(IOException e)
    {
      throw new LicenseException(e.getMessage());
    }
    return url;
  }

  /**
   * The text of a request that the user takes to the server's page by hand.
   */
  private static String requestText(String _query)
  {
    try
    {
      // The pasted text is the base-64 form of the UTF-8 bytes of the same query that the online
      // URL carries.
      return new Base64Encoder().encodeBuffer(_query.getBytes("UTF-8"));
    }
    catch(UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static String[] activationPairs(String _prodId, String _major, String _minor,
                                          String _orderId, String _serialNumber)
  {
    // The version is "major.minor"; for example, "3" and "1" give "3.1". A null order id or serial
    // number is dropped by query().
    return new String[] {"prodId", _prodId, "version", _major + "." + _minor,
                         "orderId", _orderId, "serialNumber", _serialNumber};
  }

  private static String[] trialPairs(String _prodId, String _major, String _minor)
  {
    // The install properties are read afresh. Without an e-mail, both the e-mail and the
    // installation key are null and so are left out of the query.
    String email = getTrialEmail(getInstallProperties());
    String installKey = (email == null) ? null : new InstallationKey(email).getInstallationKeyString();
    return new String[] {"prodId", _prodId, "version", _major + "." + _minor,
                         "email", email, "installKey", installKey};
  }

  public static String getActivationUrl(String _prodId, String _major, String _minor,
                                        String _orderId, String _serialNumber)
      throws LicenseException
  {
    return url("nitroxActivate.do",
               query(activationPairs(_prodId, _major, _minor, _orderId, _serialNumber)));
  }

  public static String getActivationRequest(String _prodId, String _major, String _minor,
                                            String _orderId, String _serialNumber)
  {
    return requestText(query(activationPairs(_prodId, _major, _minor, _orderId, _serialNumber)));
  }

  public static String getDeActivationRequest(License _license) throws LicenseException
  {
    return requestText(query(deactivationPairs(_license)));
  }

  private static String[] deactivationPairs(License _license)
  {
    // The License key is sent as the order id.
    return new String[] {"prodId", _license.getProductID(), "orderId", _license.getKey(),
                         "serialNumber", _license.getSerialNumber()};
  }

  public static String getExtendTrialUrl(String _prodId, String _major, String _minor)
      throws LicenseException
  {
    return url("nitroxExtendTrial.do", query(trialPairs(_prodId, _major, _minor)));
  }

  public static String getExtendTrialRequest(String _prodId, String _major, String _minor)
      throws LicenseException
  {
    return requestText(query(trialPairs(_prodId, _major, _minor)));
  }

  /**
   * The trial registration address: the product, the installation key of the given e-mail and the
   * registration form's fields.
   */
  public static String getRegisterTrialUrl(String _prodId, String _major, String _minor,
                                           String _email, Map _fields)
      throws LicenseException
  {
    StringBuffer query = new StringBuffer(query(new String[] {
        "prodId", _prodId, "version", _major + "." + _minor,
        "installKey", new InstallationKey(_email).getInstallationKeyString()}));
    for(Iterator iter = _fields.entrySet().iterator(); iter.hasNext();)
    {
      Map.Entry entry = (Map.Entry) iter.next();
      // Each form field is encoded as its own pair and appended after the fixed pairs, in the
      // map's iteration order.
      query.append('&').append(query(new String[] {(String) entry.getKey(), (String) entry.getValue()}));
    }
    return url("nitroxActivateTrial.do", query.toString());
  }

  /**
   * Sends the request to the server and returns its answer. An unreachable server gives a
   * connection exception; a refusal gives an exception with the server's answer.
   */
  private static String send(String _url, String _proxyHost, String _proxyPort)
      throws LicenseException
  {
    HttpURLConnection conn;
    int code;
    try
    {
      Proxy proxy = Proxy.NO_PROXY;
      // A proxy is used only when a host is given. Its port is then parsed, so a missing or
      // non-numeric port throws NumberFormatException, which is reported as a connection failure
      // below.
      if(_proxyHost != null && _proxyHost.length() > 0)
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(_proxyHost, Integer.parseInt(_proxyPort)));
      conn = (HttpURLConnection) new URL(_url).openConnection(proxy);
      // Both connecting and reading time out after 30 seconds, and a timeout is reported as a
      // connection failure.
      conn.setConnectTimeout(30000);
      conn.setReadTimeout(30000);
      // getResponseCode sends the request. Every failure up to this point counts as a connection
      // failure, so the UI can offer the manual request instead.
      code = conn.getResponseCode();
    }
    catch(IOException e)
    {
      throw new LicenseException(e.toString(), true, false);
    }
    catch(NumberFormatException e)
    {
      throw new LicenseException(e.toString(), true, false);
    }
    try
    {
      // An error answer comes from getErrorStream, which can be null; in that case the status
      // line's message is used instead.
      InputStream in = (code == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();
      String answer = (in == null) ? conn.getResponseMessage() : read(in);
      if(code != HttpURLConnection.HTTP_OK)
        throw new LicenseException(answer, false, answer != null && answer.indexOf("<body>") >= 0);
      return answer;
    }
    catch(IOException e)
    {
      // A read failure after the server answered is not a connection failure, so both flags stay
      // false.
      throw new LicenseException(e.toString());
    }
    finally
    {
      // The connection is released on success and on every failure after it was opened.
      conn.disconnect();
    }
  }

  private static String read(InputStream _in) throws IOException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // Chunks of up to 4096 bytes are collected until the end of the stream and decoded only at
      // the end, so a multi-byte UTF-8 character split across two chunks stays whole.
      for(int n; (n = _in.read(buf)) > 0;)
        out.write(buf, 0, n);
      return out.toString("UTF-8");
    }
    finally
    {
      // The stream is closed even when reading fails.
      _in.close();
    }
  }

  //--------------------------------------------------------------------------
  // activation

  private static LicenseException wrongKey()
  {
    // The message text comes from the core resource bundle, so every refusal shows the same
    // localized wrong-key text.
    return new LicenseException(CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(),
                                                                          ResourceKeys.WRONG_KEY));
  }

  /**
   * Whether the text holds only the characters of a key text; an empty text does.
   */
  public static boolean isValidActivateText(String _text)
  {
    // _text must not be null. For example, "QUJD\r\n" is accepted, while "a-b" is refused because
    // "-" is not a key character.
    for(int i = 0; i < _text.length(); i++)
    {
      if(TEXT_CHARS.indexOf(_text.charAt(i)) < 0)
        return false;
    }
    return true;
  }

  public static boolean isValidDeactivateText(String _text)
  {
    return isValidActivateText(_text);
  }

  /**
   * Activates online: the server's answer goes through {@link #activateLicense(String)}.
   */
  public static License activateLicense(String _url, String _proxyHost, String _proxyPort)
      throws LicenseException
  {
    // Connection and server errors from send pass through unchanged; a successful answer still
    // goes through the refusing key check.
    return activateLicense(send(_url, _proxyHost, _proxyPort));
  }

  /**
   * Activates from a server's answer or a trial key. No key can be verified, so every one is
   * refused.
   */
  public static License activateLicense(String _text) throws LicenseException
  {
    throw wrongKey();
  }

  public static void deActivateLicense(License _license, String _proxyHost, String _proxyPort)
      throws LicenseException
  {
    // The deactivation URL is built, and may fail, before anything is sent; it carries the same
    // pairs as the pasted deactivation request.
    deActivateLicense(_license, send(url("nitroxDeActivate.do", query(deactivationPairs(_license))),
                                     _proxyHost, _proxyPort));
  }

  /**
   * Deactivates from a server's answer, which cannot be verified either.
   */
  public static void deActivateLicense(License _license, String _text) throws LicenseException
  {
    throw wrongKey();
  }

  /**
   * Requests a trial (registration or extension) online; the server's answer is a trial key.
   */
  public static boolean activateTrial(String _url, String _proxyHost, String _proxyPort)
      throws LicenseException
  {
    // The server's trial answer goes through the same key handling as a license activation, so any
    // refusal reaches the caller as a LicenseException.
    activateLicense(send(_url, _proxyHost, _proxyPort));
    return true;
  }
}
