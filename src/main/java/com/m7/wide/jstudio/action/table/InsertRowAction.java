/*
 * Inserts a new row before or after the caret row, chosen by the action's id. The new row is a
 * clone(false) copy of the caret row with one clone(false) copy of each of its cells. It is
 * inserted as a fragment at the row's start offset or just past its full length. After a
 * successful insert, RowAction.setCaret puts the caret in the new row's first cell.
 */
package com.m7.wide.jstudio.action.table;

import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.html.CellIterator;
import com.m7.wide.mldoc.html.HtmlRowElem;
import com.m7.wide.mldoc.html.HtmlTableElem;

public class InsertRowAction extends RowAction {
    public static String INSERT_ROW_ACTION_ID = "m7.table.insertRow";
    public static String INSERT_ROW_BEFORE_ACTION_ID = "m7.table.insertRowBefore";

    public InsertRowAction(String id, String name) {
        super(id, name);
    }

    @Override
    public void run(EditorPane pane) {
        HtmlRowElem row = getRefRow(pane);
        assert row != null;
        if (row == null) {
            return;
        }

        boolean isAfter = getId().equals(INSERT_ROW_ACTION_ID);

        // The offset to insert a cloned row
        int insetionOffset = row.getModelOffset();
        if (isAfter) {
            // Adding the row's total length gives the offset just past the whole row element.
            insetionOffset += ElementUtil.getTotalElemLen(row);
        }
        
        Range insertionRange = new Range(insetionOffset, true);

        HtmlTableElem table = row.getTable();
        int tableOffset = table.getModelOffset();
        
        // The new row takes the caret row's index when inserted before and the next index when
        // inserted after, so caret row 2 gives 2 or 3.
        int caretRowIndex = table.rowIterator().indexOf(row);
        if (isAfter) {
            ++caretRowIndex;
        }
        
        HtmlRowElem newRow = (HtmlRowElem) row.clone(false);
        CellIterator iter = row.cellIterator();
        // One cell is added per cell of the source row, so the new row has the same cell count as
        // the caret row.
        while (iter.hasNext()) {
            DocumentElement cell = iter.nextCell();
            // Must use 'ended' tag
            ElementUtil.appendEndedTag(newRow, cell.clone(false));
        }

        // Put into a fragment tag
        DocFragmentElem fragment = new DocFragmentElem(newRow); 
        
        if (DocEditorUtil.replace(pane, insertionRange, fragment)) {
            setCaret(pane, table, tableOffset, caretRowIndex);
        }
    }

}
