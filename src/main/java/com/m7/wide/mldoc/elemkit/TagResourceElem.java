/*
 * Resolves a tag's reference to a bundle resource from attributes whose names come from the tag
 * definition's element params. The base name falls back to the document's registered
 * ResourceBaseNameElem when the plugin types match. Validation passes the base name, key and
 * plugin type to ValidationUtil. The static computeFileChangedAction works for any ResourceElem
 * and adds action bits when a changed file belongs to the referenced bundle; fileChanged feeds it
 * the superclass result.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.ValidationUtil;
import com.m7.wide.webapp.Localizer;

import java.net.URL;
import java.util.List;

/**
 * Server tag referencing a resource value in some resource bundle through its attribute values.
 */
public class TagResourceElem extends TagElem implements ResourceElem
{
    private static final String BASE_NAME_ATTR_PARAM = "basename-attribute";
    private static final String KEY_ATTR_PARAM = "key-attribute";
    private static final String PLUGIN_TYPE_ATTR_PARAM = "localizer-plugin";

    public TagResourceElem(Document doc)
    { super(doc); }

    /**
     * When no base name is supplied by this element, uses the one of the document's resource base
     * name elem if its <code>getLocalizerPluginType</code> value is the same.
     */
    public String getBundleBaseName()
    {
        String baseName = null;
        String attrName = (String)getTagDefinition().getElementParams().get(BASE_NAME_ATTR_PARAM);
        if (attrName != null)
            baseName = ElementUtil.getFixedAttrValue(this, attrName);
        // With no base-name param or no attribute value, the document-level base name is used, but
        // only from an element with the same localizer plugin type.
        if (baseName == null)
        {
            ResourceBaseNameElem baseNameElem = getDocument().getResourceBaseNameElem();
            if (baseNameElem != null && getLocalizerPluginType().equals(baseNameElem.getLocalizerPluginType()))
                baseName = baseNameElem.getBaseName();
        }
        return baseName;
    }

    public void setBundleBaseName(String baseName)
    {
        String attrName = (String)getTagDefinition().getElementParams().get(BASE_NAME_ATTR_PARAM);
        if (attrName != null)
            setAttributeValue(attrName, baseName != null ? new AttributeValue(baseName) : null);
    }

    public String getResourceKey()
    {
        String attrName = (String)getTagDefinition().getElementParams().get(KEY_ATTR_PARAM);
        // A tag whose definition names no key attribute has no key.
        if (attrName == null)
            return null;
        return ElementUtil.getFixedAttrValue(this, attrName);
    }

    public void setResourceKey(String key)
    {
        String attrName = (String)getTagDefinition().getElementParams().get(KEY_ATTR_PARAM);
        if (attrName != null)
            setAttributeValue(attrName, key != null ? new AttributeValue(key) : null);
    }

    public String getLocalizerPluginType()
    { return (String)getTagDefinition().getElementParams().get(PLUGIN_TYPE_ATTR_PARAM); }
    
    public void validate(List errors)
    {
        // The base name passed here may already come from the document-level element.
        ValidationUtil.validateResourceRef(this, getBundleBaseName(), getResourceKey(), getLocalizerPluginType(), errors);
        super.validate(errors);
    }
    
    public static int computeFileChangedAction(URL url, ResourceElem re, Document document, int parentAction)
    {
        // Both bits of the mask must already be in parentAction to skip the bundle lookup. With
        // parentAction 0x08, 0x08 & 0x18 is 0x08, so the bundle files are checked, and a match
        // returns 0x18.
        final int NEEDED_ACTION = 0x18;
        int action = parentAction;
        if ((action & NEEDED_ACTION) != NEEDED_ACTION)
        {
            Localizer sub = document.getCompoundLocalizer().getLocalizerByPluginType(re.getLocalizerPluginType());
            if (sub != null)
            {
                String base = re.getBundleBaseName();
                // Only a URL among the files that the localizer lists for this base name adds the
                // bits; the other bits of parentAction are kept.
                if (sub.getBundleUrls(base).contains(url))
                    action |= NEEDED_ACTION;
            }
        }
        return action;
    }

    /**
     * If the URL is one of the referenced bundle's files, the element needs the actions of
     * computeFileChangedAction.
     */
    public int fileChanged(URL url)
    { return computeFileChangedAction(url, this, getDocument(), super.fileChanged(url)); }
}
