// Stand-in for the server's shared library (com.bea.workshop.wls.core): a deployed library archive.
package com.bea.workshop.wls.core.j2eelib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibraryModule
{
	public enum Type { WAR, EAR, JAR }

	private final Type mType;
	private final File mArchive;
	private final File mExplodeDir;

	public LibraryModule(Type type, File archive, File explodeDir)
	{
		mType = type;
		mArchive = archive;
		mExplodeDir = explodeDir;
	}

	public Type getType()
	{
		return mType;
	}

	/** The folder holding the archive's content, extracted on first use. */
	public File explode() throws IOException
	{
		if (mArchive.isDirectory())
		{
			return mArchive;
		}
		if (!mExplodeDir.isDirectory())
		{
			ZipFile zip = new ZipFile(mArchive);
			try
			{
				for (Enumeration e = zip.entries(); e.hasMoreElements();)
				{
					ZipEntry entry = (ZipEntry) e.nextElement();
					File f = new File(mExplodeDir, entry.getName());
					if (!f.getCanonicalPath().startsWith(mExplodeDir.getCanonicalPath()))
					{
						continue;
					}
					if (entry.isDirectory())
					{
						f.mkdirs();
						continue;
					}
					f.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(f);
					try
					{
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;)
						{
							out.write(buf, 0, n);
						}
					}
					finally
					{
						out.close();
						in.close();
					}
				}
			}
			finally
			{
				zip.close();
			}
		}
		return mExplodeDir;
	}

	/** The jars and class folders the library puts on its users' class path. */
	public List<File> getClasspathEntries() throws IOException
	{
		File root = explode();
		List<File> entries = new ArrayList<File>();
		String[] dirs = (mType == Type.EAR) ? new String[] { "APP-INF/lib" } : new String[] { "WEB-INF/lib" };
		for (String d : dirs)
		{
			File[] jars = new File(root, d).listFiles();
			for (int i = 0; jars != null && i < jars.length; i++)
			{
				if (jars[i].getName().endsWith(".jar"))
				{
					entries.add(jars[i]);
				}
			}
		}
		File classes = new File(root, (mType == Type.EAR) ? "APP-INF/classes" : "WEB-INF/classes");
		if (classes.isDirectory())
		{
			entries.add(classes);
		}
		return entries;
	}
}
