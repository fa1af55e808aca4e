/*
 * Holds the resource key constants for artifact texts and names a few image files. baseName builds
 * the bundle name from this class's package, and baseClass gives the class to load the bundle
 * relative to.
 */
package com.m7.wide.project.artifact.resources;

import com.m7.util.ObjectUtil;

public class ResourceKeys
/**
 * One class which contains all the resource key constants.
 * 
 * The baseName() method determines the location of the properties
 * file
 */
{
    /**
     * Built on the first call to baseName and reused afterward.
     */
    private static String mBaseName;

    private static final String RSRC_FILE_NAME = "resources";   //$NON-NLS-1$
    
    /**
     * Appends ".resources" to the result of ObjectUtil.getPackageName applied to this class's full
     * name. If that result is the package part, the name becomes the resources bundle inside this
     * class's package.
     */
    public static String baseName()
    {
        if (mBaseName == null)
        {
            mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName())
                + "."   //$NON-NLS-1$
                + RSRC_FILE_NAME;    //$NON-NLS-1$
        }
        
        return mBaseName;
    }
    
    /**
     * Gives the class whose loader and package place the bundle that baseName names.
     */
    public static Class baseClass()
    {
        return ResourceKeys.class;
    }

    /**
     * The constants from here to the end are lookup keys into that bundle, except the .gif
     * entries, which are image file names.
     */
    public static final String FILE_ARTIFACT_NAME = "artifact.file.name"; //$NON-NLS-1$
    public static final String FOLDER_ARTIFACT_NAME = "artifact.folder.name"; //$NON-NLS-1$
    public static final String PROJECT_ARTIFACT_NAME = "artifact.projet.name"; //$NON-NLS-1$
    public static final String EXTERNAL_FOLDER_ARTIFACT_NAME = "artifact.external.folder.name"; //$NON-NLS-1$
    public static final String WEBAPP_ARTIFACT_NAME = "artifact.webapp.name"; //$NON-NLS-1$
    public static final String WEBAPP_ARTIFACT_DISPLAY_ADDITION = "webapp.display.addition"; //$NON-NLS-1$
    public static final String TYPE_ARTIFACT_NAME = "artifact.type.name"; //$NON-NLS-1$
    public static final String TYPE_PAGEVAR_NAME = "artifact.page.var.name"; //$NON-NLS-1$
    public static final String TYPE_SESSIONVAR_NAME = "artifact.session.var.name"; //$NON-NLS-1$
    public static final String TYPE_REQVAR_NAME = "artifact.request.var.name"; //$NON-NLS-1$
    public static final String TYPE_APPVAR_NAME = "artifact.app.var.name"; //$NON-NLS-1$

    public final static String  TYPE_GROUP = "artifact.types.groupName";  //$NON-NLS-1$
    public static final String SHOW_DEPENDENCY_NAME = "artifact.show.dependencies.action.name"; //$NON-NLS-1$
    public static final String DEPENDENCY_ICON = "dependency.gif"; //$NON-NLS-1$
    public static final String DESCRIPTION_MSG = "artifact.description.message"; //$NON-NLS-1$
    public static final String DESCRIPTION_MSG_WITH_FILE = "artifact.description.definedin.message"; //$NON-NLS-1$

    public static final String REBUILD_DB = "error.rebuild.db";   //$NON-NLS-1$
    public static final String SHOW_REFS_IMAGE = "showRefs.gif"; //$NON-NLS-1$
 }
