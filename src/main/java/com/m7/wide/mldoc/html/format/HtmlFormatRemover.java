/*
 * Builds a replacement fragment in which a format tag, or one of its attributes, is removed over a
 * range. Tags whose content the range covers are unwrapped or rewritten, while tags only partly
 * covered are closed before the range and reopened after it. All helpers share the stack of such
 * tags, the flag saying whether they are open, the running fragment offset and the tracked range.
 * They keep the last two in step with each tag added or dropped.
 */
package com.m7.wide.mldoc.html.format;

import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.internal.FragmentBuilder;
import com.m7.wide.mldoc.parser.Generator;

import java.util.Stack;

/**
 * Modifier used to remove format in HTML document.
 * 
 */
public class HtmlFormatRemover extends HtmlFormatModifier {

	/**
	 * Creates an instance of HtmlFormatRemover for the specified document.
	 * 
	 * @param document
	 *            a <code>Document</code>
	 */
	public HtmlFormatRemover(Document document) {
		super(document);
	}

	/**
	 * Removes specified format (tag name and attribute name) for the specified
	 * range.
	 * 
	 * @param range
	 *            a <code>Range</code>
	 * @param tagNameToRemove
	 *            tag name to be removed
	 * @param attrNameToRemove
	 *            attribute name to be removed, could be null
	 * @return the computed document fragment
	 */
	public DocFragmentElem removeFormat(Range range, String tagNameToRemove,
			String attrNameToRemove) {
		assert !range.isEmpty();

		// Copy of the caller's range that updateRange shifts or resizes as tags are added or
		// dropped, so it ends up locating the same content inside the new fragment.
		mUpdatedRange = new Range(range);
		Range closedRange = getClosedRange(range, tagNameToRemove);

		// Running document offset of the fragment's end; each piece written advances it by its
		// model length.
		mFragmentOffset = closedRange.mOffset;
		mFragmentBuilder = new FragmentBuilder(mDocument);

		Range elemRange = new Range();
		ElementIterator iter = mDocument.getElementIterator(closedRange,
				ElementIterator.SHOW_ALL, null);

		while (iter.hasNext()) {
			DocumentElement elem = iter.nextElement();
			int elemType = elem.getType();
			elemRange.setRange(elem.getModelOffset(), elem.getTotalModelLength());
			boolean intersects = range.intersects(elemRange);

			// Elements outside the range are copied unchanged. Before the copy, element types
			// other than text, white space, entity and start tag close the reopened tags, while
			// those four types reopen them.
			if (!intersects) {
				if (elemType != DocumentElement.TEXT_ELEMENT
						&& elemType != DocumentElement.WHITE_ELEMENT
						&& elemType != DocumentElement.ENTITY_ELEMENT
						&& elemType != DocumentElement.TAG_ELEMENT) {
					checkCloseTags();
				} else {
					checkOpenTags();
				}

				// An end tag matching the stack top is dropped while the tags are closed, since
				// its start tag was already closed.
				if (!checkAddEndTag(elem)) {
					mFragmentBuilder.addAdoptedElem(elem);
					mFragmentOffset += elem.getModelLength();
				}

				continue;
			}

			if (elemType == DocumentElement.TAG_ELEMENT
					&& ElementUtil.isSameTag(elem, null, tagNameToRemove)
					&& checkModifyTag((TagElem) elem, attrNameToRemove, range, iter)) {
				// The matching tag was unwrapped or rewritten, so the stack is rebuilt from the
				// builder's opened tags at the next intersecting element.
				mOpenedTagsStack.clear();
				continue;
			}

			if (mOpenedTagsStack.isEmpty()) {
				computeOpenedTags(tagNameToRemove, attrNameToRemove);
			}

			if (mOpenedTagsStack.isEmpty()) {
				mFragmentBuilder.addAdoptedElem(elem);
				mFragmentOffset += elem.getModelLength();
			} else if (elemType == DocumentElement.TEXT_ELEMENT
					|| elemType == DocumentElement.WHITE_ELEMENT) {
				// split the element at the range bounds
				DocumentElement[] splitElems = DocModifierUtil.splitElem(elem,
						range);

				// Index 0 is the part before the range and index 2 the part after it; either may
				// be null. The middle part is written between closing and reopening the stacked
				// tags, so only that part loses the format.
				if (splitElems[0] != null) {
					mFragmentBuilder.addElem(splitElems[0]);
					mFragmentOffset += splitElems[0].getModelLength();
				}
				checkCloseTags();
				mFragmentBuilder.addElem(splitElems[1]);
				mFragmentOffset += splitElems[1].getModelLength();
				if (splitElems[2] != null) {
					checkOpenTags();
					mFragmentBuilder.addElem(splitElems[2]);
					mFragmentOffset += splitElems[2].getModelLength();
				}
			} else {
				checkCloseTags();
				if (!checkAddEndTag(elem)) {
					mFragmentBuilder.addAdoptedElem(elem);
					mFragmentOffset += elem.getModelLength();
				}
			}
		}

		checkCloseTags();
		DocFragmentElem fragment = mFragmentBuilder.getFragment();
		fragment.setFormatted(true);
		// The marker range is relative to the fragment start: a closed range at offset 4 and a
		// tracked range of (10,5) give (6,5).
		fragment.setMarkerRange(new Range(mUpdatedRange.mOffset
				- closedRange.mOffset, mUpdatedRange.mLength));
		// The caller's range is overwritten with the closed range the fragment was built from.
		range.setRange(closedRange);

		return fragment;
	}

	/**
	 * A change at or before the tracked start shifts the range, a change inside it resizes it, and
	 * a change after it is ignored. With range (10,5), a delta of 3 at offset 8 gives (13,5), and
	 * the same delta at offset 12 gives (10,8).
	 */
	private void updateRange(int delta, boolean updateFragmentOffset) {
		if (mFragmentOffset <= mUpdatedRange.mOffset) {
			mUpdatedRange.mOffset += delta;
		} else if (mFragmentOffset < mUpdatedRange.mOffset + mUpdatedRange.mLength) {
			mUpdatedRange.mLength += delta;
		}

		if (updateFragmentOffset) {
			mFragmentOffset += delta;
		}
	}

	/**
	 * Pops the stack when elem is the end tag of the top tag, and removes that end tag's length
	 * from the tracked range. It returns true, telling the caller not to copy the end tag, only
	 * while the tags are closed.
	 */
	private boolean checkAddEndTag(DocumentElement elem) {
		int elemType = elem.getType();

		if (elemType != DocumentElement.END_TAG_ELEMENT || mOpenedTagsStack.isEmpty()) {
			return false;
		}

		TagElem stackTag = (TagElem) mOpenedTagsStack.peek();

		if (!ElementUtil.isSameTag(stackTag, elem)) {
			return false;
		}

		updateRange(-elem.getModelLength(), false);
		mOpenedTagsStack.pop();

		return !mAreTagsOpened;
	}

	/**
	 * @return true if the tag was removed or had its attribute removed
	 */
	private boolean checkModifyTag(TagElem tag, String attrNameToRemove,
			Range modifRange, ElementIterator iter) {
		// Only a tag whose content DocModifierUtil.rangeContainsTagContent accepts is changed;
		// otherwise the caller treats the tag as partly covered.
		if (!DocModifierUtil.rangeContainsTagContent(modifRange, tag)) {
			return false;
		}

		if (attrNameToRemove == null) {
			addIterTagChildren(iter, tag);
		} else {
			if (tag.getAttributeValue(attrNameToRemove) == null) {
				return false;
			}

			// Dropping the only attribute would leave a bare tag, so the tag is removed entirely,
			// as when removing by name.
			if (tag.getAttributeNames().size() == 1) {

				addIterTagChildren(iter, tag);

			} else {
				// Otherwise a clone without the attribute is opened in the fragment and
				// regenerated, and the range is adjusted by the change in length.
				int oldLen = tag.getModelLength();
				TagElem tagClone = (TagElem) tag.clone(false);

				tagClone.setAttributeValue(attrNameToRemove, null);
				mFragmentBuilder.addOpenedTag(tagClone);
				mDocument.getGenerator().generateTag(tagClone, false);

				int newLen = tagClone.getModelLength();

				mFragmentOffset += newLen;
				updateRange(newLen - oldLen, false);
			}
		}

		return true;
	}

	/**
	 * Consumes the shared iterator up to the tag's end tag, copying everything in between and
	 * dropping both tags' lengths from the range. The main loop then resumes after the end tag.
	 */
	private void addIterTagChildren(ElementIterator iter, TagElem tag) {
		updateRange(-tag.getModelLength(), false);

		DocumentElement endTag = ElementUtil.getEndTag(tag);

		assert endTag != null;

		while (iter.hasNext()) {
			DocumentElement elem = iter.nextElement();

			if (elem == endTag) {
				updateRange(-endTag.getModelLength(), false);
				return;
			}

			mFragmentBuilder.addAdoptedElem(elem);
			mFragmentOffset += elem.getModelLength();
		}
		assert false;
	}

	private void computeOpenedTags(String tagNameToRemove,
			String attrNameToRemove) {
		// Marks the tags as open because they are taken from tags the builder currently has open.
		// The first opened tag matching the name, and the attribute if one is given, is pushed
		// along with every tag opened after it.
		mOpenedTagsStack.clear();
		mAreTagsOpened = true;
		int count = mFragmentBuilder.countOpenedTags();

		for (int i = 0; i < count; i++) {
			TagElem openedTag = mFragmentBuilder.getOpenedTag(i);

			if (!mOpenedTagsStack.isEmpty()
					|| (ElementUtil.isSameTag(openedTag, null, tagNameToRemove)
							&& (attrNameToRemove == null || openedTag.getAttributeValue(attrNameToRemove) != null))) {

				mOpenedTagsStack.push(openedTag);
			}
		}
	}

	private void checkCloseTags() {
		if (mOpenedTagsStack.isEmpty() || !mAreTagsOpened) {
			return;
		}

		Generator generator = mDocument.getGenerator();
		// Pops from a clone so the stack survives for checkOpenTags; the innermost tag is closed
		// first.
		Stack stack = (Stack) mOpenedTagsStack.clone();

		while (!stack.isEmpty()) {
			TagElem tag = (TagElem) stack.pop();

			// A tag left with no children is removed rather than closed, and its length is taken
			// back from the offset and the range.
			if (mFragmentBuilder.isLastOpenedTag(tag)) {
				TagElem fragmentTag = mFragmentBuilder
						.getOpenedTag(mFragmentBuilder.countOpenedTags() - 1);

				if (fragmentTag.getChildrenCount() == 0) {
					mFragmentBuilder.removeTopTag();
					updateRange(-fragmentTag.getModelLength(), true);
					continue;
				}
			}

			// The end tag is generated so its model length is known before the range and offset
			// grow by it.
			DocumentElement endTag = DocumentUtil.createEndTagElem(tag);

			mFragmentBuilder.addElem(endTag);
			generator.generate(endTag, false);
			updateRange(endTag.getModelLength(), true);
		}

		mAreTagsOpened = false;
	}

	private void checkOpenTags() {
		if (mOpenedTagsStack.isEmpty() || mAreTagsOpened) {
			return;
		}

		// Reopens clones from the bottom of the stack up, which keeps the original nesting.
		for (int i = 0; i < mOpenedTagsStack.size(); i++) {
			TagElem tag = (TagElem) mOpenedTagsStack.get(i);
			TagElem tagClone = (TagElem) tag.clone(false);

			mFragmentBuilder.addOpenedTag(tagClone);
			updateRange(tagClone.getModelLength(), true);
		}

		mAreTagsOpened = true;
	}

	private Stack mOpenedTagsStack = new Stack();
	private boolean mAreTagsOpened;
	private FragmentBuilder mFragmentBuilder;
	private int mFragmentOffset;
	private Range mUpdatedRange;
}
