/*
 * Wraps one tag as a table row: each cell value pairs the tag with its column's attribute for
 * rendering, and editing the row opens the tag's own editor dialog.
 */
package com.m7.wide.jstudio.tags.tagtable;

import com.m7.wide.jstudio.tags.table.RowObject;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.tagedit.TagEditorFactory;

/**
 * RowObject for TagTableModel.
 */
class TagRowObject implements RowObject
{
	public TagRowObject(TagElem tag, TagAttribute[] attributes)
	{
		mTag = tag;
		mColumnAttrs = attributes;
	}

	public TagElem getTag() { return mTag; }

    public Object getValueAt(int col)
	{
		// Builds a new CellValue on each call; col must index the shared column array.
		return new CellValue(mTag, mColumnAttrs[col]);
	}

    public void setValueAt(int col, Object value)
	{
		assert false;
	}

    public boolean editRow()
	{
		TagEditor tagEditor = TagEditorFactory.createTagEditor(mTag);
		assert tagEditor != null;
		if (tagEditor == null)
			return false;
		// Returns false when the factory gives no editor and assertions are off, otherwise the
		// dialog's result.
		return tagEditor.showTagDialog(true);
	}

	static class CellValue
	{
		CellValue(TagElem tag, TagAttribute ta) { mTag = tag; mTagAttr = ta; }
		TagElem mTag;
		TagAttribute mTagAttr;
	}

	private TagElem mTag;
	private TagAttribute[] mColumnAttrs;
}
