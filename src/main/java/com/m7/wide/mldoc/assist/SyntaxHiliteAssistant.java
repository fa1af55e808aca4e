package com.m7.wide.mldoc.assist;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.parser.SourceReader;

/**
 * Syntax assistant instances are used to scan a scriptlet embedded in a document
 * and retrieve styles for the scripted text.
 */
public abstract class SyntaxHiliteAssistant
{
	protected SourceReader mReader;
	protected Document mDoc;
	boolean mCalledOnce;
	boolean mInsideTag;
	
	/**
	 * Initializes the syntax assistant for the specified document and source string. Once
	 * initialized, the assistant store the given parameters and reinitializes its
	 * state to resume parsing from the beginning of the specified string.
	 * @param doc the document which content is being assisted for syntax hilighting.
	 * @param reader the string containg the current scriptlet to assist with.
	 * @param insideTag
	 *            whether the current scriptlet is inside a tag.
	 */
	public void initialize(Document doc, SourceReader reader, boolean insideTag)
	{
		mReader = reader;
		mDoc = doc;
		mInsideTag = insideTag;
		// Clearing this lets the same assistant be reused for another scriptlet. Otherwise
		// getNextTokenStyle would return null at once.
		mCalledOnce = false;
	}
	
	/**
	 * Returns the style of the next token in the scriptlet. When the syntax assistant
	 * is complete, returns null.
	 * The default implementation calls getDefaultStyleName() once and returns
	 * null on the next call.
	 * @return the style name of the style of the next token or null if no syntax hilite
	 * is implemented.
	 */
	public String getNextTokenStyle()
	{
		// The default yields one style for the whole scriptlet, then null on every later call
		// until initialize runs again.
		if (mCalledOnce)
			return null;
		
		mCalledOnce = true;
		
		return getDefaultStyleName();
	}
	
	/**
	 * Returns the default style to apply to the scriptlet text.
	 * @return the name of the default style.
	 */
	public abstract String getDefaultStyleName();
	
	/**
	 * Returns the offset withing the first character of this syntax assistant
	 * where syntax hilitting pats take place.
	 */
	public int getStyleOffset()
	{
		// The default span covers the whole reader, from 0 to its length, matching the single
		// style from getNextTokenStyle.
		return 0;
	}
	

	/**
	 * Returns the length where the hilitting style is applied for this scriptlet.
	 */
	public int getStyleLength()
	{
		return mReader.length();
	}
	
	/**
	 * Returns true if the current string lies inside a tag construction.
	 * @return true if the string is inside a tag.
	 */
	protected boolean isInsideTag()
	{
		return mInsideTag;
	}
	
}
