/*
 * Hooks printing into the workbench for the dependency viewer editor. Whenever a DependencyViewer
 * becomes the active editor, setActiveEditor points the single shared print action at it and
 * registers that action as the global print handler. Other editors leave the previous viewer in
 * place. The inner action, when run, prints the viewer's JGoView through PrintAction.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import com.m7.wide.jstudio.appexplorer.PrintAction;
import com.nwoods.jgo.JGoView;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;

/*
 Contribute to the actions bar for the dependency viewer.
 */

public class XaminerActionContributor 
    extends EditorActionBarContributor
{

    //--------------------------------------------------------------------
    public
    XaminerActionContributor()
    {
    }

    //--------------------------------------------------------------------
    /*
      Set up contributed actions.
      */
    public void 
    setActiveEditor(
        IEditorPart targetEditor
        )
    {
        if (targetEditor instanceof DependencyViewer)
            {
                DependencyViewer dv = (DependencyViewer)targetEditor;
                // The one action instance is reused for every editor, so rebinding its viewer here
                // is what makes a print reach the editor that is active now rather than an earlier
                // one.
                mPrintAction.setViewer(dv);
                // The print command's id joins the handler to the command (Ctrl+P), which
                // no action bar advisor maps the "print" id to here.
                mPrintAction.setActionDefinitionId(ActionFactory.PRINT.getCommandId());
                IActionBars actionBars = getActionBars();
                actionBars.setGlobalActionHandler("print",
                                                  mPrintAction);
            }
    }

    //--------------------------------------------------------------------
    class DepPrintAction extends Action
    {
        //----------------------------------------------------------
        public void
        run()
        {
            JGoView view = mViewer.getJGoView();
            // A viewer that has no JGoView prints nothing.
            if (view != null)
                {
                    PrintAction action = new PrintAction(view);
                    // PrintAction is invoked directly with a null event rather than through a
                    // Swing control.
                    action.actionPerformed(null);
                }
        }
        //----------------------------------------------------------
        void
        setViewer(
            DependencyViewer v
            )
        {
            // Set from setActiveEditor; run reads it on each invocation.
            mViewer = v;
        }
        DependencyViewer mViewer;
    }

    //-----------------
    // instance data
    DepPrintAction mPrintAction = new DepPrintAction();
}
