/*
 * Routes one single-side margin property into the matching side of the style's margin shorthand
 * value; any other property is ignored.
 */
package com.m7.wide.mldoc.css;

/**
 * This class is the property setter for CSS &lt;margin&gt; properties.
 */
class
MarginSetter
extends FourSidesValueSetter
{
    void
    setProperty(CssProperty property, CssPropertyValue value,
                CssStyle style)
    {
        // Each single-side margin writes into the value kept under MARGIN.
        FourSidesValue margin = (FourSidesValue)
                ensurePropertyValue(CssProperty.MARGIN, style);
        if (property == CssProperty.MARGIN_TOP) {
            margin.setTopValue(value);
        } else if (property == CssProperty.MARGIN_RIGHT) {
            margin.setRightValue(value);
        } else if (property == CssProperty.MARGIN_BOTTOM) {
            margin.setBottomValue(value);
        } else if (property == CssProperty.MARGIN_LEFT) {
            margin.setLeftValue(value);
        }
    }
}
