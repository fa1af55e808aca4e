package com.m7.wide.jsp;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.webapp.PluginTagLibHandler;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The tag libraries of JSP pages: the .tld files under the web app's WEB-INF folder, found by path
 * or by the uri they declare.
 */
public class JspTagLibHandler extends PluginTagLibHandler
{
    public JspTagLibHandler(JspPlugin plugin)
    {
        super(plugin);
    }

    /**
     * The .tld files under WEB-INF, at any depth, for JSP pages.
     */
    public Collection getAvailableTagLibUrls(String docType)
    {
        URL root = getPlugin().getWebApp().getRootUrl();
        if (!JspPlugin.JSP_DOC_TYPE.equals(docType) || root == null)
            return Collections.EMPTY_LIST;

        List urls = new ArrayList();
        List files = FileUtil.getDeepFiles(new File(UrlUtil.getUrlFile(root), "WEB-INF"), TLD_EXTENSION);
        for (int i = 0; i < files.size(); i++)
            urls.add(FileUtil.getFileUrl((File) files.get(i)));
        return urls;
    }

    /**
     * The available .tld whose uri element is the given uri.
     */
    public URL getTagLibUrlFromNameSpace(String docType, String nameSpace, String schemaLocation)
    {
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
                continue;
            }
            if (nameSpace.equals(reader.getTagLibUniqueId()))
                return url;
        }
        return null;
    }

    public TagLibrary createTagLibrary(URL url)
    {
        String name = UrlUtil.getUrlFileName(url);
        if (name == null || !name.toLowerCase().endsWith(TLD_EXTENSION))
            return null;
        return new JspTagLibrary(url, getPlugin().getWebApp());
    }

    private static final String TLD_EXTENSION = ".tld";
}
