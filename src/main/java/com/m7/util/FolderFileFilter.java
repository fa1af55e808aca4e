package com.m7.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders only.
 */
public class FolderFileFilter extends FileFilter
{
    public boolean accept(File file)
    {
        return file.isDirectory();
    }

    public String getDescription()
    {
        return "Folders";
    }
}
