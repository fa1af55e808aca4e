/*
 * Reformats a fragment of markup document elements before it goes into the document, by wrapping
 * or rewriting its whitespace and text elements. formatFragment drives everything: it wraps the
 * fragment in a FormatFragment cursor, optionally pulls in the text around it on the same line,
 * then runs passes in a fixed order. Those passes strip old indents, insert tag line breaks, add
 * context and tag-content indents, and for HTML wrap long text lines. While they run, the mTrail*
 * fields track where the fragment's marker end has moved, and mExtraLen sums the length added
 * before it, which callers read through getExtraLen. formatText builds a one-text-element fragment
 * and sends it through the same path.
 */
package com.m7.wide.mldoc.formatter;

import com.m7.util.StringUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagFormat;

public class DocFormatter
{
    /**
     * Source of the surrounding text, line positions and metadata; the fragment's elements belong
     * to this document.
     */
    private Document mDocument;
    private FormatFragment mFormatFragment; // fragment elements being formatted
    private int mExtraLen; // extra length (in addition to original formatted text range length)
    private int mTrailIndex; // index of element containing fragment end-range offset
    private int mTrailOffset; // fragment end-range offset in element containing mTrailIndex


    /**
     * Holds only the document; all per-call state is set up again by each formatFragment call.
     */
    public DocFormatter(Document document)
    {
        mDocument = document;
    }


    /**
     * Formats document fragment elements in specified range of document and returns DocFragmentElem
     * containing all elements (might be same as passed fragment). If wrapSurroundingLines is true
     * formatter adds leading and/or trailing text in current line from document (but outside
     * the original document fragment range) to the fragment, which allows formatter to base
     * formatting on text elements and breaks and not on original text.
     * Range passed in is modified to be the formatted range (restored if nothing was changed).
     */
    public DocFragmentElem formatFragment(Range range, DocFragmentElem fragment,
                                          boolean wrapSurroundingLines)
    {
        // Reset first so that getExtraLen reports 0 when an already formatted fragment is returned
        // unchanged.
        mExtraLen = 0;
        if (fragment.isFormatted()) return fragment;

        Range origRange = new Range(range);
        mFormatFragment = new FormatFragment(fragment);

        // mTrailIndex is computed on the untouched element list, and every later pass shifts it
        // when it inserts elements at or before it.
        computeTrailIndex(fragment);
        mTrailOffset = 0;

        if (wrapSurroundingLines) {
            insertLeadingTextElem(range);
            insertTrailingTextElem(range);
        }
        // The snapshot is taken after surrounding text is pulled in, so only the passes below
        // decide whether a new fragment is returned or the original range is restored.
        int changeCount = mFormatFragment.getChangeCount();

        FormatContext fc = getFormatContext(range, fragment);
        mFormatFragment.setContext(fc.mHasBreakBefore, fc.mHasBreakAfter);

        // The order matters: old indents are stripped first so that indentation is rebuilt from
        // scratch. The indent passes run after breaks are inserted because they only add indent to
        // elements that contain a line separator. Wrapping runs last, reading the indent that
        // follows each line separator.
        removeIndent();
        insertTagBreaks();
        contextIndent(fc);
        insertTagIndents();
        if (mDocument.getMetaData().isHtml())
            wrapLines(range.mOffset - fc.mLineOffset, fc.mContextIndent);

        DocFragmentElem ff;
        if (mFormatFragment.getChangeCount() != changeCount) {
            ff = mFormatFragment.getFormattedFragment();
        }
        else {
            ff = fragment;
            range.setRange(origRange);
            assert mExtraLen == 0;
            mExtraLen = 0;
        }
        // Dropped so that a later call cannot reach elements from a finished run.
        mFormatFragment = null;

        return ff;
    }


    // If *new* text to be inserted (ie. when pasting text or replacing/deleting selection) is
    // longer than one line (wider than max line length) this method will return formatted fragment
    // for this text to be *inserted* at this range (note: this text argument is meant to be *new*
    // text to be inserted and not some pasted text containing existing document fragment -- for
    // a fragment use formatFragment(range, fragment, wrap) method above where fragment will be
    // *re*formatted.
    // Null is returned if no formatting done.
    public DocFragmentElem formatText(Range range, String text, boolean wrapSurroundingLines)
    {
        // Returns null when no reformatting is needed, which the caller can treat as an ordinary
        // insert.
        int textLen = text.length();
        // The line-length shortcut applies only to a pure insertion. For example, with a maximum
        // of 80, a 50-character line plus 20 new characters gives 70 and returns null. A non-empty
        // range is always formatted.
        if (range.isEmpty()) {
            int lineOffset = getLineOffset(range.mOffset);
            int lineLen = getLineEndOffset(range.mOffset) - lineOffset + textLen;
            if (lineLen <= FormatSyntax.getMaxLineLen())
                return null;
        }

        DocFragmentElem fragment = new DocFragmentElem(mDocument);
        // Empty text still yields an empty fragment, so formatFragment can reformat the
        // surrounding lines.
        if (textLen != 0) {
            DocumentElement textElem = DocumentUtil.createTextElem(mDocument, text);
            fragment.appendChild(textElem);
        }
        DocFragmentElem ff = formatFragment(range, fragment, wrapSurroundingLines);
        // The same fragment coming back means no pass changed anything.
        if (ff == fragment) return null;

        return ff;
    }


    public int getExtraLen()
    {
        // Net characters added by the last formatFragment call ahead of the marker end position;
        // negative when more indent was removed than added, and zero when nothing changed.
        return mExtraLen;
    }


    ////////////////////////////////////////////////////// PRIVATE ///////////////////////////////////////////////////////


    private static class FormatSyntax
    {
        /**
         * Preferences are read on each call, so a changed indent or maximum line length applies to
         * the next pass without rebuilding the formatter.
         */
        static String getIndentStr()
        {
            return WideEnv.getEnv().getPreferenceManager().getTextPreferences().getIndentStr();
        }

        static int getMaxLineLen()
        {
            return WideEnv.getEnv().getPreferenceManager().getTextPreferences().getMaxLineLen();
        }
    }


    // Finds element containing end offset of fragment to be formatted and sets mTrailIndex to its
    // index (element count if there's no marker range or no such element).
    private void computeTrailIndex(DocFragmentElem fragment)
    {
        // Element lengths are summed until they reach the marker offset. With lengths 3, 5 and 4
        // and offset 6, the sums are 3 and then 8, so index 1 is chosen. An offset exactly at an
        // element's end selects that element.
        mTrailIndex = mFormatFragment.count(); // default to (invalid) after-end
        if (fragment.getMarkerRange() == null) return;
        int offset = fragment.getMarkerRange().mOffset; // offset within fragment
        int len = 0;

        int n = mFormatFragment.count();
        for (int i = 0; i < n; i++) {
            len += mFormatFragment.getElem(i).getModelLength();
            if (len >= offset) {
                mTrailIndex = i;
                break;
            }
        }
    }


    private void insertLeadingTextElem(Range range)
    {
        // Only the part of the preceding text element that lies before the range on the same
        // element is added, and the range is moved back to cover it.
        if (range.mOffset == 0) return;
        DocumentElement elem = DocumentUtil.offsetToElement(mDocument, range.mOffset - 1);
        if (elem == null || elem.getType() != DocumentElement.TEXT_ELEMENT) return;
        int offset = elem.getModelOffset();
        int len = range.mOffset - offset;
        if (len <= 0) return;

        String text = mDocument.getText(offset, len);
        mFormatFragment.setIndex(0);
        DocumentElement textElem = mFormatFragment.insertTextElem(text, true);

        range.mOffset = offset;
        range.mLength += len;

        // Adjust trailIndex:
        if (textElem == null) {
            if (mTrailIndex == 1) {
                mTrailIndex = 0;
                mTrailOffset = len;
            }
        }
        else mTrailIndex++;
    }


    private void insertTrailingTextElem(Range range)
    {
        // Text after the range is collected up to the first sibling that is neither text nor
        // whitespace, and only when at least one text piece is found.
        int offset = range.mOffset + range.mLength;
        if (offset >= mDocument.getLength()) return;
        DocumentElement elem = DocumentUtil.offsetToElement(mDocument, offset);
        if (elem == null) return;

        StringBuffer buffer = new StringBuffer();
        int addedLen = 0;
        boolean addedTextElem = false;

        // Get part of current text elem and/or space in place of following break elems:
        int elemType = elem.getType();
        if (elemType == DocumentElement.TEXT_ELEMENT) {
            int len = elem.getModelOffset() + elem.getModelLength() - offset;
            if (len > 0) {
                buffer.append(mDocument.getText(offset, len));
                addedLen += len;
                addedTextElem = true;
            }
        }
        else if (elemType == DocumentElement.WHITE_ELEMENT) {
            int len = elem.getModelOffset() + elem.getModelLength() - offset;
            if (len > 0) {
                // A whitespace run becomes a single space in the buffer, while addedLen counts its
                // full document length. So text "ab", whitespace "\n  " and text "cd" give buffer
                // "ab cd" (5 characters) but addedLen 7.
                buffer.append(' ');
                addedLen += len;
            }
        }
        else return;

        // Get all following text and space elems:
        for (;;) {
            elem = elem.getNextSibling();
            if (elem == null) break;
            elemType = elem.getType();
            if (elemType == DocumentElement.TEXT_ELEMENT) {
                String text = elem.getText(); // whole text of elem, not just unselected part!
                buffer.append(text);
                addedLen += text.length();
                addedTextElem = true;
                continue;
            }
            else if (elemType == DocumentElement.WHITE_ELEMENT) {
                buffer.append(' ');
                addedLen += elem.getModelLength();
                continue;
            }
            break;
        }

        // Insert and adjust trailIndex:
        if (!addedTextElem) return;
        mFormatFragment.setIndex(mFormatFragment.count());
        DocumentElement textElem = mFormatFragment.insertTextElem(buffer.toString(), true);

        // The range grows by the document length consumed, not by the buffer length, so it still
        // spans the replaced document text.
        range.mLength += addedLen;

        // This adjustment applies only when there was no marker (trail index at the old count) and
        // insertTextElem returned null. The trail then points into the last element, at its length
        // minus addedLen.
        if (textElem == null && mTrailIndex == mFormatFragment.count()) {
            mTrailIndex--;
            mTrailOffset = mFormatFragment.getElem(mTrailIndex).getModelLength() - addedLen;
        }
    }


    private static class FormatContext
    {
        /**
         * Document offset where the range's line starts.
         */
        int mLineOffset;
        String mContextIndent, mLeadingWhites; // null if none
        boolean mHasBreakBefore, mHasBreakAfter;
    }


    /**
     * Everything here is read from the document around the range, after any surrounding text has
     * widened it.
     */
    private FormatContext getFormatContext(Range range, DocFragmentElem fragment)
    {
        FormatContext fc = new FormatContext();
        fc.mLineOffset = getLineOffset(range.mOffset);
        fc.mLeadingWhites = getLeadingWhites(fc.mLineOffset, range.mOffset);
        fc.mContextIndent = getContextIndent(fc.mLineOffset, range.mOffset, fc.mLeadingWhites, fragment);

        fc.mHasBreakBefore = findImmediateBreak(range.mOffset, true);
        fc.mHasBreakAfter = findImmediateBreak(range.mOffset + range.mLength, false);

        return fc;
    }


    // Tells whether there's a break char immediately before/after offset, possibly separated
    // from it by whitespace chars only.
    private boolean findImmediateBreak(int offset, boolean before)
    {
        CharacterContent cc = mDocument.getText();
        // Before: the scan starts at offset-1 and goes backwards. After: it starts at offset and
        // goes forwards. Spaces and tabs are skipped, a CR or LF returns true, and any other
        // character or a document edge returns false.
        for (int iterOffset = (before ? offset : offset - 1);;) {
            if (before) iterOffset--;
            else iterOffset++;
            if (iterOffset < 0 || iterOffset >= cc.length()) break;
            char c = cc.getChar(iterOffset);
            if (isBreak(c)) return true;
            if (!isWhite(c)) break;
        }

        return false;
    }



    private int getLineOffset(int offset)
    {
        CharacterContent cc = mDocument.getText();
        char c;
        int iterOffset = offset;
        while (true) {
            // Walks back from offset-1 to the first CR or LF and returns the position after it, or
            // 0 when the document start is reached.
            if (--iterOffset < 0) return 0;
            c = cc.getChar(iterOffset);
            if (isBreak(c)) break;
        }

        return iterOffset + 1;
    }


    private int getLineEndOffset(int offset)
    {
        CharacterContent cc = mDocument.getText();
        char c;
        int iterOffset = offset - 1;
        while (true) {
            // Returns the offset of the first CR or LF at or after offset, or the document length
            // when there is none.
            if (++iterOffset >= cc.length()) return mDocument.getLength();
            c = cc.getChar(iterOffset);
            if (isBreak(c)) break;
        }

        return iterOffset;
    }


    // Returns string with leading whites or null if none:
    private String getLeadingWhites(int lineOffset, int offset)
    {
        CharacterContent cc = mDocument.getText();
        // Collects spaces and tabs from lineOffset, stopping at offset or at the first other
        // character. For example, line "\t  x" with offset 3 gives "\t  ".
        if (lineOffset >= cc.length()) return null;
        assert lineOffset <= offset;
        StringBuffer indentBuffer = null;

        for (int iterOffset = lineOffset; ; ) {
            char c = cc.getChar(iterOffset);
            if (iterOffset >= offset || !isWhite(c)) break;
            if (indentBuffer == null) indentBuffer = new StringBuffer();
            indentBuffer.append(c);
            if (++iterOffset >= offset) break;
        }

        return (indentBuffer != null ? indentBuffer.toString() : null);
    }


    // Returns indent of a sibling tag like the fragment's tag, or parent indent plus one indent
    // step for parents with indented content, otherwise the leading whites of the current line.
    private String getContextIndent(int lineOffset, int offset, String leadingWhites, DocFragmentElem fragment)
    {
        DocumentElement parent = DocumentUtil.offsetToParent(mDocument, offset);
        if (parent != null) {
            TagElem fragmentTag = fragment.getFragmentTag();
            if (fragmentTag != null) {
                TagElem refTag = getSameIndentSiblingTag(parent, fragmentTag);
                if (refTag != null) {
                    int refTagOffset = refTag.getModelOffset();
                    // A matching sibling's indent wins over the parent's content format.
                    return getLeadingWhites(getLineOffset(refTagOffset), refTagOffset);
                }
            }
            if (parent.getType() == DocumentElement.TAG_ELEMENT) {
                int contentFormat = parent.getTagDefinition().getFormat().getContentFormat();
                if (contentFormat == TagFormat.WRAP_INDENT || contentFormat == TagFormat.NO_WRAP_INDENT) {
                    int parentOffset = parent.getModelOffset();
                    String parentIndent = getLeadingWhites(getLineOffset(parentOffset), parentOffset);
                    // With parent indent "  " and indent string "\t", the result is "  \t". A
                    // parent at column 0 gives just "\t".
                    return (parentIndent != null ? parentIndent + FormatSyntax.getIndentStr()
                                                 : FormatSyntax.getIndentStr());
                }
            }
        }
        return leadingWhites;
    }


    // Returns child tag of parent that's the same tag as passed one; for non-HTML documents
    // falls back to the last child tag.
    private TagElem getSameIndentSiblingTag(DocumentElement parent, TagElem tag)
    {
        // The scan returns the first child tag that matches. anyTagSibling ends up as the last
        // child tag, which is used only for non-HTML documents.
        int count = parent.getChildrenCount();
        TagElem anyTagSibling = null;
        for (int i = 0; i < count; i++) {
            DocumentElement child = parent.getChild(i);
            if (child instanceof TagElem) {
                anyTagSibling = (TagElem)child;
                if (ElementUtil.isSameTag(child, tag))
                    return anyTagSibling;
            }
        }
        if (!mDocument.getMetaData().isHtml())
            return anyTagSibling;
        return null;
    }


    // Removes indent following the last line separator of whitespace elements:
    public void removeIndent()
    {
        // Relies on mFormatFragment, which only formatFragment sets, and clears when it ends.
        mFormatFragment.reset();
        while (mFormatFragment.hasNext()) {
            DocumentElement elem = mFormatFragment.nextElem();
            if (elem.getType() != DocumentElement.WHITE_ELEMENT) continue;
            // For whitespace "\n    " the indent length is 4, so the text becomes "\n". Lengths
            // removed before the trail position lower mExtraLen.
            int indentLen = getIndentLen(elem);
            if (indentLen != 0) {
                String elemText = elem.getText();
                elem.setText(elemText.substring(0, elemText.length() - indentLen));
                mFormatFragment.changed();
                if (mFormatFragment.currIndex() < mTrailIndex)
                    mExtraLen -= indentLen;
            }
        }
    }


    private void contextIndent(FormatContext fc)
    {
        // No context indent means the fragment's lines are left with the indent removed earlier.
        if (fc.mContextIndent == null) return;
        mFormatFragment.reset();

        while (mFormatFragment.hasNext()) {
            DocumentElement elem = mFormatFragment.nextElem();
            int currIndex = mFormatFragment.currIndex();
            // When a line break directly precedes the fragment, its first line gets only the part
            // of the context indent missing from the existing leading whites. The first element is
            // then skipped even if it contains a line separator.
            if (currIndex == 0 && fc.mHasBreakBefore) {
                String indent = diffIndent(fc.mContextIndent, fc.mLeadingWhites);
                if (indent != null) {
                    DocumentElement await = mDocument.createElement(6);
                    await.setText(indent);
                    mFormatFragment.insertElem(await, true);
                    mExtraLen += indent.length();
                    mTrailIndex++;
                }
                continue;
            }
            if (!FormatterUtil.hasLineSep(elem)) continue;

            String indent = fc.mContextIndent;
            // A line separator in the last element starts the line that continues after the
            // fragment, so it gets the original line's leading whites instead of the context
            // indent.
            if (!mFormatFragment.hasNext() && fc.mLeadingWhites != null)
                indent = fc.mLeadingWhites;

            elem.setText(elem.getText() + indent);
            mFormatFragment.changed();
            if (currIndex < mTrailIndex)
                mExtraLen += indent.length();
        }
    }


    private String diffIndent(String indent1, String indent2)
    {
        // Counts spaces and tabs separately and returns the surplus as spaces followed by tabs.
        // For example, indent1 "\t\t  " against indent2 "\t" gives 2 spaces and 1 tab, "  \t". It
        // returns null when either count is smaller or both are equal.
        if (indent1 == null) return null;
        else if (indent2 == null || indent2.length() == 0) return indent1;

        int diffSpaces = countChar(indent1, ' ') - countChar(indent2, ' ');
        int diffTabs = countChar(indent1, '\t') - countChar(indent2, '\t');

        if (diffSpaces < 0 || diffTabs < 0) return null;
        else if (diffSpaces <= 0 && diffTabs <= 0) return null;
        return StringUtil.repeat(' ', diffSpaces) + StringUtil.repeat('\t', diffTabs);
    }


    private static int countChar(String str, char c)
    {
        int count = 0;
        for (int i = 0, len = str.length(); i < len; i++)
            if (str.charAt(i) == c)
                count++;
        return count;
    }


    private void insertTagBreaks()
    {
        mFormatFragment.reset();
        while (mFormatFragment.hasNext()) {
            DocumentElement elem = mFormatFragment.nextElem();
            int elemType = elem.getType();
            if (elemType != DocumentElement.TAG_ELEMENT &&
                elemType != DocumentElement.END_TAG_ELEMENT) continue;
            TagDefinition td = elem.getTagDefinition();
            TagFormat tf = td.getFormat();
            int breaks = tf.getLineBreaks();

            // Start tags get a break before for BEFORE_AFTER and BEFORE_INSIDE_AFTER formats. They
            // get one after for BEFORE_INSIDE_AFTER, or for the other two formats only when
            // self-ended. End tags get one after for all three formats, and one before only for
            // BEFORE_INSIDE_AFTER, which puts the content on its own lines.
            boolean insertBefore = false, insertAfter = false;
            if (elemType == DocumentElement.TAG_ELEMENT) {
                if (breaks == TagFormat.BEFORE_AFTER_BREAK) {
                    insertBefore = true;
                    if (((TagElem)elem).isSelfEnded())
                        insertAfter = true;
                }
                else if (breaks == TagFormat.BEFORE_INSIDE_AFTER_BREAK) {
                    insertBefore = true;
                    insertAfter = true;
                }
                else if (breaks == TagFormat.AFTER_BREAK && ((TagElem)elem).isSelfEnded()) {
                    insertAfter = true;
                }
            }
            else if (breaks == TagFormat.BEFORE_AFTER_BREAK ||
                     breaks == TagFormat.BEFORE_INSIDE_AFTER_BREAK ||
                     breaks == TagFormat.AFTER_BREAK) {
                if (breaks == TagFormat.BEFORE_INSIDE_AFTER_BREAK)
                    insertBefore = true;
                insertAfter = true;
            }

            if (insertBefore) {
                int currIndex = mFormatFragment.currIndex();
                DocumentElement breakElem = mFormatFragment.insertBreak(true);
                // A null result means insertBreak added no element, so neither the trail nor
                // mExtraLen moves.
                if (breakElem != null) {
                    if (currIndex <= mTrailIndex) {
                        mExtraLen += breakElem.getModelLength();
                        mTrailIndex++;
                    }
                }
            }
            if (insertAfter) {
                DocumentElement breakElem = mFormatFragment.insertBreak(false);
                if (breakElem != null) {
                    // A break after the element lands at currIndex+1, so it counts toward
                    // mExtraLen only when that position is not past the trail index.
                    if (mFormatFragment.currIndex() + 1 <= mTrailIndex) {
                        mExtraLen += breakElem.getModelLength();
                        mTrailIndex++;
                    }
                }
            }
        }
    }


    private void insertTagIndents()
    {
        mFormatFragment.reset();
        while (mFormatFragment.hasNext()) {
            DocumentElement elem = mFormatFragment.nextElem();
            int elemType = elem.getType();
            if (elemType != DocumentElement.TAG_ELEMENT) continue;
            TagFormat tf = elem.getTagDefinition().getFormat();
            int format = tf.getContentFormat();
            // Each WRAP_INDENT start tag is handled separately, so content nested in several such
            // tags gets one indent step per enclosing tag. NO_WRAP_INDENT content is not indented
            // here.
            if (format == TagFormat.WRAP_INDENT)
                indentTagContent(mFormatFragment.currIndex());
        }
    }


    public boolean indentTagContent(int index)
    {
        // Appends one indent step to each line-separator element between the start tag and its end
        // tag. The separator directly before the end tag is skipped, so the closing tag stays at
        // the start tag's indent. Returns false when the tag has no end tag.
        DocumentElement startTag = mFormatFragment.getElem(index);
        assert startTag.getType() == DocumentElement.TAG_ELEMENT;
        DocumentElement endTag = ElementUtil.getEndTag(startTag);
        if (endTag == null) return false;
        boolean inserted = false;
        int count = mFormatFragment.count();

        // The count is read once, which holds because only element texts change in this loop. If
        // the end tag lies outside the fragment, the scan runs to the fragment's end.
        for (int i = index + 1; i < count; i++) {
            DocumentElement elem = mFormatFragment.getElem(i);
            if (elem == endTag) break;
            if (FormatterUtil.hasLineSep(elem)) {
                DocumentElement nextElem = (i + 1 < count ?
                      mFormatFragment.getElem(i + 1) : null);
                if (nextElem == null || nextElem == endTag) break;
                elem.setText(elem.getText() + FormatSyntax.getIndentStr());
                mFormatFragment.changed();
                inserted = true;
                if (mTrailIndex > i)
                    mExtraLen += FormatSyntax.getIndentStr().length();
            }
        }

        return inserted;
    }


    private void wrapLines(int lineLen, String indentStr)
    {
        mFormatFragment.reset();
        // lineLen is the current column. It starts at the range start's column and is reset to the
        // indent length after each line separator.
        if (indentStr == null) indentStr = "";

        while (mFormatFragment.hasNext()) {
            DocumentElement elem = mFormatFragment.nextElem();
            if (FormatterUtil.hasLineSep(elem)) {
                // The indent after the latest line separator becomes the indent for lines wrapped
                // after it.
                indentStr = getIndentStr(elem); // for next wrapped line
                lineLen = indentStr.length();
                continue;
            }

            int elemLen = elem.getModelLength();
            if (elem.getType() != DocumentElement.TEXT_ELEMENT ||
                lineLen + elemLen <= FormatSyntax.getMaxLineLen()) {
                lineLen += elemLen;
                continue;
            }
            String elemText = elem.getText();
            int wrapOffset = getWrapOffset(elemText, lineLen);
            // Zero means the text has no space to break at, so the overlong text is left as it is.
            if (wrapOffset == 0) {
                lineLen += elemLen;
                continue;
            }

            // Add line break and indent:
            DocumentElement lineSepElem = mDocument.createElement(6);
            String lineSeparator = DocumentUtil.getLineSeparator(mDocument);
            lineSepElem.setText(lineSeparator + indentStr);

            if (wrapOffset != elemLen) {
                assert elemText.charAt(wrapOffset - 1) == ' ';

                // The space at wrapOffset-1 is dropped and replaced by the line separator element,
                // so a wrap adds the separator length minus 1. For example, "hello world" with
                // wrapOffset 6 gives "hello" and "world".
                String part1 = elemText.substring(0, wrapOffset - 1);
                String part2 = elemText.substring(wrapOffset);
                elem.setText(part1);
                mFormatFragment.changed();

                DocumentElement part2Elem = DocumentUtil.createTextElem(mDocument, part2);

                // Insert leftover part of text:
                mFormatFragment.insertElem(part2Elem, false);
                int currIndex = mFormatFragment.currIndex();
                if (mTrailIndex > currIndex) {
                    mTrailIndex += 2;
                    mExtraLen += lineSepElem.getModelLength() - 1;
                }
                else if (mTrailIndex == currIndex) {
                    // With "hello world" and a trail offset of 8, the trail moves two elements on,
                    // into "world", at offset 8 - 5 - 1 = 2. A trail exactly on the dropped space
                    // (offset 5) moves to the separator at offset 0. An earlier offset stays in
                    // "hello" and adds no extra length.
                    if (mTrailOffset >= wrapOffset) {
                        mTrailIndex += 2;
                        mExtraLen += lineSepElem.getModelLength() - 1;
                        mTrailOffset = mTrailOffset - part1.length() - 1;
                        assert mTrailOffset >= 0;
                    }
                    else if (mTrailOffset == wrapOffset - 1) {
                        mTrailIndex++;
                        mExtraLen += lineSepElem.getModelLength() - 1;
                        mTrailOffset = 0;
                    }
                }
            }
            else {
                // Here the only space is the last character, so nothing is split. The separator is
                // inserted after the element and the space is kept, so the full separator length
                // counts.
                if (mTrailIndex > mFormatFragment.currIndex()) {
                    mTrailIndex++;
                    mExtraLen += lineSepElem.getModelLength();
                }
            }
            mFormatFragment.insertElem(lineSepElem, false);
        }
    }


    private int getWrapOffset(String str, int lineLen)
    {
        // Returns the offset just past the last space whose prefix still fits in the maximum line
        // length. If even the first word overflows, it returns the offset past the first space. It
        // returns 0 when there is no space. For example, with a maximum of 20, lineLen 10 and "abc
        // defgh ijklm", the offset moves to 4 (column 14) and then to 10 (column 20), and 10 is
        // returned.
        int wrapOffset = 0;
        int strLen = str.length();

        while (true) {
            int index = str.indexOf(' ', wrapOffset);
            if (index < 0) break;
            index++;
            lineLen += index - wrapOffset;
            if (lineLen > FormatSyntax.getMaxLineLen()) {
                if (wrapOffset == 0)
                    wrapOffset = index;
                break;
            }
            wrapOffset = index;
            if (wrapOffset == strLen) break;
        }

        return wrapOffset;
    }


    ///////////////////////////////////////////////// UTIL /////////////////////////////////////////////////////////////


    private static boolean isBreak(char c)
    {
        // Only CR and LF count as line breaks. Spaces and tabs are treated as whitespace by
        // isWhite.
        return c == '\r' || c == '\n';
    }


    private static boolean isWhite(char c)
    {
        return c == ' ' || c == '\t';
    }


    private static int getIndentLen(DocumentElement elem)
    {
        if (elem.getType() != DocumentElement.WHITE_ELEMENT) return 0;
        String elemText = elem.getText();
        // LF is searched first, so "\r\n  " gives 2. A lone CR is used only when there is no LF.
        // Whitespace without a line separator gives 0.
        int lineSepIndex = elemText.lastIndexOf("\n");
        if (lineSepIndex < 0) {
            lineSepIndex = elemText.lastIndexOf("\r");
            if (lineSepIndex < 0) return 0;
        }
        return elemText.length() - (lineSepIndex + 1);
    }


    private static String getIndentStr(DocumentElement elem)
    {
        // Returns the text after the last line separator, or "" when there is none, so wrapLines
        // never gets null here.
        int indentLen = getIndentLen(elem);
        if (indentLen == 0) return "";
        String elemText = elem.getText();
        return elemText.substring(elemText.length() - indentLen);
    }
}
