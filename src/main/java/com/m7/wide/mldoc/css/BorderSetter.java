/*
 * Expands the border shorthand into the style's four-sided border-width, border-color and
 * border-style values and writes the same value to all four sides of each. A null value instead
 * clears those three combined properties. overrideProperty throws, so this setter is used only
 * through setProperty.
 */
package com.m7.wide.mldoc.css;

import com.m7.wide.mldoc.css.internal.BorderValue;

class BorderSetter extends CompositePropertySetter
{
	@Override
	void setProperty(CssProperty property, CssPropertyValue value, CssStyle style)
	{
		// Null removes the combined width, color and style values themselves rather than setting
		// sides to null.
		if (value == null)
		{
			style.setPropertyValue(CssProperty.BORDER_WIDTH, null);
			style.setPropertyValue(CssProperty.BORDER_COLOR, null);
			style.setPropertyValue(CssProperty.BORDER_STYLE, null);
			return;
		}

		BorderValue bv = (BorderValue) value;

		// Works on the style's four-sided width value in place, one side at a time.
		FourSidesValue borderWidth = (FourSidesValue) ensurePropertyValue(CssProperty.BORDER_WIDTH,
				style);
		// For "border: 2px solid red", 2px goes to every width side, red to every color side and
		// solid to every style side.
		CssPropertyValue widthValue = bv.getWidth();
		borderWidth.setTopValue(widthValue);
		borderWidth.setRightValue(widthValue);
		borderWidth.setLeftValue(widthValue);
		borderWidth.setBottomValue(widthValue);

		FourSidesValue borderColor = (FourSidesValue) ensurePropertyValue(CssProperty.BORDER_COLOR,
				style);
		CssPropertyValue colorValue = bv.getColor();
		borderColor.setTopValue(colorValue);
		borderColor.setRightValue(colorValue);
		borderColor.setBottomValue(colorValue);
		borderColor.setLeftValue(colorValue);

		FourSidesValue borderStyle = (FourSidesValue) ensurePropertyValue(CssProperty.BORDER_STYLE,
				style);
		CssPropertyValue styleValue = bv.getStyle();
		borderStyle.setTopValue(styleValue);
		borderStyle.setRightValue(styleValue);
		borderStyle.setBottomValue(styleValue);
		borderStyle.setLeftValue(styleValue);
	}

	@Override
	void overrideProperty(CssProperty property, CssPropertyValue value, CssStyle style)
	{		
		throw new RuntimeException("should not be called");
	}

}
