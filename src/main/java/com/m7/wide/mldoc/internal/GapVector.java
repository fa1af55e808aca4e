/*
 * Gap buffer: the content is the array minus the span from gapStart to gapEnd. replace first
 * slides the gap to the edit point, so inserts fill the gap and removals widen it. The array is
 * typed as Object so that subclasses can back it with a primitive array, copied through
 * System.arraycopy.
 */
package com.m7.wide.mldoc.internal;

/**
 * An array with a gap at the place of the last edit, so that edits near each other move few
 * items. Subclasses give the array type (allocateArray) and its length (getArrayLength).
 */
public abstract class GapVector {
	private Object mArray;
	private int mGapStart;
	private int mGapEnd;

	public GapVector(int initialLength) {
		mArray = allocateArray(initialLength);
		mGapStart = 0;
		mGapEnd = initialLength;
	}

	protected abstract Object allocateArray(int len);

	protected abstract int getArrayLength();

	protected final Object getArray() {
		return mArray;
	}

	protected final int getGapStart() {
		return mGapStart;
	}

	protected final int getGapEnd() {
		return mGapEnd;
	}

	/**
	 * Removes rmSize items at rmOffset and puts the first addSize items of addItems (an array of
	 * the subclass's type, or null when addSize is 0) in their place.
	 */
	protected void replace(int rmOffset, int rmSize, Object addItems, int addSize) {
		// Example: length 10, gap [3,7), replace(5,1,x,2). The gap moves to [5,9) and widens to
		// [5,10). Then x fills 5 and 6, and the gap becomes [7,10).
		moveGap(rmOffset);
		// the removed items join the gap
		mGapEnd += rmSize;
		if (addSize == 0)
			return;
		if (mGapEnd - mGapStart < addSize)
			resize(addSize);
		System.arraycopy(addItems, 0, mArray, mGapStart, addSize);
		mGapStart += addSize;
	}

	/**
	 * Moves the gap so that it starts at offset (an index in the content, without the gap).
	 */
	private void moveGap(int offset) {
		if (offset == mGapStart)
			return;
		int gapSize = mGapEnd - mGapStart;
		if (offset < mGapStart) {
			int n = mGapStart - offset;
			System.arraycopy(mArray, offset, mArray, mGapEnd - n, n);
		} else {
			int n = offset - mGapStart;
			System.arraycopy(mArray, mGapEnd, mArray, mGapStart, n);
		}
		mGapStart = offset;
		mGapEnd = offset + gapSize;
	}

	/**
	 * Grows the array so that the gap holds at least needed items.
	 */
	private void resize(int needed) {
		// getArrayLength must still report the old array here, since mArray is swapped only after
		// copying.
		int oldLength = getArrayLength();
		int used = oldLength - (mGapEnd - mGapStart);
		// Doubling leaves room for later inserts: for example, 7 used plus 3 needed gives 20, and
		// the length is never less than 16.
		int newLength = Math.max(2 * (used + needed), 16);
		Object newArray = allocateArray(newLength);
		int tail = oldLength - mGapEnd;
		System.arraycopy(mArray, 0, newArray, 0, mGapStart);
		// The tail goes to the end of the new array, so all the extra space becomes gap while
		// mGapStart stays put.
		System.arraycopy(mArray, mGapEnd, newArray, newLength - tail, tail);
		mArray = newArray;
		mGapEnd = newLength - tail;
	}
}
