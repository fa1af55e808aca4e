/*
 * Reads the design view's browser preference from the application environment; isIE is false when
 * there is no environment or when the preference is anything other than "ie".
 */
package com.m7.wide.mleditor;

import com.m7.wide.WideEnv;

/**
 * Tells which browser's box model the design view follows.
 */
public class BrowserCompatibility {

    /**
     * Preference naming the browser whose rendering is followed; "ie" selects the IE box model,
     * where a CSS width or height includes the borders and paddings.
     */
    public static final String BROWSER_PREF = "editor.design.browser";

    private BrowserCompatibility() {
    }

    public static boolean isIE() {
        WideEnv env = WideEnv.getEnv();
        // The literal is the receiver of equals, so a missing preference gives false, and the
        // comparison is case-sensitive.
        return env != null
            && "ie".equals(env.getPreferenceManager().getString(BROWSER_PREF));
    }
}
