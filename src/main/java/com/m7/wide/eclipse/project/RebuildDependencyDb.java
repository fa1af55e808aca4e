/*
 * Menu action on a project that rebuilds its dependency database by passing the project's folder
 * on disk to RebuildDbAction.run. selectionChanged runs first and records the single selected
 * project, whether it was chosen as a Java project or as a plain project. It enables the action
 * only if that project is accessible and ProjectManager knows it by its folder. run then uses the
 * project saved at that point.
 */
package com.m7.wide.eclipse.project;

import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.artifact.action.RebuildDbAction;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action delegate that forces a complete rebuild of a project's dependency database.
 */

public class RebuildDependencyDb implements IObjectActionDelegate
{
  private IWorkbenchPart targetPart;
  
  private IProject selectedProject;

  public RebuildDependencyDb()
  {
    super();
  }

  /**
   * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
   */
  public void setActivePart(IAction action, IWorkbenchPart targetPart)
  {
    this.targetPart = targetPart;
  }

  /**
   * @see IActionDelegate#run(IAction)
   */
  public void run(IAction action)
  {
    // Relies on selectionChanged having stored a project; the action is enabled only when it did.
    File projectFolder = selectedProject.getLocation().toFile();
    
    RebuildDbAction.run(projectFolder);
  }

  /**
   * @see IActionDelegate#selectionChanged(IAction, ISelection)
   */
  public void selectionChanged(IAction action, ISelection selection)
  {
    boolean enable = false;
    // Cleared first so that a project from an earlier selection never survives a selection that no
    // longer qualifies.
    selectedProject = null;

    if ((selection != null) && (selection instanceof IStructuredSelection))
    {
      IStructuredSelection structSelection = (IStructuredSelection) selection;

      // do only for 1 project at a time
      if ( (structSelection.size() == 1) && (structSelection.getFirstElement() instanceof IJavaProject))
      {
        IJavaProject javaProject = (IJavaProject) structSelection.getFirstElement();
        selectedProject = javaProject.getProject();
      }
      
      // A plain project is taken only when the Java-project case has not already set one.
      if ( (structSelection.size() == 1) && (structSelection.getFirstElement() instanceof IProject) && (selectedProject == null) )
      {
        selectedProject = (IProject) structSelection.getFirstElement();
      }
      
      if ((selectedProject != null) && selectedProject.isAccessible()) {
        File projectFolder = selectedProject.getLocation().toFile();
        // Only projects that ProjectManager already tracks by folder can be rebuilt; any other
        // project leaves the action disabled.
        if (ProjectManager.getProjectManager().getProject(projectFolder) != null) {
          enable = true;
        }
      }
    }
    action.setEnabled(enable);
  }
}
