/*
 * Defines a fixed set of length unit objects compared by identity, each with a small index that
 * LengthValue stores in place of the object. getUnitByParserValueType maps CSS parser value types
 * to units, and getUnit maps a stored index back to its unit. convert moves a number between units
 * by passing through points, using the screen resolution for pixels. Em, ex, percent and no unit
 * have no conversion factor and pass through unchanged.
 */
package com.m7.wide.mldoc.css;

import java.awt.Toolkit;

import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * This class represents CSS length units.
 */
public class
LengthUnit
{
    /**
     * Private, so the ten constants below are the only instances.
     */
    private LengthUnit(int numericValue)
    {
        mNumericValue = (byte) numericValue;
    }

    /**
     * getUnit
     * @param numericValue byte
     * @return LengthUnit
     */
    protected static LengthUnit
    getUnit(byte numericValue)
    {
        // The index is the constructor argument and equals the unit's position in mAllUnits.
        // mAllUnits is declared after the constants, so it is filled with already built objects.
        // An index outside 0 to 9 throws.
        return mAllUnits[numericValue];
    }

    /** toString
     * @return String
     */
    public String
    toString()
    {
        if (this == NO_UNIT) {
            return "<none>";
        }
        if (this == EM) {
            return "em";
        }
        if (this == EX) {
            return "ex";
        }
        if (this == PIXEL) {
            return "pixel";
        }
        if (this == CENTIMETER) {
            return "cm";
        }
        if (this == MILLIMETER) {
            return "mm";
        }
        if (this == INCH) {
            return "in";
        }
        if (this == POINT) {
            return "pt";
        }
        if (this == PICA) {
            return "pc";
        }
        if (this == PERCENTAGE) {
            return "percent";
        }
        return "!!!";
    }
    
    /**
     * getUnitByParserValueType
     * @param parserValueType short
     * @return LengthUnit
     */
    public static LengthUnit 
    getUnitByParserValueType(
            short parserValueType) {
        // Returns null for non-length types such as plain numbers or identifiers, which
        // LengthValue.parseCss handles separately.
        switch (parserValueType) {
        case CSSPrimitiveValue.CSS_EMS:
            return EM;
        case CSSPrimitiveValue.CSS_EXS:
            return EX;
        case CSSPrimitiveValue.CSS_PX:
            return PIXEL;
        case CSSPrimitiveValue.CSS_PERCENTAGE:
            return PERCENTAGE;
        case CSSPrimitiveValue.CSS_CM:
            return CENTIMETER;
        case CSSPrimitiveValue.CSS_MM:
            return MILLIMETER;
        case CSSPrimitiveValue.CSS_IN:
            return INCH;
        case CSSPrimitiveValue.CSS_PT:
            return POINT;
        case CSSPrimitiveValue.CSS_PC:
            return PICA;
        default:
            return null;
        }
    }
 
    /**
     * convert
     * @param value float
     * @param fromUnit LengthUnit
     * @param toUnit LengthUnit
     * @return int
     */
    public static int 
    convert(
            float value,
            LengthUnit fromUnit,
            LengthUnit toUnit)
    {
        // A value in its own unit is only rounded. Example at 96 DPI: 96 pixels to points is 96 *
        // 72 / 96 = 72, and 10 mm is 28.35 pt, rounded to 28.
        if (fromUnit != toUnit) {
            value = convertToPt(value, fromUnit);
            value = convertFromPt(value, toUnit);
        }
        return Math.round(value);
    }
    
    private static float 
    convertToPt(
            float value, 
            LengthUnit fromUnit) 
    {
        if (fromUnit == PIXEL) {
            return value * 72 / DPI;
        } else if (fromUnit == MILLIMETER) {
            return value * 72 / 25.4f;
        } else if (fromUnit == CENTIMETER) {
            return value * 72 / 2.54f;
        } else if (fromUnit == INCH) {
            return value * 72;
        } else if (fromUnit == PICA) {
            return value * 12;
        }
        // Points, and the unitless or relative units, return the value unchanged.
        return value;
    }

    private static float 
    convertFromPt(
            float value, 
            LengthUnit toUnit) 
    {
        if (toUnit == PIXEL) {
            return value * DPI / 72;
        } else if (toUnit == MILLIMETER) {
            return value * 25.4f / 72;
        } else if (toUnit == CENTIMETER) {
            return value * 2.54f / 72;
        } else if (toUnit == INCH) {
            return value / 72;
        } else if (toUnit == PICA) {
            return value / 12;
        }
        return value;
    }


    //Identity objects of each length unit
    public static final LengthUnit NO_UNIT = new LengthUnit(0);
    public static final LengthUnit EM = new LengthUnit(1);
    public static final LengthUnit EX = new LengthUnit(2);
    public static final LengthUnit PIXEL = new LengthUnit(3);
    public static final LengthUnit CENTIMETER = new LengthUnit(4);
    public static final LengthUnit MILLIMETER = new LengthUnit(5);
    public static final LengthUnit INCH = new LengthUnit(6);
    public static final LengthUnit POINT = new LengthUnit(7);
    public static final LengthUnit PICA = new LengthUnit(8);
    public static final LengthUnit PERCENTAGE = new LengthUnit(9);
    //Identity map of the LengthUnit objects
    private static LengthUnit[] mAllUnits = new LengthUnit[]{
                                                  LengthUnit.NO_UNIT,
                                                  LengthUnit.EM, 
                                                  LengthUnit.EX, 
                                                  LengthUnit.PIXEL, 
                                                  LengthUnit.CENTIMETER, 
                                                  LengthUnit.MILLIMETER, 
                                                  LengthUnit.INCH, 
                                                  LengthUnit.POINT, 
                                                  LengthUnit.PICA, 
                                                  LengthUnit.PERCENTAGE};
    /**
     * Position of this unit in mAllUnits, copied by LengthValue into its stored unit byte.
     */
    protected byte mNumericValue;
    /**
     * Read once from the AWT toolkit when the class loads; pixel conversions use it in both
     * directions.
     */
    private static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();

}
