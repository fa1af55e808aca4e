/*
 * Loads, caches and describes markup tag libraries read from XSD or DTD files, keyed by URL.
 * getTagLibrary adjusts the URL and checks a static in-memory map. It then tries a serialized copy
 * in the web app's scratch folder, whose header and modification times must still match. Only
 * after both miss does it parse the file with a reader picked by extension, load an optional extra
 * info (tlei) file and write the disk copy back. Methods holding the class lock guard the memory
 * map and the set of URLs being parsed, and one shared listener evicts entries when a library or
 * its jar changes.
 */
package com.m7.wide.mldoc;

import com.m7.util.FileUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.SerializeUtil;
import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.FileChangeNotifier;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.internal.TagLibExtraInfoLoader;
import com.m7.wide.webapp.TagLibChangeListener;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances are Serializable so whole libraries can be written to the disk cache; mUrl, mWebApp
 * and mRootTagNames are transient and are restored or rebuilt after reading.
 */
public class TagLibrary implements Serializable {

    /**
     * Turns the palette flag on and asks the environment which plugin owns the URL; used both for
     * parsed libraries and for invalid placeholders.
     */
    protected TagLibrary(URL url, WebApp webApp) {
        mUrl = url;
        mWebApp = webApp;
        setDefaultPaletteVisible(true);
        
        mOwnerPlugin = WideEnv.getEnv().determinePlugin(url);
    }
    /**
     * Leaves every field at its default, so the palette flag is off and the tag map is empty.
     */
    public TagLibrary() {
    }
    public URL getUrl() { return mUrl;}
    public WebApp getWebApp() { return mWebApp; }

    /**
     * Resolves against mExtraInfoUrl rather than mUrl; mExtraInfoUrl stays null until an extra
     * info file is found.
     */
    public URL resolveUri(String uri) {
        return MetaDataUtil.resolveRsrcUri(mExtraInfoUrl, uri);
    }
    public URL getExtraInfoUrl() { return mExtraInfoUrl; }
    public String getUniqueId() { return mUniqueId; }
    public void setUniqueId(String uid) { mUniqueId = uid; }

    /**
     * When unset, returns the shared immutable empty map, so callers cannot add to the result in
     * that case.
     */
    public Map getProperties() { 
        if (mProperties == null)
            return java.util.Collections.EMPTY_MAP;

        return mProperties;
    }
    public void setProperties(Map props) { mProperties = props; }
    
    public String getDisplayName() { return mDisplayName; }
    public void setDisplayName(String name) { mDisplayName = name; }

    public String getDescription() { return mDescription; }
    public void setDescription(String desc) { mDescription = desc; }

    public String getDefaultPrefix() { return mDefaultPrefix; }
    public void setDefaultPrefix(String prefix) { mDefaultPrefix = prefix; }
    /**
     * Unlike setDefaultPrefix, a null guess keeps the current prefix.
     */
    public void setGuessPrefix(String prefix) { 
    	if (prefix != null)
    		mDefaultPrefix = prefix; 
    }
    
    public String getImplicitAttrName() { return mImplicitAttrName; }
    public void setImplicitAttrName(String name) { mImplicitAttrName = name; }

    /**
     * Returns null when no CSS URI was set rather than resolving null.
     */
    public URL getCssUrl() { 
        if (mCssUri == null)
            return null;

        return resolveUri(mCssUri);
    }
    public void setCssUri(String uri) { mCssUri = uri; }
    
    /**
     * Both booleans share the mFlags bit field: value 1 is palette visibility, value 2 marks an
     * invalid library.
     */
    public boolean isDefaultPaletteVisible() { 
        return (mFlags & DEFAULT_PALETTE_VISIBLE_FLAG) != 0;
    }
    public void setDefaultPaletteVisible(boolean b) { 
        if (b)
            mFlags |= DEFAULT_PALETTE_VISIBLE_FLAG;
        else
            mFlags &= ~DEFAULT_PALETTE_VISIBLE_FLAG;
    }
    
    public boolean isInvalid() { return (mFlags & INVALID_FLAG) != 0; }
    public void setInvalid(boolean b) { 
        if (b)
            mFlags |= INVALID_FLAG;
        else
            mFlags &= ~INVALID_FLAG;
    }

    /**
     * Passes the URI to resolveUri even when it is null, unlike getCssUrl.
     */
    public URL getTagLibIconUrl() { 
        return resolveUri(mTagLibIconUri);
    }
    public void setTagLibIconUri(String uri) { mTagLibIconUri = uri; }
    
    public URL getDefaultTagIconUrl() { 
        return resolveUri(mDefaultTagIconUri);
    }
    public void setDefaultTagIconUri(String uri) { mDefaultTagIconUri = uri; }

    /**
     * Same as getProperties: an unset list comes back as the immutable empty list.
     */
    public List getGlobalAttrGroups() {
        return mGlobalAttrGroups != null
                        ? mGlobalAttrGroups
                        : Collections.EMPTY_LIST; 
    }
    public void setGlobalAttrGroups(List groups) { 
        mGlobalAttrGroups = groups; 
    }
    
    /**
     * Keys are lower-cased, so lookup ignores case; a null name throws NullPointerException.
     */
    public TagDefinition getTagDefinition(String tagName) {
        return (TagDefinition)mTagsMap.get(tagName.toLowerCase());
    }
    /**
     * Returns the map's live value view, which changes as tags are added or replaced.
     */
    public Collection getTagDefinitions() {
        return mTagsMap.values();
    }

    /**
     * Get the list of tags that can appear at the document root level.
     */
    public List getRootTagNames() {
        // Computed once and kept, so tags added afterwards are not reflected; canBeNested walks
        // every definition per tag, making this quadratic in the tag count.
        if (mRootTagNames == null) {
            mRootTagNames = new ArrayList();
            
            Iterator iter = getTagDefinitions().iterator();
            while (iter.hasNext()) {
                TagDefinition td = (TagDefinition)iter.next();
                // A tag is a root tag when no definition in this library nests it, e.g. if html
                // nests body, only html is kept.
                if (!canBeNested(td.getName()))
                    mRootTagNames.add(td.getName());
            }
        }
        return mRootTagNames;
    }
    /**
     * Return possible parents for the tag variation with given name.  
     * Each element of returned list is a tag name. Returned list is never null
     * but can be empty anyway.
     */
    public List getPossibleParentsNames(String tagName) {
        // A tag nested nowhere yields an empty list.
        List parentNames = new ArrayList();
        
        Iterator iter = getTagDefinitions().iterator();
        while (iter.hasNext()) {
            TagDefinition td = (TagDefinition)iter.next();
            if (td.hasNestedTag(tagName))
                parentNames.add(td.getName());
        }
        return parentNames;
    }
    
    /**
     * Tell if any tag of this library accepts the given tag as a nested tag.
     */
    private boolean canBeNested(String tagName) {
        Iterator iter = getTagDefinitions().iterator();
        while (iter.hasNext()) {
            TagDefinition td = (TagDefinition)iter.next();
            if (td.hasNestedTag(tagName)) {
                return true;
            }
        }
        return false;

    }
    
    protected TagLibReader getTagLibReader(WebApp webapp) throws ConfigException {
        // The reader is chosen only by the URL file name's extension, ignoring case: forms.XSD
        // gets an XsdTagLibReader, while forms.tld gets null, which parseTagLib reports as
        // unrecognized.
        String fileExtension = FileUtil.getFileExtension(UrlUtil.getUrlFileName(getUrl()));
        
        if (XSD_FILE_EXTENSION.equalsIgnoreCase(fileExtension))
        	return new XsdTagLibReader();
        else if (DTD_FILE_EXTENSION.equalsIgnoreCase(fileExtension))
            return new DtdTagLibReader();
        else
            return null;
    }
    
    /**
     * Copies header values from a reader that has already parsed its URL, then adds each tag it
     * produced.
     */
    protected void init(TagLibReader tlReader) {
        setUniqueId(tlReader.getTagLibUniqueId());
        setDefaultPrefix(tlReader.getDefaultPrefix());
        setDisplayName(tlReader.getTagLibDisplayName());
        setDescription(tlReader.getTagLibDescription());
        setImplicitAttrName(tlReader.getImplicitAttrName());

    	Collection tags = tlReader.getTagDefinitions();
        Iterator iter = tags.iterator();
        while (iter.hasNext()) {
            TagDefinition td = (TagDefinition)iter.next();
            addTag(td);
        }
    }
    /** Add the given tag to this taglibrary. */
    public void addTag(TagDefinition td) {
        // Keyed by variation name, so variations of one tag name are kept apart while a repeated
        // variation replaces the earlier definition.
        mTagsMap.put(td.getVariationName().toLowerCase(), td);
    }
    /**
     * Only same-named tags may be swapped; the new definition is stored under the old one's
     * variation key, and a name mismatch is ignored except when assertions are enabled.
     */
    public void replaceTag(TagDefinition oldTd, TagDefinition newTd) {
        String tagName = oldTd.getName();
        if (!tagName.equals(newTd.getName())) {
            assert false;
            return;
        }
        Object oldObj = mTagsMap.put(oldTd.getVariationName().toLowerCase(), newTd);
        assert oldObj != null;
    }
    /** 
     * Mark that the taglib with the given URL should not be retrieved from cache anymore
     * because it is inherited by this one.
     */
    public void addInheritedUrl(URL url) {
        // The list is created lazily; getDiskCachedTagLib compares these URLs' modification times
        // against the cache file. Duplicates are skipped.
        if (mInheritedUrls == null)
            mInheritedUrls = new ArrayList(2);
        
        if (!mInheritedUrls.contains(url)) {
            mInheritedUrls.add(url);
        }
    }
    /** 
     * Main method to get a taglib. It takes care of caching and taglib changes.
     */
    public synchronized static TagLibrary getTagLibrary(URL url,  Document document) throws ConfigException { 
        // The memory cache is keyed by the adjusted URL string, so a remote URL with a known local
        // copy shares that copy's entry.
        url = adjustTagLibUrl(url, document);
        String urlAsString = url.toString();
        TagLibrary tagLib = mTagLibCache.get(urlAsString);
        if (tagLib != null)
            return tagLib;
        
        // The method is synchronized, so only the thread already holding the lock can find its URL
        // here; this reentrant request fails instead of recursing without end.
        if (mParsedTagLibs.contains(urlAsString)) 
            throw new ConfigException("the taglib "+urlAsString+" cannot be returned because it is being parsed.");
        // Removed in the finally block below so the URL is not reported as being parsed after this
        // call ends.
        mParsedTagLibs.add(urlAsString);

        WebApp webApp = document.getWebApp();
        String docType = document.getMetaData().getDocumentType();
        
        // Try to get the tag lib from the disc cache
        tagLib = getDiskCachedTagLib(url, document, docType);        

        try {
            if (tagLib == null) {
                // Parse the tag lib if its not in the disc cache
                tagLib = parseTagLib(url, webApp);
                
                // Invalid libraries, e.g. remote ones with downloading turned off, are cached in
                // memory only, never on disk.
                if (!tagLib.isInvalid()) {
                    URL eiUrl = getExtraInfoUrl(tagLib, document, docType);
                    if (eiUrl != null) {
                        // Set before loading, since resolveUri uses it as its base.
                        tagLib.mExtraInfoUrl = eiUrl;
                        TagLibExtraInfoLoader eiLoader = new TagLibExtraInfoLoader(tagLib, document);
                        eiLoader.loadExtraInfo(eiUrl);
                    }
                    
                    // Save the tag lib in the disc cache
                    diskCacheTagLib(tagLib, webApp);
                }
            }
            
            mTagLibCache.put(urlAsString, tagLib);
            
            // Add a global tag lib change listener if necessary
            if (mTagLibChangeListener == null) {
                // One listener instance is shared by every library and web app.
                mTagLibChangeListener = new MyTagLibChangeListener();
            }
            webApp.getTagLibHandler().addTagLibChangeListener(mTagLibChangeListener);
            // a change of the library's file (the jar holding it) is a change of the tag library
            FileChangeNotifier.track(UrlUtil.isJarUrl(url) ? UrlUtil.getJarFileUrl(url) : url, mTagLibChangeListener);
        }
        catch (ConfigException ex) {
            // On failure an invalid placeholder is cached, so later calls return it without
            // retrying, yet this call still throws.
            tagLib = new TagLibrary(url, webApp);
            tagLib.setInvalid(true);
            mTagLibCache.put(urlAsString, tagLib);
            throw ex;
        }
        finally {
            mParsedTagLibs.remove(urlAsString);
        }

        return tagLib;
    }
    
    /**
     * Builds an uncached invalid library with a fixed URL; the literal is well-formed, so the
     * catch is not expected to run.
     */
    public static TagLibrary getInvalidTagLibrary(Document document) {
        try {
            TagLibrary tl = new TagLibrary(
                    new URL("http://www.vendor.example"), document.getWebApp());
            tl.setInvalid(true);
            return tl;
        }
        catch (MalformedURLException ex) {
            assert false;
            return null;
        }
    }
    
    /**
     * Unlike getTagLibrary, this does not hold the class lock while parsing and stores nothing in the memory
     * cache. For a freshly parsed library, an id from the extra info file takes precedence.
     */
    public static String getTagLibUniqueId(URL url, Document document) 
                throws ConfigException {
        // Same URL adjustment as getTagLibrary, so both look up the same cache key.
        url = adjustTagLibUrl(url, document);

        WebApp webApp = document.getWebApp();
        
        // Get the tag lib from the cache
        TagLibrary tagLib;
        // Only the map read holds the lock, so parsing below may overlap a getTagLibrary call for
        // the same URL.
        synchronized (TagLibrary.class) { tagLib = mTagLibCache.get(url.toString()); }
        String docType = document.getMetaData().getDocumentType();
        
        if (tagLib == null) {
            // Try to get the tag lib from the disc cache
            tagLib = getDiskCachedTagLib(url, document, docType);
        }
        
        // This path neither stores in memory nor writes to disk, so repeated calls for an uncached
        // library parse it again.
        if (tagLib == null) {
            // Parse the tag lib
            tagLib = parseTagLib(url, webApp);
            assert !tagLib.isInvalid();

            URL eiUrl = getExtraInfoUrl(tagLib, document, docType);
            if (eiUrl != null) {
                // Reads just the id from the extra info file instead of loading all of it; a null
                // id falls back to the parsed library's own id.
                String uid = TagLibExtraInfoLoader.getTagLibUniqueId(eiUrl);
                if (uid != null)
                    return uid;
            }
        }
        
        return tagLib.getUniqueId();
    }
    
    /**
     * Reverse lookup over the memory cache by extra info URL; comparing strings avoids URL.equals,
     * which may resolve host names. Returns the first match or null.
     */
    public synchronized static URL getTagLibUrlByTlei(URL tleiUrl){
    	Collection<TagLibrary> taglibs = mTagLibCache.values();
        for(TagLibrary taglib : taglibs){
        	if(taglib.getExtraInfoUrl() != null
        			&& tleiUrl.toString().equals(taglib.getExtraInfoUrl().toString()))
        		return taglib.getUrl();
        }
        return null;
    }
    
    /** Replace a non-file taglib URL by its local copy, if the document's metadata knows one. */
    private static URL adjustTagLibUrl(URL url, Document document) {
        if (!UrlUtil.isFileUrl(url)) {
            URL localUrl = document.getMetaData().getLocalTaglibUrl(url.toExternalForm());
            if (localUrl != null)
                url = localUrl;
        }
        
        return url;
    }
    /** A private method to get a tag lib. It does not take care of caching. */
    private static TagLibrary parseTagLib(URL url, WebApp webApp) throws ConfigException {
        // When the project's taglib.downloadRemote property is false, an HTTP library yields an
        // invalid library without network access; the property defaults to true.
        if (UrlUtil.isHttpUrl(url)
                && !webApp.getProject().getBooleanProperty("taglib.downloadRemote", true)) {
            TagLibrary tagLib = new TagLibrary(url, webApp);
            tagLib.setInvalid(true);
            return tagLib;
        }

        try {
            // Probes the URL first so an unreachable source surfaces as a ConfigException carrying
            // the IO message.
            new UrlReader(url).checkConnect();
        }
        catch (IOException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
        
        // The web app's handler may supply its own instance; otherwise the base class is used, and
        // its getTagLibReader picks the reader.
        TagLibrary tagLib =  webApp.getTagLibHandler().createTagLibrary(url);
        if (tagLib == null)
            tagLib = new TagLibrary(url, webApp);
        
        TagLibReader tlReader = tagLib.getTagLibReader(webApp);
        if (tlReader == null) {
            throw new ConfigException("The tag library " + url
                    + " is not recognized.");
        }
        
        if (tlReader != null) {
            tlReader.parse(url);
            tagLib.init(tlReader);
        }
        
        return tagLib;
    }
    /** Get the URL of the tag lib extra info file for the given tag lib and document. */
    private static URL getExtraInfoUrl(TagLibrary tagLib, Document document, String docType) {
        // Search order: a .tlei file beside a local library, then one in the nitrox/ folder next
        // to it, then the handler's lookup by URL, id and document type, then the metadata
        // default, which may also be null.
        URL tagLibUrl = tagLib.getUrl();
        String tlFileName = UrlUtil.getUrlFileName(tagLibUrl);
        // A URL with no file name has no extra info.
        if (tlFileName == null)
            return null;
        
        URL eiUrl = null;
        
        if (UrlUtil.isFileUrl(tagLibUrl)) {
            eiUrl = getExtraInfoUrl(tagLibUrl, tlFileName);
                
            if (eiUrl == null) {
                URL eiLocation = UrlUtil.resolveUri(tagLibUrl, NITROX_URI);
                if (eiLocation != null)
                    eiUrl = getExtraInfoUrl(eiLocation, tlFileName);
            }
        }
        
        if (eiUrl == null) {
            eiUrl = document.getWebApp().getTagLibHandler().
                            getTagLibExtraInfoUrl(tagLibUrl, tagLib.getUniqueId(), docType);
                        
            if (eiUrl == null) {
                eiUrl = document.getMetaData().getDefaultTleiUrl();
            }
        }
        
        return eiUrl;
    }
    private static URL getExtraInfoUrl(URL eiLocUrl, String tlFileName) {
        // E.g. library forms.xsd maps to forms.tlei resolved against the given location.
        String eiFileName = FileUtil.removeFileExtension(tlFileName) + '.' + TLEI_FILE_EXTENSION;
        URL eiUrl = UrlUtil.resolveUri(eiLocUrl, eiFileName);
        if (eiUrl == null)
            return null;

        // Accepted only when the owning local file (the jar for jar URLs) exists; otherwise null.
        File eiFile = getUrlOwnerFile(eiUrl);
        if (eiFile != null && eiFile.exists())
            return eiUrl;
        else
            return null;
    }
    /**
     * For a jar entry URL the jar file itself is returned, so its timestamp stands for each entry
     * in it; null when neither form gives a local file.
     */
    private static File getUrlOwnerFile(URL url) {
        File file = UrlUtil.getUrlFile(url);
        if (file == null) {
            URL jarFileUrl = UrlUtil.getJarFileUrl(url);
            if (jarFileUrl != null)
                file = UrlUtil.getUrlFile(jarFileUrl);
        }
        
        return file;
    }
    
    /**
     * Returns null, meaning a miss, when the library or its jar is newer than the copy, the header
     * version, recorded mod time or web app signature differ, the extra info URL moved or its file
     * is newer, or an inherited library is newer.
     */
    private static TagLibrary getDiskCachedTagLib(URL tagLibUrl, Document document, String docType) {
        WebApp webApp = document.getWebApp();
        
        // Try to get the cached file
        File cachedLibFile = getCachedTagLibFile(tagLibUrl, webApp);
        if (!cachedLibFile.exists())
            return null;
        
        // Try to get the last modified date     
        long cachedFileModTime = cachedLibFile.lastModified(); 
        
        // Do some basic checking
        long tagLibModTime = 0;
        // Remote libraries have no local file, so their mod time stays 0 and matches a header that
        // diskCacheTagLib wrote with 0.
        File libFile = getUrlOwnerFile(tagLibUrl);
        if (libFile != null) {
            if (!libFile.exists())
                // cached tag library exists but the (local) tag library doesn't! Something is wrong
                return null;
            
            tagLibModTime = libFile.lastModified();
            // E.g. a library modified at 2000 ms against a cache file at 1500 ms makes the copy
            // stale.
            if (tagLibModTime > cachedFileModTime)
                return null;
        }
        
        
        // Deserialize the tag lib
        InputStream istream = null;
        ObjectInputStream ois = null;
        try {
            byte[] bytes = FileUtil.readFile(cachedLibFile);
            istream = new ByteArrayInputStream(bytes);
            ois = SerializeUtil.getObjectInputStream(istream, SerializeUtil.getDeserializePluginIds());            
            CachedTagLibHeader header = (CachedTagLibHeader)SerializeUtil.deSerialize(ois);
            
            // A header from a different CACHED_TAGLIB_VERSION, library mod time or plugin set
            // discards the copy before the library object is read.
            if (header.mVersion != CACHED_TAGLIB_VERSION
                    || header.mTagLibModTime != tagLibModTime
                    || !header.mWebAppCacheStr.equals(getWebAppCacheStr(webApp)))
                // the cached file is invalid. Return null
                return null;
            
            // Objects are read in the order diskCacheTagLib wrote them: header first, then the
            // library.
            TagLibrary tagLib = (TagLibrary)SerializeUtil.deSerialize(ois);
           
            // Set the transient members (mUrl and mWebApp)
            tagLib.mUrl = tagLibUrl;
            tagLib.mWebApp = webApp;
            
            // Check if the tag library extra info file has changed on disc 
            URL eiUrl = getExtraInfoUrl(tagLib, document, docType);
            // The extra info lookup is redone against the current state; any different result,
            // including null versus non-null, discards the copy.
            if (!ObjectUtil.equalObjects(eiUrl, tagLib.mExtraInfoUrl))
                return null;
            if (eiUrl != null) {
                tagLib.mExtraInfoUrl = eiUrl;
                File eiFile = getUrlOwnerFile(eiUrl);
                if (eiFile != null && eiFile.lastModified() > cachedFileModTime)
                    return null;
            }
            
            // Check if any inherited taglib file has changed on disc 
            if (tagLib.mInheritedUrls != null && !checkInheritedUrlsModTime(tagLib.mInheritedUrls, cachedFileModTime))
                return null;
            
            return tagLib;
        }
        catch (Exception ex) {
            // Any failure, such as a serialized form that no longer matches the classes, counts as
            // a cache miss.
            return null;
        }
        finally {
            if (istream != null) {
                try {
                    istream.close();
                }
                catch (IOException ex) {
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                }
                catch (IOException ex) {
                }
            }
        }
    }
    /**
     * Concatenates the web app type and each plugin type in order, e.g. type A with plugins B and
     * C gives ABC; adding, removing or reordering plugins changes it and so discards cached
     * copies.
     */
    private static String getWebAppCacheStr(WebApp app) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(app.getMetaData().getAppType());
        
        WebAppPlugin[] plugins = app.getPlugins();
        int count = plugins.length;
        for (int i=0; i<count; i++) {
            buffer.append(plugins[i].getMetaData().getPluginType());
        }
        
        return buffer.toString();
    }
    
    /**
     * Writes the header and then the library; on any exception the failure is logged and the file
     * deleted so a partial copy is not left behind.
     */
    private static void diskCacheTagLib(TagLibrary tagLib, WebApp webApp) {
        File cachedLibFile = getCachedTagLibFile(tagLib.getUrl(), webApp);

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        boolean deleteIt = true;
        try {
            if (cachedLibFile.exists() || cachedLibFile.createNewFile()) {
                File tagLibFile = getUrlOwnerFile(tagLib.getUrl());
                // A mod time of 0 for remote libraries matches what getDiskCachedTagLib computes
                // for them.
                long tagLibModTime = (tagLibFile != null ? tagLibFile.lastModified() : 0);                
                fos = new FileOutputStream(cachedLibFile);
                oos = new ObjectOutputStream(fos);
                CachedTagLibHeader header = new CachedTagLibHeader(getWebAppCacheStr(webApp), tagLibModTime);
                oos.writeObject(header);
                oos.writeObject(tagLib);
                
                // Cleared only after both objects were written.
                deleteIt = false;
            }   
        }
        catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error(
                    "unable to save the taglib cache file: " + cachedLibFile, ex);
        }
        finally {
            try {
                if (oos != null)
                    oos.close();

                if (fos != null)
                    fos.close();

                if (deleteIt)
                    cachedLibFile.delete();
            } catch (IOException ex) {
            }
        }
    }
    private static File getCachedTagLibFile(URL tagLibUrl, WebApp webApp) {
        String name = UrlUtil.getUrlFileName(tagLibUrl);
        int hash = fixedHashCode(tagLibUrl);
        // File name plus hash, e.g. forms.xsd with hash -42 gives forms.xsd-42.m7, so same-named
        // libraries from different URLs get different files.
        String cachedLibFileName = name + hash + CACHED_TAGLIB_EXTENSION;        
        
        return new File(webApp.getProject().getScratchFolder(webApp), cachedLibFileName);
    }
    /**
     * Sums the hashes of protocol, lower-cased host, file and ref plus the port (-1 when absent),
     * with int overflow wrapping; unlike URL.hashCode it needs no host lookup, and String hashes
     * are fixed by the language, so file names stay the same across runs.
     */
    private static int fixedHashCode(URL u) {
        int h = 0;

        String protocol = u.getProtocol();
        if (protocol != null)
            h += protocol.hashCode();

        String host = u.getHost();
        if (host != null)
            h += host.toLowerCase().hashCode();

        String file = u.getFile();
        if (file != null)
            h += file.hashCode();

        h += u.getPort();

        String ref = u.getRef();
        if (ref != null)
            h += ref.hashCode();
        
        return h;
    }
    /**
     * Fails as soon as any inherited library has no local file or is newer than the cache file.
     */
    private static boolean checkInheritedUrlsModTime(List inheritedUrls, long modTime) {
        int count = inheritedUrls.size();
        for (int i=0; i<count; i++) {
            File f = getUrlOwnerFile((URL)inheritedUrls.get(i));
            if (f == null || f.lastModified() > modTime)
                return false;
        }
        
        return true;
    }

    /**
     * Written ahead of the library so staleness can be checked before the library itself is read.
     */
    private static class CachedTagLibHeader implements Serializable {
        public CachedTagLibHeader(String webAppCacheStr, long tagLibModTime) {
            mVersion = CACHED_TAGLIB_VERSION;
            mTagLibModTime = tagLibModTime;
            mWebAppCacheStr = webAppCacheStr;
        }
        public CachedTagLibHeader() {
        }
        
        int mVersion;
        long mTagLibModTime;
        String mWebAppCacheStr;
    }
    
    /**
     * A null URL clears the whole memory cache; otherwise only that library's entry is dropped. A
     * change of a cached library's file (or of the jar holding it) is handed to the tag lib handler
     * of its web app.
     */
    private static class MyTagLibChangeListener implements TagLibChangeListener, FileChangeNotifier.ChangeListener {
        /**
         * Only the memory cache is touched; disk copies are rechecked by their timestamps on the
         * next load.
         */
        public void tagLibChanged(URL url , WebApp webApp) {
            synchronized (TagLibrary.class) {
                if (url != null)
                    mTagLibCache.remove(url.toString());
                else
                    mTagLibCache.clear();
            }
        }
        public void fileChanged(URL url, int changeKind) {
            List<TagLibrary> tagLibs;
            // Copies the values under the lock and notifies outside it, so a handler that calls
            // back into tagLibChanged does not modify the map during this loop.
            synchronized (TagLibrary.class) { tagLibs = new ArrayList<>(mTagLibCache.values()); }
            // Matches by owning file, so a jar change notifies every cached library inside that
            // jar.
            for (TagLibrary tagLib : tagLibs)
                if (UrlUtil.getUrlFile(url).equals(getUrlOwnerFile(tagLib.getUrl())))
                    tagLib.getWebApp().getTagLibHandler().tagLibChanged(tagLib.getUrl());
        }
    }
    
    /**
     * Transient fields are set again by getDiskCachedTagLib after a disk copy is read.
     */
    private transient URL mUrl;
    private transient WebApp mWebApp;
    private URL mExtraInfoUrl; // points to an "extra information" file; can be null

    private String mUniqueId;
    private Map mProperties;
    private String mDisplayName;
    private String mDescription;
    private String mDefaultPrefix;
    private String mCssUri;
    /**
     * Bit field holding DEFAULT_PALETTE_VISIBLE_FLAG (1) and INVALID_FLAG (2).
     */
    private byte mFlags;
    private String mTagLibIconUri;
    private String mDefaultTagIconUri;
    private String mImplicitAttrName; // the name of the implicit (content) attribute
    private List mGlobalAttrGroups;

    /**
     * Lower-cased variation name to TagDefinition.
     */
    private Map mTagsMap = new HashMap();
    /**
     * Lazily filled by getRootTagNames; transient, so rebuilt after deserialization.
     */
    transient private List mRootTagNames;
    /**
     * Serialized with the library so the disk cache check can compare these files' timestamps.
     */
    private List mInheritedUrls;
    
    /**
     * Set by the URL constructor from the environment; stays null with the no-arg constructor.
     */
    protected String mOwnerPlugin;

    private static MyTagLibChangeListener mTagLibChangeListener;
    /**
     * Guarded by the class lock; also holds invalid libraries, keyed by adjusted URL string.
     */
    private static final Map<String, TagLibrary> mTagLibCache = new HashMap<>();
    /**
     * URLs inside getTagLibrary's parse step, used to detect reentrant requests.
     */
    private static final Set<String> mParsedTagLibs = new HashSet<>();
    
    /**
     * Folder, relative to a local library, searched second for its .tlei file.
     */
    private static final String NITROX_URI = "nitrox/";
    public static final String TLEI_FILE_EXTENSION = "tlei";
    private static final String CACHED_TAGLIB_EXTENSION = ".m7";
    /**
     * Stored in each disk cache header; a mismatch on reading discards the copy.
     */
    private static final int CACHED_TAGLIB_VERSION = 34;
    private static final String XSD_FILE_EXTENSION = "xsd";
    private static final String DTD_FILE_EXTENSION = "dtd";
    
    private static final int DEFAULT_PALETTE_VISIBLE_FLAG = 1;
    private static final int INVALID_FLAG = 2;

    
    public String getOwnerPlugin(){
    	return mOwnerPlugin;
    }	
}
