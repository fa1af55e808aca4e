/*
 * Subclasses fill the colors and fonts lazily: the first getColor or getFont runs initializeColor
 * or initializeFont while its flag is unset. A subclass must set the flag itself, or its
 * initializer runs again on every lookup. A key with no entry yields null, and adapt then passes
 * null to the component.
 */
package com.m7.wide;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Colors and fonts of the form panes ("forms.TITLE", "forms.SEPARATOR", "forms.BACKGROUND",
 * "forms.FOREGROUND", "forms.BORDER", "forms.TITLE.FONT"), given by the host through
 * initializeColor() and initializeFont(), and applied to Swing components by adapt().
 */
public abstract class FormUIManager
{
	/**
	 * Gives the component the form background and foreground.
	 */
	public void adapt(JComponent comp)
	{
		comp.setBackground(getColor("forms.BACKGROUND"));
		comp.setForeground(getColor("forms.FOREGROUND"));
	}

	public Color getColor(String key)
	{
		if (!mColorInitialized)
			initializeColor();
		return (Color) mColorRegistry.get(key);
	}

	public Font getFont(String key)
	{
		if (!mFontInitialized)
			initializeFont();
		return (Font) mFontRegistry.get(key);
	}

	/**
	 * Each component must be 0 to 255; java.awt.Color throws IllegalArgumentException outside that
	 * range.
	 */
	protected void createColor(String key, int r, int g, int b)
	{
		mColorRegistry.put(key, new Color(r, g, b));
	}

	protected void createColor(String key, Color color)
	{
		mColorRegistry.put(key, color);
	}

	/**
	 * Fills the colors with createColor; sets mColorInitialized once they are final.
	 */
	protected abstract void initializeColor();

	/**
	 * Fills mFontRegistry; sets mFontInitialized once it is final.
	 */
	protected abstract void initializeFont();

	protected boolean mColorInitialized;
	protected boolean mFontInitialized;
	protected Map mColorRegistry = new HashMap();
	protected Map mFontRegistry = new HashMap();
}
