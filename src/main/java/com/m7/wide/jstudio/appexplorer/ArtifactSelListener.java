/*
 * Callback receiving the artifact that has just been selected.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.wide.project.artifact.IArtifact;

public interface ArtifactSelListener {
	
	public void artifactSelected(IArtifact artifact);

}
