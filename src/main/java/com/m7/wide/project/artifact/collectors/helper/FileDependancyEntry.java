/*
 * Records that a source artifact depends on a destination file. Identity is the source and dest
 * pair only, so in a hash set two entries for the same pair count as one, whatever their flag or
 * ref type.
 */
package com.m7.wide.project.artifact.collectors.helper;

import com.m7.util.ObjectUtil;
import com.m7.wide.project.artifact.IArtifact;

import java.io.File;

public class FileDependancyEntry {
	private final File mDest;
	private final IArtifact mSource;
	private final boolean mMakeFileDependant;
	private final int mRefType;	
	
	public FileDependancyEntry(IArtifact s, File d, boolean makeFileDependant, int refType){
		this.mDest = d;
		this.mSource = s;
		mMakeFileDependant = makeFileDependant;
		mRefType = refType;
	}
	
	public boolean equals(Object obj){

		if (obj == null || !(obj instanceof FileDependancyEntry))
			return false;
			
		return ObjectUtil.equalObjects(mSource, ((FileDependancyEntry)obj).getSource()) && 
					 ObjectUtil.equalObjects(mDest, ((FileDependancyEntry)obj).getDest());
	}
	
	public int hashCode(){
		// Adds the two hashes, with a null field counting as 0, so equal source and dest always
		// give equal hashes, as equals needs.
		return (mSource == null ? 0 : mSource.hashCode()) + (mDest == null ? 0 : mDest.hashCode());
	}

	public File getDest() {
		return mDest;
	}

	public boolean isMakeFileDependant() {
		return mMakeFileDependant;
	}

	public int getRefType() {
		return mRefType;
	}

	public IArtifact getSource() {
		return mSource;
	}
}
