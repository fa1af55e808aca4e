/*
 * Turns a white-space keyword into a type code: normal, pre and nowrap, plus the extra m7-ignore
 * keyword, all compared ignoring case. parseCss returns a fresh WhiteSpaceValue carrying the code,
 * and the four is* methods test it.
 */
package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;

/**
 * Represents a whitespace css value, such as normal or pre.
 */
public class WhiteSpaceValue extends GenericValue {

    /**
     * Left at 0 on a directly constructed instance, so none of the is* methods returns true for
     * it.
     */
    private byte mType;

    public boolean isNormal() {
        return mType == NORMAL_TYPE;
    }

    public boolean isPre() {
        return mType == PRE_TYPE;
    }

    public boolean isNoWrap() {
        return mType == NO_WRAP_TYPE;
    }

    /**
     * True only for the m7-ignore keyword.
     */
    public boolean isIgnore() {
        return mType == IGNORE_TYPE;
    }

    public CssPropertyValue parseCss(CSSValue parserValue, CssProperty cssProperty) {
        String specifiedValue = CssParseUtil.getPrimitiveStringValue(parserValue);
        if (specifiedValue == null) {
            return null;
        }
        byte type;
        if (specifiedValue.equalsIgnoreCase(NORMAL)) {
            type = NORMAL_TYPE;
        }
        else if (specifiedValue.equalsIgnoreCase(PRE)) {
            type = PRE_TYPE;
        }
        else if (specifiedValue.equalsIgnoreCase(NO_WRAP)) {
            type = NO_WRAP_TYPE;
        }
        else if (specifiedValue.equalsIgnoreCase(IGNORE)) {
            type = IGNORE_TYPE;
        }
        else {
            // Other keywords, for example pre-wrap, give null.
            return null;
        }
        WhiteSpaceValue wsv = new WhiteSpaceValue();
        wsv.mType = type;
        return wsv;
    }

    private static final String NORMAL = "normal";
    private static final String PRE = "pre";
    private static final String NO_WRAP = "nowrap";
    private static final String IGNORE = "m7-ignore";

    private byte NORMAL_TYPE = 1;
    private byte PRE_TYPE = 2;
    private byte NO_WRAP_TYPE = 3;
    private byte IGNORE_TYPE = 4;

}
