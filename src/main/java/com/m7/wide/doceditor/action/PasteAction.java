/*
 * Editor action that inserts clipboard content at the selection, preferring a document fragment
 * and falling back to plain text wrapped in a new fragment. It checks editability first, lets the
 * pane adjust the target range and fragment through preReplace, then hands both to the document
 * modifier's paste.
 */
package com.m7.wide.doceditor.action;

import com.m7.wide.LogMgr;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.datatransfer.FragmentTransferable;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.PreReplaceInfo;
import com.m7.wide.mldoc.Range;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class PasteAction extends EditorAction
{
    public PasteAction(String id, String name)
    {
        super(id, name);
    }

    public void computeState(EditorPane pane)
    {
        // Always enabled; whether the clipboard holds usable content is only checked in run.
        setEnabled(true);
    }

    public void run(EditorPane pane)
    {
        Document document = pane.getDocument();
        Range range = pane.getSelectionRange();

        // Pasting into a range that cannot be edited does nothing.
        if (!DocEditorUtil.canEdit(document, range))
        {
            return;
        }

        DocFragmentElem fragment = null;
        Clipboard clipboard = Toolkit.getDefaultToolkit()
            .getSystemClipboard();

        // try to paste a fragment or string
        try
        {
            Transferable clipboardContent = clipboard.getContents(null);
            if (clipboardContent.isDataFlavorSupported(
                FragmentTransferable.FRAGMENT_FLAVOR))
            {
                // The target document and range are stored in static fields before the data is
                // read, so they are available while the fragment is produced; getTransferData
                // clears the stored document again when it returns.
                FragmentTransferable.setTargetContext(document, range);
                fragment = (DocFragmentElem)clipboardContent.getTransferData(
                    FragmentTransferable.FRAGMENT_FLAVOR);
                if (fragment != null)
                {
                    // paste a copy, not the clipboard's own fragment
                    fragment = (DocFragmentElem)fragment.clone();
                }
            }
            else if (clipboardContent.isDataFlavorSupported(
                DataFlavor.stringFlavor))
            {
                String str = (String)clipboardContent.getTransferData(
                    DataFlavor.stringFlavor);
                fragment = new DocFragmentElem(str, document);
            }
        }
        catch (Exception ex)
        {
            // Any failure reading the clipboard is logged and nothing is pasted.
            LogMgr.getUnhandledExceptionLogger().error("While pasting", ex);
            return;
        }

        if (fragment != null)
        {
            // ask the editor pane for prereplace info
            PreReplaceInfo pri = pane.preReplace(range, fragment, null);
            // A null result keeps the original range and fragment.
            if (pri != null)
            {
                range = pri.mRange;
                fragment = pri.mFragment;
            }

            document.getModifier().paste(range, fragment);
        }
    }
}
