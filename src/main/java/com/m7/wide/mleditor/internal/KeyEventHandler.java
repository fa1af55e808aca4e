/*
 * Turns AWT key events on a document component into caret moves and edits. Key presses that carry
 * no character go to navigation: Home/End and the arrows compute a new offset through the root
 * view's line views and then set the selection. Typed characters become plain text, entity or
 * line-break replacements, or deletions, applied through DocEditorUtil or the document modifier.
 * Up/Down presses remember a pixel column in mArrowPix, keyed by the offset they last produced, so
 * a run of vertical moves keeps its horizontal position across short lines.
 */
package com.m7.wide.mleditor.internal;

import com.m7.util.ToolTipUtil;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.PreReplaceInfo;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.css.WhiteSpaceValue;
import com.m7.wide.mldoc.parser.MlEntities;
import com.m7.wide.mleditor.BlockView;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.LineViewIterator;
import com.m7.wide.mleditor.RootView;
import com.m7.wide.mleditor.ViewUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

/**
 * Handles keystrokes on DocumentComponent component.
 */
public class KeyEventHandler
{
    /**
     * Creates a KeyEventHandler for the given document component.
     */
    public KeyEventHandler(DocumentComponent docComp) {
        mComponent = docComp;
    }

    /**
     * Handles an event.
     */
    public void handleKeyEvent(KeyEvent e) {
        int eid = e.getID();

        if (eid == KeyEvent.KEY_PRESSED) {
            // Only presses without a character are handled as navigation; printable keys come back
            // later as KEY_TYPED.
            if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED) {
                checkNavEvent(e);
            }
        } else if (eid == KeyEvent.KEY_TYPED) {
            char keyChar = e.getKeyChar();
            // Tab is dropped here unless filterChar allows it.
            if (keyChar == KeyEvent.CHAR_UNDEFINED || filterChar(keyChar))
                return;

            // Skip certain character (control-key, etc..)
            int modifiers = e.getModifiersEx();
            // Shift is not in the mask, so shifted characters still insert, while Alt, Ctrl, Meta
            // or AltGr combinations never insert text.
            if ((modifiers & SKIP_MASK) != 0)
                return;

            // Escape returns before consume, so the event stays unconsumed.
            if (keyChar == KeyEvent.VK_ESCAPE) { // hide tooltip
                ToolTipUtil.hideToolTip(mComponent);
                return;
            } else if ((keyChar != KeyEvent.VK_BACK_SPACE) && (keyChar != KeyEvent.VK_DELETE)) {
                // Enter inserts a line break, with Shift passing true as dblBreak; Shift+Space
                // inserts a non-breaking space entity.
                if (keyChar == KeyEvent.VK_ENTER)
                    replaceByLineSeparator((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0);
                else if ((keyChar == KeyEvent.VK_SPACE) && ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0))
                    replaceByEntity("&nbsp;");
                else {
                    // A character that has an entity form is inserted as an entity element, not as
                    // a raw character.
                    String entStr = MlEntities.getEntityStr(keyChar);
                    if (entStr != null)
                        replaceByEntity(entStr);
                    else {
                        // The buffer is static and shared by every handler; the new String copies
                        // it before the replace.
                        mKeyDownBuffer[0] = keyChar;
                        replaceSelection(new String(mKeyDownBuffer));
                    }
                }
            } else
                handleDeleteChar(keyChar);
            // Only the edit paths reach here; filtered, masked and Escape characters returned
            // earlier without consuming.
            e.consume();
        }
    }

    /**
     * An empty selection makes this an insertion at the caret; an empty string makes it a
     * deletion.
     */
    private void replaceSelection(String str) {
        Selection sel = mComponent.getSelection();
        Range range = sel.getRange();
        DocEditorUtil.replace(mComponent.getEditorPane(), range, str);
    }

    private void replaceByEntity(String entityStr) {
        Document doc = mComponent.getDocument();
        Selection sel = mComponent.getSelection();
        Range range = sel.getRange();
        // The entity text goes into an element wrapped in a fragment, so the replace inserts an
        // element rather than literal characters.
        DocumentElement working = doc.createElement(8);
        working.setText(entityStr);
        DocFragmentElem fragElem = new DocFragmentElem(working);
        DocEditorUtil.replace(mComponent.getEditorPane(), range, fragElem);
    }

    private void replaceByLineSeparator(boolean dblBreak) {
        Document doc = mComponent.getDocument();

        Selection sel = mComponent.getSelection();
        Range range = sel.getRange();

        if (!DocEditorUtil.canEdit(doc, range))
            return;

        DocumentElement working = doc.createTagElement(null, "br");
        DocFragmentElem fragElem = new DocFragmentElem(working);

        // The editor pane may rewrite the replacement first; null means it declined, so the
        // modifier's own line-separator logic runs, otherwise its adjusted range and fragment are
        // applied.
        PreReplaceInfo pri = mComponent.getEditorPane().preReplace(range, fragElem, null);
        if (pri == null) {
            doc.getModifier().replaceByLineSeparator(range, dblBreak);
        
        } else {
            doc.getModifier().replace(pri.mRange, pri.mFragment);
        }
    }

    /**
     * Returns true to drop a typed character; only Tab is ever dropped, except in plain-text
     * documents or when the line view nearest the selection start has pre white-space, and it is
     * dropped when no line view is found.
     */
    private boolean filterChar(char keyChar) {
        if (keyChar == KeyEvent.VK_TAB) {
            Document doc = mComponent.getDocument();
            if (doc.getMetaData().isPlainText())
                return false; // do not skip

            Selection sel = mComponent.getSelection();
            Range range = sel.getRange();

            RootView rv = mComponent.getRootView();
            LineView leaf = rv.getNearestLineView(range.mOffset);
            if (leaf != null) {
                WhiteSpaceValue v = leaf.getCssWhiteSpace();
                if (v != null) {
                    if (v.isPre())
                        return false; // do not skip
                }
            }
            return true;
        }
        return false;
    }

    private void checkNavEvent(KeyEvent e) {
        // Ctrl and Shift are not in NAV_SKIP_MASK, so Ctrl moves by word or to document edges, and
        // Shift extends the selection.
        int modifiers = e.getModifiersEx();

        // Returns if event should be skipped.
        if ((modifiers & NAV_SKIP_MASK) != 0)
            return;

        int keyCode = e.getKeyCode();
        switch(keyCode) {
        case KeyEvent.VK_HOME:
        case KeyEvent.VK_END:
            handleHomeEndKey(keyCode, modifiers);
            break;
        case KeyEvent.VK_LEFT:
        case KeyEvent.VK_UP:
        case KeyEvent.VK_RIGHT:
        case KeyEvent.VK_DOWN:
            handleArrowChar(keyCode, modifiers);
            break;
        // Any other key leaves the event unconsumed.
        default:
            return;
        }
        e.consume();
    }


    // Moves the caret using arrow key.
    private void handleArrowChar(int keyCode, int modifiers) {
        // Left/Right with a non-empty selection and no Shift only collapse it; every other case
        // computes a new offset from the caret end of the selection. newOffset stays -1 when no
        // move is possible.
        int newOffset = -1;
        Selection sel = mComponent.getSelection();
        Range range = sel.getRange();
        int endOffset = range.mOffset + range.mLength;
        boolean rangeEmpty = range.isEmpty();
        boolean atRangeEnd = sel.isCaretAtRangeEnd();
        boolean adjustSelRange = false;
        boolean shiftDown = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
        boolean ctrlDown = (modifiers & InputEvent.CTRL_DOWN_MASK) != 0;
        boolean vertDir = (keyCode == KeyEvent.VK_UP) || (keyCode == KeyEvent.VK_DOWN);
        for (;;) {
            // set the source offset, the starting offset for navigation.
            if (rangeEmpty || shiftDown || vertDir) {
                // For a non-empty range the caret end is taken as forward-biased when the caret
                // sits at the start.
                int sourceOffset = atRangeEnd ? endOffset : range.mOffset;
                boolean forwardBias = rangeEmpty ? range.mIsForwardBias : (!atRangeEnd);

                // Caret moves by word if ctrl. Not for up/down key though.
                if (ctrlDown && !vertDir) {
                    // Right searches forward for a word; Left takes the word's start, Right its
                    // end, and a missing word leaves the selection unchanged.
                    Range wordRange = ViewUtil.offsetToWord(mComponent.getRootView(),
                                                            sourceOffset,
                                                            (keyCode == KeyEvent.VK_RIGHT));
                    if (wordRange == null)
                        return; // word not found
                    if (keyCode == KeyEvent.VK_LEFT)
                        newOffset = wordRange.mOffset;
                    else
                        newOffset = wordRange.mOffset + wordRange.mLength;
                } else if (keyCode == KeyEvent.VK_LEFT) { // otherwise caret moves by character
                    newOffset = prevCharOffset(sourceOffset, forwardBias, true);
                } else if (keyCode == KeyEvent.VK_RIGHT) {
                    newOffset = nextCharOffset(sourceOffset, forwardBias, true);
                } else if (keyCode == KeyEvent.VK_UP) {
                    // Without Shift, Up starts from the selection start and Down from its end, so
                    // the selection collapses on the side moved toward.
                    if (!shiftDown)
                        sourceOffset = range.mOffset; // reset source offset.
                    newOffset = upDownCharOffset(sourceOffset, forwardBias, true);
                } else { // Down
                    if (!shiftDown)
                        sourceOffset = endOffset; // reset source offset.
                    newOffset = upDownCharOffset(sourceOffset, forwardBias, false);
                }

                // A caret that moved Right or Down is marked at the end of its new range, so a
                // later Shift move extends from that end.
                if (rangeEmpty)
                    atRangeEnd = (keyCode == KeyEvent.VK_RIGHT) || (keyCode == KeyEvent.VK_DOWN);
                break;
            } else { // Collapses the selection to its start or end
                if (keyCode == KeyEvent.VK_LEFT)
                    newOffset = range.mOffset;
                else if (keyCode == KeyEvent.VK_RIGHT)
                    newOffset = endOffset;
                else
                    break;
                adjustSelRange = true;
                break;
            }
        }
        if (newOffset < 0)
            return;

        // Collapsing yields an empty forward-biased range at the chosen end.
        if (adjustSelRange)
            range = new Range(newOffset, true);
        else {
            Range newRange = null;
            // Shift keeps the far end fixed: for range (10,5) with the caret at its end, Right to
            // 16 gives (10,6).
            if (shiftDown) {
                if (atRangeEnd) {
                    newRange = new Range(range.mOffset,
                                         newOffset - range.mOffset);
                } else {
                    newRange = new Range(newOffset,
                                         endOffset - newOffset);
                }
            } else
                newRange = new Range(newOffset, true);
            range = newRange;
        }
            
        // atRangeEnd tells the selection which end holds the caret.
        sel.setRange(range, atRangeEnd);
    }

    private void handleHomeEndKey(int keyCode, int modifiers) {
        Selection sel = mComponent.getSelection();
        Range range = sel.getRange();
 
        // Finds the line range
        boolean ctrlDown = (modifiers & InputEvent.CTRL_DOWN_MASK) != 0;
        boolean isEnd = (keyCode == KeyEvent.VK_END);
        Range lineRange = null;
        // Ctrl+Home/End use the whole viewable model range; otherwise the visual line holding the
        // relevant selection end is used.
        if (ctrlDown) {
            lineRange = mComponent.getRootView().getViewableModelRange();
        } else {
            int offset = isEnd ? (range.mOffset + range.mLength) : range.mOffset;
            LineView leaf = mComponent.getRootView().getNearestLineView(offset);
            if (leaf != null) {
                boolean bias;
                // A non-empty selection is looked up backward for End and forward for Home,
                // keeping each end on the line it closes or opens.
                if (range.isEmpty())
                    bias = range.mIsForwardBias;
                else
                    bias = !isEnd;
                int lineNo = leaf.getLineNo(offset, bias);
                if (lineNo >= 0)
                    lineRange = leaf.getLineRange(lineNo, false);
            }
        }
        if (lineRange == null)
            return;

        int newOffset = (keyCode == KeyEvent.VK_END) ? lineRange.mOffset + lineRange.mLength : lineRange.mOffset; 

        // Finds and returns new range.
        Range newRange = null;
        boolean shiftDown = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
        if (shiftDown) {
            if (isEnd) {
                newRange = new Range(range.mOffset,
                                     newOffset - range.mOffset);
            } else {
                newRange = new Range(newOffset,
                                     range.mOffset + range.mLength - newOffset);
            }
        } else
            newRange = new Range(newOffset, !isEnd);
        sel.setRange(newRange, isEnd);
    }

    private void handleDeleteChar(char keyChar) {
        Range range = mComponent.getSelection().getRange();
        // Any non-empty selection is deleted whole, whichever key was pressed.
        if (range.mLength != 0) { // not empty text range
            replaceSelection("");
            return;
        }

        Range delRange = null;
        if (keyChar == KeyEvent.VK_DELETE) { // Forward deletion
            // Delete removes from the caret to the next character start, looked up with backward
            // bias.
            int newOffset = nextCharOffset(range.mOffset, range.mIsForwardBias, false);
            if (newOffset >= 0)
                delRange = new Range(range.mOffset, newOffset - range.mOffset);
        } else { // Backward deletion
            // computes range to delete.
            int newOffset = prevCharOffset(range.mOffset, range.mIsForwardBias, true);
            if (newOffset >= 0)
                delRange = new Range(newOffset, range.mOffset - newOffset);
        }
        if (delRange != null)
            DocEditorUtil.replace(mComponent.getEditorPane(), delRange, "");
    }

    // Computes next character start offset from the given offset.
    // @param offset the original offset to compute
    // @param offsetBias the original offset bias
    // @param biasToForward set to true if the newOffset should have forward bias.
    private int nextCharOffset(int offset, boolean offsetBias, boolean biasToForward) {
        LineView leaf = mComponent.getRootView().getNearestLineView(offset);
        if (leaf == null)
            return -1;

        // Works in display offsets of the nearest line view; -1 comes back when there is no view,
        // the offset does not map, or there is no next view.
        int dispOffset = leaf.modelToDisplayOffset(offset, offsetBias, true);
        if (dispOffset < 0)
            return -1;
        
        if (dispOffset < leaf.getTextLength())
            return leaf.displayToModelOffset(dispOffset + 1, biasToForward);
        // At the end of the view's text the step crosses to the start of the next line view.
        LineView nextLeaf = getNextLineView(leaf);
        if (nextLeaf != null)
            return nextLeaf.displayToModelOffset(0, true);
        return -1;
    }

    // Computes previous character start offset from the given offset.
    // @param offset the original offset to compute
    // @param offsetBias the original offset bias
    // @param biasToForward set to true if the newOffset should have forward bias.
    private int prevCharOffset(int offset, boolean offsetBias, boolean biasToForward) {
        LineView leaf = mComponent.getRootView().getNearestLineView(offset);
        if (leaf == null)
            return -1;

        int dispOffset = leaf.modelToDisplayOffset(offset, offsetBias, true);
        if (dispOffset < 0)
            return -1;

        if (dispOffset != 0)
            return leaf.displayToModelOffset(dispOffset - 1, biasToForward);  // prev character
        // At display offset 0 the step crosses to the end of the previous line view, with backward
        // bias.
        LineView prevLeaf = getPrevLineView(leaf);
        if (prevLeaf != null)
            return prevLeaf.displayToModelOffset(prevLeaf.getTextLength(), false);
        return -1;
    }

    // Computes char offset for up/down keys.
    // @param offset the original offset to compute
    // @param forward [true]gravity forward, false gravity backward
    // @param direction [true]up, false down
    private int upDownCharOffset(int offset, boolean forward, boolean direction) {
        RootView root = mComponent.getRootView();
        // The caret rectangle is the first rectangle of the empty range at offset.
        List rects = root.rangeToRects(new Range(offset, forward), null);
        if (rects.isEmpty())
            return -1;
        Rectangle rect = (Rectangle)rects.get(0);
        LineView leaf = mComponent.getRootView().getNearestLineView(offset);
        if (leaf == null)
            return -1;

        // Find the line number
        int lineNo = leaf.getLineNo(offset, forward);
        if (lineNo < 0)
            return -1;

        // compute offset.
        if (mArrowPix < 0 || mArrowPixOffset != offset)
            mArrowPix = rect.x;
        int newOffset = -1;
        for (;;) {
            lineNo = direction ? lineNo - 1 : lineNo + 1;
            // Past the first or last wrapped line of this view, the search walks neighbouring line
            // views until one's box spans the column, then hits its bottom edge going up or its
            // top edge going down; if none qualifies newOffset stays -1.
            if (lineNo < 0 || lineNo >= leaf.getCountLines()) {
                Rectangle bounds = null;
                while ((leaf = direction ? getPrevLineView(leaf) : getNextLineView(leaf)) != null) {
                    bounds = leaf.getBox(); // box of the neighbouring line view
                    if (mArrowPix >= bounds.x && mArrowPix <= bounds.x + bounds.width)
                        break;
                }
                if (leaf != null) {
                    Range range = leaf.pointToRange(new Point(mArrowPix, direction ? bounds.y + bounds.height : bounds.y));
                    newOffset = range.mOffset;
                }
                break;
            } else {
                // Point just above or below the caret rectangle
                int y = rect.y;
                if (direction)
                    y -= 10;
                else
                    y += rect.height + 10;

                Range range = leaf.pointToRange(new Point(mArrowPix, y));
                newOffset = range.mOffset;
                break;
            }
        }
        // Stored even when -1, so the next call can tell whether it continues this vertical run.
        mArrowPixOffset = newOffset;
        return newOffset;
    }

    private static LineView getNextLineView(LineView leaf) {
        // Walks following block views until one holds a line view; the parent must be a BlockView,
        // and null comes back when none follows.
        BlockView comp = (BlockView)leaf.getParent();
        for (;;) {
            comp = ViewUtil.getNextBlockView(comp);
            if (comp == null)
                break;
            LineView nextLeaf = comp.getLineView();
            if (nextLeaf != null) {
                leaf = nextLeaf;
                break;
            }
        }
        return comp == null ? null : leaf;
    }

    private static LineView getPrevLineView(LineView leaf) {
        // Scans every line view from the start, remembering the last one seen; null for the first
        // view or one not found.
        RootView root = leaf.getRootView();
        LineViewIterator iter = root.getLineViewIterator(0);
        LineView lastLeaf = null;
        while (iter.hasNext()) {
            LineView next = (LineView)iter.next();
            if (next == leaf)
                return lastLeaf;
            lastLeaf = next;
        }
        return null;
    }
    
    private DocumentComponent mComponent;
    
    private int mArrowPix = -1; // pixel offset for arrow key
    /**
     * Compared with the starting offset in upDownCharOffset.
     */
    private int mArrowPixOffset; // mOffset where mArrowPix is saved.

    /**
     * One-character scratch buffer for typed text, shared by all instances.
     */
    private static char[] mKeyDownBuffer = new char[1];

    private static final int SKIP_MASK = InputEvent.ALT_DOWN_MASK |
        InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK |
        InputEvent.ALT_GRAPH_DOWN_MASK;

    /**
     * Unlike SKIP_MASK, Ctrl is left out so Ctrl-modified navigation keys still act.
     */
    private static final int NAV_SKIP_MASK = InputEvent.ALT_DOWN_MASK |
            InputEvent.META_DOWN_MASK |
            InputEvent.ALT_GRAPH_DOWN_MASK;
}
