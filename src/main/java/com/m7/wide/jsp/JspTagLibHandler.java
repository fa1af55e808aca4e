/*
 * Finds and reads the JSP tag library descriptors of the plug-in's web app. getAvailableTagLibUrls
 * gathers .tld URLs from the WEB-INF folder on disk and from META-INF entries of the jars in
 * WEB-INF/lib. getTagLibUrlFromNameSpace parses each of those URLs in turn with a fresh
 * TldTagLibReader to match a taglib uri. createTagLibrary wraps a .tld URL as a JspTagLibrary, and
 * getTagMarker rereads a descriptor's raw text to locate a tag's name. The listing is rebuilt from
 * disk on every call, so new or removed files show up at once.
 */
package com.m7.wide.jsp;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.Marker;
import com.m7.wide.UrlMarker;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.webapp.PluginTagLibHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The tag libraries of JSP pages: the .tld files under the web app's WEB-INF folder and in the
 * META-INF of the jars in WEB-INF/lib, found by path or by the uri they declare.
 */
public class JspTagLibHandler extends PluginTagLibHandler
{
    public JspTagLibHandler(JspPlugin plugin)
    {
        super(plugin);
    }

    /**
     * The .tld files under WEB-INF, at any depth, and in the META-INF of the jars in WEB-INF/lib,
     * for JSP pages.
     */
    public Collection getAvailableTagLibUrls(String docType)
    {
        URL root = getPlugin().getWebApp().getRootUrl();
        // Other document types, and a web app without a root URL, get an empty immutable list
        // rather than null, so callers can always iterate.
        if (!JspPlugin.JSP_DOC_TYPE.equals(docType) || root == null)
            return Collections.EMPTY_LIST;

        List urls = new ArrayList();
        File webInf = new File(UrlUtil.getUrlFile(root), "WEB-INF");
        // Loose .tld files come first in the result, then jar entries, each in the order that the
        // folder listing and the jar's entry enumeration give them.
        List files = FileUtil.getDeepFiles(webInf, TLD_EXTENSION);
        for (int i = 0; i < files.size(); i++)
            urls.add(FileUtil.getFileUrl((File) files.get(i)));
        List jars = FileUtil.getFiles(new File(webInf, "lib"), ".jar", false);
        for (int i = 0; i < jars.size(); i++)
        {
            // Each jar is closed when its entries have been read; a jar that cannot be opened or
            // read is passed over, and the remaining jars are still listed.
            try (ZipFile jar = new ZipFile((File) jars.get(i)))
            {
                for (Enumeration entries = jar.entries(); entries.hasMoreElements();)
                {
                    String name = ((ZipEntry) entries.nextElement()).getName();
                    // The extension test ignores case but the folder prefix does not:
                    // META-INF/c.TLD is taken, while meta-inf/c.tld is not. Entries in subfolders
                    // of META-INF match as well.
                    if (name.startsWith("META-INF/") && name.toLowerCase().endsWith(TLD_EXTENSION))
                        urls.add(UrlUtil.getJarEntryUrl((File) jars.get(i), name));
                }
            }
            catch (IOException ex)
            {
            }
        }
        return urls;
    }

    /**
     * The available .tld whose uri element is the given uri.
     */
    public URL getTagLibUrlFromNameSpace(String docType, String nameSpace, String schemaLocation)
    {
        // Every available descriptor may be parsed before a match is found, so the cost grows with
        // the number of .tld files. When two descriptors declare the same uri, the first one in
        // listing order wins.
        for (Iterator iter = getAvailableTagLibUrls(docType).iterator(); iter.hasNext();)
        {
            URL url = (URL) iter.next();
            TldTagLibReader reader = new TldTagLibReader();
            try
            {
                reader.parse(url);
            }
            catch (ConfigException ex)
            {
                // A descriptor that cannot be read or parsed is skipped, so one broken file does
                // not end the search.
                continue;
            }
            // nameSpace must not be null, since equals is called on it. A descriptor without a uri
            // element never matches.
            if (nameSpace.equals(reader.getTagLibUniqueId()))
                return url;
        }
        return null;
    }

    public TagLibrary createTagLibrary(URL url)
    {
        String name = UrlUtil.getUrlFileName(url);
        // Only URLs whose file name ends in .tld, in any case, become JSP libraries; any other
        // URL, or one without a file name, gets null.
        if (name == null || !name.toLowerCase().endsWith(TLD_EXTENSION))
            return null;
        return new JspTagLibrary(url, getPlugin().getWebApp());
    }

    /**
     * The tag's name in the .tld of the library: the first name element after a tag element.
     */
    public Marker getTagMarker(TagLibrary tagLib, String tagName)
    {
        if (!(tagLib instanceof JspTagLibrary))
            return null;
        String text;
        try
        {
            URLConnection con = tagLib.getUrl().openConnection();
            // Caching is turned off so that a descriptor edited since the last read is fetched
            // afresh.
            con.setUseCaches(false);
            text = FileUtil.readFile(con.getInputStream());
        }
        catch (IOException ex)
        {
            return null;
        }
        // Each find resumes after the previous match, so the tags are visited in file order, and
        // the first one with an equal name wins.
        for (Matcher m = TAG_NAME.matcher(text); m.find();)
        {
            if (m.group(1).equals(tagName))
                return new UrlMarker(tagLib.getUrl(), m.start(1), tagName.length(), getPlugin().getWebApp());
        }
        return null;
    }

    private static final String TLD_EXTENSION = ".tld";
    /**
     * "<tag" must be followed by whitespace or ">", so <tag-class> and <tag-file> never start a
     * match. DOTALL lets a match span lines, and the lazy parts stop at the first name element
     * after the tag element.
     */
    private static final Pattern TAG_NAME = Pattern.compile("<tag[\\s>].*?<name>\\s*(.*?)\\s*</name>", Pattern.DOTALL);
}
