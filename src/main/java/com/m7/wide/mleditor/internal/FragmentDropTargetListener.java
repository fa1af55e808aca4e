/*
 * Handles drag-and-drop of document fragments onto a design pane's DocumentComponent and scrolls
 * the component while the pointer is near its edges. The constructor binds this listener to the
 * component through the inner DropTarget subclass. dragOver maps the pointer to a model Range
 * through the root view, keeps it in mDropRange and shows feedback through the component's
 * Selection. drop takes that stored range, clears the feedback, then fetches the fragment and
 * replaces the range with it. Autoscrolling also clears the stored range, so a drop made right
 * after scrolling fails until dragOver sets a range again.
 */
package com.m7.wide.mleditor.internal;

import com.m7.util.ObjectUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.datatransfer.FragmentTransferable;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.Range;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;

import javax.swing.Timer;

/**
  Drop target listener and auto-scroll.
 */
public class FragmentDropTargetListener implements DropTargetListener
{
private DocumentComponent  mComponent;
/**
 * Range currently shown as drop feedback, or null when there is none; drop uses it as the target,
 * and null makes the drop fail.
 */
private Range mDropRange;

public FragmentDropTargetListener(FlowDesignPane pane)
{
	mComponent = (DocumentComponent) pane.getContentComponent();
	
	new AutoScrollDropTarget(mComponent, this);
}

private void setDropRange(Range range) 
{
	// Repeated dragOver events at the same spot return here, so feedback calls happen only when
	// the range changes.
	if(ObjectUtil.equalObjects(range, mDropRange))
	  return;
	Selection selection =  mComponent.getSelection();
	// An empty range equal to the selection gets no dropFeedback call, both when set and when
	// removed, so the calls stay paired; for example, a drop point at the caret position draws
	// nothing extra.
	Range selRange = selection.getRange();
	// remove feedback for previously set range
	if(mDropRange != null && (!mDropRange.isEmpty() || !mDropRange.equals(selRange)))
		selection.dropFeedback(mDropRange);
	// set feedback for new range
	if(range != null && (!range.isEmpty() || !range.equals(selRange)))
		selection.dropFeedback(range);
	mDropRange = range;
}

/**
 * Returns the first flavor equal to FRAGMENT_FLAVOR, or null; all other flavors are ignored.
 */
private DataFlavor getSupportedFlavor(DataFlavor flavors[])
{
	for(int i = 0; i < flavors.length; ++i) {
		DataFlavor flavor = flavors[i];
		if(flavor.equals(FragmentTransferable.FRAGMENT_FLAVOR))
            return flavor;
	}
	return null;
}

// DropTargetListener interface 

public void dragEnter(DropTargetDragEvent dtde)
{
	// A palette transferable in the environment is enough to accept the drag, even when the event
	// carries no fragment flavor.
	if(!WideEnv.getEnv().hasPaletteSwingTransferable() 
				&& getSupportedFlavor(dtde.getCurrentDataFlavors()) == null) {
        dtde.rejectDrag();
	} else {
        dtde.acceptDrag(dtde.getDropAction());
    }
}

public void dragOver(DropTargetDragEvent dtde)
{
	// Same test as dragEnter; on failure this returns without rejecting the drag or clearing
	// earlier feedback.
	if(!WideEnv.getEnv().hasPaletteSwingTransferable() 
				&& getSupportedFlavor(dtde.getCurrentDataFlavors()) == null) {
		return;
	}
	Point pt = dtde.getLocation();
	Range range = mComponent.getRootView().pointToRange(pt);
	Range selRange = mComponent.getSelection().getRange();

	// A pointer inside a non-empty selection targets the whole selection, so the drop replaces it.
	if(!selRange.isEmpty() && selRange.contains(range)) {
		// if the drop range lies within this doc-editor's selection, highlight selection
		range = selRange;
	}
	// Empty ranges (insertion points) are always accepted; a non-empty range needs the palette
	// transferable to allow dropping over content.
	if(!range.isEmpty() && !canDropOver()) {
		dtde.rejectDrag();
		setDropRange(null);
	} else {
		dtde.acceptDrag(dtde.getDropAction());
		setDropRange(range);
	}
}

private boolean canDropOver() 
{
	if(WideEnv.getEnv().hasPaletteSwingTransferable()) {
       FragmentTransferable swingTransferable = (FragmentTransferable)WideEnv.getEnv().getPaletteSwingTransferable();
       return (swingTransferable.canDropOver());
	} else {
	   return false;
	}
}

public void drop(DropTargetDropEvent dtde)
{
	// Copied first because the next call sets mDropRange to null.
	Range dropRange = mDropRange;
	setDropRange(null); // clears the drop feedback
	if(dropRange == null) {
        dtde.dropComplete(false);
        return;
	} else {
        dtde.acceptDrop(dtde.getDropAction());
    }
	Document doc = mComponent.getDocument();
	try {
		// move the active pane's selection to an empty drop range
		if(dropRange.isEmpty()) {
			mComponent.getEditorPane().getEditor().getActivePane().
			  setSelectionRange(dropRange);
		}
		// The target document and range are recorded on FragmentTransferable before any transfer
		// data is read.
		FragmentTransferable.setTargetContext(doc, dropRange);
		Transferable data = dtde.getTransferable();
		final DataFlavor flavor = getSupportedFlavor(dtde.getCurrentDataFlavors());
		Object dropObject = null;
		// The palette transferable takes precedence; in that branch the flavor from the event may
		// be null but is unused.
		if(WideEnv.getEnv().hasPaletteSwingTransferable()) {
		    FragmentTransferable swingTransferable = (FragmentTransferable) WideEnv.getEnv().getPaletteSwingTransferable();
		    if(swingTransferable != null) {
		       dropObject =  swingTransferable.getTransferData(FragmentTransferable.FRAGMENT_FLAVOR);
		    }
		} else {
		   dropObject = data.getTransferData(flavor);
		}
		// Objects that are not fragments change nothing, yet the drop is still reported as
		// complete.
		if(dropObject instanceof DocFragmentElem) {
			EditorPane pane = mComponent.getEditorPane(); // for the drop
		    DocEditorUtil.replace(pane, dropRange, (DocFragmentElem)dropObject);
			pane.requestFocus(true); // needed for dropping editor to selected editor
		}
	}
	catch(Exception exception) {
		// Any exception while fetching or replacing reports the drop as failed.
		dtde.dropComplete(false);
		return;
	}

	dtde.dropComplete(true);
 }

public void dragExit(DropTargetEvent dte)
{
	setDropRange(null);
}

public void dropActionChanged(DropTargetDragEvent dtde)
{
}

// nested types

private class AutoScrollDropTarget extends DropTarget
{
	/**
	 * One-shot delay timer for scrolling; null when not armed.
	 */
	private Timer mTimer;
			
	public AutoScrollDropTarget(Component c, DropTargetListener dtl)
	{
		super(c, dtl);
	}
	
	private Rectangle getInnerRect()
	{
		Rectangle rect = mComponent.getVisibleRect();
		// Leaves an 8-pixel margin: with a visible width of 400, x from 8 up to 392 is inside, and
		// the pointer must reach the margin to scroll.
		rect.grow(-8, -8);
		return rect;
	}
	
	/** Used to determine if we should scroll or not.
	 *
	 * @param dragCursorLocn Current location of the pointer in the Component's
	 * co-ordinates.
	 *
	 * @return true if autoscrolling is required.
	 *
	*/

    private boolean checkAutoScroll(Point  dragCursorLocn) {
        Rectangle rect = getInnerRect();
        return !rect.contains(dragCursorLocn);
    }
	
	private void stopTimer()
    {
    	if (mTimer != null) {
	    	mTimer.stop();
    		mTimer = null;
    	}
    }
	
	private void autoScroll(Point dragCursorLocn)
	{
		Rectangle rect = getInnerRect();
		Point point = new Point(dragCursorLocn);
		
		// Pushes the target point 16 pixels past the edge the pointer is near; for example, y=395
		// with an inner bottom of 392 gives y=411.
		if (dragCursorLocn.y >= (rect.y + rect.height)) {
			point.y += 16;
		} else if (dragCursorLocn.y <= rect.y)
			point.y -= 16;
		if (dragCursorLocn.x >= (rect.x + rect.width)) {
			point.x += 16;
		} else if (dragCursorLocn.x <= rect.x)
			point.x -= 16;
		
    	// As the user moves the pointer to some point outside the
    	// component, the drop feedback should be removed until the
    	// pointer comes back.
		setDropRange(null);
        Rectangle r = new Rectangle(point.x, point.y, 1, 1);
        mComponent.scrollRectToVisible(r);
	}
	
	protected void updateAutoscroll(Point dragCursorLocn) 
	{
		if (!checkAutoScroll(dragCursorLocn)) {
			stopTimer();
		} else {
			if (mTimer == null) {
				// After the first call outside the inner rectangle, the timer waits 400 ms, then
				// scrolls once using the location from that first call.
				mTimer = new javax.swing.Timer(400,
					new java.awt.event.ActionListener() {
						public void actionPerformed(ActionEvent event)
						{
							autoScroll(dragCursorLocn);
							mTimer.stop();
						}
				});
				mTimer.start();
			} else if (!mTimer.isRunning()) {
				// Once the timer has fired but is still held, each further update scrolls at once.
				autoScroll(dragCursorLocn);
			}
		}
	}
	
	protected void clearAutoscroll() 
	{
		// Dropping the timer makes the next autoscroll wait the full delay again.
		stopTimer();
	}
}
}
