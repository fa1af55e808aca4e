/*
 * Callbacks for observers of artifact collection in a WebProject: start and end of a run with a
 * restart flag, artifact add, change and removal, and project rebuild start and completion.
 */
package com.m7.wide.project;

import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.ProjectArtifact;

import java.util.EventListener;

public interface ArtifactCollectionListener extends EventListener
{
	void collectionStarted(WebProject project);
	void collectionDone(WebProject project, boolean restart);
	void artifactRemoved(WebProject project, IArtifact artifact);
	void artifactAdded(WebProject project, IArtifact artifact);
	void artifactChanged(WebProject project, IArtifact artifact);
	void projectRebuilt(ProjectArtifact project);
    void projectStartRebuilt(WebProject project);
}
