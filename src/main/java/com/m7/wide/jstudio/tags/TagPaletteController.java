/*
 * Builds the tag palette's data for one document: the tag libraries it offers and, for each
 * library, its palette-visible tags. getTagLibs reads a sorted list of TagLibRef from a WeakCache
 * keyed by the web app, CACHE_KEY and the document type. On a miss it builds that list from the
 * available tag library URLs, then adds any libraries bound in the document that the list lacks.
 * getTags builds each TagLibRef's tag list on first use and stores it in that ref. A single static
 * listener, shared by all instances, flushes the cached lists when a tag library changes.
 */
package com.m7.wide.jstudio.tags;

import com.m7.util.UrlUtil;
import com.m7.util.WeakCache;
import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.tagedit.TagEditUtil;
import com.m7.wide.webapp.TagLibChangeListener;
import com.m7.wide.webapp.WebApp;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TagPaletteController {

  private Document mDocument;
  /**
   * Shared by every instance: it is created by the first constructor and then registered by each
   * constructor with its document's web app tag library handler.
   */
  private static TagLibChangeListener mTagLibChangeListener;
  /**
   * Used as the second key of every cached list, and as the key the listener removes to flush
   * them.
   */
  private static final String CACHE_KEY = "TagPaletteController";

  public TagPaletteController(Document doc) {
    mDocument = doc;

    // Created lazily so that all controllers share the same listener object.
    if (mTagLibChangeListener == null) {
      mTagLibChangeListener = new MyTagLibChangeListener();
    }
    //register listener      
    doc.getWebApp().getTagLibHandler().addTagLibChangeListener(
      mTagLibChangeListener);
  }

  public Document getDocument() {
    return mDocument;
  }

  /**
   * Returns the available, non-empty TagLibRefs for the given document,
   * sorted by display name.
   */
  public List getTagLibs() {
    String docType = mDocument.getMetaData().getDocumentType();
    WebApp webapp = mDocument.getWebApp();
    // The cached list is shared by later calls for the same web app and document type, so it must
    // not be changed in place.
    List tagLibs = (List) WeakCache.getFromMap(webapp, CACHE_KEY, docType);
    if (tagLibs == null) {
      List availTagLibUrls = DocumentUtil.getAvailableTagLibUrls(mDocument,
          false);
      int count = availTagLibUrls.size();
      tagLibs = new ArrayList(count);

      for (int i=0; i<count; i++) {
        URL url = (URL) availTagLibUrls.get(i);
        TagLibrary taglib;
        try {
          taglib = TagLibrary.getTagLibrary(url, mDocument);
          // A library with no tag definitions would add an empty palette group, so it is left out.
          if (taglib.getTagDefinitions().isEmpty()) {
            continue;
          }
        }
        catch (ConfigException ex) {
          // A library that fails to load is skipped instead of failing the whole list.
          continue;
        }
        tagLibs.add(new TagLibRef(taglib, mDocument));
      }
      // The sort uses TagLibRef.compareTo, so libraries are ordered by display name, ignoring
      // case.
      Collections.sort(tagLibs);

      WeakCache.putInMap(webapp, CACHE_KEY, docType, tagLibs);
    }

    // Also make sure tag libs from the document's tag lib bindings are present.
    //
    List tlbs = mDocument.getTagLibBindings();
    int count = tlbs.size();
    // Tracks whether tagLibs is still the cached list; the first addition copies it, so the cache
    // keeps only the libraries built from the available URLs.
    boolean cloned = false;
    for (int i=0; i<count; i++) {
      TagLibBinding tlb = (TagLibBinding) tlbs.get(i);
      if (tlb.getTagLibrary().isInvalid()) {
        continue;
      }

      if (!findTagLib(tlb.getTagLibrary(), tagLibs)) {
        if (!cloned) {
          tagLibs = new ArrayList(tagLibs);
          cloned = true;
        }
        tagLibs.add(new TagLibRef(tlb.getTagLibrary(), mDocument));
      }
    }
    if (cloned) {
      // A re-sort is only needed when entries were appended.
      Collections.sort(tagLibs);
    }

    return tagLibs;
  }

  /**
   * Matches on URL first; otherwise matches on unique id, but only when both ids are non-null, so
   * two missing ids never count as a match.
   */
  private static boolean findTagLib(TagLibrary tagLib, List tagLibs) {
    URL url = tagLib.getUrl();
    int count = tagLibs.size();
    for (int i=0; i<count; i++) {
      TagLibRef tlr = (TagLibRef) tagLibs.get(i);
      if (url.equals(tlr.getUrl())
          ||
          (tagLib.getUniqueId() != null
              && tlr.getTagLibUniqueId() != null
              && tagLib.getUniqueId().equals(tlr.getTagLibUniqueId()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns Tags of the given TagLibRef, excluding "palette hidden" tags
   * @param tlRef the taglibRef whose tags desired
   */
  public List getTags(TagLibRef tlRef) {
    // Returns the list stored by an earlier call, so the tags are built at most once per
    // TagLibRef.
    if (tlRef.mTags != null) {
      return tlRef.mTags;
    }

    TagLibrary taglib;
    try {
      taglib = TagLibrary.getTagLibrary(tlRef.mUrl, mDocument);
    }
    catch (ConfigException ex) {
      // The failure is not stored in mTags, so a later call tries the load again.
      return Collections.EMPTY_LIST;
    }

    boolean defaultVis = taglib.isDefaultPaletteVisible();
    Collection tags = taglib.getTagDefinitions();
    List result = new ArrayList(tags.size());
    Iterator iter = tags.iterator();
    while (iter.hasNext()) {
      TagDefinition td =(TagDefinition) iter.next();
      // Each definition decides its visibility, given the library's default palette visibility.
      if (td.isPaletteVisible(defaultVis)) {
        result.add(new TagRef(td, tlRef, mDocument));
      }
    }
    Collections.sort(result);
    tlRef.mTags = result;
    return result;
  }



  /**
   * A reference to one Tag Library.
   */
  public static class TagLibRef implements Comparable {
    private URL mUrl;
    private String mUid;
    private String mDisplayName;
    private String mDescription;
    private URL mSmallIconUrl;
    private List mTags;

    /**
     * Reads the URL, id, name, description and icon URL once, when the ref is built.
     */
    private TagLibRef(TagLibrary taglib, Document document) {
      mUrl = taglib.getUrl();
      mUid = taglib.getUniqueId();
      mDisplayName = taglib.getDisplayName();
      if (mDisplayName == null) {
        // Without a display name, the file name of the URL is used, so sorting and toString always
        // have a name.
        mDisplayName = UrlUtil.getUrlFileName(mUrl);
      }
      mDescription = taglib.getDescription();
      mSmallIconUrl = TagEditUtil.getTagLibImageUrl(document, taglib);
    }

    public String getTagLibUniqueId() {
      return mUid;
    }

    public URL getUrl() {
      return mUrl;
    }

    public String getDisplayName() {
      return mDisplayName;
    }

    public String getDescription() {
      return mDescription;
    }

    public URL getSmallIconUrl() {
      return mSmallIconUrl;
    }

    /**
     * Loads the library again on each call; on a ConfigException it logs a warning and returns
     * null.
     */
    public TagLibrary getTagLib(Document document) {
      try {
        return TagLibrary.getTagLibrary(mUrl, document);
      }
      catch (ConfigException ex) {
        LogMgr.getUnhandledExceptionLogger().warn(
          "While loading tag library for " + mUrl, ex);
        return null;
      }
    }

    public String toString() {
      return mDisplayName;
    }

    public int compareTo(Object o2) {
      // The comparison ignores case, so "alpha" sorts before "Beta".
      return mDisplayName.compareToIgnoreCase(((TagLibRef) o2).mDisplayName);
    }

  }


  public static class TagRef 
      implements Comparable {
    private final TagDefinition mTagDef;
    private final TagLibRef mTagLibRef;
    private URL mSmallIconUrl;


    private TagRef(TagDefinition td,
        TagLibRef taglibRef,
        Document document) {
      mTagDef = td;
      mTagLibRef = taglibRef;
      mSmallIconUrl = TagEditUtil.getTagImageUrl(document,
        taglibRef.getTagLib(document), td);
    }

    public String getDisplayName() {
      return mTagDef.getDisplayName();
    }

    public TagDefinition getTagDefinition() {
      return mTagDef;
    }

    public TagLibRef getTagLibRef() {
      return mTagLibRef;
    }

    public URL getSmallIconUrl() {
      return mSmallIconUrl;
    }

    public String toString() {
      return getDisplayName();
    }

    public int compareTo(Object o2) {
      return getDisplayName().compareToIgnoreCase(((TagRef) o2).getDisplayName());
    }

    public String getUniqueId() {
      // With a library URL of file:/a/b.tld and a tag named form, the id is file:/a/b.tld/form.
      return mTagLibRef.getUrl() + "/" + getDisplayName();
    }


  }

  private static class MyTagLibChangeListener
      implements TagLibChangeListener {
    /**
     * Ignores url and webApp and passes only CACHE_KEY, so the flush is not limited to the changed
     * library.
     */
    public void tagLibChanged(URL url, WebApp webApp) {
      // Simply flush our tag list cache.
      WeakCache.removeFromMap(CACHE_KEY);
    }
  }


}
