/*
 * A tag element that carries a reference to a separate content element; callers set and read it,
 * and nothing here derives or checks it.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;

public class ExternalLanguageElem
	extends TagElem
{
	DocumentElement mContentElement;

	public ExternalLanguageElem(Document doc)
	{
		super(doc);
	}

	public void setContentElement(DocumentElement  content)
	{
		mContentElement = content;
	}

	public DocumentElement getContentElement()
	{
		return mContentElement;
	}
}
