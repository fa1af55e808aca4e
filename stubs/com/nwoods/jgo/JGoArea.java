// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: a group of diagram objects.
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * An object made of child objects. The children's positions are relative to the area's origin, so
 * moving the area moves them; the area's rectangle is the union of its children's.
 */
public class JGoArea extends JGoObject implements JGoObjectCollection {
	final JGoListPosition.Chain mChildren = new JGoListPosition.Chain();
	private int mOriginX;
	private int mOriginY;
	private boolean mInitializing;
	private boolean mGrabChildSelection = true;
	private boolean mLayingOut;

	Rectangle getLocalRect() {
		Rectangle r = null;
		for (JGoListPosition p = mChildren.mHead; p != null; p = p.mNext) {
			Rectangle c = ((JGoObject) p.mObject).getLocalRect();
			if (r == null)
				r = c;
			else
				r.add(c);
		}
		if (r == null)
			r = new Rectangle();
		r.translate(mOriginX, mOriginY);
		return r;
	}

	/** The document position of this area's own frame. */
	Point getOrigin() {
		Point o = getParentOrigin();
		o.translate(mOriginX, mOriginY);
		return o;
	}

	/** An area is moved, not resized: its children keep their size. */
	void setBounds(int x, int y, int w, int h) {
		Rectangle r = getLocalRect();
		if (r.x == x && r.y == y)
			return;
		mOriginX += x - r.x;
		mOriginY += y - r.y;
		update(ChangedGeometry, 0, r);
	}

	void moved() {
		for (JGoListPosition p = mChildren.mHead; p != null; p = p.mNext)
			((JGoObject) p.mObject).moved();
	}

	void removed() {
		for (JGoListPosition p = mChildren.mHead; p != null; p = p.mNext)
			((JGoObject) p.mObject).removed();
	}

	public void addObjectAtHead(JGoObject obj) {
		addObject(obj, true);
	}

	public void addObjectAtTail(JGoObject obj) {
		addObject(obj, false);
	}

	private void addObject(JGoObject obj, boolean atHead) {
		detach(obj);
		obj.mParent = this;
		mChildren.add(obj, atHead);
		obj.moved();
		childChanged(obj, ChangedGeometry);
	}

	/** Takes obj out of whatever collection holds it, keeping its links. */
	static void detach(JGoObject obj) {
		if (obj.mParent != null) {
			obj.mParent.mChildren.remove(obj);
			obj.mParent = null;
		} else if (obj.mDocument != null) {
			obj.mDocument.mObjects.remove(obj);
			obj.mDocument = null;
		}
	}

	public void removeObject(JGoObject obj) {
		if (obj.mParent != this)
			return;
		JGoDocument doc = getDocument();
		mChildren.remove(obj);
		obj.mParent = null;
		obj.removed();
		if (doc != null)
			doc.objectRemoved(obj);
		childChanged(obj, ChangedGeometry);
	}

	public JGoListPosition getFirstObjectPos() {
		return mChildren.mHead;
	}

	public JGoListPosition getNextObjectPos(JGoListPosition pos) {
		return JGoListPosition.Chain.next(pos);
	}

	public JGoObject getObjectAtPos(JGoListPosition pos) {
		return (JGoObject) JGoListPosition.Chain.at(pos);
	}

	public void bringObjectToFront(JGoObject obj) {
		if (obj.mParent == this)
			mChildren.moveTo(obj, false);
	}

	public void sendObjectToBack(JGoObject obj) {
		if (obj.mParent == this)
			mChildren.moveTo(obj, true);
	}

	/** A child changed: lay the children out again, unless initializing or already doing so. */
	void childChanged(JGoObject child, int hint) {
		if (hint == ChangedGeometry && !mInitializing && !mLayingOut) {
			mLayingOut = true;
			try {
				layoutChildren(child);
			} finally {
				mLayingOut = false;
			}
		}
		// the area's own rectangle follows its children
		update(hint, 0, null);
	}

	/** Positions the children after childchanged changed (null: after a general change). */
	public void layoutChildren(JGoObject childchanged) {
	}

	public void setInitializing(boolean b) {
		mInitializing = b;
	}

	public boolean isInitializing() {
		return mInitializing;
	}

	/** Whether a pick on a child picks this area instead. */
	public void setGrabChildSelection(boolean b) {
		mGrabChildSelection = b;
	}

	public void paint(Graphics2D g, JGoView view) {
		for (JGoListPosition p = mChildren.mHead; p != null; p = p.mNext) {
			JGoObject child = (JGoObject) p.mObject;
			if (child.isVisible())
				child.paint(g, view);
		}
	}

	/** The deepest object at document point p (selectable ones only if asked), or null. */
	JGoObject pick(Point p, boolean selectableOnly) {
		if (!isVisible() || !getBoundingRect().contains(p))
			return null;
		if (!selectableOnly || !isSelectable() || !mGrabChildSelection) {
			for (JGoListPosition c = mChildren.mTail; c != null; c = c.mPrev) {
				JGoObject found = pickIn((JGoObject) c.mObject, p, selectableOnly);
				if (found != null)
					return found;
			}
		}
		return (!selectableOnly || isSelectable()) ? this : null;
	}

	static JGoObject pickIn(JGoObject obj, Point p, boolean selectableOnly) {
		if (obj instanceof JGoArea)
			return ((JGoArea) obj).pick(p, selectableOnly);
		if (obj.isVisible() && obj.containsPoint(p) && (!selectableOnly || obj.isSelectable()))
			return obj;
		return null;
	}
}
