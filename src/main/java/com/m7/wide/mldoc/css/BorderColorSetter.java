/*
 * Writes one side's border color into the style's four-sided border-color value, which
 * ensurePropertyValue supplies. The property passed in picks the side; any property other than the
 * four side colors leaves it unchanged.
 */
package com.m7.wide.mldoc.css;

class BorderColorSetter extends FourSidesValueSetter
{
	@Override
	void setProperty(CssProperty property, CssPropertyValue value, CssStyle style)
	{
		FourSidesValue borderColor = (FourSidesValue) ensurePropertyValue(CssProperty.BORDER_COLOR,
				style);
		if (property == CssProperty.BORDER_TOP_COLOR)
		{
			borderColor.setTopValue(value);
		}
		else if (property == CssProperty.BORDER_RIGHT_COLOR)
		{
			borderColor.setRightValue(value);
		}
		else if (property == CssProperty.BORDER_BOTTOM_COLOR)
		{
			borderColor.setBottomValue(value);
		}
		else if (property == CssProperty.BORDER_LEFT_COLOR)
		{
			borderColor.setLeftValue(value);
		}
	}

}
