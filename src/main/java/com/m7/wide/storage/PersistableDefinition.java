package com.m7.wide.storage;

import java.util.List;
import java.util.Map;

/**
 * This a class that define attribute of a potential persistable. 
 */
public abstract class PersistableDefinition {

	private final IPersistenceStore.StoreType mType;
	private final List<IPersistenceStore.Attribute> mAttrList;
	private final String mObjectAttrName;

	public PersistableDefinition(IPersistenceStore.StoreType type, List<IPersistenceStore.Attribute> attrList, String objectAttrName) {
		mAttrList = attrList;
		mType = type;
		mObjectAttrName = objectAttrName;
	}
	
	/**
	 * By default the index handler uses all the attributes.
	 */
	public IIndexHandler createIndexHandler() {
		// The handler starts empty and gets the list attributes in list order. The ID
		// pseudo-attribute is not added here.
		IIndexHandler handler = getEmptyIndexHandler();
		for (IPersistenceStore.Attribute attribute: mAttrList) {
			handler.addAttribute(attribute);
		}
		return handler;
	}
	
	/**
	 * Overrideable method used to provide the ability to put 
	 * special feature of indexing sub tools.
	 */
	protected IIndexHandler getEmptyIndexHandler() {
		return new DefaultIndexHandler();
	}
	IPersistenceStore.StoreType getType() {
		return mType;
	}

	/**
	 * The count covers only the list attributes, not ID.
	 */
	int getAttributeCount() {
		return mAttrList.size();
	}

	/**
	 * Position -1 keeps ID clear of list indexes, which start at 0.
	 */
	public final static int ID_INDEX = -1; 
	public final static String ID_NAME = "ID"; 
	public final static IPersistenceStore.Attribute ID = new IPersistenceStore.Attribute() {
		
		public int getPosition() {
			return ID_INDEX;
		}

		public String getName() {
			return ID_NAME;
		}
	};
	/**
	 * This is used to access internally attribute information for index creation. 
	 */
	IPersistenceStore.Attribute getAttribute(int index) {
		// Index -1 resolves to ID. Any other index goes straight to the list, which throws when it
		// is out of range.
		if (ID_INDEX == index) {
			return ID;
		}
		return mAttrList.get(index);
	}
	
	String getObjectAttributeName() {
		return mObjectAttrName;
	}
	
	public abstract IPersistable createPersistable(Map<IPersistenceStore.Attribute, Object>attrValues, 
			Object objectToPersist);
}
