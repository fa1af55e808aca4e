// Stand-in for com.bea.workshop's project upgrade: runs the registered participants on the open projects at start and on
// each project opened or added later, once its .settings folder is in the workspace (an import opens projects with a
// background refresh, which brings the settings later).
package com.bea.workshop.common.upgrade;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IStartup;

public class ProjectUpgradeRunner implements IStartup, IResourceChangeListener
{
	/** The extension point where participants are registered: participant elements with a class. */
	public static final String PARTICIPANTS_POINT = "com.bea.workshop.common.projectUpgradeParticipants";

	private static final String BUNDLE = "com.bea.workshop.common";

	/** The folder of a project's settings, which the participants check. */
	private static final String SETTINGS = ".settings";

	public void earlyStartup()
	{
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		List<IProject> open = new ArrayList<IProject>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			if (project.isOpen())
				open.add(project);
		schedule(open);
	}

	public void resourceChanged(IResourceChangeEvent event)
	{
		List<IProject> projects = new ArrayList<IProject>();
		for (IResourceDelta delta : event.getDelta().getAffectedChildren())
		{
			IProject project = (IProject)delta.getResource();
			boolean opened = delta.getKind() == IResourceDelta.ADDED || (delta.getFlags() & IResourceDelta.OPEN) != 0;
			// a project opened with a background refresh (the import wizard) gets its settings later: it is
			// upgraded once they are there
			IResourceDelta settings = delta.findMember(new Path(SETTINGS));
			boolean settingsAdded = settings != null && settings.getKind() == IResourceDelta.ADDED;
			if (project.isAccessible() && (settingsAdded || (opened && project.getFolder(SETTINGS).exists())))
				projects.add(project);
		}
		schedule(projects);
	}

	private static void schedule(final List<IProject> projects)
	{
		if (projects.isEmpty())
			return;
		WorkspaceJob job = new WorkspaceJob("Upgrading projects")
		{
			public IStatus runInWorkspace(IProgressMonitor monitor)
			{
				MultiStatus result = new MultiStatus(BUNDLE, 0, "Project upgrade", null);
				for (IProject project : projects)
					result.add(upgrade(project, monitor));
				return result.isOK() ? Status.OK_STATUS : result;
			}
		};
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.setSystem(true);
		job.schedule();
	}

	/** Runs each registered participant whose check finds that the project needs it. */
	public static IStatus upgrade(IProject project, IProgressMonitor monitor)
	{
		MultiStatus result = new MultiStatus(BUNDLE, 0, "Upgrade of " + project.getName(), null);
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(PARTICIPANTS_POINT))
		{
			try
			{
				IProjectUpgradeParticipant participant = (IProjectUpgradeParticipant)element.createExecutableExtension("class");
				if (project.isAccessible() && participant.check(project))
					participant.execute(project, monitor);
			}
			catch (Exception e)
			{
				// a participant whose extension was removed meanwhile does not run
				if (element.isValid())
					result.add(new Status(IStatus.ERROR, BUNDLE, element.getAttribute("class") + " failed on " + project.getName(), e));
			}
		}
		return result;
	}
}
