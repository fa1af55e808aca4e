/*
 * Holds the horizontal and vertical spacing of border-spacing as two lengths. parseCss accepts
 * either one primitive used for both directions or a list of exactly two, horizontal then
 * vertical, and parses each through the width property. A percentage unit or any other list length
 * gives null. The int setters work in pixels: they create the length on first use and update it
 * after that.
 */
package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;

/**
 * CSS value for the 'border-spacing' property.
 */
public class BorderSpacingValue extends GenericValue
{
	protected LengthValue mHSpacing;
	
	protected LengthValue mVSpacing;
	
	/**
	 * Needs a horizontal spacing from parseCss or a setter first; the length is read directly.
	 */
	public int getComputedHSpacing()
	{
		return mHSpacing.getComputedLength();
	}
	
	public LengthValue getHSpacing()
	{
		return mHSpacing;
	}

	public void setHSpacing(int spacing)
	{
		if (mHSpacing == null)
		{
			mHSpacing = new LengthValue(spacing, LengthUnit.PIXEL);
		}
		else
		{
			mHSpacing.setSpecifiedLength(spacing, LengthUnit.PIXEL);
		}
	}
	
	public int getComputedVSpacing()
	{
		return mVSpacing.getComputedLength();
	}
	
	public LengthValue getVSpacing()
	{
		return mVSpacing;
	}

	public void setVSpacing(int spacing)
	{
		if (mVSpacing == null)
		{
			mVSpacing = new LengthValue(spacing, LengthUnit.PIXEL);
		}
		else
		{
			mVSpacing.setSpecifiedLength(spacing, LengthUnit.PIXEL);
		}
	}
	
	/**
	 * Sets both directions to the same pixel count.
	 */
	public void setSpacing(int spacing)
	{
		setHSpacing(spacing);
		setVSpacing(spacing);
	}

	@Override
	public CssPropertyValue parseCss(CSSValue parserValue, CssProperty property)
	{
		LengthValue hSpacing = null;
		LengthValue vSpacing = null;
		
		if (parserValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE)
		{
			// A single value such as 4px serves as both horizontal and vertical spacing.
			hSpacing = vSpacing = (LengthValue) CssProperty.WIDTH.parseCss(parserValue);
		}
		else if (parserValue.getCssValueType() == CSSValue.CSS_VALUE_LIST)
		{
			CSSValueList sideList = (CSSValueList) parserValue;
			int count = sideList.getLength();
			// "4px 8px" gives 4px horizontal and 8px vertical; a list of one or three values
			// leaves both null, so null is returned.
			if (count == 2)
			{
				hSpacing = (LengthValue) CssProperty.WIDTH.parseCss(sideList.item(0));
				vSpacing = (LengthValue) CssProperty.WIDTH.parseCss(sideList.item(1));
			}
		}
		// Both lengths must parse and neither may be a percentage: "10% 2px" returns null.
		if (hSpacing != null && vSpacing != null
				&& hSpacing.getUnit() != LengthUnit.PERCENTAGE
				&& vSpacing.getUnit() != LengthUnit.PERCENTAGE)
		{
			BorderSpacingValue bsv = new BorderSpacingValue();
			bsv.mHSpacing = hSpacing;
			bsv.mVSpacing = vSpacing;
			return bsv;
		}
		else
			return null;
	}
}
