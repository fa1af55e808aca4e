package com.m7.wide.mleditor.internal;

import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.internal.MutableCharacter;

/**
  The ControlCharIterator class assists iteration through characters
within a given range.
 
  <p>Currently, the semantic is to only iterate through the first 8
control characters of a lookup, stopping early at a line feed.
Control characters after this are considered not relevant.</p>
 
  <p>Shared instance and thread safety:
Its use entails multiple calls to several of its methods so only one
instance is shared to avoid re-allocations (creations). However,
this class is not thread safe at all.</p>
 */
class ControlCharIterator
{
// Statics
public static ControlCharIterator mShared = new ControlCharIterator();

// Data
private static final int MaxCount = 8;
private int mCount; // count of valid elements in mData
private int mPosition; // position within mData
private int mLastOffset; // offset after lookup
private ControlCharData[] mData;
private MutableCharacter mTempChar = new MutableCharacter();

// Interface

public ControlCharIterator()
{
}
    
/** Looks up control characters between the given range.
	Call <code>getOffset</code>to find out the offset of the first
control character within the range.
	@return Position after the last matched control character.
	*/
public int lookup(CharacterContent content, int from, int to)
{
	ControlCharData[] externalData = getData();
	mCount = 0;
	mPosition = 0;
	int index = 0;
	int offset;
	// Each round searches from just past the last match. len shrinks by offset + 1 to match the
	// advance of from.
	for(int len = to - from; len != 0; len -= offset + 1) {
		offset = CharacterContentHelper.findCtrlChar(content, from, len,
		  mTempChar);
		if(offset < 0) {
			// No match: from jumps to the end of the range.
			from += len;
			break;
		} else {
			// Entries are pooled and overwritten. Entries at or beyond mCount are never read.
			ControlCharData data = externalData[index];
			from += offset;
			data.theChar = mTempChar.value;
			data.offset = from;
			index++;
			mCount++;
			from += 1;
			// Stops after MaxCount matches or after a line feed, which is itself recorded. from
			// then lies just past the last match, not necessarily at the range end.
			if(mCount == MaxCount || Utils.isLineFeed(data.theChar))
			  break;
		}
	}
	mLastOffset = from;
	return from;
}
	
/** Get the offset of the current control character found by the last
<code>lookup()</code>.
	@return -1 if the last lookup found no control character
	*/
public int getOffset()
{
	// Once next() moves past mCount, this returns -1 and getChar returns 0.
	return mPosition < mCount ? getData()[mPosition].offset : -1;
}
    
public char getChar()
{
	return mPosition < mCount ? getData()[mPosition].theChar : 0x0;
}

	/** @return Offset after the last <code>lookup()</code>. */
public int getLastOffset()
{
	return mLastOffset;
}
	
/** Advance to next element. */
public void next()
{
	++mPosition;
}
    
public void invalidate()
{
	mPosition = mCount = 0;
	mLastOffset = 0;
}
    
// Implementation
private ControlCharData[] getData()
{
	// Allocated once on first use and reused by every lookup.
	if(mData == null) {
		mData = new ControlCharData[MaxCount];
		for(int i = 0; i < MaxCount; ++i) {
			mData[i] = new ControlCharData();
		}
	}
	return mData;
}
    
// Nested Types
private static class ControlCharData
{
	char theChar;
	int offset;
}
}
