package com.m7.wide.storage;

import com.m7.util.ObjectUtil;

/**
 * This is a simple reference of a persistable.
 * The reference allow to do some comparison with 
 * persistable without loading the entire object.
 */
public class PersistableRef {

	private Integer mUniqueId;
	private IPersistable mPersistable;
	
	public PersistableRef(Integer uniqueId, IPersistable persistable) {
		mUniqueId = uniqueId;
		mPersistable = persistable;
	}
	
	public IPersistable getPersistable() {
		return mPersistable;
	}
	
	public Object getObject() {
		return mPersistable.getObjectToPersist();
	}
	
	public Integer getUniqueId() {
		// A new Integer is built on each call, so compare ids with equals, not ==.
		return new Integer(mUniqueId.intValue());
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (!(obj instanceof PersistableRef))
			return false;
		
		PersistableRef other = (PersistableRef) obj;
		// Refs are equal only when both store types are the same instance and the ids are equal. A
		// shared id across types is no match.
		IPersistenceStore.StoreType otherPersistableStoreType = other.getPersistable().getType();
		
		if (getPersistable().getType() == otherPersistableStoreType) {
			return ObjectUtil.equalObjects(mUniqueId, other.getUniqueId());
		}
		//-- the types are different hence unequal.
		return false;
	}
	
	@Override
	public int hashCode() {
		// Uses only the id, which equal refs always share.
		return mUniqueId.hashCode();
	}

	
}
