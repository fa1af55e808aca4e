package com.m7.wide.mleditor.internal;

import com.m7.wide.mldoc.internal.MutableInteger;
import com.m7.wide.mldoc.internal.MutableIntegerPool;

import java.util.ArrayList;

/**
 * Stores only each range's end. Range i runs from the previous end, or 0, to its own end, so ends
 * must strictly increase. Example: ends 5, 8, 12 give [0,5), [5,8) and [8,12).
 */
public class RangeList extends ArrayList {
	public static interface RangeListElement {
		public int getRangeEnd();

		public void setRangeEnd(int end);
	}

	public RangeList() {}

	public RangeList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * @param rangeIndex index of a range.
	 * @param start out-- beginning of the range.
	 * @param end out-- end offset. The end offset does not belong to the range but is one past the last offset that is.
	 */
	public void getRangeOffsets(int rangeIndex, MutableInteger start, MutableInteger end) {
		RangeListElement rle = (RangeListElement) get(rangeIndex);
		if (rangeIndex == 0) {
			start.value = 0;
		}
		else {
			RangeListElement rle0 = (RangeListElement) get(rangeIndex - 1);
			start.value = rle0.getRangeEnd();
		}
		end.value = rle.getRangeEnd();
	}

	public int getRangeLen(int rangeIndex) {
		RangeListElement rle = (RangeListElement) get(rangeIndex);
		int end = rle.getRangeEnd();
		if (rangeIndex == 0) {
			return end;
		}
		RangeListElement rle0 = (RangeListElement) get(rangeIndex - 1);
		return end - rle0.getRangeEnd();
	}

	public int getRangeStart(int rangeIndex) {
		// A negative index gives 0.
		return (rangeIndex <= 0) ? 0 : ((RangeListElement) get(rangeIndex - 1)).getRangeEnd();
	}

	public int getRangeEnd(int rangeIndex) {
		return (rangeIndex < 0) ? 0 : ((RangeListElement) get(rangeIndex)).getRangeEnd();
	}

	public int findRangeIndex(int offset) {
		return findRangeIndex(offset, true);
	}

	/**
	 * @param offset may be any offset <= to the end of the ranges.
	 * @param isForwardBias if false, an offset at the start of a range is assigned to the preceding range.
	 * @return the index of the range containing the offset. If the offset is after the ranges' end, returns the last range index.
	 */
	public int findRangeIndex(int offset, boolean isForwardBias) {
		// With one range no search is done and the result is 0. With none it is -1, which
		// findIntersection treats as no intersection.
		int index = size() - 1;
		if (index > 0) {
			index = binarySearch(offset);
			// Example with ends 5 and 8: offset 5 gives 1 forward and 0 backward.
			if (!isForwardBias && index > 0 && (getRangeStart(index) == offset)) {
				--index;
			}
		}
		return index;
	}

	/**
	 * Adds "count" to all ranges from startRangeIndex to the number of ranges.
	 */
	public void addToRanges(int startRangeIndex, int count) {
		addToRanges(startRangeIndex, count, -1);
	}

	/**
	 * Adds "countAdd" to countRanges ranges starting at startRangeIndex, or to all following ranges if countRanges is negative.
	 */
	public void addToRanges(int startRangeIndex, int countAdd, int countRanges) {
		// The first range grows by countAdd. Later shifted ranges keep their length, and the range
		// right after a limited run changes by -countAdd.
		if (countAdd == 0) {
			return;
		}
		if (countRanges < 0) {
			countRanges = size() - startRangeIndex;
			if (countRanges <= 0) {
				return;
			}
		}
		while (--countRanges >= 0) {
			RangeListElement rle = (RangeListElement) get(startRangeIndex);
			rle.setRangeEnd(rle.getRangeEnd() + countAdd);
			++startRangeIndex;
		}
	}

	/**
	 * Intersect a range with the list of ranges in the range list.
	 * <p>Sets the range index and count fields</p>
	 *
	 * @param offset start offset of the range to intersect.
	 * @param len length of the range to intersect.
	 * @return the number of ranges intersected.
	 */
	public int findIntersection(int offset, int len, RangeListIntersection intersection) {
		// Example with ends 5, 8, 12, offset 3 and len 7: start 0 (startCount 3, 2 chars), end 2
		// (endCount 2, 2 chars), enclosed range 1 only.
		intersection.startIndex = findRangeIndex(offset);
		if (intersection.startIndex < 0) {
			intersection.enclosedIndex = intersection.enclosedCount =
				intersection.startIndex = intersection.startCount = intersection.startIntersectedCount =
					intersection.endIndex = intersection.endCount = intersection.endIntersectedCount = 0;
			return 0;
		}
		int endOffset = offset + len;
		intersection.startCount = offset - getRangeStart(intersection.startIndex);
		int firstEnd = getRangeEnd(intersection.startIndex);
		intersection.startIntersectedCount = Math.min(firstEnd, endOffset) - offset;
		if (endOffset <= getRangeEnd(intersection.startIndex)) {
			intersection.endIndex = intersection.startIndex;
		}
		else {
			intersection.endIndex = findRangeIndex(endOffset, false);
		}
		int intersectedCount = intersection.endIndex - intersection.startIndex + 1;
		intersection.endCount = getRangeEnd(intersection.endIndex) - endOffset;
		intersection.endIntersectedCount = getRangeLen(intersection.endIndex) - intersection.endCount;
		if (intersectedCount == 1) {
			// In a single range, the chars before the intersection are also in the end remainder.
			// Offset 1, len 2 in [0,5) gives 2.
			intersection.endIntersectedCount -= intersection.startCount;
		}
		intersection.enclosedIndex = intersection.startIndex;
		intersection.enclosedCount = intersectedCount;
		// The first range is enclosed only if the intersection starts at its start and reaches its
		// end.
		if ((intersection.startCount != 0) || (endOffset < firstEnd)) {
			++intersection.enclosedIndex;
			--intersection.enclosedCount;
		}
		if (intersection.endCount != 0) {
			--intersection.enclosedCount;
		}
		// A single partly covered range would otherwise count -1.
		if (intersection.enclosedCount < 0) {
			intersection.enclosedCount = 0;
		}
		return intersectedCount;
	}

	public static class RangeListIntersection {
		int enclosedIndex; // first range wholly enclosed in the intersected range.
		int enclosedCount; // count of ranges wholly enclosed.
		int startIndex; // first range intersected.
		int startCount; // offset of the intersection within the first range.
		int startIntersectedCount; // count of chars intersected in the first range.
		int endIndex; // last range intersected.
		int endCount; // count of chars of the last range after the intersection.
		int endIntersectedCount; // count of chars intersected in the last range.
	}

	/**
	 * @param rangeIndex index of range within rangeListElements.
	 * @param oOffset in/out-- location in range.
	 * @param oLen in/out-- length.
	 */
	public void adjustOffsetAndLen(int rangeIndex, MutableInteger oOffset, MutableInteger oLen) {
		// Clips [offset, offset+len) to the range. For range [5,8), offset 3 and len 4 become
		// offset 5 and len 2.
		MutableInteger rangeStart = MutableIntegerPool.borrow();
		MutableInteger rangeEnd = MutableIntegerPool.borrow();
		getRangeOffsets(rangeIndex, rangeStart, rangeEnd);

		int offset = oOffset.value;
		int len = oLen.value;
		assert offset >= 0 && offset <= rangeEnd.value;
		assert len >= 0;

		int lastOffset = offset + len;
		if (offset < rangeStart.value) {
			oOffset.value = rangeStart.value;
		}
		if (lastOffset > rangeEnd.value) {
			lastOffset = rangeEnd.value;
		}
		oLen.value = lastOffset - oOffset.value;

		MutableIntegerPool.free(rangeStart);
		MutableIntegerPool.free(rangeEnd);
	}

	public void setRangeEnd(int rangeIndex, int end) {
		RangeListElement rle = (RangeListElement) get(rangeIndex);
		rle.setRangeEnd(end);
	}

	public void addToRange(int rangeIndex, int count) {
		RangeListElement rle = (RangeListElement) get(rangeIndex);
		rle.setRangeEnd(rle.getRangeEnd() + count);
		// Only this end moves, so the next range shrinks by count.
		assert getRangeLen(rangeIndex) > 0;
	}

	/**
	 * A binary search worker for findRangeIndex().
	 * <p>Finds the first range whose end lies after offset; an offset equal to a range end moves to the next range.
	 * Offsets past the last range end give the last range index.</p>
	 */
	private int binarySearch(int offset) {
		// Needs at least two ranges.
		int count = size();
		int maxRangeIndex = count - 1;
		assert maxRangeIndex > 0;

		int rangeIndex = 0;
		int rangeEnd = ((RangeListElement) get(0)).getRangeEnd();
		// An offset up to the first end skips the search and stays at 0.
		if (offset > rangeEnd) {
			rangeEnd = ((RangeListElement) get(maxRangeIndex)).getRangeEnd();
			if (offset <= rangeEnd) {
				int low = 0;
				int high = maxRangeIndex;
				int i;
				do {
					i = (low + high) / 2;
					RangeListElement rle = (RangeListElement) get(i);
					int v = rle.getRangeEnd();
					int sign = v - offset;
					if (sign == 0) {
						rangeEnd = offset;
						rangeIndex = i;
						break;
					}
					else if (sign > 0) {
						high = i - 1;
						rangeIndex = i;
						rangeEnd = v;
					}
					else {
						low = i + 1;
					}
				} while (high >= low);
			}
			else {
				// Past every end it clamps to the last range.
				rangeIndex = count;
			}
		}

		if (rangeIndex > maxRangeIndex) {
			rangeIndex = maxRangeIndex;
		}
		else {
			// An offset equal to a range end belongs to the next range, except at the last one.
			if ((rangeEnd <= offset) && (rangeIndex < maxRangeIndex)) {
				++rangeIndex;
			}
		}

		return rangeIndex;
	}

	/**
	 * Checks ranges for validity. Debugging only.
	 */
	public void debugCheck() {
		int count = size();
		for (int i=0; i<count; ++i) {
			assert getRangeLen(i) > 0;
		}
	}
}
