package com.m7.wide.mldoc;

import com.m7.util.WeakCache;
import com.m7.wide.ConfigException;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppMetaData;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* Methods used for finding tags in a Document.
*/
public class TagFinder
{
    //----
    // Inner class
    //----
    /**
    * Entry passed to WebApp for caching in weak references.
    */
    private static class TypeCacheEntry
    {
        Map mTypeMap;
        /**
         * Holds the URLs as they were when the cache was built. Libraries bound to the document
         * afterwards are found by comparing against this list.
         */
        List mTagLibUrls; // List of tag lib URLs available at the time this cache was computed.
    }

    //----
    // Private Definitions
    //----
    private static final String TYPE_CACHE_KEY = "TagFinder.type";
    /**
     * The two caches use separate keys, so entries for the same document type do not collide. Both
     * are held weakly and may be computed again.
     */
    private static final String UID_CACHE_KEY = "TagFinder.uid";

    //----
    // Public Methods
    //----

    /**
    * Given a type, return a list of the tags that have that type.
    * If there are no tags with this type, return null.
    */
    public static TagId[] getTagsByType(Document doc, String tagType)
    {
        // Get the type map. This may contain types for tag libs
        // that were not available when the type map was calculated,
        // so check for any new tag libs.
        WebApp webapp = doc.getWebApp();
        String docType = doc.getMetaData().getDocumentType();
        TypeCacheEntry tce = (TypeCacheEntry) WeakCache.getFromMap(webapp, TYPE_CACHE_KEY, docType);
        if (tce == null)
        {
            tce = computeTypeCache(doc);
            WeakCache.putInMap(webapp, TYPE_CACHE_KEY, docType, tce);
        }
        Map typeMap = tce.mTypeMap;
        // Copy before adding types from newly bound libraries, so the cached map keeps only what
        // was available when it was built. addType puts new arrays into the map instead of growing
        // old ones, so these additions never alter cached arrays.
        typeMap = new HashMap(typeMap);

        // Now that we've cloned the map, check for tag libs that were imported
        // and mapped but not available when the map was computed.
        for (Iterator iter=doc.getTagLibBindings().iterator(); iter.hasNext(); )
        {
            TagLibBinding tlb = (TagLibBinding) iter.next();
            if (!tce.mTagLibUrls.contains(tlb.getTagLibrary().getUrl()))
            {
                addTypes(tlb.getTagLibrary(), typeMap);
            }
        }

        sortPriorityTags(typeMap, doc.getWebApp().getMetaData().getPriorityTags());

        // Returns null when no tag has this type.
        return (TagId[])typeMap.get(tagType);
    }

    /**
    * Given a tag library uid, find the tag.
    * @return the matching tag, or null if no definition can be found.
    */
    public static TagId getTagByTaglibUid(Document doc, String taglibUid, String tagName)
    {
        URL taglibUrl = getTagLibUrlByUid(doc, taglibUid);
        if (taglibUrl != null)
        {
            return new TagId(tagName, taglibUid, taglibUrl);
        }

        return null;
    }

    /**
    * Find the specified tag through its parent's tag library. That way the tag
    *   can be found in case there are multiple tags with the same name from different libs.
    */
    public static TagId getTagByParent(TagElem parentTag, String tagName)
    {
        TagLibrary tagLib = ElementUtil.getTagLib(parentTag);
        // The parent must belong to a tag library, since its ID and URL are read without a check.
        return new TagId(tagName, tagLib.getUniqueId(), tagLib.getUrl());
    }

    /**
    * Given a tag library uid, locate its URL.
    * @return the matching URL, or null if no definition can be found.
    */
    public static URL getTagLibUrlByUid(Document doc, String taglibUid)
    {
        WebApp webapp = doc.getWebApp();
        String docType = doc.getMetaData().getDocumentType();
        Map uidMap = (Map) WeakCache.getFromMap(webapp, UID_CACHE_KEY, docType);
        if (uidMap == null)
        {
            uidMap = computeUidMap(doc);
            WeakCache.putInMap(webapp, UID_CACHE_KEY, docType, uidMap);
        }

        URL url = (URL) uidMap.get(taglibUid);
        // IDs missing from the cached map are looked up in the document's own bindings. So
        // taglibUid must not be null.
        if (url == null)
        {
            for (Iterator iter=doc.getTagLibBindings().iterator(); iter.hasNext(); )
            {
                TagLibBinding tlb = (TagLibBinding) iter.next();
                if (taglibUid.equals(tlb.getTagLibrary().getUniqueId()))
                {
                    url = tlb.getTagLibrary().getUrl();
                    break;
                }
            }
        }

        return url;
    }

    //----
    // Private Methods
    //----

    /**
    * Compute a map that allows us to look up a tag library's URL
    * by its UID.
    */
    private static Map computeUidMap(Document doc)
    {
        Map uidMap = new HashMap();
        List availTagLibs = DocumentUtil.getAvailableTagLibUrls(doc, true);
        for (int i=0, count = availTagLibs.size(); i<count; i++)
        {
            URL url = (URL) availTagLibs.get(i);
            String uid = null;
            try
            {
                uid = TagLibrary.getTagLibUniqueId(url, doc);
            }
            catch (ConfigException ex)
            {
                // A library whose ID cannot be read is left out of the map, not reported.
                continue;
            }

            if (uid != null)
            {
                uidMap.put(uid, url);
            }
        }

        return uidMap;
    }

    /**
    * Compute a Map mapping tag types to arrays of TagId instances.
    */
    private static TypeCacheEntry computeTypeCache(Document doc)
    {
        Map typeMap = new HashMap();

        List availTagLibs = DocumentUtil.getAvailableTagLibUrls(doc, false);

        for (int i=0, n = availTagLibs.size(); i<n; i++)
        {
            URL url = (URL) availTagLibs.get(i);

            try
            {
                TagLibrary taglib = TagLibrary.getTagLibrary(url, doc);
                addTypes(taglib, typeMap);
            }
            catch (ConfigException ex)
            {
                // A library that fails to load adds no types, and it still stays in the URL list
                // kept with the cache.
                continue;
            }
        }

        TypeCacheEntry tce = new TypeCacheEntry();
        tce.mTagLibUrls = availTagLibs;
        tce.mTypeMap = typeMap;
        return tce;
    }

    /**
    * Add all the types for this tag library to the type map.
    */
    private static void addTypes(TagLibrary taglib, Map typeMap)
    {
        Collection tags = taglib.getTagDefinitions();
        for (Iterator iter2=tags.iterator(); iter2.hasNext(); )
        {
            TagDefinition td = (TagDefinition) iter2.next();
            if (td.getTypes() != null)
            {
                addType(td, taglib.getUniqueId(), taglib.getUrl(), typeMap);
            }
        }
    }

    /**
    * Add the tag to the type map, based on the tag's type(s).
    */
    private static void addType(TagDefinition td, String tagLibUid, URL tagLibUrl, Map typeMap)
    {
        String[] tagTypes = td.getTypes();
        assert tagTypes != null;

        for (int i=0; i<tagTypes.length; i++)
        {
            String tagType = tagTypes[i];
            TagId tagId = new TagId(td.getName(), tagLibUid, tagLibUrl);
            // Each type maps to an array in library scan order. A second tag of type "t" turns a
            // length-1 array into a new length-2 array.
            TagId[] tagIdArray = (TagId[])typeMap.get(tagType);
            if (tagIdArray == null)
            {
                tagIdArray = new TagId[1];
                tagIdArray[0] = tagId;
            }
            else
            {
                int len = tagIdArray.length;
                TagId[] newIds = new TagId[len + 1];
                System.arraycopy(tagIdArray, 0, newIds, 0, len);
                newIds[len] = tagId;
                tagIdArray = newIds;
            }

            typeMap.put(tagType, tagIdArray);
        }
    }

    /**
     * Sort the tags for each type according to their
     * position in the priority tag list.
     */
    private static void sortPriorityTags(Map typeMap, final List priorityTags)
    {
        if (priorityTags.isEmpty())
            return;
        for (Iterator iter = typeMap.values().iterator(); iter.hasNext();)
        {
            TagId[] tagIds = (TagId[]) iter.next();
            if (tagIds.length <= 1)
                continue;

            // Tags listed in the priority list come first, in list order, and unlisted tags
            // follow. The object sort is stable, so unlisted tags keep their relative order. With
            // priorities [a, b], tags [x, b, a] become [a, b, x].
            Arrays.sort(tagIds, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    int index1 = findPriorityTag(((TagId) o1).mTagName, ((TagId) o1).mTagLibUid, priorityTags);
                    int index2 = findPriorityTag(((TagId) o2).mTagName, ((TagId) o2).mTagLibUid, priorityTags);
                    if (index1 < 0 && index2 < 0)
                        return 0;
                    else if (index1 < 0)
                        return 1;
                    else if (index2 < 0)
                        return -1;
                    else
                        return index1 - index2;
                }
            });
        }
    }

    private static int findPriorityTag(String tagName, String tagLibUid, List priorityTags)
    {
        for (int i = 0, count = priorityTags.size(); i < count; i++)
        {
            WebAppMetaData.PriorityTag pt = (WebAppMetaData.PriorityTag) priorityTags.get(i);
            // The priority entry's library URI is compared with the tag's library UID.
            if (pt.mTagName.equals(tagName) && pt.mTagLibUri.equals(tagLibUid))
                return i;
        }
        return -1;
    }

    public static class TagId
    {
        public String mTagName;
        public String mTagLibUid;
        public URL mTagLibUrl;

        public TagId(String tagName, String tagLibUid, URL tagLibUrl)
        {
            mTagName = tagName;
            mTagLibUid = tagLibUid;
            mTagLibUrl = tagLibUrl;
        }

        /**
        * Return this tag's id, which is a combination of the tagname and the tag library uid.
        */
        public String toString()
        {
            return mTagName + " (" + mTagLibUid + ")";
        }
    }
}
