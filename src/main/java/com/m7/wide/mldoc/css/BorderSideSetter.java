package com.m7.wide.mldoc.css;

import com.m7.wide.mldoc.css.internal.BorderValue;

/*
 * CSS properties border-left, border-right, border-top, border-bottom. These
 * combine width, color and style for one side.
 */
class BorderSideSetter extends CompositePropertySetter
{


	@Override
	void setProperty(CssProperty property, CssPropertyValue value, CssStyle style)
	{
		// Null clears width, color and style of the side this property names only: an empty border
		// value sets that side's three values to null below.
		if (value == null)
		{
			value = new BorderValue();
		}

		BorderValue bv = (BorderValue) value;

		// All three four-sided values are fetched first. Each branch then sets only its own side
		// and leaves the other three as they were.
		FourSidesValue borderWidth = (FourSidesValue) ensurePropertyValue(CssProperty.BORDER_WIDTH,
				style);
		FourSidesValue borderColor = (FourSidesValue) ensurePropertyValue(CssProperty.BORDER_COLOR,
				style);
		FourSidesValue borderStyle = (FourSidesValue) ensurePropertyValue(CssProperty.BORDER_STYLE,
				style);

		if (property == CssProperty.BORDER_TOP)
		{
			borderWidth.setTopValue(bv.getWidth());
			borderColor.setTopValue(bv.getColor());
			borderStyle.setTopValue(bv.getStyle());
		}
		else if (property == CssProperty.BORDER_RIGHT)
		{
			borderWidth.setRightValue(bv.getWidth());
			borderColor.setRightValue(bv.getColor());
			borderStyle.setRightValue(bv.getStyle());
		}
		else if (property == CssProperty.BORDER_BOTTOM)
		{
			borderWidth.setBottomValue(bv.getWidth());
			borderColor.setBottomValue(bv.getColor());
			borderStyle.setBottomValue(bv.getStyle());
		}
		else if (property == CssProperty.BORDER_LEFT)
		{
			borderWidth.setLeftValue(bv.getWidth());
			borderColor.setLeftValue(bv.getColor());
			borderStyle.setLeftValue(bv.getStyle());
		}
	}
	
	@Override
	void overrideProperty(CssProperty property, CssPropertyValue value, CssStyle style)
	{
		// Not expected to be called. With assertions off it does nothing.
		assert false;
	}

}
