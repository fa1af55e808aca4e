/*
 * Defines the string keys for the mldoc messages, grouped by kind of error, and builds the base
 * name of the resource bundle those keys are looked up in. baseName computes that name on its
 * first call and keeps it in a static field for later calls.
 */
package com.m7.wide.mldoc.resources;

import com.m7.util.ObjectUtil;

/**
* This class is for resource keys used by the mldoc package
*/
public class ResourceKeys 
{
	/**
	* General errors.
	*/
    public static final String UNSPECIFIED_TYPE = "unspecifiedType";
    public static final String UNKNOWN_TYPE = "unknownType";
    
    /**
    * Expression errors.
    */
    public static final String UNKNOWN_VAR = "unknownVar";
    public static final String UNKNOWN_VAR_FIELD = "unknownVarField";
    
	/**
	* Resource bundles
	*/
	public static final String NO_RSRC_BUNDLE = "noRsrcBundle";
	public static final String UNKNOWN_RSRC_BUNDLE = "unknownRsrcBundle";
	public static final String UNKNOWN_RSRC_KEY = "unknownRsrcKey";

    /**
     * uri/uris
     */
    public static final String INVALID_URI = "invalidUri";

	/**
	* Form & prefix errors
	*/
	public static final String NO_FORM = "noForm";
	public static final String INVALID_PREFIX = "invalidPrefix";
	
	/**
	* Tag errors
	*/
	public static final String INVALID_TAGNAME = "invalidTagName";
	public static final String INVALID_ATTRIBUTE = "invalidAttribute";
	public static final String FILE_MISSING = "missingFile";
	public static final String REQUIRED_ATTRIBUTE = "requiredAttribute";
	
	/**
	* General tag/parser errors
	*/
	public static final String TAG_CANNOT_HAVE_CHILD = "tagCannotHaveChild";
	public static final String TAG_NOT_SELF_ENDED = "tagNotSelfEnded";
	public static final String MISSING_END_TAG = "missingEndTag";
	public static final String MISSING_START_TAG = "missingStartTag";
    
    
    
    private static final String RSRC_FILE_NAME = "resources";
    /**
     * Cached result of baseName; null until the first call.
     */
    private static String mBaseName;
    
    public static String baseName() 
    {
        // Only the first call builds the name; later calls return the cached string.
        if (mBaseName == null) 
        {
            // The package of this class plus ".resources", for example com.m7.wide.mldoc.resources
            // becomes com.m7.wide.mldoc.resources.resources.
            mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName())+
                                ".resources";   // package name + resource file name
        }
        return mBaseName;
    }
    

}
