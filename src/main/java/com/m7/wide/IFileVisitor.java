package com.m7.wide;

import java.io.File;

/**
 * This interface must be implemented by any class that visits files and folders.
 */
public interface IFileVisitor {
    /**
     * Called for each visited file or folder
     * @param file The file or folder that was visited
     * @param isDir true if the file is a directory
     * @return Return true to continue scanning, otherwise it will cancel scanning
     */
    public boolean visit(File file, boolean isDir);
}
