/*
 * Builds the resource bundle base name from this class's package plus "resources" on the first
 * call, and caches it in an unsynchronized static field.
 */
package com.m7.wide.webapp.resources;

import com.m7.util.ObjectUtil;

public class ResourceKeys {
    private static String mBaseName;
    private static final String RSRC_FILE_NAME = "resources";
    
    public static String baseName() {
        if (mBaseName == null) {
            mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName()) +
                "." + RSRC_FILE_NAME;
        }
        return mBaseName;
    }

}
