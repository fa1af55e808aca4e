/*
 * Builds a table cell editor whose component is a panel holding the editor's own text field and a
 * "..." button. The button hands the field's current text to the TableCellModifier; a non-null
 * answer replaces the text and stops editing at once, which commits it to the table.
 * getTableCellEditorComponent lets the superclass load the cell value into the field, then returns
 * the panel, so the table shows both controls.
 */
package com.m7.wide.jstudio.converter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Cell editor made of a text field and a "..." button; the button hands the cell text to the
 * TableCellModifier and puts what it returns into the cell (null leaves the text unchanged).
 */
public class BaseCellEditor extends DefaultCellEditor
{
    private TableCellModifier mModifier;
    private JPanel mPanel = new JPanel(new BorderLayout());

    public BaseCellEditor(TableCellModifier modifier)
    {
        super(new JTextField());
        mModifier = modifier;
        // A single click starts editing, so the button appears on the first click into the cell.
        setClickCountToStart(1);

        JButton button = new JButton("...");
        button.setMargin(new Insets(0, 2, 0, 2));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // getComponent is the text field given to the superclass constructor, which the
                // panel also holds.
                JTextField field = (JTextField)getComponent();
                String value = mModifier.editCell(field.getText());
                if (value != null)
                {
                    field.setText(value);
                    // Stopping here commits the modifier's answer without the user pressing Enter.
                    stopCellEditing();
                }
            }
        });
        mPanel.add(getComponent(), BorderLayout.CENTER);
        mPanel.add(button, BorderLayout.EAST);
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int column)
    {
        super.getTableCellEditorComponent(table, value, isSelected, row, column);
        return mPanel;
    }
}
