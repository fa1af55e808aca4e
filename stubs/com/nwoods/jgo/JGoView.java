// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: the Swing view of a document.
package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * A Swing component that paints a document at a scale, scrolled to a view position (the document
 * point at its top-left corner), with scroll bars on the right and bottom. Mouse clicks go to the
 * object under the mouse (doMouseClick, up through its parents) and, when no object takes them,
 * to the view listeners as events. It prints the document as a Printable.
 */
public class JGoView extends JComponent implements Printable {
	/** Mouse states */
	static final int StateNone = 0;
	static final int StatePressed = 1;
	static final int StateMoving = 2;

	private static Color sPrimarySelectionColor = Color.GREEN;

	private JGoDocument mDocument;
	private final JGoSelection mSelection = new JGoSelection(this);
	private final List mListeners = new ArrayList();
	private final JGoListPosition.Chain mViewObjects = new JGoListPosition.Chain();
	private final JScrollBar mVBar = new JScrollBar(JScrollBar.VERTICAL);
	private final JScrollBar mHBar = new JScrollBar(JScrollBar.HORIZONTAL);
	private double mScale = 1.0;
	private int mViewX;
	private int mViewY;
	private boolean mUpdatingBars;
	private boolean mDragEnabled;
	private int mState = StateNone;
	private Point mLastDrag;

	public JGoView() {
		this(new JGoDocument());
	}

	public JGoView(JGoDocument doc) {
		mDocument = doc;
		doc.addView(this);
		setLayout(null);
		setOpaque(true);
		setBackground(Color.WHITE);
		add(mVBar);
		add(mHBar);
		AdjustmentListener scroll = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (!mUpdatingBars)
					setViewPosition(mHBar.getValue(), mVBar.getValue());
			}
		};
		mVBar.addAdjustmentListener(scroll);
		mHBar.addAdjustmentListener(scroll);
		mVBar.setUnitIncrement(16);
		mHBar.setUnitIncrement(16);
		ToolTipManager.sharedInstance().registerComponent(this);
		initializeMouseHandling();
		initializeDragDropHandling();
	}

	public static void setDefaultPrimarySelectionColor(Color c) {
		sPrimarySelectionColor = c;
	}

	public JGoDocument getDocument() {
		return mDocument;
	}

	public JGoSelection getSelection() {
		return mSelection;
	}

	public void selectObject(JGoObject obj) {
		mSelection.selectObject(obj);
	}

	public void addViewListener(JGoViewListener l) {
		mListeners.add(l);
	}

	/** Objects of the view itself, painted over the document. */
	public void addObjectAtHead(JGoObject obj) {
		mViewObjects.add(obj, true);
		repaint();
	}

	public JScrollBar getVerticalScrollBar() {
		return mVBar;
	}

	public int getState() {
		return mState;
	}

	// ---- scale and scrolling

	public double getScale() {
		return mScale;
	}

	public void setScale(double scale) {
		if (scale <= 0)
			return;
		mScale = scale;
		updateView();
	}

	/** The size of the visible part of the document. */
	public Dimension getExtentSize() {
		return new Dimension((int) (contentWidth() / mScale), (int) (contentHeight() / mScale));
	}

	/** The visible part of the document, in document coordinates. */
	public Rectangle getViewRect() {
		Dimension d = getExtentSize();
		return new Rectangle(mViewX, mViewY, d.width, d.height);
	}

	/** Scrolls so that document point (x, y) is at the top-left corner, within the document's range. */
	public void setViewPosition(int x, int y) {
		Rectangle range = scrollRange();
		Dimension d = getExtentSize();
		mViewX = Math.max(range.x, Math.min(x, range.x + range.width - d.width));
		mViewY = Math.max(range.y, Math.min(y, range.y + range.height - d.height));
		updateView();
	}

	/** Scrolls as little as needed to show the document rectangle r. */
	public void scrollRectToVisible(Rectangle r) {
		Rectangle v = getViewRect();
		if (v.isEmpty())
			return;
		int x = mViewX;
		int y = mViewY;
		if (r.x < v.x || r.width > v.width)
			x = r.x;
		else if (r.x + r.width > v.x + v.width)
			x = r.x + r.width - v.width;
		if (r.y < v.y || r.height > v.height)
			y = r.y;
		else if (r.y + r.height > v.y + v.height)
			y = r.y + r.height - v.height;
		setViewPosition(x, y);
	}

	/** The document area that can be scrolled to: the objects and the origin. */
	private Rectangle scrollRange() {
		Rectangle r = new Rectangle(0, 0, 0, 0);
		Rectangle b = mDocument.computeBounds();
		if (b != null)
			r.add(b);
		return r;
	}

	/** Brings the scroll bars up to date and repaints. */
	public void updateView() {
		Rectangle range = scrollRange();
		Dimension d = getExtentSize();
		int minX = Math.min(range.x, mViewX);
		int minY = Math.min(range.y, mViewY);
		int maxX = Math.max(range.x + range.width, mViewX + d.width);
		int maxY = Math.max(range.y + range.height, mViewY + d.height);
		mUpdatingBars = true;
		try {
			mHBar.setValues(mViewX, d.width, minX, maxX);
			mVBar.setValues(mViewY, d.height, minY, maxY);
			mHBar.setBlockIncrement(Math.max(1, d.width));
			mVBar.setBlockIncrement(Math.max(1, d.height));
		} finally {
			mUpdatingBars = false;
		}
		repaint();
	}

	void documentChanged() {
		if (SwingUtilities.isEventDispatchThread())
			updateView();
		else
			repaint();
	}

	void selectionChanged(JGoObject gained) {
		if (gained != null)
			fireViewEvent(JGoViewEvent.SELECTION_GAINED, gained, null, null, 0);
		repaint();
	}

	private int contentWidth() {
		return Math.max(0, getWidth() - mVBar.getPreferredSize().width);
	}

	private int contentHeight() {
		return Math.max(0, getHeight() - mHBar.getPreferredSize().height);
	}

	public void doLayout() {
		int vw = mVBar.getPreferredSize().width;
		int hh = mHBar.getPreferredSize().height;
		mVBar.setBounds(getWidth() - vw, 0, vw, Math.max(0, getHeight() - hh));
		mHBar.setBounds(0, getHeight() - hh, Math.max(0, getWidth() - vw), hh);
		updateView();
	}

	public Dimension getPreferredSize() {
		Rectangle r = scrollRange();
		return new Dimension((int) (r.width * mScale) + mVBar.getPreferredSize().width,
				(int) (r.height * mScale) + mHBar.getPreferredSize().height);
	}

	private Point viewToDocCoords(Point vc) {
		return new Point((int) Math.floor(vc.x / mScale) + mViewX, (int) Math.floor(vc.y / mScale) + mViewY);
	}

	// ---- painting and printing

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setColor(getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.clipRect(0, 0, contentWidth(), contentHeight());
			g2.scale(mScale, mScale);
			g2.translate(-mViewX, -mViewY);
			paintDocument(g2, true);
		} finally {
			g2.dispose();
		}
	}

	private void paintDocument(Graphics2D g2, boolean withSelection) {
		if (JGoGlobal.sAntialias)
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		mDocument.paint(g2, this);
		if (withSelection) {
			Object[] sel = mSelection.toArray();
			for (int i = 0; i < sel.length; i++) {
				Rectangle r = ((JGoObject) sel[i]).getBoundingRect();
				g2.setColor(i == 0 ? sPrimarySelectionColor : Color.GRAY);
				g2.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1);
			}
		}
		for (JGoListPosition p = mViewObjects.mHead; p != null; p = p.mNext) {
			JGoObject obj = (JGoObject) p.mObject;
			if (obj.isVisible())
				obj.paint(g2, this);
		}
	}

	/** The scale of printed pages: by default the document's width fits the page, at most full size. */
	protected double getPrintScale(Graphics2D g, PageFormat pf) {
		Rectangle r = scrollRange();
		if (r.width <= 0)
			return 1.0;
		return Math.min(1.0, pf.getImageableWidth() / r.width);
	}

	/** Prints the document at getPrintScale, over as many pages as it takes (row by row). */
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		Graphics2D g2 = (Graphics2D) g;
		double scale = getPrintScale(g2, pf);
		Rectangle r = scrollRange();
		double pw = pf.getImageableWidth() / scale;
		double ph = pf.getImageableHeight() / scale;
		int across = Math.max(1, (int) Math.ceil(r.width / pw));
		int down = Math.max(1, (int) Math.ceil(r.height / ph));
		if (pageIndex >= across * down)
			return NO_SUCH_PAGE;
		int col = pageIndex % across;
		int row = pageIndex / across;
		AffineTransform old = g2.getTransform();
		g2.translate(pf.getImageableX(), pf.getImageableY());
		g2.clipRect(0, 0, (int) Math.ceil(pf.getImageableWidth()), (int) Math.ceil(pf.getImageableHeight()));
		g2.scale(scale, scale);
		g2.translate(-(r.x + col * pw), -(r.y + row * ph));
		paintDocument(g2, false);
		g2.setTransform(old);
		return PAGE_EXISTS;
	}

	// ---- mouse

	/** The object at document point dc (only selectable ones if asked), front first, or null. */
	public JGoObject pickDocObject(Point dc, boolean selectableOnly) {
		return mDocument.pick(dc, selectableOnly);
	}

	public String getToolTipText(MouseEvent e) {
		for (JGoObject obj = pickDocObject(viewToDocCoords(e.getPoint()), false); obj != null; obj = obj.getParent()) {
			String tip = obj.getToolTipText();
			if (tip != null)
				return tip;
		}
		return null;
	}

	private static int modifiers(MouseEvent e) {
		int mods = e.getModifiersEx();
		if (SwingUtilities.isRightMouseButton(e))
			mods |= InputEvent.BUTTON3_DOWN_MASK;
		return mods;
	}

	/** Listens to the mouse on the view. */
	protected void initializeMouseHandling() {
		MouseAdapter mouse = new MouseAdapter() {
			// A press here only readies a drag and never selects anything; in JGo a press on a
			// selectable object selects it. Here a drag therefore moves only objects that code has
			// already selected.
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				Point dc = viewToDocCoords(e.getPoint());
				JGoObject obj = pickDocObject(dc, true);
				if (mDragEnabled && obj != null && obj.getTopLevelObject().isDraggable()) {
					mState = StatePressed;
					mLastDrag = dc;
				}
			}

			public void mouseReleased(MouseEvent e) {
				mState = StateNone;
				mLastDrag = null;
			}

			public void mouseClicked(MouseEvent e) {
				Point vc = e.getPoint();
				Point dc = viewToDocCoords(vc);
				if (e.getClickCount() == 2)
					doMouseDblClick(modifiers(e), dc, vc);
				else if (e.getClickCount() == 1)
					doMouseClick(modifiers(e), dc, vc);
			}

			public void mouseDragged(MouseEvent e) {
				doMouseMove(modifiers(e), viewToDocCoords(e.getPoint()), e.getPoint());
			}

			public void mouseMoved(MouseEvent e) {
				doUncapturedMouseMove(modifiers(e), viewToDocCoords(e.getPoint()), e.getPoint());
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/** Lets the user drag draggable objects about the document. */
	public void initializeDragDropHandling() {
		// This stub only turns on moving objects within the view through doMouseMove; JGo's
		// version also sets up Java drag and drop, with a drag source and a drop target on the
		// view.
		mDragEnabled = true;
	}

	/** A click: the object under the mouse and its parents may take it; else listeners hear of it. */
	public boolean doMouseClick(int modifiers, Point dc, Point vc) {
		for (JGoObject obj = pickDocObject(dc, false); obj != null; obj = obj.getParent()) {
			if (obj.doMouseClick(modifiers, dc, vc, this))
				return true;
		}
		JGoObject obj = pickDocObject(dc, true);
		if (obj != null)
			fireViewEvent(JGoViewEvent.CLICKED, obj, dc, vc, modifiers);
		else
			fireViewEvent(JGoViewEvent.BACKGROUND_CLICKED, null, dc, vc, modifiers);
		return true;
	}

	public boolean doMouseDblClick(int modifiers, Point dc, Point vc) {
		for (JGoObject obj = pickDocObject(dc, false); obj != null; obj = obj.getParent()) {
			if (obj.doMouseDblClick(modifiers, dc, vc, this))
				return true;
		}
		JGoObject obj = pickDocObject(dc, true);
		if (obj != null)
			fireViewEvent(JGoViewEvent.DOUBLE_CLICKED, obj, dc, vc, modifiers);
		else
			fireViewEvent(JGoViewEvent.BACKGROUND_DOUBLE_CLICKED, null, dc, vc, modifiers);
		return true;
	}

	/** A drag: moves the draggable selected objects (state moving); false when nothing moves. */
	public boolean doMouseMove(int modifiers, Point dc, Point vc) {
		if (mState == StateNone || mLastDrag == null)
			return false;
		int dx = dc.x - mLastDrag.x;
		int dy = dc.y - mLastDrag.y;
		if (dx == 0 && dy == 0)
			return false;
		mState = StateMoving;
		mLastDrag = dc;
		Object[] sel = mSelection.toArray();
		for (int i = 0; i < sel.length; i++) {
			JGoObject top = ((JGoObject) sel[i]).getTopLevelObject();
			if (top.isDraggable() && top.getDocument() == mDocument)
				top.setTopLeft(top.getLeft() + dx, top.getTop() + dy);
		}
		return true;
	}

	/** The mouse moved with no button down: the object under it and its parents may take it. */
	public void doUncapturedMouseMove(int modifiers, Point dc, Point vc) {
		for (JGoObject obj = pickDocObject(dc, false); obj != null; obj = obj.getParent()) {
			if (obj.doUncapturedMouseMove(modifiers, dc, vc, this))
				return;
		}
		setCursor(Cursor.getDefaultCursor());
	}

	void fireViewEvent(int hint, JGoObject obj, Point dc, Point vc, int modifiers) {
		JGoViewEvent e = new JGoViewEvent(this, hint, obj, dc, vc, modifiers);
		Object[] ls = mListeners.toArray();
		for (int i = 0; i < ls.length; i++)
			((JGoViewListener) ls[i]).viewChanged(e);
	}
}
