/*
 * Contract for an object to be persisted together with its store type and its attribute values.
 */
package com.m7.wide.storage;

import com.m7.wide.storage.IPersistenceStore.Attribute;
import com.m7.wide.storage.IPersistenceStore.StoreType;

public interface IPersistable
{

    public StoreType getType();

    public Object geAttributeValue( Attribute attribute );

    public Object getObjectToPersist();
}
