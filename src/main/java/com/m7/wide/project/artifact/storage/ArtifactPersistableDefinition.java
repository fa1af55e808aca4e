/*
 * Describes the artifact store. It rebuilds persistables from stored artifact objects and gives
 * the store the URI-aware index handler.
 */
package com.m7.wide.project.artifact.storage;

import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.storage.IIndexHandler;
import com.m7.wide.storage.IPersistable;
import com.m7.wide.storage.IPersistenceStore;
import com.m7.wide.storage.PersistableDefinition;

import java.util.List;
import java.util.Map;

public class ArtifactPersistableDefinition
	extends PersistableDefinition
{
	
	public ArtifactPersistableDefinition(IPersistenceStore.StoreType type, List<IPersistenceStore.Attribute> attrList, String objectAttrName)
	{
		super(type, attrList, objectAttrName);
	}

	/**
	 * The attribute map is ignored; everything, including the owner id, is read from the object,
	 * which must be an IArtifact.
	 */
	public IPersistable createPersistable(Map<IPersistenceStore.Attribute,Object> attributesMap, Object object)
	{
		return new ArtifactPersistable((IArtifact)object,((IArtifact)object).getOwnerId());
	}

    /**
     * A fresh ArtifactIndexHandler makes EqualsIgnoreCase lookups on the relative URI answerable
     * from the index.
     */
    public IIndexHandler getEmptyIndexHandler()
    {
    	return new ArtifactIndexHandler();
    }

}
