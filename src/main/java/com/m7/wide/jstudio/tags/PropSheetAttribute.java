/*
 * Wraps a tag attribute for property-sheet display, naming required attributes with a "* " prefix
 * and ordering by that displayed text.
 */
package com.m7.wide.jstudio.tags;

import com.m7.wide.mldoc.TagAttribute;

public class PropSheetAttribute implements Comparable
{
	public PropSheetAttribute(TagAttribute ta)
	{
		mTagAttribute = ta;
	}


	public TagAttribute getTagAttribute()
	{
		return mTagAttribute;
	}


	@Override
	public String toString()
	{
		String name = mTagAttribute.getName();
		if (mTagAttribute.isRequired())
			name = "* " + name;
		return name;
	}


	/**
	 * Compares displayed strings, so a required "name" ("* name") sorts against the other object's
	 * toString, not against its raw attribute name.
	 */
	public int compareTo(Object o2)
	{
		return toString().compareTo(o2.toString());
	}


// instance vars

	private TagAttribute mTagAttribute;
}
