package com.m7.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;

public class UrlReader
{

	public UrlReader(URL url)
	{
		this(url, true);
	}

	/**
	 * @param url
	 * @param checkTimeOut
	 *          For http urls, whether to check time out for url connection. If you registered a handler for a custom protocol (e.g.,
	 *          m7://) for http, and you make programmatic calls to checkConnect then set this to false
	 */
	public UrlReader(URL url, boolean checkTimeOut)
	{
		mUrl = url;
		mCheckTimeout = checkTimeOut;
	}

	public String readTextContent() throws IOException
	{
		// File URLs are read directly and skip checkConnect; their bytes decode with the platform
		// default charset.
		File f = UrlUtil.getUrlFile(mUrl);
		if (f != null)
		{
			byte[] fba = FileUtil.readFile(f);
			return new String(fba);
		}

		checkConnect();
		// NOTE: Assuming it is a text-like url. if not, use binary read
		Reader reader = UrlUtil.getUrlTextContentReader(mUrl);
		char[] buff = new char[10240];
		StringBuffer sb = new StringBuffer();
		try
		{
			int stat;
			while ((stat = reader.read(buff)) != -1)
			{
				sb.append(buff, 0, stat);
			}
		}
		finally
		{
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * Copy the content of the url into the specified file.
	 * @param iDest
	 * @throws IOException
	 */
	public void readContent(File iDest) throws IOException
	{
		// Checked only when assertions are enabled.
		assert (!UrlUtil.isFileUrl(mUrl));
		checkConnect();
		InputStream in = mUrl.openStream();
		BufferedInputStream bfin = null;
		FileOutputStream fout = null;
		BufferedOutputStream bfout = null;
		try
		{
			bfin = new BufferedInputStream(in, 16384);
			fout = new FileOutputStream(iDest);
			bfout = new BufferedOutputStream(fout, 16384);
			int c;
			while ((c = bfin.read()) >= 0)
			{
				bfout.write(c);
			}
		}
		finally
		{
			in.close();
			if (bfin != null)
			{
				bfin.close();
			}
			if (bfout != null)
			{
				bfout.flush();
				bfout.close();
			}
			if (fout != null)
			{
				fout.flush();
				fout.close();
			}
		}

	}

	/**
	 * For http urls, check that the host answers a request within the timeout.
	 * 
	 * @throws IOException
	 */
	public void checkConnect() throws IOException
	{
		// Only SocketTimeoutException escapes. Other IO errors, such as an unknown host or a
		// refused connection, return quietly and surface when the URL is actually opened.
		if ((!mCheckTimeout) || !UrlUtil.isHttpUrl(mUrl))
		{
			return;
		}
		Socket ping_sock = null;
		DataOutputStream fout = null;
		InputStream fin = null;
		try
		{
			String host = mUrl.getHost();
			int port = mUrl.getPort();
			if (port == -1)
			{
				// A URL without an explicit port reports -1, so the protocol's default port is used.
				port = mUrl.getDefaultPort();
			}
			Charset iso_8859_1_charset = Charset.forName("ISO-8859-1");
			InetSocketAddress isa = new InetSocketAddress(host, port);

			ping_sock = new Socket();
			ping_sock.connect(isa, DEFAULT_TIMEOUT);
			// DEFAULT_TIMEOUT of 4000 ms bounds both the connect above and the wait for the first
			// response byte.
			ping_sock.setSoTimeout(DEFAULT_TIMEOUT);
			fout = new DataOutputStream(ping_sock.getOutputStream());
			fin = ping_sock.getInputStream();
			// A minimal HTTP/1.0 request for the root path; any single byte back counts as an
			// answer.
			fout.write(iso_8859_1_charset.encode("GET / HTTP/1.0\r\n\r\n").array());
			fout.flush();
			fin.read();
		}
		catch (IOException ex)
		{
			if (ex instanceof SocketTimeoutException)
			{
				throw ex;
			}
			else
			{
				// other IO errors are not timeout related
				return;
			}

		}
		finally
		{
			// Close errors are swallowed so they cannot replace a timeout being thrown.
			try
			{
				if (fout != null)
				{
					fout.close();
				}
				if (fin != null)
				{
					fin.close();
				}
				if (ping_sock != null)
				{
					ping_sock.close();
				}
			}
			catch (IOException ex)
			{ /* close errors are ignored */
			}
		}
	}
	private static final int DEFAULT_TIMEOUT = 4000;
	private URL mUrl;
	private boolean mCheckTimeout;
}
