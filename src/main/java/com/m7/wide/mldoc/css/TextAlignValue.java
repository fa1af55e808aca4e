/*
 * Holds a text-align kind as one of the public LEFT, RIGHT, CENTER or JUSTIFY codes. parseCss
 * matches the keyword ignoring case and returns a new instance. Callers can also set or read the
 * code directly through setType and getType.
 */
package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;

/**
 * Represents a text-align value, such as left, right, ...
 */
public class TextAlignValue extends GenericValue {

    private byte mType;

    public final static int LEFT = 1;
    public final static int RIGHT = 2;
    public final static int CENTER = 3;
    public final static int JUSTIFY = 4;

    public int getType() {
        return mType;
    }

    /**
     * The int is narrowed to a byte; the four public codes 1 to 4 pass through unchanged.
     */
    public void setType(int align) {
        mType = (byte)align;
    }

    public CssPropertyValue parseCss(CSSValue parserValue, CssProperty cssProperty) {
        String specifiedValue = CssParseUtil.getPrimitiveStringValue(parserValue);
        if (specifiedValue == null) {
            return null;
        }
        byte type;
        if (specifiedValue.equalsIgnoreCase(LEFT_STR)) {
            type = LEFT;
        }
        else if (specifiedValue.equalsIgnoreCase(RIGHT_STR)) {
            type = RIGHT;
        }
        else if (specifiedValue.equalsIgnoreCase(CENTER_STR)) {
            type = CENTER;
        }
        else if (specifiedValue.equalsIgnoreCase(JUSTIFY_STR)) {
            type = JUSTIFY;
        }
        else {
            // Other keywords return null, so parsing only ever produces the four listed
            // alignments.
            return null;
        }
        TextAlignValue align = new TextAlignValue();
        align.mType = type;
        return align;
    }

    private static final String LEFT_STR = "left";
    private static final String RIGHT_STR = "right";
    private static final String CENTER_STR = "center";
    private static final String JUSTIFY_STR = "justify";

}
