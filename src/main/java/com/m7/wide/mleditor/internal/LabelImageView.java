/*
 * Shows an IMG element as a label: its text is the resolved src attribute text, falling back to
 * the inherited label, and its icon is a fixed unknown-image picture when the src value is absent
 * or has no document element, the inherited icon otherwise.
 */
package com.m7.wide.mleditor.internal;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mleditor.LabelInlineView;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.resources.ResourceKeys;

import java.awt.Image;

/**
 * LabelInlineView for &LT;IMG&GT; tag.
 */
public class LabelImageView
    extends LabelInlineView
{
    public LabelImageView(DocumentElement elem,
                                     LineView parent,
                                     AttributeValue srcUri) {
        super(elem, parent);

        mImageUri = srcUri;
    }

    public String getLabelText() {
        String content = null;
        if (mImageUri != null) {
            content = AttrValueUtil.getAttrValueText(mImageUri, getElement());
        }

        String ret;
        if (content == null)
            ret = super.getLabelText(); // tag name
        else
            ret = content;
        return ret;
    }

    public Image getIcon() {
        Image ret;
        // The fallback icon is loaded through ImageCache for the element's document, relative to
        // the resource keys class.
        if (mImageUri == null || (mImageUri.getDocElement() == null))
            ret = ImageCache.getImage(getElement().getDocument(), UNKNOWN_ICON, ResourceKeys.baseClass());
        else
            ret = super.getIcon();
        return ret;
    }

    private AttributeValue mImageUri;

    private static final String UNKNOWN_ICON = "image-unknown.gif";
}
