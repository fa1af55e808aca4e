/*
 * Implements IArtifactRetriever with no store behind it. Every lookup returns null, false, zero or
 * an empty collection, and getArtifactReferences leaves the caller's collections unchanged. None
 * of its methods throws, although the signatures allow ArtifactException. Callers can therefore
 * use it wherever a retriever is expected and simply find nothing.
 */
package com.m7.wide.project;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.LocatedReference;
import com.m7.wide.project.artifact.ProjectArtifact;
import com.m7.wide.project.artifact.WebAppArtifact;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public class EmptyArtifactRetriever implements IArtifactRetriever
{
    public IFileArtifact getFileArtifact(File file) throws ArtifactException
    {
        return null;
    }

    public IFileArtifact ensureFileArtifact(File file) throws ArtifactException
    {
        // No artifact is created, so callers of ensureFileArtifact on this retriever get null.
        return null;
    }
    
    /**
     * Nothing is added to either collection.
     */
    public void getArtifactReferences(DocumentElement element,
    								  String sourceArtifactType,
    								  Collection<IArtifact> resolvedReferences,
    								  Collection<IArtifact> unresolvedReferences) throws ArtifactException
	{
	}
    
    public Collection<IArtifact> getAllOwnedArtifacts(IArtifact owner, boolean deep) throws ArtifactException
    {
        // Collections.emptyList returns an immutable list, so callers must not add to this or the
        // other empty results.
        return Collections.emptyList();
    }
    
    public WebAppArtifact getWebAppArtifact(WebApp webApp)
    {
        return null;
    }
    
    public WebAppArtifact getWebAppArtifact(File rootFolder)
    {
        return null;
    }

    public ProjectArtifact getProjectArtifact()
    {
        return null;
    }

	public IArtifact loadArtifact(Integer id) throws ArtifactException
	{
		return null;
	}
	
	public Collection<Integer> getArtifactDependencies(Integer artifactID) throws ArtifactException
	{
		return Collections.emptyList();
	}
	
	public int getCountDefinedArtifacts(IArtifact artifact) throws ArtifactException
	{
		// Zero, in line with getDefinedArtifacts returning an empty list.
		return 0;
	}
	
	public Collection<IArtifact> getDefinedArtifacts(IArtifact artifact) throws ArtifactException
	{
		return Collections.emptyList();
	}
	
	public Collection<? extends LocatedReference> getArtifactReferences(IArtifact artifact) throws ArtifactException
	{
		return Collections.emptyList();
	}
	
	public Collection<LocatedReference> getReferringArtifacts(IArtifact artifact) throws ArtifactException
	{
		return Collections.emptyList();
	}
	
	public Collection<IArtifact> findArtifactsByType(String artifactType) throws ArtifactException
	{
		return Collections.emptyList();
	}
	
	public Collection<IArtifact> findArtifactsByTypes(Collection<String> artifactTypes) throws ArtifactException
	{
		return Collections.emptyList();
	}
	
	public IArtifact findArtifact(IArtifact owner, String artifactType, String artifactName) throws ArtifactException
	{
		return null;
	}
    
    public boolean isIncludedDocument(Document doc)
    {
        // No document counts as included.
        return false;
    }
}
