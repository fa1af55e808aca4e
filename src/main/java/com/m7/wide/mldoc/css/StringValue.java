/*
 * Keeps the raw primitive string of a CSS value; parseCss returns a new StringValue holding that
 * text unchanged, or null when no primitive string can be read.
 */
package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;

/**
 * Generic string value.
 */
public class StringValue extends GenericValue {

    private String mStr;

    public String getString() {
        return mStr;
    }

    public CssPropertyValue parseCss(CSSValue parserValue, CssProperty cssProperty) {
        String specifiedValue = CssParseUtil.getPrimitiveStringValue(parserValue);
        if (specifiedValue == null) {
            return null;
        }
        StringValue sv = new StringValue();
        sv.mStr = specifiedValue;
        return sv;
    }

}
