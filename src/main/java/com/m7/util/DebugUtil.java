package com.m7.util;

/**
 * Utility class for debugging.
 */
public class DebugUtil
{    
    // ---------------------------------------------------------------------
    // Public methods.


    /**
     * Returns true if the "workshop.studio.debug" or "m7.debug" system
     * property is set to "true".
     *
     * @return true if the current build is a debug build.
     */
    public static boolean isDebugBuild()
    {

        // Fixed when the class loads. Setting either property afterwards has no effect.
        return mIsDebugBuild;
    }


    // ---------------------------------------------------------------------
    // Private state.


    /** Is the build in production or debug mode? */
    private static final boolean mIsDebugBuild =
        "true".equals(System.getProperty("workshop.studio.debug")) ||
        "true".equals(System.getProperty("m7.debug"));
}
