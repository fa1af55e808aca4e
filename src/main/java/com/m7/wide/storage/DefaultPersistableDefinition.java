/*
 * Definition whose persistables are plain Persistable objects, built from the definition's store
 * type, the given attribute values and the object to store.
 */
package com.m7.wide.storage;

import com.m7.wide.storage.IPersistenceStore.Attribute;
import com.m7.wide.storage.IPersistenceStore.StoreType;

import java.util.List;
import java.util.Map;

public class DefaultPersistableDefinition extends PersistableDefinition
{

    public DefaultPersistableDefinition( StoreType type, List<Attribute> attrList, String objectAttrName )
    {
        super( type, attrList, objectAttrName );
    }

    @Override
    public IPersistable createPersistable( Map<Attribute,Object> attributesMap, Object object )
    {
        return new Persistable( getType(), attributesMap, object );
    }
}
