/*
 * Builds tool tip text for a document element. A tag element gets its qualified name in bold, its
 * tag library URI, a table of its attributes sorted by name and, optionally, the tag's
 * description. Script, expression and comment elements show their text shortened through
 * StringUtil.truncate with a limit of 200. Any other element type leaves the text empty.
 */
package com.m7.wide.tagedit;

import com.m7.swing.StyledToolTipText;
import com.m7.util.StringUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibrary;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tool tip text describing a document element.
 */
public class ElemToolTipText extends StyledToolTipText {
    /**
     * Limit passed to StringUtil.truncate for each attribute value in the tag table.
     */
    protected static final int MAX_ATTR_VAL_LEN = 50;
    protected static final int MAX_SERVER_SCRIPT_LEN = 200;
    
    public ElemToolTipText(DocumentElement elem) {
        // Includes the tag description by default.
        this(elem, true);
    }
    
    public ElemToolTipText(DocumentElement elem, boolean includeTagDesc) {
        int elemType = elem.getType();
        // 3 is a tag element; 9, 10 and 7 are shown as trimmed text
        if (elemType == DocumentElement.TAG_ELEMENT)
            computeTagToolTip((TagElem) elem, includeTagDesc);
        else if (elemType == DocumentElement.SERVER_SCRIPT_ELEMENT ||
                 elemType == DocumentElement.EXPRESSION_ELEMENT ||
                 elemType == DocumentElement.COMMENT_ELEMENT)
            appendTrimmed(elem.getText(), MAX_SERVER_SCRIPT_LEN);
    }
    
    private void computeTagToolTip(TagElem elem, boolean includeTagDesc) {
        TagDefinition td = elem.getTagDefinition();
        String tagName = td.getName();
        // A br tag produces no text at all, not even its name.
        if (tagName.equals("br"))
            return; // do not show tool tip for br
        String prefix = elem.getTagPrefix();
        // With prefix c and tag name out, the bold heading reads c:out.
        if (prefix != null)
            tagName = prefix + ":" + tagName;
        appendStyled(tagName, Font.BOLD);

        // Append the URI of the taglib to the tool tip
        TagLibrary tl = ElementUtil.getTagLib(elem);
        if (tl != null) {
            String relativeUri = elem.getDocument().getWebApp().makeAbsoluteUri(tl.getUrl());
            // The URI part is skipped when no tag library is found or when makeAbsoluteUri gives
            // null.
            if (relativeUri != null)
                append(" (" + relativeUri + ")");
        }


        List names = elem.getAttributeNames();
        int count = names.size();
        if (count != 0) {
            append("<table border=0 cellpadding=1>", true);
            // Only the copy is sorted, so the list returned by getAttributeNames keeps its order.
            List sortedNames = new ArrayList(names);
            Collections.sort(sortedNames);
            for (int i = 0; i < count; i++) {
                append("<tr><td>", true);
                String attrName = (String) sortedNames.get(i);
                appendColored(attrName + ":", "#00008B");
                append("</td><td>", true);
                // A null value string adds nothing to its cell, because appendTrimmed ignores
                // null.
                appendTrimmed(elem.getAttributeValue(attrName).getString(), MAX_ATTR_VAL_LEN);
                append("</td>", true);
            }
            append("</table>", true);
        }
        
        if (includeTagDesc) {
            String desc = td.getDescription();
            if (desc != null) {
                // The description goes on a new line after the table, and only when the caller
                // asked for it and the definition has one.
                newLine();
                appendMultiLine(desc, true);
            }
        }
    }
    
    protected void appendTrimmed(String text, int maxLen) {
        if (text == null)
            return;
        append(StringUtil.truncate(text, maxLen));
    }
}
