/*
 * Drives Master's license activation against a local LicenseServer and against a port with no
 * listener, and checks the status of an install that has nothing, or only part of a license,
 * stored. Master takes its server from the system property SERVER_PROPERTY, so each test sets that
 * property, and tearDown clears it and stops any server that was started.
 */
package com.m7.wide.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.m7.wide.PreferenceManager;
import com.m7.wide.TestWideEnv;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

import standin.licenseserver.LicenseServer;

public class MasterTest
{
  private LicenseServer mServer;

  @After
  public void tearDown()
  {
    System.clearProperty(Master.SERVER_PROPERTY);
    if(mServer != null)
      mServer.stop();
  }

  @Test
  public void activationIsRefusedWithTheServersAnswer() throws Exception
  {
    mServer = new LicenseServer(0);
    System.setProperty(Master.SERVER_PROPERTY, mServer.getUrl());
    String url = Master.getActivationUrl("0002", "03", "21", "order-1", "ABCDEFGHIJKLMNOPQRSTUVWXYZ12340002");
    // The activation URL is built on the configured server, which is how the request reaches the
    // local server.
    assertTrue(url, url.startsWith(mServer.getUrl() + "/"));
    try
    {
      Master.activateLicense(url, null, null);
      fail("activated");
    }
    catch(LicenseException e)
    {
      // The server did answer, so this is not a connection failure, and its refusal comes back as
      // HTML with REFUSAL after the first character.
      assertFalse(e.isConnectionException());
      assertTrue(e.isHtml());
      assertTrue(e.getMessage(), e.getMessage().indexOf(LicenseServer.REFUSAL) > 0);
    }
  }

  @Test
  public void unreachableServerGivesAConnectionException() throws Exception
  {
    // Opening and closing a ServerSocket on port 0 yields a port that was free a moment ago and
    // now has no listener, so the connection is refused.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    System.setProperty(Master.SERVER_PROPERTY, "http://127.0.0.1:" + port);
    try
    {
      Master.activateLicense(Master.getActivationUrl("0002", "03", "21", "order-1", "serial-0002"), null, null);
      fail("activated");
    }
    catch(LicenseException e)
    {
      assertTrue(e.isConnectionException());
    }
  }

  @Test
  public void freshInstallIsUnlicensed() throws Exception
  {
    // The preferences belong to the test environment that the whole JVM shares, so whatever this
    // test stores must be undone.
    PreferenceManager prefs = TestWideEnv.install().getPreferenceManager();
    assertTrue(Master.getStatus("0002", "03", "21") instanceof NoneStatus);
    assertTrue(Master.getTrialStatus("0002", "03", "21") instanceof NoneStatus);

    // an order stored without the server's answer is no activation
    prefs.setString(LicenseMgr.LICENSE_ORDER_ID, "order-1");
    prefs.setString(LicenseMgr.LICENSE_SERIAL_NUMBER, "ABCDEFGHIJKLMNOPQRSTUVWXYZ12340002");
    try
    {
      // The stored order and serial number are read and judged wrong rather than ignored.
      assertTrue(Master.getStatus("0002", "03", "21") instanceof WrongLicenseStatus);
    }
    finally
    {
      // Runs whether or not the assertion passes, so other tests sharing the environment do not
      // find this order and serial number.
      prefs.setString(LicenseMgr.LICENSE_ORDER_ID, "");
      prefs.setString(LicenseMgr.LICENSE_SERIAL_NUMBER, "");
    }
  }
}
