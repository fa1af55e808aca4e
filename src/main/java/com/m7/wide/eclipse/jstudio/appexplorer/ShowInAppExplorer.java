/*
 * Implements a context-menu action that reveals a file chosen in the project explorer inside the
 * app explorer outline view. selectionChanged runs for each new selection and clears the cached
 * file and project. It keeps them, and enables the action, only when exactly one IFile is selected
 * whose containing project folder maps to a web project known to the project manager. run then
 * uses those cached values to get the outline view, select the file's on-disk location in it and
 * activate it.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import com.m7.wide.LogMgr;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/*
 Show the file selected in the project explorer in the app explorer.
 */

public class ShowInAppExplorer 
    implements 
        IObjectActionDelegate
{

    //----------------------------------------------------------------------
    public
    ShowInAppExplorer()
    {
    }

    //----------------------------------------------------------------------
    public void 
    setActivePart(
        IAction action, 
        IWorkbenchPart targetPart
        )
    {
        this.targetPart = targetPart;
    }

    //----------------------------------------------------------------------
    public void 
    run(
        IAction action
        )
    {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        IWorkbenchPage page = window.getActivePage();

        // Both fields are non-null only after selectionChanged accepted the selection, so
        // otherwise the action does nothing.
        if (selectedProject != null
            && selectedFile != null
            )
            {
                try
                {
                    // The view is taken from the active page with the flag true; any exception
                    // from the lookup, the selection or the activation is caught below and logged
                    // rather than thrown back into the menu.
                    AppExplorerOutlineView view = AppExplorerOutlineView.
                        getExpolrerOutlineViewFromActivePage(true);
                    // The view selects by file system location, so the workspace file is converted
                    // through its absolute location.
                    File file = selectedFile.getLocation().toFile();
                    view.selectFile(file);

                    // activate the view
                    page.activate(view);
                }
                catch (Exception e)
                {
                    LogMgr.getUnhandledExceptionLogger().error(e);
                }
            }
    }

    //----------------------------------------------------------------------
    /*
      Given a selection, get a project which you selected.
      */
    public void 
    selectionChanged(
        IAction action, 
        ISelection selection
        )
    {
        boolean enable = false;

        // Clearing first keeps a file or project from an earlier selection from ever reaching run.
        selectedProject = null;
        selectedFile = null;

        if (selection != null
            && selection instanceof IStructuredSelection)
            {
                IStructuredSelection structSelection = (IStructuredSelection)selection;
                // Empty and multiple selections both disable the action; the early return skips
                // the final setEnabled, which would also pass false.
                if (structSelection.size() != 1)
                    {
                        action.setEnabled(false);
                        return;
                    }
            
                // Elements that are not files, such as folders or projects, leave enable false.
                if (structSelection.getFirstElement() instanceof IFile)
                    {
                        selectedFile = (IFile)structSelection.getFirstElement();

                        // Look up the web project that contains the file.
                        File projectFolder = selectedFile.getProject().getLocation().toFile();
                        selectedProject = ProjectManager.getProjectManager().
                            getProject(projectFolder);

                        // A file in a project the project manager does not know leaves
                        // selectedFile set but selectedProject null, which run treats as not
                        // runnable.
                        if (selectedProject != null)
                            {
                                enable = true;
                            }
                    }
            }

        action.setEnabled(enable);
    }

    // instance variables
    private WebProject selectedProject;
    private IFile selectedFile;
    private IWorkbenchPart targetPart;
}
