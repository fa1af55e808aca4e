/*
 * Mouse wheel motion on this diagram view scrolls its vertical scroll bar: unit scrolling moves by
 * the unit increment times the reported scroll units, and block scrolling moves by the block
 * increment times the wheel notches. The inherited drag-and-drop setup is replaced by an empty
 * method.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.wide.M7JGoView;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class DependencyComponent extends M7JGoView
{
    @Override
    protected void initializeMouseHandling()
    {
        super.initializeMouseHandling();
        addMouseWheelListener(new MouseWheelListener()
        {
            public void mouseWheelMoved(MouseWheelEvent e)
            {
                int notches = e.getWheelRotation();
                
                if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
                {
                    int units = e.getUnitsToScroll();
                    // The wheel's sign picks the direction for the increment, while
                    // getUnitsToScroll is already signed. For example, 2 notches at 3 units per
                    // notch give 6 units, so a 10-pixel increment moves the bar 60 down.
                    int increment = getVerticalScrollBar().getUnitIncrement(notches < 0 ? -1 : 1);
                    int oldValue = getVerticalScrollBar().getValue();
                    getVerticalScrollBar().setValue(oldValue + (increment * units));
                }
                else
                {
                    int increment = getVerticalScrollBar().getBlockIncrement(notches < 0 ? -1 : 1);
                    int pixels = (notches * increment);
                    int oldValue = getVerticalScrollBar().getValue();
                    getVerticalScrollBar().setValue(oldValue + pixels);
                }
            }
        });
    }

    @Override
    public void initializeDragDropHandling()
    {
    }
}
