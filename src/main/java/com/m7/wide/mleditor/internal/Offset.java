/*
 * Pairs a document offset with a forward-bias flag; the one-argument constructor and set default
 * the flag to true, and two Offsets are equal only when both fields match.
 */
package com.m7.wide.mleditor.internal;

public class Offset {
	/**
	 * Leaves the offset at 0 and the bias false, unlike the one-argument forms, which set the bias
	 * to true.
	 */
	public Offset() {}

	public Offset(int offset) {
		mOffset = offset;
		mIsForwardBias = true;
	}

	public Offset(int offset, boolean isForwardBias) {
		mOffset = offset;
		mIsForwardBias = isForwardBias;
	}

	public void set(int offset) {
		mOffset = offset;
		mIsForwardBias = true;
	}

	public void set(int offset, boolean isForwardBias) {
		mOffset = offset;
		mIsForwardBias = isForwardBias;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Offset)) {
			return false;
		}
		Offset offset = (Offset) obj;
		return (mOffset == offset.mOffset) && (mIsForwardBias == offset.mIsForwardBias);
	}

	int mOffset;
	boolean mIsForwardBias;
}
