// Stand-in for the JGo diagram library (com.nwoods.jgo), written for this project: a position in one of its object lists.
package com.nwoods.jgo;

/**
 * A cursor into an ordered list of objects (document, area, port links, selection). A position stays
 * usable after its entry is removed, so a walk can go on from it.
 */
public class JGoListPosition {
	JGoListPosition mPrev;
	JGoListPosition mNext;
	final Object mObject;
	Chain mChain;

	JGoListPosition(Object obj) {
		mObject = obj;
	}

	/** An ordered, doubly linked list of objects whose entries are JGoListPositions. */
	static class Chain {
		JGoListPosition mHead;
		JGoListPosition mTail;
		int mSize;

		JGoListPosition find(Object obj) {
			for (JGoListPosition p = mHead; p != null; p = p.mNext) {
				if (p.mObject == obj)
					return p;
			}
			return null;
		}

		JGoListPosition add(Object obj, boolean atHead) {
			JGoListPosition p = new JGoListPosition(obj);
			p.mChain = this;
			if (atHead) {
				p.mNext = mHead;
				if (mHead != null)
					mHead.mPrev = p;
				mHead = p;
				if (mTail == null)
					mTail = p;
			} else {
				p.mPrev = mTail;
				if (mTail != null)
					mTail.mNext = p;
				mTail = p;
				if (mHead == null)
					mHead = p;
			}
			mSize++;
			return p;
		}

		/** Unlinks the entry; its own next pointer is kept so a walk standing on it can go on. */
		boolean remove(Object obj) {
			JGoListPosition p = find(obj);
			if (p == null)
				return false;
			if (p.mPrev != null)
				p.mPrev.mNext = p.mNext;
			else
				mHead = p.mNext;
			if (p.mNext != null)
				p.mNext.mPrev = p.mPrev;
			else
				mTail = p.mPrev;
			p.mChain = null;
			mSize--;
			return true;
		}

		void moveTo(Object obj, boolean atHead) {
			if (remove(obj))
				add(obj, atHead);
		}

		Object[] toArray() {
			Object[] result = new Object[mSize];
			int i = 0;
			for (JGoListPosition p = mHead; p != null; p = p.mNext)
				result[i++] = p.mObject;
			return result;
		}

		static JGoListPosition next(JGoListPosition pos) {
			if (pos == null)
				return null;
			JGoListPosition n = pos.mNext;
			// skip entries that were removed after pos was handed out
			while (n != null && n.mChain == null)
				n = n.mNext;
			return n;
		}

		static Object at(JGoListPosition pos) {
			return (pos == null) ? null : pos.mObject;
		}
	}
}
