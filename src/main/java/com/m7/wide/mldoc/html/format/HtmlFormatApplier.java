/*
 * Wraps the content of a range in a given format tag by rebuilding the surrounding siblings as a
 * new fragment. applyFormat walks the closed range, adopting elements it leaves alone, splitting
 * text at the range ends, and calling checkOpenTag and checkCloseTag to insert clones of the
 * format tag and matching end tags. Where an enclosing same-named format tag already covers the
 * content, checkModifyFormatParent changes its attributes instead. updateRange uses
 * mFragmentOffset to keep mUpdatedRange on the selected content as generated tags shift it.
 */
package com.m7.wide.mldoc.html.format;

import com.m7.util.ObjectUtil;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.internal.FragmentBuilder;

import java.util.Iterator;
import java.util.Map;

public class HtmlFormatApplier extends HtmlFormatModifier
{
	/**
	 * Constructor
	 * @param document
	 */
	public HtmlFormatApplier (Document document)
	{
		super(document);
	}

	/**
	 * Builds a formatted fragment for the given range
	 * @param range range to format, set to the replaced document range on return
	 * @param formatTag
	 * @return the formatted fragment
	 */
	public DocFragmentElem applyFormat (Range range, TagElem formatTag)
	{
		assert !range.isEmpty();
		
		// Shifted and stretched by updateRange as tags are generated; the caller's range itself is
		// overwritten with closedRange at the end.
		mUpdatedRange = new Range(range);
		// Spans the range's siblings, or a whole enclosing tag of the same name, so that tag can
		// be reused rather than nested.
		Range closedRange = getClosedRange(range, formatTag.getTagDefinition().getName());
		mFragmentOffset = closedRange.mOffset;
		mFragmentBuilder = new FragmentBuilder(mDocument);
		
		Range elemRange = new Range();
		
		ElementIterator iter = mDocument.getElementIterator(closedRange, ElementIterator.SHOW_ALL, null);
		while (iter.hasNext()) {
			DocumentElement elem = iter.nextElement();
			elemRange.setRange(elem.getModelOffset(), elem.getTotalModelLength());
			boolean intersects = range.intersects(elemRange);
			// Elements outside the range, or tags such as div that isFormattable rejects, end any
			// open format tag and are kept unchanged; SHOW_ALL still visits their children one by
			// one.
			if (!intersects || !isFormattable(elem, range)) {
				checkCloseTag(formatTag);
				mFragmentBuilder.addAdoptedElem(elem);
				mFragmentOffset += elem.getModelLength();
				continue;
			}
			
			// The covering format tag is reused, so the element is kept as it is.
			if (checkModifyFormatParent(formatTag, range)) {
				mFragmentBuilder.addAdoptedElem(elem);
				mFragmentOffset += elem.getModelLength();
				continue;
			}
			
			int elemType = elem.getType();
			// Entities, expressions and tags come here: a non-format one is preceded by the format
			// tag, while a nested format tag is adopted without opening one.
			if (elemType != DocumentElement.TEXT_ELEMENT && elemType != DocumentElement.WHITE_ELEMENT) {
				if (!isFormatTag(elem)) {
					checkOpenTag(formatTag);
					if (elem.getChildrenCount() != 0) {
						// tag with content: its copy is opened, its children are skipped
						DocumentElement elemClone = (DocumentElement) elem.clone();
						mFragmentBuilder.addOpenedTag((TagElem) elemClone);
						mFragmentOffset += elem.getTotalModelLength();
						iter.skipChildren();
						DocumentElement endTag = iter.nextElement();
						assert ElementUtil.getEndTag(elem) == endTag;
						elem = endTag;
					}
				}
				mFragmentBuilder.addAdoptedElem(elem);
				mFragmentOffset += elem.getModelLength();
				continue;
			}
			
			// White space before any format tag has been opened stays outside the new tag.
			if (elemType == DocumentElement.WHITE_ELEMENT && !mAddedLastOpenedTag) {
				mFragmentBuilder.addAdoptedElem(elem);
				mFragmentOffset += elem.getModelLength();
				continue;
			}
			
			// split element around the modified range
			DocumentElement[] splitElems = DocModifierUtil.splitElem(elem, range);
			if (splitElems[0] != null) {
				mFragmentBuilder.addElem(splitElems[0]);
				mFragmentOffset += splitElems[0].getModelLength();
			}
			checkOpenTag(formatTag);
			mFragmentBuilder.addElem(splitElems[1]);
			mFragmentOffset += splitElems[1].getModelLength();
			if (splitElems[2] != null) {
				checkCloseTag(formatTag);
				mFragmentBuilder.addElem(splitElems[2]);
				mFragmentOffset += splitElems[2].getModelLength();
			}
		}
			
		checkCloseTag(formatTag);
		DocFragmentElem fragment = mFragmentBuilder.getFragment();
		fragment.setFormatted(true);
		// Relative to the fragment start: an updated offset of 13 with closedRange at 10 gives a
		// marker offset of 3.
		fragment.setMarkerRange(
				new Range(mUpdatedRange.mOffset - closedRange.mOffset, mUpdatedRange.mLength) );
		range.setRange(closedRange);
		
		return fragment;
	}
	
	private static boolean isFormattable(DocumentElement elem, Range modifRange)
	{
		int elemType = elem.getType();
		// Text-like elements always qualify; a format tag only when the range holds its whole
		// content; an unprefixed tag only for the listed controls; a prefixed tag always.
		if (elemType == DocumentElement.TEXT_ELEMENT ||
			elemType == DocumentElement.WHITE_ELEMENT ||
			elemType == DocumentElement.ENTITY_ELEMENT ||
			elemType == DocumentElement.EXPRESSION_ELEMENT)
			return true;
		else if (elemType != DocumentElement.TAG_ELEMENT)
			return false;
		else if (isFormatTag(elem) && DocModifierUtil.rangeContainsTagContent(modifRange, (TagElem)elem))
			return true;
		else if (elem.getTagPrefix() == null) {
			String tagName = elem.getTagDefinition().getName();
			return tagName.equalsIgnoreCase("input") || 
					tagName.equalsIgnoreCase("img") ||
					tagName.equalsIgnoreCase("textarea") ||
					tagName.equalsIgnoreCase("br") ||
					tagName.equalsIgnoreCase("select");
		}
		return true;
	}
	
	private static boolean isFormatTag (DocumentElement elem)
	{
		int elemType = elem.getType();
		if (elemType != DocumentElement.TAG_ELEMENT)
			return false;
		else if (elem.getTagPrefix() == null) {
			String tagName = elem.getTagDefinition().getName();
			return tagName.equalsIgnoreCase("a") ||
					HtmlFormatUtil.getFormatTagNames().contains(tagName.toLowerCase()); 
		}
		return false;
	}
	
	private void updateRange (int delta)
	{
		// delta characters were inserted at mFragmentOffset, shifting a later range or lengthening
		// one they fall inside. With the range at 10, length 5, a 3-character start tag at 10
		// moves it to 13, and an end tag at 18 leaves it unchanged.
		if (mFragmentOffset <= mUpdatedRange.mOffset)
			mUpdatedRange.mOffset += delta;
		else if (mFragmentOffset < mUpdatedRange.mOffset + mUpdatedRange.mLength)
			mUpdatedRange.mLength += delta;
		mFragmentOffset += delta;
	}
	
	private void checkOpenTag (TagElem formatTag)
	{
		// An opened matching tag that carries all of formatTag's attribute values is reused,
		// avoiding a nested duplicate.
		if (getSameOpenedFormatTag(formatTag, true) != null) {
			return;
		}
		
		formatTag = (TagElem) formatTag.clone();
		mFragmentBuilder.addOpenedTag(formatTag);
		mAddedLastOpenedTag = true;
		mDocument.getGenerator().generateTag(formatTag, false);
		updateRange(formatTag.getModelLength());
	}
	
	private void checkCloseTag (TagElem formatTag)
	{
		// Only a format tag opened by this applier, and still the innermost opened tag, is closed
		// here.
		if (mAddedLastOpenedTag && mFragmentBuilder.isLastOpenedTag(formatTag)) {
			DocumentElement endFormatTag = mDocument.createTagElement(4,
								formatTag.getTagPrefix(), formatTag.getTagDefinition().getName());
			mFragmentBuilder.addElem(endFormatTag);
			mAddedLastOpenedTag = false;
			mDocument.getGenerator().generate(endFormatTag, false);
			updateRange(endFormatTag.getModelLength());
		}
	}
	
	private TagElem getSameOpenedFormatTag (TagElem formatTag, boolean checkAttr)
	{
		int count = mFragmentBuilder.countOpenedTags();
		for (int i = count - 1; i >= 0; i--) {
			TagElem openedTag = mFragmentBuilder.getOpenedTag(i);
			if (!ElementUtil.isSameTag(openedTag, formatTag))
				continue;
				
			if (checkAttr && formatTag.hasAttributes()) {
				Iterator iter = formatTag.getAttributeValues().entrySet().iterator();
				boolean hasAllAttr = true;
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String attrName = (String) entry.getKey();
					if (!ObjectUtil.equalObjects(openedTag.getAttributeValue(attrName), entry.getValue())) {
						hasAllAttr = false;
						break;
					}
				}
				if (!hasAllAttr)
					continue;
			}
			return openedTag;
		}
		return null;
	}

	private boolean checkModifyFormatParent (TagElem formatTag, Range modifRange)
	{		
		if (mAddedLastOpenedTag) {
			// last tag is not adopted
			return false;
		}
		
		TagElem parentFormatTag = getSameOpenedFormatTag(formatTag, false);
		if (parentFormatTag == null)
			return false;

		// The range must hold the whole content of the adopted tag behind the opened copy;
		// otherwise the caller wraps the content in a new tag.
		TagElem adoptedParentFormatTag = mFragmentBuilder.getAdoptedOpenedTag(parentFormatTag);
		assert adoptedParentFormatTag != null;
		if (!DocModifierUtil.rangeContainsTagContent(modifRange, adoptedParentFormatTag))
			return false;
			
		if (formatTag.hasAttributes()) {
			// replace format tag attributes
			int oldLen = parentFormatTag.getModelLength();
			// The new values replace those on the opened copy, whose text is regenerated and whose
			// length change goes to updateRange.
			parentFormatTag.setAttributeValues(formatTag.getAttributeValues());
			mDocument.getGenerator().generateTag(parentFormatTag, false);	
			updateRange(parentFormatTag.getModelLength() - oldLen);
		}
		return true;
	}
	
	// for update
	private FragmentBuilder mFragmentBuilder;
	// range supposed to be 'formatted' (spans document ranges)
	private Range mUpdatedRange;
	/**
	 * Model offset reached so far in the fragment being built, starting at the closed range
	 * offset.
	 */
	private int mFragmentOffset;
	/**
	 * True while the innermost opened tag is a format tag inserted by this applier and not yet
	 * closed.
	 */
	private boolean mAddedLastOpenedTag;

}
