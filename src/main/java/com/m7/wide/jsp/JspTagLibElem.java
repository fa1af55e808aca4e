/*
 * Represents the taglib directive and ties it into the document's tag library bindings. After the
 * parser fills the uri and prefix attributes, parsed resolves the uri to a .tld URL and adds a
 * binding. A failure is kept as a message that validate later adds as a warning. setTaglibUrl
 * works the other way, writing a uri for a known library into the directive.
 */
package com.m7.wide.jsp;

import com.m7.util.UrlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.elemkit.TagLibElem;
import com.m7.wide.mldoc.resources.ResourceKeys;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * The taglib directive of a JSP page (<%@ taglib prefix="p" uri="..." %>): once parsed, it binds
 * its prefix in the page to the tag library its uri names, a .tld by path or the .tld under
 * WEB-INF that declares that uri. A uri that names no tag library is reported.
 */
public class JspTagLibElem extends TagLibElem
{
    public JspTagLibElem(Document doc)
    {
        super(doc);
    }

    /**
     * Writes the library's uri (else its path in the web app) into the directive.
     */
    public void setTaglibUrl(URL url)
    {
        // The URL is stored as given, even when no uri can be read from it.
        mTaglibUrl = url;
        String uri = null;
        try
        {
            // A library that fails to load or has no unique id falls back to the web app's
            // absolute uri for the URL.
            uri = TagLibrary.getTagLibrary(url, getDocument()).getUniqueId();
        }
        catch (ConfigException ex)
        {
        }
        if (uri == null)
            uri = getDocument().getWebApp().makeAbsoluteUri(url);
        setAttributeValue(URI_ATTR, new AttributeValue(uri));
    }

    public URL getTaglibUrl()
    {
        return mTaglibUrl;
    }

    public void setPrefix(String prefix)
    {
        // A null prefix passes null to setAttributeValue instead of an empty value.
        setAttributeValue(PREFIX_ATTR, prefix != null ? new AttributeValue(prefix) : null);
    }

    public String getPrefix()
    {
        return ElementUtil.getFixedAttrValue(this, PREFIX_ATTR);
    }

    public void parsed()
    {
        Document doc = getDocument();
        String uri = ElementUtil.getFixedAttrValue(this, URI_ATTR);
        // A directive without a fixed uri binds nothing and reports nothing.
        if (uri == null)
            return;
        // Replaced on every parse, and left null when the uri resolves to nothing.
        mTaglibUrl = findTaglibUrl(doc, uri);
        if (mTaglibUrl == null)
        {
            // The message is kept instead of thrown, so parsing goes on and the problem shows at
            // validation.
            mError = CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "invalidUri", uri);
            return;
        }
        try
        {
            // Loading the library can throw a ConfigException, whose message becomes the warning.
            doc.addTagLibBinding(new TagLibBinding(TagLibrary.getTagLibrary(mTaglibUrl, doc), getPrefix()));
        }
        catch (ConfigException ex)
        {
            mError = ex.getMessage();
        }
    }

    public void validate(List errors)
    {
        super.validate(errors);
        if (mError != null)
            errors.add(new ElementMessage(this, mError, ElementMessage.WARNING));
    }

    /**
     * The file the uri names relative to the page or the web app, else the .tld declaring it.
     */
    private static URL findTaglibUrl(Document doc, String uri)
    {
        WebApp webApp = doc.getWebApp();
        // The uri is first taken as a path relative to the page or the web app, and counts only
        // when it names an existing file.
        URL url = webApp.resolveUri(doc.getDocumentUrl(), uri);
        File file = (url != null) ? UrlUtil.getUrlFile(url) : null;
        if (file != null && file.isFile())
            return url;
        // Otherwise the tag library handler looks for a .tld declaring that uri, for this page's
        // document type.
        return webApp.getTagLibHandler().getTagLibUrlFromNameSpace(doc.getMetaData().getDocumentType(), uri, null);
    }

    private static final String URI_ATTR = "uri";
    private static final String PREFIX_ATTR = "prefix";

    private URL mTaglibUrl;
    private String mError;
}
