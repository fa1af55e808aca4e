/*
 * Supplies the type artifact for one type name and file, creating it through the artifact manager
 * on the first request and returning the same artifact afterward.
 */
package com.m7.wide.project.artifact.collectors.helper;

import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactMgr;
import com.m7.wide.project.artifact.IArtifact;

import java.io.File;

public class TypeCollectionHelper
	extends ArtifactCollectionHelper
{
	private String mTypeName;
	private File mFile;
	private ArtifactMgr mArtifactMgr;
	private IArtifact mTypeArtifact;
	
	public TypeCollectionHelper(WebProject prj, String typeName, File file, ArtifactMgr artifactMgr)
	{
		super(prj);

		mTypeName = typeName;
		mFile = file;
		mArtifactMgr = artifactMgr;
	}
	
	/**
	 * Returns null when no manager was given. If addType throws, nothing is cached, so the next
	 * call tries again.
	 */
	public IArtifact getCollectedTypeArtifact() throws ArtifactException
	{
		if (mArtifactMgr == null)
			return null;
		
		if (mTypeArtifact == null)
			mTypeArtifact = mArtifactMgr.addType(mTypeName, mFile);

        return mTypeArtifact;
    }
}
