/*
 * Stores editable text in a char gap buffer built on GapVector: characters share one array with an
 * unused gap, logical offsets skip over that gap, and every edit goes through replace.
 */
package com.m7.wide.mldoc;

import com.m7.wide.mldoc.internal.GapVector;

import java.text.CharacterIterator;

import javax.swing.text.Segment;

public class CharacterContent extends GapVector {
  public CharacterContent() {
    this(10);
  }

  public CharacterContent(int initialLength) {
    super(initialLength);
  }

  public CharacterContent(String str) {
    super(str.length());
    insert(0, str);
  }

  public int length() {
    // Logical length is the array size minus the gap, e.g. an array of 20 with a gap from 5 to 12
    // holds 13 characters.
    return getArrayLength() - (getGapEnd() - getGapStart());
  }

  public CharacterIterator iterator() {
    return new CharacterContentIter(this);
  }

  public String getString(int offset, int len) {
    StringBuffer buffer = new StringBuffer(len);
    Segment segment = new Segment();
    segment.setPartialReturn(true);
    // The loop is needed because a partial-return segment stops at the gap; a range across the gap
    // takes two passes, and a zero length gives an empty string.
    while (len > 0) {
      getSegment(offset, len, segment);
      buffer.append(segment.array, segment.offset, segment.count);
      len -= segment.count;
      offset += segment.count;
    }
    return buffer.toString();
  }

  public String toString() {
    return getString(0, length());
  }

  public char getChar(int offset) {
    assert offset >= 0 && offset < length();

    char[] array = (char[]) getArray();
    int gapStart = getGapStart();
    if (offset < gapStart) {
      return array[offset];
    } else {
      // Offsets at or after the gap start are shifted by the gap width; with a gap from 5 to 12,
      // offset 7 reads array[14].
      return array[offset + getGapEnd() - gapStart];
    }
  }

  public void getSegment(int offset, int length, Segment chars) {
    int end = offset + length;
    assert offset >= 0 && end >= 0 && end <= length() && offset <= length();

    int g0 = getGapStart();
    int g1 = getGapEnd();
    char[] array = (char[]) getArray();
    if (end <= g0) {
      chars.array = array;
      chars.offset = offset;
    } else if (offset >= g0) {
      chars.array = array;
      chars.offset = g1 + offset - g0;
    } else {
      int before = g0 - offset;
      // A partial segment gets only the part before the gap, with count set to that part, so
      // callers must loop; otherwise both halves are copied into a new array.
      if (chars.isPartialReturn()) {
        chars.array = array;
        chars.offset = offset;
        chars.count = before;
        return;    //by-pass copying
      } else {
        chars.array = new char[length];
        chars.offset = 0;
        System.arraycopy(array, offset, chars.array, 0, before);
        System.arraycopy(array, g1, chars.array, before, length - before);
      }
    }
    chars.count = length;
  }

  public void insert(int offset, String str) {
    replace(offset, 0, str);
  }

  public void append(String str) {
    replace(length(), 0, str);
  }

  public void remove(int offset, int length) {
    replace(offset, length, null);
  }

  public void replace(int offset, int length, String str) {
    assert offset >= 0 && offset + length <= length();

    char[] chars;
    int replaceLen;

    if (str != null) {
      if (str.length() == 1) {
        // One-character strings reuse a single static array shared by all instances instead of
        // allocating a new one.
        mTempChars[0] = str.charAt(0);
        chars = mTempChars;
        replaceLen = 1;
      } else {
        chars = str.toCharArray();
        replaceLen = chars.length;
      }
    } else {
      chars = null;
      replaceLen = 0;
    }

    // Equal lengths are applied as a removal followed by an insertion of the same count at that
    // offset.
    if (length != replaceLen) {
      replace(offset, length, chars, replaceLen);
    } else {
      replace(offset, length, null, 0);
      replace(offset, 0, chars, length);
    }

  }

  protected Object allocateArray(int length) {
    return new char[length];
  }

  protected int getArrayLength() {
    char[] carray = (char[]) getArray();
    return carray.length;
  }

  private static char[] mTempChars = new char[1];

}
