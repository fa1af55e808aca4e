/*
 * Moves the bounds of a replace range in a Document so that neither end falls strictly inside an
 * element other than text or whitespace, and for clears grows the range back over a run of
 * whitespace elements. adjustRange checks both ends with isValidReplaceOffset and then, for
 * clears, passes the possibly moved range to adjustClearRange.
 */
package com.m7.wide.mldoc.internal;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;

public class ReplaceAdjuster
    {
        private Document mDocument;

        public ReplaceAdjuster(Document document)
            {
            mDocument = document;
            }

        // if the range starts or ends inside a non-tag element, collapse it to
        // the end of the last element; for a clear, extend it back over
        // adjacent elements of type 6
        public Range adjustRange(Range range, boolean isClear)
            {
            DocumentElement elem1;
            DocumentElement elem2;

            elem1 = DocumentUtil.offsetToElement(mDocument, range.mOffset);
            // For an empty range both ends lie in the same element; otherwise elem2 holds the last
            // included character, at offset plus length minus one.
            if (range.isEmpty())
                elem2 = elem1;
            else
                elem2 = DocumentUtil.offsetToElement(mDocument, range.mOffset + range.mLength - 1);
            if (elem1 == null || elem2 == null) return range;
            boolean valid = isValidReplaceOffset(elem1, range.mOffset);
            // The end is checked against the exclusive end offset.
            if (valid) valid = isValidReplaceOffset(elem2, range.mOffset + range.mLength);
            // If either end fails, the range is moved to the end offset of elem2. For example, a
            // tag at offset 8 with length 6 rejects offsets 9 through 13, so a range starting at
            // 10 is moved.
            if (!valid) range = new Range(elem2.getModelOffset() + elem2.getModelLength(), false);
            if (isClear) range = adjustClearRange(range);
            return range;
            }

        private static boolean isValidReplaceOffset(DocumentElement elem, int offset)
            {
            int type = elem.getType();
            if (type == DocumentElement.TEXT_ELEMENT || type == DocumentElement.WHITE_ELEMENT)
                {
                return true;
                }
            else
                {
                int o = elem.getModelOffset();
                int l = elem.getModelLength();
                if ((offset > o) && (offset < (o + l))) return false;
                return true;
                }
            }

        private Range adjustClearRange(Range range)
            {
            // Empty ranges, and ranges touching the document start or end, are returned unchanged
            // because there is no element on both sides.
            if (range.mLength == 0 || range.mOffset == 0 || (range.mOffset + range.mLength) == mDocument.getLength())
                return range;

            DocumentElement elem1 = DocumentUtil.offsetToElement(mDocument, range.mOffset - 1);
            DocumentElement elem2 = DocumentUtil.offsetToElement(mDocument, range.mOffset + range.mLength);
            if (elem1 == null || elem2 == null) return range;
            if (elem1.getType() != DocumentElement.WHITE_ELEMENT || elem2.getType() != DocumentElement.WHITE_ELEMENT)
                {
                return range;
                }

            // Walks back from the whitespace element before the range over its whitespace
            // siblings, adding each length. With whitespace lengths 3 then 2 before a range (20,
            // 4), delta becomes 5 and the result is (15, 9).
            int delta = 0;
            for (;;)
                {
                delta += elem1.getModelLength();
                DocumentElement sib = elem1.getPrevSibling();
                if (sib == null || sib.getType() != DocumentElement.WHITE_ELEMENT)
                    {
                    range = new Range(range.mOffset - delta, range.mLength + delta);
                    return range;
                    }
                else
                    {
                    elem1 = sib;
                    }
                }
            }
    }
