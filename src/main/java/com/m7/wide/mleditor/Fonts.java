/*
 * Caches AWT Font objects by family, size and style so repeated requests share one instance;
 * access is synchronized on the class.
 */
package com.m7.wide.mleditor;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache of the fonts used to render the design view and the form labels.
 */
public class Fonts {

    private Fonts() {
    }

    public static synchronized Font getFont(String family, int size, int style) {
        // Example: ("Dialog", 12, Font.BOLD) gives the key "Dialog-12-1"; note that the Font
        // constructor takes style before size.
        String key = family + '-' + size + '-' + style;
        Font font = (Font)mFonts.get(key);
        if (font == null) {
            font = new Font(family, style, size);
            mFonts.put(key, font);
        }
        return font;
    }

    private static final Map mFonts = new HashMap();
}
