/*
 * Holds one of four background-repeat modes as a byte code and tells which one via four
 * predicates. parseCss reads the value's primitive string and matches repeat, repeat-x, repeat-y
 * or no-repeat ignoring case. It returns a new instance set to that mode, or null for a missing
 * string or any other keyword. A new instance reports repeat.
 */
package com.m7.wide.mldoc.css;

import org.w3c.dom.css.CSSValue;

public class BackgroundRepeatValue extends GenericValue
{
	public boolean isRepeat()
	{
		return mType == REPEAT_TYPE;
	}

	public boolean isRepeatX()
	{
		return mType == REPEAT_X_TYPE;
	}

	public boolean isRepeatY()
	{
		return mType == REPEAT_Y_TYPE;
	}

	public boolean isNoRepeat()
	{
		return mType == NO_REPEAT_TYPE;
	}
	
	@Override
	public CssPropertyValue parseCss(CSSValue parserValue, CssProperty property)
	{
		String specifiedValue = CssParseUtil.getPrimitiveStringValue(parserValue);
		byte type;

		if (specifiedValue == null)
		{
			return null;
		}
		// For example, "Repeat-X" fails this test, matches the next one ignoring case, and yields
		// code 2.
		if (specifiedValue.equalsIgnoreCase(REPEAT))
		{
			type = REPEAT_TYPE;
		}
		else if (specifiedValue.equalsIgnoreCase(REPEAT_X))
		{
			type = REPEAT_X_TYPE;
		}
		else if (specifiedValue.equalsIgnoreCase(REPEAT_Y))
		{
			type = REPEAT_Y_TYPE;
		}
		else if (specifiedValue.equalsIgnoreCase(NO_REPEAT))
		{
			type = NO_REPEAT_TYPE;
		}
		else
		{
			return null;
		}
		
		BackgroundRepeatValue br = new BackgroundRepeatValue();
		br.mType = type;

		return br;
	}	
	
	private static final String REPEAT = "repeat";
	private static final String REPEAT_X = "repeat-x";
	private static final String REPEAT_Y = "repeat-y";
	private static final String NO_REPEAT = "no-repeat";
	
	/**
	 * The codes 1 to 4 only need to differ; the predicates compare mType against them.
	 */
	private byte REPEAT_TYPE = 1;
	private byte REPEAT_X_TYPE = 2;
	private byte REPEAT_Y_TYPE = 3;
	private byte NO_REPEAT_TYPE = 4;
	/**
	 * Default mode until parseCss sets another.
	 */
	private byte mType = REPEAT_TYPE;
}
