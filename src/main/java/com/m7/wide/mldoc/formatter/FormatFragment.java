/*
 * Flattens a fragment's element tree into a list in document order and lets a formatter walk it
 * with an index cursor, inserting line separators, text or other elements around the cursor. Every
 * insertion bumps a change counter. getFormattedFragment uses that counter: it returns the
 * original fragment when nothing changed, and otherwise rebuilds a new fragment from the list,
 * pairing start and end tags with a stack. setContext should be called before insertBreak so that
 * breaks at the fragment's edges can account for the surrounding content. The cursor starts at -1,
 * before the first element.
 */
package com.m7.wide.mldoc.formatter;

import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

// A class that represents the content of a broken document fragment
// to be formatted. Provides utility methods for querying and changing
// this content.
//
class FormatFragment implements Iterator {
	public FormatFragment(DocFragmentElem fragment) {
		mFragment = fragment;
		mElems = new ArrayList();
		// Children of a tag element are listed right after it, so the list is a depth-first walk
		// of the fragment.
		initElems(fragment);
	}

	// The 'before' and 'after' parameters describe whether there's content before
	// or after the current fragment that exempts the formatter of adding line breaks
	// before or/and after the fragment.
	//
	public void setContext(boolean before, boolean after) {
		mHasBreakBefore = before;
		mHasBreakAfter = after;
	}

	public DocFragmentElem getFormattedFragment() {
		if (getChangeCount() == 0)
			return mFragment;

		// A tag element with a matching end tag is cloned without children, appended to the
		// current parent and pushed, so the following elements become its children. Its end tag
		// pops the stack and is appended to the outer parent beside the start tag. For example,
		// the list [<p>, "x", </p>] gives ff containing <p> with child "x", and then </p> as a
		// child of ff. Unpaired elements are appended to the current parent as they are.
		DocFragmentElem ff = new DocFragmentElem(mFragment.getDocument());
		Stack elemStack = new Stack();
		elemStack.push(ff);
		int count = mElems.size();
		for (int i = 0; i < count; i++) {
			DocumentElement parent = (DocumentElement) elemStack.peek();
			DocumentElement elem = (DocumentElement) mElems.get(i);
			int elemType = elem.getType();
			if (elemType == DocumentElement.TAG_ELEMENT
			&& ElementUtil.getEndTag(elem) != null) {
				elem = elem.clone(false);
				elemStack.push(elem);
			} else if (elemType == DocumentElement.END_TAG_ELEMENT
			&& ElementUtil.getStartTag(elem) != null) {
				elemStack.pop();
				parent = (DocumentElement) elemStack.peek();
			}
			parent.appendChild(elem);
		}
		return ff;
	}

	/**
	 * Only tag elements are descended into; other children are added without recursion.
	 */
	private void initElems(DocumentElement elem) {
		int childCount = elem.getChildrenCount();
		for (int i = 0; i < childCount; i++) {
			DocumentElement child = elem.getChild(i);
			mElems.add(child);
			if (child.getType() == DocumentElement.TAG_ELEMENT) {
				initElems(child);
			}
		}
	}

	public DocumentElement nextElem() {
		return (DocumentElement) next();
	}

	public void setIndex(int index) {
		assert index >= 0 && index <= count();
		mIndex = index;
	}

	public int currIndex() {
		return mIndex;
	}

	public int count() {
		return mElems.size();
	}

	public DocumentElement getElem(int index) {
		return (DocumentElement) mElems.get(index);
	}

	public void reset() {
		mIndex = -1;
	}

	/**
	 * Returns null and inserts nothing when a line separator already sits next to the cursor on
	 * the requested side. At the first or last position it also returns null when setContext
	 * reported a break there. Otherwise it inserts a new element holding the document's line
	 * separator.
	 */
	public DocumentElement insertBreak(boolean before) {
		if (before) {
			if (mIndex != 0) {
				DocumentElement prevElem = (DocumentElement) mElems.get(mIndex - 1);
				if (FormatterUtil.hasLineSep(prevElem))
					return null;
			} else {
				if (mHasBreakBefore)
					return null;
			}
		} else {
			if (mIndex + 1 < mElems.size()) {
				DocumentElement nextElem = (DocumentElement) mElems.get(mIndex + 1);
				if (FormatterUtil.hasLineSep(nextElem))
					return null;
			} else {
				if (mHasBreakAfter)
					return null;
			}
		}

		Document document = mFragment.getDocument();
		DocumentElement lineSepElem = document.createElement(6);
		lineSepElem.setText(DocumentUtil.getLineSeparator(document));

		int insertIndex = before ? mIndex : mIndex + 1;
		mElems.add(insertIndex, lineSepElem);
		changed();
		// Inserting before shifts the current element right, so the cursor moves with it and still
		// points at the same element.
		if (before) mIndex++;
		return lineSepElem;
	}

	/**
	 * Merges rather than inserts when it can, and returns null in that case. With the cursor past
	 * the end, the text is appended to a trailing text element. With the cursor on a text element,
	 * the text is prepended whatever 'before' says: current "bc" plus "a" becomes "abc". The
	 * merged element is a new one that replaces the old list entry.
	 */
	public DocumentElement insertTextElem(String text, boolean before) {
		int count = count();
		if (mIndex == count) {
			if (count != 0) {
				DocumentElement lastElem = getElem(count - 1);
				if (lastElem.getType() == DocumentElement.TEXT_ELEMENT) {
					StringBuffer buffer = new StringBuffer(
						lastElem.getModelLength() + text.length());
					buffer.append(lastElem.getText());
					buffer.append(text);
					lastElem = DocumentUtil.createTextElem(mFragment.getDocument(), buffer.toString());
					mElems.set(count - 1, lastElem);
					changed();
					return null;
				}
			}
		} else {
			DocumentElement elem = getElem(mIndex);
			if (elem.getType() == DocumentElement.TEXT_ELEMENT) {
				StringBuffer buffer =
					new StringBuffer(elem.getModelLength() + text.length());
				buffer.append(text);
				buffer.append(elem.getText());
				elem = DocumentUtil.createTextElem(mFragment.getDocument(), buffer.toString());
				mElems.set(mIndex, elem);
				changed();
				return null;
			}
		}
		DocumentElement textElem = DocumentUtil.createTextElem(mFragment.getDocument(), text);
		// When the cursor is past the end, both directions append the new element at the end of
		// the list.
		int insertIndex = (before || mIndex == count) ? mIndex : mIndex + 1;
		mElems.add(insertIndex, textElem);
		changed();
		if (before) mIndex++;
		return textElem;
	}

	/**
	 * Unlike the other inserts, this never merges and never declines; the cursor is adjusted in
	 * the same way as in insertBreak.
	 */
	public void insertElem(DocumentElement elem, boolean before) {
		int insertIndex = before ? mIndex : mIndex + 1;
		mElems.add(insertIndex, elem);
		changed();
		if (before) mIndex++;
	}

	public int getChangeCount() { return mChangeCount; }
	public void changed() { mChangeCount++; }

	// Iterator implementaion
	//
	public boolean hasNext() { return mIndex + 1 < mElems.size(); }
	/**
	 * Pre-increments the cursor, so after reset() the first call returns element 0. setIndex
	 * accepts count(), a past-the-end position that insertTextElem treats as append.
	 */
	public Object next() { return mElems.get(++mIndex); }
	public void remove() { throw new UnsupportedOperationException(); }

	private DocFragmentElem mFragment;
	private List mElems;
	private boolean mHasBreakBefore, mHasBreakAfter;
	private int mIndex = -1;
	private int mChangeCount;
}
