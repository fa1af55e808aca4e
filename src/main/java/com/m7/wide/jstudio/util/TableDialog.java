/*
 * Shows a caller-supplied TableModel in a single-selection JTable above OkDialog's button strip,
 * with optional description text above the table. A row selection enables OK only when column 0 of
 * the selected row is non-null, and a double-click clicks OK. setSelected pre-selects the first
 * row whose value in a given column equals an object, and getSelected reads any column of the
 * selected row back out. Both map between values and rows by scanning the model directly.
 */
package com.m7.wide.jstudio.util;

import com.m7.swing.RowPanel;
import com.m7.util.SwingUtil;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 *  Useful dialog with a TableModel and 3 buttons at bottom.
 */
public class TableDialog extends OkDialog
{
    private JTable mTable;
    private RowPanel mContentPanel;
    private TableModel mTableModel;

    public TableDialog(TableModel model, String title)
    {
        this(model, title, null);
    }

    public TableDialog(TableModel model, String title, String description)
    {
        super(title);

        mTableModel = model;
        mTable = new JTable(mTableModel);
        // Single selection keeps getSelectedRow meaningful, since it returns only one row.
        mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mTable.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                handleMousePressed(e);
            }
        });

        mTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                handleSelection();
            }
        });

        mContentPanel = createPanel(description);
        addCenter(mContentPanel);
        getOkButton().setEnabled(false); // no selection

        pack();
    }

    private void handleMousePressed(MouseEvent e)
    {
        // doClick does nothing while OK is disabled, so a double-click without a valid selection
        // does not close the dialog.
        if (e.getClickCount() == 2)
        {
            // dismiss dialog
            getOkButton().doClick();
        }
    }

    /**
     * Linear scan that picks the first matching row using equals. For example, sel "b" in column 0
     * of rows a, b, b selects row 1. A null sel, or no match, clears the selection, which in turn
     * disables OK.
     */
    public void setSelected(Object sel, int column)
    {
        int row = -1;
        if (sel != null)
        {
            int n = mTableModel.getRowCount();
            for (int i = 0; i < n; i++)
            {
                if (sel.equals(mTableModel.getValueAt(i, column)))
                {
                    row = i;
                    break;
                }
            }
        }

        if (row != -1)
        {
            mTable.setRowSelectionInterval(row, row);
        }
        else
        {
            mTable.clearSelection();
        }
    }

    /**
     * Returns null when no row is selected; otherwise it returns the model value at that row and
     * column, which may itself be null.
     */
    public Object getSelected(int column)
    {
        int row = mTable.getSelectedRow();
        if (row < 0)
        {
            // nothing selected
            return null;
        }
        return mTableModel.getValueAt(row, column);
    }

    private void handleSelection()
    {
        // Column 0 decides whether OK is enabled, whatever column the caller later reads with
        // getSelected.
        boolean valid = (getSelected(0) != null);
        getOkButton().setEnabled(valid);
    }

    /**
     *  Creates panel to hold all the controls.
     */
    private RowPanel createPanel(String description)
    {
        RowPanel panel = new RowPanel();
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));

        JScrollPane scroller = new JScrollPane(mTable)
        {
            // Fixed 300x310 preferred size, so pack gives the same table area regardless of how
            // many rows or columns the model has.
            public Dimension getPreferredSize()
            {
                return new Dimension(300, 310);
            }
        };

        if (description != null)
        {
            JTextPane label = SwingUtil.createMultiLineLabel(description);
            panel.add(label);
            panel.addWithSpacing(scroller, 3);
        }
        else
        {
            panel.add(scroller);
        }

        return panel;
    }
}
