package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;

/**
 * This class represents CSS <code>&lt;font-style&gt;</code> data.
 */
public class
FontStyleValue
extends GenericValue
{
    //CSS2 Constant
    private final static String NORMAL = "normal";
    private final static String ITALIC = "italic";
    private final static String OBLIQUE = "oblique";

    /**
     * False means normal. Oblique is folded into italic.
     */
    private boolean mIsItalic = false;

    /**
     * Constructs a FontStyleValue object with defaults.
     */
    public
    FontStyleValue()
    {
    }

    /**
     * Checks if font-style is italic
     *
     * @return	true if font-style is italic, false if font-style is not italic
     */
    public boolean
    isItalic() {
        return mIsItalic;
    }

    /**
     * parseCss
     * @param parserValue CSSValue
     * @param property CssProperty
     * @return CssPropertyValue
     */
    public CssPropertyValue
    parseCss(CSSValue parserValue, CssProperty property)
    {
        boolean isItalic;
        String specifiedValue =
		CssParseUtil.getPrimitiveStringValue(parserValue);
	    
        // A value with no string form is a parse error.
        if (specifiedValue == null) {
            return null;
        }
        // Keywords match regardless of case. Oblique maps to italic because only an italic flag is
        // kept.
        if (specifiedValue.equalsIgnoreCase(ITALIC) ||
            specifiedValue.equalsIgnoreCase(OBLIQUE)) {
            isItalic = true;
        } else if (specifiedValue.equalsIgnoreCase(NORMAL)) {
            isItalic = false;
        } else {
            return null;
        }
        // Returns a new instance and leaves this one unchanged.
        FontStyleValue fs = new FontStyleValue();
        fs.mIsItalic = isItalic;
        return fs;
    }
}
