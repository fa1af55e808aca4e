// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: the model a view shows.
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The ordered top-level objects of a diagram: the head is painted first (at the back), the tail
 * last. A labeled link brings its labels along when added, and takes them along when removed; an
 * object that is removed takes along the links of its ports.
 */
public class JGoDocument implements JGoObjectCollection {
	final JGoListPosition.Chain mObjects = new JGoListPosition.Chain();
	private final List mViews = new ArrayList();
	private boolean mSuspendUpdates;

	public void addObjectAtHead(JGoObject obj) {
		addObject(obj, true);
	}

	public void addObjectAtTail(JGoObject obj) {
		addObject(obj, false);
	}

	private void addObject(JGoObject obj, boolean atHead) {
		JGoArea.detach(obj);
		obj.mDocument = this;
		mObjects.add(obj, atHead);
		if (obj instanceof JGoLabeledLink) {
			JGoObject[] labels = ((JGoLabeledLink) obj).getLabels();
			for (int i = 0; i < labels.length; i++) {
				if (labels[i].getDocument() != this)
					addObjectAtTail(labels[i]);
			}
		}
		obj.moved();
		changed();
	}

	/** Removes a top-level object, or a child object from its area. */
	public void removeObject(JGoObject obj) {
		if (obj.mParent != null) {
			if (obj.getDocument() == this)
				obj.mParent.removeObject(obj);
			return;
		}
		if (obj.mDocument != this)
			return;
		mObjects.remove(obj);
		obj.mDocument = null;
		obj.removed();
		objectRemoved(obj);
		changed();
	}

	/** Drops obj and its parts from the views' selections. */
	void objectRemoved(JGoObject obj) {
		for (int i = 0; i < mViews.size(); i++)
			((JGoView) mViews.get(i)).getSelection().removeWithin(obj);
	}

	public void deleteContents() {
		while (mObjects.mHead != null)
			removeObject((JGoObject) mObjects.mHead.mObject);
	}

	public boolean isEmpty() {
		return mObjects.mSize == 0;
	}

	public void bringObjectToFront(JGoObject obj) {
		if (obj.mParent != null)
			obj.mParent.bringObjectToFront(obj);
		else if (obj.mDocument == this)
			mObjects.moveTo(obj, false);
		changed();
	}

	public void sendObjectToBack(JGoObject obj) {
		if (obj.mParent != null)
			obj.mParent.sendObjectToBack(obj);
		else if (obj.mDocument == this)
			mObjects.moveTo(obj, true);
		changed();
	}

	public JGoListPosition getFirstObjectPos() {
		return mObjects.mHead;
	}

	public JGoListPosition getNextObjectPos(JGoListPosition pos) {
		return JGoListPosition.Chain.next(pos);
	}

	public JGoObject getObjectAtPos(JGoListPosition pos) {
		return (JGoObject) JGoListPosition.Chain.at(pos);
	}

	/** While true, changes do not repaint the views; turning it off repaints them once. */
	public void setSuspendUpdates(boolean b) {
		mSuspendUpdates = b;
		if (!b)
			changed();
	}

	void addView(JGoView view) {
		mViews.add(view);
	}

	void changed() {
		if (mSuspendUpdates)
			return;
		for (int i = 0; i < mViews.size(); i++)
			((JGoView) mViews.get(i)).documentChanged();
	}

	/** The union of the visible objects' rectangles, or null when there are none. */
	Rectangle computeBounds() {
		Rectangle r = null;
		for (JGoListPosition p = mObjects.mHead; p != null; p = p.mNext) {
			JGoObject obj = (JGoObject) p.mObject;
			if (!obj.isVisible())
				continue;
			if (r == null)
				r = obj.getBoundingRect();
			else
				r.add(obj.getBoundingRect());
		}
		return r;
	}

	void paint(Graphics2D g, JGoView view) {
		for (JGoListPosition p = mObjects.mHead; p != null; p = p.mNext) {
			JGoObject obj = (JGoObject) p.mObject;
			if (obj.isVisible())
				obj.paint(g, view);
		}
	}

	JGoObject pick(Point p, boolean selectableOnly) {
		for (JGoListPosition c = mObjects.mTail; c != null; c = c.mPrev) {
			JGoObject found = JGoArea.pickIn((JGoObject) c.mObject, p, selectableOnly);
			if (found != null)
				return found;
		}
		return null;
	}
}
