/*
 * Adds drag-and-drop row reordering to a JTable. The constructor sets `RowTransferHandler` as the
 * drag source and installs a drop listener. The listener records the selected span on `dragEnter`
 * and draws an XOR insertion line during `dragOver`. On drop it calls the model's `moveRows`, then
 * reselects the rows it reports. Selection must be single or single-interval, so the first and
 * last selected rows bound a contiguous block.
 */
package com.m7.swing;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * Enables drag and drop row moving for tables
 * @see RowTransferHandler
 */
public class TableMoverHandler
{
    private final JTable mTable;
    
    public TableMoverHandler(JTable table)
    {
        mTable = table;
        assert table.getSelectionModel().getSelectionMode() != ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
        
        mTable.setDragEnabled(true);
        
        DropTargetListener dropTargetListener = new TableDropTargetListener();
        DropTarget dropTarget = new DropTarget(table, dropTargetListener);
        mTable.setDropTarget(dropTarget);
        
        mTable.setTransferHandler(new RowTransferHandler(table));
    }
    
    class TableDropTargetListener implements DropTargetListener {
        private int mMinRow;
        private int mMaxRow;
        /**
         * The row the insertion line is currently drawn after, or EMPTY when no line is shown.
         */
        private int mRow = EMPTY;
        private static final int WIDTH = 3;
        /**
         * -2 is used because -1 already means "before the first row".
         */
        private static final int EMPTY = -2;
        
        /**
         * Drawing is XOR, so drawing a row twice erases it. The old line is redrawn to remove it
         * before the new one is drawn.
         */
        private void setRow(int row) {
            if (row == mRow) { return; }
            
            if (mRow != EMPTY) {
                drawRow(mRow);
            }
            
            if (row != EMPTY) {
                drawRow(row);
            }
            mRow = row;
        }
        
        /**
         * Draws a 3-pixel bar along the bottom of the given row. For -1 it draws along the top of
         * row 0.
         */
        private void drawRow(int row) {
            Graphics g = mTable.getGraphics();
            g.setColor(UIManager.getColor("Table.foreground"));
            g.setXORMode(UIManager.getColor("Table.background"));
        
            Rectangle rect;
            if (row != -1) {
                rect = mTable.getCellRect(row, 0, true);
                rect.y += rect.height - WIDTH;
                rect.height = WIDTH;
            } else {
                rect = mTable.getCellRect(0,0,true);
                rect.height = WIDTH;
            }
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
            g.setPaintMode();
        }

        /**
         * A point in the upper half of row 0 returns -1, meaning the top. Points outside all rows
         * return EMPTY.
         */
        private int getClosestRow(Point pt) {
            int row = mTable.rowAtPoint(pt);
            if (row == 0) {
                if (pt.y < mTable.getRowHeight(0)/2) {
                    return -1;
                }
            } else if (row == -1) {
                return EMPTY;
            }
            return row;
       }
        
        /**
         * For selected rows 3..5, targets 2 through 5 are rejected, since dropping inside or
         * directly around the block would not move it. Targets -1 to 1 and 6 and above are
         * accepted.
         */
        private boolean isRowValid(int row) {
            if (row == EMPTY) { return false; }
            
            return mMinRow - 1 > row || row > mMaxRow;
        }
        
        public void drop(DropTargetDropEvent dtde) {
            int row = getClosestRow(dtde.getLocation());
            setRow(EMPTY);
            
            if (!isRowValid(row)) {
                return;
            }
            
            // Models that do not implement TableMover ignore the drop. The line has already been
            // erased either way.
            if (mTable.getModel() instanceof TableMover) {
                int[] bounds = ((TableMover)mTable.getModel()).moveRows(mTable.getSelectedRows(), row);
                mTable.getSelectionModel().setSelectionInterval(bounds[0], bounds[1]);
            }
        }
        
        public void dragEnter(DropTargetDragEvent dtde) {
            final int[] rows = mTable.getSelectedRows();
            mMinRow = rows[0];
            mMaxRow = rows[rows.length - 1];
            
            mRow = EMPTY;
        }
        
        public void dragExit(DropTargetEvent dte) {
            setRow(EMPTY);
        }
        
        public void dragOver(DropTargetDragEvent dtde) {
            int row = getClosestRow(dtde.getLocation());
            if (isRowValid(row)) {
                dtde.acceptDrag(DnDConstants.ACTION_MOVE);
                setRow(row);
            } else {
                dtde.rejectDrag();
                setRow(EMPTY);
            }
        }
        
        public void dropActionChanged(DropTargetDragEvent dtde) {}
    }
}
