package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

/**
 * This class represents CSS &lt;length&gt; data.
 */
public class
LengthValue
extends GenericValue
{
    /**
     * The number as written, in the unit given by mLengthUnit.
     */
    protected float mSpecifiedValue;
    /**
     * In the default unit, or INVALID_VALUE until resolved. Stored as a short.
     */
    protected short mComputedValue = INVALID_VALUE;
    /**
     * A LengthUnit code that can be read back with getUnit.
     */
    protected byte mLengthUnit = LengthUnit.NO_UNIT.mNumericValue;

    /**
     * Constructs a length value object with 0.
     */
    public
    LengthValue()
    {
    }

    /**
     * Constructs a length value object with a specified length.
     * @param value the length value.
     * @param unit the length unit.
     */
    public
    LengthValue(float value, LengthUnit unit)
    {
        setSpecifiedLength(value, unit);
    }

    /**
     * Constructs a length value in the default unit.
     * 
     * @param value the length value in the default unit.
     * 
     */
    public
    LengthValue(float value)
    {
        setSpecifiedLength(value, getDefaultUnit());
    }
    
    /**
     * Returns the default unit for this property.
     * By default, it returns {@link LengthUnit#PIXEL}.
     * @return the default unit.
     */
    protected LengthUnit
    getDefaultUnit()
    {
        return LengthUnit.PIXEL;
    }
 
    /**
     * Returns the specified unit of this length.
     * @return a unit object.
     */
    public LengthUnit
    getUnit()
    {
        return LengthUnit.getUnit(mLengthUnit);
    }
    
    /**
     * getSpecifiedLength
     * @return float
     */
    public float
    getSpecifiedLength()
    {
        return mSpecifiedValue;
    }
    
    /**
     * returns the computed length in the default unit.
     * @return int
     */
    public int
    getComputedLength()
    {
        return mComputedValue;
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
        CSSPrimitiveValue pv = (CSSPrimitiveValue) parserValue;
        float value = 0;
        short valueType = pv.getPrimitiveType();
        LengthUnit unit = LengthUnit.getUnitByParserValueType(valueType);
        if (unit != null) {
            // Ex is rejected. It is the only length unit not handled here.
            if (unit == LengthUnit.EX) {
                return null;
            }
            value = pv.getFloatValue(valueType);
        } else {
            // A bare number is taken in the default unit: "12" is 12px here and 12pt for font
            // size.
            if (valueType == CSSPrimitiveValue.CSS_NUMBER) {
                value = pv.getFloatValue(valueType);
                unit = getDefaultUnit();
            } else if (valueType == CSSPrimitiveValue.CSS_IDENT) {
                // Keywords are left to subclasses. The base hook returns null, which rejects them.
                return parseCssIdentifier(pv.getStringValue());
            } else {
                return null;
            }
        }
        // newValueInstance supplies the concrete class. This instance is not modified.
        LengthValue result = 
                (LengthValue) property.newValueInstance();
        result.setSpecifiedLength(value, unit);
        return result;
    }
    
    /**
     * parseCssIdentifier
     * @param identifier String
     * @return CssPropertyValue
     */
    protected CssPropertyValue
    parseCssIdentifier(
	    String identifier)
    {
        return null;
    }

    protected void
    setSpecifiedLength(float value, LengthUnit unit)
    {
        mSpecifiedValue = value;
        mLengthUnit = unit.mNumericValue;
        // relative units cannot be computed until inheritance
        if (
            (unit == LengthUnit.NO_UNIT) ||
            (unit == LengthUnit.EM) ||
            (unit == LengthUnit.PERCENTAGE)) {
            setComputedLength(INVALID_VALUE);
        } else {
            // Converted and rounded to the default unit. Example: 1in with a point default gives
            // 72.
            setComputedLength(LengthUnit.convert(value, unit, getDefaultUnit()));
        }
    }

    protected void
    setComputedLength(int value)
    {
        // Narrowed to short. This is the override point FontSizeValue uses for its Windows
        // enlargement.
        mComputedValue = (short) value;
    }

    /**
     * Short.MAX_VALUE marks a length that has not been computed yet.
     */
    public static short INVALID_VALUE = Short.MAX_VALUE;
}
