package com.m7.wide.jstudio.tags.table;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.AttrEditorListener;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

/**
 * <code>RowCellEditor</code> implements the actual AttrEditor cell editor in an
 * AttrTable.
 */
public class RowCellEditor extends DefaultCellEditor
{
    /**
     * Every editing call below goes to this AttrEditor, so it holds the value being edited.
     */
    protected AttrEditor mEditor;

    public RowCellEditor(AttrEditor editor)
    {
        // Use fake editor, real editing support by AttrEditor.

        super(new JTextField());
        mEditor = editor;

        // Combine generic editor components and AttrEditor's components to
        // create the final editor component. Bind a few listeners and allow
        // single mouse click to begin editing (rather than double click
        // default).

        List comps = mEditor.getEditorComponents();
        // The editor must supply at least one component. Each further one is wrapped with the
        // result so far in a BorderLayout panel, the result in CENTER and the new one in EAST; for
        // A, B, C this gives [[A | B] | C].
        JComponent result = (JComponent) comps.get(0);
        int count = comps.size();
        
        for (int i = 1; i < count; i++)
        {
            JComponent comp = (JComponent) comps.get(i);
            result = addComponents(result, comp);
        }

        editorComponent = result;
        setClickCountToStart(1);

        // Direct access to AttrEditor, bypass DefaultCellEditor EditDelagate.

        delegate = new DefaultCellEditor.EditorDelegate()
        {
            // DefaultCellEditor routes getting and setting the cell value through its delegate, so
            // the AttrEditor alone holds the edited value.
            public void setValue(Object value)
            {
                mEditor.setValue((AttributeValue) value);
            }

            public Object getCellEditorValue()
            {
                return mEditor.getValue();
            }
        };

        // Any change the AttrEditor reports ends the edit at once and pushes its value into the
        // table model.
        mEditor.addAttrEditorListener(new AttrEditorListener()
            {
                public void attrChanged(ChangeEvent e)
                {
                    stopCellEditing();
                }

                public void attrFocusGained(AttrEditor editor)
                {
                }
            });
    }

    private JComponent addComponents(JComponent comp1, JComponent comp2)
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(comp1, BorderLayout.CENTER);
        panel.add(comp2, BorderLayout.EAST);
        return panel;
    }
}
