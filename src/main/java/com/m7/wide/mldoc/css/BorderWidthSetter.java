/*
 * Routes a single-side border width into the shared BORDER_WIDTH value of a style, creating that
 * value on first use.
 */
package com.m7.wide.mldoc.css;

/**
 * Sets "border-*-width" and "border-width" for shortcut.
 */
class BorderWidthSetter extends FourSidesValueSetter
{
	
	void setProperty (CssProperty property, CssPropertyValue value, CssStyle style)
	{
		FourSidesValue borderWidth = (FourSidesValue)ensurePropertyValue (CssProperty.BORDER_WIDTH, style);
		// Any other property leaves the sides unchanged, though BORDER_WIDTH has already been
		// created and stored above.
		if (property == CssProperty.BORDER_TOP_WIDTH)
		{ borderWidth.setTopValue (value); }
		else if (property == CssProperty.BORDER_RIGHT_WIDTH)
		{ borderWidth.setRightValue (value); }
		else if (property == CssProperty.BORDER_BOTTOM_WIDTH)
		{ borderWidth.setBottomValue (value); }
		else if (property == CssProperty.BORDER_LEFT_WIDTH)
		{ borderWidth.setLeftValue (value); }
	}
	
}
