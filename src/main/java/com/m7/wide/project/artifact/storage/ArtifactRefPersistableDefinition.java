/*
 * Lets the store rebuild reference rows by pairing the stored attributes with the stored object,
 * which must be a Collection of locations.
 */
package com.m7.wide.project.artifact.storage;

import com.m7.wide.storage.IPersistable;
import com.m7.wide.storage.IPersistenceStore;
import com.m7.wide.storage.PersistableDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ArtifactRefPersistableDefinition
	extends PersistableDefinition
{

	public ArtifactRefPersistableDefinition(IPersistenceStore.StoreType type, List<IPersistenceStore.Attribute> attrList, String objectAttrName)
	{
		super(type, attrList, objectAttrName);
	}

	public IPersistable createPersistable(
			Map<IPersistenceStore.Attribute, Object> attributesMap, Object object)
	{
		return new ArtifactRefPersistable(attributesMap,(Collection)object);
	}

}
