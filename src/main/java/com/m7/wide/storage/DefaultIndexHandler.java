/*
 * Keeps an in-memory index that maps each attribute value to the set of record ids carrying it,
 * with one such map per attribute. addIndexes, removeIndexes and updateIndexes keep it in step
 * with stored records. queryIndex answers Equals and In lookups and intersects several of them.
 * The whole map is written to and read from an object stream, and each attribute must be
 * registered with addAttribute before records use it.
 */
package com.m7.wide.storage;

import com.m7.wide.storage.IPersistenceStore.Attribute;
import com.m7.wide.storage.IPersistenceStore.Operator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DefaultIndexHandler implements IIndexHandler
{
    private final Map<Attribute, Map<Object,Set<Integer>>> mIndexes = new LinkedHashMap<Attribute,Map<Object,Set<Integer>>>();

    public void addAttribute( Attribute attribute )
    {
        Map<Object,Set<Integer>> attrIndexMap = new LinkedHashMap<Object,Set<Integer>>(50);
        mIndexes.put( attribute, attrIndexMap );
    }

    public void addIndexes( Map<Attribute,Object> attributes, Integer id )
    {
        if ( ( attributes != null ) && ( attributes.size() != 0 ) ) {
            Set<Map.Entry<Attribute,Object>> entries = attributes.entrySet();
            for ( Map.Entry<Attribute,Object> entry : entries ) {
                Attribute attribute = entry.getKey();
                Object value = entry.getValue();
                // The attribute must have been registered through addAttribute, since indexMap is
                // taken from mIndexes with no null check.
                Map<Object,Set<Integer>> indexMap = mIndexes.get( attribute );
                Set<Integer> set = indexMap.get( value );

                if ( set == null ) {
                    set = new HashSet<Integer>();
                    indexMap.put( value, set );
                }
                set.add( id );
            }
        }
    }

    public boolean canQueryIndex( Operator operator, Attribute attribute )
    {
        // Only the operator decides the answer; the attribute is not consulted.
        return operator == Operator.Equals || operator == Operator.In;
    }

    public boolean canQueryIndex( Collection<SimpleQuery> queries )
    {
        for ( SimpleQuery query : queries ) {
            if ( canQueryIndex( query.getOperator(), query.getAttribute() ) == false ) {
                return false;
            }
        }
        return true;
    }

    public void removeIndexes( Map<Attribute,Object> attributes, Integer id )
    {
        if ( ( attributes != null ) && ( attributes.size() != 0 ) ) {
            Set<Map.Entry<Attribute,Object>> entries = attributes.entrySet();
            for ( Map.Entry<Attribute,Object> entry : entries ) {
                Attribute attribute = entry.getKey();
                Object value = entry.getValue();
                Map<Object,Set<Integer>> indexMap = mIndexes.get( attribute );
                Set<Integer> set = indexMap.get( value );

                if ( set != null ) {
                    set.remove( id );

                    // An emptied set is replaced by a null value and the key is kept; queryIndex
                    // treats a null set as no match.
                    if ( set.size() == 0 ) {
                        set = null;
                        indexMap.put( value, set );
                    }
                }
            }
        }
    }

    public void updateIndexes( Map<Attribute,Object> oldAttributes, Map<Attribute,Object> newAttributes, Integer id )
    {

        // Removing before adding keeps the id when old and new share a value: with a mapped to
        // {5}, removing then adding a for id 5 leaves {5}, while the reverse order would leave the
        // set empty.
        removeIndexes( oldAttributes, id );

        addIndexes( newAttributes, id );
    }

    public Set<Integer> queryIndex( Attribute attribute, Operator operator, Object value )
    {
        Map<Object, Set<Integer>> indexMap = mIndexes.get( attribute );

        if ( indexMap == null ) {
            return null;
        }

        // For In, value must be a Collection. The result is the union of the ids for each listed
        // value, so a to {1,2} and b to {2,3} queried with [a,b] give {1,2,3}. The result is null
        // if nothing matches or value is not a Collection.
        if ( operator == Operator.In ) {
            Set<Integer> allIDs = null;
            if ( value instanceof Collection ) {
                for ( Object key : ( Collection<Object> ) value ) {
                    final Set<Integer> ids = indexMap.get( key );

                    if ( ids != null ) {
                        if ( allIDs == null ) {
                            allIDs = new HashSet<Integer>( ids );
                        }
                        else {
                            allIDs.addAll( ids );
                        }
                    }
                }
            }
            return allIDs;
        }
        else {
            Set<Integer> result = indexMap.get( value );
            // Returns a copy, so the caller may change it without touching the index.
            return result == null ? null : new HashSet<Integer>( result );
        }
    }

    public Set<Integer> queryIndex( Collection<SimpleQuery> queries )
    {
        Set<Integer> result = null;
        for ( SimpleQuery query : queries ) {
            Set<Integer> singleQueryResult = queryIndex( query.getAttribute(), query.getOperator(), query.getValue() );
            // Intersects the single results, so {1,2,3} and {2,5} give {2}. Any empty or null part
            // returns null at once, and an empty query collection also gives null.
            if ( ( singleQueryResult == null ) || singleQueryResult.isEmpty() ) {
                return null;
            }
            else {
                if ( result == null ) {
                    result = new HashSet<Integer>( singleQueryResult );
                }
                else {
                    result.retainAll( singleQueryResult );
                }
            }
        }
        return result;
    }


    public void readIndexes( ObjectInputStream stream ) throws IOException, ClassNotFoundException
    {

        // The index is cleared first. A null or NO_INDEX_MARKER object leaves it empty; otherwise
        // the stored map is copied in through an unchecked cast.
        mIndexes.clear();

        Object indexes = stream.readObject();
        if ( ( indexes != null ) && !IIndexHandler.NO_INDEX_MARKER.equals( indexes ) ) {
            mIndexes.putAll( ( Map<Attribute,Map<Object,Set<Integer>>> ) indexes );
        }
    }

    public void writeIndexes( ObjectOutputStream stream ) throws IOException
    {
        stream.writeObject( mIndexes );
    }
}
