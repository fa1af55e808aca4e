/*
 * Dispatches CSS shorthand and per-side properties to the setter object that merges them into a
 * combined value on a style. Two static maps, built together by initMap, link each property to its
 * setter. Individual members such as MARGIN_TOP or FONT go to setProperty, and whole shorthands
 * such as MARGIN go to overrideProperty. Callers get true when a setter took the property and
 * false when it is not composite, so they can store it directly instead. Setters share
 * ensurePropertyValue to reuse the combined value already on the style.
 */
package com.m7.wide.mldoc.css;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for composite property setter.
 */
abstract class CompositePropertySetter
{
	/**
	 * Keys are member properties, and one setter instance serves all sides of a group, so
	 * setProperty must branch on the property it receives.
	 */
	private static Map mCompositeMemberMap;
	/**
	 * Keys are whole shorthands: only margin, padding, border-width, border-color and border-style
	 * appear here.
	 */
	private static Map mCompositeMap;
	
	
	static boolean setCompositeProperty (CssProperty property,
			CssPropertyValue value, CssStyle style)
	{
		// Both maps are filled by the same initMap call, so testing either one shows whether the
		// table exists.
		if (mCompositeMemberMap == null)
		{ initMap (); }
		
		CompositePropertySetter setter = (CompositePropertySetter)mCompositeMemberMap.get (property);
		if (setter != null)
		{
			setter.setProperty (property, value, style);
			return true;
		}
		else
		{ return false; }
	}
	
	
	static boolean overrideCompositeProperty (CssProperty property,
			CssPropertyValue value, CssStyle style)
	{
		if (mCompositeMap == null)
		{ initMap (); }
		
		// For example, MARGIN finds the margin setter and is overridden, whereas BORDER is absent
		// here and returns false even though setCompositeProperty accepts it.
		CompositePropertySetter setter = (CompositePropertySetter)mCompositeMap.get (property);
		if (setter != null)
		{
			setter.overrideProperty (property, value, style);
			return true;
		}
		else
		{ return false; }
	}
	
	
	abstract void setProperty (CssProperty property,
			CssPropertyValue value, CssStyle style);
	
	
	abstract void overrideProperty (CssProperty property,
			CssPropertyValue value, CssStyle style);
	
	
	CssPropertyValue ensurePropertyValue (CssProperty property, CssStyle style)
	{
		// Storing a newly created value back in the style means later sides of the same group
		// update this same instance.
		CssPropertyValue v = style.getPropertyValue (property);
		if (v == null)
		{
			v = property.newValueInstance ();
			style.setPropertyValue (property, v);
		}
		return v;
	}
	
	
	private static void initMap ()
	{
		mCompositeMemberMap = new HashMap ();
		mCompositeMap = new HashMap ();
		
		// margin
		MarginSetter marginSetter = new MarginSetter ();
		mCompositeMemberMap.put (CssProperty.MARGIN_TOP, marginSetter);
		mCompositeMemberMap.put (CssProperty.MARGIN_RIGHT, marginSetter);
		mCompositeMemberMap.put (CssProperty.MARGIN_BOTTOM, marginSetter);
		mCompositeMemberMap.put (CssProperty.MARGIN_LEFT, marginSetter);
		mCompositeMap.put (CssProperty.MARGIN, marginSetter);
		
		// padding
		PaddingSetter paddingSetter = new PaddingSetter ();
		mCompositeMemberMap.put (CssProperty.PADDING_TOP, paddingSetter);
		mCompositeMemberMap.put (CssProperty.PADDING_RIGHT, paddingSetter);
		mCompositeMemberMap.put (CssProperty.PADDING_BOTTOM, paddingSetter);
		mCompositeMemberMap.put (CssProperty.PADDING_LEFT, paddingSetter);
		mCompositeMap.put (CssProperty.PADDING, paddingSetter);
		
		// border-width
		BorderWidthSetter borderWidthSetter = new BorderWidthSetter ();
		mCompositeMemberMap.put (CssProperty.BORDER_TOP_WIDTH, borderWidthSetter);
		mCompositeMemberMap.put (CssProperty.BORDER_RIGHT_WIDTH, borderWidthSetter);
		mCompositeMemberMap.put (CssProperty.BORDER_BOTTOM_WIDTH, borderWidthSetter);
		mCompositeMemberMap.put (CssProperty.BORDER_LEFT_WIDTH, borderWidthSetter);
		mCompositeMap.put (CssProperty.BORDER_WIDTH, borderWidthSetter);
		
		// border-color
		BorderColorSetter borderColorSetter = new BorderColorSetter ();
		mCompositeMemberMap.put (CssProperty.BORDER_TOP_COLOR, borderColorSetter);
		mCompositeMemberMap.put (CssProperty.BORDER_RIGHT_COLOR, borderColorSetter);
		mCompositeMemberMap.put (CssProperty.BORDER_BOTTOM_COLOR, borderColorSetter);
		mCompositeMemberMap.put (CssProperty.BORDER_LEFT_COLOR, borderColorSetter);
		mCompositeMap.put (CssProperty.BORDER_COLOR, borderColorSetter);
		
		// border-style
		BorderStyleSetter borderStyleSetter = new BorderStyleSetter ();
		mCompositeMemberMap.put (CssProperty.BORDER_TOP_STYLE, borderStyleSetter);
		mCompositeMemberMap.put (CssProperty.BORDER_RIGHT_STYLE, borderStyleSetter);
		mCompositeMemberMap.put (CssProperty.BORDER_BOTTOM_STYLE, borderStyleSetter);
		mCompositeMemberMap.put (CssProperty.BORDER_LEFT_STYLE, borderStyleSetter);
		mCompositeMap.put (CssProperty.BORDER_STYLE, borderStyleSetter);
		
		// border-side
		BorderSideSetter borderSideSetter = new BorderSideSetter ();
		mCompositeMemberMap.put (CssProperty.BORDER_TOP, borderSideSetter);
		mCompositeMemberMap.put (CssProperty.BORDER_RIGHT, borderSideSetter);
		mCompositeMemberMap.put (CssProperty.BORDER_BOTTOM, borderSideSetter);
		mCompositeMemberMap.put (CssProperty.BORDER_LEFT, borderSideSetter);
		// Whole border, font and background shorthands are registered as members, so they reach
		// setProperty rather than overrideProperty.
		mCompositeMemberMap.put (CssProperty.BORDER, new BorderSetter ());
		
		// Others
		mCompositeMemberMap.put (CssProperty.FONT, new FontSetter ());
		mCompositeMemberMap.put (CssProperty.BACKGROUND, new BackgroundSetter ());
	}
	
}
