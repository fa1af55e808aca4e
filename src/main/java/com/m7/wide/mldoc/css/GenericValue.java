package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;

/**
 * This class represents an undefined data.
 */
public class
GenericValue
implements CssPropertyValue
{
    /**
     * Null unless set, so toString may return null.
     */
    private String mSpecifiedStr;

    /**
     * Constructs an object with null specified string.
     */
    public
    GenericValue()
    {
    }

    /**
     * Constructs an object with given string as specified value.
     *
     * @param specifiedStr a specified value
     */
    public
    GenericValue(String specifiedStr)
    {
        setSpecifiedString(specifiedStr);
    }

    /**
     * getSpecifiedString
     * @return String
     */
    public String
    getSpecifiedString()
    {
        return mSpecifiedStr;
    }

    /**
     * setSpecifiedString
     * @param value String
     */
    public void
    setSpecifiedString(String value)
    {
        mSpecifiedStr = value;
    }

    /**
     * Creates a property value object from the specified data
     * parsed by the CSS parser.
     *
     * @param parserValue the CSS value object specified in this class's
     * root rule.
     * @param property the CSS property being parsed.
     * @return a property value object or null if an error is encountered.
     */
    public CssPropertyValue
    parseCss(CSSValue parserValue, CssProperty property)
    {
        // Accepts any parser value and never fails. The new value has a null specified text.
        return new GenericValue();
    }

    /**
     * Creates a property value object and parses the specified text data.
     *
     * @param valueText the value text in CSS syntax.
     * @param property the CSS property being parsed.
     * @return a property value object or null if an error is encountered.
     */
    public CssPropertyValue
    parseValueText(String valueText, CssProperty property)
    {
        // Text is parsed here and then passed to the parseCss override, so subclasses only need to
        // override parseCss.
        try {
            CSSValue parserValue = CssParseUtil.parsePropertyValue(valueText);
            return parseCss(parserValue, property);
        } catch (CssException ex) {
            // A syntax error is reported as null, the same as a value that parseCss rejects.
            return null;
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
        // Values that need no parent return themselves, so one instance may be shared by many
        // styles.
        return this;
    }

    /** clone
     * @return Object
     */
    public Object
    clone()
    {
        // Shallow copy: referenced fields are shared, not copied. Returns null instead of throwing
        // if the class is not Cloneable.
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /** toString
     * @return String
     */
    public String
    toString()
    {
        return getSpecifiedString();
    }

}
