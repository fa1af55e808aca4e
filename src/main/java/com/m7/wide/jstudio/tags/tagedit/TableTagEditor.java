/*
 * Builds the fragment inserted for a new HTML table: it reads the row and column counts from the
 * editor's attribute fields, treats any missing, unparsable or non-positive count as one, and
 * appends that many rows of cells to the edited table element.
 */
package com.m7.wide.jstudio.tags.tagedit;

import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.html.HtmlRowElem;
import com.m7.wide.mldoc.html.HtmlTableElem;
import com.m7.wide.tagedit.TagEditInfo;

public class TableTagEditor extends DefaultTagEditor
{
	public TableTagEditor(DocumentElement elem, TagEditInfo editInfo)
	{
		super(elem, editInfo);
	}
	
	public DocFragmentElem createInsertFragment()
	{
		HtmlTableElem table = (HtmlTableElem)getElement();
		
		int countRows = 0;
		int countColumns = 0;
		AttributeValue countRowsAv = getAttrEditor(COUNT_ROWS_FIELD_NAME).getValue();
		AttributeValue countColsAv = getAttrEditor(COUNT_COLS_FIELD_NAME).getValue();
		// A bad row count leaves the try before the column count is read, so both fall back to
		// one; for example, rows "x" and columns "3" give a 1x1 table.
		try
		{
			if (countRowsAv != null)
				countRows = Integer.parseInt(countRowsAv.getString());
			if (countColsAv != null)
				countColumns = Integer.parseInt(countColsAv.getString());
		}
		catch (NumberFormatException ex)
		{
		}
		if (countRows <= 0)
			countRows = 1;
		if (countColumns <= 0)
			countColumns = 1;
		
		for (int i=0; i<countRows; i++)
		{
			HtmlRowElem row = table.appendRow();
			row.appendCells(countColumns);
		}
		
		return new DocFragmentElem(table);
	}

    private static final String COUNT_ROWS_FIELD_NAME = "count-rows";
    private static final String COUNT_COLS_FIELD_NAME = "count-columns";
}
