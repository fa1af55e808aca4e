/*
 * Deletes the table column holding the caret cell. It clones the whole table, removes the cell at
 * that index (with its end tag) from each row whose cell count matches the caret row, and replaces
 * the table's text range with the clone. If the caret row has a single cell, the whole table is
 * removed instead. Nothing happens when the table range is not editable. The caret is restored
 * through ColumnAction.setCaret only after a successful replace.
 */
package com.m7.wide.jstudio.action.table;

import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.html.CellIterator;
import com.m7.wide.mldoc.html.HtmlCellElem;
import com.m7.wide.mldoc.html.HtmlRowElem;
import com.m7.wide.mldoc.html.HtmlTableElem;
import com.m7.wide.mldoc.html.RowIterator;

public class DeleteColumnAction extends ColumnAction {
    public static String DELETE_COLUMN_ACTION_ID = "m7.table.deleteColumn";

    public DeleteColumnAction(String id, String name) {
        super(id, name);
    }

    @Override
    public void run(EditorPane pane) {
        HtmlCellElem cell = getRefCell(pane);
        assert cell != null;
        if (cell == null) {
            return;
        }
        
        Document document = pane.getDocument();
        HtmlRowElem targetRow = cell.getRow();
        
        HtmlTableElem table = targetRow.getTable();
        
        // Spans the table from its start offset over its full length as computed by
        // getTotalElemLen; this is the range the replace below swaps out.
        Range tableRange = new Range(table.getModelOffset(),
            ElementUtil.getTotalElemLen(table));
        if (!DocEditorUtil.canEdit(document, tableRange)) {
            return;
        }

        CellIterator targetCellIter = targetRow.cellIterator();
        
        int countCells = targetCellIter.count();
        
        if (countCells == 1) {  // Last cell - delete entire table
            // No caret is set on this path, since the table is gone.
            DocModifierUtil.deleteEntireTag(table);
            return;
        }
        
        // Saved before the edit because setCaret has to find the rebuilt table again by this
        // offset.
        int tableOffset = table.getModelOffset();
        
        int cellIndex = targetCellIter.indexOf(cell);
            
        HtmlTableElem newTable = (HtmlTableElem) table.clone();
        RowIterator rowIter = newTable.rowIterator();
        while (rowIter.hasNext()) {
            HtmlRowElem row = rowIter.nextRow();
            
            CellIterator cellIter = row.cellIterator();
            
            // A row of 2 cells in a table whose caret row has 3 is left unchanged, since the index
            // would not point at the same column there.
            if (cellIter.count() != countCells) {
                continue;
            }
            
            HtmlCellElem delCell = cellIter.cellAt(cellIndex);
            // The end tag is a separate child of the row, so it is removed as well; it is null
            // when the cell has no end tag.
            DocumentElement endCell = ElementUtil.getEndTag(delCell);
            row.removeChild(delCell);
            if (endCell != null) {
                row.removeChild(endCell);
            }
        }
            
        DocFragmentElem fragment = new DocFragmentElem(newTable); 
        
        if (DocEditorUtil.replace(pane, tableRange, fragment)) {
            int caretCellIndex = cellIndex;
            // Deleting the last column moves the caret one cell left: with 4 cells and index 3,
            // the caret goes to index 2 of the now 3-cell row.
            if (caretCellIndex == countCells - 1) {
                --caretCellIndex;
            }
            setCaret(pane, table, tableOffset, caretCellIndex);
        }
        
    }
}
