package com.m7.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * NOTE: FOR LIMITED CACHING ONLY.  PUT ONLY IF ABSOLUTELY NEEDED.
 * <p>
 * Map<object, Map<string, object>>
 * Used to cache text strings - for example derivation from parsed
 * text - which may be needed frequently for varying purposes and is costly
 * to derive each time.
 * The cached name is indexed first by an owner object.  The cache is
 * weak in that if the owner is no longer referenced, the cache information
 * will be flushed.<p>
 */
public class WeakCache {
    // owner for entries not bound to a particular object
    public static Object GLOBAL_OWNER = new Integer(0);

    /**
     * Owners are weak keys, so all of an owner's entries vanish once nothing else references it.
     * Lookups use the owner's equals and hashCode.
     */
    public static Object get(Object owner, String key) {
        Map ownerMap = (Map)mMap.get(owner);
        if (ownerMap == null) {
            return null;
        }
        return ownerMap.get(key);
    }
    
    public static void put(Object owner, String key, Object cachedObject) {
        // Values are held strongly. A cached value that references its own owner keeps the owner,
        // and so the entry, alive.
        Map ownerMap = (Map)mMap.get(owner);
        if (ownerMap == null) {
            ownerMap = new HashMap(4);
            mMap.put(owner, ownerMap);
        }
        ownerMap.put(key, cachedObject);
    }
    
    public static Object getFromMap(Object owner, String key, Object mapKey) {
        // The value under this key must be a Map put by putInMap. Any other value type throws
        // ClassCastException.
        Map cachedMap = (Map)get(owner, key);
        if (cachedMap == null) {
            return null;
        }
        return cachedMap.get(mapKey);
    }

    public static void putInMap(Object owner, String key, Object mapKey, Object mapValue) {
        Map cachedMap = (Map)get(owner, key);
        if (cachedMap == null) {
            cachedMap = new HashMap();
            put(owner, key, cachedMap);
        }
        cachedMap.put(mapKey, mapValue);
    }
    
    public static Object removeFromMap(Object owner, String key, Object mapKey) {
        Map cachedMap = (Map)get(owner, key);
        if (cachedMap != null) {
            return cachedMap.remove(mapKey);
        }
        return null;
    }

    public static Object removeFromMap(Object owner, String key) {
        Map ownerMap = (Map)mMap.get(owner);
        if (ownerMap != null) {
            return ownerMap.remove(key);
        }
        return null;
    }

    // removes the key from the maps of all owners
    public static void removeFromMap(String key) {
        // Only the key is removed. Owner maps left empty stay until their owner is collected.
        Iterator iter = mMap.values().iterator();
        while (iter.hasNext())
        {
            Map ownerMap = (Map)iter.next();
            ownerMap.remove(key);
        }
    }

    private static WeakHashMap mMap = new WeakHashMap();
}
