/*
 * Reports the operating system from the os.name property, read once at class load; a missing
 * property counts as neither system.
 */
package com.m7.util;

/**
 * Utility functions for operating system specifics.
 */
public class OSUtil {
    public static boolean isWindows() {
        return mIsWindows;
    }
    public static boolean isLinux() {
        return mIsLinux;
    }
    private static boolean mIsWindows = System.getProperty("os.name", "").startsWith("Windows");
    private static boolean mIsLinux = System.getProperty("os.name", "").startsWith("Linux");
}
