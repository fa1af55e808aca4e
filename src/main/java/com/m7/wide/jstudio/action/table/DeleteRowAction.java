/*
 * Deletes the row holding the caret by replacing its text range with an empty string, or deletes
 * the whole table when it has only one row. After a row deletion the caret goes to the first cell
 * of the row now at the same index. If the last row was removed, it goes to the row before.
 */
package com.m7.wide.jstudio.action.table;

import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.html.HtmlRowElem;
import com.m7.wide.mldoc.html.HtmlTableElem;
import com.m7.wide.mldoc.html.RowIterator;

public class DeleteRowAction extends RowAction {
    public static String DELETE_ROW_ACTION_ID = "m7.table.deleteRow";

    public DeleteRowAction(String id, String name) {
        super(id, name);
    }

    @Override
    public void run(EditorPane pane) {
        HtmlRowElem row = getRefRow(pane);
        assert row != null;
        if (row == null) {
            return;
        }

        HtmlTableElem table = row.getTable();
        int tableOffset = table.getModelOffset();
        RowIterator rowIter = table.rowIterator();
        int countRows = rowIter.count();

        Range delRange;
        // Stays -1 when the whole table is deleted, which skips the caret step below.
        int caretRowIndex = -1;
        
        if (countRows == 1) {   // Last row - delete entire table
            delRange = new Range(table.getModelOffset(), ElementUtil.getTotalElemLen(table));
        } else {
            delRange = new Range(row.getModelOffset(), ElementUtil.getTotalElemLen(row));
            caretRowIndex = rowIter.indexOf(row);
            // For example, with 3 rows, deleting index 2 puts the caret on row index 1.
            if (caretRowIndex == countRows - 1) {
                --caretRowIndex;
            }
        }
        if (DocEditorUtil.replace(pane, delRange, "") &&
            caretRowIndex >= 0) {
            setCaret(pane, table, tableOffset, caretRowIndex);
        }
    }
}
