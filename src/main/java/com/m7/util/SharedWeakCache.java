/*
 * Caches values per owner object, with a lookup that falls back to whatever any other owner has
 * cached under the same key. The outer map is a WeakHashMap from owner to a HashMap of key to
 * value, created on first use by getOwnerMap, so an owner's whole map goes away once the owner is
 * no longer reachable elsewhere. get, put, remove and removeAll lock the instance. The constructor
 * flag also wraps the outer map in a synchronized map.
 */
package com.m7.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SharedWeakCache {

    //== Shared Data =================================================
    private Map mOwnerMap;
    /**
     * Read only when the outer map is first created; setting it after that has no effect.
     */
    private boolean mSynchronized;
    
    //== Constructors ================================================
    public SharedWeakCache() {
    }

    public SharedWeakCache(boolean sync) {
        mSynchronized = sync;
    }

    //== Methods =====================================================

    /**
     *   Returns the value to which the specified key is mapped in the context of specified owner object.
     *   @param owner - the owner of the shared object.
     *   @param key - the key in which the cached value is identified.
     *   @return the value the key is mapped to in the context of the specified owner object.
     */
    public synchronized Object get(Object owner, Object key) {
	    
        // Asking for an owner with no entries creates an empty map for it, even if nothing is
        // found afterwards.
        Map ownerMap = (Map)getOwnerMap().get(owner);
        if (ownerMap == null) {
            ownerMap = new HashMap();
            getOwnerMap().put(owner, ownerMap);
        }
        Object cachedObject = ownerMap.get(key);
        // A stored null value counts as a miss, so the search goes on to the other owners.
        if (cachedObject != null) return cachedObject;

        // A value found under another owner is copied into this owner's map. For example, after
        // put(a, k, v), get(b, k) returns v, and b keeps it even once a is collected.
        cachedObject = find(key);
        if (cachedObject != null) {
            ownerMap.put(key, cachedObject);
        }
        return cachedObject;
    }

    /**
     *   Returns the value to which the specified key is mapped in the context that is shared by all owner objects.
     *   @param key - the key in which the cached value is identified.
     *   @return the value the key is mapped to in the context that is shared by all owner objects.
     */
    public Object find(Object key) {
        // Iterate over the values of the owner map
        Iterator iter = getOwnerMap().values().iterator();
        // Owners are visited in WeakHashMap iteration order, so when several owners hold different
        // values for one key, which value is returned is not fixed.
        while (iter.hasNext()) {
            Map iterOwnerMap = (Map)iter.next();
            Object cachedObject = iterOwnerMap.get(key);
            if (cachedObject != null) return cachedObject;
        }

        return null;
    }

    /**
     *   Places the key into a context-specific map that is designated by the owner object.
     *   @param owner - the owner of the shared object.
     *   @param key - the key in which the cached value is identified.
     *   @param cachedObject - the object to be cached to the map designated by owner.
     */
    public synchronized void put(Object owner, Object key, Object cachedObject) {
        Map ownerMap = (Map)getOwnerMap().get(owner);
        if (ownerMap == null) {
            ownerMap = new HashMap();
            getOwnerMap().put(owner, ownerMap);
        }
        ownerMap.put(key, cachedObject);
    }

    /**
     *     Removes the key from all maps cached by owner objects. 
     *     @param key - the key in which the cached value is identified.
     */
    public synchronized void remove(Object key) {
        Iterator iter = getOwnerMap().values().iterator();
        while (iter.hasNext()) {
            Map ownerMap = (Map)iter.next();
            // Only the key is removed; owner maps stay in place even when they become empty.
            ownerMap.remove(key); 
        }
    }

    /**
     *    Removes all keys and their corresponding values.
     */
    public synchronized void removeAll() {
        getOwnerMap().clear();
    }
    
    public Collection values() {
        // Values from every owner are concatenated, so one value that get copied to several owners
        // appears once per owner.
        Collection values = new ArrayList();
        Iterator iter = getOwnerMap().values().iterator();
        while (iter.hasNext()) {
            Map ownerMap = (Map)iter.next();
            values.addAll(ownerMap.values());
        }
        return values;
    }
    
    
    private synchronized Map getOwnerMap() {
        if (mOwnerMap == null) {
            // Weak keys are compared with equals and hashCode, so owners that are equal share one
            // entry.
            mOwnerMap = new WeakHashMap();
            if (mSynchronized) {
                mOwnerMap = Collections.synchronizedMap(mOwnerMap);
            }
        }
        return mOwnerMap;
    }

}
