/*
 * Eclipse 3 variant of the dialog manager. It widens a Java search scope to cover a project's
 * sources, libraries, referenced projects and system libraries. It also runs a progress-reporting
 * task under the workbench busy cursor, inside a workspace modify operation, with the monitor
 * wrapped in EclipseProgress. Any failure of the task is logged instead of thrown.
 */
package com.m7.wide.eclipse.dialog;

import com.m7.wide.LogMgr;
import com.m7.wide.RunnableWithProgress;
import com.m7.wide.eclipse.EclipseProgress;

import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.core.search.JavaSearchScope;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class Eclipse3DialogManager extends EclipseDialogManager
  {
  protected void addToJavaSearchScope(JavaSearchScope scope, IJavaProject javaProject, HashSet visitedProjects) 
    throws JavaModelException
    {
    int includeMask = IJavaSearchScope.SOURCES |
                      IJavaSearchScope.APPLICATION_LIBRARIES |
                      IJavaSearchScope.REFERENCED_PROJECTS |
                      IJavaSearchScope.REFERENCED_PROJECTS |
                      IJavaSearchScope.SYSTEM_LIBRARIES; // the java API
      
    // The cast requires the handle to be the internal JavaProject class that JavaSearchScope.add
    // accepts.
    scope.add((JavaProject)javaProject, includeMask, visitedProjects);
    }
    
   /**
   * Run the runnable.
   * @param runnable The object to run.
   */
  public void runInProgressDialog(final RunnableWithProgress runnable)
    {
    try
      {
      
      // Gives a busy cursor (waiting cursor) while the runnable is running.

      PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new WorkspaceModifyOperation()
        {
        protected void execute(IProgressMonitor monitor) 
          throws CoreException
          {
          // Because the runnable runs inside a WorkspaceModifyOperation, the workspace changes it
          // makes are batched into one operation.
          runnable.run(new EclipseProgress(monitor));
          }
        }
      );
      }
      
    catch(final Throwable e) // may be InterruptedException, InvocationTargetException, ...
      {
      LogMgr.getUnhandledExceptionLogger().error("runnable failed:",e);
      }
    }

  }
