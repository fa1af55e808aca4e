/*
 * Holds the bundle base name for a document's resource references. The tag definition's element
 * params name the attribute that carries the base name and the localizer plugin type. When
 * adopted, the element registers itself with its Document, and TagResourceElem.getBundleBaseName
 * falls back to it when both plugin types are equal. Validation reports a bundle that cannot be
 * loaded.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.CoreResourceUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.resources.ResourceKeys;
import com.m7.wide.webapp.Localizer;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Tag that sets the bundle base name in one place, from which the resource reference elements of
 * the document can draw.
 */
public class ResourceBaseNameElem extends TagElem
{
    private static final String BASE_NAME_ATTR_PARAM = "basename-attribute";
    private static final String PLUGIN_TYPE_ATTR_PARAM = "localizer-plugin";

    public ResourceBaseNameElem(Document doc)
    { super(doc); }

    public String getBaseName()
    {
        String baseName = null;
        // The param names the attribute that carries the base name. With no such param, or no
        // value from getFixedAttrValue, the result is null.
        String attrName = (String)getTagDefinition().getElementParams().get(BASE_NAME_ATTR_PARAM);
        if (attrName != null)
            baseName = ElementUtil.getFixedAttrValue(this, attrName);
        return baseName;
    }

    public String getLocalizerPluginType()
    { return (String)getTagDefinition().getElementParams().get(PLUGIN_TYPE_ATTR_PARAM); }

    protected void setAdopted(boolean isAdopted)
    {
        super.setAdopted(isAdopted);
        // Registration happens only on adoption, so elements in the document can reach this base
        // name through Document.getResourceBaseNameElem.
        if (isAdopted)
            getDocument().setResourceBaseNameElem(this);
    }

    public void validate(List errors)
    {
        Document doc = getDocument();
        String baseName = getBaseName();
        if (baseName != null)
        {
            // Bundle checking runs unless the content property validation.resources is false, and
            // it defaults to true.
            if (doc.getContentProperties().getBooleanProperty("validation.resources", true))
            {
                Localizer subLoc = doc.getCompoundLocalizer().getLocalizerByPluginType(getLocalizerPluginType());
                ResourceBundle bundle = (subLoc == null) ? null
                    : subLoc.getResourceBundle(baseName, DocumentUtil.getDocLocale(doc));
                // A null bundle covers both cases: no localizer for the plugin type, and no bundle
                // for the document locale.
                if (bundle == null)
                {
                    ElementMessage msg = new ElementMessage(this,
                    CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "unknownRsrcBundle", baseName),
                    ElementMessage.WANNABE_ERROR);
                    errors.add(msg);
                }
            }
        }
        super.validate(errors);
    }
}
