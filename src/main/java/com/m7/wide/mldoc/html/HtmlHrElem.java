package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.CssProperty;

/**
 * &lt;hr&gt; tag.
 *
 */
public class HtmlHrElem extends TagElem
{
    /**
     * Creates a document &lt;hr&gt; element that belongs to a document.
     * @param doc the document the element belongs to.
     */
    public HtmlHrElem(Document doc)
    {
        super(doc);
    }


    @Override
    protected void cssStyleChanged()
    {
        // The superclass update runs first, so the noshade adjustment is applied on top of it.
        super.cssStyleChanged();
        AttributeValue noShade= getAttributeValue("noshade");
        // Any noshade attribute, whatever its value, clears the border width property.
        if (noShade != null)
            getModifiableCssStyle().setPropertyValue(CssProperty.BORDER_WIDTH, null);
    }
}
