package com.m7.wide.doceditor.flow;

import com.m7.util.SwingUtil;
import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mleditor.ElemView;
import com.m7.wide.mleditor.internal.DocumentComponent;
import com.m7.wide.mleditor.internal.Selection;
import com.m7.wide.tagedit.ElemToolTipText;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.MouseInputListener;

/**
 * Mouse handler for the design pane.
 */
class MouseHandler implements MouseInputListener {


	/**
	 * Initializes a new instance of MouseHandler.
	 * @param designPane The design pane to handle.
	 */
	public MouseHandler(FlowDesignPane designPane) {
		// This handler is added before the selection, so it sees each mouse event first and can
		// consume it before the selection gets it.
		mDesignPane = designPane;
		DocumentComponent docComponent = (DocumentComponent)designPane.getContentComponent();

		docComponent.addMouseListener(this);
		docComponent.addMouseMotionListener(this);

		// The selection of docComponent listens to the same mouse events
		Selection selection = docComponent.getSelection();

		docComponent.addMouseListener(selection);
		docComponent.addMouseMotionListener(selection);
	}

	private FlowDesignPane  mDesignPane;
	private ElemView mCurrView;
	private ElemView mHoverView;


	/**
	 * Notify view of the specified id.
	 * @param view The view to notify.
	 * @param e The mouse event.
	 * @param id The new event id.
	 */
	private static void notifyView(ElemView view, MouseEvent e, int id) {
		// Views whose element is no longer adopted get no events.
		if (!view.getDocElement().isAdopted())
			return;

		// The event is passed on unchanged only when the id already matches, so only then does a
		// view's consume() reach the caller; a copy under another id loses its consumed state and
		// never carries the popup trigger.
		if (id != e.getID()) {
			e = new MouseEvent(e.getComponent(), id, e.getWhen(), e.getModifiers(),
				e.getX(), e.getY(), e.getClickCount(), false);
		}
		view.handleMouseEvent(e);
	}

	/**
	 * Indicates new hover view that contains pointer.
	 * @param view Hovered view.
	 * @param e The mouse event.
	 */
	private void hoverViewChanged(ElemView view, MouseEvent e) {
		// Hovering within the same view keeps the current tooltip instead of rebuilding it on
		// every move.
		if (view == mHoverView) return;
		String text = null;
		
		if (view != null) {
			PreferenceManager pm = WideEnv.getEnv().getPreferenceManager();
			boolean showTooltips = pm.getBoolean("editor.design.showToolTips");
			if (showTooltips) {
				ElemToolTipText toolTipHelper = new ElemToolTipText(view.getDocElement(), false);
				text = toolTipHelper.toString();
				// An empty tooltip text becomes null, which clears the component's tooltip.
				if (text.length() == 0)
					text = null;
						
			}
		}
		
		if (text != null) {
			/*
			 * If tooltip is activated then simulate mouse event that caused the tooltip
			 * activation -- in order to repeat invocation of getToolTipText.
			 * Otherwise the tooltip would be retrieved only once after the mouse
			 * enters visible area of the component and it remain the same even if
			 * this component is changed.
			 */
			ToolTipManager ttManager = ToolTipManager.sharedInstance();
			// Only a non-null tooltip replays the event to the ToolTipManager.
			ttManager.mousePressed(e);
		}
		
		// Retrieve design doc and set tooltip text.
		DocumentComponent docComponent = (DocumentComponent)mDesignPane.getContentComponent();
		docComponent.setToolTipText(text);
		mHoverView = view;
	}

	//
	// implements MouseInputListener
	//
	public void mousePressed(MouseEvent e) {
		ElemView view = ((DocumentComponent)mDesignPane.getContentComponent()).
			getRootView().pointToView(e.getPoint());

		if (view != mCurrView) {
			// The old view always gets its exit before the new view gets its enter.
			if (mCurrView != null) notifyView(mCurrView, e, MouseEvent.MOUSE_EXITED);
			if (view != null) notifyView(view, e, MouseEvent.MOUSE_ENTERED);
			mCurrView = view;
		}
		if (mCurrView != null) {
			// A press keeps its id, so the same event object reaches the view and its consume() is
			// seen just below.
			notifyView(mCurrView, e, MouseEvent.MOUSE_PRESSED);
			// a view that does not consume the press is not tracked further
			if (!e.isConsumed())
				mCurrView = null;
		}

		if (SwingUtilities.isRightMouseButton(e)) {
			// clicking right mouse button on selection will not clear it
			Range rng = ((DocumentComponent) mDesignPane.getContentComponent()).
				getRootView().pointToRange(e.getPoint());
			// Consuming here is how a right-click on the current selection keeps that selection.
			if (mDesignPane.getSelectionRange().contains(rng))
				e.consume();
		}
	}
	public void mouseDragged(MouseEvent e) {
		if (mCurrView != null) {
			notifyView(mCurrView, e, MouseEvent.MOUSE_DRAGGED);
			e.consume();
		}
	}
	public void mouseClicked(MouseEvent e) {
		// Without a tracked view the click falls back to the hover view; only a tracked view
		// consumes the click and takes focus.
		ElemView view = mCurrView != null ? mCurrView : mHoverView;
		if (view != null) {
			notifyView(view, e, MouseEvent.MOUSE_CLICKED);
			if (mCurrView != null) {
				e.consume();
				JComponent comp = mDesignPane.getContentComponent();
				if (!comp.isFocusOwner())
					comp.requestFocus();
			}
		}
	}
	public void mouseReleased(MouseEvent e) {
		if (mCurrView != null) {
			notifyView(mCurrView, e, MouseEvent.MOUSE_RELEASED);
			e.consume();
		}
		if (SwingUtilities.isRightMouseButton(e)) {
			
			JPopupMenu popup = new JPopupMenu();
			FlowPaneCommander cmb = new FlowPaneCommander(mDesignPane);
			cmb.addMenuItems(popup, e.getPoint());

			// An empty popup menu is never shown.
			if(popup.getComponentCount() != 0)
				SwingUtil.showPopupMenu(popup, mDesignPane.getContentComponent(), e.getX(), e.getY());
		}
	}
	public void mouseEntered(MouseEvent e) {
		// While any button is held, enter and exit are ignored so the view tracking a drag stays
		// unchanged.
		if ((e.getModifiersEx()&
			(InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK))
			!= 0) {
			// ignore pressed ones
			return;
		}

		ElemView view = ((DocumentComponent)mDesignPane.getContentComponent()).
			getRootView().pointToView(e.getPoint());

		if (view != null) {
			notifyView(view, e, MouseEvent.MOUSE_ENTERED);
			mCurrView = view;
		}

		hoverViewChanged(view, e);
	}
	public void mouseExited(MouseEvent e) {
		if ((e.getModifiersEx()&
			(InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK))
			!= 0) {
			// ignore pressed ones
			return;
		}
		if (mCurrView != null) {
			notifyView(mCurrView, e, MouseEvent.MOUSE_EXITED);
		}
		mCurrView = null;
	}

	public void mouseMoved(MouseEvent e) {
		ElemView view = ((DocumentComponent)mDesignPane.getContentComponent()).
			getRootView().pointToView(e.getPoint());
		if (view != mCurrView) {
			if (mCurrView != null) notifyView(mCurrView, e, MouseEvent.MOUSE_EXITED);
			if (view != null) notifyView(view, e, MouseEvent.MOUSE_ENTERED);
			mCurrView = view;
		} else if (mCurrView != null) {
			notifyView(mCurrView, e, MouseEvent.MOUSE_MOVED);
		}
		hoverViewChanged(view, e);
	}
}
