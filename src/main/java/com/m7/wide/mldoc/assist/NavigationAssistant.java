package com.m7.wide.mldoc.assist;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.Range;

/**
 * Navigation assistants are used to obtain a navigation range
 * from a script string contained in the document and to navigate to it.
 */
public abstract class NavigationAssistant
{
	/**
	 * The document being modified
	 */
	Document mDocument;
	/**
	 * The complete script string parsed by the assistant's methods (for context)
	 */
	String mScriptText;
	/**
	 * The offset of the text that is being navigated. Notice
	 * that it is *not* the offset of the whole text.
	 */
	int mNavigationOffset;
	/**
	 * The offset of the entire script text.
	 */
	int mScriptOffset;
	/**
	 * The type of partition where the navigation take place
	 */
	String mPartitionType;
	
	/**
	 * Like the other fields, this is set only by initialize and is null until then.
	 */
	private AssistContextInfo mContextInfo;
	
	/**
	 * Initializes the navigation assistant for the specified script.
	 * @param doc the document being assisted.
	 * @param scriptText the complete text of the script to parse.
	 * @param partitionType the type of partition where the navigation takes place.
	 * @param scriptOffset the offset of the entire script text.
	 * @param navigationOffset the offset of the text that we are evaluating in the script.
	 * @param aci the assist context information.
	 */
	public void initialize(Document doc, String scriptText, String partitionType, 
			int scriptOffset, int navigationOffset, AssistContextInfo aci)
	{
		// All state the protected getters return comes from this call. Before it they return null
		// or 0. Calling it again replaces everything.
		mDocument = doc;
		mScriptText = scriptText;
		mScriptOffset = scriptOffset;
		mNavigationOffset = navigationOffset;
		mPartitionType = partitionType;
		mContextInfo = aci;
	}
	
	/**
	 * Returns the range of the text to navigate. If no navigation is available at the specified
	 * position, this method should return null.
	 * @return the text to navigate.
	 */
	public abstract Range getNavigationRange();

	/**
	 * Given the current text range provided by getNavigationRange() should raise the
	 * appropriate objects.
	 */
	public abstract void navigate();

	protected Document getDocument()
	{
		return mDocument;
	}

	/**
	 * This is not the script start. getScriptOffset gives that, while this marks the text being
	 * evaluated within the script.
	 */
	protected int getNavigationOffset()
	{
		return mNavigationOffset;
	}

	protected int getScriptOffset()
	{
		return mScriptOffset;
	}

	protected String getScriptText()
	{
		return mScriptText;
	}
	
	protected String getPartitionType()
	{
		return mPartitionType;
	}

	protected AssistContextInfo getContextInfo()
	{
		return mContextInfo;
	}
}
