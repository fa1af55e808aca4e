/*
 * Walks a CharacterContent as a CharacterIterator over indices 0 to its length, reading each
 * character with getChar; the length is read on every call, so edits during a walk change the
 * bounds.
 */
package com.m7.wide.mldoc;

import java.text.CharacterIterator;

class CharacterContentIter implements CharacterIterator {
  private CharacterContent mText;
  private int mIndex;

  public CharacterContentIter(CharacterContent text) {
    mText = text;
  }

  public char first() {
    mIndex = 0;
    return current();
  }

  public char last() {
    // For empty content the index becomes -1 and current returns DONE.
    mIndex = mText.length() - 1;
    return current();
  }

  public char setIndex(int index) {
    if(index >= 0 && index <= mText.length()) {
      mIndex = index;
      return current();
    } else {
      throw new IllegalArgumentException("Invalid index");
    }
  }

  public char current() {
    if (mIndex < 0 || mIndex >= mText.length()) {
      return CharacterIterator.DONE;
    } else {
      return mText.getChar(mIndex);
    }
  }

  public char next() {
    if (mIndex < mText.length() - 1) {
      mIndex ++;
      return mText.getChar(mIndex);
    } else {
      // Past the last character the index rests at the length, where current also returns DONE.
      mIndex = mText.length();
      return CharacterIterator.DONE;
    }
  }

  public char previous() {
    if (mIndex > 0) {
      mIndex --;
      return mText.getChar(mIndex);
    } else {
      return CharacterIterator.DONE;
    }
  }

  public int getBeginIndex() {
    return 0;
  }

  public int getEndIndex() {
    return mText.length();
  }

  public int getIndex() {
    return mIndex;
  }

  /**
   * The clone shares the same content.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException cnse) {
      //this should never happen
      return null;
    }
  }

}
