/*
 * Reads a machine identifier by running an OS command and parsing what it prints. On Linux and BSD
 * it runs ifconfig for one fixed interface (eth0 or fxp0), joins all output lines and extracts a
 * six-pair colon-separated hex address; Solaris, HP-UX and the generic case take the first line
 * printed by hostid unchanged. I/O failures, empty hostid output and output with no address all
 * become LicenseException.
 */
package com.m7.wide.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
OSUtils.java - Provides OS-specific methods
*/
public class OSUtils { 
	protected static String LinuxHostID() throws LicenseException
	{
		// We will use ifconfig command to get the hostid output from eth0
		Process process = null;
		try
		{
			// Only the eth0 interface is queried; output that holds no address fails the match in
			// ParseLinuxIfconfigOutput.
			process = Runtime.getRuntime().exec("/sbin/ifconfig eth0");
			InputStream in = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line ="";
			String output = "";
			// Joining lines with spaces leaves no line breaks, so the dot-based pattern can match
			// the whole text.
			while ((line = reader.readLine()) != null)
				output += " " + line;

			return ParseLinuxIfconfigOutput(output);
		}
		catch (IOException e)
		{
			throw new LicenseException("unable to get the hostid of the machine");
		}
	}

	private static  String ParseLinuxIfconfigOutput(String osStr) throws LicenseException
	{
		Pattern p;
		Matcher m;
		try
		{
			// The greedy leading .* makes group 1 the last matching address in the text, e.g. "
			// eth0 ... HWaddr 00:1A:2B:3C:4D:5E ..." gives "00:1A:2B:3C:4D:5E".
			p = Pattern.compile("" +
                            ".*(\\p{XDigit}\\p{XDigit}:" +
                            "\\p{XDigit}\\p{XDigit}:" +
                            "\\p{XDigit}\\p{XDigit}:" +
                            "\\p{XDigit}\\p{XDigit}:" +
                            "\\p{XDigit}\\p{XDigit}:" +
                            "\\p{XDigit}\\p{XDigit})" +
                            ".*" +
                            "");
			m = p.matcher(osStr);
		}
		catch (Throwable t)
		{
			// Covers failures while compiling the pattern or creating the matcher.
			throw new LicenseException("Could not get the HostId for Linux");
		}

		// matches() needs the whole input to fit, which the surrounding .* allow whenever one
		// address appears anywhere.
		if (m.matches())
		{
			return m.group(1);
		}
		else
		{
			throw new LicenseException("Could not get the HostId for Linux");
		}
	}


        /**
         * Same pattern and result as the Linux parser; only the exception message differs.
         */
        private static  String ParseBSDIfconfigOutput(String osStr) throws LicenseException
        {
                Pattern p;
                Matcher m;
                try
                {
                        p = Pattern.compile("" +
                            ".*(\\p{XDigit}\\p{XDigit}:" +
                            "\\p{XDigit}\\p{XDigit}:" +
                            "\\p{XDigit}\\p{XDigit}:" +
                            "\\p{XDigit}\\p{XDigit}:" +
                            "\\p{XDigit}\\p{XDigit}:" +
                            "\\p{XDigit}\\p{XDigit})" +
                            ".*" +
                            "");
                        m = p.matcher(osStr);
                }
                catch (Throwable t)
                {
                        throw new LicenseException("Could not get the HostId for FreeBSD");
                }

                if (m.matches())
                {
                        return m.group(1);
                }
                else
                {
                        throw new LicenseException("Could not get the HostId for FreeBSD");
                }
        }


	/**
	 * Returns the hostid line as it is, with no parsing.
	 */
	private static String ParseSunHostIdOutput(String osStr)
	{

		return osStr;
	}

	protected static String SolarisHostId() throws LicenseException
	{
		Process process = null;
		try
		{
			process = Runtime.getRuntime().exec("hostid");
			InputStream in = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			// Only the first output line is used; no output at all raises LicenseException.
			String output = reader.readLine();
			if (output == null)
			{
				throw new LicenseException("unable to get the hostid of the machine");
			}
			return ParseSunHostIdOutput(output);
		}
		catch (IOException e)
		{
			throw new LicenseException("unable to get the hostid of the machine");
		}
	}

	protected static String HpUxHostID() throws LicenseException
	{
		// Uses the same hostid command as Solaris.
		return SolarisHostId();
	}

	protected static String BSDHostID() throws LicenseException
	{
		Process process = null;
		try
		{
			// Only the fxp0 interface is queried.
			process = Runtime.getRuntime().exec("/sbin/ifconfig fxp0");
			InputStream in = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line ="";
			String output = "";
			while ((line = reader.readLine()) != null)
				output += " " + line;

			return ParseBSDIfconfigOutput(output);
		}
		catch (IOException e)
		{
			throw new LicenseException("unable to get the hostid of the machine");
		}
	}

	protected static String genericHostID() throws LicenseException
	{
		// Falls back to the hostid command used for Solaris.
		return SolarisHostId();
	}

	
	
}
