/*
 * Runs a full build of the project found for a folder, resolving it through its file URL and
 * running the named builder under the workbench progress service with a busy cursor; failures are
 * logged rather than thrown.
 */
package com.m7.wide.eclipse;

import com.m7.util.FileUtil;
import com.m7.wide.LogMgr;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class Eclipse3HostProjectMgr extends EclipseHostProjectMgr
{
  /** Do a full build of a project */
  public void fullBuild(final File projectFolder)
  {
    final IProject project = Util.UrlToProject(FileUtil.getFileUrl(projectFolder));
    assert(project != null);
    // When no project is found and assertions are off, nothing is built.
    if (project == null) return;
    try
    {
      final IWorkbench workbench = PlatformUI.getWorkbench();
      // busyCursorWhile blocks the caller until the workspace operation finishes.
      workbench.getProgressService().busyCursorWhile(new WorkspaceModifyOperation() {
        protected void execute( IProgressMonitor monitor ) throws CoreException
        {
            // run a full build of the nitrox builder
            project.build(IncrementalProjectBuilder.FULL_BUILD, "com.m7.nitrox.nitroxbuilder", null, new SubProgressMonitor(monitor, 99));
        }
     });
    }
    catch (Throwable e)
    {
      // Catching Throwable sends interruption and build errors alike to the log.
      LogMgr.getUnhandledExceptionLogger().error("failed full building for project:", e);
    }
  }
}
