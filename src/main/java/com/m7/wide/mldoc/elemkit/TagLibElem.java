package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagElem;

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
}
