/*
 * Exposes a range of an Eclipse IDocument as a SourceReader whose indices are relative to that
 * range; the range starts at mStartOffset and is mLength characters long. Each read adds
 * mStartOffset to the caller's index before asking the document. A BadLocationException is logged
 * and turned into char 0, null or -1 instead of being thrown. setStartAt moves the start while
 * mLength stays the same.
 */
package com.m7.wide.eclipse.source;

import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.parser.SourceReader;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

public class EclipseDocSourceReader implements SourceReader{
    IDocument mDocument;
    int mStartOffset;
    int mLength;
    
    
    public EclipseDocSourceReader(IDocument document, int startOffset, int length) {
        super();
        mDocument = document;
        mStartOffset = startOffset;
        mLength = length;
    }
    
    
    
    /**
     * @see com.m7.wide.mldoc.parser.SourceReader#length()
     */
    public int length() {
        return mLength;
    }

    /**
     * @see com.m7.wide.mldoc.parser.SourceReader#charAt(int)
     */
    public char charAt(int index) {
        try {
            // The index is not checked against mLength; only a position outside the document is
            // caught, and that yields char 0.
            return mDocument.getChar(mStartOffset + index);
        } catch (BadLocationException e) {
            LogMgr.getUnhandledExceptionLogger().error("failed to get char:",e);
        }
        return 0;
    }

    /**
     * @see com.m7.wide.mldoc.parser.SourceReader#substring(int)
     */
    public String substring(int beginIndex) {
        // Valid beginIndex runs from 0 to mLength, and at mLength the document returns an empty
        // string. Example: with start 10 and length 5, substring(2) reads offsets 12 to 14.
        if (beginIndex < 0) {
            throw new StringIndexOutOfBoundsException(beginIndex);
        }
        if(beginIndex > mLength)  {        
            throw new StringIndexOutOfBoundsException(beginIndex);
        }        
        try {
            return mDocument.get(mStartOffset + beginIndex, mLength - beginIndex);
        } catch (BadLocationException e) {
            LogMgr.getUnhandledExceptionLogger().error("failed to get substring:",e);
        }
        return null;
    }

    /**
     * @see com.m7.wide.mldoc.parser.SourceReader#substring(int, int)
     */
    public String substring(int beginIndex, int endIndex) {
        if (beginIndex < 0) {
            throw new StringIndexOutOfBoundsException(beginIndex);
        }
        if (endIndex > mLength) {
            throw new StringIndexOutOfBoundsException(endIndex);
        }
        // With start 10, substring(1, 4) reads 3 characters beginning at document offset 11.
        if (beginIndex > endIndex) {
            throw new StringIndexOutOfBoundsException(endIndex - beginIndex);
        }
        try{
            return mDocument.get(mStartOffset + beginIndex, endIndex - beginIndex);
        } catch (BadLocationException e) {
            LogMgr.getUnhandledExceptionLogger().error("failed to get substring:",e);
        }
        return null;
    }

    /**
     * @see com.m7.wide.mldoc.parser.SourceReader#getText()
     */
    public String getText() {
        try {
        return mDocument.get(mStartOffset, mLength);
        } catch (BadLocationException e) {
            LogMgr.getUnhandledExceptionLogger().error("failed to get text:",e);
        }
        return null;
    }

    /**
     * @see com.m7.wide.mldoc.parser.SourceReader#indexOf(java.lang.String, int)
     */
    public int indexOf(String str, int fromIndex) {
        if (fromIndex < 0) {
            throw new StringIndexOutOfBoundsException(fromIndex);
        }
        if (fromIndex > mLength) {
            throw new StringIndexOutOfBoundsException(fromIndex);
        }
        try {
            // Searches forward, case-sensitive and not whole-word, from the absolute offset; the
            // search can run past the end of this range.
            int s = mDocument.search(mStartOffset + fromIndex, str, true, true, false);
            if(s < 0){
                return -1;
            }
            // Rejects a match that ends past the range. With start 10 and length 5, a 3-character
            // match at 13 ends at 16, which exceeds 15, and gives -1; a match at 12 returns 2.
            if(s+str.length() > mStartOffset + mLength){
                //beyond the current document's range
                return -1;
            }
            return s - mStartOffset; 
        } catch (BadLocationException e) {
            LogMgr.getUnhandledExceptionLogger().error("failed to get indexOf:",e);
        }
        return -1;
    }

    /**
     * @see com.m7.wide.mldoc.parser.SourceReader#setStartAt(int)
     */
    public void setStartAt(int offset) {        
        // Adds to the current start rather than setting it, so calls accumulate: start 10 followed
        // by setStartAt(3) gives 13, and the range end also moves by 3.
        mStartOffset += offset;
    }

}
