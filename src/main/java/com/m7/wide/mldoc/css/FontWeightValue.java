/*
 * Holds font-weight either as a number from 100 to 900 or as a bolder or lighter step whose weight
 * stays at INVALID_WEIGHT. parseCss builds a new instance from a numeric or keyword value. inherit
 * resolves a step by moving the parent's weight one hundred up or down, while absolute weights
 * pass through unchanged.
 */
package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

/**
 * This class represents CSS <code>&lt;font-weight&gt;</code> data.
 */
public class
FontWeightValue
extends GenericValue
{
    /**
     * Defaults to 400, so a value built with the no-argument constructor counts as normal weight.
     */
    private short mWeight = 400;
    private byte mWeightType = ABSOLUTE_TYPE;
    //Internal Constant
    /** ABSOLUTE_TYPE
     */
    private final static byte ABSOLUTE_TYPE = 1;
    /** BOLDER_TYPE
     */
    private final static byte BOLDER_TYPE = 2;
    /** LIGHTER_TYPE
     */
    private final static byte LIGHTER_TYPE = 3;

    //CSS2 Constant
    private final static String NORMAL = "normal";
    private final static String BOLD = "bold";
    private final static String BOLDER = "bolder";
    private final static String LIGHTER = "lighter";
    /**
     * INVALID_WEIGHT
     */
    public static final short INVALID_WEIGHT = 0;

    /**
     * FontWeightValue
     */
    public
    FontWeightValue()
    {
    }

    /**
     * getWeight
     * @return short
     */
    public short
    getWeight()
    {
        return mWeight;
    }

    /**
     * setWeight
     * @param weight short
     */
    public void
    setWeight(short weight)
    {
        mWeight = weight;
    }
    
    private void
    setWeightType(byte weightType)
    {
        mWeightType = weightType;
    }

    /**
     * Checks if font-weight is bold
     *
     * @return	true if font-weight is bold, false if font-weight is not bold
     */
    public boolean
    isBold() {
        // Anything above 400 counts as bold, so 500 is bold; an unresolved step with weight 0 is
        // not.
        return mWeight > 400;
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
        if (parserValue.getCssValueType() != CSSValue.CSS_PRIMITIVE_VALUE) {
            return null;
        }
        short weight = INVALID_WEIGHT;
        byte weightType = ABSOLUTE_TYPE;
        CSSPrimitiveValue pv = (CSSPrimitiveValue) parserValue;
        short valueType = pv.getPrimitiveType();
        if (valueType == CSSPrimitiveValue.CSS_NUMBER) {
            // The float is truncated, and then only exact multiples of 100 from 100 to 900 pass;
            // 450 or 1000 return null.
            weight = (short) (int) pv.getFloatValue(valueType);
            switch (weight) {
            case 100:
            case 200:
            case 300:
            case 400:
            case 500:
            case 600:
            case 700:
            case 800:
            case 900:
                break;
            default:
                return null;
            }
	} else {
            String specifiedValue = 
		    CssParseUtil.getPrimitiveStringValue(parserValue);

            if (specifiedValue == null) {
                return null;
            }
            if (specifiedValue.equalsIgnoreCase(NORMAL)) {
                weight = 400;
            } else if (specifiedValue.equalsIgnoreCase(BOLD)) {
                weight = 700;
            } else {
                // Steps keep the weight INVALID_WEIGHT; only inherit gives them a real weight.
                if (specifiedValue.equalsIgnoreCase(BOLDER)) {
                    weightType = BOLDER_TYPE;
                } else if (specifiedValue.equalsIgnoreCase(LIGHTER)) {
                    weightType = LIGHTER_TYPE;
                } else {
                    return null;
                }
            }
        }
        FontWeightValue fw = new FontWeightValue();
        fw.setWeight(weight);
        fw.setWeightType(weightType);
        return fw;
    }

    /**
     * inherit
     * @param parentValue CssPropertyValue
     * @return CssPropertyValue
     */
    public CssPropertyValue
    inherit(CssPropertyValue parentValue)
    {
        if (mWeightType == ABSOLUTE_TYPE) {
            return this;
        }
        short newWeight = ((FontWeightValue) parentValue).getWeight();
        // If the parent is also an unresolved step, this value stays unresolved.
        if (newWeight == INVALID_WEIGHT) {
            return this;
        }
        // Example: bolder over 700 gives 800 and over 900 stays 900; lighter over 400 gives 300
        // and over 100 stays 100.
        if (mWeightType == BOLDER_TYPE) {
            if (newWeight < 900) {
                newWeight += 100;
            }
        } else {
            if (newWeight > 100) {
                newWeight -= 100;
            }
        }
        // A new object is returned, so the parsed value is not changed by inheritance; the step
        // type and the specified text carry over.
        FontWeightValue fv = new FontWeightValue();
        fv.setWeight(newWeight);
        fv.setWeightType(mWeightType);
        fv.setSpecifiedString(getSpecifiedString());
        return fv;
    }
}
