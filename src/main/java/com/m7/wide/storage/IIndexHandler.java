/*
 * Contract for an attribute index over stored record ids. It registers attributes and keeps
 * entries in step as records are added, changed or removed. It also answers simple queries and
 * saves or restores the index through object streams.
 */
package com.m7.wide.storage;

import com.m7.wide.storage.IPersistenceStore.Attribute;
import com.m7.wide.storage.IPersistenceStore.Operator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IIndexHandler
{

    /**
     * Interface fields are implicitly public static final; DefaultIndexHandler.readIndexes treats
     * reading this value as meaning that no index was saved.
     */
    static Integer NO_INDEX_MARKER = 0;

    public boolean canQueryIndex( Operator operator, Attribute attribute );

    public boolean canQueryIndex( Collection<SimpleQuery> queries );

    public void updateIndexes( Map<Attribute,Object> oldAttributes, Map<Attribute,Object> newAttributes, Integer id );

    public void removeIndexes( Map<Attribute,Object> attributes, Integer id );

    public void addIndexes( Map<Attribute,Object> attributes, Integer id );

    public Set<Integer> queryIndex( Attribute attribute, Operator operator, Object value );

    public Set<Integer> queryIndex( Collection<SimpleQuery> queries );



    void writeIndexes( ObjectOutputStream stream ) throws IOException;

    void readIndexes( ObjectInputStream stream ) throws IOException, ClassNotFoundException;

    void addAttribute( Attribute attribute );

}
