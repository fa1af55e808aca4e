/*
 * Answers artifact queries for one WebProject by delegating to the ArtifactMgr given to the
 * constructor; that manager's project is captured once, at construction. Most methods pass
 * straight through. Where the manager needs an id, they pass the artifact's persistable unique id.
 * getArtifactReferences instead runs a transient collect-and-resolve pass over a document element
 * and copies the results into collections the caller supplies. The two getWebAppArtifact overloads
 * and isIncludedDocument log any ArtifactException and return null or false instead of throwing.
 * Static helpers find a retriever through ProjectManager or through a given WebProject, then look
 * up a file artifact or an object-type artifact.
 */
package com.m7.wide.project;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactMgr;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.LocatedReference;
import com.m7.wide.project.artifact.ProjectArtifact;
import com.m7.wide.project.artifact.TypeArtifact;
import com.m7.wide.project.artifact.WebAppArtifact;
import com.m7.wide.project.artifact.collectors.helper.TransientArtifactCollectionHelper;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;
import java.util.Collection;

public class ArtifactRetriever implements IArtifactRetriever
{
   
    /**
     * Package-visible manager that the queries delegate to.
     */
    ArtifactMgr mArtifactMgr;


    /**
     * Project taken from the manager at construction; used to build transient collection helpers
     * and for the web app lookup by folder.
     */
    private WebProject mWebProject;
    
    public ArtifactRetriever(ArtifactMgr artifactMgr)
    {
    	mArtifactMgr = artifactMgr;
    	mWebProject = artifactMgr.getWebProject();
    }
    
    public IFileArtifact getFileArtifact(File file) throws ArtifactException
    {
    	return mArtifactMgr.getFileArtifact(file);
    }

    public IFileArtifact ensureFileArtifact(File file) throws ArtifactException
    {
        // Whether the artifact is created as a directory depends on the file's current state on
        // disk.
        return mArtifactMgr.ensureFileArtifact(file, file.isDirectory());
    }
    
    /**
     * Only documents loaded from a file URL are handled; for any other URL both collections are
     * left untouched. Results are appended, so callers who want only this element's references
     * should pass empty collections.
     */
    public void getArtifactReferences(DocumentElement element,
    								  String sourceArtifactType,
    								  Collection<IArtifact> resolvedReferences,
    								  Collection<IArtifact> unresolvedReferences) throws ArtifactException
    {
    	Document doc = element.getDocument();
    	doc.getWebApp();
    	
        URL docURL = doc.getDocumentUrl();
        if (UrlUtil.isFileUrl(docURL))
        {
	        File docFile = UrlUtil.getUrlFile(docURL);
	        // getFileArtifact may return null when the file has no artifact; the value is passed
	        // to the helper as returned.
	        IFileArtifact sourceArtifact = getFileArtifact(docFile);
	        TransientArtifactCollectionHelper helper = 
	        	new TransientArtifactCollectionHelper(sourceArtifact, mArtifactMgr, mWebProject, doc.getWebApp());
	        
	        // Collection runs before resolution: the helper first gathers the element's
	        // references, and resolveTransientArtifacts then fills the resolved and unresolved
	        // lists that are read below.
	        mArtifactMgr.collectTransientArtifacts(helper, element, false);
	        mArtifactMgr.resolveTransientArtifacts(helper, sourceArtifactType, false, true);
	        resolvedReferences.addAll(helper.getResolvedReferences());
	        unresolvedReferences.addAll(helper.getUnresolvedReferences());
        }

    }
    
    public Collection<IArtifact> getAllOwnedArtifacts(IArtifact owner, boolean deep) throws ArtifactException
    {
        // The owner must be persisted because the lookup is keyed by its unique id; with
        // assertions off, a null ref fails with a NullPointerException on the next line.
        assert owner.getPersistableRef() != null;
        return mArtifactMgr.getArtifactsByOwner(owner.getPersistableRef().getUniqueId(), deep);
    }

    /**
     * Returns null when the manager is absent or its load failed, and returns null after logging
     * an ArtifactException.
     */
    public WebAppArtifact getWebAppArtifact(WebApp webApp)
    {
        try
        {
            if (mArtifactMgr == null || mArtifactMgr.isLoadFailed())
                return null;
            return mArtifactMgr.getWebAppArtifact(webApp);
        }
        catch (ArtifactException e)
        {
            LogMgr.getUnhandledExceptionLogger().error("getWebAppArtifact failed:", e);
            
            return null;
        }
    }
    
    /**
     * Resolves through the project's web app at index 0; returns null if there is none, if the
     * manager is absent or failed to load, or after logging an ArtifactException.
     */
    public WebAppArtifact getWebAppArtifact(File rootFolder)
    {
        try
        {
            WebApp webApp = mWebProject.getWebApp(0);
            if (webApp == null)
                return null;
            if (mArtifactMgr == null || mArtifactMgr.isLoadFailed())
                return null;
            return mArtifactMgr.getWebAppArtifact(webApp);
        }
        catch (ArtifactException e)
        {
            LogMgr.getUnhandledExceptionLogger().error("getWebAppArtifact failed:", e);
            
            return null;
        }
    }
    
    public ProjectArtifact getProjectArtifact()
    {
        return mArtifactMgr.getProjectArtifact();
    }

	public IArtifact loadArtifact(Integer id) throws ArtifactException
	{
		return mArtifactMgr.loadArtifact(id);
	}
	
	public Collection<Integer> getArtifactDependencies(Integer artifactID) throws ArtifactException
	{
		return mArtifactMgr.getArtifactDependencies(artifactID);
	}
	
	public int getCountDefinedArtifacts(IArtifact artifact) throws ArtifactException
	{
		// Counts by the artifact's persistable unique id, so the artifact must already be
		// persisted.
		return mArtifactMgr.getCountOwnedArtifacts(artifact.getPersistableRef().getUniqueId());
	}
	
	public Collection<IArtifact> getDefinedArtifacts(IArtifact artifact) throws ArtifactException
	{
		// Same owner lookup as getAllOwnedArtifacts with deep set to false.
		return mArtifactMgr.getArtifactsByOwner(artifact.getPersistableRef().getUniqueId(), false);
	}

	public Collection<? extends LocatedReference> getArtifactReferences(IArtifact artifact) throws ArtifactException
	{
		return mArtifactMgr.getArtifactReferences(artifact);
	}
	
	public Collection<LocatedReference> getReferringArtifacts(IArtifact artifact) throws ArtifactException
	{
		return mArtifactMgr.getReferringArtifacts(artifact, false);
	}
	
	public Collection<IArtifact> findArtifactsByType(String artifactType) throws ArtifactException
	{
		return mArtifactMgr.findArtifactsByType(artifactType);
	}
	
	public Collection<IArtifact> findArtifactsByTypes(Collection<String> artifactTypes) throws ArtifactException
	{
		return mArtifactMgr.findArtifactsByTypes(artifactTypes);
	}
	
	public IArtifact findArtifact(IArtifact owner, String artifactType, String artifactName) throws ArtifactException
	{
		// Searches the artifacts owned by the owner's unique id, so the owner must be persisted.
		return mArtifactMgr.findArtifact(owner.getPersistableRef().getUniqueId(), artifactType, artifactName);
	}
    
    /**
     * Returns true only when the document's URL maps to a file that has a file artifact with
     * include dependants; lookup failures are logged and yield false.
     */
    public boolean isIncludedDocument(Document doc)
    {
        File file = UrlUtil.getUrlFile(doc.getDocumentUrl());
        // This if governs the whole try statement, so a null file goes straight to returning
        // false.
        if (file != null)
        try
        {
            IFileArtifact fa = getFileArtifact(file);
            if (fa == null)
                return false;
            return hasIncludeDependants(fa);
        }
        catch (ArtifactException e2)
        {
        	LogMgr.getUnhandledExceptionLogger().error("getFileArtifact failed:", e2);
        }
        return false;
    }
    
    private boolean hasIncludeDependants(IFileArtifact fa)
    {
        return mArtifactMgr.hasIncludeDependants(fa);
    }
    
    /**
     * Finds the owning project through ProjectManager and asks that project's retriever. Returns
     * null when there is no project, no retriever or no artifact, or after logging an
     * ArtifactException.
     */
    public static IFileArtifact getArtifactByFile(File file)
    {
        WebProject project = ProjectManager.getProjectManager().getProjectForFile(file, true);
        if (project != null)
        {
            IArtifactRetriever retriever = project.getArtifactRetriever();
            if (retriever != null)
                try
                {
                    return retriever.getFileArtifact(file);
                }
                catch (ArtifactException e)
                {
                    LogMgr.getUnhandledExceptionLogger().error(
                            "getArtifactByFile", e);
                }
        }
        return null;
    }
    
    /**
     * Looks for an artifact of type "object-type" named typeName and owned by the project
     * artifact. Returns null for a match of any other class, a null project or retriever, or after
     * logging an ArtifactException.
     */
    public static TypeArtifact getArtifactByType(String typeName, WebProject project)
    {
        if (project != null)
        {
            IArtifactRetriever retriever = project.getArtifactRetriever();
            if (retriever != null)
                try
                {
                    IArtifact artifact = retriever.findArtifact(project.getProjectArtifact(), "object-type", typeName);
                    if (artifact != null && artifact instanceof TypeArtifact)
                        return (TypeArtifact) artifact;
                }
                catch (ArtifactException e)
                {
                    LogMgr.getUnhandledExceptionLogger().error(
                            "getArtifactByType", e);
                }
        }
        return null;
    }
}
