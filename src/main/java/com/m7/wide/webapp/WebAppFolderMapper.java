/*
 * Translates between web app URIs and file URLs for a web app whose content may be spread over
 * folders in several projects. Each MappingInfo finds its folder on demand, from the directory
 * given at construction or through the host project manager. For a URI the mapper picks the
 * mapping with the longest matching web app URI; for a file it picks the one with the longest
 * folder path. resolveUri and makeAbsoluteUri work in opposite directions on those two searches,
 * and makeRelative combines them. read and write convert the mappings to and from folder-mapping
 * elements.
 */
package com.m7.wide.webapp;

import com.m7.util.FileUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.HostProjectMgr;
import com.m7.wide.WideEnv;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps the URIs of a web app ("/", "/images/a.gif") to the project folders that hold them. Each
 * MappingInfo maps one folder (a project and a URI relative to its folder) to a web app URI; the
 * folder mapped to "/" in the web app's own project is the local root. The mappings are kept as
 * &lt;folder-mapping project="..." project-uri="..." webapp-uri="..."/&gt; elements of the
 * project file's &lt;web-app&gt; element.
 */
public class WebAppFolderMapper
{
    /**
     * One folder of a web app.
     */
    public static class MappingInfo implements Cloneable
    {
        /**
         * All fields start null, so getFolder returns null until the setters fill in the name and
         * the URI.
         */
        public MappingInfo()
        {
        }

        /**
         * projectUri is relative to the project's folder ("./", "WebContent").
         */
        public MappingInfo(String projectName, String projectUri, String webAppUri)
        {
            mProjectName = projectName;
            mProjectUri = projectUri;
            mWebAppUri = webAppUri;
        }

        /**
         * Keeps projectDir, so getFolder need not ask the host project manager; projectUri becomes
         * folder's path relative to it.
         */
        public MappingInfo(String projectName, File projectDir, File folder, String webAppUri)
        {
            mProjectName = projectName;
            mProjectDir = projectDir;
            mProjectUri = UrlUtil.getRelativePath(projectDir.getPath(), folder.getPath());
            mWebAppUri = webAppUri;
        }

        /**
         * The mapped folder, or null when the project is unknown.
         */
        public File getFolder()
        {
            if(mProjectName == null || mProjectUri == null)
                return null;
            File projectDir = mProjectDir;
            // Without a directory from the constructor, the project folder is looked up by name on
            // every call and never cached.
            if(projectDir == null)
            {
                HostProjectMgr hpm = WideEnv.getEnv().getHostProjectMgr();
                if(hpm != null)
                    projectDir = hpm.getProjectFolder(mProjectName);
            }
            if(projectDir == null)
                return null;
            // normalize removes "." and ".." parts: with project folder "/w/p", uri "./" gives
            // "/w/p" and "../shared" gives "/w/shared".
            return projectDir.getAbsoluteFile().toPath().resolve(mProjectUri).normalize().toFile();
        }

        public String getFolderDisplayStr()
        {
            if(mProjectName == null)
                return "";
            // A null URI and "./" both show the bare project: ("shop", "WebContent") gives
            // "/shop/WebContent", while ("shop", "./") gives "/shop".
            String uri = (mProjectUri == null || mProjectUri.equals("./")) ? "" : mProjectUri;
            return "/" + mProjectName + (uri.length() == 0 || uri.startsWith("/") ? "" : "/") + uri;
        }

        public String getProjectName()
        {
            return mProjectName;
        }

        public void setProjectName(String projectName)
        {
            mProjectName = projectName;
        }

        public void setProjectUri(String projectUri)
        {
            mProjectUri = projectUri;
        }

        public String getWebAppUri()
        {
            return mWebAppUri;
        }

        public void setWebAppUri(String webAppUri)
        {
            mWebAppUri = webAppUri;
        }

        @Override
        public Object clone()
        {
            try
            {
                // Shallow copy: the fields are strings and a File.
                return super.clone();
            }
            catch(CloneNotSupportedException ex)
            {
                throw new InternalError();
            }
        }

        @Override
        public boolean equals(Object o)
        {
            if(!(o instanceof MappingInfo))
                return false;
            MappingInfo mi = (MappingInfo) o;
            // mProjectDir is left out, so a mapping built from a directory equals one built from a
            // relative URI when the name and both URIs match.
            return ObjectUtil.equalObjects(mProjectName, mi.mProjectName)
                && ObjectUtil.equalObjects(mProjectUri, mi.mProjectUri)
                && ObjectUtil.equalObjects(mWebAppUri, mi.mWebAppUri);
        }

        @Override
        public int hashCode()
        {
            // Uses only the web app URI, which agrees with equals because equal mappings always
            // have equal web app URIs.
            return (mWebAppUri == null) ? 0 : mWebAppUri.hashCode();
        }

        private String mProjectName;
        private String mProjectUri;
        private String mWebAppUri;
        private File mProjectDir;
    }

    /**
     * mappings must not be null, since the methods index it without checking; projectName picks
     * the local root and the folders of the web app's own project.
     */
    public WebAppFolderMapper(MappingInfo[] mappings, String projectName, String contextRoot)
    {
        mMappings = mappings;
        mProjectName = projectName;
        mContextRoot = contextRoot;
    }

    public MappingInfo[] getMappings()
    {
        // Returns the live array, not a copy.
        return mMappings;
    }

    public void setMappings(MappingInfo[] mappings)
    {
        mMappings = mappings;
    }

    public boolean isSameMappings(MappingInfo[] mappings)
    {
        // Arrays.equals compares element by element with MappingInfo.equals, so the same mappings
        // in another order count as different.
        return Arrays.equals(mMappings, mappings);
    }

    /**
     * True when the web app is one folder, mapped to "/".
     */
    public boolean isSingleRootMapping()
    {
        return mMappings.length == 1 && "/".equals(mMappings[0].getWebAppUri());
    }

    public void setContextRoot(String contextRoot)
    {
        mContextRoot = contextRoot;
    }

    /**
     * The folder of this project mapped to "/", or null.
     */
    public URL getLocalRootUrl()
    {
        for(int i = 0; i < mMappings.length; i++)
        {
            MappingInfo mi = mMappings[i];
            // The first matching mapping whose folder can be found wins.
            if("/".equals(mi.getWebAppUri()) && ObjectUtil.equalObjects(mProjectName, mi.getProjectName()))
            {
                File folder = mi.getFolder();
                if(folder != null)
                    return dirUrl(folder);
            }
        }
        return null;
    }

    /**
     * The URLs of the mapped folders: all of them, or only those of this web app's project.
     */
    public URL[] getContentUrls(boolean allProjects)
    {
        List<URL> urls = new ArrayList<URL>();
        for(int i = 0; i < mMappings.length; i++)
        {
            File folder = mMappings[i].getFolder();
            // Mappings whose project folder cannot be found are left out.
            if(folder != null && (allProjects || ObjectUtil.equalObjects(mProjectName, mMappings[i].getProjectName())))
                urls.add(dirUrl(folder));
        }
        return urls.toArray(new URL[urls.size()]);
    }

    public boolean isInWebApp(URL url)
    {
        return findMapping(url) != null;
    }

    /**
     * Resolves a web app URI ("/a/b.jsp") to the file it maps to; a URI under the context root
     * ("/contextRoot/a/b.jsp") maps as the rest of it when that file exists. Returns null when no
     * mapping covers it.
     */
    public URL resolveUri(String uri)
    {
        if(uri == null)
            return null;
        if(!uri.startsWith("/"))
            uri = "/" + uri;
        URL url = resolveAbsoluteUri(uri);
        // The context-root fallback runs when the plain lookup found nothing or found a file that
        // does not exist.
        if((url == null || !exists(url)) && mContextRoot != null && mContextRoot.length() > 0)
        {
            // a server-absolute URI: "/contextRoot/a.jsp" is "/a.jsp" of this web app
            String prefix = "/" + UrlUtil.removeTrailingSlash(mContextRoot.startsWith("/") ? mContextRoot.substring(1) : mContextRoot);
            // The leading slash is dropped before one is added, so "/shop" and "shop" give the
            // same prefix; "/shop" then resolves as "/" and "/shop/a.jsp" as "/a.jsp".
            if(uri.equals(prefix) || uri.startsWith(prefix + "/"))
            {
                URL inApp = resolveAbsoluteUri(uri.length() == prefix.length() ? "/" : uri.substring(prefix.length()));
                // The stripped result replaces the first only if it exists, or if the first lookup
                // found nothing at all; otherwise the first, non-existent match is kept.
                if(inApp != null && (url == null || exists(inApp)))
                    url = inApp;
            }
        }
        return url;
    }

    /**
     * Resolves uri as a page refers to it: web app absolute ("/..."), absolute URL, or relative
     * to ref, in the web app's URIs when ref is in the web app.
     */
    public URL resolveUri(URL ref, String uri)
    {
        if(uri == null)
            return null;
        // Web app absolute URIs, and calls with no ref, go straight to the one-argument form.
        if(uri.startsWith("/") || ref == null)
            return resolveUri(uri);
        // ref becomes its web app URI, so relative paths climb the URI tree rather than the file
        // tree; a ref outside the web app gives null.
        String refUri = makeAbsoluteUri(ref);
        // url stays null when ref is outside the web app or the URL is malformed, and the return
        // then resolves uri against ref itself. Otherwise leading "/.." segments are stripped, so
        // "/../../a.jsp" becomes "/a.jsp".
        URL url = null;
        try
        {
            // A trailing slash on ref's path is carried over, so "x.gif" relative to a folder ref
            // resolves inside that folder.
            if(refUri != null)
                url = UrlUtil.resolveUri(new URL("file:" + refUri + (ref.getPath().endsWith("/") && !refUri.endsWith("/") ? "/" : "")), uri);
        }
        catch(MalformedURLException ex)
        {
        }
        // a ".." above the web root stays at the root, as a browser takes it
        return url != null && UrlUtil.isFileUrl(url) ? resolveUri(url.getPath().replaceFirst("^(/\\.\\.)+(?=/|$)", "")) : UrlUtil.resolveUri(ref, uri);
    }

    /**
     * The web app URI ("/a/b.jsp") of url, or null when url is outside the web app.
     */
    public String makeAbsoluteUri(URL url)
    {
        MappingInfo mi = findMapping(url);
        if(mi == null)
            return null;
        // Example: with folder /w/p/WebContent/ mapped to "/", the URL of /w/p/WebContent/a/b.jsp
        // gives "a/b.jsp" here and "/a/b.jsp" as the result.
        String rel = UrlUtil.getRelativePath(dirUrl(mi.getFolder()).getPath(), url.getPath());
        // "./" means url is the mapped folder itself, which maps to the base URI unchanged.
        if(rel.equals("./"))
            rel = "";
        String base = mi.getWebAppUri();
        // Joins with exactly one slash: base "/img" with "a.gif" gives "/img/a.gif", base "/"
        // gives "/a.gif", and an empty rel gives "/img".
        return base.endsWith("/") ? base + rel : (rel.length() == 0 ? base : base + "/" + rel);
    }

    /**
     * The URI of url relative to the folder baseDir, following the web app's URIs when the two are
     * in different mapped folders.
     */
    public String makeRelative(URL baseDir, URL url)
    {
        String baseUri = makeAbsoluteUri(baseDir);
        String uri = makeAbsoluteUri(url);
        // When either URL lies outside the web app, plain file URL relativity is used instead.
        if(baseUri == null || uri == null)
            return UrlUtil.makeRelative(baseDir, url);
        // Both URLs are in the web app, so the relative path is taken between their web app URIs,
        // which works even across folders of different projects.
        return UrlUtil.getRelativePath(baseUri, uri);
    }

    public static MappingInfo[] read(Element webAppElem)
    {
        // Only direct children of webAppElem are read, in document order.
        List mappingElems = XmlUtil.getElementsByTagNameShallow(webAppElem, MAPPING_TAG);
        MappingInfo[] result = new MappingInfo[mappingElems.size()];
        for(int i = 0; i < result.length; i++)
        {
            Element e = (Element) mappingElems.get(i);
            result[i] = new MappingInfo(XmlUtil.getElemAttrValue(e, PROJECT_ATTR),
                XmlUtil.getElemAttrValue(e, PROJECT_URI_ATTR), XmlUtil.getElemAttrValue(e, WEBAPP_URI_ATTR));
        }
        return result;
    }

    /**
     * Replaces the mappings kept in webAppElem.
     */
    public static void write(MappingInfo[] mappings, Element webAppElem)
    {
        // All old mapping elements are removed first; other children of webAppElem stay, and the
        // new elements are appended after them.
        List old = XmlUtil.getElementsByTagNameShallow(webAppElem, MAPPING_TAG);
        for(int i = 0; i < old.size(); i++)
            webAppElem.removeChild((Node) old.get(i));
        for(int i = 0; i < mappings.length; i++)
        {
            Element e = webAppElem.getOwnerDocument().createElement(MAPPING_TAG);
            XmlUtil.setElemAttrValue(e, PROJECT_ATTR, mappings[i].getProjectName());
            // The field is read directly because MappingInfo has no getter for the project URI.
            XmlUtil.setElemAttrValue(e, PROJECT_URI_ATTR, mappings[i].mProjectUri);
            XmlUtil.setElemAttrValue(e, WEBAPP_URI_ATTR, mappings[i].getWebAppUri());
            webAppElem.appendChild(e);
        }
    }

    /**
     * The mapping of the deepest web app URI whose target is found.
     */
    private URL resolveAbsoluteUri(String uri)
    {
        MappingInfo best = null;
        for(int i = 0; i < mMappings.length; i++)
        {
            String wu = mMappings[i].getWebAppUri();
            // Mappings whose folder cannot be found are ignored, so a URI can fall through to a
            // shorter prefix from another project.
            if(wu == null || mMappings[i].getFolder() == null)
                continue;
            String prefix = UrlUtil.removeTrailingSlash(wu);
            // The prefix must end at a segment boundary: "/img" matches "/img/a.gif" but not
            // "/images/a.gif". A longer web app URI wins, and on equal length the earlier mapping
            // stays.
            if((uri.equals(prefix) || uri.startsWith(prefix + "/"))
                && (best == null || wu.length() > best.getWebAppUri().length()))
                best = mMappings[i];
        }
        if(best == null)
            return null;
        // Example: uri "/img/a.gif" with best "/img" leaves "/a.gif", and then "a.gif" once the
        // leading slash is removed.
        String rest = uri.substring(UrlUtil.removeTrailingSlash(best.getWebAppUri()).length());
        if(rest.startsWith("/"))
            rest = rest.substring(1);
        URL folderUrl = dirUrl(best.getFolder());
        // Only the mapped folder must be findable; whether the file exists is checked by
        // resolveUri.
        return rest.length() == 0 ? folderUrl : UrlUtil.resolveUri(folderUrl, rest);
    }

    /**
     * The mapping whose folder holds url (the deepest one), or null.
     */
    private MappingInfo findMapping(URL url)
    {
        if(url == null)
            return null;
        // Only URLs that name a local file can belong to the web app.
        File file = UrlUtil.getUrlFile(url);
        if(file == null)
            return null;
        MappingInfo best = null;
        int bestLen = -1;
        for(int i = 0; i < mMappings.length; i++)
        {
            File folder = mMappings[i].getFolder();
            if(folder == null)
                continue;
            String fp = folder.getAbsolutePath();
            String p = file.getAbsolutePath();
            // The separator test keeps "/w/app2" from matching the folder "/w/app", and with
            // nested mappings the longest folder path wins.
            if((p.equals(fp) || p.startsWith(fp + File.separator)) && fp.length() > bestLen)
            {
                best = mMappings[i];
                bestLen = fp.length();
            }
        }
        return best;
    }

    private static boolean exists(URL url)
    {
        File file = UrlUtil.getUrlFile(url);
        return file != null && file.exists();
    }

    /**
     * The URL of a folder, ending with '/' even when the folder does not exist yet.
     */
    private static URL dirUrl(File folder)
    {
        URL url = FileUtil.getFileUrl(folder);
        try
        {
            // Example: file:/w/p/WebContent becomes file:/w/p/WebContent/. Relative resolution
            // against it then stays inside the folder instead of replacing its last segment.
            return url.toString().endsWith("/") ? url : new URL(url.toString() + "/");
        }
        catch(MalformedURLException ex)
        {
            // If the URL cannot be built, the one without the slash is returned.
            return url;
        }
    }

    private MappingInfo[] mMappings;
    private String mProjectName;
    private String mContextRoot;

    private static final String MAPPING_TAG = "folder-mapping";
    private static final String PROJECT_ATTR = "project";
    private static final String PROJECT_URI_ATTR = "project-uri";
    private static final String WEBAPP_URI_ATTR = "webapp-uri";
}
