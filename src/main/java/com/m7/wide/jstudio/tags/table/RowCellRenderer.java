package com.m7.wide.jstudio.tags.table;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.tagedit.AttrEditor;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * <code>RowCellRenderer</code> implements the cell renderer for an AttrEditor
 * cell in an AttrTable.
 */
public class RowCellRenderer extends DefaultTableCellRenderer
{
    private AttrEditor mEditor;

    public RowCellRenderer(AttrEditor editor)
    {
        mEditor = editor;
    }

    /**
     * Configure the cell with the actual text (and icon, if any) from the
     * renderer AttrEditor.
     */
    protected void setValue(Object value)
    {
        // One AttrEditor is reused for every cell painted, so its value is overwritten on each
        // call. Cell values must be AttributeValue instances.
        mEditor.setValue((AttributeValue) value);
        setText(mEditor.getRenderingText());
        setIcon(mEditor.getRenderingIcon());
    }
}
