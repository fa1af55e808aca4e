/*
 * Lets the user choose a style class in a StyleClassAttrEditor dialog, starting from the class
 * already on the selection. On run it first sets the class on the selected tag through
 * CssActionsUtil. When that returns false, the base class wraps the selection in a span with the
 * chosen class.
 */
package com.m7.wide.jstudio.action.text;

import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.jstudio.tags.attredit.StyleClassAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagElem;

public class SpanClassDialogAction extends FormatAction {

    public SpanClassDialogAction(String id, String name) {
        super(id, name);
    }

    @Override
    protected FormatActionRunInfo getActionRunInfo(EditorPane pane) {
        Document document = pane.getDocument();
        String spanClass = CssActionsUtil.getCommonCssClassName(pane);
        String newSpanClass = selectStyle(document, spanClass);
        // A null choice returns null, and FormatAction.run then does nothing.
        if (newSpanClass == null) {
            return null;
        }
        TagElem tag = document.createTagElement(null, "span");
        tag.setAttributeValue("class", new AttributeValue(newSpanClass));
        return new FormatActionRunInfo(tag);
    }
    
    @Override
    protected void run(EditorPane pane, FormatActionRunInfo ari) {
        String cssClass = null;
        if (ari.mTagToApply != null) {
            // Every tag this action builds has class set, so the value is present here.
            cssClass = ari.mTagToApply.getAttributeValue("class").getString();
        }
        if (!CssActionsUtil.changeCssClassAttr(pane, cssClass)) {
            super.run(pane, ari);
        }
    }

    
    private String selectStyle(Document document, String initialClassName) {
        // A temporary span supplies the class attribute definition the editor needs; the shown
        // code never inserts it into the document.
        TagElem spanTag = document.createTagElement(null, "span");
        StyleClassAttrEditor attrEditor = new StyleClassAttrEditor(spanTag, 
            spanTag.getTagDefinition().getAttribute("class"));
        if (initialClassName != null) {
            attrEditor.setValue(new AttributeValue(initialClassName));
        }
        // A null result from customEdit gives no class and ends the action.
        AttributeValue av = attrEditor.customEdit();
        if (av == null) {
            return null;
        }
        return av.getString();
    }
}
