package com.m7.wide.project.artifact;

import java.util.Collection;

/**
 * An <code>LocatedReference</code> which refers to an artifact if it 
 * can be identified and obtained with a single persistable uniqueID.
 *
 */
public class LocatedReferenceWithId extends LocatedReference {
	
	private Integer mArtifactId;
			
	public LocatedReferenceWithId(Integer artifactId, Object fuzzyLocator, Collection locations) {
		super(fuzzyLocator, locations);
		mArtifactId = artifactId;
	}
	
	public Integer getArtifactId() {
		return mArtifactId;
	}
	
	/**
	 * Always null, because only the ID is held. Callers resolve the artifact through
	 * getArtifactId.
	 */
	public IArtifact getArtifact() {
		return null;
	}
	
}
