package com.m7.wide;

import com.m7.util.UrlUtil;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class acts as a bookmark that allows access to locate specific assets within 
 * any folder of the appliation. Marker is the class you will use to locate the assets
 * of the project. 
 * 
 * Using Marker will have group of getter and setter which you can use to specify
 * the location where we want to locate the asset.
 *
 */
public class Marker {
    /**
     * These keys share mAttributes with caller-set attributes, so a caller using the same name
     * overwrites them.
     */
    private static final String LOCATOR_ATTR = "locator.name";

    private static final String APPLICATION_TYPE_ATTR = "application.type.name";

    private static final String PROJECT_FOLDER_ATTR = "project.folder";
    
    private static final String WEBAPP_FOLDER_ATTR = "webapp.folder";

    private static final String MARKER_NAME = "marker.name";

    /**
     * Construct an "empty" Marker.
     */
    public Marker() {
    }

    /**
     * Construct a Marker with the given locatorName.
     *
     * @param locatorName Name of the locator to use for this Marker.
     * @param webApp The web app this Marker belongs to, or null.
     */
    public Marker(String locatorName, WebApp webApp) {
        mWebApp = webApp;
        setLocatorName(locatorName);

        // With a null webApp, only the locator name is set. getLocation then returns null until an
        // application type is set.
        if(webApp != null){
            setApplicationType(webApp.getMetaData().getAppType());
            setProjectFolder(webApp.getProject().getProjectFolder());
        }
    }

    public WebApp getWebApp() {
        return mWebApp;
    }

    public String getName() {
        String name = (String) mAttributes.get(MARKER_NAME);
        // With no explicit name, the name is the file name of the located URL. This may run the
        // locator, and it is null when nothing can be located.
        if (name == null) {
            Location location = getLocation();
            if (location != null) {
                name = UrlUtil.getUrlFileName(location.getUrl());
            }
        }
        
        return name;
    }
    
    public void setName(String name) {
        mAttributes.put(MARKER_NAME, name);
    }

    /**
     * Get all attribute names for this Marker.
     *
     * @return all attributes for this Marker.
     */
    public Set getAttributeNames() {
        // This is the map's live key view, so it reflects later changes to the attributes.
        return mAttributes.keySet();
    }

    /**
     * Get the value for the specified attribute.
     *
     * @param attributeName The attribute name for which the value is wanted.
     *
     * @return the value of the specified attribute
     */
    public String getAttributeValue(String attributeName) {
        return (String) mAttributes.get(attributeName);
    }

    /**
     * Set the value for the specified attribute.
     *
     * @param attributeName The attribute name for which the value is to be set.
     * @param attributeValue Value to set the attribute to
     */
    public void setAttributeValue(String attributeName, String attributeValue) {
        mAttributes.put(attributeName, attributeValue);
    }

    /**
     * Get the name of the locator associated with this Marker.
     *
     * @return the name of the locator associated with this Marker.
     */
    public String getLocatorName() {
        return getAttributeValue(LOCATOR_ATTR);
    }

    /**
     * Set the name of the locator to be used with this Marker.
     *
     * @param locatorName Name of the locator to use
     */
    public void setLocatorName(String locatorName) {
        setAttributeValue(LOCATOR_ATTR, locatorName);
    }

    /**
     * Get the application type name associated with this Marker.
     *
     * @return the application type name associated with this Marker.
     */
    public String getApplicationType() {
        return getAttributeValue(APPLICATION_TYPE_ATTR);
    }

    /**
     * Set the application type name to be used with this Marker.
     *
     * @param appType Name of the application type for this Marker to use
     */
    public void setApplicationType(String appType) {
        setAttributeValue(APPLICATION_TYPE_ATTR, appType);
    }

    /**
     * Set the location of the project folder to be used with this Marker.
     *
     * @param projectFolder the folder location of the project
     */
    public void setProjectFolder(File projectFolder) {
        // The folder is stored as its path string, which getProjectFolder turns back into a File.
        // A null folder throws NullPointerException.
        setAttributeValue(PROJECT_FOLDER_ATTR, projectFolder.toString());
    }

    /**
     * Get the location of the project folder used with this Marker.
     *
     * @return the location of the project folder.
     */
    public File getProjectFolder() {
        String uri = getAttributeValue(PROJECT_FOLDER_ATTR);
        if (uri == null) {
            return null;
        }

        return new File(uri);
    }

    /**
     * Set the location of the web app folder to be used with this Marker.
     *
     * @param webAppFolder the location of the web app folder.
     */
    public void setWebAppFolder(File webAppFolder) {
        setAttributeValue(WEBAPP_FOLDER_ATTR, webAppFolder.toString());
    }

    /**
     * Get the location of the web app folder used with this Marker.
     *
     * @return the location of the web app folder.
     */
    public File getWebAppFolder() {
        String uri = getAttributeValue(WEBAPP_FOLDER_ATTR);
        if (uri == null) {
            return null;
        }

        return new File(uri);
    }

    /** Get the Location associated with this Marker.
     *
     * @return the Location associated with this Marker.
     */
    public Location getLocation() {
        // A found Location is cached. Later attribute changes do not refresh it, and a null result
        // is not cached, so it is retried on each call.
        if (null == mLocation) {
            String appType = getApplicationType();
            String locatorName = getLocatorName();

            if ((null == appType) || (null == locatorName)) {
                return null;
            }

            LocatorFactory lf = LocatorFactory.getLocatorFactory();
            Locator locator = lf.getLocator(appType, locatorName);

            if (null == locator) {
                return null;
            }

            mLocation = locator.locate(this);
        }

        return mLocation;
    }

    /**
     * Set the Location associated with this Marker.
     *
     * @param location the Location that should be associated with this Marker.
     */
    protected void setLocation(Location location) {
        mLocation = location;
    }
    
    /**
     * Opens marked element in editor.
     * 
     */
    public void open() {
        // getLocation runs inside the busy task, so any locator lookup happens while busy.
        // openEditor receives null when nothing can be located.
        WideEnv.getEnv().runBusy(new Runnable() {
            public void run() {
                WideEnv.getEnv().openEditor(getLocation());
            }
        });
    }
    
    private WebApp mWebApp;
    
    private Map mAttributes = new HashMap();
    private Location mLocation;
}
