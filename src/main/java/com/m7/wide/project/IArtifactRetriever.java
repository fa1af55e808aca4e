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

/**
 * Abstract Interface to artifact retriever functions.
 * <p>
 * Clients who need to access artifact store should request an instance of this
 * interface.
 * 
 */

public interface IArtifactRetriever
{
	/**
	 * Returns an artifact for a file. Returns NULL if there is no such file in
	 * the database or the file should not be kept in the project manager
	 * database.
	 * 
	 * @param file
	 * @return The corresponding artifact.
	 */
	public IFileArtifact getFileArtifact(File file) throws ArtifactException;

	/**
	 * Ensures an artifact exists for the file and returns it.
	 * 
	 * @param file
	 *            File to create/fetch artifact for
	 */
	public IFileArtifact ensureFileArtifact(File file)
			throws ArtifactException;

	/**
	 * Collects the resolved and unresolved artifact references of the
	 * specified element.
	 * 
	 * @param selection
	 *            Element to collect references from
	 * @param sourceArtifactType
	 *            Type of the source artifact
	 */
	public void getArtifactReferences(DocumentElement selection,
			String sourceArtifactType, Collection<IArtifact> resolvedReferences,
			Collection<IArtifact> unresolvedReferences) throws ArtifactException;

	/**
	 * Returns all the artifacts that are owned by the given parent artifact.
	 * 
	 * @param parent
	 *            parent artifact.
	 */
	public Collection<IArtifact> getAllOwnedArtifacts(IArtifact parent,
			boolean deep) throws ArtifactException;

	/**
	 * Not declared to throw. The shown implementations return null when the store is absent,
	 * failed to load, or the lookup fails, and they log the failure instead of propagating it.
	 */
	public WebAppArtifact getWebAppArtifact(WebApp webApp);
	/**
	 * In ArtifactRetriever the folder is not used as a key. The result comes from the project's
	 * web app at index 0, so with several web apps use the WebApp overload.
	 */
	public WebAppArtifact getWebAppArtifact(File rootFolder);
	/**
	 * May return null, and EmptyArtifactRetriever always does. ArtifactRetriever.getArtifactByType
	 * uses the project artifact as the owner for type lookups.
	 */
	public ProjectArtifact getProjectArtifact();
    
    /**
     * @return associated artifact for the specified artifactID or null
     */
    public IArtifact loadArtifact(Integer artifactID) throws ArtifactException;
    
    /**
	 * Get a collection of artifact ids the specified artifactID depends of
	 * 
	 * @param artifactID
	 * @return collection of {@link Integer}
	 * @throws ArtifactException
	 */
	public Collection<Integer> getArtifactDependencies(Integer artifactID)
			throws ArtifactException;

	/**
	 * Count the number of artifacts defined within the specified artifact.
	 * 
	 * @param artifact
	 * @throws ArtifactException
	 */
	public int getCountDefinedArtifacts(IArtifact artifact)
			throws ArtifactException;

	/**
	 * Get artifacts defined within the specified artifact.
	 * 
	 * @param artifact
	 * @throws ArtifactException
	 */
	public Collection<IArtifact> getDefinedArtifacts(IArtifact artifact)
			throws ArtifactException;

	/**
	 * Returns a list of persisted reference that are referred by the specified
	 * source artifact.
	 * 
	 * @param artifact
	 *            Source artifact other artifacts do reference
	 * @return Collection of {@link LocatedReference}
	 * @throws ArtifactException
	 */
	public Collection<? extends LocatedReference> getArtifactReferences(
			IArtifact artifact) throws ArtifactException;

	/**
	 * Returns a list of persisted references that refer to the specified
	 * artifact.
	 * 
	 * @param artifact
	 *            Target artifact referred by other artifacts
	 * @return Collection of {@link LocatedReference}
	 * @throws ArtifactException
	 */
	public Collection<LocatedReference> getReferringArtifacts(IArtifact artifact)
			throws ArtifactException;

	/**
	 * Get all artifacts of specified type.
	 * 
	 * @param artifactType
	 *            the type of wanted artifacts
	 * @return the collection of found artifacts
	 */
	Collection<IArtifact> findArtifactsByType(String artifactType)
			throws ArtifactException;

	/**
	 * Get all artifacts of specified types.
	 * 
	 * @param artifactTypes
	 *            the types of wanted artifacts
	 * @return the collection of found artifacts
	 */
	Collection<IArtifact> findArtifactsByTypes(Collection<String> artifactTypes)
			throws ArtifactException;

	/**
	 * Get artifact owned by the specified owner with given artifactName and type.
	 * 
	 * @param owner
	 * @param artifactType
	 * @param artifactName
	 * @throws ArtifactException
	 */
	public IArtifact findArtifact(IArtifact owner, String artifactType,
			String artifactName) throws ArtifactException;
    
    /**
     * Checks whether a document is being included by some other document
     *
     * @param doc Current document
     * @return true if there is other document including current document
     */
    public boolean isIncludedDocument(Document doc);
}
