/*
 * Snapshots the file's modification time and length at construction. track() fires kind 2 if
 * either has changed, then forgets the file. After track() or stop() the tracker does nothing, and
 * for a non-file URL it never fires.
 */
package com.m7.wide;

import java.io.File;
import java.net.URL;

/**
 * Watches one file across a write made by the plug-in itself: track() tells the listeners of
 * FileChangeNotifier at once when the file changed since the tracker was made, so that they need
 * not wait for the host's event; stop() drops the tracker without telling them.
 */
public class FileChangeTracker {

    public FileChangeTracker(URL url) {
        if ("file".equals(url.getProtocol())) {
            mFile = new File(url.getFile());
            mLastModified = mFile.lastModified();
            mLength = mFile.length();
        }
    }

    public void track() {
        if (mFile != null && (mFile.lastModified() != mLastModified || mFile.length() != mLength))
            FileChangeNotifier.fireFileChanged(mFile, 2);
        // Clearing mFile makes a second track() do nothing.
        mFile = null;
    }

    public void stop() {
        mFile = null;
    }

    private File mFile;
    private long mLastModified;
    private long mLength;
}
