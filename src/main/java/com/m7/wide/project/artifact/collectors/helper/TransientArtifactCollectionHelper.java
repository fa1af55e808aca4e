/*
 * Collects the artifacts found while processing one document into four lists: resolved and
 * unresolved definitions, and resolved and unresolved references. Callers fill the lists through
 * the add methods and read them back through the getters.
 */
package com.m7.wide.project.artifact.collectors.helper;

import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.IFileArtifactMgr;
import com.m7.wide.webapp.WebApp;

import java.util.ArrayList;
import java.util.Collection;

public class TransientArtifactCollectionHelper
	extends DocArtifactCollectionHelper
{
    /**
     * Each list keeps its items in the order they were added and keeps duplicates.
     */
    private Collection<IArtifact> mResolvedReferences = new ArrayList<IArtifact>();
    private Collection<IArtifact> mUnresolvedReferences = new ArrayList<IArtifact>();
    private Collection<IArtifact> mResolvedDefinitions = new ArrayList<IArtifact>();
    private Collection<IArtifact> mUnresolvedDefinitions = new ArrayList<IArtifact>();

	public TransientArtifactCollectionHelper(IFileArtifact fileArtifact,
			IFileArtifactMgr fileMgr, WebProject prj, WebApp webApp)
	{
		super(fileArtifact, fileMgr, prj, webApp);
	}

    public void addUnresolvedDefinition( IArtifact unresolved )
    {
        mUnresolvedDefinitions.add(unresolved);
    }
    
    public void addResolvedDefinition( IArtifact resolved )
    {
        mResolvedDefinitions.add(resolved);
    }
    
    public void addUnresolvedReference( IArtifact unresolved )
    {
        mUnresolvedReferences.add(unresolved);
    }
    
    public void addResolvedReference(IArtifact resolved)
    {
        mResolvedReferences.add(resolved);
    }
    
	/**
	 * The getters return the live lists rather than copies, so a change made by the caller shows
	 * up in this helper.
	 */
	public Collection<IArtifact> getResolvedDefinitions()
	{
		return mResolvedDefinitions;
	}
    
    public Collection<IArtifact> getResolvedReferences()
    {
        return mResolvedReferences;
    }

	public Collection<IArtifact> getUnresolvedDefinitions()
	{
		return mUnresolvedDefinitions;
	}

	public Collection<IArtifact> getUnresolvedReferences()
	{
		return mUnresolvedReferences;
	}
}
