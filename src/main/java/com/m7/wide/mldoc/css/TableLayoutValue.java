/*
 * Maps the table-layout keywords auto and fixed, compared ignoring case, to a type code; parseCss
 * builds a new TableLayoutValue, and isAuto or isFixed reads the code back.
 */
package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;

/**
 * Value for table-layout css property.
 */
public class TableLayoutValue extends GenericValue {

    private static final String AUTO = "auto";
    private static final String FIXED = "fixed";

    /**
     * Stays 0 unless parseCss sets it, so a directly constructed instance is neither auto nor
     * fixed.
     */
    private byte mType;

    public boolean isAuto() {
        return mType == AUTO_TYPE;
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
        if (specifiedValue.equalsIgnoreCase(AUTO)) {
            type = AUTO_TYPE;
        }
        else if (specifiedValue.equalsIgnoreCase(FIXED)) {
            type = FIXED_TYPE;
        }
        else {
            // Any other keyword, for example inherit, produces null rather than a value.
            return null;
        }
        TableLayoutValue tl = new TableLayoutValue();
        tl.mType = type;
        return tl;
    }

    private byte AUTO_TYPE = 1;
    private byte FIXED_TYPE = 2;

}
