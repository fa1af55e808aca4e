/*
 * Parses a single text-decoration keyword (none, underline, overline, line-through or blink) into
 * a type code, ignoring case, and returns it as a new TextDecorationValue. Only one code is kept,
 * taken from one primitive string, and each is* method tests that stored code.
 */
package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;

/**
 * Value for text-decoration css property.
 */
public class TextDecorationValue extends GenericValue {

    private static final String NONE = "none";
    private static final String UNDERLINE = "underline";
    private static final String OVERLINE = "overline";
    private static final String LINE_THROUGH = "line-through";
    private static final String BLINK = "blink";

    /**
     * Stays 0 until parseCss assigns a code from 1 to 5, so a default instance answers false to
     * every is* method.
     */
    private byte mType;

    public boolean isNone() {
        return mType == NONE_TYPE;
    }

    public boolean isUnderline() {
        return mType == UNDERLINE_TYPE;
    }

    public boolean isOverline() {
        return mType == OVERLINE_TYPE;
    }

    public boolean isLineThrough() {
        return mType == LINE_THROUGH_TYPE;
    }

    /**
     * True only when the parsed keyword was blink.
     */
    public boolean isNoRepeat() {
        return mType == BLINK_TYPE;
    }

    public CssPropertyValue parseCss(CSSValue parserValue, CssProperty cssProperty) {
        String specifiedValue = CssParseUtil.getPrimitiveStringValue(parserValue);
        if (specifiedValue == null) {
            return null;
        }
        byte type;
        if (specifiedValue.equalsIgnoreCase(NONE)) {
            type = NONE_TYPE;
        }
        else if (specifiedValue.equalsIgnoreCase(UNDERLINE)) {
            type = UNDERLINE_TYPE;
        }
        else if (specifiedValue.equalsIgnoreCase(OVERLINE)) {
            type = OVERLINE_TYPE;
        }
        else if (specifiedValue.equalsIgnoreCase(LINE_THROUGH)) {
            type = LINE_THROUGH_TYPE;
        }
        else if (specifiedValue.equalsIgnoreCase(BLINK)) {
            type = BLINK_TYPE;
        }
        else {
            // Unmatched keywords return null instead of a value.
            return null;
        }
        TextDecorationValue td = new TextDecorationValue();
        td.mType = type;
        return td;
    }

    private byte NONE_TYPE = 1;
    private byte UNDERLINE_TYPE = 2;
    private byte OVERLINE_TYPE = 3;
    private byte LINE_THROUGH_TYPE = 4;
    private byte BLINK_TYPE = 5;

}
