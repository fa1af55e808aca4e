/*
 * Expands the composite "font" property into its four longhands, style, weight, size and family,
 * on the target style. A null value clears all four. overrideProperty is not supported.
 */
package com.m7.wide.mldoc.css;

import com.m7.wide.mldoc.css.internal.FontValue;

/** Sets the CSS property "font".
 */
class FontSetter extends CompositePropertySetter
{
    void setProperty (CssProperty property, CssPropertyValue value,
        CssStyle style)
    {
        // A null font removes each longhand, because setPropertyValue removes the entry when given
        // null.
        if (value == null)
        {
            style.setPropertyValue(CssProperty.FONT_STYLE, null);
            style.setPropertyValue(CssProperty.FONT_WEIGHT, null);
            style.setPropertyValue(CssProperty.FONT_SIZE, null);
            style.setPropertyValue(CssProperty.FONT_FAMILY, null);
        }
        else
        {
            FontValue fv = (FontValue) value;
            // Each longhand goes through setPropertyValue, so a read-only style throws here. A
            // component that is null removes that longhand.
            style.setPropertyValue(CssProperty.FONT_STYLE, fv.getFontStyle());
            style.setPropertyValue(CssProperty.FONT_WEIGHT, fv.getFontWeight());
            style.setPropertyValue(CssProperty.FONT_SIZE, fv.getFontSize());
            style.setPropertyValue(CssProperty.FONT_FAMILY, fv.getFontFamily());
        }
    }

    void overrideProperty (CssProperty property, CssPropertyValue value,
        CssStyle style)
    {
        // Any call fails with a RuntimeException.
        throw new RuntimeException("should not be called");
    }
}
