package com.m7.wide.project.artifact.collectors;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.Range;
import com.m7.wide.project.artifact.ArtifactRef;
import com.m7.wide.project.artifact.ArtifactRefLocation;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.ProjectArtifact;

import java.io.File;
import java.util.Collection;

/**
 * A class implementing this interface can collect artifacts
 * during it's document visit. 
 */
public interface IArtifactCollectionMgr {
	/**
	 * Property bag shared by the collectors using this manager; names never set read as null.
	 */
	public void setContextProperty(String name, Object fObj);
	public Object getContextProperty(String name);
	
	/**
	 * ArtifactCollectionMgr passes this to its helper, which drops artifacts with a null name and
	 * ones already held.
	 */
	public void addDefinedArtifact(IArtifact artifact);
	
   /** 
    * Obtain the artifact Location for the addTypeReference
  	*/
   public ArtifactRefLocation addTypeReference(
					IArtifact owner,
					String typeName, 
					DocumentElement docElem, 
					String attrTagName,
					boolean addSuperDataTypes);

	/** 
	 * Registers a Resource Reference (referenced by component or import artifacts in 
	 * the current document).
	 */
	public ArtifactRefLocation addReferencedArtifact(IArtifact owner, ArtifactRef ref, boolean validateOnContentChange, DocumentElement docElem, String attrTagName, byte refType);
	
	/**
	 * Variant for a source range computed in advance, used when no DocumentElement is at hand.
	 */
	public ArtifactRefLocation addReferencedArtifact(IArtifact owner, ArtifactRef ref, boolean validateOnContentChange, Range srcRange, byte refType);
	
	public ArtifactRefLocation addReferencedFile(IArtifact owner, File file, boolean validateOnContentChange, DocumentElement docElem, String attrTagName, byte refType);
	
	/**
	 * Makes the file being collected depend on dest, and also records dest as referenced from it
	 * at the element's range.
	 */
	public void addDocumentToFileDependancy(File dest, DocumentElement docElement, String attrTagName, byte refType);

	/**
	 * Returns the file artifact being collected now.
	 */
	public IFileArtifact getArtifactFileBeignCollected();

	/**
	 * Starts as the file being collected and may be replaced through the helper's
	 * setRealArtifactOwner.
	 */
	public IArtifact getRootArtifactBeingCollected();
	
	/**
	 * Get a list of the defined artifacts known at this point. 
	 */
	public Collection getDefinedChilds(IArtifact parent, String filter_type);





	public ProjectArtifact getProjectArtifact();

	/**
	 * Refreshes the collection date of the file's artifact, if one exists for that file.
	 */
	public void updateCollectionDate(File urlFile);

}
