/*
 * Lets a scanner read, cut and search its source text through a movable window, so that indices
 * stay relative to the window after setStartAt has moved it past text already consumed.
 */
package com.m7.wide.mldoc.parser;

/**
 * Indexed access to the text a Scanner reads. All indices are relative to the start of the
 * reader's window (see setStartAt).
 */
public interface SourceReader {
	int length();

	char charAt(int index);

	String substring(int beginIndex);

	String substring(int beginIndex, int endIndex);

	String getText();

	int indexOf(String str, int fromIndex);

	/**
	 * Moves the start of the window by offset characters.
	 */
	void setStartAt(int offset);
}
