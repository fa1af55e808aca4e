package com.m7.wide.mldoc.html.internal;

import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.css.WhiteSpaceValue;
import com.m7.wide.mldoc.formatter.DocFormatter;
import com.m7.wide.mldoc.html.HtmlDocModifier;

import java.util.Collections;

/**
 * Replaces a text range by a line break in one of three forms: the document's line separator, a
 * new empty block element, or a br element.
 */
public class LineSepHandler
{
	private HtmlDocModifier mModifier;

	public LineSepHandler(HtmlDocModifier modifier)
	{
		mModifier = modifier;
	}

	/**
	 * Replaces the specified range of text by line separator. If the text
	 * range is in an element where white spaces are considered significant,
	 * the document's line separator is inserted.
	 * Otherwise, new block element is created at the text range
	 * location. In this case, if the block creation fails
	 * <code><br></code> element is inserted.
	 *
	 * @param range the text range to be replaced.
	 * @param isShift if true, the <code>shift</code> key is down.
	 */
	public void replaceByLineSeparator(Range range, boolean isShift)
	{
		Document document = mModifier.getDocument();
		DocumentElement elem = DocumentUtil.offsetToElement(document,
			range.mOffset, true);

		// If inside <pre> element, add line separator to the <pre> element.
		int elemType = elem.getType();

		// Only elements of type 5 or 6 are checked for pre white space. A null white-space value
		// falls through to the block or br path.
		if (elemType == DocumentElement.TEXT_ELEMENT || elemType == DocumentElement.WHITE_ELEMENT)
		{
			WhiteSpaceValue wsv = elem.getCssStyle().getWhiteSpace();

			if (wsv != null && wsv.isPre())
			{
				mModifier.replace(range, DocumentUtil.getLineSeparator(document));
				return;
			}
		}

		// Don't insert block element when replacing non-empty text range
		// with line separator.
		if (range.mLength != 0 || isShift || insertBlock(range) == false)
			replaceByBr(range);
	}

	/**
	 * Inserts new block element to signal line breaking.
	 *
	 * @param range the text range to be replaced.
	 * @return true if block element successfully inserted. Otherwise, false.
	 */
	private boolean insertBlock(Range range)
	{
		// With no suitable end tag after the offset, no block is inserted and the caller inserts
		// br instead.
		DocumentElement endTag = getEndTag(range.mOffset);

		if (endTag == null)
			return false;

		boolean isLi = false;
		String blockTagName = "p";
		TagDefinition td = endTag.getTagDefinition();
		DocumentElement parentTag, refChild;

		// A list item gets a new li sibling after it. Every other tag gets a p element.
		if (isLi = td.getName().equalsIgnoreCase("li"))
		{
			// If we are in the <li> item of list element, add new <li> element
			// to the list.
			blockTagName = "li";
			parentTag = endTag.getParent();
			refChild = endTag.getNextSibling();
		}
		else
		{
			int tagCat = td.getCategory();

			if (tagCat == TagDefinition.BLOCK_CATEGORY)
			{
				// The new block element is inserted after end tag of the current
				// block element.
				parentTag = endTag.getParent();
				refChild = endTag.getNextSibling();
			}
			else
			{
				// Tags whose category is neither 1 nor 3 get no block, so the caller falls back to
				// br.
				if (tagCat != TagDefinition.CONTAINER_CATEGORY)
					return false;

				// The new block element is inserted after end tag of the current
				// phrase element.
				parentTag = ElementUtil.getStartTag(endTag);
				// With no reference child, the block goes at the end of parentTag. For example,
				// offset 40 with total model length 25 gives target offset 65.
				refChild = null;
				assert parentTag != null;
			}
		}

		// Make new block element.
		Document document = mModifier.getDocument();
		DocumentElement blockTag = document.createTagElement(3,
			null, blockTagName);
		DocumentElement blockEndTag = document.createTagElement(4,
			null, blockTagName);
		DocFragmentElem fragment = new DocFragmentElem(document);

		fragment.appendChild(blockTag);
		fragment.appendChild(blockEndTag);

		Range targetRange;

		if (refChild != null)
			targetRange = new Range(refChild.getModelOffset(), 0);
		else
			targetRange = new Range(parentTag.getModelOffset() + parentTag.getTotalModelLength(), 0);

		document.getGenerator().generate(fragment, true);

		DocFormatter formatter = mModifier.getFormatter();

		// formatFragment may return a different fragment, so the local reference is replaced.
		// targetRange is expected to stay empty.
		fragment = formatter.formatFragment(targetRange, fragment, false);
		assert targetRange.isEmpty();

		// Walks the children backwards, stopping after the type-4 child, so the caret lands inside
		// the new block. For example, target 65 and fragment length 12, minus a trailing length 1
		// and an end tag of length 4, gives 72.
		int caretOffset = targetRange.mOffset + fragment.getTotalModelLength();
		int count = fragment.getChildrenCount();

		for (int i = count - 1; i >= 0; i--)
		{
			DocumentElement child = fragment.getChild(i);

			caretOffset -= child.getModelLength();

			if (child.getType() == DocumentElement.END_TAG_ELEMENT)
				break;
		}

		// This method is only reached with an empty range, so nothing is removed. The edit goes at
		// targetRange, while range is kept as the original.
		ReplaceEvent replaceEvent = new ReplaceEvent(document);

		replaceEvent.setBlockReplace(true);
		replaceEvent.setRange(targetRange);
		replaceEvent.setOriginalRange(range);
		replaceEvent.setRemovedElements(Collections.EMPTY_LIST);
		replaceEvent.setAddedElements(fragment);
		replaceEvent.setParentElement(parentTag);
		replaceEvent.setText(fragment.getFragmentText().toString());
		replaceEvent.setSelectionRange(caretOffset, 0);
		mModifier.replace(replaceEvent, refChild);
		return true;
  }

	/**
	 * Returns end tag element of the parent from the current position.
	 * If there's no such end tag, returns null.
	 *
	 * @param offset the position in the document.
	 * @return an end tag of the parent from <code>offset</code>.
	 */
	private DocumentElement getEndTag(int offset)
	{
		// Skips forward over type-6 elements only. It stops at any other type unless that element
		// is type 4, has a start tag and is not category 2.
		DocumentElement endTag = null;
		DocumentElement elem = DocumentUtil.offsetToElement(mModifier.getDocument(),
			offset);

		while (elem != null)
		{
			int elemType = elem.getType();

			if (elemType == DocumentElement.END_TAG_ELEMENT)
			{
				// Make sure that this is a parent's end tag not containing
				// end tag.
				if (ElementUtil.getStartTag(elem) != null && elem.getTagDefinition().
					getCategory() != TagDefinition.INLINE_CATEGORY)
				{
					endTag = elem;
					break;
				}
			}
			else if (elemType != DocumentElement.WHITE_ELEMENT)
				break;

			elem = ElementUtil.getNextElement(elem);
		}

		return endTag;
	}

	/**
	 * Replaces text range by <code><br/></code> element.
	 *
	 * @param range the text range to be replaced.
	 */
  private void replaceByBr(Range range)
  {
		// The range's contents are replaced by a single br element with no matching type-4
		// element.
		Document document = mModifier.getDocument();
		DocFragmentElem fragment = new DocFragmentElem(document);
		DocumentElement brElem = document.createTagElement(3,
    	null, "br");
		fragment.appendChild(brElem);
		mModifier.replace(range, fragment);
  }
}
