/*
 * Triggers a full build of one project's folder through the host project manager.
 */
package com.m7.wide.project;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;

/**
 * Implements project rebuild operation.
 *
 */
public class ProjectArtifactBuilder
{
	WebProject mProject;
	
	public ProjectArtifactBuilder(WebProject project)
	{
		mProject = project;
	}
	
	/**
	 * Rebuilds a project.
	 */
	public void build()
	{
		// Any Throwable, errors included, is logged and swallowed, so build() never reports a
		// failure to its caller.
		try
		{
		    WideEnv.getEnv().getHostProjectMgr().fullBuild(mProject.getProjectFolder());
		}
		catch (Throwable e)
		{
		    LogMgr.getUnhandledExceptionLogger().error(
		            "ArtifactException in buildWithProgress:",e);
		}
	}
}
