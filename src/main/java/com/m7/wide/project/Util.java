/*
 * Keeps a guid-to-folder-name map in a folders.properties file inside a container folder. Each
 * call reloads the file and writes it back only after a change. Both public methods are
 * synchronized on the class, so two callers in this process never interleave their read and write.
 * ProjectProperties also uses load to read its defaults file.
 */
package com.m7.wide.project;

import com.m7.wide.LogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Maps guids (of projects and web apps) to readable folder names below a container folder. The
 * mapping is kept in a properties file in the container, so a guid finds its folder again in
 * later sessions.
 */
public class Util
{
	private static final String MAP_FILE = "folders.properties";

	/**
	 * Returns the folder of the guid below container, choosing one named after defaultName the
	 * first time (defaultName, defaultName1, ... until the name is free). The folder is not created.
	 */
	public static synchronized File getGuiMappedFolder(File container, String guid, String defaultName)
	{
		Properties map = load(new File(container, MAP_FILE));
		String name = map.getProperty(guid);
		if (name == null)
		{
			name = defaultName;
			// A name is skipped while another guid already uses it or a file of that name exists:
			// with "site" taken, "site1", "site2" and so on are tried.
			for (int i = 1; map.containsValue(name) || new File(container, name).exists(); i++)
			{
				name = defaultName + i;
			}
			map.setProperty(guid, name);
			// The choice is stored before returning, so the guid keeps its name even if the folder
			// is never created.
			store(container, map);
		}
		return new File(container, name);
	}

	/**
	 * Forgets the folder of the guid; the folder itself is left to the caller.
	 */
	public static synchronized void removeGuiMappedFolder(File container, String guid)
	{
		Properties map = load(new File(container, MAP_FILE));
		// The file is rewritten only when the guid was present.
		if (map.remove(guid) != null)
		{
			store(container, map);
		}
	}

	/**
	 * The entries of the properties file; none when it is missing. A read error is logged.
	 */
	static Properties load(File file)
	{
		Properties map = new Properties();
		if (file.exists())
		{
			try
			{
				FileInputStream fis = new FileInputStream(file);
				try
				{
					// Properties.load reads the file with its escape rules; an IOException is
					// caught below and logged.
					map.load(fis);
				}
				finally
				{
					fis.close();
				}
			}
			catch (IOException e)
			{
				LogMgr.getUnhandledExceptionLogger().error("cannot read " + file, e);
			}
		}
		return map;
	}

	private static void store(File container, Properties map)
	{
		File file = new File(container, MAP_FILE);
		try
		{
			// mkdirs lets the map be stored before the container exists. A write error is only
			// logged, so the caller still gets a folder name that may not be kept for later
			// sessions.
			container.mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				map.store(fos, "guid to folder name");
			}
			finally
			{
				fos.close();
			}
		}
		catch (IOException e)
		{
			LogMgr.getUnhandledExceptionLogger().error("cannot write " + file, e);
		}
	}
}
