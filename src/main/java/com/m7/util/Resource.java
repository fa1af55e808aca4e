package com.m7.util;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * The bundle's base name is this class's name, so ResourceBundle uses this class as the default
 * messages and picks up locale-suffixed subclasses of the same name.
 */
public class Resource extends ListResourceBundle {

    /** Creation of a directory error message format. {0}=directory name */
    public static final String CREATE_DIR_ERR = "CREATE_DIR_ERR";
    /** The folder could not be deleted. */
    public static final String DELETE_FOLDER_ERR = "DELETE_FOLDER_ERR";
    /** The file could not be deleted. */
    public static final String DELETE_FILE_ERR = "DELETE_FILE_ERR";
    /** The file could not be modify because it is readonly. */
    public static final String FILE_READONLY_ERR = "FILE_READONLY_ERR";

    public Object[][] getContents() {
        return mContents;
    }

    /** The contents of this ListResourceBundle */
    static private final Object[][] mContents = {
        {CREATE_DIR_ERR, "The directory {0} could not be created."},
        {DELETE_FOLDER_ERR, "The directory {0} could not be deleted."},
        {DELETE_FILE_ERR, "The file {0} could not be deleted."},
        {FILE_READONLY_ERR, "The file {0} could not be modified because write access is denied.\nPlease make sure that the file is not marked as readonly in the file system."},
    };

    /**
     * This method returns the message
     * @param id    The <code>String</code> reference to the resource
     * @return      The resource <code>String</code>
     */
    public static String get(String id) {
        // The bundle is looked up on every call for the default locale. An unknown id throws
        // MissingResourceException.
        ResourceBundle rb = ResourceBundle.getBundle( Resource.class.getName() );
        return rb.getString(id);
    }

    public static String get(String id, Object param) {
        String result = get(id);
        // MessageFormat treats single quotes as escapes, so an apostrophe in a message must be
        // written twice to appear.
        MessageFormat f = new MessageFormat(result);
        Object[] args = { param };
        return f.format(args);
    }

    public static String get(String id, Object param1, Object param2) {
        String result = get(id);
        MessageFormat f = new MessageFormat(result);
        Object[] args = { param1, param2 };
        return f.format(args);
    }

}
