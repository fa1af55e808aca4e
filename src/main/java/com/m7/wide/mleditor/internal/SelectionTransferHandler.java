/*
 * Exports the selection as a document fragment for copy and drag-and-drop. createTransferable
 * records the range and document length and opens a multi-edit on the undoer, so the drop's
 * insertion and the later source deletion undo together. For a move, exportDone deletes the source
 * range, shifting it by the inserted length when the drop landed before it, and always closes the
 * multi-edit.
 */
package com.m7.wide.mleditor.internal;

import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.datatransfer.FragmentTransferable;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Range;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

class SelectionTransferHandler extends TransferHandler {
    public SelectionTransferHandler() {
    }

    public int getSourceActions(JComponent c) {
        return TransferHandler.COPY_OR_MOVE;
    }

    private Range mRange;
    private int   mOldLen;

    protected Transferable createTransferable(JComponent c) {
        DocumentComponent dc = (DocumentComponent)c;
        mRange = new Range(dc.getSelection().getRange());
        mOldLen = dc.getDocument().getLength();

        dc.getDocument().getUndoer().startMultiEdit();

        DocFragmentElem fragment =
            dc.getDocument().getModifier().copy(mRange);
        return new FragmentTransferable(fragment);
    }

    //-- move selection
    protected void exportDone(JComponent source, Transferable data, int action) {
        super.exportDone(source, data, action);

        DocumentComponent dc = (DocumentComponent)source;

        if ((action & MOVE) != 0) {
            // Growth since the copy, which is the text the drop inserted; with no growth nothing
            // is deleted.
            int delta = dc.getDocument().getLength() - mOldLen;

            assert delta >= 0;
            if (delta > 0) {
                Range selRange = new Range(dc.getSelection().getRange());
                boolean adjSelRange = false;
                int oldLen = dc.getDocument().getLength();
                Range dropRange = FragmentTransferable.getTargetRange();
                Range delRange;

                // Example: source [100,+10) and a drop at 20 adding 10 characters means deleting
                // [110,+10). A drop after the source leaves its offsets unchanged, but then the
                // selection moves back by the deleted length.
                if (dropRange.mOffset <= mRange.mOffset) { // insert before
                    delRange = new Range(mRange);
                    delRange.mOffset += delta;
                } else { // insert after
                    delRange = mRange;
                    adjSelRange = true;
                }

                if (DocEditorUtil.replace(dc.getEditorPane(), delRange, "")) {
                    if (adjSelRange) {
                        selRange.mOffset -=
                            (oldLen - dc.getDocument().getLength());
                    }
                    dc.getSelection().setRange(selRange);
                }
            }
        }

        dc.getDocument().getUndoer().stopMultiEdit();
    }
}
