package com.m7.wide.mldoc.elemkit;

import com.m7.util.UrlUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;
import com.m7.wide.project.artifact.collectors.helper.IReferenceEntry;

import java.io.File;
import java.net.URL;

/**
 * Element declaring a jsp taglib used by the document.
 */
public abstract class TagLibElem extends TagElem
{
    public TagLibElem(Document doc)
    { super(doc); }

    public abstract void setTaglibUrl(URL url);

    public abstract URL getTaglibUrl();

    /**
     * Note that prefix is NOT the taglib's uri.
     */
    public abstract void setPrefix(String prefix);

    public abstract String getPrefix();

    /**
     * A changed taglib declaration always asks for a reparse.
     */
    public boolean reparseOnModify()
    { return true; }

    /**
     * The page depends on the file of its tag library (the jar holding it, for a library in a jar;
     * the file its uri names, for a library not found; the WEB-INF folder, where the libraries are
     * searched, for a uri that names no file), so that it is collected and checked again when that
     * file comes, goes or changes (a folder: when a file comes or changes in it).
     */
    public void collectArtifacts(IArtifactCollectionMgr mgr)
    {
        super.collectArtifacts(mgr);
        URL url = getTaglibUrl();
        if (url == null)
            url = getDocument().getWebApp().resolveUri(getDocument().getDocumentUrl(), ElementUtil.getFixedAttrValue(this, "uri"));
        File file = UrlUtil.getUrlFile(UrlUtil.isJarUrl(url) ? UrlUtil.getJarFileUrl(url) : url);
        if (file == null)
            file = new File(UrlUtil.getUrlFile(getDocument().getWebApp().getRootUrl()), "WEB-INF");
        mgr.addDocumentToFileDependancy(file, this, null, IReferenceEntry.TAGLIB_REFERENCE);
    }
}
