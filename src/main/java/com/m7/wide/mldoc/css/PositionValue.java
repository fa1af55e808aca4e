/*
 * Turns a CSS position keyword into a PositionValue whose type code the is* methods test. parseCss
 * reads the keyword through CssParseUtil and matches it ignoring case. It then returns a fresh
 * instance rather than changing the one it is called on.
 */
package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;

public class PositionValue extends GenericValue {

    private static final String STATIC = "static";
    private static final String RELATIVE = "relative";
    private static final String ABSOLUTE = "absolute";
    private static final String FIXED = "fixed";

    /**
     * Holds a type code from 1 to 4, and only parseCss sets it; an instance built with new keeps
     * 0, so every is* method returns false for it.
     */
    private byte mType;

    public boolean isStatic() {
        return mType == STATIC_TYPE;
    }

    public boolean isRelative() {
        return mType == RELATIVE_TYPE;
    }

    public boolean isAbsolute() {
        return mType == ABSOLUTE_TYPE;
    }

    public boolean isFixed() {
        return mType == FIXED_TYPE;
    }

    public CssPropertyValue parseCss(CSSValue parserValue, CssProperty cssProperty) {
        String specifiedValue = CssParseUtil.getPrimitiveStringValue(parserValue);
        if (specifiedValue == null) {
            return null;
        }
        byte type;
        if (specifiedValue.equalsIgnoreCase(STATIC)) {
            type = STATIC_TYPE;
        }
        else if (specifiedValue.equalsIgnoreCase(RELATIVE)) {
            type = RELATIVE_TYPE;
        }
        else if (specifiedValue.equalsIgnoreCase(ABSOLUTE)) {
            type = ABSOLUTE_TYPE;
        }
        else if (specifiedValue.equalsIgnoreCase(FIXED)) {
            type = FIXED_TYPE;
        }
        else {
            // An unrecognised keyword such as sticky yields null, as does a value with no
            // primitive string.
            return null;
        }
        PositionValue position = new PositionValue();
        position.mType = type;
        return position;
    }

    private static final byte STATIC_TYPE = 1;
    private static final byte RELATIVE_TYPE = 2;
    private static final byte ABSOLUTE_TYPE = 3;
    private static final byte FIXED_TYPE = 4;

}
