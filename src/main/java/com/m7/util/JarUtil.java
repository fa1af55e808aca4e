package com.m7.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Jar and zip helpers.
 */
public class JarUtil
{
    /**
     * Extracts every entry of the jar or zip stream below the folder, and closes the stream.
     */
    public static void unjar(InputStream in, File folder) throws IOException
    {
        ZipInputStream zin = new ZipInputStream(in);
        try
        {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null)
            {
                File file = new File(folder, entry.getName());
                String root = folder.getCanonicalPath();
                String path = file.getCanonicalPath();
                if (!path.equals(root) && !path.startsWith(root + File.separator))
                    throw new IOException("Entry outside target folder: " + entry.getName());
                if (entry.isDirectory())
                {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try
                {
                    int n;
                    while ((n = zin.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                }
                finally
                {
                    out.close();
                }
            }
        }
        finally
        {
            zin.close();
        }
    }
}
