package com.m7.swing.treetable;

import javax.swing.tree.TreeModel;

/**
 *
 * Models the data of a tree table. This also inherits TreeModel
 * to provide the tree.
 *
 */
public interface TreeTableModel extends TreeModel {
    /**
     * Returns the number of available columns.
     */
    public int getColumnCount();
    /**
     * Returns the name for a particular column.
     */
    public String getColumnName(int column);
    /**
     * Returns the type for a particular column.
     */
    public Class getColumnClass(int column);
    /**
     * Returns the value to be displayed for node <code>node</code>,
     * at column number <code>column</code>.
     */
    public Object getValueAt(Object node, int column);
    /**
     * Indicates whether the the value for node <code>node</code>,
     * at column number <code>column</code> is editable.
     */
    public boolean isCellEditable(Object node, int column);
    /**
     * Sets the value for node <code>node</code>,
     * at column number <code>column</code>.
     */
    public void setValueAt(Object aValue, Object node, int column);
}
