/*
 * Tree item for a project root that holds only the project and fetches its ProjectArtifact on
 * first request, caching it through setArtifact. Equality and hashing rest on the project folder,
 * so it matches another such item, or any ArtifactItem wrapping a ProjectArtifact, for the same
 * folder.
 */
package com.m7.wide.project.artifact;

import com.m7.wide.LogMgr;
import com.m7.wide.project.WebProject;

public class ProjectArtifactItem extends ArtifactItem {

	private WebProject mProject;

	public ProjectArtifactItem(WebProject project) {
		// Starts with no artifact; getArtifact fills it in on first use.
		super((IArtifact)null);
		mProject = project;
	}
	@Override
	public IArtifact getArtifact() {
		IArtifact ia = super.getArtifact();
		// If the project lookup throws, the error is logged and null is returned without caching,
		// so the next call tries again.
		if(ia == null) {
			try {
				ProjectArtifact prjArtifact = mProject.getProjectArtifact();
				setArtifact(prjArtifact);
				return prjArtifact;
			} catch (ArtifactException e) {
				LogMgr.getUnhandledExceptionLogger().error("", e);
				return ia;
			}
		}
		return ia;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ProjectArtifactItem) {
			return mProject.getProjectFolder().equals(((ProjectArtifactItem)obj).getProject().getProjectFolder());
		} else if(obj instanceof ArtifactItem) {
			ArtifactItem ia = (ArtifactItem) obj;
			// Any other ArtifactItem is equal only when it wraps a ProjectArtifact whose project
			// has the same folder.
			if(ia.getArtifact() instanceof ProjectArtifact) {
				return mProject.getProjectFolder().equals(ia.getArtifact().getProject().getProjectFolder());
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return mProject.getProjectFolder().hashCode();
	}

	@Override
	public boolean isProjectRootItem() {
		return true;
	}

	@Override
	public WebProject getProject() {
		return mProject;
	}

	@Override
	public boolean isArtifact() {
		return true;
	}

	@Override
	public boolean isCategory() {
		return false;
	}


	@Override
	public String getName() {
		return mProject.getProjectName();
	}


}
