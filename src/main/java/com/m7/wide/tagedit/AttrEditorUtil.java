/*
 * Helpers that place an attribute editor's components into a panel and run an attribute's custom
 * editor without an open tag editor.
 */
package com.m7.wide.tagedit;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.TagElem;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class AttrEditorUtil {
    /**
     * Adds the components in list order and returns how many were added, or 0 for a null editor;
     * each list item must be a JComponent, or the cast fails.
     */
    public static int addEditorComponents(AttrEditor editor, JPanel panel) {
        if (editor == null)
            return 0;
        List comps = editor.getEditorComponents();
        int count = comps.size();
        for (int i = 0; i < count; i++) {
            JComponent comp = (JComponent) comps.get(i);
            panel.add(comp);
        }
        return count;
    }
    
    public static AttributeValue customEdit(TagElem tag, String attrName, String initialValue) {
        TagEditor te = TagEditorFactory.createTagEditor(tag);
        // force lazy create of panel,attr editor
        te.getInsertPanel(null);
        AttrEditor ae = te.getAttrEditor(attrName);
        // Without an initial value, the editor keeps whatever value it was created with.
        if (initialValue != null)
            ae.setValue(new AttributeValue(initialValue));
        return ae.customEdit();
    }
}
