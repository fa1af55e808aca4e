// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: the base diagram object.
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A diagram object. Its left, top, width and height are in the frame of its parent area (the
 * document's frame for a top-level object); getBoundingRect gives the same rectangle in document
 * coordinates. Each change goes through update(), which tells the parent area (layoutChildren),
 * the links of the ports that moved, and the document (views repaint).
 */
public class JGoObject {
	/** Spots: points on an object's edge, used by ports and links. */
	public static final int TopCenter = 2;
	public static final int RightCenter = 4;
	public static final int RightMiddle = 4;
	public static final int BottomCenter = 6;
	public static final int LeftCenter = 8;
	public static final int LeftMiddle = 8;

	/** update() hints */
	static final int ChangedGeometry = 1;
	static final int ChangedAppearance = 2;

	JGoArea mParent;
	JGoDocument mDocument;
	private final Rectangle mBounds = new Rectangle();
	private boolean mVisible = true;
	private boolean mSelectable = true;
	private boolean mResizable = true;
	private boolean mDraggable = true;
	private boolean mAutoRescale = true;
	private Object mUserObject;

	public JGoArea getParent() {
		return mParent;
	}

	public JGoObject getTopLevelObject() {
		JGoObject obj = this;
		while (obj.mParent != null)
			obj = obj.mParent;
		return obj;
	}

	public JGoDocument getDocument() {
		return getTopLevelObject().mDocument;
	}

	/** The rectangle in the parent's frame; areas compute it from their children. */
	Rectangle getLocalRect() {
		return new Rectangle(mBounds);
	}

	/** The document position of the origin of this object's parent frame. */
	Point getParentOrigin() {
		return (mParent == null) ? new Point() : mParent.getOrigin();
	}

	public Rectangle getBoundingRect() {
		Rectangle r = getLocalRect();
		Point o = getParentOrigin();
		r.translate(o.x, o.y);
		return r;
	}

	public int getLeft() {
		return getLocalRect().x;
	}

	public int getTop() {
		return getLocalRect().y;
	}

	public int getWidth() {
		return getLocalRect().width;
	}

	public int getHeight() {
		return getLocalRect().height;
	}

	public void setLeft(int x) {
		Rectangle r = getLocalRect();
		setBounds(x, r.y, r.width, r.height);
	}

	public void setTop(int y) {
		Rectangle r = getLocalRect();
		setBounds(r.x, y, r.width, r.height);
	}

	public void setTopLeft(int x, int y) {
		Rectangle r = getLocalRect();
		setBounds(x, y, r.width, r.height);
	}

	public void setWidth(int w) {
		Rectangle r = getLocalRect();
		setBounds(r.x, r.y, w, r.height);
	}

	public void setHeight(int h) {
		Rectangle r = getLocalRect();
		setBounds(r.x, r.y, r.width, h);
	}

	public void setSize(int w, int h) {
		Rectangle r = getLocalRect();
		setBounds(r.x, r.y, w, h);
	}

	/** Sets the rectangle in the parent's frame. */
	void setBounds(int x, int y, int w, int h) {
		if (mBounds.x == x && mBounds.y == y && mBounds.width == w && mBounds.height == h)
			return;
		Rectangle old = new Rectangle(mBounds);
		mBounds.setBounds(x, y, Math.max(0, w), Math.max(0, h));
		update(ChangedGeometry, 0, old);
	}

	/**
	 * Called on every change of the object: the parent area re-lays out its children, ports tell
	 * their links, and the document asks its views to repaint.
	 */
	public void update(int hint, int prevInt, Object prevVal) {
		if (hint == ChangedGeometry)
			moved();
		if (mParent != null)
			mParent.childChanged(this, hint);
		JGoDocument doc = getDocument();
		if (doc != null)
			doc.changed();
	}

	/** The document position of this object may have changed. */
	void moved() {
	}

	/** This object left its collection (document or area). */
	void removed() {
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean b) {
		if (mVisible != b) {
			mVisible = b;
			update(ChangedAppearance, 0, null);
		}
	}

	public boolean isSelectable() {
		return mSelectable;
	}

	public void setSelectable(boolean b) {
		mSelectable = b;
	}

	/**
	 * This flag is stored and never read in this stub, and a selected object here gets only an
	 * outline; in JGo a selected resizable object shows handles the user can drag to resize it.
	 */
	public void setResizable(boolean b) {
		mResizable = b;
	}

	public boolean isDraggable() {
		return mDraggable;
	}

	public void setDraggable(boolean b) {
		mDraggable = b;
	}

	/**
	 * This flag is stored and never read here, so nothing is ever rescaled; in JGo it decides
	 * whether the object is rescaled when its parent area is resized.
	 */
	public void setAutoRescale(boolean b) {
		mAutoRescale = b;
	}

	public void setUserObject(Object obj) {
		mUserObject = obj;
	}

	/** Paints the object in document coordinates. */
	public void paint(Graphics2D g, JGoView view) {
	}

	/** A click at document point dc; true when handled, otherwise the parent is asked. */
	public boolean doMouseClick(int modifiers, Point dc, Point vc, JGoView view) {
		return false;
	}

	public boolean doMouseDblClick(int modifiers, Point dc, Point vc, JGoView view) {
		return false;
	}

	/** The mouse moved over the object with no button down; true when handled. */
	public boolean doUncapturedMouseMove(int modifiers, Point dc, Point vc, JGoView view) {
		return false;
	}

	/** Called when a selection takes in this object. */
	protected void gainedSelection(JGoSelection selection) {
	}

	/** The tooltip the view shows over this object, or null for the parent's. */
	public String getToolTipText() {
		return null;
	}

	/** Whether document point p is on this object. */
	boolean containsPoint(Point p) {
		return getBoundingRect().contains(p);
	}

	boolean isChildOf(JGoObject ancestor) {
		for (JGoObject o = this; o != null; o = o.mParent) {
			if (o == ancestor)
				return true;
		}
		return false;
	}
}
