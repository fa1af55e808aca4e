package com.m7.wide.project.artifact;

import java.util.Collection;
import java.util.Iterator;

/**
 * A reference to an artifact together with the locations at which it is referred to.
 * 
 * <code>LocatedReferenceWithId</code> identifies the referred artifact only by its
 * unique <code>Integer</code> ID, while <code>LocatedReferenceWithArtifact</code> holds
 * the referred artifact itself.
 */
public abstract class LocatedReference {
	
	// The locations at which the artifact is referred to
	private Collection mLocations;
	
	private Object mFuzzyLocator;
	
	
	public LocatedReference(Object fuzzyLocator, Collection locations) {
		mFuzzyLocator = fuzzyLocator;
		mLocations = locations;
	}
	
	public abstract Integer getArtifactId();
	
	public abstract IArtifact getArtifact();
	
	public Object getFuzzyLocator() {
		return mFuzzyLocator;
	}
	
	/**
	 * Returns the collection given to the constructor, not a copy.
	 */
	public Collection getLocations() {
		return mLocations;
	}
		
	/**
	 * True only if at least one location is visible, so a null or empty collection gives false.
	 * Every element must be an ArtifactRefLocation, or the cast fails.
	 */
	public boolean isVisible() {
		if (mLocations != null && mLocations.size() > 0) {
			Iterator iter = mLocations.iterator();
			while (iter.hasNext()) {
				ArtifactRefLocation loc = (ArtifactRefLocation) iter.next();
				if (loc.isVisible()) {
					return true;
				}
			}
		}		
		return false;
	}
	
}
