/*
 * Implements the window over a String by keeping a single start offset. Every index is shifted by
 * that offset on the way in, and indexOf's result is shifted back on the way out; the wrapped text
 * itself is never changed.
 */
package com.m7.wide.mldoc.parser;

/**
 * A SourceReader over a String.
 */
public class StringSourceReader implements SourceReader {
	private final String mText;
	/**
	 * setStartAt adds to this value, so consecutive calls add up.
	 */
	private int mStart;

	public StringSourceReader(String text) {
		mText = text;
	}

	public int length() {
		return mText.length() - mStart;
	}

	public char charAt(int index) {
		return mText.charAt(mStart + index);
	}

	public String substring(int beginIndex) {
		return mText.substring(mStart + beginIndex);
	}

	public String substring(int beginIndex, int endIndex) {
		return mText.substring(mStart + beginIndex, mStart + endIndex);
	}

	public String getText() {
		return mText.substring(mStart);
	}

	public int indexOf(String str, int fromIndex) {
		int i = mText.indexOf(str, mStart + fromIndex);
		// A miss stays -1 instead of being shifted; a hit is made relative to the window: with
		// start 10 and a match at 14, the result is 4.
		return i < 0 ? -1 : i - mStart;
	}

	public void setStartAt(int offset) {
		mStart += offset;
	}
}
