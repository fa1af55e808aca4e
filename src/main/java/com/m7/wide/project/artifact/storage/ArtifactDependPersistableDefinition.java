/*
 * Lets the store rebuild dependency rows from stored attributes by building an
 * ArtifactDependPersistable from the attribute map.
 */
package com.m7.wide.project.artifact.storage;

import com.m7.wide.storage.IPersistable;
import com.m7.wide.storage.IPersistenceStore;
import com.m7.wide.storage.PersistableDefinition;

import java.util.List;
import java.util.Map;

public class ArtifactDependPersistableDefinition
	extends PersistableDefinition
{
	public ArtifactDependPersistableDefinition(IPersistenceStore.StoreType type, List<IPersistenceStore.Attribute> attrList, String objectAttrName)
	{
		super(type, attrList, objectAttrName);
	}

	public IPersistable createPersistable(
			Map<IPersistenceStore.Attribute, Object> attributesMap, Object object)
	{
		return new ArtifactDependPersistable(attributesMap,object);
	}

}
