package com.m7.wide.mleditor.internal;

import com.m7.util.DebugUtil;
import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.ObjectPool;
import com.m7.wide.mldoc.css.DisplayValue;
import com.m7.wide.mldoc.internal.MutableInteger;
import com.m7.wide.mldoc.internal.MutableIntegerPool;
import com.m7.wide.mldoc.intltext.IntlTextHandler;
import com.m7.wide.mleditor.ContentView;
import com.m7.wide.mleditor.InlineTagView;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.TextView;

import java.awt.Graphics;

/**
 * This class is used to break text into lines based on the break width.
 */
public class Formatter
{
    /**
     * A minimal width used during line breaking. If the break width specified
     * for formatting is less than this value, MIN_FORMAT_WIDTH is used instead.
     */
    private static final int MIN_FORMAT_WIDTH = 12;
    
    /**
     * Break widths are kept in a short, so this is the largest width that can be stored.
     */
    private static final int NO_WRAP_MAX_WIDTH = Short.MAX_VALUE;

    public Formatter(LineView lineView, int estimatedCountLines)
    {
        mLineView = lineView;
        mLinesInfo = new RangeList(estimatedCountLines);
        mNoWrap = false;

        mMaxLineWidth = 0;
        mLinesHeight = 0;
    }

    public void setBreakWidth(int breakWidth)
    {
        if (!mNoWrap)
        {
            // While no-wrap is on this call is ignored. The value is narrowed to short, so only
            // widths up to Short.MAX_VALUE are stored unchanged.
            mBreakWidth = (short)breakWidth;
        }
    }

    public int getBreakWidth()
    {
        return mBreakWidth;
    }

    private int getEffectiveBreakWidth()
    {
        // Only zero or negative widths are replaced; a break width of 5 stays 5.
        if (mBreakWidth <= 0)
        {
            return MIN_FORMAT_WIDTH;
        }
        return mBreakWidth;
    }

    /**
     * Turns line wrapping off or on. The break width is set to the largest
     * available width.
     */
    public void setNoWrap(boolean newFlag)
    {
        mNoWrap = newFlag;
        // Turning wrap back on also leaves the break width at the maximum. setBreakWidth must be
        // called after setNoWrap(false), because it has no effect while no-wrap is on.
        mBreakWidth = NO_WRAP_MAX_WIDTH;
    }

    /**
     * Returns true if line wrapping is turned off.
     */
    public boolean isNoWrap()
    {
        return mNoWrap;
    }

    /**
     * Returns the number of valid formatted lines. If line isn't formatted,
     * zero is returned.
     */
    public int getCountLines()
    {
        return mLinesInfo.size();
    }

    /**
     * Returns true if the line view is formatted, and false otherwise.
     */
    public boolean isFormatted()
    {
        return getCountLines() != 0;
    }

    /**
     * Unformat line.
     */
    public void invalidateFormatting()
    {
        mLinesInfo.clear();
    }
    
    /**
     * Returns the line number that contains the character at the specified 
     *  offset.
     * 
     * @param offset offset of the character whose line number is needed
     * @param forward bias used when the offset falls on a line boundary
     */
    public int getLineNo(int offset, boolean forward)
    {
    	return mLinesInfo.findRangeIndex(offset, forward);
    }

    /**
     * Returns the offset of the line with the given number.
     */
    public int getLineOffset(int lineNo)
    {
        return mLinesInfo.getRangeStart(lineNo);
    }

    /**
     * Returns length of the line with the specified number.
     */
    public int getLineLength(int lineNo)
    {
        if (lineNo >= mLinesInfo.size())
        {
            return 0;
        }
        return mLinesInfo.getRangeLen(lineNo);
    }

    /**
     * Returns LineInfo structure for the line with the specified number.
     */
    public LineInfo getLineInfo(int lineNo)
    {
        return (LineInfo)mLinesInfo.get(lineNo);
    }

    /**
     * Returns length in pixels of the longest line in this view.
     */
    public int getMaxLineWidth()
    {
        // -1 marks the cached maximum as lost, and it is then recomputed from all lines. Each line
        // counts without its white overflow.
        if (mMaxLineWidth >= 0)
        {
            return mMaxLineWidth;
        }

        int max = 0;
        int countLines = mLinesInfo.size();
        for (int i = 0; i < countLines; i++)
        {
            LineInfo li = (LineInfo)mLinesInfo.get(i);
            int v = li.width - li.whiteOverflow;
            if (v > max)
            {
                max = v;
            }
        }
        mMaxLineWidth = (short)max;

        return max;
    }

    /**
     * Returns total height in pixels of all formatted lines.
     */
    public int getLinesHeight()
    {
        return mLinesHeight;
    }

    /**
     * Returns total height in pixels of the formatted lines from firstLine
     * to lastLine inclusive. One of the important optimizations is to make
     * sure we're not re-calculating total height if not necessary if the
     * caller requests update for the entire document.
     */
    public int getLinesHeight(int firstLine, int lastLine)
    {
        // Asking for all lines uses the running total instead of summing.
        if (firstLine == 0 && lastLine == mLinesInfo.size() - 1)
        {
            return getLinesHeight();
        }

        int height = 0;
        for (int i = firstLine; i <= lastLine; i++)
        {
            LineInfo li = (LineInfo)mLinesInfo.get(i);
            height += li.height;
        }

        return height;
    }

    /**
     * This function is used for conversion between vertical pixels and lines.
     * Given an offset in pixels from the top of the document, it returns
     * the number of line that corresponds to this offset. If the offset if
     * less than zero, or greater or equal to the total height of of the
     * document, the function returns -1.
     */
    public int pixelToLine(int y)
    {
        return pixelToLine(y, null);
    }

    /**
     * This function is used for conversion between vertical pixels and lines.
     * Given an offset in pixels from the top of the document, it returns
     * the number of line that corresponds to this offset. If the offset if
     * less than zero, or greater or equal to the total height of of the
     * document, the function returns -1. The function also sets lineTop to
     * the offset of the top of the successfully found line.
     */
    public int pixelToLine(int y, MutableInteger lineTop)
    {
        if (y < 0 || y >= getLinesHeight())
        {
            return -1;
        }

        int height = 0;
        int countLines = mLinesInfo.size();
        for (int i = 0; i < countLines; i++)
        {
            LineInfo li = (LineInfo)(mLinesInfo.get(i));
            int newHeight = height + li.height;
            if (newHeight > y)
            {
                if (lineTop != null)
                {
                    lineTop.value = height;
                }
                return i;
            }
            height = newHeight;
        }

        return -1;
    }

    /**
     * Break paragraphs specified by the signature offsets and returns line
     * numbers of the lines that were affected (the very first affected line
     * is also "firstLine", and the very last line of the last affected
     * paragraph is "lastLine"). Most of the time, firstLine and lastLine are
     * the same. But in cases when there are lines before or after the one
     * containing the specified range, these lines might be affected -- either
     * because the range is in the middle of logical line or because of word
     * break.
     *
     * The function first breaks the line before the one containing
     * charsStart, and then lines that follow it till the line ends line up
     * with the previous formatting again. If breaking the first line yields
     * the same end and height as before, that line is not reported as
     * changed.
     */
    public void breakLines(
        int charsStart, int charsEnd, MutableInteger firstLine, MutableInteger lastLine)
    {
        int countLines = getCountLines();
        int countChars = mLineView.getTextLength();

        // If lines array is empty, or the whole text is affected, simply
        // make sure everything is formatted.
        if (countLines == 0 || (charsStart == 0 && charsEnd == countChars))
        {
            breakAllLines();
            firstLine.value = 0;
            lastLine.value = getCountLines() - 1;
            return;
        }

        Globals globals = GlobalsPool.borrow();
        globals.mGraphics = mLineView.getGraphics();

        // Looking to see if we can get away with not re-formatting anything
        // if the new paragraph ends where the old one ends.
        int lineNo = mLinesInfo.findRangeIndex(charsStart);
        boolean isCheckHeight = false;
        // The edit can pull a word back onto the line before, so breaking starts one line earlier.
        // Unless an empty range lies within that earlier line, it is broken only for comparison:
        // if its end and height come out the same, it is not rewritten and not reported.
        if (lineNo != 0)
        {
            lineNo--;
            // Start from the previous line; it only needs its end and height
            // checked unless an empty range lies inside it.
            if (charsStart != charsEnd || charsStart > mLinesInfo.getRangeEnd(lineNo))
            {
                isCheckHeight = true;
            }
        }

        // An empty range still needs the character after it to be re-broken.
        if (charsStart == charsEnd && charsEnd != countChars)
        {
            // An empty range is widened by one character so the loop re-breaks past it and cannot
            // stop at the edit offset itself. At the end of the text there is nothing to widen
            // into.
            charsEnd++;
        }

        firstLine.value = -1;
        int nextOffset = mLinesInfo.getRangeStart(lineNo);
        boolean done = false;
        LineInfo lineInfo = new LineInfo();
        lineInfo.lineEnd = nextOffset;

        // This is decremented so that the increment at the top of the loop starts exactly at
        // lineNo.
        lineNo--;
        ViewIterator viewsIter = new ViewIterator(mLineView.getViewsManager(), nextOffset);
        do
        {
            lineNo++;
            
            int lineLen = breakLine(lineNo, lineInfo.lineEnd, viewsIter, lineInfo, globals);
            // A fresh line is inserted when breaking runs past the stored lines or ends at or
            // before the previous stored end, which means an old line split in two. The clone is
            // needed because lineInfo is reused on every pass.
            if (lineLen != 0 &&
                (lineNo > getCountLines() - 1 || lineInfo.lineEnd <= nextOffset))
            {
                addLineAt(lineNo, (LineInfo)lineInfo.clone());
            }
            else
            {
                if (isCheckHeight)
                {
                    // This stays true only on the first pass, and only when end and height both
                    // match the stored line. In that case firstLine is pushed one line further so
                    // the unchanged line is not reported.
                    isCheckHeight = (lineInfo.lineEnd == mLinesInfo.getRangeEnd(lineNo) &&
                                     lineInfo.height == getLinesHeight(lineNo, lineNo));
                }
                if (!isCheckHeight)
                {
                    // nextOffset becomes the old end of this line, or the end of the last line
                    // merged into it, which is what the resync test below compares against.
                    nextOffset = setLineInfo(lineNo, lineInfo);
                }
            
                if (firstLine.value < 0)
                {
                    firstLine.value = lineNo;
                    // If we're doing a check for line height, then 1st line
                    // doesn't really need to be included in the lines
                    // touched - outside code checks if number of lines is
                    // the same, so we need to do reporting adjustments so as
                    // not to get extra lines we don't really care about.
                    if (isCheckHeight)
                    {
                        firstLine.add(1);
                    }
                }
                else if (lineNo < firstLine.value)
                {
                    firstLine.value = lineNo;
                }
            }

            if (lineInfo.lineEnd == countChars && lineNo == getCountLines() - 1)
            {
                done = true;
            }
            else
            {
                // Stop once a new line end lands on an old one at or after charsEnd: the rest of
                // the layout is unchanged from there. The end of the text is excluded so the last
                // line is handled by the test above.
                done = !isCheckHeight && lineInfo.lineEnd == nextOffset &&
                  (lineInfo.lineEnd >= charsEnd && lineInfo.lineEnd != countChars);
            }
            // The height check applies only to the first line broken.
            isCheckHeight = false;
        }
        while (!done);

        // If a trailing empty line was just appended, or the edit reached the end of the text, the
        // following line is included in the reported range.
        if ((checkLastLine() || charsEnd == countChars) && lineNo < getCountLines() - 1)
        {
            lineNo++;
        }
        // lastLine is never reported before firstLine, even when only the checked line was broken.
        lastLine.value = Math.max(lineNo, firstLine.value);

        GlobalsPool.free(globals);
    }

    /**
     * Called when characters in range from charsOffset to
     * charsOffset+charsLen0 have been replaced with charsLen2 characters.
     * Caller may pass 0 as charsLen0 to indicate that this is a new range as
     * opposed to a replacement or a deletion.
     *
     * This function uses breakLines() to get some things done, but it also
     * rearranges line offsets array without breaking lines to ajust for length
     * changes and to break lines that crossed condensed ranges, etc. This is
     * an important optimization for mass edits because line break can take
     * long time.
     */
    public void charRangeEdited(
        int charsOffset, int charsLen0, int charsLen2,
        MutableInteger firstLine, MutableInteger lastLine)
    {
        // First we might need to create first line info abject in case we're
        // editing an empty document.
        if (getCountLines() == 0)
        {
            breakLines(0, mLineView.getTextLength(), firstLine, lastLine);
            return;
        }

        // If we're collapsing last range, and it's an empty range, removing
        // it. If it's not empty, we don't need to do it.
        if (charsLen0 != 0)
        {
            // This runs only for replacements and deletions that end exactly at the end of the
            // text. The trailing empty line is dropped here; the re-break adds it back through
            // checkLastLine if the text still ends with a line feed.
            int l = getCountLines() - 1;
            if (charsOffset + charsLen2 == mLineView.getTextLength() &&
                mLinesInfo.getRangeLen(l) == 0)
            {
                removeLinesAt(l, 1);
            }
        }

        int extraLen = charsLen2 - charsLen0;

        // If we're adding, we need to append to previous range.
        if (extraLen > 0)
        {
            // Growth is added to the line holding charsOffset before breaking, so line offsets are
            // corrected without measuring anything.
            mLinesInfo.addToRanges(mLinesInfo.findRangeIndex(charsOffset), extraLen);
            breakLines(charsOffset, charsOffset + charsLen2, firstLine, lastLine);
            return;
        }

        // If the removed range spans several lines, cut the first one at the
        // edit offset.
        RangeList.RangeListIntersection intersection = gTempRangeIntersection;
        // When the removed range touches more than one line, the first line is cut at the edit
        // offset. If no part of the last line is covered, the line after it is the one that
        // absorbs the shrink.
        if (mLinesInfo.findIntersection(charsOffset, charsLen0, intersection) > 1)
        {
            if (intersection.startCount != 0)
            {
                mLinesInfo.setRangeEnd(intersection.startIndex, charsOffset);
            }
            if (intersection.endCount == 0)
            {
                intersection.endIndex++;
            }
        }

        // At this point, end index should be the index of the range we're
        // modifying, ie. the one we'll still have after we've done editing.
        mLinesInfo.addToRanges(intersection.endIndex, extraLen);

        // Now we should only have enclosed range, if any, remaining inside
        // the range we've removed that we no longer need, ie. we replaced
        // them with a single range covering both. Just need to remove them.
        if (intersection.enclosedCount != 0)
        {
            removeLinesAt(intersection.enclosedIndex, intersection.enclosedCount);
        }

        breakLines(charsOffset, charsOffset + charsLen2, firstLine, lastLine);
        // The line cut at the edit offset changed too, so the reported range starts no later than
        // it.
        if (firstLine.value > intersection.startIndex)
        {
            firstLine.value = intersection.startIndex;
        }
    }

    /**
     * Breaks a single line starting at lineOffset, looking up the end of the
     * containing paragraph first. Returns the length of the line.
     */
    private int breakLine(
        int lineNo, int lineOffset, ViewIterator viewsIter,
        LineInfo lineInfo, Globals globals)
    {
        final CharacterContent chars = mLineView.getText();

        // The paragraph end is cached in the control-character iterator and looked up again only
        // once lineOffset reaches it.
        int paragEnd = globals.mControlCharIterator.getLastOffset();
        if (lineOffset >= paragEnd)
        {
            paragEnd = globals.mControlCharIterator.lookup(
                chars, lineOffset, mLineView.getTextLength());

            if (lineOffset >= globals.mCurrBlockEnd)
            {
                globals.mCurrBlockEnd = mLineView.getTextLength();
            }
        }

        return breakLineByWidth(lineOffset, paragEnd, viewsIter, lineInfo, globals);
    }

    private int breakLineByWidth(
        int lineOffset, int paragEnd, ViewIterator viewsIter,
        LineInfo lineInfo, Globals globals)
    {
        lineInfo.flags = 0;
        int offset = lineOffset;
        int lineLen = 0;

        MutableInteger lineHeight = MutableIntegerPool.borrow(0);
        MutableInteger lineAscent = MutableIntegerPool.borrow(0);
        MutableInteger lineSpacing = MutableIntegerPool.borrow(0);
        MutableInteger lineFlags = MutableIntegerPool.borrow();
        globals.mRelativeWidth = 0;

        // This is what is left of the current view from lineOffset on. Zero or less means the
        // iterator still sits on a view that ends at or before the line start, so it moves to the
        // next view.
        int viewLen = viewsIter.getViewOffset() + viewsIter.getViewLen() - lineOffset;
        if (viewLen <= 0)
        {
            viewsIter.next();
            viewLen = viewsIter.getViewLen();
        }
        int breakWidth = getEffectiveBreakWidth();
        // width counts down from the break width and may go negative on overflow. Line width is
        // breakWidth minus what is left: with 200 to start and -15 left, the line is 215 wide.
        MutableInteger width = MutableIntegerPool.borrow(breakWidth);
        MutableInteger breakResult = MutableIntegerPool.borrow();

        for (ContentView view; (view = viewsIter.getView()) != null;)
        {
            if (view instanceof TextView)
            {
                globals.mTextViewHeight =
                    ((TextView)view).measureHeight(globals.mTextViewAscent, globals.mGraphics);
            }
            lineFlags.value = lineInfo.flags;
            int tempLen = breakLineView(
                view, offset, lineOffset, Math.min(paragEnd - lineOffset, viewLen),
                width, lineHeight, lineAscent, lineSpacing, lineFlags, breakResult, globals);
            lineInfo.flags = (byte)lineFlags.value;
            if (tempLen == 0)
            {
                break;
            }
            lineLen += tempLen;
            // The early return skips the frees at the end of this method, so the pooled integers
            // are given back here before the recursive call borrows its own.
            if (tempLen < 0)
            {
                // Something in offsets lookups is no good. Just take it slow and safe
                // way instead of recovering from falling off the horse.
                MutableIntegerPool.free(lineHeight);
                MutableIntegerPool.free(lineAscent);
                MutableIntegerPool.free(lineSpacing);
                MutableIntegerPool.free(lineFlags);
                MutableIntegerPool.free(width);
                MutableIntegerPool.free(breakResult);
                viewsIter.setViewOffset(offset);
                lineLen = breakLineByWidth(offset, offset + lineLen, viewsIter, lineInfo, globals);
                return lineLen;
            }
            
            lineOffset += tempLen;
            // 1 means the view fit and the line goes on with the next view.
            if (breakResult.value != 1 || lineOffset == paragEnd)
            {
                break;
            }
            viewsIter.next();
            viewLen = viewsIter.getViewLen();
        }

        // A height of zero means no character on the line counted toward height, for example a
        // line feed that is not at line start, so the fixed empty-line height is used.
        if (lineHeight.value != 0) 
        {
            lineInfo.height = (short)lineHeight.value;
            lineInfo.ascent = (short)lineAscent.value;
        }
        else
        {
            getEmptyLineHeightInfo(lineInfo);
        }

        if (DebugUtil.isDebugBuild() && (lineLen < 0 || lineOffset < mLineView.getTextLength() && lineLen == 0))
        {
            assert false;
        }

        lineInfo.lineEnd = offset + lineLen;
        lineInfo.width = (short)(breakWidth - width.value);
        lineInfo.relativeWidth = (short)globals.mRelativeWidth;
        // Overflow is recorded only when the line broke on overflow (result 2). For example, with
        // break width 200 and line width 207, whiteOverflow is 7 and the line counts as 200 for
        // max width.
        if (lineInfo.width > breakWidth && breakResult.value == 2)
        {
            lineInfo.whiteOverflow = (byte)(lineInfo.width - breakWidth);
        }
        else
        {
            lineInfo.whiteOverflow = 0;
        }

        // A line feed ending the paragraph, or white space following the
        // break, is kept on this line so that the next line doesn't start
        // with it.
        int paragRemain = paragEnd - offset - lineLen;
        final CharacterContent chars = mLineView.getText();
        if (paragRemain > 0 && offset + lineLen < chars.length())
        {
            // A line feed is taken only when it is the single character left in the paragraph.
            // Otherwise a run of spaces and line feeds is swallowed up to the next other character
            // or the paragraph end.
            if (paragRemain == 1 && Utils.isLineFeed(chars.getChar(offset + lineLen)))
            {
                lineInfo.flags |= LineInfo.HAS_LINE_FEED;
                lineLen++;
                lineInfo.lineEnd++;
                // The iterator is moved past the swallowed characters so the next line starts on
                // the right view.
                viewsIter.setViewOffset(offset + lineLen);
            }
            else if (chars.getChar(offset + lineLen) == ' ')
            {
                for (;;)
                {
                    lineLen++;
                    lineInfo.lineEnd++;
                    if (--paragRemain <= 0)
                    {
                        break;
                    }
                    char ch = chars.getChar(offset + lineLen);
                    if (ch != ' ' && !Utils.isLineFeed(ch))
                    {
                        break;
                    }
                }
                viewsIter.setViewOffset(offset + lineLen);
            }
        }

        MutableIntegerPool.free(lineHeight);
        MutableIntegerPool.free(lineAscent);
        MutableIntegerPool.free(lineSpacing);
        MutableIntegerPool.free(lineFlags);
        MutableIntegerPool.free(width);
        MutableIntegerPool.free(breakResult);

        return lineLen;
    }

    /**
     * Breaks the part of a view that goes onto the current line. The break
     * result is 1 if the whole part fit, 2 if the line breaks on overflow and
     * 3 if the view was forced onto the line.
     */
    private int breakLineView(
        ContentView view, int lineOffset, int offset, int lenAvail, MutableInteger width, 
        MutableInteger lineHeight, MutableInteger lineAscent, MutableInteger lineSpacing, 
        MutableInteger flags, MutableInteger breakResult, Globals globals)
    {
        breakResult.value = 1;

        boolean isGraphics = view instanceof InlineTagView;

        int viewLenAvail = lenAvail;
        boolean isLineStart = offset == lineOffset;

        while (lenAvail != 0)
        {
            boolean calcHeight = true;
            int tempLen = 1;
            // ctOffset is the distance to the next control character. Zero means the current
            // character is one; a positive value caps the text chunk so measuring stops just
            // before it.
            int ctOffset = globals.mControlCharIterator.getOffset() - offset;
            if (ctOffset == 0)
            {
                char ch = globals.mControlCharIterator.getChar();
                if (ch == '\t')
                {
                    // Expand tab if available width is greater than zero. If
                    // it's less than zero, we already overflow - and if we're
                    // at the beginning of line, we want to break after the
                    // character so that even if it was a tab, it's still
                    // visible. If it was at the end, we'll just come around
                    // the loop again and return control to caller.
                    if (width.value <= 0)
                    {
                        tempLen = 0;
                    }
                    else
                    {
                        // The tab width depends on the width already used on the line, which is
                        // break width minus remaining width.
                        int tabWidth = Utils.getTabWidth(getEffectiveBreakWidth() - width.value);
                        width.value -= tabWidth;
                        // A tab that overflows is kept only at line start. Every line therefore
                        // takes at least one character, even a tab.
                        if (width.value < 0 && (lineOffset != offset))
                        {
                            tempLen = 0;
                        }
                    }
                }
                else if (Utils.isLineFeed(ch))
                {
                    flags.value |= LineInfo.HAS_LINE_FEED;
                    // A line feed only counts for the height at the start
                    // of a line.
                    calcHeight = isLineStart;
                }
                if (tempLen != 0)
                {
                    globals.mControlCharIterator.next();
                }
                else
                {
                    if (width.value <= 0)
                    {
                        // If we're expanding tab and it's out of bounds, then
                        // most likely we're at the beginning of the line, so 
                        // we'll break out of the loop one way or another.
                        breakResult.value = 2;
                    }
                    break;
                }
            }
            else
            {
                // Once the width is negative the line is already over, so no more text is
                // measured.
                if (width.value < 0)
                {
                    break;
                }
                
                int chunkLen = lenAvail;
                if (ctOffset > 0 && lenAvail > ctOffset)
                {
                    chunkLen = ctOffset;
                }
                tempLen = breakViewChars(
                    view, lineOffset, offset, chunkLen, width, flags, breakResult, globals);
                if (tempLen < 0)
                {
                    // A negative length is expected only from the first chunk of the view, before
                    // anything was taken.
                    assert lenAvail == viewLenAvail;
                    return tempLen;
                }
            }

            if (tempLen != 0 && calcHeight)
            {
                if (isGraphics)
                {
                    adjustInlineViewLineHeight((InlineTagView)view, lineHeight, lineAscent);
                }
                else
                {
                    if (globals.mTextViewHeight > lineHeight.value)
                    {
                        lineHeight.value = globals.mTextViewHeight;
                    }
                    if (globals.mTextViewAscent.value > lineAscent.value)
                    {
                        lineAscent.value = globals.mTextViewAscent.value;
                    }
                    // Height, ascent and the part below the ascent are each tracked as maxima over
                    // all views. Example: view A with height 20 and ascent 16, plus view B with
                    // height 18 and ascent 10, gives ascent 16, spacing 8, height 24.
                    int viewSpacing = globals.mTextViewHeight - globals.mTextViewAscent.value;
                    if (viewSpacing > lineSpacing.value)
                    {
                        lineSpacing.value = viewSpacing;
                    }
                }
                int h = lineAscent.value + lineSpacing.value;
                if (lineHeight.value < h)
                {
                    lineHeight.value = h;
                }
            }

            lenAvail -= tempLen;
            if (breakResult.value != 1)
            {
                break;
            }

            offset += tempLen;
        }
        
        return viewLenAvail - lenAvail;
    }

    private void adjustInlineViewLineHeight(
        InlineTagView view, MutableInteger outLineHeight, MutableInteger outLineAscent)
    {
        int height = view.getHeight();

        // Any extra height of an inline view is added to the ascent too, so the view rises above
        // the baseline. Example: a 19/12 line with a 30-high view becomes 30/23.
        int delta = height - outLineHeight.value;
        if (delta > 0)
        {
            outLineHeight.value += delta;
            outLineAscent.value += delta;
        }
    }

    private int breakViewChars(
        ContentView view, int lineOffset, int viewOffset, int viewLen, MutableInteger width,
        MutableInteger flags, MutableInteger breakResult, Globals globals)
    {
        if (view instanceof TextView)
        {
            MutableInteger breakLen = MutableIntegerPool.borrow();
            breakResult.value = ((TextView)view).breakView(
                mLineView.getText(), viewOffset, viewLen, lineOffset, width, breakLen, globals.mGraphics);
            int tempLen = breakLen.value;
            MutableIntegerPool.free(breakLen);
            return tempLen;
        }

        InlineTagView itv = (InlineTagView)view;

        DisplayValue cssDisplay = view.getElement().getCssStyle().getDisplay();
        int viewWidth = itv.getWidth();
        int widthAvail = width.value - viewWidth;
        int tempLen = 0;

        // Block-display tags and line breakers never fit in the flow. An exact fit (zero width
        // left) returns 2, so the line ends after the view.
        if (widthAvail >= 0 && (cssDisplay == null || !cssDisplay.isBlock()) &&
            !itv.isLineBreaker())
        {
            breakResult.value = widthAvail != 0 ? 1 : 2;
            tempLen = viewLen;
            width.value = widthAvail;
        }
        else
        {
            // If we have a tag and it either is a non-line-aware
            // tag, or it's alone on a single line, we need to compensate for
            // the fact that it didn't fit on this line by setting width
            // negative so that we report a minimum width we need, we know it's
            // at least as much as this width, so if we try to break it again
            // at that width, it'll fit, but, if we're lucky and it's a line
            // aware tag and there are other view's on the line - we won't
            // need all the width.
            // Important to set break len to 0 in case we're not at the begging
            // of the line so that we don't break the text with a mixed-in tag.
            if (viewOffset == lineOffset)
            {
                breakResult.value = 3;
                tempLen = viewLen;
                width.value = widthAvail;
            }
            else
            {
                breakResult.value = 2;
            }
        }
        if (tempLen != 0)
        {
            // Relative width is summed only for views actually placed on the line.
            if (itv.isRelativeWidth())
            {
                globals.mRelativeWidth += viewWidth;
            }
        }

        return tempLen;
    }

    private void breakAllLines()
    {
        Globals globals = GlobalsPool.borrow();
        globals.mGraphics = mLineView.getGraphics();

        // This method is called when line-offset array should be
        // empty, so we'll clear it out here explicitly
        mLinesInfo.clear();
        mMaxLineWidth = 0;
        mLinesHeight = 0;

        int endOffset = 0;
        int lineNo = 0;
        ViewIterator viewsIter = new ViewIterator(mLineView.getViewsManager(), 0);
        int countChars = mLineView.getTextLength();
        // Every pass must advance endOffset, or this loop does not end. For empty text no line is
        // added here, and checkLastLine then adds one empty line, so a formatted view always has
        // at least one line.
        while (endOffset != countChars)
        {
            LineInfo lineInfo = new LineInfo();
            lineInfo.lineEnd = endOffset;
            breakLine(lineNo, endOffset, viewsIter, lineInfo, globals);
            addLineAt(lineNo, lineInfo);

            endOffset = lineInfo.lineEnd;
            lineNo++;
        }

        checkLastLine();

        GlobalsPool.free(globals);
    }

    private void addLineAt(int lineNo, LineInfo lineInfo)
    {
        mLinesInfo.add(lineNo, lineInfo);

        // While the cached maximum is lost (-1) it is left alone for getMaxLineWidth to rebuild.
        if (mMaxLineWidth >= 0)
        {
            int w = lineInfo.width - lineInfo.whiteOverflow;
            if (w > mMaxLineWidth)
            {
                mMaxLineWidth = (short)w;
            }
        }

        mLinesHeight += lineInfo.height;
    }

    private int setLineInfo(int lineNo, LineInfo newLineInfo)
    {
        assert lineNo >= 0 && lineNo < getCountLines();

        LineInfo li = (LineInfo)mLinesInfo.get(lineNo);

        if (mMaxLineWidth >= 0)
        {
            int w = newLineInfo.width - newLineInfo.whiteOverflow;
            // A line at least as wide as the maximum becomes the maximum. If the line that held
            // the maximum gets narrower, the cache is marked lost because another line may now be
            // widest.
            if (w >= mMaxLineWidth)
            {
                mMaxLineWidth = (short)w;
            }
            else if (li.width - li.whiteOverflow == mMaxLineWidth)
            {
                mMaxLineWidth = -1;
            }
        }
        mLinesHeight += newLineInfo.height - li.height;

        assert mLinesHeight >= 0;

        // This keeps the old end of the line; it is returned when nothing has to be merged.
        int newOffset = li.lineEnd;
        li.setLineInfo(newLineInfo);

        // The easiest situation is if line break produced the same
        // line offset -- no joins are required.
        if (newOffset == newLineInfo.lineEnd)
        {
            return newOffset;
        }

        int count = 0;
        int i = lineNo;
        int lastLine = getCountLines();
        while (++i < lastLine)
        {
            // Following lines that now end within the re-broken line are
            // merged into it so that ranges stay continuous.
            int lineEnd = mLinesInfo.getRangeEnd(i);
            if (lineEnd > newLineInfo.lineEnd)
            {
                break;
            }
            count++;
            newOffset = lineEnd;
        }
        if (count != 0)
        {
            removeLinesAt(lineNo + 1, count);
        }

        return newOffset;
    }

    private void removeLinesAt(int lineNo, int count)
    {
        if (count <= 0)
        {
            return;
        }

        int lastLineNo = lineNo + count;
        for (int i = lineNo; i < lastLineNo; i++)
        {
            LineInfo li = (LineInfo)mLinesInfo.get(i);
            // Removing the widest line loses the cached maximum.
            if (mMaxLineWidth >= 0 && li.width - li.whiteOverflow == mMaxLineWidth)
            {
                mMaxLineWidth = -1;
            }
            mLinesHeight -= li.height;
        }

        Utils.removeListRange(mLinesInfo, lineNo, lineNo + count);

        assert mLinesHeight >= 0;
    }

    /**
     * Checks if an empty line has to be added at the end of the document.
     * This is the case when there are no lines, or when the last line is
     * not empty and ends with a line feed.
     *
     * Function returns true if it has created a new line.
     */
    private boolean checkLastLine()
    {
        LineInfo lineInfo = new LineInfo();

        int countLines = getCountLines();
        int lastLine = countLines - 1;
        if (lastLine < 0)
        {
            lineInfo.lineEnd = 0;
        }
        else
        {
            if (getLineLength(lastLine) == 0)
            {
                // The last line is already empty.
                return false;
            }

            LineInfo li = (LineInfo)mLinesInfo.get(lastLine);
            // A trailing empty line is added only after a last line that ends with a line feed. It
            // starts and ends at the end of that line.
            if ((li.flags & LineInfo.HAS_LINE_FEED) != 0)
            {
                lineInfo.lineEnd = li.lineEnd;
            }
            else
            {
                return false;
            }
        }
        getEmptyLineHeightInfo(lineInfo);
        addLineAt(countLines, lineInfo);

        return true;
    }

    private void getEmptyLineHeightInfo(LineInfo lineInfo)
    {
        // Fonts are not taken into account here, a fixed height is used.
        lineInfo.height = 19;
        lineInfo.ascent = 12;
    }

    /**
     * Returns maximum width needed to display this view on a device. 
     * If line wrapping is turned off - simply returns maximum of width of all 
     * lines. If line wrapping is on, calculates maximum width that allows
     * the lines of text to be compacted into minimum number of lines.
     *
     * If the view isn't formatted, it is formatted without wrapping first;
     * if wrapping was on, that formatting is dropped afterwards.
     */
    public int getMaxBreakWidth()
    {
        boolean restore = false;
        int savedBreakWidth = getBreakWidth();
        boolean savedNoWrap = isNoWrap();
        // An unformatted view is formatted without wrapping just to measure it.
        if (!isFormatted())
        {
            setNoWrap(true);
            breakAllLines();
            restore = true;
        }

        int maxWidth = 0;

        if (isNoWrap())
        {
            maxWidth = getMaxLineWidth();
        }
        else
        {
            int maxLineNo = mLinesInfo.size() - 1;
            int paragWidth = 0;

            for (int i = 0; i <= maxLineNo; i++)
            {
                LineInfo li = (LineInfo)mLinesInfo.get(i);
                paragWidth += li.width - li.relativeWidth;
                assert paragWidth >= 0;
                if (i == maxLineNo || (li.flags & LineInfo.HAS_LINE_FEED) != 0)
                {
                    if (maxWidth < paragWidth)
                    {
                        maxWidth = paragWidth;
                    }
                    paragWidth = 0;
                }
            }
        }

        // Restoring happens only if formatting was done here with wrap on. setNoWrap(false) must
        // come before setBreakWidth. The no-wrap formatting is dropped because it does not match
        // the restored width.
        if (restore && !savedNoWrap)
        {
            setNoWrap(false);
            setBreakWidth(savedBreakWidth);
            invalidateFormatting();
        }

        return maxWidth;
    }

    /**
     * The minimal width is equal to width of the longest element ... of the
     * word or a tag-view that is not relative (doesn't depend on containg 
     * block tag).
     */
    public int getMinBreakWidth()
    {
        int maxTagViewWidth = 0;

        ViewsManager vm = mLineView.getViewsManager();
        int countViews = vm.getCountViews();
        for (int i = 0; i < countViews; i++)
        {
            ContentView cv = vm.getView(i);
            if (cv instanceof InlineTagView)
            {
                InlineTagView itv = (InlineTagView)cv;
                // Relative-width tags depend on the containing block, so they set no minimum.
                if (itv.isRelativeWidth())
                {
                    continue;
                }
                int viewWidth = itv.getWidth();
                if (viewWidth > maxTagViewWidth)
                {
                    maxTagViewWidth = viewWidth;
                }
            }
        }

        MutableInteger wordOffset = MutableIntegerPool.borrow();
        MutableInteger wordLen = MutableIntegerPool.borrow();
        getLongestWordBoundaries(wordOffset, wordLen);
        int maxWordWidth = getRangeWidth(wordOffset.value, wordLen.value);
        MutableIntegerPool.free(wordOffset);
        MutableIntegerPool.free(wordLen);

        return (maxTagViewWidth > maxWordWidth) ? maxTagViewWidth : maxWordWidth;
    }

    private void getLongestWordBoundaries(
        MutableInteger oWordOffset, MutableInteger oWordLen)
    {
        oWordLen.value = 0;
        oWordOffset.value = 0;

        CharacterContent text = mLineView.getText();

        int currWordLen = 0;
        int currWordOffset = 0;
        char ch;

        // For empty text the loop is skipped, the length stays 0, and getRangeWidth returns 0.
        int maxOffset = text.length() - 1;
        IntlTextHandler ith = mLineView.getElement().getDocument().getIntlTextHandler();
        for (int i = 0; i <= maxOffset; i++)
        {
            ch = text.getChar(i);
            boolean isBreaker = ith.isWordBreaker(ch);
            // The last character closes the word too, and is counted when it is not a breaker.
            if (isBreaker || i == maxOffset)
            {
                if (!isBreaker)
                {
                    currWordLen++;
                }
                // A word only replaces the found one if
                // it is longer.
                if (oWordLen.value < currWordLen)
                {
                    oWordOffset.value = currWordOffset;
                    oWordLen.value = currWordLen;
                }
                currWordLen = 0;
            }
            else
            {
                if (currWordLen == 0)
                {
                    currWordOffset = i;
                }
                currWordLen++;
            }
        }
    }

    private int getRangeWidth(final int offset, int len)
    {
        if (len == 0)
        {
            return 0;
        }

        int width = 0;
        int targetLen;
        Graphics g = mLineView.getGraphics();

        ViewsManager vm = mLineView.getViewsManager();
        int viewIndex = vm.getViewIndex(offset, true);

        int currOffset = offset;
        do
        {
            ContentView view = vm.getView(viewIndex);
            // The range is measured view by view, from the view holding offset, until len
            // characters are covered. Relative-width inline views add nothing.
            targetLen = vm.getViewEndOffset(viewIndex) - currOffset;
            assert targetLen > 0;
            if (targetLen > len)
            {
                targetLen = len;
            }
            
            if (view instanceof InlineTagView)
            {
                InlineTagView itv = (InlineTagView)view;
                if (!itv.isRelativeWidth())
                {
                    width += itv.getWidth();
                }
            }
            else
            {
                TextView tv = (TextView)view;
                width += tv.measureWidth(mLineView.getText(), currOffset, targetLen, g);
            }

            len -= targetLen;
            currOffset += targetLen;
            viewIndex++;
        }
        while (len != 0);

        return width;
    }

    /**
     * The class holds everything that's remembered about a particular line
     * of text.
     */
    public static class LineInfo implements RangeList.RangeListElement, Cloneable
    {
        public final static byte HAS_LINE_FEED = 0x01;

        public int getRangeEnd()
        {
            return lineEnd;
        }

        public void setRangeEnd(int rangeEnd)
        {
            lineEnd = rangeEnd;
        }

        public void setLineInfo(LineInfo li)
        {
            width = li.width;
            whiteOverflow = li.whiteOverflow;
            relativeWidth = li.relativeWidth;
            height = li.height;
            ascent = li.ascent;
            flags = li.flags;
            lineEnd = li.lineEnd;
        }

        @Override
        public Object clone()
        {
            try
            {
                // All fields are primitives, so the shallow copy is a full copy.
                return super.clone();
            }
            catch (CloneNotSupportedException ex)
            {
                return null;
            }
        }

        public int lineEnd;                 // Offset past end of the line
        public short width;                 // Line width in device units
        public byte whiteOverflow;          // Size of white space overflow
        public short relativeWidth;         // Part of the width that block relative tags own
        public short height;                // Line height in device units
        public short ascent;               // Distance from baseline to the top
        public byte flags;
    }

    private static class Globals
    {
        /**
         * This drops the cached paragraph end and block end so that a reused Globals starts fresh
         * for each formatting pass.
         */
        private void clear()
        {
            mCurrBlockEnd = 0;
            mControlCharIterator.invalidate();
        }

        private int mCurrBlockEnd;
        private ControlCharIterator mControlCharIterator = new ControlCharIterator();
        private Graphics mGraphics;
        private int mTextViewHeight;
        private MutableInteger mTextViewAscent = new MutableInteger(0);
        private int mRelativeWidth;
    }

    private static class GlobalsPool extends ObjectPool
    {
        public static Globals borrow()
        {
            return (Globals)(mPool.borrowObject());
        }

        public static void free(Globals obj)
        {
            mPool.freeObject(obj);
        }

        @Override
        protected Object newObject()
        {
            return new Globals();
        }

        @Override
        protected void initObject(Object obj)
        {
            Globals g = (Globals)obj;
            g.clear();
        }

        private GlobalsPool()
        {
            super(MAX_COUNT);
        }

        private static ObjectPool mPool = new GlobalsPool();
        private static final int MAX_COUNT = 6;
    }

    private LineView mLineView;
    private RangeList mLinesInfo;
    private boolean mNoWrap;
    private short mMaxLineWidth;            // -1 means actual value is lost.
    private int mLinesHeight;
    private short mBreakWidth;

    private static RangeList.RangeListIntersection gTempRangeIntersection =
        new RangeList.RangeListIntersection();
}
