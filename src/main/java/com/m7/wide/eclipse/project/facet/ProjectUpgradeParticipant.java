/*
 * Runs as an upgrade participant in three steps. check reports whether any installed facet still
 * uses an id found in getFacetIdMap, and prepare declares the facet settings file as the file to
 * edit. execute renames the matching ids, saves the metadata and tells the project's web app
 * plugins that configuration changed. Each step reads the metadata fresh from the project.
 */
package com.m7.wide.eclipse.project.facet;

import com.bea.workshop.common.upgrade.AbstractProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;
import com.bea.workshop.common.util.wtp.FacetedProjectMetadata;
import com.m7.wide.eclipse.Util;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Renames the old "wstudio.*" facet ids in a project's facet metadata
 * to the matching "workshop.*" ids.
 */
public class ProjectUpgradeParticipant extends AbstractProjectUpgradeParticipant
{
	public boolean check(
		IProject project) 
		throws CoreException
	{
		Map<String, String> map = getFacetIdMap();
		FacetedProjectMetadata md = new FacetedProjectMetadata( project );
		for ( FacetedProjectMetadata.InstalledFacet facet : md.getInstalledFacets() )
		{
			if ( map.containsKey( facet.getFacetId() ) )
				return true;
		}
		return false;
	}
	
	protected void prepare(
		IProject project, 
		Set<IProjectUpgradeParticipant.Action> actions)
		throws CoreException
	{
		// Declares only the facet core settings file as edited.
		actions.add(new IProjectUpgradeParticipant.Action(
			IProjectUpgradeParticipant.Action.Type.EDIT,
				project.getFile(".settings/org.eclipse.wst.common.project.facet.core.xml" )));		
	}

	public void execute(
		IProject project, 
		IProgressMonitor monitor)
		throws CoreException
	{
		boolean modified = false;
		Map<String, String> map = getFacetIdMap();
		FacetedProjectMetadata md = new FacetedProjectMetadata( project );
		for ( FacetedProjectMetadata.InstalledFacet facet : md.getInstalledFacets() )
		{
			String newFacetId = map.get( facet.getFacetId() );
			if ( newFacetId != null )
			{
				facet.setFacetId(newFacetId);
				modified = true;
			}
		}
		
		// Saving and plugin notification happen only when at least one id changed, so a second run
		// leaves the file alone.
		if ( modified )
		{
			md.save(project);
			WebProject webProject = Util.getWebProject(project);
			if ( webProject != null )
			{
				// Only the plugins of the first web app are told that configuration changed.
				WebAppPlugin[] plugins = webProject.getWebApp(0).getPlugins();
				for ( int i = 0; i < plugins.length; i++ )
				{
					plugins[i].configurationChanged();
				}
			}
		}
	}

	
	private Map<String, String> getFacetIdMap()
	{
		// Rebuilt on each call with seven old-to-new pairs; ids not listed are left alone.
		Map<String, String> map = new HashMap<String, String>( 7 );
        
        map.put( "wstudio.ejb3p",       "workshop.ejb3p"        );
        map.put( "wstudio.jsf",         "workshop.jsf"          );
        map.put( "wstudio.hibernate",   "workshop.hibernate"    );
        map.put( "wstudio.jstl",        "workshop.jstl"         );
        map.put( "wstudio.kodo",        "workshop.kodo"         );
        map.put( "wstudio.spring",      "workshop.spring"       );
        map.put( "wstudio.struts",      "workshop.struts"       );

        return map;
	}  	
}
