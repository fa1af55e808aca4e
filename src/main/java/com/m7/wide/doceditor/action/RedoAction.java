/*
 * Editor action that redoes the last undone edit through the editor's UndoManager, enabled only
 * when that manager reports something to redo.
 */
package com.m7.wide.doceditor.action;

import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;

import javax.swing.undo.UndoManager;

public class RedoAction extends EditorAction
{
    public RedoAction(String id, String name)
    {
        super(id, name);
    }

    public void computeState(EditorPane pane)
    {
        setEnabled(pane.getEditor().getUndoManager().canRedo());
    }

    public void run(EditorPane pane)
    {
        UndoManager um = pane.getEditor().getUndoManager();
        um.redo();
    }
}
