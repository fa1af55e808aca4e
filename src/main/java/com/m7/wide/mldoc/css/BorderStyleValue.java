/*
 * Keeps a border style code for each of the four box sides, stored as BorderStyleSideValue objects
 * in the inherited side slots. Each getter reads its side's object and reports NONE when the slot
 * is empty. Each setter creates and installs the side object on first use, then writes the code
 * into it. setStyle applies one code to all four sides through those setters, so empty sides get
 * filled too.
 */
package com.m7.wide.mldoc.css;

import com.m7.wide.mldoc.css.internal.BorderStyleSideValue;

public class BorderStyleValue extends FourSidesValue
{
	/**
	 * Codes run from 1 to 10, and NONE doubles as the answer for a side that has no value yet.
	 */
	public static final int NONE = 1;
	public static final int HIDDEN = 2;
	public static final int DOTTED = 3;
	public static final int DASHED = 4;
	public static final int SOLID = 5;
	public static final int DOUBLE = 6;
	public static final int GROOVE = 7;
	public static final int RIDGE = 8;
	public static final int INSET = 9;
	public static final int OUTSET = 10;
	
	
	public int getTopStyle ()
	{
		BorderStyleSideValue topValue = (BorderStyleSideValue)getTopValue ();
		return (topValue != null) ? topValue.getStyle () : NONE;
	}
	
	
	public void setTopStyle (int top)
	{
		BorderStyleSideValue topValue = (BorderStyleSideValue)getTopValue ();
		// When the slot is empty, the side object is created and stored before its style is
		// written, so later getters find it.
		if (topValue == null)
		{
			topValue = new BorderStyleSideValue (top);
			setTopValue (topValue);
		}
		topValue.setStyle (top);
	}
	
	
	public int getRightStyle ()
	{
		BorderStyleSideValue rightValue = (BorderStyleSideValue)getRightValue ();
		return (rightValue != null) ? rightValue.getStyle () : NONE;
	}
	
	
	public void setRightStyle (int right)
	{
		BorderStyleSideValue rightValue = (BorderStyleSideValue)getRightValue ();
		if (rightValue == null)
		{
			rightValue = new BorderStyleSideValue (right);
			setRightValue (rightValue);
		}
		rightValue.setStyle (right);
	}
	
	
	public int getBottomStyle ()
	{
		BorderStyleSideValue bottomValue = (BorderStyleSideValue)getBottomValue ();
		return (bottomValue != null) ? bottomValue.getStyle () : NONE;
	}
	
	
	public void setBottomStyle (int bottom)
	{
		BorderStyleSideValue bottomValue = (BorderStyleSideValue)getBottomValue ();
		if (bottomValue == null)
		{
			bottomValue = new BorderStyleSideValue (bottom);
			setBottomValue (bottomValue);
		}
		bottomValue.setStyle (bottom);
	}
	
	
	public int getLeftStyle ()
	{
		BorderStyleSideValue leftValue = (BorderStyleSideValue)getLeftValue ();
		return (leftValue != null) ? leftValue.getStyle () : NONE;
	}
	
	
	public void setLeftStyle (int left)
	{
		BorderStyleSideValue leftValue = (BorderStyleSideValue)getLeftValue ();
		if (leftValue == null)
		{
			leftValue = new BorderStyleSideValue (left);
			setLeftValue (leftValue);
		}
		leftValue.setStyle (left);
	}
	
	
	public void setStyle (int style)
	{
		setTopStyle (style);
		setRightStyle (style);
		setBottomStyle (style);
		setLeftStyle (style);
	}
	
	
	protected CssProperty getParserSideProperty (CssProperty property)
	{
		// The argument is not consulted: every call yields BORDER_TOP_STYLE.
		return CssProperty.BORDER_TOP_STYLE;
	}
	
}
