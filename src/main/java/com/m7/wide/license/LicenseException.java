/*
 * Carries a message and two flags that tell the UI how to treat the failure; the one-argument
 * constructor sets both flags to false. Master sets the connection flag when the server cannot be
 * reached. It sets the HTML flag when a refused answer contains a body tag.
 */
package com.m7.wide.license;

/**
 * Failure of a license operation. A connection failure lets the UI fall back to the manual
 * (copy and paste) request; an HTML message is the licence server's own answer page.
 */
public class LicenseException extends Exception
{
  private boolean mConnection;
  private boolean mHtml;

  public LicenseException(String _msg)
  {
    this(_msg, false, false);
  }

  public LicenseException(String _msg, boolean _connection, boolean _html)
  {
    super(_msg);
    mConnection = _connection;
    mHtml = _html;
  }

  /**
   * True when the licence server could not be reached at all.
   */
  public boolean isConnectionException()
  {
    return mConnection;
  }

  /**
   * True when the message is an HTML page; the UI shows it from its body tag on.
   */
  public boolean isHtml()
  {
    return mHtml;
  }
}
