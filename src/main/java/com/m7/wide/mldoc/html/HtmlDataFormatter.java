/*
 * Builds a two-column table, created on first use, in which each added element gets a row with a
 * right-aligned header cell holding "label:" and a data cell holding the element. addValRef
 * creates a bound element for a value reference and labels it with the display name of the field.
 * elemRowAdded is a hook for subclasses after each row, and getFragment wraps the table.
 */
package com.m7.wide.mldoc.html;

import com.m7.util.BeanUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.BindingUtil;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.webapp.ValueReference;

/**
 * This class inserts a table with data into a document frgment.
 */
public class HtmlDataFormatter {

	public HtmlDataFormatter(Document documet) {
		mDocument = documet;
	}

	/**
	 * Headers are appended before cells, so the iterator yields the header as cell 0 and the data
	 * cell as cell 1.
	 */
	public void addElem(String label, DocumentElement elem) {
		HtmlTableElem table = getTable();
		HtmlRowElem row = table.appendRow();
		row.appendHeaders(1);
		row.appendCells(1);
		CellIterator cellIter = row.cellIterator();
		HtmlCellElem labelCell = cellIter.cellAt(0);
		labelCell.setAttributeValue("align", new AttributeValue("right"));
		labelCell.appendChild(getLabelElem(label));
		cellIter.cellAt(1).appendChild(elem);
		elemRowAdded(elem, row);
	}

	public void addValRef(ValueReference valRef) {
		DocumentElement valRefElem = BindingUtil.createValRefElem(valRef, mDocument, null);
		assert valRefElem != null;
		// When assertions are off, a failed creation skips the row silently.
		if (valRefElem == null)
			return;
		String fieldName = valRef.getFieldName();
		assert fieldName != null;
		addElem(BeanUtil.getBeanPropDisplayName(fieldName), valRefElem);
	}

	protected void elemRowAdded(DocumentElement elem, HtmlRowElem row) {
	}

	/**
	 * Each call builds a new fragment around the same table.
	 */
	public DocFragmentElem getFragment() {
		return new DocFragmentElem(getTable());
	}

	protected HtmlTableElem getTable() {
		if (mTable == null) {
			// The cast requires the document to create an HtmlTableElem for "table"; if it does
			// not, a ClassCastException is thrown.
			mTable = (HtmlTableElem) mDocument.createTagElement(3, null, "table");
		}
		return mTable;
	}

	private DocumentElement getLabelElem(String label) {
		DocumentElement labelElem = DocumentUtil.createTextElem(mDocument, label + ":");
		return labelElem;
	}

	private Document mDocument;
	private HtmlTableElem mTable;
}
