/*
 * An object action that turns projects into web projects. selectionChanged collects the accessible
 * projects in the selection, adapting Java projects and adaptable elements to IProject. run falls
 * back to a chooser dialog when that list is empty, then calls addWebNature for each project
 * inside a workspace operation under a busy cursor. Afterwards it tells the host project manager
 * and refreshes the web decorator. addWebNature is static and needs only the project and a
 * monitor.
 */
package com.m7.wide.eclipse.jstudio;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.EclipseHostProjectMgr;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.project.facet.FacetUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.jstudio.project.FolderMappingsPanel;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Turns the selected projects into web projects: each gets a web project file mapping its web
 * content root to "/", and the web nature, whose configure adds the NitroX builder; the next build
 * then collects the project's artifacts. With an empty selection (as from the App Explorer
 * toolbar) the user picks among the open projects that are not web projects yet.
 */
public class AddWebNatureDelegate implements IObjectActionDelegate
{
	private static final String WEB_APP_TYPE = "com.m7.webapp.java";
	/**
	 * The web content folder of a dynamic web project.
	 */
	private static final String WEB_CONTENT = "WebContent";

	/**
	 * The list is refilled on every selectionChanged, which clears it first.
	 */
	private List mProjects = new ArrayList();

	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
		mProjects.clear();
		if (selection instanceof IStructuredSelection)
		{
			for (Iterator iter = ((IStructuredSelection)selection).iterator(); iter.hasNext();)
			{
				Object elem = iter.next();
				// Java projects are unwrapped, and other elements are asked for an IProject
				// adapter; a null adapter fails the check below.
				if (elem instanceof IJavaProject)
					elem = ((IJavaProject)elem).getProject();
				else if (!(elem instanceof IProject) && elem instanceof IAdaptable)
					elem = ((IAdaptable)elem).getAdapter(IProject.class);
				// Closed or missing projects are dropped.
				if (elem instanceof IProject && ((IProject)elem).isAccessible())
					mProjects.add(elem);
			}
		}
	}

	/**
	 * The action may be null when the delegate is run directly.
	 */
	public void run(IAction action)
	{
		// Takes a copy, so selection changes while the operation runs leave its list untouched.
		final List projects = mProjects.isEmpty() ? chooseProjects() : new ArrayList(mProjects);
		if (projects.isEmpty())
			return;
		try
		{
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new WorkspaceModifyOperation()
			{
				protected void execute(IProgressMonitor monitor) throws CoreException
				{
					// The task's total work is the number of projects.
					monitor.beginTask("", projects.size());
					for (Iterator iter = projects.iterator(); iter.hasNext();)
					{
						addWebNature((IProject)iter.next(), monitor);
					}
					monitor.done();
				}
			});
		}
		catch (InvocationTargetException e)
		{
			// A failure inside the operation arrives wrapped, and its cause is logged.
			LogMgr.getUnhandledExceptionLogger().error(e.getTargetException());
		}
		catch (InterruptedException e)
		{
			// cancelled
		}
		// the host's project listeners (the App Explorer) learn of the new web projects
		for (Iterator iter = projects.iterator(); iter.hasNext();)
		{
			IProject project = (IProject)iter.next();
			// Runs after success, failure or cancel alike, and announces only the projects that
			// Util.isWebProject accepts.
			if (Util.isWebProject(project))
				((EclipseHostProjectMgr)WideEnv.getEnv().getHostProjectMgr()).notifyNewProjectOpen(project);
		}
		// the projects now show as web projects
		WebDecorator.refresh();
	}

	/**
	 * Opens the project's existing web project file, or writes one whose only mapping takes the
	 * project's web content root (that of its component, else its WebContent folder, else the one folder
	 * holding WEB-INF/web.xml, as the new project wizard finds it, else the project folder) to "/"; then
	 * adds the nature.
	 */
	public static void addWebNature(IProject project, IProgressMonitor monitor) throws CoreException
	{
		File folder = project.getLocation().toFile();
		try
		{
			ProjectManager mgr = ProjectManager.getProjectManager();
			// An existing web project file is reused, and nothing is written.
			WebProject webProject = mgr.getProject(folder, true);
			if (webProject == null)
			{
				String webRoot = FacetUtil.getContentRoot(project);
				// The WebContent folder is the fallback when the component names no content root.
				if (webRoot == null && project.getFolder(WEB_CONTENT).exists())
					webRoot = WEB_CONTENT;
				// The folder scan happens only when no root is known yet, and zero or several hits
				// leave webRoot null.
				File[] roots = webRoot == null ? FolderMappingsPanel.getWebAppRoots(folder) : new File[0];
				if (roots.length == 1)
					webRoot = UrlUtil.getRelativePath(folder.getPath(), roots[0].getPath());
				// Null, empty and "/" all mean the project folder itself, written as "./".
				if (webRoot == null || webRoot.length() == 0 || webRoot.equals("/"))
					webRoot = "./";
				WebAppFolderMapper.MappingInfo[] mappings = new WebAppFolderMapper.MappingInfo[] {
					new WebAppFolderMapper.MappingInfo(project.getName(), webRoot, "/") };
				mgr.createProject(folder, project.getName(), mappings, WEB_APP_TYPE, true, true, true);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and returns before the nature is added, so the project gets no
			// builder.
			LogMgr.getUnhandledExceptionLogger().error("error creating web project " + folder, e);
			return;
		}
		// Reached also when the project file already existed, so the nature is added either way.
		Util.addWebProjectNature(project, monitor);
	}

	private List chooseProjects()
	{
		List candidates = new ArrayList();
		IProject[] all = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (int i = 0; i < all.length; i++)
		{
			// Only accessible projects that Util.hasNitroXBuilderEnabled rejects are offered.
			if (all[i].isAccessible() && !Util.hasNitroXBuilderEnabled(all[i]))
				candidates.add(all[i]);
		}
		// With no candidates, no dialog opens, and run returns with nothing to do.
		if (candidates.isEmpty())
			return candidates;
		ListSelectionDialog dialog = new ListSelectionDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
			.getShell(), candidates, new ArrayContentProvider(), new WorkbenchLabelProvider(),
			NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "EnableAppXplore.toolbar.desc"));
		dialog.setTitle(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
			"EnableAppXplore.toolbar.label"));
		// A single candidate is preselected.
		if (candidates.size() == 1)
			dialog.setInitialSelections(candidates.toArray());
		// Cancel yields an empty list, which makes run return.
		if (dialog.open() != Window.OK)
			return new ArrayList();
		return new ArrayList(Arrays.asList(dialog.getResult()));
	}
}
