package com.m7.wide.mldoc.internal;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementFilter;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;

import java.util.NoSuchElementException;

/**
 * Lazily walks the elements overlapping a range. The next element is computed on hasNext, and
 * mRemainingLen holds the part of the range not yet covered.
 */
public class DefaultElementIterator implements ElementIterator
{
	private Document mDocument;
	private Range mRange;
	private int mWhatToShow;
	private ElementFilter mFilter;
	private boolean mComputeNextElem;
	private DocumentElement mElement;
	private int mRemainingLen;

	public DefaultElementIterator(Document document, Range range, int whatToShow,
		ElementFilter filter)
	{
		this.mDocument = document;
		this.mRange = range;
		this.mWhatToShow = whatToShow;
		this.mFilter = filter;
		this.mComputeNextElem = true;
	}

	/**
	 * Returns the document element at the specified document position.
	 *
	 * @param offset the parent document position.
	 * @param forwardBias the forward bias.
	 *
	 * @return the document element associated with the specified document position.
	 */
	private DocumentElement offsetToElement(int offset, boolean forwardBias)
	{
		// Forward bias moves one ahead, except at 0 and at the document end. Backward bias moves
		// one back, except at 0. With length 100, forward maps 10 to 11 and keeps 100, and
		// backward maps 10 to 9.
		if (forwardBias == true)
		{
			if ((offset != mDocument.getLength()) && (offset != 0))
				offset++;
		}
		else if (offset != 0)
			offset--;

		DocumentElement rootElem = mDocument.getRootElement();

		return (rootElem != null) ? offsetToElement(offset, rootElem) : null;
	}

	/**
	 * Returns the document element at the specified document position,
	 * searching the given element and its children.
	 *
	 * @param offset the parent document position.
	 * @param elem the parent element containing document position.
	 *
	 * @return the document element associated with the specified document position.
	 */
	private DocumentElement offsetToElement(int offset, DocumentElement elem)
	{
		// Type-1 elements never match themselves; only their children are searched. Both bounds
		// are inclusive.
		if (elem.getType() != DocumentElement.ROOT_ELEMENT)
		{
			int elemOffset = elem.getModelOffset();
			int elemEndOffset = elemOffset + elem.getModelLength();

			if (offset >= elemOffset && offset <= elemEndOffset)
				return elem;
		}

		DocumentElement childElem;
		int childrenCount = elem.getChildrenCount();

		for (int i = 0; i < childrenCount; i++)
		{
			childElem = elem.getChild(i);

			// A child is skipped only when the offset lies past the next sibling's start. An
			// offset equal to that start still tries the earlier child first.
			if (i < childrenCount - 1)
			{
				DocumentElement sibling = elem.getChild(i + 1);

				if (offset > sibling.getModelOffset())
					continue;
			}

			DocumentElement result = offsetToElement(offset, childElem);

			if (result != null)
				return result;
		}

		return null;
	}

	private void computeNextElement()
	{
		_computeNextElement();
		skipRejectedElements();
	}

	private void skipRejectedElements()
	{
		// ACCEPT accepts and SKIP skips. REJECT throws, and any other value only trips the
		// assertion.
		while (mElement != null)
		{
			int filterResult = acceptElement(mElement);

			if (filterResult == ElementFilter.ACCEPT)
				break;
			else if (filterResult == ElementFilter.SKIP)
				_computeNextElement();
			else if (filterResult == ElementFilter.REJECT)
				throw new UnsupportedOperationException();
			else
				assert false;
		}
	}

	private void _computeNextElement()
	{
		if (mElement == null)
		{
			mElement = offsetToElement(mRange.mOffset, mRange.mIsForwardBias);

			if (mElement != null)
			{
				// The remaining length subtracts the part of the first element at or after the
				// range start. For example, range 10 with length 30 and element 8 with length 6
				// leaves 26.
				mRemainingLen = mRange.mLength -
					(mElement.getModelOffset() + mElement.getModelLength() -
						mRange.mOffset);
			}
		}
		else if (mRemainingLen > 0)
		{
			// Advancing stops once the range is covered. Each step subtracts the element's own
			// model length, not its total length.
			mElement = ElementUtil.getNextElement(mElement);

			if (mElement != null)
				mRemainingLen -= mElement.getModelLength();
		}
		else
			mElement = null;
	}

	private int acceptElement(DocumentElement element)
	{
		// SHOW_ALL has every bit set except HIDE_PAGE_INCLUDED, so it shows every type and never hides
		// page-included elements.
		if (mWhatToShow != SHOW_ALL)
		{
			if ((mWhatToShow & HIDE_PAGE_INCLUDED) != 0 &&
				element.isPageIncluded())
			{
				return ElementFilter.SKIP;
			}

			int elemType = element.getType();
			int iterFlag;

			// Types 3 to 10 map to bit 1 << (type - 3). An element is skipped when its bit is
			// clear in mWhatToShow.
			switch (elemType)
			{
				case DocumentElement.TAG_ELEMENT:
					iterFlag = SHOW_TAGS;
					break;

				case DocumentElement.END_TAG_ELEMENT:
					iterFlag = SHOW_END_TAGS;
					break;

				case DocumentElement.TEXT_ELEMENT:
					iterFlag = SHOW_TEXT;
					break;

				case DocumentElement.WHITE_ELEMENT:
					iterFlag = SHOW_WHITES;
					break;

				case DocumentElement.COMMENT_ELEMENT:
					iterFlag = SHOW_COMMENTS;
					break;

				case DocumentElement.ENTITY_ELEMENT:
					iterFlag = SHOW_ENTITIES;
					break;

				case DocumentElement.SERVER_SCRIPT_ELEMENT:
					iterFlag = SHOW_SERVER_SCRIPTS;
					break;

				case DocumentElement.EXPRESSION_ELEMENT:
					iterFlag = SHOW_EXPRESSIONS;
					break;

				// An unknown type gets flag 0, so with assertions off it is always skipped.
				default:
					iterFlag = 0;
					assert false;
			}

			if ((mWhatToShow & iterFlag) == 0)
				return ElementFilter.SKIP;
		}

		return (mFilter == null) ? ElementFilter.ACCEPT : mFilter.
			acceptElement(element);
	}

	/**
	 * Returns the next document element in the range.
	 *
	 * @return the next document element in the range.
	 *
	 * @exception NoSuchElementException
	 * iteration has no more elements.
	 */
	public DocumentElement nextElement()
	{
		return (DocumentElement)next();
	}

	/**
	 * If the most recently returned node was expanded, i.e., one of
	 * its children were returned, skips them. Do nothing if there was
	 * no expansion. Use this method to prevent iterating over a subtree.
	 */
	public void skipChildren()
	{
		// Drops the children's share (total minus own length) from the remaining length. For
		// example, 50 - 20 + 5 = 35. The sibling is then returned by hasNext without advancing
		// again.
		assert mElement != null;

		if (mElement.getChildrenCount() != 0 && mRemainingLen > 0)
		{
			mRemainingLen = mRemainingLen - mElement.getTotalModelLength() +
				mElement.getModelLength();

			if (mRemainingLen > 0)
			{
				mElement = mElement.getNextSibling();

				if (mElement != null)
					mRemainingLen -= mElement.getModelLength();
			}
			else
				mElement = null;

			skipRejectedElements();
			mComputeNextElem = false;
		}
	}

	/**
	 * Returns the document containing the element to be iterated.
	 *
	 * @return the document containing the element to be iterated.
	 */
	public Document getDocument()
	{
		return mDocument;
	}

	/**
	 * Returns the text range for which this element iterator is iterating.
	 *
	 * @return the text range for which this element iterator is iterating.
	 */
	public Range getRange()
	{
		return mRange;
	}

	/**
	 * Returns the <code>WhatToShow</code> flag for this element iterator.
	 *
	 * @return the <code>WhatToShow</code> flag for this element iterator.
	 */
	public int getWhatToShow()
	{
		return mWhatToShow;
	}

	/**
	 * Returns the element filter used by this element iterator.
	 *
	 * @return the element filter used with this element iterator, or null
	 * if no filter is specified.
	 */
	public ElementFilter getFilter()
	{
		return mFilter;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Iterator methods
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns <code>true</code> if the iteration has more elements.
	 * (In other words, returns <code>true</code> if <code>next</code>
	 * would return an element rather than throwing an exception.)
	 *
	 * @return <code>true</code> if the iteration has more elements.
	 */
	public boolean hasNext()
	{
		// Repeated hasNext calls do not advance; only next re-arms the computation.
		if (mComputeNextElem)
		{
			computeNextElement();
			mComputeNextElem = false;
		}

		return mElement != null;
	}

	/**
	 * Returns the next document element in the iteration.
	 *
	 * @return the next document element in the iteration.
	 *
	 * @exception NoSuchElementException
	 * iteration has no more elements.
	 */
	public Object next()
	{
		if (!hasNext())
			throw new NoSuchElementException();

		mComputeNextElem = true;
		return mElement;
	}

	/**
	 * Removal is not supported by this iterator.
	 *
	 * @exception UnsupportedOperationException
	 * always, the <code>remove</code> operation is not supported by this
	 * Iterator.
	 */
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
