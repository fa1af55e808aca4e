package com.m7.wide.mleditor;

import com.m7.util.OSUtil;
import com.m7.util.StringUtil;
import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.FontFamilyValue;
import com.m7.wide.mldoc.css.FontSizeValue;
import com.m7.wide.mldoc.css.FontStyleValue;
import com.m7.wide.mldoc.css.FontWeightValue;
import com.m7.wide.mldoc.css.TextDecorationValue;
import com.m7.wide.mldoc.internal.MutableBoolean;
import com.m7.wide.mldoc.internal.MutableBooleanPool;
import com.m7.wide.mldoc.internal.MutableInteger;
import com.m7.wide.mldoc.internal.MutableIntegerPool;
import com.m7.wide.mldoc.intltext.IntlTextHandler;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.UIManager;
import javax.swing.text.Segment;

/**
 * View for displaying character content. 
 */
public class TextView extends ContentView
{
    /**
     * Constructor.
     * @param elem the DocumentElement whose contentType is CHARACTER.
     * @param parentView the LineView containing this view. 
     */
    public TextView(DocumentElement elem, LineView parentView)
    {
        super(elem, parentView);
    }
    
    /**
     * Paint this text view.
     * @param charsContent the CharacterContent object.
     * @param offset the start offset of the text being painted. This is the absolute offset
     * within the CharacterContent object.
     * @param len the length of the text to be painted.
     * @param viewBox this text view's box.
     * @param ascent the line's ascent.
     * @param g the Graphics object to use for painting.
     */
    public void paint(CharacterContent charsContent, int offset, int len, 
        Rectangle viewBox, int ascent, Graphics g)
    {
        DocumentElement elem = getElement();
        // Elements of type 6 paint nothing, not even a background.
        if (elem.getType() == DocumentElement.WHITE_ELEMENT)
            return;

        Document document = elem.getDocument();
        CssStyle cssStyle = elem.getCssStyle();
        
        // Paint background of text. 
        BackgroundPainter.paintBackground(
            viewBox.x, viewBox.y, viewBox.width, viewBox.height,
            viewBox, cssStyle, document, g);

        // mTempSegment is static and shared by every TextView. Its array and offset hold only
        // until the next getSegment call, which the measuring methods also make.
        charsContent.getSegment(offset, len, mTempSegment);
        g.setColor(cssStyle.getColor().getColor());

        // Partition the text and paint each partition
        List partitions = document.getIntlTextHandler().partitionText(charsContent, offset, len, cssStyle);
        int partitionCount = partitions.size();
        // partitionOffset indexes mTempSegment.array, not the character content, so it starts at
        // the segment's offset rather than at offset.
        int partitionOffset = mTempSegment.offset;
        int x = viewBox.x;
        for (int i = 0 ; i < partitionCount ; ++i)
        {
            IntlTextHandler.TextRenderPartition trp = 
                (IntlTextHandler.TextRenderPartition)partitions.get(i);
            // A partition may name its own font. Only the family changes; size and style come from
            // this view's font.
            Font font = getFont(trp.mOverrideFontName);
            g.setFont(font);
            
            g.drawChars(mTempSegment.array, partitionOffset, trp.mLen, x, viewBox.y+ascent);
                
            // Advance to the start of the next partition
            if (i != partitionCount-1)
            {
                // The last partition is not measured because x is not used after the loop.
                x += measureWidth(mTempSegment.array, partitionOffset, trp.mLen, font, g);
                partitionOffset += trp.mLen;
            }
        }
        
        // Text decoration: Only one is drawn.
        TextDecorationValue cssDeco = cssStyle.getTextDecoration();
        if (cssDeco != null)
        {
            int y = -1;
            if (cssDeco.isUnderline())
            {
                // ascent is the line's ascent, so viewBox.y + ascent is the baseline. Example: y
                // 100 and ascent 12 put the underline at 114.
                y = viewBox.y + ascent + 2; // IMPL: offset from baseline = 2
                g.drawLine(viewBox.x, y, viewBox.x + viewBox.width, y);
            }
            else if (cssDeco.isLineThrough())
            {
                int a = g.getFontMetrics(getFont()).getAscent();
                // Line-through sits one third of this view's font ascent above the baseline.
                // Example: y 100, line ascent 12 and font ascent 9 give 109.
                y = viewBox.y + ascent - a/3;
            }
            else if (cssDeco.isOverline())
            {
                y = viewBox.y + ascent - g.getFontMetrics(getFont()).getAscent() + 2; // IMPL: offset by 2 from top of the font ascent
            }
            
            // y stays -1 when the decoration is none of underline, line-through or overline, and
            // then no line is drawn.
            if (y >= 0)
                g.drawLine(viewBox.x, y, viewBox.x + viewBox.width, y);
        }
    }
    
    /**
     * Measure the width of the text or the portion that is specified.
     * @param charsContent the CharacterContent object.
     * @param offset the starting offset of the text to measure.
     * @param len the length of the text to measure.
     * @param g the Graphics object to use for measuring text.
     * @return the width of the text. If len==0, then 0 is returned.
     */
    public int measureWidth(CharacterContent charsContent, int offset, int len, Graphics g)
    {
        DocumentElement elem = getElement();
        Document document = elem.getDocument();
        List partitions = document.getIntlTextHandler().partitionText(charsContent, offset, len, elem.getCssStyle());
        int partitionCount = partitions.size();
        // Each partition is measured with its own font. The partition lengths are taken to cover
        // len, so a len of 0 gives width 0.
        charsContent.getSegment(offset, len, mTempSegment);
        char[] chars = mTempSegment.array;
        int segOffset = mTempSegment.offset;

        int width = 0;
        for (int i = 0 ; i < partitionCount ; ++i)
        {
            IntlTextHandler.TextRenderPartition trp = 
                (IntlTextHandler.TextRenderPartition)partitions.get(i);
            width += measureWidth(chars, segOffset, trp.mLen, 
                getFont(trp.mOverrideFontName), g);
            segOffset += trp.mLen;
        }
        
        return width;
    }
    private int measureWidth(char[] chars, int offset, int len, Font font, Graphics g)
    {
        FontMetrics fm = g.getFontMetrics(font);
        int remainLen = len; 
        int width = 0;
        // Widths are summed one character at a time with charWidth, so kerning is not reflected. A
        // len of 0 or less gives 0.
        while (--remainLen >= 0)
        {
            char c = chars[offset++];
            width += fm.charWidth(c);
        }
        return width;
    }
 
    /**
     * Measure the height of the view using the Graphics object.
     * @param ascent a MutableInteger, which is used to return the ascent value.
     * @param g the Graphics object to use for measuring.
     * @return the height of the view. 
     */
    public int measureHeight(MutableInteger ascent, Graphics g)
    {
        // ascent is an output parameter. The height uses this view's font only, never a
        // partition's override font.
        FontMetrics fm = g.getFontMetrics(getFont());
        ascent.value = fm.getAscent();
        int h = fm.getHeight();
        if (OSUtil.isLinux()) h += 1; // IMPL: Make linux height greater by 1 
        return h;
    }

    /**
     * Get the nearest offset of the character which is at specified pixel offset from 
     * the start of the view.
     * Take notice that a CharacterContent object is passed as the first parameter.
     * @param charsContent the CharacterContent object.
     * @param offset the start offset of the range of text that is being sought. This is the absolute offset.
     * @param len the length of the range of text that is being sought.
     * @param pixelOffset the offset of the point from the beginning of the range.
     * @param g the Graphics object to use for measuring text.
     * @return the character offset which is at or nearest to the specified offset.
     *    The returned offset is the absolute character offset (i.e. character offset 
     *    within the charsContent).
     */
    public int pixelToCharOffset(CharacterContent charsContent, int offset, int len, 
        int pixelOffset, Graphics g)
    {
        DocumentElement elem = getElement();
        Document document = elem.getDocument();
        List partitions = document.getIntlTextHandler().partitionText(charsContent, offset, len, elem.getCssStyle());
        int partitionCount = partitions.size();
        charsContent.getSegment(offset, len, mTempSegment);
        char[] chars = mTempSegment.array;
        int segOffset = mTempSegment.offset;

        for (int i = 0 ; i < partitionCount ; ++i)
        {
            IntlTextHandler.TextRenderPartition trp = 
                (IntlTextHandler.TextRenderPartition)partitions.get(i);
            FontMetrics fm = g.getFontMetrics(getFont(trp.mOverrideFontName));
            
            // Subtract each character width until the specified offset lies within that character.
            int remainLen = trp.mLen;
            while (--remainLen >= 0)
            {
                char c = chars[segOffset++];
                int charWidth = fm.charWidth(c);
                // The offset after the character is returned when the point lies within half a
                // character width of the character's right edge. Otherwise the offset before it is
                // returned. Example: widths 8 and 8 with pixelOffset 13 leave -3 after the second
                // character, and 3 is not above 4, so offset + 2 results.
                pixelOffset -= charWidth;
                if (pixelOffset <= 0)
                {
                    // Get the nearest character offset.
                    if (-pixelOffset <= charWidth / 2)
                        ++offset;
                    return offset;
                }
                ++offset;
            }
        }

        // A point beyond all the text yields the offset just past the last character walked.
        return offset;
    }
    
    /**
     * Break this TextView so that it fits within the specified width. 
     * This method finds the longest number of consecutive characters from offset which fits 
     * within the width, and then adjusts the break offset to avoid breaking words.
     * If all characters fit, LineBreakOverflow is returned; otherwise the result of
     * the break offset adjustment (LineBreakWord or LineBreakChar) is returned.
     * 
     * @param chars The character content.
     * @param offset The starting offset within the character content.
     * @param len The length in number of characters.
     * @param lineOffset The offset of the start of the line.
     * @param width The available width. On return, the width used by this view has been subtracted.
     * @param usedLen the MutableInteger object used to store the length that is actually used 
     *  by this view.
     * @param g the Graphics object.
     * @return the result code (i.e. LineBreakOverflow, LineBreakWord, LineBreakChar)
     */
    public int breakView(CharacterContent chars, int offset, int len, int lineOffset, 
        MutableInteger width, MutableInteger usedLen, Graphics g)
    {
        if (DebugLineBreak)
            System.out.println("--TextView.breakView: offset=" + offset + ", len=" + len
                + ", width=" + width.value + ", text='" 
                + StringUtil.getVisibleString(chars.getString(offset, len)) + "'"
                + "lineOffset=" + lineOffset);

        MutableInteger iBreakWidth = MutableIntegerPool.borrow();
        int breakLen = getBreakLength(chars, offset, len, width.value, iBreakWidth, g);
        if (DebugLineBreak)
            System.out.println("    breakLen=" + breakLen + ", breakWidth=" + iBreakWidth.value
                + ", text='" + StringUtil.getVisibleString(chars.getString(offset, breakLen)) + "'");

        int status;
        // The break moves to a word boundary only when some character did not fit. len - breakLen
        // is then at least 1, as getBreakWordBoundaries requires.
        if (breakLen < len)
        {
            int oldBreakOffset = offset + breakLen;
            MutableInteger breakOffset = MutableIntegerPool.borrow(oldBreakOffset);
            status = adjustBreakOffset(chars, breakOffset, len - breakLen, lineOffset);
            // If the adjusted offset stays within this view, the width is corrected by measuring
            // only the characters between the old and new break. If it falls before this view's
            // start, breakLen turns negative and the measured width is left unchanged. Example:
            // offset 50 with the word starting at 47 gives -3.
            if (breakOffset.value >= offset)
            {
                // Re-measure the width of the characters between the old and the adjusted break offset.
                if (breakOffset.value < oldBreakOffset)
                {
                    // Example: a break at 60 moved back to 55 removes the width of characters 55
                    // to 59 and shortens breakLen by 5.
                    int xlen = oldBreakOffset - breakOffset.value;
                    iBreakWidth.value -= measureWidth(chars, breakOffset.value, xlen, g);
                    breakLen -= xlen;
                    if (DebugLineBreak)
                        System.out.println("    adjusted breakLen 1=" + breakLen);
                }
                else if (breakOffset.value > oldBreakOffset)
                {
                    // The character at the old break did not fit, so adding it pushes the used
                    // width past the available width, and width.value ends below zero.
                    int xlen = breakOffset.value - oldBreakOffset;
                    iBreakWidth.value += measureWidth(chars, oldBreakOffset, xlen, g);
                    breakLen += xlen;
                    if (DebugLineBreak)
                        System.out.println("    adjusted breakLen 2=" + breakLen);
                }
            }
            else
                breakLen = breakOffset.value - offset;
            
            MutableIntegerPool.free(breakOffset);    
        }
        else
        {
            breakLen = len;
            // When everything fits, all len characters are used.
            status = LineBreakOverflow;
        }

        usedLen.value = breakLen;        
        // width is in-out: on return it holds the space left after this view.
        width.value -= iBreakWidth.value;
        if (DebugLineBreak)
            System.out.println("    breakView returning usedLen=" + usedLen.value 
                + ", width=" + width.value);
        // breakOffset is borrowed and freed only in the branch above. iBreakWidth is borrowed on
        // every path and freed here.
        MutableIntegerPool.free(iBreakWidth);
        return status;
    }

    /**
     * Get the number of characters not greater than the specified width starting from offset.
     * @param chars The CharacterContent object.
     * @param offset The starting offset of the text.
     * @param len The number of characters to start from.
     * @param pixelWidth The pixel width that this range should fit within.
     * @param oUsedWidth A MutableInteger used to return the width of the range indicated by this method.
     * @param g The graphics to use for measuring the text.
     * @return The length of the range starting from offset whose width would not exceed the given width.
     *  It is possible that the length returned is zero, if the first character from offset
     *  is already wider than the width available.
     */
    private int getBreakLength(CharacterContent chars, int offset, int len, 
        int pixelWidth, MutableInteger oUsedWidth, Graphics g)
    {
        assert pixelWidth >= 0;
        assert len >= 0;
        
        DocumentElement elem = getElement();
        Document document = elem.getDocument();
        List partitions = document.getIntlTextHandler().partitionText(chars, offset, len, elem.getCssStyle());
        int partitionCount = partitions.size();

        // For each consecutive partition, determine the range which fit within the specified width, and add to the total.
        int startOffset = offset;
        int endOffset = offset + len;
        int usedWidth = 0;
        boolean done = false;
        // done ends the outer loop at the first character that does not fit. The offset <
        // endOffset check also stops it if the partitions cover more than len.
        for (int i = 0 ; i < partitionCount && offset < endOffset && !done; ++i)
        {
            IntlTextHandler.TextRenderPartition trp = 
                (IntlTextHandler.TextRenderPartition)partitions.get(i);
            FontMetrics fm = g.getFontMetrics(getFont(trp.mOverrideFontName));

            // Add each character width until the specified length is reached.
            int remainLen = trp.mLen;
            while (--remainLen >= 0 && offset < endOffset)
            {
                // Characters are read straight from the content, so this loop leaves the shared
                // segment alone.
                char c = chars.getChar(offset);
                int charWidth = fm.charWidth(c);
                // A character that would exceed the width is excluded, while one that exactly
                // fills it is kept. Example: widths 7, 7 and 7 with width 20 give 2 characters and
                // used width 14. The result is 0 when the first character is already too wide.
                if (usedWidth + charWidth > pixelWidth)
                {
                    done = true;
                    break;
                }

                ++offset;
                usedWidth += charWidth;
            }
        }
        oUsedWidth.value = usedWidth;
        
        return offset - startOffset;
    }        

    /**
     * Adjust the break offset so that words are not broken. 
     * If the break offset lies within a word that does not start at the line offset, the
     * offset is moved back to the start of that word. Otherwise the offset is moved to the
     * end of the word (or run of blanks) and, for a word, past the blanks following it.
     * 
     * @param chars the character content
     * @param oOffset the initial break offset; receives the adjusted break offset.
     * @param len the number of characters available from the break offset.
     * @param lineOffset the starting offset of the line.
     * @return LineBreakWord or LineBreakChar.
     */
    private int adjustBreakOffset(CharacterContent chars, MutableInteger oOffset, int len, int lineOffset)
    {
        MutableBoolean isBlank = MutableBooleanPool.borrow();
        MutableInteger wordOffset = MutableIntegerPool.borrow();

        if (DebugLineBreak)
            System.out.println("****TextView.adjustBreakOffset: offset=" + oOffset.value
                + ", len=" + len + ", lineOffset=" + lineOffset);
    
        // Get the word boundaries given the offset
        int wordLen = getBreakWordBoundaries(chars, oOffset.value, len, wordOffset, isBlank);

        if (DebugLineBreak)
            System.out.println("    wordOffset=" + wordOffset.value + ", wordLen=" + wordLen
                + ", isBlank=" + isBlank.value);
            
        // Make sure word offset is not below lineOffset
        if (wordOffset.value < lineOffset)
        {
            // The word start is clamped to the line start, and its length shrinks by the same
            // amount so its end stays put. Example: a word at 40 of length 8 with the line at 43
            // becomes 43 of length 5.
            int diff = lineOffset - wordOffset.value;
            wordOffset.value = lineOffset;
            wordLen -= diff;
        }
        
        // If the offset is not on a blank and the word does not start at the line offset,
        // then break before the word.
        int result;
        // For a word that does not start the line, the break goes before the word. A word that
        // starts the line is kept, and the break goes after it.
        if (!isBlank.value && wordOffset.value != lineOffset)
        {
            oOffset.value = wordOffset.value;
            if (DebugLineBreak)
                System.out.println("    adjustBreakOffset returning offset=" + oOffset.value);
            
            // Free mutable objects and return success
            MutableIntegerPool.free(wordOffset);
            MutableBooleanPool.free(isBlank);
            return LineBreakWord;
        }
        
        // Set the breaking offset to *after* the word. If the found word was a run of
        // blanks (i.e. isBlank == true), then we set the result to LineBreakWord, 
        // otherwise we set the result to LineBreakChar
        result = isBlank.value ? LineBreakWord : LineBreakChar;            
        oOffset.value = wordOffset.value + wordLen;
        
        // Try to move the offset beyond the blanks following the word, if any.
        IntlTextHandler ith = getElement().getDocument().getIntlTextHandler();
        // The wordLen < len check keeps the second search length positive, as
        // getBreakWordBoundaries asserts. The blanks after the word stay on this line.
        if (!isBlank.value && wordLen < len && ith.isBlank(chars.getChar(oOffset.value)))
        {
            // Moved the offset beyond the blanks
            wordLen = getBreakWordBoundaries(chars, (oOffset.value), len - wordLen, wordOffset, isBlank);
            assert(isBlank.value);
            assert(wordOffset.value == oOffset.value);
            oOffset.value += wordLen;
            result = LineBreakChar;
        }
        
        // Free mutable objects and return result.
        MutableIntegerPool.free(wordOffset);
        MutableBooleanPool.free(isBlank);
        return result;
    }
    
    /**
     * Get the boundaries of the run of characters around offset: either a run of blanks
     * (if the character at offset is blank) or a run of characters delimited by word breakers.
     * 
     * @param chars the character content.
     * @param offset the offset that is used to find the run of characters.
     * @param len the number of characters available from offset.
     *   This is used to cap the forward search for the word boundary.
     * @param oWordOffset receives the start offset of the run.
     * @param isBlank receives true if the character at offset is blank.
     * @return the length of the run, from its start offset to its end.
     */
    private int getBreakWordBoundaries(
        CharacterContent chars, 
        int offset, int len, MutableInteger oWordOffset,
        MutableBoolean isBlank)
    {
        // The character at offset is always read, so at least one character must be available.
        assert(len > 0 && offset >= 0);
        
        // The character at offset is already counted, so the forward search takes at most len - 1
        // more. The backward search is bounded only by offset 0 and the run's start.
        int remaining = len - 1;
        int endWordOffset = offset;
        IntlTextHandler ith = getElement().getDocument().getIntlTextHandler();
        
        if (ith.isBlank(chars.getChar(endWordOffset++)))
        {
            // If blanks, then go backward until the start of the blanks
            isBlank.value = true;
            while (offset != 0)
            {
                --offset;
                if (!ith.isBlank(chars.getChar(offset)))
                {
                    ++offset;
                    break;
                }
            }
    
            // then move forward until we reach the offset of a non-blank. If not found,
            // then just reach the end
            while (remaining != 0 && ith.isBlank(chars.getChar(endWordOffset)))
            {
                ++endWordOffset;
                --remaining;
            }
        }
        else
        {
            isBlank.value = false;
            
            // If not blanks, then move backwards until we reach the start word boundary 
            while (offset != 0)
            {
                --offset;
                if (ith.isWordBreaker(chars.getChar(offset)))
                {
                    ++offset;
                    break;
                }
            }
            
            // then move forward until we reach or go past word boundary
            while (remaining != 0 && !ith.isWordBreaker(chars.getChar(endWordOffset)))
            {
                ++endWordOffset;
                --remaining;
            }
        }

        // The length counts from the run's start, which may lie before the given offset. Example:
        // in "ab cdef" with offset 5 and len 2, and the blank as a word breaker, the run starts at
        // 3 with length 4.
        oWordOffset.value = offset;
        return endWordOffset - offset;
    }
    
    /**
     * Get the Font for this view.
     * @return Font for this view. 
     * If the given CssStyle's font family is empty, then the corresponding font property
     * of the Document's IntlTextHandler object is used. If that value is empty, then
     * the default font in the UIManager (Label.font) is used instead.
     * 
     * @see IntlTextHandler#getDefaultFontName()
     * @see Fonts
     */
    public Font getFont()
    {
        if (mFont == null)
        {
            String fontName = null;
            Document document = null;
            CssStyle cssStyle = null;
            
            DocumentElement elem = getElement();
            if (null != elem)
            {
                document = elem.getDocument();
                cssStyle = elem.getCssStyle();
                if (null != cssStyle)
                {
                    FontFamilyValue fontFamily = cssStyle.getFontFamily();
                    if (null != fontFamily)
                    {
                        fontName = fontFamily.getFontName();
                    }
                }
            }
            
            // A family named "m7-default-font" is treated like no family. The document's default
            // font name is used, then the Label.font default.
            if (null == fontName || fontName.equals("m7-default-font"))
            {
                if (null != document)
                {
                    IntlTextHandler intlTextHandler = document.getIntlTextHandler();
                    
                    if (null != intlTextHandler)
                    {
                        fontName = intlTextHandler.getDefaultFontName();
                    }
                }
                
                if (null == fontName)
                {
                    fontName = UIManager.getDefaults().getFont("Label.font").getFontName();
                }
            }
        
            int size = FontSizeValue.INVALID_VALUE;
            if (null != cssStyle)
            {
                FontSizeValue fontSize = cssStyle.getFontSize();
                if (null != fontSize)
                {
                    size = fontSize.getComputedFontSize();
                }
            }
            
            if (size == FontSizeValue.INVALID_VALUE)
            {
                // Without a valid computed size, the size falls back to 12.
                size = 12;
            }
            
            int style = Font.PLAIN;
            if (null != cssStyle)
            {
                FontWeightValue fontWeight = cssStyle.getFontWeight();
                if (null != fontWeight && fontWeight.isBold())
                {
                    style = Font.BOLD;
                }
                
                FontStyleValue fontStyle = cssStyle.getFontStyle();
                if (null != fontStyle && fontStyle.isItalic())
                {
                    // Bold and italic combine into a single style value.
                    style |= Font.ITALIC;
                }
            }
            
            // The font is cached until elementAttributesModified clears it.
            mFont = Fonts.getFont(fontName, size, style);            
        }
        
        return mFont;
    }

    /**
     * Get the font for the given font name.
     * @param fontName the font's name. Null is allowed.
     * @return the font whose name is as given. If fontName is null, then
     * the default font for this view is used.
     */
    private Font getFont(String fontName)
    {
        Font font = getFont();
        if (fontName != null)
            font = Fonts.getFont(fontName, font.getSize(), font.getStyle());
        return font;
    }

    /**
     * Notification that the CSS style of the DocumentElement and its ancestors 
     * have changed.
     */
    @Override
    public void elementAttributesModified()
    {
        super.elementAttributesModified();
        // Cleared after the superclass has handled the change, so the next getFont call builds the
        // font from the new style.
        mFont = null;
    }
    
    /**
     * Get the cursor to display for this view when the mouse is at specified point.
     * @param x the mouse cursor's x location.
     * @param y the mouse cursor's y location.
     * @return the text cursor.
     */
    @Override
    public Cursor getCursor(int x, int y)
    {
        return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    }
    
    private static boolean DebugLineBreak = false;

    // Re-usable objects
    private static Segment mTempSegment = new Segment();
    
    // Line break results
    public static final int LineBreakOverflow = 1;
    public static final int LineBreakWord = 2;
    public static final int LineBreakChar = 3;    

    private Font mFont;
}
