/*
 * Swing canvas for a DiagramView. It adds mouse-wheel scrolling of the vertical scroll bar and
 * passes uncaptured mouse moves to the owning diagram view before the default handling.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.wide.M7JGoView;

import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class DiagramJGoView extends M7JGoView
{
	private DiagramView mDiagramView;
	
	public DiagramJGoView(DiagramView diagramView)
	{
		mDiagramView = diagramView;
	}
	
    protected void initializeMouseHandling()
    {
        // add user action listeners to the view
        super.initializeMouseHandling();
     
        //Implementation of mouse wheel actions
        addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                int notches = e.getWheelRotation();
                if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                    int units = e.getUnitsToScroll();
                    // getUnitsToScroll already carries the sign, so the unit increment for the
                    // wheel's direction is multiplied by it. For example, an increment of 16 and
                    // units of -3 moves the bar up by 48.
                    int increment = getVerticalScrollBar().getUnitIncrement(notches < 0 ? -1 : 1);                    
                    int oldValue = getVerticalScrollBar().getValue();
                    getVerticalScrollBar().setValue(oldValue + (increment * units));
                }
                else  {
                    // Block scrolling moves one block increment per notch, signed by the notch
                    // count: -2 notches with a block of 100 moves up by 200.
                    int increment = getVerticalScrollBar().getBlockIncrement(notches < 0 ? -1 : 1);
                    int pixels = notches * increment;
                    int oldValue = getVerticalScrollBar().getValue();
                    getVerticalScrollBar().setValue(oldValue + pixels);
                }
            }
        });   
    }
    public void doUncapturedMouseMove(int mods, Point dc, Point vc)
    {
        // The diagram view sees the move first, then the base view handles it.
        mDiagramView.handleMouseMove(mods, dc, vc);
        super.doUncapturedMouseMove(mods, dc, vc);
    }

    
}
