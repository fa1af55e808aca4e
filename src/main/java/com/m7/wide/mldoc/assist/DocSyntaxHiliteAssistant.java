package com.m7.wide.mldoc.assist;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;
import com.m7.wide.mldoc.parser.ScannerUtils;
import com.m7.wide.mldoc.parser.SourceReader;
import com.m7.wide.mldoc.parser.StringPos;
import com.m7.wide.mldoc.parser.StringSourceReader;

import java.util.Iterator;
import java.util.SortedMap;

/**
 * SyntaxHiliteAssistant for the document partition.
 * <p>
 * Scans a tag of the supplied text and returns 
 * suitable styles for each found item.
 * <p>
 * The usage pattern is:
 * <ul>
 * <li>- call initialize
 * <li>- call getNextTokenStyle() until it is null (no more)
 *       for each call to getNextTokenStyle, call {@link SyntaxHiliteAssistant#getStyleLength} 
 *       to see what length the token is of and then
 * <li>- call {@link SyntaxHiliteAssistant#getStyleOffset} to see what position it starts at.
 * </ul> 
 */
public class DocSyntaxHiliteAssistant extends SyntaxHiliteAssistant {
    

    /**
     * When initialize is called with insideTag=true, this is set to 0 or 1
     * depending whether the text starts with " or ', either one is assumed
     * a quote. Else it is 0.
     */
    private int mQDelta;
    /** 
     * These two relate the current reported style, if any
     */
    private int mCurrentOffset;
    private int mCurrentLength;

    /**
     * States run in order: 0 opening delimiter (or a whole unparsable tag), 1 prefix, 2 separator
     * after the prefix, 3 tag name, 4 attributes, 5 closing delimiter, 6 trailing gap and end.
     */
    private int mState=0;

    /** Null if no tag scanning could be performed */
    private ScannerTagInfo mScannerTagInfo;

    /** Handling of getNextTokenStyle and getNextAttrOrValue */
    private SortedMap mAttrPos;
    private Iterator mPosIterator;
    private StringPos mKeyAttr;
    private boolean mDoValue;
    private boolean mDoNext;
    
    /** 
     * Not null if we found an inner tag or script inside ourselves. 
     * Cleared when it has no more styles.
     */
    private SyntaxHiliteAssistant mInnerTagScanner;
    /** True if we have passed initial quote */
    private boolean mPassedQuote;
    
    private int mLength;
    private int mOffset;
    
    /** Set if we are analysing a tag inside attributes of another tag */
    private boolean mIsInnerTag;
    /**
     * Appended to every style of a tag found inside another tag's attributes.
     */
    private static final String INNER_POSTFIX="Inner";
    
    
    /**
     * Get the next style. Call getStyleLength() and getStyleOffset() to
     * get its length and offset.
     * 
     * @return Token kind (attribute identifier or something) or null
     * if no (more) styles are there. 
     */
    public String getNextTokenStyle() {
        // Report the styles of an inner scanner first
        if (mInnerTagScanner!=null) {
            // Offsets of inner styles are shifted by getStyleOffset() into this scanner's
            // coordinates.
            String style=mInnerTagScanner.getNextTokenStyle();
            if (style!=null)
                return style;
            // Once the inner scanner runs dry it is dropped, and this scanner's own state machine
            // resumes.
            mInnerTagScanner=null;
        }
        // Nothing is reported when the tag could not be scanned.
        if (mScannerTagInfo==null) return null;
        // Report a leading quote first
        if (mState==0 && mQDelta>0 && !mPassedQuote) {
            // Relative to mOffset, which already counts the quote below.
            mCurrentOffset=-mQDelta;
            mCurrentLength=mQDelta;
            mPassedQuote=true;
            // Offsets after the quote are counted from the reader's shifted start; mOffset adds
            // the quote back.
            mOffset++;
            return adapt("markup");
        }
        
        if (mState==0) {
            int type=mScannerTagInfo.getTagType();
            // An unparsable tag is reported as one style chosen by its tag type. Then only the
            // trailing gap is left.
            if (!mScannerTagInfo.getIsParsable()) {
                mCurrentOffset=mQDelta;
                mCurrentLength=mScannerTagInfo.getLength();
                mState=6;
                return getTokenTextAttributeFromTagType(type);
            }
            mCurrentOffset=0;
            mCurrentLength=1;
            // For tag type 1 the opening delimiter is two characters long.
            if (mScannerTagInfo.getTagType()==ScannerTagInfo.END_TAG)
                mCurrentLength++;
            mState++;
            return adapt("markup");
        }
        if (mState==1) {
            boolean hasPrefix=(mScannerTagInfo.getPrefix()!=null);
            if (hasPrefix) {
                int offset=mScannerTagInfo.getPrefixOffset();
                // A gap before the prefix is reported as markup first. The state is not advanced,
                // so the next call retries the prefix.
                if (checkGap(offset))
                    return adapt("markup");
                mCurrentOffset=offset;
                mCurrentLength=mScannerTagInfo.getPrefixLength();
                mState++;
                return adapt("tagPrefix");
            } else {
                // skip state
                mState=3;
            }
        }

        if (mState==2) {
            assert (mScannerTagInfo.getPrefix()!=null);
            // The separator is the single character right after the prefix.
            mCurrentOffset+=mCurrentLength;
            mCurrentLength=1;
            mState++;
            return adapt("markup");
        }
        if (mState==3) {
            int offset=mScannerTagInfo.getTagNameOffset();
            if (checkGap(offset))
                return adapt("markup");
            mCurrentOffset=offset;
            mCurrentLength=mScannerTagInfo.getTagNameLength();
            mState++;
            return adapt("tagName");
        }

        if (mState==4) {
            if (mAttrPos==null) {
                // The attribute map is fetched once and may be null. getNextAttrOrValue() handles
                // that case.
                mAttrPos = mScannerTagInfo.getPosAttributes();
                if (mAttrPos!=null)
                    mPosIterator = mAttrPos.keySet().iterator();                
            }        
            String s=getNextAttrOrValue();
            if (s!=null) return s;
            mState++;
        }
        
        if (mState==5) {
            // closing delimiter, '>' or '/>'
            int offset=mScannerTagInfo.getLength()-1;
            int len=1;
            if (mReader.charAt(offset-1)=='/') {
                offset--;
                len++;
            }
            if (checkGap(offset))
                return adapt("markup");
            mCurrentOffset=offset;
            mCurrentLength=len;
            mState++;
            return adapt("markup");
        }       
        
        if (mState==6) {
            // trailing gap up to the end of the tag
            if (checkGap(mScannerTagInfo.getLength())) {
                return adapt("markup");
            }
            return null;
        }

        // The states above cover every value mState can take.
        assert(false);
        return null;
    }
    
    private String adapt(String style) {
        if (mIsInnerTag) {
            return style+INNER_POSTFIX;
        } else {
            return style;
        }
    }
    
    /**
     * Returns the style of the next attribute name or attribute value,
     * or null when there are no more attributes.
     */
    private String getNextAttrOrValue() {
        // mDoNext is false only after a gap, when the same attribute must be retried instead of
        // fetching the next one.
        if (mDoNext && (mAttrPos==null || (!mDoValue && !mPosIterator.hasNext()))) {
            mKeyAttr=null;
            return null;
        }
            
        // Names and values alternate through mDoValue. Each name is followed by its value, if it
        // has one.
        if (!mDoValue) {
            if (mDoNext)
                mKeyAttr=(StringPos) mPosIterator.next();
            int offset=mKeyAttr.getStart();
            if (checkGap(offset)) {
                mDoNext=false;
                return adapt("markup");
            }
            mDoNext=true;
            mDoValue=true;
            mCurrentOffset=offset;
            mCurrentLength=mKeyAttr.getEnd()-mKeyAttr.getStart();
            // A name that is itself a tag or script gets an inner scanner, whose styles replace
            // this one until it runs dry.
            if (isTag(mKeyAttr.getString())) {
                createInnerTagScanner(mKeyAttr);
                return mInnerTagScanner.getNextTokenStyle();
            } else if (isScript(mKeyAttr.getString())) {
                createInnerScriptScanner(mKeyAttr);
                // The script handler may have no syntax assistant. The text is then styled as a
                // plain attribute.
                if (mInnerTagScanner!=null)
                    return mInnerTagScanner.getNextTokenStyle();
            }            
            return adapt("tagAttribute");
        } else {
            assert (mKeyAttr!=null);
            mDoValue=false;
            StringPos value=(StringPos) mAttrPos.get(mKeyAttr);
            // A value-less attribute recurses straight to the next name, so the caller still gets
            // a style or null.
            if (value==null) 
                // attribute without value: go on with the next attribute
                return getNextAttrOrValue();
            int offset=value.getStart();
            if (checkGap(offset)) {
                // mDoValue is restored so the value itself is reported on the next call.
                mDoValue=true;
                return adapt("markup");
            }
            mCurrentOffset=offset;
            mCurrentLength=value.getEnd()-value.getStart();

            if (isTag(value.getString())) {
                createInnerTagScanner(value);
                return mInnerTagScanner.getNextTokenStyle();
            } else if (isScript(value.getString())) {
                createInnerScriptScanner(value);
                if (mInnerTagScanner!=null)
                    return mInnerTagScanner.getNextTokenStyle();
            }            
            return adapt("tagAttrValue");
        }
    }
    
    private void createInnerTagScanner(StringPos value) {
        assert (mInnerTagScanner==null);
        mInnerTagScanner = new DocSyntaxHiliteAssistant();
        StringSourceReader innerReader=new StringSourceReader(value.getString());
        ((DocSyntaxHiliteAssistant)mInnerTagScanner).initialize(mDoc, innerReader, true);
    }            

    
    private void createInnerScriptScanner(StringPos value) {
        assert (mInnerTagScanner==null);
        // The handler is looked up on the unquoted text, but the inner reader keeps the quotes;
        // initializing with insideTag=true skips them.
        String script=ScannerUtils.unQuote(value.getString());
        DocumentScriptingHandler h  = Scanner.getScriptHandler(script, mDoc);
        assert (h!=null);
        mInnerTagScanner = h.getSyntaxAssistant();
        if (mInnerTagScanner!=null) {
            StringSourceReader innerReader=new StringSourceReader(value.getString());
            mInnerTagScanner.initialize(mDoc, innerReader, true);
        }
    }
    
    private boolean isTag(String string) {
        String tag=ScannerUtils.unQuote(string);
        return (tag.startsWith("<") && tag.endsWith(">"));
    }
    
    
    private boolean isScript(String string) {
        String script=ScannerUtils.unQuote(string);
        return (Scanner.getScriptHandler(script, mDoc)!=null);
    }
    
    public int getStyleLength() {
        // If we have the inner tag scanner, we report its context
        if (mInnerTagScanner != null) {
            return mInnerTagScanner.getStyleLength();
        } else {
            return mCurrentLength;
        }
    }
    
    public int getStyleOffset() {
        // If we have the inner tag scanner, we report its context
        if (mInnerTagScanner != null) {
            // Inner offsets are relative to the attribute text, so this scanner's offset for that
            // text is added.
            return mOffset + mCurrentOffset + mInnerTagScanner.getStyleOffset();
        } else {
            int offset = mOffset + mCurrentOffset;
            return offset;
        }
    }    

    
    /**
     * Initializes the scanner for the text of the reader and scans the tag.
     * 
     * @param insideTag If true, then a leading ' or " is skipped.
     */
    public void initialize(Document doc, SourceReader reader, boolean insideTag) {
        super.initialize(doc, reader, insideTag);

        mQDelta=0;
        if (insideTag) {
            char s=reader.charAt(0);
            if (s=='"' || s=='\'') {
                mQDelta=1;
            }
            
            // The reader starts after the quote, so scanTag() sees only the tag text.
            mReader.setStartAt(mQDelta);
        }

        mLength=reader.length();

        mOffset=0;
        mCurrentOffset=0;
        mCurrentLength=0;
        mAttrPos=null;
        mPosIterator=null;
        mDoValue=false;
        mDoNext=true;
        mKeyAttr=null;
        mState=0;
        // All scanning happens here. The fields above are reset first so an instance can be
        // initialized again.
        mScannerTagInfo=Scanner.scanTag(mReader, mDoc);
    }

    public String getDefaultStyleName() {
        return "defaultText";
    }

    /**
     * Check if there is a gap between the end of the current style 
     * and supplied start offset. If so, make the gap the current style
     * and return true.
     */
    private boolean checkGap(int offset) {
        // Example: current style at 3 with length 2, next item at 8, so the gap becomes offset 5,
        // length 3.
        if (offset>mCurrentOffset+mCurrentLength) {
            int gap=offset-(mCurrentOffset+mCurrentLength);
            mCurrentOffset+=mCurrentLength;
            mCurrentLength=gap;
            return true;
        }
        return false;
    }
    
    
    protected static String getTokenTextAttributeFromTagType(int type) {
        // Any other type hits the assert and yields null.
        if (type==ScannerTagInfo.LANGUAGE_SCRIPT)
            return "languageScript";
        if (type==ScannerTagInfo.COMMENT_TAG)
            return "comment";
        if (type==ScannerTagInfo.XML_PROCESSING_TAG)
            return "comment";
        if (type==ScannerTagInfo.UNKNOWN)
            return "markup";
        assert(false);
        return null;
    }    
}
