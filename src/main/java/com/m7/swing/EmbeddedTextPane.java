/*
 * A text pane that, after its bounds, document or text change, checks whether the end of the
 * document falls outside its current width or height. If it does, it queues a relayout of its
 * top-level container so the pane can take on a new size. Checking is turned off from the moment
 * overflow is seen until the second of two queued Revalidator runs, so setBounds calls made during
 * that layout do not start more rounds.
 */
package com.m7.swing;

import com.m7.util.SwingUtil;

import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class EmbeddedTextPane
    extends JTextPane
{
    //////////////////////////////////////////////////
    //
    //  Fields
    //
    //////////////////////////////////////////////////

    private   boolean  mCheckBounds  =true;


    //////////////////////////////////////////////////
    //
    //  Implemented Methods
    //
    //////////////////////////////////////////////////

    private void  checkBounds()
    {
        if (!mCheckBounds)
            return;

        // An empty document has nothing that could overflow.
        int  len  =getDocument().getLength();

        if (len <= 0)
            return;

        Rectangle  r;

        try
            {
            // This gives the view rectangle at the position after the last character. A bad
            // location or a null result, which can happen before the pane is laid out, ends the
            // check without action.
            r  =modelToView(len);
            }
        catch (BadLocationException  e)
            {
            return;
            }

        if ((null!=r) &&
            ((r.y + r.height > getHeight()) ||
             (r.x + r.width  > getWidth()) ))
            {
            mCheckBounds  =false;    // Set false as text grows
                                     // during revalidate()

            // Revalidate in two sequential events; the second one
            // re-enables bounds checking.
            //
            SwingUtilities.invokeLater(new Revalidator(this,false));
            SwingUtilities.invokeLater(new Revalidator(this,true));
            }
    }


    //////////////////////////////////////////////////
    //
    //  Overriden Methods
    //
    //////////////////////////////////////////////////

    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);

        checkBounds();
    }

    public void setDocument(Document doc)
    {
        super.setDocument(doc);

        // Check here only if visible otherwise a revalidate will
        // be initiated from a set bounds during the layout process.

        if (isVisible())
            checkBounds();
    }

    /**
     * As in setDocument, checking is skipped while the pane is hidden, since a later layout will
     * call setBounds.
     */
    public void setText(String t)
    {
        super.setText(t);

        if (isVisible())
            checkBounds();
    }


    //////////////////////////////////////////////////
    //
    //  Inner Classes
    //
    //////////////////////////////////////////////////

    private static class Revalidator
        implements Runnable
    {
        //////////////////////////////////////////////////
        //
        //  Fields
        //
        //////////////////////////////////////////////////

        private EmbeddedTextPane  mComponent;
        private boolean           mSetCheckBounds;


        //////////////////////////////////////////////////
        //
        //  Constructors
        //
        //////////////////////////////////////////////////

        public Revalidator(EmbeddedTextPane component,boolean setCheckBounds)
        {
            mComponent  =component;
            mSetCheckBounds  =setCheckBounds;
        }


        //////////////////////////////////////////////////
        //
        //  Implemented Methods
        //
        //////////////////////////////////////////////////

        public void  run()
        {
            // Invalidates the pane and the container returned by SwingUtil.getRootParent, then
            // validates that container so preferred sizes are recomputed from the new text.
            mComponent.invalidate();

            Container  parent  =SwingUtil.getRootParent(mComponent);

            if (parent != null)
                {
                parent.invalidate();
                parent.validate();
                }

            // Only the second queued Revalidator is built with true, so checking resumes after
            // both layouts have run.
            if (mSetCheckBounds)
                mComponent.mCheckBounds  =true;
        }
    }
}
