/*
 * Base for shorthand values that hold one sub-value per side. parseCss expands a list of one to
 * four items by the usual CSS shorthand rule. It parses each item with the per-side property that
 * a subclass supplies through getParserSideProperty, and stores the results in a new instance made
 * by the property. A side left null is unset, which lets the setters keep existing sides when
 * merging.
 */
package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;

/**
 * This class represents CSS &lt;margin&gt; or &lt;border-width&gt;
 * or &lt;padding&gt; data.
 */
public abstract class
FourSidesValue
extends GenericValue
{
    /**
     * Each side may be null, either because it was never set or because its item failed to parse.
     */
    private CssPropertyValue mTop;

    private CssPropertyValue mRight;

    private CssPropertyValue mBottom;

    private CssPropertyValue mLeft;

    /**
     * getTopValue
     * @return CssPropertyValue
     */
    public CssPropertyValue
    getTopValue()
    {
        return mTop;
    }

    /**
     * setTopValue
     * @param top CssPropertyValue
     */
    public void
    setTopValue(CssPropertyValue top)
    {
        mTop = top;
    }

    /**
     * getRightValue
     * @return CssPropertyValue
     */
    public CssPropertyValue
    getRightValue()
    {
        return mRight;
    }

    /**
     * setRightValue
     * @param right CssPropertyValue
     */
    public void
    setRightValue(CssPropertyValue right)
    {
        mRight = right;
    }

    /**
     * getBottomValue
     * @return CssPropertyValue
     */
    public CssPropertyValue
    getBottomValue()
    {
        return mBottom;
    }

    /**
     * setBottomValue
     * @param bottom CssPropertyValue
     */
    public void
    setBottomValue(CssPropertyValue bottom)
    {
        mBottom = bottom;
    }

    /**
     * getLeftValue
     * @return CssPropertyValue
     */
    public CssPropertyValue
    getLeftValue()
    {
        return mLeft;
    }

    /**
     * setLeftValue
     * @param left CssPropertyValue
     */
    public void
    setLeftValue(CssPropertyValue left)
    {
        mLeft = left;
    }

    /**
     * Returns the single-side property whose parser handles each item of the shorthand.
     */
    protected abstract CssProperty getParserSideProperty(CssProperty property);

    /**
     * parseCss
     * @param parserValue CSSValue
     * @param property CssProperty
     * @return CssPropertyValue
     */
    public CssPropertyValue
    parseCss(CSSValue parserValue, CssProperty property)
    {
        CssPropertyValue top, right, bottom, left;
        CssProperty sideProperty = getParserSideProperty(property);
        if (parserValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
            CSSValueList sideList = (CSSValueList) parserValue;
            int count = sideList.getLength();
            // Example for the three items 1 2 3: top gets 1, right and left get 2, bottom gets 3.
            switch (count) {
            case 1:
                {
                    // top, right, bottom, left
                    CssPropertyValue value = sideProperty.parseCss(sideList.item(0));
                    top = right = bottom = left = value;
                }
                break;
            case 2:
                // top & bottom, right & left
                top = bottom = sideProperty.parseCss(sideList.item(0));
                right = left = sideProperty.parseCss(sideList.item(1));
                break;
            case 3:
                // top, right & left, bottom
                top = sideProperty.parseCss(sideList.item(0));
                right = left = sideProperty.parseCss(sideList.item(1));
                bottom = sideProperty.parseCss(sideList.item(2));
                break;
            case 4:
                // top, right, bottom, left
                top = sideProperty.parseCss(sideList.item(0));
                right = sideProperty.parseCss(sideList.item(1));
                bottom = sideProperty.parseCss(sideList.item(2));
                left = sideProperty.parseCss(sideList.item(3));
                break;
            default:
                // Zero items, or more than four, cannot be expanded and fail.
                return null;
            }
        } else {
            // 1 value only => top = right = bottom = left
            CssPropertyValue value = sideProperty.parseCss(parserValue);
            top = right = bottom = left = value;
        }
        // Fails only when every side failed; if any side parsed, the failed sides stay null.
        if ((top == null) && (right == null) && (bottom == null) &&
                (left == null)) {
            return null;
        }
        // Built by the property, so the result has the subclass type that property uses rather
        // than the type of this receiver.
        FourSidesValue fsv = (FourSidesValue) property.newValueInstance();
        fsv.mTop = top;
        fsv.mRight = right;
        fsv.mBottom = bottom;
        fsv.mLeft = left;
        return fsv;
    }
}
