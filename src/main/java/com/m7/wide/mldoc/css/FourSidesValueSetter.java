/*
 * Merges a new four-sided value into a style side by side: non-null sides of the new value replace
 * the stored ones, and null sides keep what was already there.
 */
package com.m7.wide.mldoc.css;

/**
 * Base property setter for four-sided values; overriding keeps the
 * sides that the new value leaves unset.
 */
abstract class
FourSidesValueSetter
extends CompositePropertySetter
{
    void
    overrideProperty(CssProperty property, CssPropertyValue value,
                     CssStyle style)
    {
        if (value == null) {
            return;
        }
        FourSidesValue dest = (FourSidesValue)
                style.getPropertyValue(property);
        if (dest == null) {
            style.setPropertyValue(property, value);
        } else {
            // Edits a copy, so the object already stored in the style is not changed. Example:
            // stored sides 1 2 3 4 with a new value that sets only top to 5 give 5 2 3 4.
            dest = (FourSidesValue) dest.clone();
            FourSidesValue src = (FourSidesValue) value;
            if (src.getTopValue() != null) {
                dest.setTopValue(src.getTopValue());
            }
            if (src.getRightValue() != null) {
                dest.setRightValue(src.getRightValue());
            }
            if (src.getBottomValue() != null) {
                dest.setBottomValue(src.getBottomValue());
            }
            if (src.getLeftValue() != null) {
                dest.setLeftValue(src.getLeftValue());
            }
            style.setPropertyValue(property, dest);
        }
    }
}
