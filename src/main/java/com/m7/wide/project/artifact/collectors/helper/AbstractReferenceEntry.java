/*
 * Holds what reference entries share: an ordered list of the source locations where one target was
 * referenced, plus a flag that asks for validation on content change. Locations are added only
 * through addLocation, so the first one is whatever the subclass constructor adds.
 */
package com.m7.wide.project.artifact.collectors.helper;

import com.m7.wide.project.artifact.ArtifactRefLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractReferenceEntry implements IReferenceEntry {
	  private boolean mValidateOnContentChange = false;
	  private List mArtifactRefLocationList = new ArrayList();
	  
	
	public AbstractReferenceEntry(int entryType, boolean validateOnContentChange) {
		super();
		this.mValidateOnContentChange = validateOnContentChange;
	}


	public boolean getValidateOnContentChange() {
		return mValidateOnContentChange;
	}


	public void setValidateOnContentChange(boolean validate) {
		// The flag only moves from false to true. Once any registration asks for validation, later
		// calls passing false leave it set.
		if (mValidateOnContentChange == false)
			mValidateOnContentChange = validate;
	}


	public ArtifactRefLocation getFirstLocation(){
		// Returns null only while no location has been added.
		return (mArtifactRefLocationList.size()==0) ? null : (ArtifactRefLocation) mArtifactRefLocationList.get(0);
	}
	

	/**
	 * Append a new location where this artifact was registered as a "referenced"
	 */
	public ArtifactRefLocation addLocation(int offset, int length, byte refType){
		ArtifactRefLocation result = new ArtifactRefLocation(offset, length, refType, true);
		
		this.mArtifactRefLocationList.add(result);		
		return result;
	}	


	/**
	 * Return true if there is more than one location to registered
	 * artifact
	 */
	public boolean hasMultipleLocations(){
		return mArtifactRefLocationList.size() > 1;
	}


	/**
	 * Returns the live list itself, so callers see locations added later.
	 */
	public Collection getArtifactRefLocationList() {
		return mArtifactRefLocationList;
	}
	
}
