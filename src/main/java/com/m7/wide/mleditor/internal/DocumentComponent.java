package com.m7.wide.mleditor.internal;

import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RectanglePool;
import com.m7.wide.mleditor.RootView;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 Document Component.
 
 */
public class DocumentComponent extends JComponent implements Scrollable
{
    // Private
    /**
     Associated editor pane for this document component.
     */
    private FlowDesignPane  mFlowPane;    
    /**
     Underlying document model.
     */
    private Document  mDocument;    
    /**
     View hierarchy root.
     */
    private RootView  mRootView;    
    /**
     Selection component. Owned by this document component.
     */
    private Selection mSelection;
    
    /**
     Key event handler.
     */
    private KeyEventHandler   mKeyEventHandler;
    
    /**
     View updater.
     */
    private ViewUpdater mViewUpdater;
    
    /**
     True if drag is enabled.
     */
    private boolean mIsDragEnabled;
    
    /**
     True if view hierarchy has been validated.
     Needed to ensure a successful revalidation before repainting at startup.
     */
    private boolean mIsValidated;
    
    /**
     True if the visual has been rendered before at least
     once.
     */
    private boolean mHasBeenRendered;
    
    /**
     Static for reuse by getPreferredSize.
     */
    private static Dimension mTempDimension = new Dimension();
    
    /**
     Used to ensure that views are updated when the tab is selected instead of
     when it's not visible.
     */
    private boolean mViewsOutOfSync;
    
    // Interface
public DocumentComponent(FlowDesignPane flowPane)
{
	super();
	mFlowPane = flowPane;
	// Must be set before createRootView, which reads the document's content root tag.
	mDocument = flowPane.getDocument();
	mRootView = createRootView();
	// Register the ViewUpdater with the underlying document model
	// so that it gets notified on changes
	mViewUpdater = new ViewUpdater(this);
	mDocument.addDocumentListener(mViewUpdater);
	mSelection = new Selection(this);
	mSelection.attachDocument();
	mKeyEventHandler = new KeyEventHandler(this);
}

public Document getDocument()
{
	return mDocument;
}
	
public EditorPane getEditorPane()
{
	return mFlowPane;
}

public RootView getRootView()
{
	return mRootView;
}

public Selection getSelection()
{
	return mSelection;
}
    
public boolean hasBeenRendered()
{
	return mHasBeenRendered;
}
    
public void selectAll()
{
	Range range = mRootView.getViewableModelRange();
	mSelection.setRange(range, false);
}
    
public void setDragEnabled(boolean flag)
{
	mIsDragEnabled = flag;
	TransferHandler th = null;
	if(flag)
		th = new SelectionTransferHandler();
	setTransferHandler(th);
}
    
public boolean isDragEnabled()
{
	return mIsDragEnabled;
}

/** Notifies this component that it's visible. If views got out-of-sync while it was hidden,
	they are rebuilt.
*/
public void paneVisibilityChanged()
{
	// Rebuilds only if a refresh was skipped while the pane was hidden.
	if(mViewsOutOfSync && !mFlowPane.isHidden()) {
		totalRefresh();
	}
}

public boolean viewsOutOfSync()
{
	return mViewsOutOfSync;
}

protected void totalRefresh()
{
	// While hidden, views are only marked stale. paneVisibilityChanged rebuilds them once the pane
	// is shown.
	if(mFlowPane.isHidden()) { // hidden means not visible but does not necessarily mean not loaded
		mViewsOutOfSync = true;
		return;
	} else {
		mViewsOutOfSync = false;
	}
	Rectangle box = mRootView.getViewPortBox();
	mRootView = createRootView();
	// Laid out at once in the view port of the views it replaces, so that a click handled before
	// the next layout pass (a click into the design right after a source edit) lands in them.
	mRootView.setViewPortBox(box);
	revalidate();
	repaint();
}
    
// Implementation
private RootView createRootView()
{
	DocumentElement bodyElem = mDocument.getContentRootTag();
	// Requires a content root tag; this is checked only when assertions are enabled.
	assert(bodyElem != null);
	return new RootView(mFlowPane, bodyElem);
}
    
/**
 Overridden so that this component is considered opaque.
 */
public boolean isOpaque()
{
	return true;
}
    
public boolean getFocusTraversalKeysEnabled()
{
	// With traversal keys disabled, Tab and similar keys arrive as key events for the handler
	// instead of moving focus.
	return false;
}
    
protected void processComponentKeyEvent(KeyEvent keyEvent)
{
	// override component's event handling mechanism
	// NOTE: ensure keyEvent is consumed if processed otherwise
	//       the event will be processed by the parent as well.
	mKeyEventHandler.handleKeyEvent(keyEvent);
}
    
public void paintComponent(Graphics g)
{
	// The first paint draws nothing. It only revalidates, schedules another paint and queues
	// revealSelection for afterwards. mIsValidated also gates getPreferredSize.
	if(!mIsValidated) {
		// There is a problem with the component validly sizing on the first
		// paint if data has not been pre-fetched. The painting results in
		// an empty box. This workaround allows the system
		// to correctly calculate the initial size and does not seem harmful
		// in any way.
		mIsValidated = true;
		revalidate();
		repaint();
		SwingUtilities.invokeLater(new Runnable() {
		public void run()
		{
			getSelection().revealSelection();
		}
	});
	} else {
		super.paintComponent(g);
		Shape clip = g.getClip();
		mRootView.paint(clip, g);
		mSelection.paint(clip, g);
		// Set only after a real paint pass, never by the first validating call.
		mHasBeenRendered = true;
	}
}

	/**
	 Override of standard method.
	 Update preferred size only if valid view.
	 */
	public Dimension getPreferredSize()
	{
		// Before the first paint, the default size is used.
		if (!mIsValidated) return super.getPreferredSize();
		// if the parent/viewport width has changed, update the view port box
		Rectangle boxBorrowed = RectanglePool.borrow();
		getParent().getBounds(boxBorrowed);
		// The viewport box follows the parent's bounds. A zero-width parent leaves the box at its
		// last size.
		if (boxBorrowed.width > 0) { // hack to ignore pessimistic resize events
			Rectangle oldBoundingBox = mRootView.getViewPortBox();
			if (oldBoundingBox.width != boxBorrowed.width || oldBoundingBox.height != boxBorrowed.height)
			{
				// Use new bounds for viewport box
				Rectangle newBoundingBox = RectanglePool.borrow(0, 0, boxBorrowed.width, boxBorrowed.height);
				mRootView.setViewPortBox(newBoundingBox);
				RectanglePool.free(newBoundingBox);
			}
		}
		// Every rectangle borrowed from the pool is returned to it here or above.
		RectanglePool.free(boxBorrowed);

		boxBorrowed = mRootView.getBox();
		// Returns a single static Dimension shared by all instances; its value changes on the next
		// call.
		mTempDimension.setSize(boxBorrowed.width, boxBorrowed.height);
		return mTempDimension;
	}

	/**
	* @see Scrollable#getPreferredScrollableViewportSize()
	 * @return The preferred dimensions of the viewport.
	 */
	public Dimension getPreferredScrollableViewportSize()
	{
	    // we want component to decide.
		return null;
	}

	/**
	* @see Scrollable#getScrollableUnitIncrement(Rectangle,int,int)
	 * @return The scroll increment for scrolling one unit
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation,
			int direction)
	{
		switch (orientation) {
			case SwingConstants.HORIZONTAL:
				// A unit scroll is a tenth of the visible extent, e.g. 400 px tall gives 40. A
				// block scroll is the whole extent.
				return visibleRect.width/10;
			case SwingConstants.VERTICAL:
				return visibleRect.height/10;
			default:
				throw new IllegalArgumentException("Invalid orientation: " + orientation);
		}
	}

	/**
	* @see Scrollable#getScrollableBlockIncrement(Rectangle,int,int)
	 * @return The scroll increment when scrolling by a block
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation,
			int direction)
	{
		switch (orientation) {
			case SwingConstants.HORIZONTAL:
				return visibleRect.width;
			case SwingConstants.VERTICAL:
				return visibleRect.height;
			default:
				throw new IllegalArgumentException("Invalid orientation: " + orientation);
		}
	}

	/**
	* @see Scrollable#getScrollableTracksViewportWidth()
	 * @return True if the width is to track the width of the viewport.
	 */
	public boolean getScrollableTracksViewportWidth()
	{
		if (getParent() instanceof JViewport) {
			// Stretches to the viewport width only when the viewport is wider than the preferred
			// size. Otherwise it keeps its preferred width and can scroll.
			return (((JViewport)getParent()).getWidth() > getPreferredSize().width);
		}
		return false;
	}

	/**
	* @see Scrollable#getScrollableTracksViewportHeight()
	 * @return True if the height is to track the height of the viewport.
	 */
	public boolean getScrollableTracksViewportHeight()
	{
		if (getParent() instanceof JViewport) {
			return (((JViewport)getParent()).getHeight() > getPreferredSize().height);
		}
		return false;
	}
}
