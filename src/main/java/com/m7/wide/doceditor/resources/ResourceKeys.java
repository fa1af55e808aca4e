/*
 * Defines the string keys that look up entries in this package's resource bundle, plus image file
 * names kept alongside them. baseName builds the bundle base name once and caches it in a static
 * field, and baseClass exposes this class as a lookup anchor.
 */
package com.m7.wide.doceditor.resources;

import com.m7.util.ObjectUtil;

// ***************************************************************
//  ResourceKeys
// ---------------------------------------------------------------
/**
 * Keys to resource entries defined in resources.properties.
 *
 */
public class ResourceKeys
{
    // THESE KEYS MUST ALL BE UNIQUE.
    public static final String DESIGN_VIEW_TITLE        = "designViewTitle";
    public static final String SOURCE_VIEW_TITLE        = "sourceViewTitle";
    public static final String DESIGN_SOURCE_VIEW_TITLE = "designSourceViewTitle";
    public static final String EXTERNAL_READONLY_MSG    = "externalReadOnlyMsg";
    public static final String CANNOT_DELETE_INCLUDE_MSG= "cannotDeleteIncludeMsg";
    public static final String DOC_READ_ONLY            = "docReadOnly";
    public static final String UP                       = "up";
    public static final String DOWN                     = "down";
    public static final String SHOW_DESIGN_SOURCE       = "show.design.source";
    public static final String SHOW_DESIGN_ONLY         = "show.design.only";
    public static final String BANNER_IMAGE             = "banner.gif";
    public static final String HELP_IMAGE               = "help.gif";
    public static final String DESIGN_SOURCE_IMAGE      = "design-source.gif";
    public static final String DESIGN_ONLY_IMAGE        = "design-only.gif";

    private static final String RSRC_FILE_NAME          = "resources";
    /**
     * Null until baseName is first called, then holds the computed bundle name for the life of the
     * class.
     */
    private static String mBaseName;

    
    /**
     * Joins the package name that ObjectUtil derives from this class's name with "." and
     * RSRC_FILE_NAME. Unsynchronized lazy caching means concurrent first calls may each compute
     * it, but they store the same string.
     */
    public static String baseName()
    {
        if (mBaseName == null)
        {
            mBaseName = ObjectUtil.getPackageName (ResourceKeys.class.getName()) + "."
                         + RSRC_FILE_NAME;
        }

        return mBaseName;
    }


    /**
     * Gives callers a class object located in the resources package, for resolving resources
     * relative to it.
     */
    public static Class baseClass()
    {        
        return ResourceKeys.class;
    }
}
