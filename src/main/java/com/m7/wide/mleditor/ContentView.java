/*
 * Views placed in a line use the line's box as their own, and route repaint through the line,
 * which repaints only this view.
 */
package com.m7.wide.mleditor;

import com.m7.wide.mldoc.DocumentElement;

import java.awt.Rectangle;

/**
 * Base of the views held by a line view: text and inline tags. The line view lays them out and
 * paints them.
 */
public abstract class ContentView extends ElemView {

    protected ContentView(DocumentElement elem, LineView parentView) {
        super(elem, parentView);
    }

    /**
     * Returns the box of the line view holding this view.
     */
    public Rectangle getBox() {
        // Every content view of a line therefore reports the same rectangle.
        return getParent().getBox();
    }

    public void repaint() {
        // The cast relies on the parent being the LineView the constructor received; a view that
        // is not attached to a root view is not repainted.
        LineView lineView = (LineView)getParent();
        if (lineView != null && getRootView() != null) {
            lineView.repaintView(this);
        }
    }
}
