/*
 * Callbacks for artifacts and projects being added, removed or changed, plus a notice when
 * collection for a project finishes; ArtifactXaminerView rebuilds its diagram on that notice.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.IArtifact;

public interface ArtifactListener {
	
	public void artifactAdded(IArtifact artifact);
	public void artifactRemoved(IArtifact artifact);
	public void artifactChanged(IArtifact artifact);
		
	public void projectAdded(WebProject project);
	public void projectRemoved(WebProject project);
	public void projectChanged(WebProject project);
	
	public void collectionDone(WebProject project);
	

}
