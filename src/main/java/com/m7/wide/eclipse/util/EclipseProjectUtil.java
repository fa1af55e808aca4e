/*
 * Maps workspace paths to file system paths through the project named by their first segment.
 */
package com.m7.wide.eclipse.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Project helpers.
 */
public class EclipseProjectUtil
{
	/**
	 * Turns a workspace path (such as a project's output folder "/proj/bin") into the file system
	 * path below its project's location; the folder need not exist yet.
	 */
	public static IPath getFullPath(IPath workspacePath)
	{
		// Null and empty paths come back unchanged.
		if (workspacePath == null || workspacePath.segmentCount() == 0)
			return workspacePath;
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(workspacePath.segment(0));
		IPath location = project.getLocation();
		// A project whose location is unknown gives null.
		if (location == null)
			return null;
		// For "/proj/bin", with the project located at /ws/proj, the result is /ws/proj/bin.
		return location.append(workspacePath.removeFirstSegments(1));
	}
}
