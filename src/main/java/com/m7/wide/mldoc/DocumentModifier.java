/*
 * Range-based edits of a Document: replace with text or a fragment, copy and paste fragments, or
 * insert a line separator.
 */
package com.m7.wide.mldoc;

/**
 * Edits the text and the element tree of a Document (see Document.getModifier()).
 */
public interface DocumentModifier {
	void replace(Range originalRange, String updatedText);

	void replace(Range originalRange, DocFragmentElem sourceFragment);

	void paste(Range destRange, DocFragmentElem copiedFragment);

	DocFragmentElem copy(Range range);

	void replaceByLineSeparator(Range range, boolean backward);
}
