/*
 * Packs one line-break option and one content-wrapping option, each a distinct bit, into a single
 * byte and splits them back apart with masks.
 */
package com.m7.wide.mldoc;

import java.io.Serializable;

/**
 * Content formatting options for tags.
 */
public class TagFormat implements Serializable
{
	public static final int NO_BREAK = 0x001;
	public static final int BEFORE_AFTER_BREAK = 0x002;
	public static final int BEFORE_INSIDE_AFTER_BREAK = 0x004;		
	public static final int AFTER_BREAK = 0x008;

	private static final int ALL_BREAKS = NO_BREAK | BEFORE_AFTER_BREAK | BEFORE_INSIDE_AFTER_BREAK | AFTER_BREAK;

	public static final int NO_WRAP_INDENT = 0x010;		
	public static final int WRAP_INDENT = 0x020;
	public static final int WRAP_NO_INDENT = 0x040;

	private static final int ALL_FORMATS = NO_WRAP_INDENT | WRAP_INDENT | NO_WRAP_INDENT | WRAP_NO_INDENT;
	
	private byte mInfo;
	
	/**
	 * Construct a TagFormat given a combination of the above line break
	 * and wrap indent flags.
	 */
	public TagFormat(int lineBreaks, int format)
	{
		assert lineBreaks == NO_BREAK || lineBreaks == BEFORE_AFTER_BREAK
			|| lineBreaks == BEFORE_INSIDE_AFTER_BREAK || lineBreaks == AFTER_BREAK;

		assert format == NO_WRAP_INDENT || format == WRAP_INDENT || format == WRAP_NO_INDENT;
		
		// Each flag takes its own bit, so the largest combination, 0x008 | 0x040 = 0x048, still
		// fits in a byte.
		mInfo = (byte)(lineBreaks | format);
	}

	public int getLineBreaks()
	{
		// For example, AFTER_BREAK with WRAP_INDENT stores 0x028; this mask returns 0x008 and
		// getContentFormat returns 0x020.
		return mInfo & ALL_BREAKS;
	}
	
	public int getContentFormat()
	{
		return mInfo & ALL_FORMATS;
	}
}
