/*
 * Presents one artifact to the persistence store. It exposes the artifact's type id, name,
 * relative URI, owner id, and missing flag as attributes, and it hands over the artifact itself as
 * the object to store.
 */
package com.m7.wide.project.artifact.storage;

import com.m7.wide.project.artifact.ArtifactMgr;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.storage.IPersistable;
import com.m7.wide.storage.IPersistenceStore;

public class ArtifactPersistable
	implements IPersistable
{
	private IArtifact mArtifact;
    private Integer   mOwnerId;

	public ArtifactPersistable(IArtifact artifact, Integer ownerId)
	{
        mArtifact = artifact;
        mOwnerId = ownerId;
	}

	public IPersistenceStore.StoreType getType()
	{
		return ArtifactMgr.ArtifactStoreType.ARTIFACT_STORE;
	}

    public Integer getOwnerId()
    {
        return mOwnerId;
    }
    
	/**
	 * The missing flag is stored as 1 for true and 0 for false.
	 */
	public Object geAttributeValue(IPersistenceStore.Attribute attribute)
	{
		if (attribute == ArtifactMgr.ArtifactAttributeType.ARTIFACT_TYPE_ATTR)
		{
			return mArtifact.getTypeID();
		}
		
		if (attribute == ArtifactMgr.ArtifactAttributeType.ARTIFACT_NAME_ATTR)
		{
			return mArtifact.getName();
		}
        
        // Only file artifacts have a URI here; for any other artifact the value is null, and
        // ArtifactIndexHandler then leaves the artifact out of its URI index.
        if (attribute == ArtifactMgr.ArtifactAttributeType.ARTIFACT_URI_REL_ATTR)
        {
            return getRelativeUri();
        }
        
        if (attribute == ArtifactMgr.ArtifactAttributeType.ARTIFACT_OWNER_ATTR)
        {
            return mOwnerId;
        }
        
        if (attribute == ArtifactMgr.ArtifactAttributeType.ARTIFACT_MISSING_ATTR)
        {
            return new Integer( mArtifact.isMissing() ? 1 : 0 );
        }
        
        // Should not come here
		assert false;

		// An unknown attribute fails the assertion when assertions are enabled; otherwise it
		// yields null.
		return null;
	}

    private Object getRelativeUri()
    {
        if (mArtifact instanceof IFileArtifact)
            return ((IFileArtifact)mArtifact).getUri();
        
        return null;
    }

	public Object getObjectToPersist()
	{
		return mArtifact;
	}

}
