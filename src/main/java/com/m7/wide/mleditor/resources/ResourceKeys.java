/*
 * Computes on its first call, then caches, a base name that joins this class's package name and
 * "resources" with a dot, and returns this class as the matching base class.
 */
package com.m7.wide.mleditor.resources;

import com.m7.util.ObjectUtil;

public class ResourceKeys {

    public static String baseName()
    {
        if (mBaseName == null) {
            mBaseName = ObjectUtil.getPackageName(
                ResourceKeys.class.getName()) + "." + RSRC_FILE_NAME;
        }
        return mBaseName;
    }

    public static Class baseClass()
    {
        return ResourceKeys.class;
    }

    private final static String RSRC_FILE_NAME = "resources";
    private static String mBaseName = null;
}
