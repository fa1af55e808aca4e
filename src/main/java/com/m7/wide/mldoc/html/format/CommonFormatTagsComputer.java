/*
 * Finds the format tags that every element of a range sits inside, keeping only the attribute
 * values they all share. The constructor does all the work: it takes the format ancestors of the
 * first counted element, then narrows that list with computeCommon for each further element,
 * stopping once nothing is left. getCommonTags returns the result.
 */
package com.m7.wide.mldoc.html.format;

import com.m7.util.ObjectUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.html.internal.HtmlDocModifierUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CommonFormatTagsComputer
{
	private List mTags;
	
	/**
	 * Constructor
	 * @param document
	 * @param range
	 */	
	public CommonFormatTagsComputer (Document document, Range range)
	{
		// An empty range selects no elements, so the element at the range offset alone decides; if
		// none is found, mTags stays null and getCommonTags gives an empty list.
		if (range.isEmpty()) {
			DocumentElement elem = DocumentUtil.offsetToElement(document, range.mOffset);
			if (elem != null)
				mTags = getFormatParents(elem);
			return;
		}
		
		ElementIterator iter = document.getElementIterator(range, -267, null);
		while (iter.hasNext()) {
			DocumentElement elem = iter.nextElement();
			int elemType = elem.getType();
			// White space, childless tags, comments and server scripts are skipped, so they never
			// narrow the common set.
			if (elemType == DocumentElement.WHITE_ELEMENT ||
				elemType == DocumentElement.TAG_ELEMENT && 
					elem.getChildrenCount() == 0 ||
				elemType == DocumentElement.COMMENT_ELEMENT ||
				elemType == DocumentElement.SERVER_SCRIPT_ELEMENT)
				continue;
				
			List elemFormatParents = getFormatParents(elem);
			if (mTags == null)
				mTags = elemFormatParents;
			else
				computeCommon(elemFormatParents);
			if (mTags.isEmpty())
				// no more format tags in common
				break;
		}
	}
		
	/**
	 * Returns common format tags
	 * @return a List containing 'common' TagElem instances
	 * (both TagElem class and attributes values match)
	 * An empty list if no format tag is common for all document elements
	 */	
	public List getCommonTags()
	{
		return (mTags == null) ? Collections.EMPTY_LIST : mTags;
	}
	
	private static List getFormatParents (DocumentElement elem)
	{
		List result = null;
		Collection formatTagNames = HtmlFormatUtil.getFormatTagNames();
		
		List ancestors = getElemAncestors(elem);
		int count = ancestors.size();
		// ancestors runs from the nearest parent outward, so walking it backward adds outer tags
		// first: text inside b with i inside it, both names being in the format set, gives [b, i].
		for (int i = count - 1; i >= 0; i--) {
			TagElem ancestor = (TagElem) ancestors.get(i);
			if (ancestor.getTagPrefix() != null || 
				!formatTagNames.contains(ancestor.getTagDefinition().getName().toLowerCase()))
				continue;
			if (result == null)
				result = new ArrayList(4);
			else {
				// A repeated tag is kept once; an inner copy with attributes overwrites the kept
				// entry's values, cloning an adopted entry first so the adopted element itself is
				// not changed.
				TagElem sameTag = HtmlDocModifierUtil.findSameTag(ancestor, result);
				if (sameTag != null) {
					if (ancestor.hasAttributes()) {
						// update attributes
						if (sameTag.isAdopted()) {
							int index = result.indexOf(sameTag);
							sameTag = (TagElem) sameTag.clone(false);
							result.set(index, sameTag);
						}
						sameTag.setAttributeValues(ancestor.getAttributeValues());
					}
					continue;
				}
			}
			result.add(ancestor);
		}
		return (result == null) ? Collections.EMPTY_LIST : result;
	}
	
	private static List getElemAncestors (DocumentElement elem)
	{
		List ancestors = new ArrayList();
		// Stops at the first parent that is not a tag element, so only the unbroken chain of
		// enclosing tags is collected, nearest first.
		for (DocumentElement parent = elem; (parent = parent.getParent()) != null &&
							parent.getType() == DocumentElement.TAG_ELEMENT; )
			ancestors.add(parent);
		return ancestors;
	}
	
	private void computeCommon (List elemFormatParents)
	{
		int count = mTags.size();
		// Walks backward so remove(i) does not shift entries still to be visited; a tag missing
		// from the new element's list is dropped.
		for (int i = count - 1; i >= 0; i--) {
			TagElem commonTag = (TagElem) mTags.get(i);
			TagElem sameTag = HtmlDocModifierUtil.findSameTag(commonTag, elemFormatParents);
			if (sameTag != null) {
				if (commonTag.hasAttributes()) {
					commonTag = computeCommonAttr(commonTag, sameTag);
					mTags.set(i, commonTag);
				}
			}
			else
				mTags.remove(i);
		}
	}
	
	private TagElem computeCommonAttr (TagElem commonTag, TagElem tag)
	{
		List attrNames = commonTag.getAttributeNames();
		int count = attrNames.size();
		for (int i = 0; i < count; i++) {
			String attrName = (String) attrNames.get(i);
			AttributeValue commonVal = commonTag.getAttributeValue(attrName); 
			AttributeValue av = tag.getAttributeValue(attrName);
			// Any attribute whose values differ is set to null, cloning an adopted tag first, so
			// only values equal on both tags survive.
			if (!ObjectUtil.equalObjects(commonVal, av)) {
				if (commonTag.isAdopted())
					commonTag = (TagElem) commonTag.clone(false);
				commonTag.setAttributeValue(attrName, null);
			}
		}
		return commonTag;
	}

}
