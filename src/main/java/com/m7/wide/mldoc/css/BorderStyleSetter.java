/*
 * Writes one side's border style into the style's four-sided border-style value, which
 * ensurePropertyValue supplies. The property passed in picks the side; any property other than the
 * four side styles leaves it unchanged.
 */
package com.m7.wide.mldoc.css;

class BorderStyleSetter extends FourSidesValueSetter
{
	@Override
	void setProperty(CssProperty property, CssPropertyValue value, CssStyle style)
	{
		FourSidesValue borderStyle = (FourSidesValue) ensurePropertyValue(CssProperty.BORDER_STYLE,
				style);
		if (property == CssProperty.BORDER_TOP_STYLE)
		{
			borderStyle.setTopValue(value);
		}
		else if (property == CssProperty.BORDER_RIGHT_STYLE)
		{
			borderStyle.setRightValue(value);
		}
		else if (property == CssProperty.BORDER_BOTTOM_STYLE)
		{
			borderStyle.setBottomValue(value);
		}
		else if (property == CssProperty.BORDER_LEFT_STYLE)
		{
			borderStyle.setLeftValue(value);
		}
	}
}
