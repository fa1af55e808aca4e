package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* This class will re-create the tag string based on the tag and its attributes.  For example it 
* adds or remove attributes to the tag, and update the attribute values.  The matching between the 
* scanned attributes from the tag string and the tag data are done based on the attribute names, 
* ignoring case.<BR><BR>
*/
public class TagUpdater
{
	//
	//	Member variables
	//
	/** the original tag string */
	String mTagStr;
	/** the new tag string */
	StringBuffer mNewTagStr;
	
	/** the scanning info object */
	ScannerTagInfo scannerInfo;
	
	/**
	* constructor of TagUpdater
	* @param tagStr the original tag string to update
	* @param element the element to dump data to update the tag
	*/
	public TagUpdater(String tagStr, DocumentElement element)
	{
		// Callers must pass a non-empty tag string and a tag element; both are checked only when
		// assertions are enabled.
		assert tagStr != null && tagStr.length() > 0;
		assert element != null && element.getType() == DocumentElement.TAG_ELEMENT;	// tag element
		
		mTagStr = tagStr;
		mNewTagStr = new StringBuffer(mTagStr);	// create the default new tag as old one
		
		// The scan gives the positions of each attribute name and value in the tag string.
		// update() edits the buffer and rescans after each change.
		scannerInfo = Scanner.scanTag(mTagStr, element.getDocument());
		
		// All the work happens here, so getNewTagStr() returns the final string as soon as the
		// object exists.
		update(element);
	}
	
	/**
	* get the new tag string updated based on the tag data
	*/
	public String getNewTagStr()
	{
		return mNewTagStr.toString();
	}
	
	/**
	* updates the tag string with the attribute data from the source tag
	*  - remove any attributes from the tag string, which are removed from the tag data
	*  - add or update the attributes of the tag data in the tag string
	*/
	private void update(DocumentElement element)
	{
		// Obsolete attributes are removed before the others are added or updated. Each step
		// rescans the buffer, so the positions used later always match the current string.
		List newAttrs = element.getAttributeNames();
		
		// remove attributes
		removeObsoleteAttrs(element, newAttrs);
		
		// update/add attributes
		updateAttrs(element, newAttrs);
	}
	
	/**
	* remove the attributes from the tag string which are no longer in the tag data
	*/
	private void removeObsoleteAttrs(DocumentElement element, List newAttrs)
	{
		Map map = scannerInfo.getPosAttributes();
		if (map == null || map.size() == 0)
			return;
		
		// Make sure, the iteration is not based on the original map, which will be updated during the processing
		List listAllAttr = new ArrayList(map.keySet());
		Iterator iter = listAllAttr.iterator();
		while (iter.hasNext())
		{
			String attrStr = ((StringPos)iter.next()).getString();
			
			if (ContainsStringIgnoreCase(newAttrs, attrStr) || attrStr.startsWith("<") || attrStr.startsWith("$"))	// keep the attribute, because it found in the tag or it is an invalid attribute
				continue;
			
			// Remove the attribute from the tag string
			StringPos attr = getAttrStringPos(attrStr);
			// The value is null for an attribute written without "=value"; in that case only the
			// name is deleted.
			StringPos value = (StringPos)map.get(attr);
			
			int startDelete = attr.getStart();
			// check if the attribute starts with a space - if so, decrement startoffset to delete the space
			if (startDelete > 0 && mNewTagStr.charAt(startDelete-1) == ' ')
				startDelete--;
				
			// The deleted span runs from the name, plus one leading space, to the end of the value
			// if there is one. For example, ' a="1"' loses all six characters.
			int endDelete = attr.getEnd();
			if (value != null)
				endDelete = value.getEnd();
			
			mNewTagStr.delete(startDelete, endDelete);
			
			// TODO need to update all offset mappings based on the deleted size !!!
			scannerInfo = Scanner.scanTag(mNewTagStr.toString(), element.getDocument());
			
			// Reload the pos attributes of the map, because the old map will be invalid after the "delete" 
			map = scannerInfo.getPosAttributes();
		}
	}
	
	private void updateAttrs(DocumentElement element, List newAttrs)
	{
		if (newAttrs == null || newAttrs.size() == 0)
			return;
		
		Iterator iter = newAttrs.iterator();
		while (iter.hasNext())
		{
			String attr = (String)iter.next();
			AttributeValue attVal = element.getAttributeValue(attr);
			String value = (attVal==null) ? null : attVal.getString();
			
			
			// The name is matched ignoring case, so an existing "WIDTH" is reused for the data
			// name "width" and keeps its original spelling.
			StringPos attrPos = getAttrStringPos(attr);
			
			// get the value pos object
			StringPos valuePos = null;
			if (attrPos != null)
			{
				Map map = scannerInfo.getPosAttributes();
				if (map != null)
					valuePos = (StringPos)map.get(attrPos);
			}
			
			int startOffset = -1;	// changed offset
			int addedLen = 0;		// changed length from start offset
			// There are three cases: a missing attribute gets a name and maybe a value, a name
			// without a value gets one appended, and a name with a value has that value replaced
			// or removed.
			boolean insertNewAttr = (attrPos == null);
			boolean insertNewValue = (valuePos == null);
			
			if (insertNewAttr)
			{
				int attrOffset = getInsertNewOffSet();
				// A space is added only when the previous character is printable. For "<img/>" the
				// offset is 4, so the result is "<img width/>".
				if (mNewTagStr.charAt(attrOffset-1) > 0x20)
					attr = " " + attr;
				mNewTagStr.ensureCapacity(mNewTagStr.length() + attr.length());
				mNewTagStr.insert(attrOffset, attr);
				addedLen += attr.length();
				startOffset = attrOffset;
				
				int valueOffset = startOffset + addedLen;
				if (value != null)
				{
					mNewTagStr.ensureCapacity(mNewTagStr.length() + value.length() + 8);
					String newValue = quoted(value);
					mNewTagStr.insert(valueOffset, '=' + newValue);
					addedLen += newValue.length();
				}
			}
			// use existing attribute
			else if (insertNewValue)
			{
				// not using existing value - insert a new one
				if (value != null)
				{
					int valueOffset = attrPos.getEnd();
					mNewTagStr.ensureCapacity(mNewTagStr.length() + value.length() + 1);
					String newValue = quoted(value);
					mNewTagStr.insert(valueOffset, '=' + newValue);
					
					startOffset = valueOffset;
					// The extra 1 counts the '=' that is inserted with the quoted value.
					addedLen += newValue.length() + 1;
				}
			}
			else
			{
				// TODO if the existing value is not numeric/logic, keep the quotes
				
				// remove the existing value
				if (value == null)
				{
					int start = attrPos.getEnd();
					int end = valuePos.getEnd();
					mNewTagStr.delete(start, end);
					startOffset = start;
					// This is negative because the value span shrinks. For example, removing ="10"
					// after a name gives -5.
					addedLen += (start - end);
				}
				// replace the existing value
				else
				{
					int start = valuePos.getStart();
					int end = valuePos.getEnd();
					
					// if the first or last character is a quote, do not overwrite it
					if (mNewTagStr.charAt(start) == '\'' || mNewTagStr.charAt(start) == '\"')
						start++;
					if (mNewTagStr.charAt(end-1) == '\'' || mNewTagStr.charAt(end-1) == '\"')
						end--;
					int oldLen = end-start;
					String newValue = value;
					if (start == valuePos.getStart() && end == valuePos.getEnd())
						newValue = quoted(value);
					
					mNewTagStr.delete(start, end);
					mNewTagStr.ensureCapacity(mNewTagStr.length() + value.length() + 2);
					mNewTagStr.insert(start, newValue);
					
					addedLen = newValue.length() - oldLen;
					startOffset = start;
				}
			}
			
			// TODO need to update all offset mappings based on the added/replaced size !!!
			
			scannerInfo = Scanner.scanTag(mNewTagStr.toString(), element.getDocument());
		}
	}

	
	/**
	 * Returns null for null. A string already quoted at both ends is returned as-is. A quote at
	 * one end gets its mate, e.g. "abc becomes "abc" and abc' becomes 'abc'. Otherwise a quote
	 * character is chosen from the contents.
	 */
	private String quoted(String str)
	{
		if (str == null)
			return null;
		
		int strLen = str.length();
		
		// keep the string as-is if it is already surrounded by quotes
		if ((strLen > 0 && (str.charAt(0) == '\"' || str.charAt(0) == '\'')) && str.charAt(0) == str.charAt(strLen-1))
			return str;
		
		// surround the string with one type of quote
		if ((strLen > 0 && (str.charAt(0) == '\"' || str.charAt(0) == '\'')))
		{
			char quota = str.charAt(0);
			return str+quota;
		}
		if (str.length() > 0 && (str.charAt(strLen-1) == '\"' || str.charAt(strLen-1) == '\''))
		{
			char quota = str.charAt(strLen-1);
			return quota+str;
		}
		
		// surround the string with the correct quote based on the string contents
		int singlePos = str.indexOf('\'');
		int doublePos = str.indexOf('\"');
		
		String q;
		// Examples: it's becomes "it's", say "hi" becomes 'say "hi"', and the empty string becomes
		// "".
		if (singlePos < 0 && doublePos < 0)
			q = Character.toString('\"');
		else if (singlePos < 0)
			q = Character.toString('\'');
		else if (doublePos < 0)
			q = Character.toString('\"');
		else if (singlePos < doublePos)
			q = Character.toString('\"');
		else
			q = Character.toString('\'');
		
		return q + str + q;
	}
	
	/**
	* search for the attribute name in the list of existing attributes in the tag string, and return its position if found
	*/
	private StringPos getAttrStringPos(String attr)
	{
		assert attr != null;
		
		Map map = scannerInfo.getPosAttributes();
		if (map == null || map.size() == 0)
			return null;
		
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			StringPos strPos = (StringPos)iter.next();
			if (attr.equalsIgnoreCase(strPos.getString()))
				return strPos;
		}
		
		return null;
	}
	
	private boolean ContainsStringIgnoreCase(List list, String str)
	{
		if (list == null || list.size() == 0 || str == null)
			return false;
		
		Iterator iter = list.iterator();
		while (iter.hasNext())
		{
			String s = (String)iter.next();
			if (s.equalsIgnoreCase(str))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the offset just before the run of '/' that precedes the last character, also
	 * stepping back over one '%'. Examples: "<img/>" gives 4, "<a>" gives 2, and "<%@ page %>"
	 * gives 9.
	 */
	private int getInsertNewOffSet()
	{
		int result;
		
		// The last character (normally '>') is always skipped, and the loop never goes below 1.
		for (result=mNewTagStr.length()-1;result>0;result--)
		{
			if (mNewTagStr.charAt(result-1) != '/')
				break;
		}
		if (result > 0 && mNewTagStr.charAt(result-1) == '%')
			result--;
		
		return result;
	}
	

	/** TEST */
	public static void main (String args[])
	{
	}
	
}
