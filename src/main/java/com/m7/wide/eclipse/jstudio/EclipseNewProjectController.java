/*
 * Creates the workbench project behind the new-project wizard and undoes it when the wizard backs
 * out. createProject first records which project files are missing, then creates and opens a
 * workspace project at the chosen folder and turns it into a web project. mCreated and
 * mCreatedFiles carry that last creation to deleteProject, which removes the project and, if its
 * folder is kept, only the files the creation wrote. Until it is deleted, the name and location
 * checks ignore mCreated, so re-validating unchanged inputs does not report a conflict with the
 * project the wizard made itself.
 */
package com.m7.wide.eclipse.jstudio;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.EclipseHostProjectMgr;
import com.m7.wide.eclipse.Util;
import com.m7.wide.jstudio.newwizards.NewProjectController;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Controls the new project wizard in the workbench: the project is a workspace project at the chosen
 * folder, made a web project with the wizard's folder mappings and the web nature, as "Enable
 * AppXRay" makes one.
 */
public class EclipseNewProjectController extends NewProjectController
{
	/**
	 * The files of a project folder that creating the project writes when they are not there.
	 */
	private static final String[] PROJECT_FILES = { ".project", ".classpath", ProjectManager.PROJECT_FILE_NAME, ".settings" };

	/**
	 * The project files that the last creation wrote, removed again when the project is deleted
	 * without its files.
	 */
	private List<File> mCreatedFiles = new ArrayList<File>();

	/**
	 * The project that the last creation made, until it is deleted: the wizard undoes it when its
	 * inputs change, so its name and location are not counted against them.
	 */
	private IProject mCreated;

	protected File getNewProjectDefaultDirectory()
	{
		// The workspace root folder, so a new project's folder starts out under the workspace.
		return Platform.getLocation().toFile();
	}

	protected String validateProjectLocation(String projectName, File projectDir)
	{
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The location is checked only for a legal name, because a project handle cannot be built
		// from an illegal one.
		IStatus status = workspace.validateName(projectName, IResource.PROJECT);
		if (status.isOK())
		{
			// Passing mCreated lets its own current location pass instead of counting as an
			// overlap with an existing project.
			status = workspace.validateProjectLocation(
				mCreated != null ? mCreated : workspace.getRoot().getProject(projectName), getLocation(projectName, projectDir));
		}
		// Null means valid; otherwise the workspace's reason is shown to the user.
		return status.isOK() ? null : status.getMessage();
	}

	/**
	 * A name that no project can have names none that exists; nor does that of the project made last.
	 */
	protected boolean projectExists(String projectName)
	{
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The name check comes first so that an illegal name yields false instead of failing in
		// getProject.
		return workspace.validateName(projectName, IResource.PROJECT).isOK()
			&& workspace.getRoot().getProject(projectName).exists()
			&& !workspace.getRoot().getProject(projectName).equals(mCreated);
	}

	protected WebProject createProject(String projectName, File projectDir, WebAppFolderMapper.MappingInfo[] mappings,
		boolean generateSampleWebApp)
	{
		mCreatedFiles.clear();
		// Must run before anything is created, so that only files absent beforehand are later
		// removed by deleteProject; files that already existed in an existing source folder stay.
		for (int i = 0; i < PROJECT_FILES.length; i++)
		{
			File file = new File(projectDir, PROJECT_FILES[i]);
			if (!file.exists())
				mCreatedFiles.add(file);
		}
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(projectName);
		try
		{
			IProjectDescription description = workspace.newProjectDescription(projectName);
			description.setLocation(getLocation(projectName, projectDir));
			project.create(description, null);
			// Set as soon as the workspace project exists, so later validation ignores it even if
			// a following step throws.
			mCreated = project;
			project.open(null);
			WebProject webProject = ProjectManager.getProjectManager().createProject(projectDir, projectName, mappings,
				WebApp.JAVA_APP_TYPE, true, true, true);
			Util.addWebProjectNature(project, null);
			// the host's project listeners (the App Explorer) learn of the new web project
			((EclipseHostProjectMgr)WideEnv.getEnv().getHostProjectMgr()).notifyNewProjectOpen(project);
			return webProject;
		}
		catch (Exception e)
		{
			// Any failure, including in the steps after create, is logged and reported as null;
			// the workspace project may remain and is still held in mCreated.
			LogMgr.getUnhandledExceptionLogger().error("error creating web project " + projectDir, e);
			return null;
		}
	}

	protected void deleteProject(WebProject project, boolean deleteFiles)
	{
		try
		{
			// With deleteFiles false the workspace forgets the project but leaves its folder on
			// disk.
			ResourcesPlugin.getWorkspace().getRoot().getProject(project.getProjectName()).delete(deleteFiles, true, null);
		}
		catch (Exception e)
		{
			LogMgr.getUnhandledExceptionLogger().error("error deleting web project " + project.getProjectFolder(), e);
		}
		// Only when the folder is kept are the recorded files removed one by one; with deleteFiles
		// true the whole folder goes with the project.
		for (int i = 0; !deleteFiles && i < mCreatedFiles.size(); i++)
		{
			mCreatedFiles.get(i).delete();
		}
		mCreatedFiles.clear();
		// Clearing both fields makes the name and location checks count that project again if it
		// still exists.
		mCreated = null;
	}

	/**
	 * The folder as a project location: null for the default location of the project.
	 */
	private static IPath getLocation(String projectName, File projectDir)
	{
		// Example: with the workspace at /ws, project "shop" in /ws/shop gives null (default
		// location), while /work/shop gives that path.
		IPath location = new Path(projectDir.getAbsolutePath());
		return location.equals(Platform.getLocation().append(projectName)) ? null : location;
	}
}
