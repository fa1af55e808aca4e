/*
 * Editor action that puts a copy of the selected document range on the system clipboard, wrapped
 * in a fragment transferable; it is enabled only when the selection is non-empty.
 */
package com.m7.wide.doceditor.action;

import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.datatransfer.FragmentTransferable;
import com.m7.wide.mldoc.DocFragmentElem;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;

public class CopyAction extends EditorAction
{
    public CopyAction(String id, String name)
    {
        super(id, name);
    }

    public void computeState(EditorPane pane)
    {
        setEnabled(!pane.getSelectionRange().isEmpty());
    }

    public void run(EditorPane pane)
    {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        DocFragmentElem fragment =
            pane.getDocument().getModifier().copy(
                            pane.getSelectionRange());
        FragmentTransferable transferData =
            new FragmentTransferable(fragment);
        // The transferable is also passed as the clipboard owner, so its lostOwnership callback is
        // the one notified when other content replaces it.
        clipboard.setContents(transferData, transferData);
    }
}
