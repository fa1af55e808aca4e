/*
 * Menu action that inserts a new external variable through the active pane of the editor it was
 * built with, or shows an error message when that editor is null.
 */
package com.m7.wide.eclipse.palette.contributors;

import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.jstudio.bind.NewExternalVarInserter;
import com.m7.wide.jstudio.bind.VariablesView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

/**
 * Action to add an external variable to the source code. 
 *
 */
public class NewExternalVariableAction extends Action {
    /**
     * Fixed at construction and may be null; run checks it before use.
     */
    DocEditor docEditor = null;
    public NewExternalVariableAction(DocEditor docEditor) {
        setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), 
                                                            "vars.newExternalVar")); //$NON-NLS-1$
        this.docEditor = docEditor;
    }

    /**
     * The error text comes from VariablesView.
     */
    protected String getNotAvailMessage() {
        return VariablesView.getNotAvailMessage();
    }
            
    public void run() {
        if (docEditor!=null) {
            EditorPane activePane = docEditor.getActivePane();
            // The active pane is looked up on each run, so a pane switch after the menu was filled
            // is taken into account.
            new NewExternalVarInserter(activePane).insert();
        }
        else {
            MessageDialog.showError(getNotAvailMessage());
        }
    }
            
    /**
     * Intentionally empty; the action keeps no selection state.
     */
    public void selectionChanged(IAction action, 
                                 ISelection selection) {
    }
}
