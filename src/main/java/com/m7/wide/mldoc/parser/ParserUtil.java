package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.Range;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utilities for parsing.
 */
public class ParserUtil
{
	/**
	 * Transforms simple string map inTo AttributeValue map and calls DocumentElement.setAttributeValues(avMap). 
	 *
	 * @param elem Element of whom to set the attributes
	 * @param strMap the map attribute name-value pairs
	 */
	public static void setStrAttributeValues(DocumentElement elem, Map strMap)
	{
		// A null map leaves the element's attributes untouched.
		if (strMap == null)
			return;
			
		Map avMap = new HashMap(strMap.size());
		for (Iterator iter = strMap.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			String attrName = (String)entry.getKey();
			
			String attrValueStr = (String)entry.getValue();
			
			// A valueless attribute takes its name as value: <input checked> gives
			// checked="checked".
			if (attrValueStr == null)
				attrValueStr = attrName;
				
			AttributeValue attrValue = new AttributeValue(attrValueStr, true);
			avMap.put(attrName, attrValue);
		}
		elem.setAttributeValues(avMap);
	}
	
	/**
	 * Obtains the range of the given attribute's value in the given tagText.
	 *
	 * Note the the attribute value in the TagElement for example <a href="foo">
	 * does not include the ". So the range excludes " character.
	 *
	 * @param tagText The original tag text
	 * @param attrName The attribute name whose range is returned.
	 * @param doc the document used to scan the tag
	 *
	 * @return null if no such attribute exists or Range in tagText without quotes.
	 */
	public static Range getAttrValueRange(String tagText, String attrName, Document doc)
	{
		ScannerTagInfo tagInfo = Scanner.scanTag(tagText, doc);
		Map map = tagInfo.getPosAttributes();
		if (map == null)
			return null;
		for (Iterator iter = map.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			StringPos namePos = (StringPos)entry.getKey();
			// The name is matched ignoring case; a matching attribute with no value is skipped,
			// and the first match with one wins.
			if (attrName.equalsIgnoreCase(namePos.string))
			{
				StringPos valuePos = (StringPos)entry.getValue();
				if (valuePos == null || valuePos.string == null)
					continue;
				// Example: value "\"foo\"" with start 9 and end 14 gives Range(10, 3). A
				// one-character value that is a quote counts only as an opening quote.
				char start = valuePos.string.charAt(0);
				boolean startWithQuote = start == '\'' || start == '"';
				boolean endsWithQuote = false;
				if (valuePos.string.length() > 1)
				{
					char end = valuePos.string.charAt(valuePos.string.length() - 1);
					endsWithQuote = end == '\'' || end == '"';
				}
				// excludes quotes if any.
				return new Range(valuePos.start + (startWithQuote ? 1 : 0),
					valuePos.end - valuePos.start - (startWithQuote ? 1 : 0) - (endsWithQuote ? 1 : 0));
			}
		}
		return null;
	}
	
	/**
	 * Sets text of all elements inside fragment to the [modelOffset, modelOffset+ModelLength] portion
	 * of content.
	 */
	public static void setElementsText(DocFragmentElem fragment, String content)
	{
		// Each element's text is cut from content at its model offset and length, so content must
		// cover every element's range.
		for (Iterator iter = fragment.iterator(); iter.hasNext();)
		{
			DocumentElement elem = (DocumentElement)iter.next();
			int offset  = elem.getModelOffset();
			elem.setText(content.substring(offset, offset + elem.getModelLength()));
		}
	}
};
