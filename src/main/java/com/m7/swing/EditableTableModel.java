/*
 * A table model whose single flag, fixed at construction and true by default, makes every cell
 * editable or none. EditableTable reads that flag to decide whether to show its buttons.
 * Subclasses hold the row data and supply removeRow and addEmptyRow; EditableTable fires the table
 * events itself after calling them.
 */
package com.m7.swing;

import javax.swing.table.AbstractTableModel;

public abstract class EditableTableModel
    extends AbstractTableModel
{
    //////////////////////////////////////////////////
    //
    //  Fields
    //
    //////////////////////////////////////////////////

    boolean  mEditable;

    //////////////////////////////////////////////////
    //
    //  Constructors
    //
    //////////////////////////////////////////////////

    public EditableTableModel()
    {
        this(true);
    }

    public EditableTableModel(boolean  editable)
    {
        mEditable  =editable;
    }


    //////////////////////////////////////////////////
    //
    //  Methods
    //
    //////////////////////////////////////////////////

    public boolean  isCellEditable(int  row,int  col)
    {
        return isEditable();
    }

    public boolean           isEditable()
    {
        return mEditable;
    }

    public abstract void  removeRow(int  row);
    public abstract void  addEmptyRow();
}
