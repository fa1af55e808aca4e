package com.m7.wide.mleditor.internal;

import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.internal.MutableCharacter;

import javax.swing.text.Segment;

// Used mostly by ControlCharIterator.
public class CharacterContentHelper
{
    /**
     Returns the offset of the first control character found in 
the given range.
     @param content CharacterContent to search through.
     @param offset Offset in content to start from.
     @param len Count of chars to search.
     @param character If a control character is found, this is set with the character. This
     param must be non-null.
     @return Offset of first control character within the given range.
  	 -1 if no control character is found.
     */
    public static int findCtrlChar(CharacterContent content,
      int offset, int len, MutableCharacter character)
    {
        int startOffset = offset;
        Segment segment = new Segment();
        // Partial return lets getSegment hand back fewer chars than asked, so the loop keeps going
        // over the remaining chunks.
        segment.setPartialReturn(true);
        while (len > 0) {
            // Fetch as much as possible into segment.
            content.getSegment(offset, len, segment);
            int matchOffset = findCtrlChar(segment, character);
            // The match index is relative to the chunk. E.g. startOffset 10, chunk at 14, index 2
            // gives 2 + 14 - 10 = 6.
            if (matchOffset >= 0) {
                // modify offset to be relative to the start of the searched range
                return matchOffset + offset - startOffset;
            }
            len -= segment.count;
            offset += segment.count;
        }
        return -1;
    }

    private static int findCtrlChar(Segment segment, MutableCharacter character)
    {
        int startIndex = segment.offset;
        int endIndex = startIndex + segment.count;
        for (int index = startIndex; index < endIndex; index++) {
            char ctrlChar = segment.array[index];
            // Control characters here are 0x00 to 0x1F. The index returned is relative to
            // segment.offset, not to the array start.
            if (ctrlChar <= 0x1f) {
                character.value = ctrlChar;
                return index - startIndex;
            }
        }
        return -1;
    }
}
