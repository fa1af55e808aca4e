package com.m7.wide.mldoc.internal;

import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.parser.Generator;

import java.util.Stack;

/**
 * Builds a fragment with a stack of open tags. The fragment itself sits at the bottom and is not
 * counted as an open tag.
 */
public class FragmentBuilder
{
	private Document mDocument;
	private DocFragmentElem mFragment;

	// Stack containing opened tags.
	private Stack mStack;

	/**
	 * Creates a new FragmentBuilder object.
	 *
	 * @param document the document the fragment is built for.
	 */
	public FragmentBuilder(Document document)
	{
		mDocument = document;
		mFragment = new DocFragmentElem(document);
		mStack = new Stack();
		push(mFragment);
	}

	/**
	 * Returns fragment built by this builder.
	 *
	 * @return fragment associated with the builder.
	 */
	public DocFragmentElem getFragment()
	{
		// Closes still-open tags innermost first with new type-4 elements. For example, the stack
		// [fragment, div, b] closes b, then div. Afterwards the stack is empty.
		if (mStack.size() > 1)
		{
			Generator generator = mDocument.getGenerator();

			while (true)
			{
				DocumentElement startTag = pop();

				if (startTag == mFragment)
					break;

				DocumentElement endTag = mDocument.createTagElement(4,
				  startTag.getTagPrefix(), startTag.getTagDefinition().getName());

				generator.generate(endTag, false);
				startTag.getParent().appendChild(endTag);
			}
		}

		return mFragment;
	}

	public void addAdoptedElem(DocumentElement elem)
	{
		addAdoptedElem(elem, null);
	}

	/**
	 * Add adopted element to the fragment. Adopted element is an element
	 * in the source document so that it can be used by comparing addresses
	 * to find close tag. If range is specified, only the content within
	 * the range is clone and adopted.
	 *
	 * @param elem adopted element.
	 * @param range range within the elem to be cloned.
	 */
	public void addAdoptedElem(DocumentElement elem, Range range)
	{
		assert elem.isAdopted();

		// With a range, elements of type 5 or 6 are cloned only for their overlapping text.
		DocumentElement elemClone = (range != null) ? cloneElem(elem, range) : elem.clone(
			  false);
		DocumentElement topElem = peek();
		int elemType = elem.getType();

		if (elemType == DocumentElement.TAG_ELEMENT)
		{
			// A type-3 element is pushed only if its source has a matching end tag, so unmatched
			// start tags never stay open.
			if (ElementUtil.getEndTag(elem) != null)
				push(elemClone, elem);
		}
		else if (elemType == DocumentElement.END_TAG_ELEMENT)
		{
			DocumentElement startTag = ElementUtil.getStartTag(elem);

			if (startTag != null)
			{
				// With no open tag on top, the start tag lies outside the fragment. A clone of it
				// is added after moveElemChildren runs on the fragment and the clone.
				if (topElem != mFragment)
				{
					assert ElementUtil.isSameTag(elem, topElem);
					pop();
					topElem = peek();
				}
				else
				{
					DocumentElement startTagClone = startTag.clone(false);

					DocModifierUtil.moveElemChildren(topElem, startTagClone, null);
					topElem.appendChild(startTagClone);
				}
			}
		}

		// After a pop, the clone lands as a sibling of the start tag it closed.
		topElem.appendChild(elemClone);
	}

	/**
	 * Add newly created element to the fragment.
	 * A close tag created here is just appended to the fragment.
	 *
	 * @param elem element to be added.
	 */
	public void addElem(DocumentElement elem)
	{
		assert !elem.isAdopted();

		DocumentElement topElem = peek();
		int elemType = elem.getType();

		// A type-4 element pops the top only when it matches the top tag. Otherwise it is just
		// appended.
		if (elemType == DocumentElement.END_TAG_ELEMENT)
		{
			assert topElem != mFragment;
			assert ElementUtil.isSameTag(elem, topElem);

			// <p>definition<br></p>
			// <p>abc<i>abc<p>xyz</p>xyz</i></p>
			if (topElem != mFragment && ElementUtil.isSameTag(elem, topElem))
			{
				pop();
				topElem = peek();
			}
		}

		topElem.appendChild(elem);
	}

	/**
	 * Add a opened tag to the fragment.
	 *
	 * @param tag opened tag to be added.
	 */
	public void addOpenedTag(TagElem tag)
	{
		assert !tag.isAdopted();

		DocumentElement topElem = peek();

		push(tag);
		topElem.appendChild(tag);
	}

	/**
	 * Remove the topmost start opened tag.
	 */
	public void removeTopTag()
	{
		// Only valid while countOpenedTags() is above zero; otherwise the fragment itself would be
		// popped.
		DocumentElement topTag = pop();

		topTag.getParent().removeChild(topTag);
	}

	/**
	 * Returns the number of opened tags.
	 *
	 * @return the number of opened tags.
	 */
	public int countOpenedTags()
	{
		// The size is 0 after getFragment has closed tags, hence the clamp at 0.
		int count = mStack.size() - 1;

		return Math.max(count, 0);
	}

	/**
	 * Returns the opened tag specified by index.
	 * Tag elements are opened in such a way that first element comes at
	 * index 0.
	 *
	 * @param tagIndex sequence number of opened tag with 0 based index.
	 *
	 * @return the opened tag specified by index.
	 */
	public TagElem getOpenedTag(int tagIndex)
	{
		// The index is shifted by one past the fragment at the bottom, so index 0 reads stack
		// element 1.
		return (TagElem)((StackItem)mStack.elementAt(tagIndex + 1)).mElem;
	}

	/**
	 * Returns the adopted element corresponding to the opened tag.
	 *
	 * @param tag opened tag.
	 *
	 * @return the adopted element corresponding to the opened tag.
	 */
	public TagElem getAdoptedOpenedTag(TagElem tag)
	{
		int count = countOpenedTags();

		for (int i = 0; i < count; i++)
		{
			TagElem t = getOpenedTag(i);

			// Tags are compared by identity. Tags from addOpenedTag have no adopted element, so
			// null is returned for them.
			if (t == tag)
				return(TagElem)((StackItem)mStack.elementAt(i + 1)).mAdoptedElem;
		}

		assert false;
		return null;
	}

	/**
	 * Compares with isSameTag, not identity.
	 */
	public boolean isLastOpenedTag(TagElem formatTag)
	{
		int count = countOpenedTags();

		if (count != 0)
		{
			TagElem openedTag = getOpenedTag(count - 1);

			if (openedTag != null)
				return ElementUtil.isSameTag(openedTag, formatTag);
		}

		return false;
	}

	/**
	 * Clones element if it is not a WS or TEXT element.
	 * If it is a text or WS, clone text within the range.
	 *
	 * @param elem original elem.
	 * @param range range to be cloned.
	 *
	 * @return cloned element.
	 */
	private DocumentElement cloneElem(DocumentElement elem, Range range)
	{
		int elemType = elem.getType();

		if ((elemType != DocumentElement.TEXT_ELEMENT) && (elemType != DocumentElement.WHITE_ELEMENT))
			return elem.clone(false);

		Range elemRange = new Range(elem.getModelOffset(), elem.getModelLength());

		// Fully covered text is cloned whole. For example, element 20 with length 10 and range 25
		// to 40 give new text 25 to 30.
		if (range.contains(elemRange))
			return elem.clone(false);

		boolean b = range.intersection(elemRange, elemRange);
		assert b;

		DocumentElement cloned = mDocument.createElement(elemType);
		cloned.setText(mDocument.getText(elemRange.mOffset, elemRange.mLength));
		return cloned;
	}

	private DocumentElement pop()
	{
		StackItem si = (StackItem)mStack.pop();
		return si.mElem;
	}

	private DocumentElement peek()
	{
		StackItem si = (StackItem)mStack.peek();
		return si.mElem;
	}

	private void push(DocumentElement elem, DocumentElement adoptedElem)
	{
		mStack.push(new StackItem(elem, adoptedElem));
	}

	private void push(DocumentElement elem)
	{
		mStack.push(new StackItem(elem, null));
	}

	private static class StackItem
	{
		DocumentElement mElem;
		DocumentElement mAdoptedElem;

		/**
		 * Creates a new StackItem object.
		 *
		 * @param elem the element on the stack.
		 * @param adoptedElem the adopted element it was cloned from, or null.
		 */
		StackItem(DocumentElement elem, DocumentElement adoptedElem)
		{
			mElem = elem;
			mAdoptedElem = adoptedElem;
		}
	}
}
