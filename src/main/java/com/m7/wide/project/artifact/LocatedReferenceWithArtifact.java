package com.m7.wide.project.artifact;

import java.util.Collection;

/**
 * An <code>LocatedReference</code> which refers to an artifact even if it 
 * cannot be identified with a single uniqueID.
 *
 */
public class LocatedReferenceWithArtifact extends LocatedReference {
	
	private IArtifact mArtifact;
	
	
	public LocatedReferenceWithArtifact(IArtifact artifact, Object fuzzyLocator, Collection locations) {
		super(fuzzyLocator, locations);
		mArtifact = artifact;
	}
	
	/**
	 * The ID is read from the held artifact's persistable reference on every call, so the artifact
	 * must not be null.
	 */
	public Integer getArtifactId() {
		return mArtifact.getPersistableRef().getUniqueId();
	}
	
	public IArtifact getArtifact() {
		return mArtifact;
	}

}
