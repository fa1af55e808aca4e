package com.m7.wide.dialog.resources;

import com.m7.util.ObjectUtil;

/** The WIDE resources key */
public class ResourceKeys {
    /** Message key for "OK". Defined by property "dialog.message.ok" */
    public static final String OK = "dialog.message.ok";

    /**
     * Message key for "Cancel". Defined by property "dialog.message.cancel"
     */
    public static final String CANCEL = "dialog.message.cancel";

    /**
     * Message key for "Yes". Defined by property "dialog.message.yes"
     */
    public static final String YES = "dialog.message.yes";

    /**
     * Message key for "No". Defined by property "dialog.message.no"
     */
    public static final String NO = "dialog.message.no";

    /** Message key for "Information". Defined by the property
     * "dialog.message.information".
     */
    public static final String INFORMATION = "dialog.message.information";

    /** Message key for "Error". Defined by the property "dialog.message.error".
     */
    public static final String ERROR = "dialog.message.error";

    /** Message key for "Warning". Defined by the property
     * "dialog.message.warning".
     */
    public static final String WARNING = "dialog.message.warning";

    /** Message key for "Question". Defined by the property
     * "dialog.message.question".
     */
    public static final String QUESTION = "dialog.message.question";

    private static String mBaseName;

    private static final String RSRC_FILE_NAME = "resources";

    /**
     * Built lazily and cached: the package name from ObjectUtil.getPackageName plus ".resources".
     * The null check is not synchronized, so first calls on several threads may each build it.
     */
    public static String baseName() {
        if (mBaseName == null) {
            mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName())
                    + "." + RSRC_FILE_NAME;
        }
        return mBaseName;
    }

    public static Class baseClass() {
        return ResourceKeys.class;
    }

}
