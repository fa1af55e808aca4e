package com.m7.util;

import java.io.File;

/**
 * Walks the files and folders below a folder, depth first, as soon as it is constructed. A folder's
 * content is walked only when visit returns true for it.
 */
public abstract class FileVisitor
{
    public FileVisitor(File folder)
    {
        walk(folder);
    }

    /**
     * Called for each file and folder below the walked folder.
     *
     * @return true to walk the content of a folder.
     */
    public abstract boolean visit(File file);

    private void walk(File folder)
    {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++)
        {
            if (visit(files[i]) && files[i].isDirectory())
                walk(files[i]);
        }
    }
}
