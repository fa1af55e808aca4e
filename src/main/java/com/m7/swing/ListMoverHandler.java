/*
 * Lets the user reorder a JList's contiguous selection by dragging it within the same list. The
 * constructor turns on dragging, installs a drop listener and a RowTransferHandler to start the
 * drag. During a drag the listener finds the drop gap under the pointer and marks it with an XOR
 * bar. On drop it removes the selected items from the model's list, reinserts them at the new
 * position, reports the move through rowsMoved and reselects them. The list's model must implement
 * ListMoverModel.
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
import java.util.List;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

public class ListMoverHandler
{
    //////////////////////////////////////////////////
    //
    //  Constructors
    //
    //////////////////////////////////////////////////

    public ListMoverHandler(JList  list)
    {
        mList  =list;

        // The drop code moves the whole range from the minimum to the maximum selected index, so
        // the selection must be one contiguous block.
        assert(list.getSelectionModel().getSelectionMode() !=
                   ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        list.setDragEnabled(true);

        list.setDropTarget(new DropTarget(list,new ListDropTargetListener()));

        list.setTransferHandler(new RowTransferHandler(list));
    }

    //////////////////////////////////////////////////
    //
    //  Nested Types
    //
    //////////////////////////////////////////////////

    public interface ListMoverModel
    {
        public List  getListItems();
        public void  rowsMoved(int  startIndex,int  endIndex);
    }

    //////////////////////////////////////////////////
    //
    //  Inner Types
    //
    //////////////////////////////////////////////////


    private class  ListDropTargetListener
        implements  DropTargetListener
    {
        private static final int     WIDTH  =3;
        /**
         * EMPTY is -2 so it stays distinct from -1, which means "before the first row".
         */
        private static final int     EMPTY  =-2;

        /**
         * mRow is the gap currently marked on screen, or EMPTY when no bar is drawn.
         */
        private                int     mRow=   EMPTY;

        public ListDropTargetListener()
        {
            super();
        }

        /**
         * XOR drawing the same bar twice erases it, so the old bar is redrawn to remove it before
         * the new one is drawn. The early return keeps a repeated row from erasing its own mark.
         */
        private void  setRow(int  row)
        {
            if (row == mRow)
                return;

            if (mRow != EMPTY)
                {
                drawRow(mRow);
                }
            if (row != EMPTY)
                {
                drawRow(row);
                }

            mRow  =row;
        }

        private void  drawRow(int  row)
        {
            Graphics     g        =mList.getGraphics();
            Rectangle    rect;

            g.setColor(UIManager.getColor("List.foreground"));
            g.setXORMode(UIManager.getColor("List.background"));

            // A gap after a row is drawn over that row's bottom 3 pixels; -1 draws it over the top
            // of row 0.
            if (row != -1)
                {
                rect  =mList.getCellBounds(row,row);

                rect.y +=rect.height-WIDTH;
                }
            else
                {
                rect  =mList.getCellBounds(0,0);
                }

            rect.height =WIDTH;

            g.fillRect(rect.x,rect.y,rect.width,rect.height);

            g.setPaintMode();
        }

        /**
         * Returns the row after which to drop, -1 to drop before
         * the first row, or EMPTY if the point is over no row.
         */
        private int  getClosestRow(Point  pt)
        {
            int  row  =mList.locationToIndex(pt);

            if (row == 0)
                {
                Rectangle  r  =mList.getCellBounds(0,0);

                // The upper half of the first row means dropping before it. locationToIndex gives
                // the nearest cell, so -1 only comes from an empty list.
                if (pt.y < (r.height / 2))
                    return -1;

                }
            else if (row == -1)
                return EMPTY;

            return row;
        }

        private boolean  isRowValid(int  row)
        {
            if (row == EMPTY)
                return false;

            // Rejects gaps that would leave the block where it is. With rows 3 to 5 selected, rows
            // 2 to 5 are rejected, while 1 and below, or 6 and above, are accepted.
            return ((row < mList.getMinSelectionIndex() -1) ||
                    (row > mList.getMaxSelectionIndex()  ));
        }

        public void drop(DropTargetDropEvent dtde)
        {
            // The marked gap is read before setRow(EMPTY) erases the bar and resets it; validity
            // is then checked again from the drop point.
            int        row  =mRow;

            setRow(EMPTY);

            if (!isRowValid(getClosestRow(dtde.getLocation())))
                return;

            List        listItems  =((ListMoverModel)mList.getModel()).getListItems();
            int         firstRow   =mList.getMinSelectionIndex();
            int         lastRow    =mList.getMaxSelectionIndex();
            int         count      =lastRow-firstRow+1;

            Object[]    saved      =new Object[count];

            // Removing from the highest index down keeps the remaining indices valid and stores
            // the items in their original order.
            for (int i=lastRow;i>=firstRow;i--)
                {
                saved[i-firstRow]=listItems.get(i);
                listItems.remove(i);
                }

            // The insertion point starts in pre-removal indices and is shifted down by the block
            // size when it lies after the block. With rows 3 to 5 selected and a drop after row 7:
            // 8 becomes 5, just after the old row 7. A drop after row 1 gives 2, which is
            // unchanged, and -1 gives 0.
            int        insertion  =row+1;

            if (insertion  > firstRow)
                {
                insertion  -=count;
                assert(insertion >= 0);
                }

            for (int i=0;i<count;i++)
                {
                listItems.add(insertion+i,saved[i]);
                }

            ((ListMoverModel)mList.getModel()).rowsMoved(insertion,insertion+count-1);

            // Reselects the moved items at their new indices so the block can be dragged again.
            mList.getSelectionModel().setSelectionInterval(insertion,insertion+count-1);
        }

        public void dragEnter(DropTargetDragEvent dtde)
        {
            // No bar is drawn on entry, so the marker is reset without erasing anything.
            mRow  =EMPTY;
        }

        public void dragExit(DropTargetEvent dte)
        {
            setRow(EMPTY);
        }

        public void dragOver(DropTargetDragEvent dtde)
        {
            // Each move accepts a MOVE drag and shifts the bar, or rejects the drag and removes
            // the bar.
            int        row  =getClosestRow(dtde.getLocation());

            if (isRowValid(row))
                {
                dtde.acceptDrag(DnDConstants.ACTION_MOVE);

                setRow(row);
                }
            else
                {
                dtde.rejectDrag();

                setRow(EMPTY);
                }
        }

        public void dropActionChanged(DropTargetDragEvent dtde)
        {
        }
    }

    //////////////////////////////////////////////////
    //
    //  Fields
    //
    //////////////////////////////////////////////////

    private JList                mList;

}
