package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.elemkit.ImageElem;

/**
 * An image.
 *
 */
public class HtmlImageElem extends ImageElem
{
    /**
     * Key in the tag definition's element params that names the attribute holding the image URI.
     */
    private static final String URI_ATTR_PARAM= "uri-attribute";

    /**
     * Creates an image element that belongs to a document.
     * @param doc document the element will belong to.
     */
    public HtmlImageElem(Document doc)
    {
        super(doc);
    }

    
    /** Name of the attribute holding the image URI, from the tag's element params; defaults to "src". */
    public String getUriAttrName()
    {
        // Requires a tag definition. A non-String param value fails the cast.
        String attrName= (String) getTagDefinition().getElementParams().get(URI_ATTR_PARAM);
        if (attrName == null)
            attrName= "src";
        return attrName;
    }

    
    @Override
    public AttributeValue getImageUri()
    {
        // The attribute name is resolved on every call, so a change to the params takes effect
        // immediately.
        return getAttributeValue(getUriAttrName());
    }
}
