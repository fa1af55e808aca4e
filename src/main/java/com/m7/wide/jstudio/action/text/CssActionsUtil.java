/*
 * Static helpers that the CSS actions use to read and write a selection's style class and inline
 * style. When DocEditorUtil.getRangeOneTag returns a tag for the selection, the helpers work on
 * that tag's own attribute. The attribute's name comes from scanning the tag definition for the
 * right subtype. When no such tag or attribute exists, the change methods return false so callers
 * can fall back to span-based formatting.
 */
package com.m7.wide.jstudio.action.text;

import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.html.format.CommonFormatTagsComputer;

import java.util.List;
import java.util.Map;

class CssActionsUtil {

    /**
     * Returns the style classes that the document style offers for span elements;
     * getPossibleStyleClasses decides the map's keys and values.
     */
    public static Map getCssClasses(EditorPane pane) {
        Document document = pane.getDocument();        
        return document.getDocumentStyle().getPossibleStyleClasses("span");
    }

    /**
     * Reads the class of the selected tag first, through its subtype-based attribute name. Only
     * when that gives null does it look for a span among the common format tags and read that
     * span's literal class attribute. Returns null when neither source has a value.
     */
    public static String getCommonCssClassName(EditorPane pane) {
        String spanClass = null;
        Range selRange = pane.getSelectionRange();
        TagElem selTag = DocEditorUtil.getRangeOneTag(pane.getDocument(), selRange);
        if (selTag != null) {
            String styleClassAttrName = getCssClassAttrName(selTag);
            if (styleClassAttrName != null) {
                spanClass = ElementUtil.getFixedAttrValue(selTag, styleClassAttrName);
            }
        }
        if (spanClass == null) {
            CommonFormatTagsComputer cftc = new CommonFormatTagsComputer(
                pane.getDocument(),
                selRange);
            List commonFormatTags = cftc.getCommonTags();
            TagElem spanTag = FormatActionStateComputer.findCommonTag(
                "span", commonFormatTags);
            if (spanTag != null) {
                spanClass = ElementUtil.getFixedAttrValue(spanTag, "class");
            }
        }
        return spanClass;
    }
    
    /**
     * Names the attribute with subtype style-class, preferring one called styleClass; null when
     * the definition has none.
     */
    public static String getCssClassAttrName(TagElem tag) {
        return getSubTypeAttrName(tag, 
            "style-class", "styleClass");
    }

    /**
     * Same lookup for subtype style, preferring an attribute called style.
     */
    public static String getCssStyleAttrName(TagElem tag) {
        return getSubTypeAttrName(tag, 
            "style", "style");
    }
    
    /**
     * Scans the definition's attributes in order. A matching-subtype attribute named
     * commonAttrName returns at once; otherwise the first matching-subtype attribute is kept.
     * Example: [cls, styleClass], both style-class, with commonAttrName styleClass gives
     * styleClass; [cls] alone gives cls; no attribute of that subtype gives null.
     */
    private static String getSubTypeAttrName(
        TagElem tag, String subType, String commonAttrName) {
        String name = null;
        List attributes = tag.getTagDefinition().getAttributes();
        int count = attributes.size();
        for (int i = 0; i < count; ++i) {
            TagAttribute attr = (TagAttribute) attributes.get(i);
            if (subType.equals(attr.getSubType())) {
                String attrName = attr.getName();
                if (attrName.equals(commonAttrName)) {
                    return attrName;
                }
                // Only the first match is remembered, so a later attribute with the preferred name
                // can still win.
                if (name == null) {
                    name = attrName;
                }
            }
        }
        return name;
    }
    
    /**
     * Sets the class attribute on the selected tag, or clears it when className is null. It then
     * reselects the whole element, from its model offset over its total length. Returns false and
     * changes nothing when there is no such tag or no class attribute.
     */
    public static boolean changeCssClassAttr(EditorPane pane, String className) {
        TagElem selTag = DocEditorUtil.getRangeOneTag(pane.getDocument(), pane.getSelectionRange());
        if (selTag != null) {
            String styleClassAttrName = getCssClassAttrName(selTag);
            if (styleClassAttrName != null) {
                AttributeValue av = (className != null) ? new AttributeValue(className) : null;
                selTag.setAttributeValue(styleClassAttrName, av);
                pane.setSelectionRange(
                    new Range(
                        selTag.getModelOffset(), 
                        ElementUtil.getTotalElemLen(selTag)));
                return true;
            }
        }

        return false;
    }
    
    /**
     * Same steps as changeCssClassAttr but for the inline style attribute; a null styleText clears
     * it.
     */
    public static boolean changeCssAttr(EditorPane pane, String styleText) {
        TagElem selTag = DocEditorUtil.getRangeOneTag(pane.getDocument(), pane.getSelectionRange());
        if (selTag != null) {
            String styleAttrName = getCssStyleAttrName(selTag);
            if (styleAttrName != null) {
                AttributeValue av = (styleText != null) ? new AttributeValue(styleText) : null;
                selTag.setAttributeValue(styleAttrName, av);
                pane.setSelectionRange(
                    new Range(
                        selTag.getModelOffset(), 
                        ElementUtil.getTotalElemLen(selTag)));
                return true;
            }
        }
        
        return false;
    }
}
