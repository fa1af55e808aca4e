package com.m7.wide.jstudio.action;

import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;

/**
 * Generic action that is being shown in the menu when the action it serves
 * is not yet implemented.
 */
public class NotYetAction extends EditorAction
{
    //
    // Constants
    //

    /** Message text shown in the dialog that explains this. */
    public static final String NOT_YET_MSG =
        "Sorry, this feature is not enabled in this preview version.";

    //
    // Constructor
    //

    public NotYetAction(String id, String name)
    {
        super(id, name);
    }

    //
    // EditorAction implementation
    //

    public void computeState(EditorPane pane)
    {
        // Always enabled, whatever the pane, so the placeholder menu entry stays clickable and can
        // explain itself.
        setEnabled(true);
    }

    public void run(EditorPane pane)
    {
        // The pane is ignored; the same fixed message is shown for every action this class stands
        // in for.
        MessageDialog.showInfo(NOT_YET_MSG);
    }
}
