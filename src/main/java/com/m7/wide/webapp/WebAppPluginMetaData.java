/*
 * Builds and caches, per web app type, a list of plugin descriptors parsed from XML files ending
 * in .wapmd, and answers lookups over those lists. getAllMetaData is the entry point: on the first
 * request for an app type it scans that type's metadata folder, drops inactive or unlicensed
 * descriptors, appends the generic type's list and descriptors from extra URLs supplied by the
 * environment, orders the result by the app type's priority plugins, and stores it in a static
 * map. Every static finder goes through getAllMetaData, so the first lookup touching an app type
 * pays for the file scanning and parsing.
 */
package com.m7.wide.webapp;

import com.m7.core.PluginAwareClassFinder;
import com.m7.util.FileUtil;
import com.m7.util.SerializeUtil;
import com.m7.util.StringUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.license.ActivatedStatus;
import com.m7.wide.license.LicenseMgr;
import com.m7.wide.license.LicenseStatus;
import com.m7.wide.license.Master;
import com.m7.wide.license.TrialStatus;
import com.m7.wide.mldoc.MetaDataUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WebAppPluginMetaData
{
    public String getPluginType()
    {
        return mPluginType;
    }

    public String getFragmentId()
    {
        return mFragmentId;
    }

    public String getWebAppType()
    {
        return mWebAppType;
    }

    public String getPluginClassName()
    {
        return mPluginClassName;
    }

    public String getFacetId()
    {
        return mFacetId;
    }

    public boolean isImplicit()
    {
        return mIsImplicit;
    }

    /**
     * Falls back to the plugin type when no display name was resolved, so a null comes back only
     * if the type is null too.
     */
    public String getDisplayName()
    {
        if(mDisplayName == null)
            return getPluginType();

        return mDisplayName;
    }

    public URL getUrl()
    {
        return mUrl;
    }

    /**
     * For parsed instances the map is never null (parseTleiMap always sets it), so an unknown uid
     * just yields null.
     */
    public URL getTagLibExtraInfoUrl(String taglibUid)
    {
        return (URL) mTleiMap.get(taglibUid);
    }

    /**
     * The guard covers the case where MetaDataUtil.getParams returned no map.
     */
    public String getParamValue(String paramName)
    {
        if(mParams == null)
            return null;

        return (String) mParams.get(paramName);
    }

    public URL getArtifactUrl()
    {
        return mArtifactUrl;
    }

    /**
     * Scans app types in the order WebAppMetaData lists them, loading and caching each type's list
     * on the way, and returns the first match. Non-generic lists also contain the generic
     * descriptors, so such a descriptor is returned from whichever app type is scanned first, and
     * that app type is what its getWebAppType reports.
     */
    public static WebAppPluginMetaData getMetaDataByType(String pluginType)
    {
        List wamdList = WebAppMetaData.getAllMetaData();
        int n1 = wamdList.size();
        for(int i = 0; i < n1; i++)
        {
            WebAppMetaData wamd = (WebAppMetaData) wamdList.get(i);
            String appType = wamd.getAppType();

            List mdList = getAllMetaData(appType);
            int n2 = mdList.size();
            for(int j = 0; j < n2; j++)
            {
                WebAppPluginMetaData md = (WebAppPluginMetaData) mdList.get(j);
                if(pluginType.equals(md.getPluginType()))
                    return md;
            }
        }

        return null;
    }

    /**
     * Descriptors without a facet never match, because facetId.equals(null) is false; a null
     * facetId throws.
     */
    public static WebAppPluginMetaData getMetaDataByFacetId(String facetId)
    {
        List wamdList = WebAppMetaData.getAllMetaData();
        int n1 = wamdList.size();
        for(int i = 0; i < n1; i++)
        {
            WebAppMetaData wamd = (WebAppMetaData) wamdList.get(i);
            String appType = wamd.getAppType();

            List mdList = getAllMetaData(appType);
            int n2 = mdList.size();
            for(int j = 0; j < n2; j++)
            {
                WebAppPluginMetaData md = (WebAppPluginMetaData) mdList.get(j);
                if(facetId.equals(md.getFacetId()))
                    return md;
            }
        }

        return null;
    }

    /**
     * The owner plugin id comes from the plugin-id tag or, when that is blank, from the
     * environment's lookup for the descriptor file.
     */
    public static WebAppPluginMetaData getMetaDataByPluginId(String pluginId)
    {
        List wamdList = WebAppMetaData.getAllMetaData();
        int n1 = wamdList.size();
        for(int i = 0; i < n1; i++)
        {
            WebAppMetaData wamd = (WebAppMetaData) wamdList.get(i);
            String appType = wamd.getAppType();

            List mdList = getAllMetaData(appType);
            int n2 = mdList.size();
            for(int j = 0; j < n2; j++)
            {
                WebAppPluginMetaData md = (WebAppPluginMetaData) mdList.get(j);
                if(pluginId.equals(md.getOwnerPlugin()))
                    return md;
            }
        }

        return null;
    }

    /**
     * The first descriptor, in priority order, whose editor map holds the key decides the result.
     * If its class cannot be loaded, null is returned at once and later descriptors are not tried.
     */
    public static Class getAttrEditorClass(String subtype, String subTypeVariation, String appType)
    {
        List mdList = WebAppPluginMetaData.getAllMetaData(appType);
        if(mdList == null)
            return null;

        String key = getAttrEditorMapKey(subtype, subTypeVariation);

        int count = mdList.size();
        for(int i = 0; i < count; i++)
        {
            WebAppPluginMetaData md = (WebAppPluginMetaData) mdList.get(i);
            if(md.mAttrEditorMap == null)
                continue;

            final String className = (String) md.mAttrEditorMap.get(key);
            if(className != null)
            {
                try
                {
                    return PluginAwareClassFinder.getClass(className, md.getOwnerPlugin());
                }
                catch(ClassNotFoundException e)
                {
                    return null;
                }
            }
        }

        // A miss on the combined key retries once with the subtype alone, e.g. subtype "text" with
        // variation "Area" tries "textArea", then "text".
        if(subTypeVariation != null)
            return getAttrEditorClass(subtype, null, appType);

        return null;
    }

    /**
     * locatorType is matched against the locator name, the map key, not the class name stored as
     * the value. The first descriptor in priority order with such a locator wins.
     */
    public static WebAppPluginMetaData getMetadataForLocator(String locatorType, String appType)
    {
        List mdList = WebAppPluginMetaData.getAllMetaData(appType);
        if(mdList == null)
            return null;

        for(Iterator mdIter = mdList.iterator(); mdIter.hasNext();)
        {
            WebAppPluginMetaData md = (WebAppPluginMetaData) mdIter.next();

            if(md.mLocators == null)
                continue;

            String className = (String) md.mLocators.get(locatorType);
            if(className != null)
                return md;
        }

        return null;
    }

    public static List getAllMetaData(String appType)
    {
        // The cached list object itself is handed to every caller, so all callers share one
        // instance.
        List mdList = (List) mMetaDataMap.get(appType);
        if(mdList != null)
            return mdList;

        mdList = new ArrayList();

        final WebAppMetaData webappMetaData = WebAppMetaData.getMetaDataByType(appType);

        // The app type's own folder is scanned first, with no fragment id.
        loadPlugins(webappMetaData.getUrl(), appType, mdList, null);

        // The generic type's list holds only its own folder. Every other type appends the generic
        // list, loading and caching it first through the recursive call, then each extra URL
        // tagged with its map key as the fragment id.
        if(!appType.equals("com.m7.webapp.generic"))
        {
            mdList.addAll(getAllMetaData("com.m7.webapp.generic"));

            Map xUrlMap = WideEnv.getEnv().getPluginsMetadataUrls();
             for(Iterator iter = xUrlMap.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iter.next();
                loadPlugins((URL) entry.getValue(), appType, mdList, (String) entry.getKey());
            }
        }

        // Listed priority plugins move to the front in list order; Collections.sort is stable, so
        // unlisted plugins keep load order. Example: priority [B, A] on [X, A, Y, B] gives indexes
        // -1, 1, -1, 0 and sorts to [B, A, X, Y].
        final List priorityPlugins = webappMetaData.getPriorityPlugins();

        if(!priorityPlugins.isEmpty())
        {
        Collections.sort(mdList, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    int index1 = priorityPlugins.indexOf(((WebAppPluginMetaData) o1).getPluginType());
                    int index2 = priorityPlugins.indexOf(((WebAppPluginMetaData) o2).getPluginType());

                    if(index1 < 0 && index2 < 0)
                        return 0;
                    else if(index1 < 0)
                        return 1;
                    else if(index2 < 0)
                        return -1;
                    return index1 - index2;
                }
            });
        }

        // Stored only after sorting; no method of this class removes an entry, so later changes on
        // disk are not picked up.
        mMetaDataMap.put(appType, mdList);
        return mdList;
    }

    /**
     * Recursively finds every .wapmd file under the folder behind rootUrl. A file that fails to
     * parse is logged and skipped, so the remaining files still load.
     */
    private static void loadPlugins(URL rootUrl, String appType, List mdList, String fragmentId)
    {
        List files = FileUtil.getDeepFiles(UrlUtil.getUrlFile(rootUrl), WAPMD_EXTENSION);
        int count = files.size();
        for(int i = 0; i < count; i++)
        {
            File file = (File) files.get(i);
            try
            {
                WebAppPluginMetaData md = parse(file);
                // A descriptor naming no app type is accepted for any app type and is then stamped
                // with the one being loaded.
                if(md != null && (md.mWebAppType == null || md.mWebAppType.equals(appType)))
                {
                    md.mWebAppType = appType;
                    md.mFragmentId = fragmentId;
                    mdList.add(md);
                }
            }
            catch(IOException ex)
            {
                LogMgr.getUnhandledExceptionLogger().error("WebAppPluginMetaData.loadPlugins", ex);
            }
        }
    }

    private static String getAttrEditorMapKey(String subtype, String subtypeVariation)
    {
        if(subtypeVariation != null)
            return subtype + subtypeVariation;
        return subtype;
    }

    /**
     * Parser and URL errors are rethrown as IOException carrying only the message. Returns null
     * for an inactive descriptor, for one naming a plugin class without a guid, and for one whose
     * guid fails the license check.
     */
    private static WebAppPluginMetaData parse(File file) throws IOException
    {
        Document doc;
        Element rootNode;
        WebAppPluginMetaData md = new WebAppPluginMetaData();

        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // external entities and DTDs are not resolved
            builder.setEntityResolver(new EntityResolver()
            {
                // An empty reader is returned for every requested entity, so a DOCTYPE pointing at
                // an unreachable DTD still parses.
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            doc = builder.parse(file);
            rootNode = doc.getDocumentElement();
            // mUrl is the folder holding the file; relative tlei and artifact URIs are resolved
            // against it.
            md.mUrl = file.getParentFile().toURL();
        }
        catch(Exception ex)
        {
            throw new IOException(ex.getMessage());
        }

        if(XmlUtil.getTagBoolValue(rootNode, "inactive"))
            return null;

        md.mPluginID = XmlUtil.getTagText(rootNode, "plugin-id");
        if(md.mPluginID == null || md.mPluginID.trim().length() == 0)
            md.mPluginID = WideEnv.getEnv().determinePlugin(file);

        md.mPluginType = XmlUtil.getTagText(rootNode, "plugin-type");
        md.mWebAppType = XmlUtil.getTagText(rootNode, "app-type");
        md.mPluginClassName = XmlUtil.getTagText(rootNode, "plugin-class");
        md.mFacetId = XmlUtil.getTagText(rootNode, "plugin-facet");
        md.mIsImplicit = XmlUtil.getTagBoolValue(rootNode, "implicit");

        // The guid holds a serialized license key. Without it the descriptor is kept only when it
        // names no plugin class; with it the key must pass checkLicense even when no class is
        // named.
        String guid = XmlUtil.getTagText(rootNode, "guid");
        if(guid == null)
        {
            if(md.mPluginClassName != null)
                return null;
        }
        else if(!checkLicense(guid, md.mPluginType))
            return null;

        String defaultBundle = XmlUtil.getTagText(rootNode, "default-bundle");
        // Starts with this class's loader and switches to the plugin class's loader when that
        // class can be found, so the display-name bundle can be looked up there; a lookup failure
        // silently keeps the default.
        ClassLoader pluginLoader = md.getClass().getClassLoader();
        if(md.mPluginClassName != null)
        {
            try
            {
                Class ownerPlugin = PluginAwareClassFinder.getClass(md.mPluginClassName, md.mPluginID);
                pluginLoader = ownerPlugin.getClassLoader();
            }
            catch(ClassNotFoundException e)
            {
            }
        }

        md.mDisplayName = MetaDataUtil.getRsrcText(
            XmlUtil.getFirstNamedElement(rootNode, "display-name"), defaultBundle, pluginLoader);

        md.mParams = MetaDataUtil.getParams(rootNode, "plugin-param");

        parseTleiMap(rootNode, md);
        parseAttrEditors(rootNode, md);
        parseLocators(rootNode, md);

        String artifactsUri = XmlUtil.getTagText(rootNode, "artifacts-uri");
        // The artifact URL stays null when the tag is absent.
        if(artifactsUri != null)
            md.mArtifactUrl = UrlUtil.resolveUri(md.mUrl, artifactsUri);

        return md;
    }

    /**
     * The key deserializes to a string split on '~': the first element must equal the plugin type
     * and the rest are product entries checked in order. Example: "T~all" passes for plugin type
     * T. Any exception, such as an undeserializable key, an empty list or a null type, yields
     * false.
     */
    private static boolean checkLicense(String serLicenseKey, String pluginType)
    {
        if(serLicenseKey == null)
            return false;

        try
        {
            String licenseKey = (String) SerializeUtil.textDeserialize(serLicenseKey);
            List list = StringUtil.strToList(licenseKey, '~');

            if(!pluginType.equals(list.get(0))) // verify that this was the correct plugin to which this key was issued
                return false;

            String currentProdId = Master.getProdId();

            int count = list.size();
            for(int i = 1; i < count; i++)
            {
                final String prodId = (String) list.get(i);
                if(prodId.equals("all")) // plugin is active for all products
                    return true;

                // A property entry settles the result at once; entries after it are never
                // examined.
                if(prodId.startsWith("prop:")) // plugin is active if the named system property is "true"
                {
                    final String prop = prodId.substring(5);
                    return "true".equals(System.getProperty(prop));
                }

                // This test ignores prodId, so while the running product id is "0000", a trial
                // status passes the key at its first ordinary entry.
                if(currentProdId.equals("0000"))
                {
                    LicenseStatus freeStatus = LicenseMgr.getCurrentTrialLicenseStatus("0000");
                    if(freeStatus instanceof TrialStatus) // plugin is active when free edition is running
                        return true;
                }

                // A matching entry that is neither in trial nor activated does not fail the key;
                // the scan continues with the next entry.
                if(currentProdId.equals(prodId))
                {
                    LicenseStatus status = LicenseMgr.getCurrentLicenseStatus(prodId);
                    LicenseStatus trialStatus = LicenseMgr.getCurrentTrialLicenseStatus(prodId);
                    if(trialStatus instanceof TrialStatus || status instanceof ActivatedStatus)
                        return true;
                }
            }
        }
        catch(Throwable t)
        {
            return false;
        }

        return false;
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children. With duplicate uids
     * the later element wins, and a missing tlei-map leaves an empty map rather than null.
     */
    private static void parseTleiMap(Element rootNode, WebAppPluginMetaData md)
    {
        NodeList nodeList = rootNode.getElementsByTagName("tlei-map");
        int count = nodeList.getLength();
        if(count == 0)
        {
            md.mTleiMap = Collections.EMPTY_MAP;
        }
        else
        {
            md.mTleiMap = new HashMap(count);
            for(int i = 0; i < count; i++)
            {
                Element elem = (Element) nodeList.item(i);
                String taglibUid = XmlUtil.getElemAttrValue(elem, "taglib-uid");
                String tleiUri = XmlUtil.getElemAttrValue(elem, "tlei-uri");
                // uri may be an absolute url or a relative url relative to the .wapmd file location
                md.mTleiMap.put(taglibUid, UrlUtil.resolveUri(md.mUrl, tleiUri));
            }
        }
    }

    /**
     * The map stays null when there are no attr-editor elements, which getAttrEditorClass skips.
     * Duplicate keys keep the later class, and the asserts run only when assertions are enabled.
     */
    private static void parseAttrEditors(Element rootNode, WebAppPluginMetaData md)
    {
        NodeList nodeList = rootNode.getElementsByTagName("attr-editor");
        int count = nodeList.getLength();
        if(count == 0)
            return;

        md.mAttrEditorMap = new HashMap(count);
        for(int i = 0; i < count; i++)
        {
            String subtype;
            String subtypeVariation;
            String className;
            Element elem = (Element) nodeList.item(i);
            subtype = XmlUtil.getElemAttrValue(elem, "attr-subtype");
            assert (subtype != null);

            subtypeVariation = XmlUtil.getElemAttrValue(elem, "subtype-variation"); // optional
            className = XmlUtil.getElemAttrValue(elem, "editor-class");
            assert (className != null);

            md.mAttrEditorMap.put(getAttrEditorMapKey(subtype, subtypeVariation), className);
        }
    }

    /**
     * The map stays null with no locator elements, but is empty and non-null when every locator
     * names a different host IDE. Duplicate names keep the later entry.
     */
    private static void parseLocators(Element rootNode, WebAppPluginMetaData md)
    {
        NodeList nodeList = rootNode.getElementsByTagName("locator");
        int count = nodeList.getLength();
        if(count == 0)
            return;

        md.mLocators = new HashMap(count);
        String locatorType;
        String locatorName;
        String ideName;
        for(int i = 0; i < count; i++)
        {
            Element elem = (Element) nodeList.item(i);
            locatorName = XmlUtil.getElemAttrValue(elem, "name");
            ideName = XmlUtil.getElemAttrValue(elem, "host-ide");
            locatorType = XmlUtil.getTagText(elem, "locator-class");

            // if host-ide is specified then it should match the current ide
            if(ideName == null || ideName.equals(WideEnv.getEnv().getHostIdeName()))
                md.mLocators.put(locatorName, locatorType);
        }
    }

    public String getOwnerPlugin()
    {
        return mPluginID;
    }

    /**
     * May return null when the descriptor declared no locators.
     */
    public Map getLocators()
    {
        return mLocators;
    }

    /**
     * Finds the OSGi bundle for the id, loads the class named in its Bundle-Activator header
     * through PluginAwareClassFinder, and returns that class's loader. Returns null when the
     * bundle is absent, has no activator header, the class is not found (logged), or the loader is
     * null (logged).
     */
    public static ClassLoader getWebAppPluginClassLoader(String pluginID)
    {
        ClassLoader pluginLoader = null;
        final Bundle bundle = Platform.getBundle(pluginID);

        if(bundle != null)
        {
            Object activatorHeader = bundle.getHeaders().get("Bundle-Activator");
            if(activatorHeader != null)
            {
                String activatorClassName = activatorHeader.toString();
                try
                {
                    Class activatorClass = PluginAwareClassFinder.getClass(activatorClassName, pluginID);
                    if(activatorClass != null)
                    {
                        pluginLoader = activatorClass.getClassLoader();
                        if(pluginLoader == null)
                            LogMgr.getUnhandledExceptionLogger().error(
                                "failed to get classloader for plugin:" + pluginID);
                    }

                }
                catch(ClassNotFoundException e)
                {
                    LogMgr.getUnhandledExceptionLogger().error(
                        "failed to get classloader for plugin:" + pluginID, e);
                }
            }
        }

        return pluginLoader;
    }

    private String mPluginType;     // required, example: "com.m7.webapp.jsp.validation.plugin"
    private String mWebAppType;     // optional web app type - required if this plugin applies to only one web app. e.g. "html" or "jsp" or "struts"
    private String mPluginClassName;  // optional, application plugin class
    private String mFacetId;        // optional
    /**
     * Set from the implicit tag.
     */
    private boolean mIsImplicit;
    private String mDisplayName;    // optional; if not specified then type is used instead
    /**
     * Null for descriptors from the app type's own folder; otherwise the key of the extra metadata
     * URL they were loaded from.
     */
    private String mFragmentId;

    private URL mUrl;               // location of metadata files
    private Map mTleiMap;           // taglib-uid -> tlei-url
    private Map mParams;            // parameters for the plugin that the metadata file can specify
    private Map mAttrEditorMap;     // attr subtype (+ variation) -> editor class name

    // locator-name -> locator class name, as specified in metadata xml:
    // <locator name="..." host-ide="..."><locator-class>...</locator-class></locator>
    private Map mLocators;

    private URL mArtifactUrl;     // url that specifies the location of artifact xml and xsd files
    /**
     * From the plugin-id tag or, when blank, from the environment's lookup for the file; also used
     * to load the plugin class.
     */
    private String mPluginID;

    /**
     * App type to its sorted descriptor list, filled lazily by getAllMetaData.
     */
    private static Map mMetaDataMap = new HashMap(2);
    private static final String WAPMD_EXTENSION = ".wapmd";
}
