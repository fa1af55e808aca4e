/*
 * Models the font-size property as one of four kinds, held in mSizeType: an absolute length in
 * points, a keyword index from 1 to 7 looked up in a per-OS size table, or a relative step larger
 * or smaller. Values come in through parseCss or through parseValueText. parseCss lets LengthValue
 * handle numbers and units and routes identifiers to parseCssIdentifier. parseValueText also
 * accepts signed steps and bare integers. Relative forms (em, percent, larger, smaller) carry an
 * invalid computed size until inherit resolves them against the parent's computed size. On
 * Windows, setComputedLength enlarges absolute and indexed sizes by a third before storing them.
 */
package com.m7.wide.mldoc.css;

import com.m7.util.OSUtil;

import org.w3c.dom.css.CSSValue;

/**
 * This class represents CSS <code>&lt;font-size&gt;</code> data.
 */
public class
FontSizeValue
extends LengthValue
{
    /**
     * Seven sizes, indexed by keyword index minus one; the array is filled on the first
     * getIndexedSize call, and the operating system picks which row is used.
     */
    private static int[] mSizeTable;

    /**
     * XX_SMALL_INDEX
     */
    public static final int XX_SMALL_INDEX = 1;
    /**
     * X_SMALL_INDEX
     */
    public static final int X_SMALL_INDEX = 2;
    /**
     * SMALL_INDEX
     */
    public static final int SMALL_INDEX = 3;
    /**
     * MEDIUM_INDEX
     */
    public static final int MEDIUM_INDEX = 4;
    /**
     * LARGE_INDEX
     */
    public static final int LARGE_INDEX = 5;
    /**
     * X_LARGE_INDEX
     */
    public static final int X_LARGE_INDEX = 6;
    /**
     * XX_LARGE_INDEX
     */
    public static final int XX_LARGE_INDEX = 7;
    /**
     * One of LENGTH_TYPE, INDEX_TYPE, LARGER_TYPE or SMALLER_TYPE; inherit and setComputedLength
     * branch on it, and it is 0 only until the constructor sets the medium index.
     */
    private byte mSizeType;

    //Internal Constant
    /** LENGTH_TYPE
     */
    private final static byte LENGTH_TYPE = 1;
    /** INDEX_TYPE
     */
    private final static byte INDEX_TYPE = 2;
    /** LARGER_TYPE
     */
    private final static byte LARGER_TYPE = 3;
    /** SMALLER_TYPE
     */
    private final static byte SMALLER_TYPE = 4;

    //CSS2 Constant
    private final static String LARGER = "larger";
    private final static String SMALLER = "smaller";
    private final static String XX_SMALL = "xx-small";
    private final static String X_SMALL = "x-small";
    private final static String SMALL = "small";
    private final static String MEDIUM = "medium";
    private final static String LARGE = "large";
    private final static String X_LARGE = "x-large";
    private final static String XX_LARGE = "xx-large";

    /**
     * Constructs a font size value with the medium index.
     */
    public
    FontSizeValue()
    {
        setIndexedFontSize(MEDIUM_INDEX);
    }

    /**
     * getDefaultUnit
     * @return LengthUnit
     */
    protected LengthUnit
    getDefaultUnit()
    {
        return LengthUnit.POINT;
    }
    
    /**
     * returns the computed font size in point units.
     * @return int
     */
    public int
    getComputedFontSize()
    {
        // Returns INVALID_VALUE while the size is relative and not yet resolved by inherit;
        // inherit checks the parent's value for exactly that.
        return mComputedValue;
    }
    
    public float
    getSpecifiedFontSize()
    {
        return mSpecifiedValue;
    }

    /**
     * Checks if font-size is length
     *
     * @return	true if font-size is length, false if font-size is not length
     */
    public boolean
    isLength() {
        return (mSizeType == LENGTH_TYPE);
    }
    /**
     * Checks if font-size is indexed (cf. mSizeType is INDEX_TYPE)
     *
     * @return	true if font-size is indexed, false if font-size is not indexed
     */
    public boolean
    isIndexed() {
        return (mSizeType == INDEX_TYPE);
    }
    
    /**
     * Sets a font size in pt units.
     * @param fontSize float
     */
    public void
    setSpecifiedFontSize(float fontSize)
    {
        // Marks the value as an absolute length, so the point size is converted and a computed
        // size is stored at once.
        setSpecifiedFontSize(fontSize, LENGTH_TYPE, LengthUnit.POINT);
    }
    
    /**
     * Sets an indexed font size
     * @param indexedFontSize int
     */
    public void
    setIndexedFontSize(int indexedFontSize)
    {
        setSpecifiedFontSize(indexedFontSize, INDEX_TYPE, LengthUnit.NO_UNIT);
    }
    
    private void
    setSpecifiedFontSize(float fontSize, byte sizeType, LengthUnit sizeUnit)
    {
        // Stores value and unit first; for NO_UNIT this also sets the computed length to
        // INVALID_VALUE, which the indexed case below then replaces.
        setSpecifiedLength(fontSize, sizeUnit);
        // mSizeType must be set before the indexed lookup below, because the Windows branch of
        // setComputedLength enlarges a size only when it sees INDEX_TYPE or an absolute unit.
        mSizeType = sizeType;
        if (sizeType == INDEX_TYPE) {
            // Example: index 4 (medium) stores 16 on Linux and 14 elsewhere, which on Windows
            // becomes 14 + 14/3 = 18.
            setComputedLength(getIndexedSize((int) fontSize));
        }
    }
    

    /**
     * getIndexedSize
     * @param indexedFontSize int
     * @return int
     */
    public static int
    getIndexedSize(int indexedFontSize)
    {
        if (mSizeTable == null) {
	    if (OSUtil.isLinux()) {
		mSizeTable = new int[]{12, 12, 14, 16, 18, 24, 36};
	    } else {
		mSizeTable = new int[]{8, 10, 12, 14, 18, 24, 36};
	    }
        }
        // Precondition: indexedFontSize is between 1 and 7; XX_SMALL_INDEX 1 reads slot 0 and
        // XX_LARGE_INDEX 7 reads slot 6.
        return mSizeTable[indexedFontSize -1];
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
        // Marks this receiver as a length before delegating; LengthValue.parseCss handles numbers
        // and units itself and sends identifiers back to parseCssIdentifier below.
        mSizeType = LENGTH_TYPE;
        return super.parseCss(parserValue, property);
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
        byte sizeType;
        float fontSize = 0;
        // larger and smaller keep fontSize 0 with no unit, so their computed size stays invalid
        // until inherit scales the parent size.
        if (identifier.equalsIgnoreCase(LARGER)) {
            sizeType = LARGER_TYPE;
        } else if (identifier.equalsIgnoreCase(SMALLER)) {
            sizeType = SMALLER_TYPE;
        } else {
            sizeType = INDEX_TYPE;
            if (identifier.equalsIgnoreCase(XX_SMALL)) {
                fontSize = XX_SMALL_INDEX;
            } else if (identifier.equalsIgnoreCase(X_SMALL)) {
                fontSize = X_SMALL_INDEX;
            } else if (identifier.equalsIgnoreCase(SMALL)) {
                fontSize = SMALL_INDEX;
            } else if (identifier.equalsIgnoreCase(MEDIUM)) {
                fontSize = MEDIUM_INDEX;
            } else if (identifier.equalsIgnoreCase(LARGE)) {
                fontSize = LARGE_INDEX;
            } else if (identifier.equalsIgnoreCase(X_LARGE)) {
                fontSize = X_LARGE_INDEX;
            } else if (identifier.equalsIgnoreCase(XX_LARGE)) {
                fontSize = XX_LARGE_INDEX;
            } else {
                // Unknown keywords return null, the parse failure signal used throughout these
                // value classes.
                return null;
            }
        }
        FontSizeValue fs = new FontSizeValue();
        fs.setSpecifiedFontSize(fontSize, sizeType, LengthUnit.NO_UNIT);
        return fs;
    }

    protected void
    setComputedLength(int value)
    {
	// Example: an indexed size of 12 becomes 12 + 12/3 = 16; em, percent and unitless lengths are
	// left alone because inherit computes them from the parent.
	if (OSUtil.isWindows()) {
	    LengthUnit unit = getUnit();
	    if ((mSizeType == INDEX_TYPE) ||
		    ((unit != LengthUnit.EM) &&
		     (unit != LengthUnit.PERCENTAGE) &&
		     (unit != LengthUnit.NO_UNIT))
	       ) {
		// スタイルシートの設定より、やや大きめにする。
		value += (value/3);
	    }        
	}
        super.setComputedLength(value);
    }
    
    /**
     *parseProperyValueText
     *
     * @param valueText String
     * @param property CssProperty
     * @return CssPropertyValue
     */
    public CssPropertyValue
    parseValueText(
	    String valueText, 
	    CssProperty property)
    {
        if (valueText.length() == 0) {
            return null;
        }
        // A leading sign selects a relative step, and the second character picks the scale: "+1"
        // gives 120%, "-2" gives 65%, and any other character gives 175% or 50%.
        char firstChar = valueText.charAt(0);
        if ((firstChar == '+') || (firstChar == '-')) {
            boolean isLarger = (firstChar == '+');
            // 2桁までパースする。
            char secondChar = valueText.charAt(1);
            float percent;
            switch (secondChar) {
            case '1':
                percent = (isLarger) ? 120 : 80;
                break;
            case '2':
                percent = (isLarger) ? 145 : 65;
                break;
            default:
                percent = (isLarger) ? 175 : 50;
                break;
            }
            FontSizeValue fs = new FontSizeValue();
            fs.setSpecifiedFontSize(
                    percent, LENGTH_TYPE, LengthUnit.PERCENTAGE);
            return fs;
        } else {
            try {
                // とりあえず整数値のパースを試してみる
                int indexedSize = Integer.parseInt(valueText);
                if (indexedSize > 7) {
                    indexedSize = 7;
                } else if (indexedSize < 1) {
                    indexedSize = 1;
                }
                FontSizeValue fs = new FontSizeValue();
                fs.setIndexedFontSize(indexedSize);
                return fs;
            } catch (NumberFormatException nfe) {
                // Anything that is not an integer, such as "12pt", goes through the generic CSS
                // parse, which ends in parseCss here.
                return super.parseValueText(valueText, property);
            }
        }
    }

    /**
     * inherit
     * @param parentValue CssPropertyValue
     * @return CssPropertyValue
     */
    public CssPropertyValue
    inherit(CssPropertyValue parentValue)
    {
        LengthUnit unit = getUnit();		
        // Only relative forms are recomputed; absolute lengths and indexed sizes already have a
        // computed size and return this unchanged.
        if ((unit == LengthUnit.EM) || (unit == LengthUnit.PERCENTAGE) ||
                ((mSizeType != LENGTH_TYPE) && (mSizeType != INDEX_TYPE))) {
            float computedSize = 
		    ((FontSizeValue) parentValue).getComputedFontSize();
            // An unresolved parent falls back to the small index size from the table: 14 on Linux,
            // 12 elsewhere.
            if (computedSize == INVALID_VALUE) {
                computedSize = getIndexedSize(SMALL_INDEX);
            }
            if (unit == LengthUnit.EM) {
                // Example with a parent size of 12: 1.5em gives 18, while 120% and larger both
                // give 14.4, which the int cast below truncates to 14; smaller gives 10.
                computedSize = mSpecifiedValue * computedSize;
            } else if (unit == LengthUnit.PERCENTAGE) {
                computedSize = mSpecifiedValue * computedSize / 100;
            } else {
                if (mSizeType == LARGER_TYPE) {
                    computedSize *= 1.2f;
                } else {
                    computedSize /= 1.2f;
                }
            }
            FontSizeValue fs = new FontSizeValue();
            fs.setSpecifiedString(getSpecifiedString());
            fs.setSpecifiedFontSize(
                    mSpecifiedValue, mSizeType, unit);
            // For these relative kinds the Windows enlargement does not apply, because the unit is
            // em, percent or none and the type is not INDEX_TYPE.
            fs.setComputedLength((int) computedSize);
            return fs;
        }
        return this;
    }

}
