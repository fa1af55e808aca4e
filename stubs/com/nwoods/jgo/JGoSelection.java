// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: a view's selection.
package com.nwoods.jgo;

/** The objects selected in a view; the first is the primary selection. */
public class JGoSelection {
	private final JGoView mView;
	private final JGoListPosition.Chain mObjects = new JGoListPosition.Chain();

	JGoSelection(JGoView view) {
		mView = view;
	}

	/** Makes obj the only selected object. */
	public void selectObject(JGoObject obj) {
		clearSelection();
		extendSelection(obj);
	}

	/** Adds obj to the selection. */
	public void extendSelection(JGoObject obj) {
		if (obj == null || mObjects.find(obj) != null)
			return;
		mObjects.add(obj, false);
		obj.gainedSelection(this);
		mView.selectionChanged(obj);
	}

	public void clearSelection() {
		if (mObjects.mSize == 0)
			return;
		// Objects dropped here are not told they left the selection; JGo calls lostSelection on
		// each of them.
		for (JGoListPosition p = mObjects.mHead; p != null; p = p.mNext)
			p.mChain = null;
		mObjects.mHead = null;
		mObjects.mTail = null;
		mObjects.mSize = 0;
		mView.selectionChanged(null);
	}

	/** Drops obj and the objects inside it. */
	void removeWithin(JGoObject obj) {
		Object[] all = mObjects.toArray();
		for (int i = 0; i < all.length; i++) {
			if (((JGoObject) all[i]).isChildOf(obj))
				mObjects.remove(all[i]);
		}
	}

	public int getNumObjects() {
		return mObjects.mSize;
	}

	public JGoObject getPrimarySelection() {
		return (JGoObject) JGoListPosition.Chain.at(mObjects.mHead);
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

	Object[] toArray() {
		return mObjects.toArray();
	}
}
