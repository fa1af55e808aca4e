/*
 * Editor action that prints the current editor pane, enabled only while a pane is present.
 */
package com.m7.wide.jstudio.action;

import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;

public class PrintPaneAction extends EditorAction
{

    //
    // Constructor
    //

    public PrintPaneAction(String id, String name)
    {
        super(id, name);
    }

    //
    // EditorAction implementation
    //
    
    /**
     * {@inheritDoc}
     */
    public void computeState(EditorPane pane)
    {
        setEnabled(pane != null);
    }

    /**
     * {@inheritDoc}
     */
    public void run(EditorPane pane)
    {
        // No null check on pane; this relies on computeState having disabled the action when pane
        // is null.
        pane.print();
    }


}
