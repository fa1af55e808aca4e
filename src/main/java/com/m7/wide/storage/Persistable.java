/*
 * Immutable carrier that pairs an object to persist with its store type and a map of attribute
 * values, which are read back one attribute at a time.
 */
package com.m7.wide.storage;

import java.util.Map;

public class Persistable implements IPersistable {

	private final Object mObject;
	private final Map<IPersistenceStore.Attribute, Object>mValues;
	private final IPersistenceStore.StoreType mType;
	
	public Persistable(IPersistenceStore.StoreType type, Map<IPersistenceStore.Attribute, Object>attrValues, Object objectToPersist) {
		mType = type;
		mValues = attrValues;
		mObject = objectToPersist;
	}

	public IPersistenceStore.StoreType getType() {
		return mType;
	}

	public Object geAttributeValue(IPersistenceStore.Attribute attribute) {
		// Returns null for an attribute that is not in the map, as Map.get does.
		return mValues.get(attribute);
	}

	public Object getObjectToPersist() {
		return mObject;
	}

}
