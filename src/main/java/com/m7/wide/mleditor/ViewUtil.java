package com.m7.wide.mleditor;

import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.Range;

import java.text.BreakIterator;
import java.util.List;

/**
 Collection of useful static methods for dealing with views.
 */
public class ViewUtil {


    /**
     Returns the next BlockView in program order (e.g. display order).
     @param blockView A BlockView.
     @return The next BlockView in program order.
     */
    public static BlockView getNextBlockView(BlockView blockView) {
        // Pre-order walk: a block with child blocks continues at its first child.
        List childViews = blockView.getBlockViews();
        if (childViews != null) {
            // return its first child view block
            return  (BlockView) childViews.get(0);
        }
        // Otherwise climb the ancestors until one has a next sibling. The result is null when the
        // top is reached without one. Each parent is cast to BlockView, so ancestors on this chain
        // must be BlockViews.
        BlockView sibling = blockView.getNextSibling();
        while (sibling == null) {
            ElemView parent = blockView.getParent();
            if (parent == null) break;
            blockView = (BlockView) parent;
            sibling = blockView.getNextSibling();
        }
        return sibling;
    }

    /**
     Returns the model range of the word encompassing the given model offset
     in the document, obeying language-specific rules, if any.
     @param rootView The root view of a document view hierarchy.
     @param offset The offset to compute a word range for. This should be a model offset
     but not necessarily the offset for a caret.
     @param forward True if the offset is biased towards the following character.
     @return The model range. If no nearest linebox can be found
     to the given offset, null is returned.
     */
    public static Range offsetToWord(RootView rootView, int offset, boolean forward) {
        LineView lv = rootView.getNearestLineView(offset);
        if (lv == null) {
            return null;
        }
        int displayOffset = lv.modelToDisplayOffset(offset, forward);
        // A negative display offset means the model offset has no display position in this line,
        // so no word range is returned.
        if (displayOffset < 0) {
            return null;
        }
        Range displayWordRange = getWordBoundaries(lv.getText(), displayOffset, forward);
        // convert to model offsets
        int modelOffset = lv.displayToModelOffset(displayWordRange.mOffset, true);
        int modelLen =
                lv.displayToModelOffset(displayWordRange.mOffset + displayWordRange.mLength, false)
                - modelOffset;
        displayWordRange.setRange(modelOffset, modelLen);
        return displayWordRange;
    }

    // find blockview whose backing element is elem
    public static BlockView elemToBlockView(DocumentElement elem, BlockView blockView) {
        // Precondition: elem type must be 3. This is checked only when assertions are enabled.
        assert(elem.getType() == DocumentElement.TAG_ELEMENT);

        // walk down tree
        DocumentElement rootElem = blockView.getDocElement();
        if (rootElem == elem) {
            return blockView;
        }

        List vlist = blockView.getBlockViews();
        if (vlist == null) {
            return null;
        }
        int count = vlist.size();
        for (int i = 0; i < count; i++) {
            BlockView kid = (BlockView) vlist.get(i);
            // A child is skipped when the next child is not a mapped elem and starts at or before
            // elem's offset. The last child is always searched.
            if (i < count - 1) {
                BlockView peerKid = (BlockView) vlist.get(i + 1);
                if (!peerKid.isMappedElem() && elem.getModelOffset() >= peerKid.getModelOffset()) {
                    // no point searching further
                    continue;
                }
            }
            BlockView bv = elemToBlockView(elem, kid);
            if (bv != null) {
                return bv;
            }
        }
        return null;
    }

    /**
     Returns the view at the root of the current ElemView sub-tree.
     This is typically the first BlockView on the ancestor chain.
     @param elemView An elem view.
     @return The view at the root of the current ElemView sub-tree.
     */
    public static BlockView getElemViewMapper(ElemView elemView) {
        // Starts with elemView itself. Returns null if nothing on the ancestor chain is an elem
        // view mapper.
        while (elemView != null) {
            if (elemView instanceof BlockView) {
                if (((BlockView) elemView).isElemViewMapper()) {
                    return (BlockView) elemView;
                }
            }
            elemView = elemView.getParent();
        }
        return null;
    }

    private static Range getWordBoundaries(CharacterContent chars, int offset, boolean isForwardBias)
    {
        // With backward bias the character before the offset is examined, e.g. offset 5 looks at
        // char 4. Offset 0 is left as is.
        if (offset != 0 && !isForwardBias) {
            offset--;
        }

        // At the end of the text there is no following boundary, so the word iterator is not used.
        if (offset == chars.length()) {
            return new Range(offset, isForwardBias);
        }
        BreakIterator wbi = BreakIterator.getWordInstance();
        wbi.setText(chars.iterator());
        // following() gives the first boundary after offset, and previous() steps back to the word
        // start. E.g. "ab cd" at offset 3 gives end 5, start 3, range (3, 2).
        int end = wbi.following(offset);
        int start = wbi.previous();
        return new Range(start, end - start);
    }

}
