package com.m7.wide.tagedit.resources;

import com.m7.util.ObjectUtil;

/**
 * Locates the <code>resources</code> resource bundle of this package for
 * lookup through a {@link java.util.ResourceBundle ResourceBundle}.
 */

public class ResourceKeys
{
    /** The base name for the resources: this package name followed by ".resources". */
    public static String baseName() {
        // Built on the first call and cached, e.g. "com.m7.wide.tagedit.resources.resources";
        // later calls return the same string.
        if (mBaseName == null) {
            mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName())
                        + "." + RSRC_FILE_NAME;
        }
        return mBaseName;
    }

    /**
     * The class that sits in the same package as the bundle named by baseName().
     */
    public static Class baseClass() {
        return ResourceKeys.class;
    }

    ////////////////////////////////////////////////////////////////////////////
    //                                 Members
    ////////////////////////////////////////////////////////////////////////////

    private static String mBaseName;

    private static final String RSRC_FILE_NAME =
        "resources";


}
