/*
 * Edits an attribute whose value is a comma-separated list by opening a dialog with one labelled
 * field per item, each field backed by its own value editor from the subclass. The inner panel
 * splits the current value at commas through StringUtil.strToList, builds at least
 * getValuesMaxCount() fields (more when the value already holds more items) and fills the first
 * ones. getValuesStr joins the non-null field values with ", " to form the new attribute value.
 * Navigation goes through a single lazily created editor, handing it the first list item.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.swing.RowPanel;
import com.m7.util.SpringTableHelper;
import com.m7.util.StringUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jstudio.util.OkDialog;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.AttrEditorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

public abstract class MultiValueFieldsAttrEditor extends DefaultAttrEditor {
	public MultiValueFieldsAttrEditor(DocumentElement elem, TagAttribute ta) {
		super(elem, ta);
	}
    
    /**
     * Creates the editor once and caches it in mValueEditor; it serves only isNavigable and
     * navigateAttr, apart from the fresh editors the dialog builds on every customEdit.
     */
    private AttrEditor getValueEditor() {
        if (mValueEditor == null) {
            mValueEditor = createValueEditor();
        }
        return mValueEditor;
    }

    /**
     * The dialog treats this as the least number of fields to show; ValuesPanel raises it when the
     * current value already has more items.
     */
    protected abstract int getValuesMaxCount();
    protected abstract String getEditDlgDescription();
    protected abstract String getValueLabel();
    protected abstract AttrEditor createValueEditor();

	@Override
	public boolean hasCustomEditor() {
		return true;
	}
	
	@Override
	public AttributeValue customEdit() {
        ValuesPanel valuesPanel = new ValuesPanel();
        OkDialog dlg = new OkDialog(NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.actionsBaseName(), "multiValuesAttrEdit.title", getValueLabel()));
        valuesPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        dlg.addCenter(valuesPanel);
        dlg.pack();
        dlg.setVisible(true);
        // A cancelled dialog yields null, while a confirmed one always yields a non-null value.
        if (dlg.isCancelled()) {
            return null;
        }

        // getValuesStr returns null when every field's value is null; that case is turned into an
        // empty string here so null stays reserved for cancel.
        String valuesStr = valuesPanel.getValuesStr();
        if (valuesStr == null) {
            valuesStr = "";
        }
        return new AttributeValue(valuesStr);
	}

    @Override
    public boolean isNavigable() {
        return getValueEditor().isNavigable();
    }
    
    @Override
    public void navigateAttr() {
        // Only the first item is used for navigation; getFixedAttrValue resolves the element's
        // value before it is split, and a null list falls back to the default navigation.
        List values = StringUtil.strToList(ElementUtil.getFixedAttrValue(
                getElement(), getValue()), ',', true);
        if (values != null) {
            AttrEditor valueEditor = getValueEditor();
            valueEditor.setValue(new AttributeValue((String) values.get(0)));
            valueEditor.navigateAttr();
        }
        else {
            super.navigateAttr();
        }
    }

	private class ValuesPanel extends RowPanel {
		public ValuesPanel() {
	        AttributeValue av = getValue();
	        String valuesStr = av != null ? av.getString() : null;
	        
	        int maxCount = getValuesMaxCount();

	        // Example: with a maximum of 2, the value "a, b, c" gives 3 fields, while a null value
	        // gives an empty list and exactly 2 empty fields.
	        List values = StringUtil.strToList(valuesStr, ',', true);
	        if (values == null) {
	            values = Collections.EMPTY_LIST;
	        }
	        else {
	        	maxCount = Math.max(maxCount, values.size());
	        }
	        
	        String description = getEditDlgDescription();
	        if (description != null) {
	        	add(SwingUtil.createMultiLineLabel(description));
	        }

	        mAttrEditors = new AttrEditor[maxCount];
	        JPanel fieldsPanel = new JPanel(new SpringLayout());
	        SpringTableHelper tableHelper = new SpringTableHelper(fieldsPanel);
	        for (int i = 0; i < maxCount; i++) {
	            AttrEditor valueEditor = createValueEditor();
	            valueEditor.setModalEditing(true);
	            if (i < values.size()) {
	                AttributeValue value = new AttributeValue((String) values.get(i));
	                valueEditor.setValue(value);
	            }
	            mAttrEditors[i] = valueEditor;
	            
                // For a label "Name" and i = 1 this reads "Name 2:", so numbering starts at 1.
                String attrLabel = getValueLabel() + ' ' + (i + 1) + ':';
                fieldsPanel.add(new JLabel(attrLabel));
                // The +1 counts the JLabel added just above, because SpringTableHelper needs the
                // number of components in each row to lay out the grid.
                int countComponents = AttrEditorUtil.addEditorComponents(valueEditor, fieldsPanel) + 1;
                tableHelper.addRow(countComponents);
	        }
	        // Layout runs once, after every row has been added.
	        tableHelper.layout(0, 0, 10, 10);
	        add(fieldsPanel);
	    }
		
		/**
		 * Fields whose editor value is null are left out, so values x, null, y join to "x, y" with
		 * no empty slot.
		 */
		public String getValuesStr() {
	        List values = new ArrayList();
	        for (int i = 0; i < mAttrEditors.length; i++) {
	            AttributeValue av = mAttrEditors[i].getValue();
	            if (av != null) {
	                values.add(av.getString());
	            }
	        }
	        if (values.isEmpty()) {
	            return null;
	        }

	        return StringUtil.listToStr(values, ", ");
	    }

		/**
		 * Holds one editor per row in display order; it is sized and filled in the constructor.
		 */
		private AttrEditor[] mAttrEditors;
	}
	
	private AttrEditor			mValueEditor;
}
