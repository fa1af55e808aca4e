/*
 * Four-sided border color whose typed accessors cast each inherited side value to ColorValue.
 * getParserSideProperty maps every side to the color property, so each side is parsed as a color.
 */
package com.m7.wide.mldoc.css;

public class BorderColorValue extends FourSidesValue
{
	/**
	 * Throws ClassCastException if a side holds a value that is not a ColorValue, as the untyped
	 * setTopValue allows.
	 */
	public ColorValue getTopColor()
	{
		return (ColorValue) getTopValue();
	}

	public void setTopColor(ColorValue top)
	{
		setTopValue(top);
	}

	public ColorValue getRightColor()
	{
		return (ColorValue) getRightValue();
	}

	public void setRightColor(ColorValue right)
	{
		setRightValue(right);
	}

	public ColorValue getBottomColor()
	{
		return (ColorValue) getBottomValue();
	}

	public void setBottomColor(ColorValue bottom)
	{
		setBottomValue(bottom);
	}

	public ColorValue getLeftColor()
	{
		return (ColorValue) getLeftValue();
	}

	public void setLeftColor(ColorValue left)
	{
		setLeftValue(left);
	}

	@Override
	protected CssProperty getParserSideProperty(CssProperty property)
	{
		return CssProperty.COLOR;
	}
}
