package com.m7.wide.mldoc.html.format;

import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.html.internal.HtmlDocModifierUtil;

/**
 * Base for format modifiers; holds the document they change.
 */
class HtmlFormatModifier
{
	Document mDocument;
	
	/**
	 * Constructor
	 * @param document
	 */	
	public HtmlFormatModifier (Document document)
	{
		mDocument = document;
	}
		
	/**
	 * Returns a range spanning the siblings of the original range in document hierarchy.<br>
	 * If an ancestor format tag with the given name exists, the returned range spans
	 * this whole tag, its start and end included.
	 * @param range original range
	 * @param formatTagName name of the format tag to look for among the ancestors
	 * @return the closed range
	 */						
	protected Range getClosedRange (Range range, String formatTagName)
	{
		Range closedRange = DocModifierUtil.getSiblingsRange(mDocument, range);
		DocumentElement elem = DocumentUtil.offsetToElement(mDocument, closedRange.mOffset);
		DocumentElement parent = HtmlDocModifierUtil.findAncestor(elem, null, formatTagName);
		// An enclosing format tag of that name widens the range to the whole element, start and
		// end tags included, so that the element is rebuilt as one fragment.
		if (parent != null)
			closedRange.setRange(parent.getModelOffset(), ElementUtil.getTotalElemLen(parent));
		return closedRange;
	}
}
