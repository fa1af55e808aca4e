package com.m7.wide.mldoc.html.internal;

import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the adjustments to be applied before Copy/Paste operations.
 * 
 */
public class CopyPasteHandler {

	/**
	 * Creates an instance of CopyPasteHandler for the specified document.
	 * 
	 * @param document
	 *            a <code>Document</code>
	 */
	public CopyPasteHandler(Document document) {
		mDocument = document;
	}

	/**
	 * Performs adjustments on a fragment copied from the specified range. Copy
	 * operations may copy tags without their corresponding start or end tags. This
	 * method parses the content and document around the fragment to add missing tags.
	 * 
	 * @param fragment
	 *            a <code>DocFragmentElem</code>
	 * @param range
	 *            a <code>Range</code>, the one used for the copy operation
	 */
	public void adjustCopyFragment(DocFragmentElem fragment, Range range) {
		if (range.isEmpty()) {
			return;
		}

		DocumentElement elem = DocumentUtil.offsetToElement(mDocument,
				range.mOffset);

		if (elem == null) {
			return;
		}

		// Table, then list, then inline; the first check returning true ends the adjustment.
		if (checkEncloseTable(fragment, elem)) {
			return;
		}

		if (checkEncloseList(fragment, elem)) {
			return;
		}

		checkEncloseInline(fragment, range, getInlineAncestors(elem));
	}

	/**
	 * Performs adjustments on a fragment before pasting to the specified range.
	 * This method parses the content and document around the position to remove
	 * unnecessary tags that would be added to the document by the paste operation.
	 * 
	 * @param fragment
	 *            a <code>DocFragmentElem</code>
	 * @param range
	 *            a <code>Range</code> whose offset is the paste position
	 */
	public void adjustPasteFragment(DocFragmentElem fragment, Range range) {
		DocumentElement elem = DocumentUtil.offsetToElement(mDocument,
				range.mOffset);

		if (elem == null) {
			return;
		}

		if (checkRemoveList(fragment, elem)) {
			return;
		}

		checkRemoveInline(fragment, getInlineAncestors(elem));
	}

	private boolean checkEncloseTable(DocFragmentElem fragment,
			DocumentElement elem) {
		// A row outside any nested table is wrapped in a clone of the enclosing table. True is
		// returned even when no table encloses it, which skips the list and inline checks.
		if (HtmlDocModifierUtil
				.hasChildTag(fragment, new String[] { "tr" }, new String[] { "table" })) {
			DocumentElement tableTag = findElemParent(elem, null, "table");

			if (tableTag != null) {
				encloseFragment(fragment, tableTag);
			}

			return true;
		}

		if (HtmlDocModifierUtil
				.hasChildTag(fragment, new String[] { "td", "th" }, new String[] { "table" })) {
			DocumentElement trTag;

			trTag = findElemParent(elem, null, "tr");

			if (trTag != null) {
				encloseFragment(fragment, trTag);
				DocumentElement tableTag = findElemParent(trTag, null, "table");

				if (tableTag != null) {
					encloseFragment(fragment, tableTag);
				}
			}

			return true;
		}

		return false;
	}

	private boolean checkEncloseList(DocFragmentElem fragment,
			DocumentElement elem) {
		if (!HtmlDocModifierUtil
				.hasChildTag(fragment, new String[] { "li" }, new String[] {
						"ul", "ol" })) {
			return false;
		}

		// When both enclose the element, "ul" is preferred over "ol".
		DocumentElement startTag = findElemParent(elem, null, "ul");

		if (startTag == null) {
			startTag = findElemParent(elem, null, "ol");
		}

		if (startTag != null) {
			encloseFragment(fragment, startTag);
		}

		return true;
	}

	private boolean checkRemoveList(DocFragmentElem fragment,
			DocumentElement elem) {
		// Applies only when the fragment is a single start tag with an end tag, exactly two
		// children.
		DocumentElement startTag = getOneTag(fragment);

		if (startTag == null) {
			return false;
		}

		String listTagName = "ul";

		if (!ElementUtil.isSameTag(startTag, null, listTagName)) {
			listTagName = "ol";

			if (!ElementUtil.isSameTag(startTag, null, listTagName)) {
				return false;
			}
		}

		// Pasting a list into the same list type keeps only its items, avoiding a nested list.
		if (findElemParent(elem, null, listTagName) == null) {
			return false;
		}
		DocModifierUtil.removeAllChildren(fragment);
		DocModifierUtil.moveElemChildren(startTag, fragment, null);

		return true;
	}

	private void checkEncloseInline(DocFragmentElem fragment, Range range,
			List inlineAncestors) {
		int count = inlineAncestors.size();

		for (int i = 0; i < count; i++) {
			DocumentElement startTag = (DocumentElement) inlineAncestors.get(i);
			DocumentElement endTag = ElementUtil.getEndTag(startTag);

			// Only ancestors that stay open past the copied range need to wrap the fragment.
			if (!DocModifierUtil.isElemInRange(endTag, range)) {
				encloseFragment(fragment, startTag);
			}
		}
	}

	/**
	 * Removes pasted inline tags equal (same name and attribute values) to an ancestor at the
	 * paste point, keeping their children in place.
	 */
	private void checkRemoveInline(DocumentElement elem, List openedInlineTags) {
		if (openedInlineTags.isEmpty()) {
			return;
		}

		int childCount = elem.getChildrenCount();

		for (int i = 0; i < childCount; i++) {
			DocumentElement child = elem.getChild(i);
			DocumentElement endTag;

			// only inline start tags having an end tag are considered
			if (child.getType() != DocumentElement.TAG_ELEMENT
					|| (endTag = ElementUtil.getEndTag(child)) == null
					|| child.getTagDefinition().getCategory() != TagDefinition.INLINE_CATEGORY) {
				continue;
			}

			if (HtmlDocModifierUtil.findEqualTag((TagElem) child, openedInlineTags) != null) {
				// Taken before removal, so the children go where the tag pair was.
				DocumentElement refElem = endTag.getNextSibling();
				elem.removeChild(endTag);
				elem.removeChild(child);
				DocModifierUtil.moveElemChildren(child, elem, refElem);
				// Child indices changed, so this element is scanned again and the current loop
				// ends.
				checkRemoveInline(elem, openedInlineTags);

				return;
			}

			checkRemoveInline(child, openedInlineTags);
		}
	}

	private static void encloseFragment(DocFragmentElem fragment,
			DocumentElement startTag) {
		DocumentElement startTagClone = startTag.clone(false);

		fragment.wrap((TagElem) startTagClone);
	}

	private static DocumentElement findElemParent(DocumentElement elem,
			String prefix, String tagName) {
		while (true) {
			elem = elem.getParent();

			// The search stops at the root or at an element of type 1.
			if (elem == null || elem.getType() == DocumentElement.ROOT_ELEMENT) {
				return null;
			}

			if (ElementUtil.isSameTag(elem, prefix, tagName)) {
				return elem;
			}
		}
	}

	/**
	 * Nearest first; collection stops at the first ancestor of another category.
	 */
	private static List getInlineAncestors(DocumentElement elem) {
		List inlineAncestors = new ArrayList();

		while (true) {
			elem = elem.getParent();

			if (elem == null || elem.getType() == DocumentElement.ROOT_ELEMENT
					|| elem.getTagDefinition().getCategory() != TagDefinition.INLINE_CATEGORY) {
				return inlineAncestors;
			}

			inlineAncestors.add(elem);
		}
	}

	private static DocumentElement getOneTag(DocFragmentElem fragment) {
		int childCount = fragment.getChildrenCount();

		if (childCount != 2) {
			return null;
		}

		DocumentElement startTag = fragment.getChild(0);

		if (startTag.getType() != DocumentElement.TAG_ELEMENT
				|| ElementUtil.getEndTag(startTag) == null) {
			return null;
		}

		return startTag;
	}

	private Document mDocument;
}
