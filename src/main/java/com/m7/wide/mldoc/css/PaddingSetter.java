/*
 * Routes one longhand padding property into the matching side of the style's shared PADDING
 * four-sides value, so separate top, right, bottom and left declarations build up in one object.
 */
package com.m7.wide.mldoc.css;

/**
 * Sets a single padding side in the FourSidesValue of a CssStyle.
 */
class PaddingSetter extends FourSidesValueSetter {

    /**
     * A property other than the four padding sides falls through every branch and changes no side.
     */
    void setProperty(CssProperty cssProperty, CssPropertyValue value, CssStyle style) {
        FourSidesValue fsv = (FourSidesValue)ensurePropertyValue(CssProperty.PADDING, style);
        if (cssProperty == CssProperty.PADDING_TOP) {
            fsv.setTopValue(value);
        }
        else if (cssProperty == CssProperty.PADDING_RIGHT) {
            fsv.setRightValue(value);
        }
        else if (cssProperty == CssProperty.PADDING_BOTTOM) {
            fsv.setBottomValue(value);
        }
        else if (cssProperty == CssProperty.PADDING_LEFT) {
            fsv.setLeftValue(value);
        }
    }

}
