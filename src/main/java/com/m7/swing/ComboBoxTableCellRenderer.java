package com.m7.swing;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell as a combo box showing the cell value among the given values.
 */
public class ComboBoxTableCellRenderer extends JComboBox implements TableCellRenderer
{
    public ComboBoxTableCellRenderer(String[]  values)
    {
        super(values);
    }

    public Component  getTableCellRendererComponent(JTable  table, Object  value,
        boolean  isSelected, boolean  hasFocus, int  row, int  column)
    {
        if (isSelected)
            {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
            }
        else
            {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
            }
        setSelectedItem(value);
        return this;
    }
}
