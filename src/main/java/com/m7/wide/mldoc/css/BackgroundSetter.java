/*
 * Spreads the background shorthand onto the style's color, image and repeat longhand properties. A
 * null value clears all three; otherwise each one takes the matching part of the combined
 * background value. overrideProperty throws, so this setter is used only through setProperty.
 */
package com.m7.wide.mldoc.css;

import com.m7.wide.mldoc.css.internal.BackgroundValue;

class BackgroundSetter extends CompositePropertySetter
{
	@Override
	void setProperty(CssProperty property, CssPropertyValue value, CssStyle style)
	{
		if (value == null)
		{
			style.setPropertyValue(CssProperty.BACKGROUND_COLOR, null);
			style.setPropertyValue(CssProperty.BACKGROUND_IMAGE, null);
			style.setPropertyValue(CssProperty.BACKGROUND_REPEAT, null);
			return;
		}

		// A non-null value must be a BackgroundValue; any other type throws ClassCastException
		// here.
		BackgroundValue bv = (BackgroundValue) value;
		
		style.setPropertyValue(CssProperty.BACKGROUND_COLOR, bv.getBackgroundColor());
		style.setPropertyValue(CssProperty.BACKGROUND_IMAGE, bv.getBackgroundImage());
		style.setPropertyValue(CssProperty.BACKGROUND_REPEAT, bv.getBackgroundRepeat());
	}
	
	@Override
	void overrideProperty(CssProperty property, CssPropertyValue value,
			CssStyle style)
	{		
		throw new RuntimeException("should not be called");
	}

}
