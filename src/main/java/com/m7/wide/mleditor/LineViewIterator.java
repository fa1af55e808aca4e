/*
 * Walks a tree of block views depth-first and yields each line view it reaches, in child order. A
 * block view with its own line view is a leaf; otherwise its children are searched. A stack of
 * (parent, next child index) entries records where to resume once a subtree runs out. The first
 * line view is found at construction; later ones are found lazily in hasNext.
 */
package com.m7.wide.mleditor;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

public class LineViewIterator implements Iterator {

	protected LineViewIterator (RootView rootView) {
		init (rootView, -1);
	}

	protected LineViewIterator (RootView rootView, int modelPos) {
		init (rootView, modelPos);
	}

	private void init (RootView rootView, int modelPos) {
		mRootView = rootView;
		mLineView = getLineView (rootView, 0, modelPos);
		mComputeLineView = false;
	}

	private LineView getLineView (BlockView view, int childIndex, int modelPos) {
		LineView lv = view.getLineView();
		if (lv != null)
			return lv;
		List childViews = view.getBlockViews();
		int n = childViews.size();
		if (childIndex == n)
			return getStackLineView (modelPos);
		for (int i = childIndex; i < n; i++) {
			BlockView childView = (BlockView) childViews.get (i);
			// When a position is given, a child is skipped while the position lies past the next
			// sibling's start, and the last child is never skipped. For example, with siblings at
			// offsets 0, 10 and 20 and modelPos 15, the first child is skipped and the walk
			// descends into the second.
			if (modelPos >= 0 && i < n-1) {
				BlockView nextChild = (BlockView) childViews.get(i+1);
				if (modelPos > nextChild.getModelOffset())
					continue;
			}
			// Records where to resume (the next sibling) before descending. The walk pops the
			// entry itself once the child's subtree runs out of line views.
			mStack.push (new StackElement(view,i+1));
			lv = getLineView (childView, 0, modelPos);
			if (lv != null)
				return lv;
			return null;
		}
		return getStackLineView (modelPos);
	}

	private LineView getStackLineView (int modelPos) {
		if (mStack.isEmpty())
			return null;
		StackElement stackElem = (StackElement) mStack.pop();
		return getLineView (stackElem.mBlockView, stackElem.mChildIndex, modelPos);
	}

	public boolean hasNext() {
		// next only sets this flag. The following line view is found on the next hasNext call, so
		// repeated hasNext calls do not advance the walk.
		if (mComputeLineView) {
			mLineView = getStackLineView (-1);
			mComputeLineView = false;
		}
		return (mLineView != null);
	}

	public Object next() {
		if (!hasNext())
			throw new NoSuchElementException();

		mComputeLineView = true;
		return mLineView;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	private static class StackElement {
		BlockView mBlockView;
		int mChildIndex;

		StackElement (BlockView blockView, int childIndex) {
			mBlockView = blockView;
			mChildIndex = childIndex;
		}
	}

	private Stack mStack = new Stack();
	private boolean mComputeLineView;
	private LineView mLineView;
	private RootView mRootView;
}
