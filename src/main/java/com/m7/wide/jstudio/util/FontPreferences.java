/*
 * Looks up font face and size preferences by view name, falling back to the look and feel's label
 * font, and builds plain fonts and their metrics from them. Every call reads the preferences
 * afresh, so a changed preference shows on the next call.
 */
package com.m7.wide.jstudio.util;

import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.UIManager;

/**
 * The fonts that views such as the diagrams use, by name: preferences "font.<name>.face" and
 * "font.<name>.size", which default to the label font of the look and feel.
 */
public class FontPreferences
{
    private FontPreferences()
    {
    }

    public static String getFontName(String name)
    {
        Font defFont = UIManager.getFont("Label.font");
        return getPreferences().getString("font." + name + ".face", defFont.getName());
    }

    public static int getFontSize(String name)
    {
        Font defFont = UIManager.getFont("Label.font");
        return getPreferences().getInt("font." + name + ".size", defFont.getSize());
    }

    public static Font getFont(String name)
    {
        // The style is always plain; for example, face Dialog and size 12 give a plain 12-point
        // Dialog font.
        return new Font(getFontName(name), Font.PLAIN, getFontSize(name));
    }

    public static FontMetrics getFontMetrics(String name)
    {
        // A throwaway Canvas supplies the metrics without needing a component on screen.
        return new Canvas().getFontMetrics(getFont(name));
    }

    private static PreferenceManager getPreferences()
    {
        return WideEnv.getEnv().getPreferenceManager();
    }
}
