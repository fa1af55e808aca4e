/*
 * Adds a column next to the caret cell, before or after it depending on which of its two ids the
 * action was created with. It clones the table and inserts into every row a copy, made with
 * clone(false), of the cell at the caret's column index. It then replaces the table's text range
 * with the clone and moves the caret through ColumnAction.setCaret.
 */
package com.m7.wide.jstudio.action.table;

import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.html.CellIterator;
import com.m7.wide.mldoc.html.HtmlCellElem;
import com.m7.wide.mldoc.html.HtmlRowElem;
import com.m7.wide.mldoc.html.HtmlTableElem;
import com.m7.wide.mldoc.html.RowIterator;

public class InsertColumnAction extends ColumnAction {
    public static String INSERT_COLUMN_ACTION_ID = "m7.table.insertColumn";
    public static String INSERT_COLUMN_BEFORE_ACTION_ID = "m7.table.insertColumnBefore";

    public InsertColumnAction(String id, String name) {
        super(id, name);
    }

    @Override
    public void run(EditorPane pane) {
        HtmlCellElem cell = getRefCell(pane);
        assert cell != null;
        if (cell == null) {
            return;
        }
        
        // Any id other than the insert-after id means insert before.
        boolean isAfter = getId().equals(INSERT_COLUMN_ACTION_ID);
        
        HtmlRowElem row = cell.getRow();
        HtmlTableElem table = row.getTable();
        int tableOffset = table.getModelOffset();
        
        Range replaceRange = new Range(table.getModelOffset(), ElementUtil.getTotalElemLen(table));
        
        // Index within the caret row; the same index is then applied to every row of the clone.
        int cellIndex = row.cellIterator().indexOf(cell);
        
        HtmlTableElem newTable = (HtmlTableElem) table.clone();
        
        RowIterator rowIter = newTable.rowIterator();
        while (rowIter.hasNext()) {
            HtmlRowElem aRow = rowIter.nextRow();
            CellIterator aCellIter = aRow.cellIterator();
            
            // Use the cell [min(cellIndex, cellCount - 1)] as reference,
            // so rows with fewer cells use their last cell.
            int refIndex = Math.min(cellIndex, aCellIter.count() - 1);
            
            // With cellIndex 3 and a 2-cell row, refIndex is 1, so that row's new cell goes next
            // to its last cell.
            DocumentElement refCell = aCellIter.cellAt(refIndex);
            HtmlCellElem newCell = (HtmlCellElem) refCell.clone(false);
            
            if (isAfter) {
                // When inserting after, the anchor becomes the sibling that follows the reference
                // cell's end tag, so the new cell lands after the whole cell rather than between
                // its start and end tags.
                refCell = ElementUtil.getEndTag(refCell).getNextSibling();
            }
            
            aRow.insertChildBefore(new DocFragmentElem(newCell), refCell);
        }
        
        DocFragmentElem fragment = new DocFragmentElem(newTable); 
        
        if (DocEditorUtil.replace(pane, replaceRange, fragment)) {
            // Move to the next cell when appending, and stay at the
            // same cell index when inserting before.
            int caretCellIndex = cellIndex;
            if (isAfter) {
                // For example, inserting after index 1 puts the caret in the new cell at index 2
                // of the first row.
                ++caretCellIndex;
            }
            setCaret(pane, table, tableOffset, caretCellIndex);
        }

    }
}
