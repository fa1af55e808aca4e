/*
 * Wraps a JTable over an EditableTableModel in a panel. When the model reports itself editable, it
 * also adds a column of insert and remove buttons on the east side. Insert asks the model for an
 * empty row, announces it, then scrolls to the new row and starts editing its first cell. Remove
 * deletes the selected rows from the highest index down and then reselects a nearby row. The
 * table's scroll pane reports a preferred height from the row count, kept between mMinRow and
 * mMaxRow. Any open cell edit is committed through stopEditing before rows change or the panel is
 * disabled.
 */
package com.m7.swing;

import com.m7.swing.resources.ResourceKeys;
import com.m7.wide.CoreResourceUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

    /**
     * Several methods cast the table's model back to EditableTableModel, so the model passed to
     * the constructor must stay the table's model.
     */
    public class EditableTable
        extends JPanel
    {
        //////////////////////////////////////////////////
        //
        //  Fields
        //
        //////////////////////////////////////////////////

        private JButton         mInsertButton  =null;
        /**
         * Both buttons stay null when the model was not editable at construction; setEnabled uses
         * mInsertButton alone to tell whether the buttons exist.
         */
        private JButton         mRemoveButton  =null;
        private JTable          mTableList     =null;


        //////////////////////////////////////////////////
        //
        //  Constructors
        //
        //////////////////////////////////////////////////

        public EditableTable(EditableTableModel  model)
        {
            setLayout(new BorderLayout(0,0));
            setSize(200,280);

            // Cell selection lets a single cell be picked, while the selection listener below
            // still tracks the selected row.
            mTableList  =new JTable(model);
            mTableList.setCellSelectionEnabled(true);

            // The editable flag is read only once, here, so the buttons are present or absent for
            // the life of the panel.
            if (model.isEditable())
                {
                RowPanel  buttonPanel  =new RowPanel(5);

                // RowPanel(5) gives each button a 5 pixel top gap, and addWithIndent adds this 4
                // pixel left inset.
                final int          INDENT  =4;

                mInsertButton  =new JButton(
                                      CoreResourceUtil.getInstance().
                                          getMessage(
                                              ResourceKeys.baseName(),
                                              "editable.list.add"
                                              ));
                mInsertButton.setMargin(new Insets(2,2,2,2));
                buttonPanel.addWithIndent(mInsertButton,INDENT);

                mRemoveButton  =new JButton(
                                      CoreResourceUtil.getInstance().
                                          getMessage(
                                              ResourceKeys.baseName(),
                                              "editable.list.remove"
                                              ));
                mRemoveButton.setMargin(new Insets(2,2,2,2));
                // The button starts disabled because nothing is selected yet; the selection
                // listener turns it on once a row is selected.
                mRemoveButton.setEnabled(false);
                buttonPanel.addWithIndent(mRemoveButton,INDENT);
                add("East",buttonPanel);

                mInsertButton.addActionListener(
                    new ActionListener()
                    {
                        public void actionPerformed(ActionEvent  e)
                        {
                            insertButtonClicked(e);
                        }
                    });
                mRemoveButton.addActionListener(
                    new ActionListener()
                    {
                        public void actionPerformed(ActionEvent  e)
                        {
                            removeButtonClicked(e);
                        }
                    });
                // getSelectedRow returns -1 when nothing is selected, so the remove button is
                // enabled exactly while some row is selected.
                mTableList.getSelectionModel().
                    addListSelectionListener(
                        new ListSelectionListener()
                        {
                            public void valueChanged(ListSelectionEvent  e)
                            {
                                mRemoveButton.setEnabled(
                                    mTableList.getSelectedRow()>=0);
                            }
                        });
                }

            // Make table scroll only when it gets too large.
            //
            JScrollPane   tableScrollPane  =new JScrollPane(mTableList)
                {
                    // Only the height is replaced; the width stays whatever the scroll pane
                    // computes.
                    public Dimension getPreferredSize()
                    {
                        Dimension  d  =super.getPreferredSize();

                        return findPreferredSize(d);
                    }

                    // A JScrollPane is normally a validate root, which would stop a revalidate at
                    // the pane; returning false lets size changes reach the enclosing layout so
                    // the pane can grow or shrink as rows change.
                    public boolean isValidateRoot()
                    {
                        return false;
                    }
                };

            add("Center",tableScrollPane);
        }

        //////////////////////////////////////////////////
        //
        //  Public Methods
        //
        //////////////////////////////////////////////////

        public JTable  getTable()
        {
            return mTableList;
        }

        public EditableTableModel  getTableModel()
        {
            return (EditableTableModel)mTableList.getModel();
        }

        /**
         * When disabling, a pending edit is stopped first so it is committed before the table
         * stops taking input.
         */
        public void  setEnabled(boolean  b)
        {
            super.setEnabled(b);

            if (!b)
                stopEditing();

            mTableList.setEnabled(b);

            // Enabling turns the remove button back on even when no row is selected.
            if (null!=mInsertButton)
                {
                mInsertButton.setEnabled(b);
                mRemoveButton.setEnabled(b);
                }
        }


        //////////////////////////////////////////////////
        //
        //  Implementation Methods
        //
        //////////////////////////////////////////////////

        // Extra height added to the rows' height for the preferred size.
        private static final int  BUFFER  =12;

        /**
         * A minimum and maximum number of rows are used to size the table, 4 and 8 by default. If
         * min exceeds max, min wins because it is applied last.
         */
        private int   mMinRow  =4;
        private int   mMaxRow  =8;

        /**
         * Sets the height in the given Dimension and returns it. It counts one spare row beyond
         * the data, caps that at mMaxRow, then raises it to mMinRow. With row height 16 and margin
         * 1: 3 rows gives min(4,8)=4, max(4,4)=4, so 17*4+12=80; 10 rows gives min(11,8)=8, so
         * 17*8+12=148.
         */
        protected Dimension  findPreferredSize(Dimension  d)
        {
            int  rows  =Math.min(1+mTableList.getRowCount(),mMaxRow);

            rows  =Math.max(rows,mMinRow);
            d.height  =(  mTableList.getRowHeight()
                        + mTableList.getRowMargin()) *
                       rows +  BUFFER;

            return d;
        }

        /**
         * col indexes the column model, which follows view order. A null renderer or editor leaves
         * the column's current one in place.
         */
        public void  setType(
            int                 col,
            TableCellRenderer   renderer,
            TableCellEditor     editor)
        {
            TableColumn  column  =mTableList.getColumnModel().getColumn(col);

            if (null!=renderer)
                column.setCellRenderer(renderer);

            if (null!=editor)
                column.setCellEditor(editor);
        }

        public TableColumn  getTableColumn(int  col)
        {
            return mTableList.getColumnModel().getColumn(col);
        }

        /**
         * With no edit open, getCellEditor returns null and nothing happens.
         */
        public void stopEditing()
        {
            TableCellEditor  editor  =mTableList.getCellEditor();

            if (null!=editor)
                editor.stopCellEditing();
        }

        /**
         * Scrolls the last row's first cell into view. With startEdit set, it also tries to edit
         * that cell. Only when editing actually starts is the row selected and focus given to the
         * editor; a non-editable cell leaves the selection unchanged.
         */
        private void showLastRow(boolean  startEdit)
        {
            int     lastRow    =mTableList.getRowCount()-1;
            Rectangle  bounds  =mTableList.getCellRect(lastRow,0,true);

            if (null!=bounds)
                mTableList.scrollRectToVisible(bounds);

            if (startEdit)
                {
                // editCellAt returns false when the cell is not editable or no editor can be made.
                boolean        editing  =mTableList.editCellAt(lastRow,0);

                if (editing)
                    {
                    mTableList.setRowSelectionInterval(lastRow,lastRow);
                    mTableList.getEditorComponent().requestFocus();
                    }
                }
        }

        /**
         * Stops any edit first, so a value typed into an existing row is committed before the row
         * count changes.
         */
        private void  insertButtonClicked(ActionEvent  e)
        {
            stopEditing();

            EditableTableModel    model  =(EditableTableModel)
                                              mTableList.getModel();

            // The insert event below names the last row, so addEmptyRow is expected to append at
            // the end.
            model.addEmptyRow();

            int       lastIndex  =mTableList.getRowCount()-1;

            model.fireTableRowsInserted(lastIndex,lastIndex);

            showLastRow(true);
        }

        private void  removeButtonClicked(ActionEvent  e)
        {
            stopEditing();

            // JTable returns the selected rows in ascending order, which is why the loop below
            // walks the array backwards.
            int[]        rows =mTableList.getSelectedRows();

            if ((null!=rows) &&
                (rows.length > 0))
                {
                EditableTableModel  model  =(EditableTableModel)
                                                mTableList.getModel();

                // Remove from the highest row first so lower indices stay valid.
                //
                for (int i=rows.length-1;i>=0;i--)
                    model.removeRow(rows[i]);

                // A full data-changed event makes JTable clear its selection, so a row is
                // reselected afterwards.
                model.fireTableDataChanged();

                int      count  =model.getRowCount();

                if (count > 0)
                    {
                    int  selectRow   =rows[0];

                    // The reselected row keeps the first removed index when it is still in range,
                    // otherwise it becomes the new last row. For example, removing rows {2,5} of 6
                    // leaves 4 rows and selects row 2; removing {4,5} of 6 leaves 4, so 4 is
                    // clamped to 3.
                    if (selectRow >= count)
                        selectRow  =count -1;

                    mTableList.setRowSelectionInterval(selectRow,selectRow);
                    }
                }
        }

    //////////////////////////////////////////////////
    //
    //  Accessor Methods
    //
    //////////////////////////////////////////////////

        /**
         * Get the maximum number of rows used to size the table.
         *
         * @return Max number of rows
         */
        public int  getMaxRow()
        {
            return mMaxRow;
        }

        /**
         * Set the maximum number of rows used to size the table.
         *
         * @param i Max number of rows
         */
        public void  setMaxRow(int  i)
        {
            mMaxRow  =i;
        }

        /**
         * Get the minimum number of rows used to size the table.
         *
         * @return Min number of rows
         */
        public int  getMinRow()
        {
            return mMinRow;
        }

        /**
         * Set the minimum number of rows used to size the table.
         *
         * @param i Min number of rows
         */
        public void  setMinRow(int  i)
        {
            mMinRow  =i;
        }
    }
