/*
 * Edits a style attribute through CssStyleEditor, starting from the element's resolved attribute
 * value together with the document's web app and base URL. customEdit wraps the text that
 * editStyle returns in a new value, or returns null when editStyle returns null.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.jstudio.css.CssStyleEditor;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;

public class StyleAttrEditor extends DefaultAttrEditor {
    public StyleAttrEditor(DocumentElement elem, TagAttribute ta) {
        super(elem, ta);
    }

    @Override
    public boolean hasCustomEditor() {
        return true;
    }
    
    @Override
    public AttributeValue customEdit() {
        String styleText = ElementUtil.getFixedAttrValue(getElement(), getValue());
        Document document = getElement().getDocument();
        CssStyleEditor editor =
            new CssStyleEditor(styleText, document.getWebApp(), document.getBaseUrl());
        styleText = editor.editStyle();
        if (styleText == null) {
            return null;
        }
        return new AttributeValue(styleText);
    }
}
