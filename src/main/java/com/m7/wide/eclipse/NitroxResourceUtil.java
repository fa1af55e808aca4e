/*
 * getInstance creates the single instance on first call under the class lock. getMessage asks
 * ResourceBundle.getBundle for the bundle on every call, and a missing bundle or key raises
 * MissingResourceException.
 */
package com.m7.wide.eclipse;

import com.m7.wide.ResourceUtil;

import java.util.ResourceBundle;

/**
 * Singleton ResourceUtil that reads messages from the named resource bundle.
 * 
 */

public class NitroxResourceUtil extends ResourceUtil {
    private static NitroxResourceUtil instance = null;

    public static synchronized NitroxResourceUtil getInstance() {
        if (instance == null)
            instance = new NitroxResourceUtil();
        return instance;
    }

    public String getMessage(String baseName, String key) {
        ResourceBundle rb = null;
        rb = ResourceBundle.getBundle(baseName);
        return rb.getString(key);
    }
}
