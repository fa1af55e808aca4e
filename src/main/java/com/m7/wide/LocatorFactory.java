package com.m7.wide;

import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.webapp.WebAppPluginMetaData;

/**
 * The Locator Factory.  This is a singleton.
 *
 */

public class LocatorFactory {
    private static LocatorFactory mSingleton;

    private LocatorFactory() {
    }

    /**
     * Obtain the LocatorFactory (singleton).
     *
     * @return the LocatorFactory
     */
    public static LocatorFactory getLocatorFactory() {
        // The instance is created lazily on first call, and the same one is returned after that.
        if (null == mSingleton) {
            mSingleton = new LocatorFactory();
        }

        return mSingleton;
    }

    /**
     * Obtain a Locator for the named application type and locator name.
     *
     * @param appType    Name of the application type
     * @param locatorName Name of the Locator
     *
     * @return a Locator or null if none is found
     */
    public Locator getLocator(String appType, String locatorName) {
        WebAppPluginMetaData md = WebAppPluginMetaData.getMetadataForLocator(locatorName, appType);
        // getMetadataForLocator is expected to return metadata here; the locators map takes a
        // locator name to a class name.
        String className = (String) md.getLocators().get(locatorName);

        // An unknown locator name gives null, which callers such as Marker.getLocation treat as
        // "cannot locate".
        if ((null == className)) {
            return null;
        }

        Class locatorClass = null;
        Object locatorInstance;

        try {
            // The class is loaded through the plugin that owns the metadata, not through this
            // class's loader.
            locatorClass = PluginAwareClassFinder.getClass(className,md.getOwnerPlugin());
            locatorInstance = null;
        } catch (ClassNotFoundException cnfe) {
            LogMgr.getUnhandledExceptionLogger().error(
                "Unable to locate Locator class named " + className, cnfe);

            return null;
        }

        try {
            // This needs an accessible no-argument constructor. Any failure is logged and turned
            // into null.
            locatorInstance = locatorClass.newInstance();
        } catch (Exception e) {
            LogMgr.getUnhandledExceptionLogger().error(
                "Unable to instantiate Locator class named " + className, e);

            return null;
        }

        // The check only runs with assertions enabled. Without them, a class that is not a Locator
        // fails at the cast below with ClassCastException.
        assert (locatorInstance instanceof Locator) :
            "Locator class " + className + " doesn't implement Locator.";

        return (Locator) locatorInstance;
    }
}
