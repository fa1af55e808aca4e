/*
 * Holds one reference row for the artifact reference store: the source and destination ids, a
 * fuzzy locator, and whether the reference should be checked again when content changes. The list
 * of reference locations is the object that gets stored. One constructor takes these values
 * directly. The other rebuilds them from the stored attribute map and the stored list.
 */
package com.m7.wide.project.artifact.storage;

import com.m7.wide.project.artifact.ArtifactMgr;
import com.m7.wide.storage.IPersistable;
import com.m7.wide.storage.IPersistenceStore;

import java.util.Collection;
import java.util.Map;

public class ArtifactRefPersistable
	implements IPersistable
{
	private Object mSrcId;
	private Object mDestId;
	private Collection mArtifactLocationList;
	private boolean mValidateOnContentChange;
	private Object mFuzzyLocator;
	
	public ArtifactRefPersistable( Object srcId, Object destId, Object fuzzyLocator,
            boolean validateOnContentChange, Collection artifactLocationList)
	{
		mSrcId = srcId;
		mDestId = destId;
		mFuzzyLocator = fuzzyLocator;
		mValidateOnContentChange = validateOnContentChange;
		mArtifactLocationList = artifactLocationList;
	}
	
	public ArtifactRefPersistable( Map<IPersistenceStore.Attribute,Object> attributes, Collection list)
	{
		mArtifactLocationList = list;
	
		mSrcId = attributes.get(ArtifactMgr.ArtifactRefAttributeType.ARTIFACTREF_SRC_ATTR);
		mDestId = attributes.get(ArtifactMgr.ArtifactRefAttributeType.ARTIFACTREF_DST_ATTR);
		mFuzzyLocator = attributes.get(ArtifactMgr.ArtifactRefAttributeType.ARTIFACTREF_FUZZY_LOCATOR_ATTR);
		// The validate attribute must be present, since a null value fails when it is unboxed; 1
		// means true and any other number means false.
		Integer validateValue = (Integer)attributes.get(ArtifactMgr.ArtifactRefAttributeType.ARTIFACTREF_VALIDATE_ATTR);
		mValidateOnContentChange = (validateValue.intValue() == 1 ? true : false);
	}


	public IPersistenceStore.StoreType getType()
	{
		return ArtifactMgr.ArtifactStoreType.ARTIFACTREF_STORE;
	}

	public Object geAttributeValue(IPersistenceStore.Attribute attribute)
	{
		if (attribute == ArtifactMgr.ArtifactRefAttributeType.ARTIFACTREF_DST_ATTR)
		{
			return mDestId;
		}
		
		if (attribute == ArtifactMgr.ArtifactRefAttributeType.ARTIFACTREF_SRC_ATTR)
		{
			return mSrcId;
		}
		
		// The boolean is written as 1 or 0, which matches how the attribute-map constructor reads
		// it back.
		if (attribute == ArtifactMgr.ArtifactRefAttributeType.ARTIFACTREF_VALIDATE_ATTR)
		{
			return new Integer( mValidateOnContentChange ? 1 : 0 );
		}
		
		if (attribute == ArtifactMgr.ArtifactRefAttributeType.ARTIFACTREF_FUZZY_LOCATOR_ATTR)
		{
			return mFuzzyLocator;
		}
		
		// Any attribute not handled above yields null.
		return null;
	}

	/**
	 * The location list is the payload the store saves alongside the attributes.
	 */
	public Object getObjectToPersist()
	{
		return mArtifactLocationList;
	}


}
