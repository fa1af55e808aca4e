/*
 * Lists the font family names installed on the local graphics environment, minus the logical Java
 * family names, and tells whether the default locale's language is anything other than Japanese,
 * Korean or Chinese.
 */
package com.m7.util;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FontUtil {

    public static List getUIFontNames() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] names = ge.getAvailableFontFamilyNames();
        List namesList = new ArrayList(names.length);
        for (int i=0; i<names.length; i++) {
            String fontName = names[i];
            // Remove default java font names
            if (fontName.equals("Default") || fontName.equals("Dialog") ||
                    fontName.equals("DialogInput") || fontName.equals("Monospaced") ||
                    fontName.equals("SansSerif") || fontName.equals("Serif")) {
                continue;
            }
            namesList.add(fontName);
        }
        return namesList;
    }

    public static boolean isWesternLocale() {
        String lang = Locale.getDefault().getLanguage();
        // Only the language code is compared, so every country variant of ja, ko or zh counts as
        // non-western.
        return !lang.equals("ja") && !lang.equals("ko") && !lang.equals("zh");
    }

}
