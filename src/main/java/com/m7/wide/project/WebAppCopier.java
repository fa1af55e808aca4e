/*
 * Copies a folder tree, or extracts a zip archive, into a target folder while filtering names with
 * regular expressions. copy chooses the folder walk or the extraction by whether the source is a
 * directory. Both send each file through keep, which, when overwrite is off, leaves an existing
 * destination file alone and records it. Exclusion applies to every path segment, so a matching
 * folder name drops its whole subtree. The record of kept files grows across calls on the same
 * instance.
 */
package com.m7.wide.project;

import com.m7.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Copies a web application (a folder, or a zip/war archive such as a downloaded example) into a
 * target folder. Files whose name matches an exclude pattern are left out. Without overwrite, a
 * file that already exists at the destination is kept and recorded (destination to source).
 */
public class WebAppCopier
{
	private final File mSrc;
	private final File mTargetFolder;
	private final boolean mOverwrite;
	private final Pattern[] mExcludePatterns;
	/**
	 * Created by keep on the first kept file; stays null when nothing was kept.
	 */
	private Map mExistingFiles;

	public WebAppCopier(File src, File targetFolder)
	{
		// Default: overwrite everything and exclude nothing.
		this(src, targetFolder, true, null);
	}

	public WebAppCopier(File src, File targetFolder, boolean overwrite, Pattern[] excludePatterns)
	{
		mSrc = src;
		mTargetFolder = targetFolder;
		mOverwrite = overwrite;
		mExcludePatterns = excludePatterns;
	}

	public void copy() throws IOException
	{
		if (!mSrc.exists())
		{
			throw new IOException("cannot find " + mSrc);
		}
		mTargetFolder.mkdirs();
		// Anything that is not a directory is opened as a zip, so a non-archive file makes ZipFile
		// throw an IOException.
		if (mSrc.isDirectory())
		{
			copyFolder(mSrc, mTargetFolder);
		}
		else
		{
			extract(mSrc, mTargetFolder);
		}
	}

	/**
	 * The destination files that were not overwritten, each mapped to its source (a File, or for
	 * an archive the entry name); null when there were none.
	 */
	public Map getExistingFiles()
	{
		return mExistingFiles;
	}

	private void copyFolder(File srcFolder, File destFolder) throws IOException
	{
		File[] files = srcFolder.listFiles();
		// listFiles gives null for a folder that cannot be listed; such a folder is skipped
		// without error.
		if (files == null)
		{
			return;
		}
		destFolder.mkdirs();
		for (int i = 0; i < files.length; i++)
		{
			File src = files[i];
			File dest = new File(destFolder, src.getName());
			// The name is tested before the directory check, so a matching folder is skipped
			// together with everything below it.
			if (isExcluded(src.getName()))
			{
				continue;
			}
			if (src.isDirectory())
			{
				copyFolder(src, dest);
			}
			else if (!keep(dest, src))
			{
				FileUtil.copyFiles(src, dest);
			}
		}
	}

	private void extract(File archive, File destFolder) throws IOException
	{
		ZipFile zip = new ZipFile(archive);
		try
		{
			for (Enumeration entries = zip.entries(); entries.hasMoreElements();)
			{
				ZipEntry entry = (ZipEntry)entries.nextElement();
				String name = entry.getName();
				File dest = new File(destFolder, name);
				// Entries whose canonical path does not lie below destFolder, such as "../x", are
				// skipped, as is an entry naming destFolder itself, because the prefix includes
				// the trailing separator.
				if (!dest.getCanonicalPath().startsWith(destFolder.getCanonicalPath() + File.separator)
					|| isExcludedEntry(name))
				{
					continue;
				}
				if (entry.isDirectory())
				{
					dest.mkdirs();
				}
				else if (!keep(dest, name))
				{
					// Parent folders are created because an archive may list a file before its
					// folder entry, or without one.
					dest.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					try
					{
						// REPLACE_EXISTING lets the copy overwrite, since keep has already
						// returned false for this file.
						Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					finally
					{
						in.close();
					}
				}
			}
		}
		finally
		{
			zip.close();
		}
	}

	/**
	 * Records and keeps an existing destination when not overwriting.
	 */
	private boolean keep(File dest, Object src)
	{
		if (mOverwrite || !dest.exists())
		{
			return false;
		}
		if (mExistingFiles == null)
		{
			mExistingFiles = new HashMap();
		}
		mExistingFiles.put(dest, src);
		return true;
	}

	private boolean isExcludedEntry(String name)
	{
		// Entry names are split on both '/' and '\', and each non-empty segment is tested: with
		// pattern "CVS", the entry "a/CVS/Root" is skipped.
		String[] parts = name.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i].length() > 0 && isExcluded(parts[i]))
			{
				return true;
			}
		}
		return false;
	}

	private boolean isExcluded(String name)
	{
		if (mExcludePatterns != null)
		{
			for (int i = 0; i < mExcludePatterns.length; i++)
			{
				// matches() needs the whole name to match, so the pattern "\.svn" excludes ".svn"
				// but not "x.svn".
				if (mExcludePatterns[i].matcher(name).matches())
				{
					return true;
				}
			}
		}
		return false;
	}
}
