/*
 * Collects the td and th cells of a row once, at construction, and then serves them by iteration
 * or by index. The search descends depth-first through nested tag elements but not into nested
 * tables, so cells of inner tables are excluded. The iteration cursor starts at 0, and cellAt
 * works independently of it.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * This class defines an iterator that enumerates all cells in an HTML row
 * and provides indexed access to the cells.
 * 
 */
public class CellIterator implements Iterator {
	
	protected CellIterator(HtmlRowElem row) {
		addCells(row);
	}
	
	public int count() { return mCells.size(); }
	
	public HtmlCellElem nextCell() { return (HtmlCellElem) next(); }
	
	/**
	 * Out-of-range indexes give null instead of throwing.
	 */
	public HtmlCellElem cellAt(int index) {
		if (index < 0 || index >= count())
			return null;
		else
			return (HtmlCellElem) mCells.get(index);
	}
	
	/**
	 * Compares by identity, not equals, and returns -1 when the cell is not in this row.
	 */
	public int indexOf(HtmlCellElem cell) {
		int count = count();
		for (int i = 0; i < count; i++) {
			if (cell == cellAt(i))
				return i;
		}
		return -1;	
	}
	
	private void addCells(DocumentElement parent) {
		int count = parent.getChildrenCount();
		for (int i = 0; i < count; i++) {
			DocumentElement child = parent.getChild(i);
			if (child.getType() != DocumentElement.TAG_ELEMENT)
				continue;
			// A found cell is not searched further, so anything nested inside a cell is never
			// collected.
			if (ElementUtil.isSameTag(child, null, "td")
			|| ElementUtil.isSameTag(child, null, "th"))
				mCells.add(child);
			else if (!(child instanceof HtmlTableElem))
				addCells(child);
		}
	}

	// Iterator implementaion
	//
	public boolean hasNext() {
		return mIndex < mCells.size();
	}

	/**
	 * Past the end this throws from the list's get, so check hasNext first.
	 */
	public Object next() {
		return mCells.get(mIndex++);
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	private List mCells = new ArrayList();
	private int mIndex;
}
