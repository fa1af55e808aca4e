/*
 * Holds a piece of scanned text together with its half-open range; the fields are public so that
 * they can be set directly, and the nested comparator sorts instances into source order.
 */
package com.m7.wide.mldoc.parser;

import java.util.Comparator;

/**
 * A scanned substring and its position [start, end) in the scanned text.
 */
public class StringPos {
	public String string;
	public int start;
	public int end;

	public StringPos(String string, int start, int end) {
		this.string = string;
		this.start = start;
		this.end = end;
	}

	public String getString() {
		return string;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return string;
	}

	/**
	 * Orders StringPos objects by their start offset, that is in source order.
	 */
	public static class StringPosComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			// Positions with the same start are ordered by end, so two positions compare equal
			// only when both offsets match; for example [3,5) sorts before [3,7).
			int d = ((StringPos) o1).start - ((StringPos) o2).start;
			return d != 0 ? d : ((StringPos) o1).end - ((StringPos) o2).end;
		}
	}
}
