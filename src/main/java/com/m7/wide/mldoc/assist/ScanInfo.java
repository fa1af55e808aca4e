package com.m7.wide.mldoc.assist;

/**
 * A simple structure used to hold the result of the
 * scanning of a specified string to see whether it starts with one of the script-handled tokens
 * or not.
 */
public class ScanInfo
{
	boolean mIsTag;

	/**
	 * Offset of the tag name within the scanned string, stored as given without any check.
	 */
	int mTagNameOffset;

	public ScanInfo(boolean isTag, int tagNameOffset)
	{
		this.mIsTag = isTag;
		this.mTagNameOffset = tagNameOffset;
	}
	
	/**
	 * Returns true if the scan string is a tag. False otherwise.
	 * @return whether the scanned string is a tag 
	 */
	public boolean isTag()
	{
		return mIsTag;
	}

	public int getTagNameOffset()
	{
		return mTagNameOffset;
	}
	
}
