package com.m7.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Utility methods for collections.
 */
public class CollectionUtil
{
    // -------------------------------------------------------------------------
    // Public methods.


    /**
     * Removes duplicate elements from a collection.  The ordering of the
     * elements is retained, with the first in the set preferred.
     *
     * @param coll  a collection of objects.
     * @return collection with duplicates removed.
     */
    public static Collection removeDuplicates(Collection coll)
    {
        // Keeps the first of each set of equal elements, in iteration order. Matching uses equals
        // through List.contains, so cost grows with the square of the size. A null element is kept
        // once.
        Collection result = new ArrayList();
        Iterator iter = coll.iterator();
        while (iter.hasNext())
        {
            Object obj = iter.next();
            if (!result.contains(obj))
                result.add(obj);
        }
        return result;
    }


    /**
     * Returns a list containing elements from the specified collection
     * sorted in an ascending order.  A list is sorted in place; other
     * collections are copied into a new list.
     *
     * @param coll  a collection of objects.
     * @return list with sorted objects, or null when the collection was
     * null.
     */
    public static List sort(Collection coll)
    {
        if (coll == null)
            return null;

        List list;
        // A List argument is sorted in place and returned, so the caller's list is reordered.
        // Elements must be mutually Comparable or the sort throws ClassCastException.
        if (coll instanceof List)
            list = (List) coll;
        else
            list = new ArrayList(coll);
        Collections.sort(list);
        return list;
    }


    /**
     * Compares two collections, ignoring the order of the objects in the
     * collections.
     *
     * @param coll1  first collection.
     * @param coll2  second collection.
     * @return true if both collections have the same elements (including
     * duplicates).
     */
    public static boolean equalsIgnoreOrder(Collection coll1, Collection coll2)
    {
        // These asserts run only when assertions are enabled. Otherwise a null argument fails with
        // NullPointerException at size().
        assert coll1 != null;
        assert coll2 != null;

        // Equal sizes mean the loop only needs to check that each element of coll1 can be matched
        // in coll2.
        if (coll1.size() != coll2.size())
            return false;
        List list2 = new ArrayList(coll2);
        Iterator iter = coll1.iterator();
        while (iter.hasNext())
        {
            Object obj = iter.next();
            int index = list2.indexOf(obj);
            if (index < 0)
                return false;
            // Removing the matched element consumes it, so duplicates must pair up one to one. For
            // example, [a, a, b] against [a, b, b] fails on the second a.
            list2.remove(index);
        }
        return true;
    }


    /**
     * Finds a string in a collection, ignoring case.
     *
     * @param str  string to find.
     * @param coll  collection to search.
     * @return matching string as stored in the collection or null if not found.
     */
    public static String findStrIgnoreCase(String str, Collection coll)
    {
        assert str != null;
        assert coll != null;

        Iterator iter = coll.iterator();
        while (iter.hasNext())
        {
            // Every element must be a String, or a ClassCastException is thrown. A null element
            // never matches, because equalsIgnoreCase(null) is false.
            String s = (String) iter.next();
            if (str.equalsIgnoreCase(s))
                return s;
        }
        return null;
    }


    /**
     * Finds an object in a collection by comparing string representations of
     * the objects in the collections with the specified string.
     *
     * @param str  string to find.
     * @param coll  collection to search.
     * @return first matching object or null if not found.
     */
    public static Object find(String str, Collection coll)
    {
        assert coll != null;

        Iterator iter = coll.iterator();
        while (iter.hasNext())
        {
            Object obj = iter.next();
            // Unlike findStrIgnoreCase, str is not asserted non-null. Whether null matches
            // anything is left to StringUtil.compareAsStrings.
            if (StringUtil.compareAsStrings(obj, str))
                return obj;
        }
        return null;
    }
}
