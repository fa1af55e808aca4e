package com.m7.util;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * <p>
 * Class to implement a very simple MRU Cache structure
 * <p>
 * The MruCache class provides a very simple API allowing for the store and
 * retrieval of Objects in an in memory cache.
 * <p>
 * The actual cache is maintained in a Hashtable and insertion, removal and retrieval requests
 * on the cache are done with a key.  The MruCache provides a public interface allowing
 * for the addition of objects to the cache with an associated key, a removal mechanism
 * wherein a given Object can be removed by its associated key, and a fetch mechanism 
 * allowing for an Object to be retrieved by its key.
 * <p>
 * Additionally the MruCache monitors a number of analytics associated with the state of the cache.
 * This allows for run-time requests to monitor for the size of the Cached data structure, among other
 * things.
 */
public class MruCache {

    /** The HashTable which actually stores the contents of the Cache. */
    protected Hashtable mCache = null;

    /** The <code>LinkedList</code> which maintains the LRU order */
    private LinkedList mOrderedStruct = null;

    /** The max size of the cache. */
    private long mMaxSize;

    /** The amount of available space in the cache. */
    private long mRemainingSize;

    /** The total number of transactions affecting the cache. */
    protected long mTotalOpers;

    /** Number of calls to fetch which successfully returned data. */
    protected long mHits;

    /** Number of requests to clear the cache. */
    private long mFlushes;

    /** Number of calls to remove which actually removed elements from the cache. */
    private long mRemoves;

    /** Number of calls to add an entry to the cache. */
    private long mAdds;

    /** Number of requests made which found no Objects in cache. */
    private long mMisses;

    /**
     * Constructor method to bind a given cache size for this instantiation
     * @param size  The size of the cache to be maintained
     */
    public MruCache( int size ) {
        mCache = new Hashtable();
        mOrderedStruct = new LinkedList(); 
        // The size is a count of entries, not bytes. mRemainingSize falls by one per new key and
        // rises again on eviction or removal.
        mMaxSize = size;
        mHits = 0;
        mFlushes = 0;
        mTotalOpers = 0;
        mAdds = 0;
        mMisses = 0;
        mRemainingSize = size;
    }

    /**
     * Method to add an element to the cache.  Associated with the element is its key
     * allowing for later retrieval.
     * @param key   The key for the Object to be cached
     * @param entry The actual Object to be cached
     */
    public synchronized void put( Object key, Object entry ) {
        this.mTotalOpers++;
        this.mAdds++;
        assert(mCache.contains(key) == false);

        //
        // if the element is already in the cache, then just return
        //
        if (mCache.containsKey(key) == true) {
            return;
        }

        //
        // if the cache is full, then remove the least-recently-used element in the cache
        //
        if (mRemainingSize == 0) {
            Object leastUsedEntryKey = mOrderedStruct.removeFirst();
            mCache.remove(leastUsedEntryKey);
            mRemainingSize++;
        }

        //
        // add the element to the cache
        //
        mCache.put(key, entry);
        // New keys go at the tail as the most recently used.
        mOrderedStruct.addLast(key);
        mRemainingSize--;

    }

    /**
     * Method to retrieve an element from the Cache.
     * @param key The key of the cached Object
     * @return The Object requested, if found or null if Object is not found in the cache
     */
    public synchronized Object get(Object key) {
        this.mTotalOpers++;

        Object obj = this.mCache.get(key);

        // Hashtable cannot hold null values, so null always means a miss. A hit moves the key to
        // the tail. LinkedList.remove scans the list, so the cost grows with the entry count.
        if (obj != null) {
            this.mHits++;
            // move key to the end of the queue to show recent usage
            mOrderedStruct.remove(key);
            mOrderedStruct.addLast(key);

        } else {
            this.mMisses++;
        }
        return obj;
    }

    /**
     * Method to remove a given element from the Cache
     * @param key The key of the Object to be removed
     */
    public synchronized void remove(Object key) {
        this.mTotalOpers++;
        Object obj = this.mCache.remove( key );

        // Only real removals are counted and give back space. Removing an absent key still counts
        // as an operation.
        if ( obj != null ) {
            this.mRemoves++;
            mOrderedStruct.remove(key); 
            mRemainingSize++;
        }
    }

    /**
     * Method to flush all entries from the cache.
     */
    public synchronized void clear() {
        mCache.clear();
        mOrderedStruct.clear();
        // Full capacity is restored. The statistics counters are not reset.
        mRemainingSize = mMaxSize;
        this.mFlushes++;
        this.mTotalOpers++;
    }

    public long getAvailableSize() {
        return mRemainingSize;
    }

    public long getMaxSize() { 
        return mMaxSize; 
    }

    public long getCountHits() {
        return mHits;
    }

    public long getTotalOperations() {
        return mTotalOpers;
    }

    public long getCountClear() {
        return mFlushes;
    }

    public long getCountMisses() { 
        return mMisses; 
    }

    public long getCountEntries() {
        return mOrderedStruct.size();
    }

    public long getCountRemovals() {
        return mRemoves; 
    }

    public long getCountAdditions() {
        return mAdds;
    }

}
