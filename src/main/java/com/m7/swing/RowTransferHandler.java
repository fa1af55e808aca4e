package com.m7.swing;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Starts a drag on any left-button mouse drag over the component. The transferred data is an empty
 * string, so a drop target must rely on its own state, such as the selection.
 */
public class RowTransferHandler
    extends TransferHandler
{
    //////////////////////////////////////////////////
    //
    //  Fields
    //
    //////////////////////////////////////////////////

    private JComponent    mComponent;

    private int           mAction;

    /**
     * True from exportAsDrag until exportDone, and no new drag starts while it is set.
     */
    private boolean       mDragging;



    //////////////////////////////////////////////////
    //
    //  Constructors
    //
    //////////////////////////////////////////////////

    public RowTransferHandler(JComponent  component)
    {
        this(component,MOVE);
    }


    public RowTransferHandler(JComponent  component,int  action)
    {
        super();

        mComponent =component;
        mAction    =action;

        // Each handler adds its own motion listener to the component when created.
        component.addMouseMotionListener(new RowMouseMotionAdapter());
    }


    //////////////////////////////////////////////////
    //
    //  Public Methods
    //
    //////////////////////////////////////////////////


    public boolean  isDragging()
    {
        return mDragging;
    }

    //////////////////////////////////////////////////
    //
    //  Overriden Methods
    //
    //////////////////////////////////////////////////

    /**
     * Indicates whether a component will allow drag and
     * drop, as well as specify the allowable actions.
     */
    public int getSourceActions(JComponent c)
    {
        return mAction;
    }

    /**
     * Creates an empty Transferable to use as the source for
     * a data transfer.
     */
    protected Transferable createTransferable(JComponent c)
    {
        return new StringSelection("");
    }

    /**
     * Causes the Swing drag support to be initiated unless a
     * drag is already in progress.
     */
    public void  exportAsDrag(JComponent comp,
                              InputEvent e,
                              int        action)
    {
        if (!mDragging)
            {
            mDragging =true;
            super.exportAsDrag(comp,e,action);
            }
    }

    /**
     * Invoked after data has been exported; ends the current drag.
     */
    protected void exportDone(JComponent source,
                              Transferable data,
                              int action)
    {
        mDragging =false;

        super.exportDone(source,data,action);
    }

    //////////////////////////////////////////////////
    //
    //  Nested Types
    //
    //////////////////////////////////////////////////

    private class RowMouseMotionAdapter
        extends MouseMotionAdapter
    {
        public void mouseDragged(MouseEvent e)
        {
            // Only the first left-button drag event starts an export; later ones are ignored until
            // exportDone clears the flag.
            if (!isDragging() &&
                SwingUtilities.isLeftMouseButton(e))
                {
                e.consume();

                exportAsDrag(mComponent,e,mAction);
                }
        }

    }
}
