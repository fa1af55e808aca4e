/*
 * Wraps a stored object and its attribute map under an integer id. Because the class is
 * Serializable, a holder can be written out as one unit, and its identity in sets and maps comes
 * from the id alone.
 */
package com.m7.wide.storage;

import java.io.Serializable;
import java.util.Map;

public class ObjectHolder implements Serializable {

	/**
	 * Kept fixed so that stored copies stay readable; changing it makes Java serialization reject
	 * holders written earlier.
	 */
	public static final long serialVersionUID = 2L;
	
	private Map<IPersistenceStore.Attribute, Object>mAttributes;
	private Object mObject;
	private final Integer mId;

	public ObjectHolder(Integer id,
			Map<IPersistenceStore.Attribute, Object> attributes, 
			Object object) {
		mAttributes = attributes;
		mObject = object;
		mId = id;
	}

	public Integer getId() {
		return mId;
	}
	
	/**
	 * Holders are equal iif their unique id are the same.
	 */
	@Override
	public boolean equals(Object obj) {
		return mId.equals(((ObjectHolder)obj).mId);
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}

	public Map<IPersistenceStore.Attribute, Object> getAttributes() {
		return mAttributes;
	}

	public Object getObject() {
		return mObject;
	}
}
