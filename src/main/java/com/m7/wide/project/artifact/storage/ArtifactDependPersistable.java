/*
 * Holds one dependency row for the artifact dependency store: the depending artifact's id, the id
 * it depends on, and a reference type. One constructor builds the row from values. The other
 * rebuilds it from the attribute map read back from the store and ignores the object argument.
 */
package com.m7.wide.project.artifact.storage;

import com.m7.wide.project.artifact.ArtifactMgr;
import com.m7.wide.storage.IPersistable;
import com.m7.wide.storage.IPersistenceStore;

import java.util.Map;

public class ArtifactDependPersistable
	implements IPersistable
{
	private Object mArtifactId;
	private Object mDependOnId;
	private Integer mRefType;
	
	public ArtifactDependPersistable( Object artifactId, Object dependOnId, int refType)
	{
		mArtifactId = artifactId;
		mDependOnId = dependOnId;
		// The reference type is kept boxed because geAttributeValue returns it as an Object.
		mRefType = new Integer(refType);
	}
	
	public ArtifactDependPersistable( Map<IPersistenceStore.Attribute, Object> attributes, Object object)
	{
		mArtifactId = attributes.get(ArtifactMgr.ArtifactDependsAttributeType.ARTIFACTDEP_ID_ATTR);
		mDependOnId = attributes.get(ArtifactMgr.ArtifactDependsAttributeType.ARTIFACTDEP_DEPON_ATTR);
		// The stored reference type must be an Integer, or this cast fails.
		mRefType = (Integer)attributes.get(ArtifactMgr.ArtifactDependsAttributeType.ARTIFACTDEP_REFTYPE_ATTR);
	}

	public IPersistenceStore.StoreType getType()
	{
		return ArtifactMgr.ArtifactStoreType.ARTIFACTDEP_STORE;
	}

	/**
	 * Matches the attribute by identity; any other attribute yields null.
	 */
	public Object geAttributeValue(IPersistenceStore.Attribute attribute)
	{
		if (attribute == ArtifactMgr.ArtifactDependsAttributeType.ARTIFACTDEP_ID_ATTR)
		{
			return mArtifactId;
		}
		
		if (attribute == ArtifactMgr.ArtifactDependsAttributeType.ARTIFACTDEP_DEPON_ATTR)
		{
			return mDependOnId;
		}
		
		if (attribute == ArtifactMgr.ArtifactDependsAttributeType.ARTIFACTDEP_REFTYPE_ATTR)
		{
			return mRefType;
		}
			
		return null;
	}

	/**
	 * Dependency rows carry only attributes, so the store receives no object payload.
	 */
	public Object getObjectToPersist()
	{
		// No bytearray
		return null;
	}

}
