/*
 * Static searches over document elements, used to test fragments for tags and to match tags
 * against lists.
 */
package com.m7.wide.mldoc.html.internal;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;

import java.util.List;

public class HtmlDocModifierUtil {

	/**
	 * Depth-first search that also checks elem itself. A tag named in filterNames hides its whole
	 * subtree, so a tr inside a table is not reported when table is the filter.
	 */
	public static boolean hasChildTag(DocumentElement elem, String[] names,
			String[] filterNames) {
		if (elem.getType() == DocumentElement.TAG_ELEMENT) {
			if (filterNames != null && findTag(elem, filterNames)) {
				return false;
			}

			if (findTag(elem, names)) {
				return true;
			}
		}

		int childCount = elem.getChildrenCount();

		for (int i = 0; i < childCount; i++) {
			DocumentElement child = elem.getChild(i);

			if (hasChildTag(child, names, filterNames)) {
				return true;
			}
		}

		return false;
	}

	public static TagElem findAncestor(DocumentElement elem, String tagPrefix,
			String tagName) {
		while (true) {
			elem = elem.getParent();

			// Stops at the first parent that is not a tag element and returns null.
			if (elem == null || elem.getType() != DocumentElement.TAG_ELEMENT) {
				return null;
			}

			if (ElementUtil.isSameTag(elem, tagPrefix, tagName)) {
				return (TagElem) elem;
			}
		}
	}

	/**
	 * Matches by isSameTag alone and ignores attributes, unlike findEqualTag.
	 */
	public static TagElem findSameTag(TagElem tag, List tagList) {
		int count = tagList.size();

		for (int i = 0; i < count; i++) {
			TagElem tag2 = (TagElem) tagList.get(i);

			if (ElementUtil.isSameTag(tag, tag2)) {
				return tag2;
			}
		}

		return null;
	}

	public static TagElem findEqualTag(TagElem tag, List tagList) {
		int count = tagList.size();

		for (int i = 0; i < count; i++) {
			TagElem tag2 = (TagElem) tagList.get(i);

			// An identical object matches at once; otherwise a tag must have the same name and
			// equal attribute values.
			if (tag == tag2) {
				return tag2;
			}

			if (ElementUtil.isSameTag(tag, tag2)
					&& tag.getAttributeValues().equals(tag2.getAttributeValues())) {
				return tag2;
			}
		}

		return null;
	}

	private static boolean findTag(DocumentElement elem, String[] names) {
		int count = names.length;

		for (int i = 0; i < count; i++) {
			if (ElementUtil.isSameTag(elem, null, names[i])) {
				return true;
			}
		}

		return false;
	}
}
