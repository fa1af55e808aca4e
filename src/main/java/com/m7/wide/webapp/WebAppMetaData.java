/*
 * Loads descriptions of web app types from .wamd XML files and serves them from a static cache.
 * getAllMetaData walks the base URL and every plugin metadata URL once, parses each distinct file
 * with parse, and freezes the list. Later calls, including getMetaDataByType, return that same
 * list, so files added afterwards are not seen in the same run. Instances are filled only by
 * parse, but the list getters return the internal lists.
 */
package com.m7.wide.webapp;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Metadata for one web app type, read from a .wamd file found (at any depth) under the
 * environment's base URL and its plugins' metadata URLs. The folder of the file is getUrl(): it
 * holds the app type's .wapmd plugin files and .dmd document types.
 * <pre>
 * &lt;webapp-metadata&gt;
 *   &lt;app-type&gt;com.m7.webapp.java&lt;/app-type&gt;
 *   &lt;app-class&gt;com.m7.wide.webapp.WebApp&lt;/app-class&gt;
 *   &lt;plugin-id&gt;...&lt;/plugin-id&gt;  (optional: the plugin owning the file)
 *   &lt;code-var-analyzer-class&gt;, &lt;default-attr-editor-class&gt;, &lt;default-tag-editor-class&gt; (optional)
 *   &lt;priority-plugin&gt;plugin type&lt;/priority-plugin&gt; ...
 *   &lt;priority-tag name="..." taglib-uri="..."/&gt; ...
 * &lt;/webapp-metadata&gt;
 * </pre>
 */
public class WebAppMetaData
{
    /**
     * A tag that TagFinder ranks before the others, in list order.
     */
    public static class PriorityTag
    {
        /**
         * Taken straight from the priority-tag element's name and taglib-uri attributes.
         */
        public String mTagName;
        public String mTagLibUri;
    }

    public String getAppType()
    {
        return mAppType;
    }

    public String getAppClassName()
    {
        return mAppClassName;
    }

    public String getOwnerPlugin()
    {
        return mPluginID;
    }

    /**
     * The folder of the .wamd file.
     */
    public URL getUrl()
    {
        return mUrl;
    }

    public List<String> getPriorityPlugins()
    {
        // The internal list, not a copy: priority plugin types in document order.
        return mPriorityPlugins;
    }

    public List<PriorityTag> getPriorityTags()
    {
        return mPriorityTags;
    }

    public String getCodeVarAnalyzerClassName()
    {
        return mCodeVarAnalyzerClassName;
    }

    public String getDefaultAttrEditorClassName()
    {
        return mDefaultAttrEditorClassName;
    }

    public String getDefaultTagEditorClassName()
    {
        return mDefaultTagEditorClassName;
    }

    /**
     * All app types, read once and cached.
     */
    public static synchronized List<WebAppMetaData> getAllMetaData()
    {
        // Built on the first call under the class lock; a file that failed to parse is not retried
        // on later calls.
        if(mAllMetaData != null)
            return mAllMetaData;

        List<WebAppMetaData> list = new ArrayList<WebAppMetaData>();
        // A file reachable from two roots is parsed only once, compared by absolute path.
        Set<File> seen = new HashSet<File>();
        List<URL> roots = new ArrayList<URL>();
        roots.add(WideEnv.getEnv().getBaseUrl());
        roots.addAll(WideEnv.getEnv().getPluginsMetadataUrls().values());
        for(Iterator<URL> iter = roots.iterator(); iter.hasNext();)
        {
            // Roots that are not local files are skipped.
            File root = UrlUtil.getUrlFile(iter.next());
            if(root == null)
                continue;
            List files = FileUtil.getDeepFiles(root, WAMD_EXTENSION);
            for(int i = 0; i < files.size(); i++)
            {
                File file = ((File) files.get(i)).getAbsoluteFile();
                // Set.add returns false for a file already seen.
                if(!seen.add(file))
                    continue;
                try
                {
                    list.add(parse(file));
                }
                catch(IOException ex)
                {
                    // A bad file is logged and skipped, and the others still load.
                    LogMgr.getUnhandledExceptionLogger().error("WebAppMetaData.getAllMetaData", ex);
                }
            }
        }

        // The list is wrapped as unmodifiable, but the WebAppMetaData objects and their lists are
        // not.
        mAllMetaData = Collections.unmodifiableList(list);
        return mAllMetaData;
    }

    public static WebAppMetaData getMetaDataByType(String appType)
    {
        List<WebAppMetaData> list = getAllMetaData();
        for(int i = 0; i < list.size(); i++)
        {
            // First match in discovery order: files under the base URL come before plugin files,
            // so when two files declare the same app type the earlier one wins. getAppType is
            // never null here, since parse rejects files without it.
            if(list.get(i).getAppType().equals(appType))
                return list.get(i);
        }
        return null;
    }

    private static WebAppMetaData parse(File file) throws IOException
    {
        Element rootNode;
        WebAppMetaData md = new WebAppMetaData();
        try
        {
            rootNode = XmlUtil.parse(file.toURI().toURL());
            // The folder URL comes from File.toURL, which, unlike the toURI().toURL() used for
            // parsing, does not escape characters such as spaces.
            md.mUrl = file.getParentFile().toURL();
        }
        catch(IOException ex)
        {
            // Rethrown with the file name in the message; the original exception is not attached
            // as the cause.
            throw new IOException(file + ": " + ex.getMessage());
        }

        md.mAppType = XmlUtil.getTagText(rootNode, "app-type");
        // app-type is the only required element; without it the file is rejected, and
        // getAllMetaData logs and skips it.
        if(md.mAppType == null)
            throw new IOException(file + ": no app-type");
        md.mAppClassName = XmlUtil.getTagText(rootNode, "app-class");
        // A missing app-class defaults to WebApp.
        if(md.mAppClassName == null)
            md.mAppClassName = WebApp.class.getName();
        md.mPluginID = XmlUtil.getTagText(rootNode, "plugin-id");
        // Without plugin-id, the owner is taken from the environment's determinePlugin for the
        // file's location.
        if(md.mPluginID == null)
            md.mPluginID = WideEnv.getEnv().determinePlugin(file);
        md.mCodeVarAnalyzerClassName = XmlUtil.getTagText(rootNode, "code-var-analyzer-class");
        md.mDefaultAttrEditorClassName = XmlUtil.getTagText(rootNode, "default-attr-editor-class");
        md.mDefaultTagEditorClassName = XmlUtil.getTagText(rootNode, "default-tag-editor-class");

        // getElementsByTagName searches all descendants, not just direct children, and returns
        // them in document order.
        NodeList nodes = rootNode.getElementsByTagName("priority-plugin");
        for(int i = 0; i < nodes.getLength(); i++)
            md.mPriorityPlugins.add(XmlUtil.getTagText((Element) nodes.item(i)));

        nodes = rootNode.getElementsByTagName("priority-tag");
        for(int i = 0; i < nodes.getLength(); i++)
        {
            Element elem = (Element) nodes.item(i);
            PriorityTag pt = new PriorityTag();
            // Either attribute may be missing; the values are stored as getElemAttrValue returns
            // them.
            pt.mTagName = XmlUtil.getElemAttrValue(elem, "name");
            pt.mTagLibUri = XmlUtil.getElemAttrValue(elem, "taglib-uri");
            md.mPriorityTags.add(pt);
        }
        return md;
    }

    private String mAppType;
    private String mAppClassName;
    private String mPluginID;
    private URL mUrl;
    private String mCodeVarAnalyzerClassName;
    private String mDefaultAttrEditorClassName;
    private String mDefaultTagEditorClassName;
    /**
     * Both lists start empty, so a file without priority elements yields empty lists rather than
     * null.
     */
    private List<String> mPriorityPlugins = new ArrayList<String>();
    private List<PriorityTag> mPriorityTags = new ArrayList<PriorityTag>();

    private static List<WebAppMetaData> mAllMetaData;
    private static final String WAMD_EXTENSION = ".wamd";
}
