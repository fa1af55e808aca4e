/*
 * Holds one java.awt.Color and builds new instances from parsed CSS values. rgb() values are
 * converted component by component, while strings and identifiers are looked up first as a color
 * name and then as a hex string.
 */
package com.m7.wide.mldoc.css;

import com.m7.util.ColorUtil;

import java.awt.Color;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.RGBColor;

public class ColorValue extends GenericValue
{
	private Color mColor;
	
	/**
	 * Create a default ColorValue of BLACK.
	 */
	public ColorValue ()
	{ mColor = Color.BLACK; }
	
	
	public ColorValue (Color color)
	{ mColor = color; }
	
	
	public Color getColor ()
	{ return mColor; }
	
	
	public void setColor (Color color)
	{ mColor = color; }
	
	////////////////////////////////////////////////////////////////////////////////
	//// CssPropertyValue interface
	////////////////////////////////////////////////////////////////////////////////
	
	public CssPropertyValue parseCss (CSSValue parserValue, CssProperty property)
	{
		// Lists and other non-primitive values yield null rather than a color.
		if (parserValue.getCssValueType () != CSSValue.CSS_PRIMITIVE_VALUE)
		{ return null; }
		
		Color color = null;
		
		CSSPrimitiveValue pv = (CSSPrimitiveValue)parserValue;
		short valueType = pv.getPrimitiveType ();
		if (valueType == CSSPrimitiveValue.CSS_RGBCOLOR)
		{
			RGBColor parserColor = pv.getRGBColorValue ();
			color = new Color (getColorComponent (parserColor.getRed ()),
					getColorComponent (parserColor.getGreen ()),
					getColorComponent (parserColor.getBlue ()));
		}
		else
		{
			String colorStr = CssParseUtil.getPrimitiveStringValue (parserValue);
			if (colorStr != null)
			{
				color =  ColorUtil.getColorByName (colorStr);
				if (color == null)
				{ color = ColorUtil.getColorByHexString (colorStr); }
			}
		}
		
		// parseCss returns a new ColorValue and leaves this instance unchanged, and null means the
		// value was not recognized.
		if (color != null)
		{ return new ColorValue (color); }
		
		return null;
	}
	
	
	private int getColorComponent (CSSPrimitiveValue pv)
	{
		short valueType = pv.getPrimitiveType ();
		if (valueType == CSSPrimitiveValue.CSS_PERCENTAGE)
		{
			// Percentages scale to 0..255 and are clamped, e.g. 50% gives (int)127.5 = 127 and
			// 120% gives 255.
			return Math.max (0, Math.min (255, (int)(255.0F * pv.getFloatValue (valueType) / 100.0F)));
		}
		else if (valueType == CSSPrimitiveValue.CSS_NUMBER)
		{
			// Plain numbers are truncated and clamped, so 300 becomes 255 and -5 becomes 0, and
			// any other unit counts as 0.
			return Math.max (0, Math.min (255, (int)pv.getFloatValue (valueType)));
		}
		else
		{ return 0; }
	}
	
}
