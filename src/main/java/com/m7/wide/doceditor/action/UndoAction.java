/*
 * Editor action that undoes the last edit through the editor's UndoManager; it is enabled only
 * while the manager's canUndo reports an edit to undo.
 */
package com.m7.wide.doceditor.action;

import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;

import javax.swing.undo.UndoManager;

public class UndoAction extends EditorAction
{
    public UndoAction(String id, String name)
    {
        super(id, name);
    }

    public void computeState(EditorPane pane)
    {
        setEnabled(pane.getEditor().getUndoManager().canUndo());
    }

    public void run(EditorPane pane)
    {
        UndoManager um = pane.getEditor().getUndoManager();
        um.undo();
    }
}
