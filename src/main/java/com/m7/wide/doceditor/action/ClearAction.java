/*
 * Editor action that deletes the pane's current selection by replacing it with an empty string,
 * and stays disabled while nothing is selected.
 */
package com.m7.wide.doceditor.action;

import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;

public class ClearAction extends EditorAction
{
    public ClearAction(String id, String name)
    {
        super(id, name);
    }

    public void computeState(EditorPane pane)
    {
        setEnabled(!pane.getSelectionRange().isEmpty());
    }

    public void run(EditorPane pane)
    {
        DocEditorUtil.replace(pane, pane.getSelectionRange(), "");
    }
}
