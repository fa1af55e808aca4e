/*
 * Editor action, always enabled, that asks the pane to select its whole content.
 */
package com.m7.wide.doceditor.action;

import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;

public class SelectAllAction extends EditorAction
{
    public SelectAllAction(String id, String name)
    {
        super(id, name);
    }

    public void computeState(EditorPane pane)
    {
        setEnabled(true);
    }

    public void run(EditorPane pane)
    {
        pane.selectAll();
    }
}
