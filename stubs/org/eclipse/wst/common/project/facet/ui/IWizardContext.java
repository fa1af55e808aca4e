// Stand-in for WTP's IWizardContext (bundle org.eclipse.wst.common.project.facet.ui): what a facet wizard has chosen.
package org.eclipse.wst.common.project.facet.ui;

import java.util.Set;

import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public interface IWizardContext
{
	/**
	 * The IProjectFacetVersions selected in the wizard.
	 */
	Set getSelectedProjectFacets();

	IFacetedProject.Action getAction(IFacetedProject.Action.Type type, IProjectFacetVersion facetVersion);
}
