/*
 * Location pointing at a span within a JDT Java element, given as a character offset and length;
 * only an assertion requires the element to be non-null.
 */
package com.m7.wide.eclipse;

import com.m7.wide.Location;

import org.eclipse.jdt.core.IJavaElement;

public class EclipseJavaTypeLocation extends Location
{
	public EclipseJavaTypeLocation( IJavaElement element, int offset, int len )
	{
		assert( element != null );

		mJavaElement = element;
		mOffset = offset;
		mLength = len;
	}

	/**
	* get jdt IJavaElement
	*/
	public IJavaElement getJavaElement()
	{
		return mJavaElement;
	}

	public int getLength()
	{
		return mLength;
	}

	public int getOffset()
	{
		return mOffset;
	}

	IJavaElement mJavaElement;
	int          mOffset;
	int			   mLength;
}
