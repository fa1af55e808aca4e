/*
 * Binds a tag library to a document under a prefix, with flags marking the binding implicit or
 * transient. A null prefix falls back to the library's default prefix, while an explicit prefix is
 * passed to the library through setGuessPrefix. Two bindings are equal when their prefixes match,
 * null included, and their libraries have equal URLs.
 */
package com.m7.wide.mldoc;

/**
 * Binding of a tag library to a document.
 */
public class TagLibBinding implements Cloneable
{
//------------------------------------------------------------------------------
// Member Fields
//------------------------------------------------------------------------------
	private TagLibrary mTagLib;
	private String mPrefix;
	private boolean mIsImplicit;
	private boolean mIsTransient;
	
//------------------------------------------------------------------------------
// Constructors
//------------------------------------------------------------------------------
	public TagLibBinding(TagLibrary taglib, String prefix)
	{
		mTagLib = taglib;
		if (prefix == null)
		{
			prefix = taglib.getDefaultPrefix();
		}
		else
		{
			// Passes the prefix the document chose back to the library.
			taglib.setGuessPrefix(prefix);
		}
		
		mPrefix = prefix;
	}

//------------------------------------------------------------------------------
// Public Methods
//------------------------------------------------------------------------------
	public TagLibrary getTagLibrary()
	{
		return mTagLib;
	}
	
	public String getPrefix()
	{
		return mPrefix;
	}
	
	public boolean isImplicit()
	{
		return mIsImplicit;
	}
	
	public void setImplicit()
	{
		mIsImplicit = true;
	}
	
	public boolean isTransient()
	{
		return mIsTransient;
	}

	public void setTransient(boolean b)
	{
		mIsTransient = b;
	}
	
	public boolean isSamePrefix(String prefix)
	{
		// A null prefix matches only another null prefix.
		if (mPrefix == null)
			return prefix == null;
		else
			return mPrefix.equals(prefix);
	}
	
	public boolean equals(Object other)
	{
		if (other == this)
			return true;

		TagLibBinding otherBinding = (TagLibBinding)other;
		return isSamePrefix(otherBinding.mPrefix) && mTagLib.getUrl().equals(otherBinding.mTagLib.getUrl());
	}
	
	public Object clone()
	{
		try
		{
			// Object.clone gives a shallow copy, so the clone shares the same TagLibrary; since
			// the class is Cloneable, the catch branch returning null is not reached.
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			return null;
		}
	}
}
