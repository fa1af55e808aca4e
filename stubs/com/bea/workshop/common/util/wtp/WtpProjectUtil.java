// Stand-in for the maker's WTP project helper (com.bea.workshop.common): tells the kind of a faceted project.
package com.bea.workshop.common.util.wtp;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.FacetedProjectFramework;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

public class WtpProjectUtil
{
	/** A dynamic web project has the facet jst.web. */
	public static boolean isDynamicWebProject(IProject project)
	{
		return hasFacet(project, "jst.web");
	}

	/** An enterprise application project has the facet jst.ear. */
	public static boolean isEarProject(IProject project)
	{
		return hasFacet(project, "jst.ear");
	}

	private static boolean hasFacet(IProject project, String facetId)
	{
		try
		{
			return ProjectFacetsManager.isProjectFacetDefined(facetId) && project.isAccessible()
					&& FacetedProjectFramework.hasProjectFacet(project, facetId);
		}
		catch (CoreException e)
		{
			return false;
		}
	}
}
