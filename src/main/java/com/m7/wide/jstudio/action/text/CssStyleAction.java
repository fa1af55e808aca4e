/*
 * Edits the selection's inline CSS in a CssStyleEditor dialog. The starting text comes from the
 * selected tag's style attribute, or else from the nearest enclosing span. On run, the style is
 * first written straight onto the selected tag through CssActionsUtil. Only when that returns
 * false does the base class wrap the selection in a styled span, or strip span style attributes
 * when the edited text is empty.
 */
package com.m7.wide.jstudio.action.text;

import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.jstudio.css.CssStyleEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;

public class CssStyleAction extends FormatAction {

    public CssStyleAction(String id, String name) {
        super(id, name);
    }


    protected FormatActionRunInfo getActionRunInfo(EditorPane pane) {
        Document document = pane.getDocument();
        String styleText = getSelectedCssStyle(document, pane.getSelectionRange());
        CssStyleEditor editor = new CssStyleEditor(styleText, 
            document.getWebApp(), document.getBaseUrl());
        styleText = editor.editStyle();
        // Null from the editor ends the action with no change, while an empty string is handled
        // below as a request to remove the style.
        if (styleText == null) {
            return null;
        }
        if (styleText.length() != 0) {
            TagElem tag = (TagElem) document.createTagElement(
                3, null, "span");
            tag.setAttributeValue("style", new AttributeValue(styleText));
            return new FormatActionRunInfo(tag);
        } else {
            // Empty text becomes a removal request for the style attribute of span tags.
            return new FormatActionRunInfo(
                "span", "style");
        }
    }
    
    @Override
    protected void run(EditorPane pane, FormatActionRunInfo ari) {
        // styleText stays null for a removal request, so changeCssAttr clears the selected tag's
        // style instead of setting it.
        String styleText = null;
        if (ari.mTagToApply != null) {
            // Relies on getActionRunInfo setting style on every tag it builds.
            styleText = ari.mTagToApply.getAttributeValue("style").getString();
        }
        if (!CssActionsUtil.changeCssAttr(pane, styleText)) {
            super.run(pane, ari);
        }
    }
    
    private String getSelectedCssStyle(Document document, Range range) {
        // select style according to current document
        String styleText = null;
        TagElem selTag = DocEditorUtil.getRangeOneTag(document, range);
        if (selTag != null) {
            String styleAttrName = CssActionsUtil.getCssStyleAttrName(selTag);
            if (styleAttrName != null) {
                styleText = ElementUtil.getFixedAttrValue(selTag, styleAttrName);
            }
        }
        // Falls back to a span only when the selected tag gave no style text.
        if (styleText == null) {
            TagElem spanTag = null;
            // Walks up from the range's tag through its parents. It stops at the first span, at
            // the first element that is not a TagElem, or past the root.
            for (DocumentElement elem = DocEditorUtil.getRangeTag(document, range); 
                elem != null && elem instanceof TagElem; 
                elem = elem.getParent()) {
                if (ElementUtil.isSameTag(elem, null, "span")) {
                    spanTag = (TagElem) elem;
                    break;
                }
            }
            if (spanTag != null) {
                styleText = ElementUtil.getFixedAttrValue(spanTag, "style");
            }
        }
        return styleText;
    }
}
