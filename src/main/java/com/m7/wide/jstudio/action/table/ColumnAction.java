/*
 * Shared base for table column actions. It finds the table cell around the caret and, after an
 * edit, puts the caret back into the first row of the rebuilt table. Subclasses call getRefCell
 * before editing and setCaret after a successful replace, passing the table offset they saved
 * beforehand. computeState does nothing here, because TableActionStateComputer sets the enabled
 * states.
 */
package com.m7.wide.jstudio.action.table;

import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.html.CellIterator;
import com.m7.wide.mldoc.html.HtmlCellElem;
import com.m7.wide.mldoc.html.HtmlRowElem;
import com.m7.wide.mldoc.html.HtmlTableElem;

public abstract class ColumnAction extends EditorAction {

    public ColumnAction(String id, String name) {
        super(id, name);
    }

    @Override
    public void computeState(EditorPane pane) {
    }

    /**
     * Starts at the element at the selection start and walks up through parents. Returns null when
     * the caret is not inside any cell.
     */
    protected static HtmlCellElem getRefCell(EditorPane pane) {
        Range selRange = pane.getSelectionRange();
        DocumentElement elem = DocumentUtil.offsetToElement(pane.getDocument(),
            selRange.mOffset);
        // An end tag is first mapped to its start tag, so the walk up begins from the element that
        // the end tag closes.
        if (elem != null && elem.getType() == DocumentElement.END_TAG_ELEMENT) {
            elem = ElementUtil.getStartTag(elem);
        }
        for (; elem != null; elem = elem.getParent()) {
            if (elem instanceof HtmlCellElem) {
                return (HtmlCellElem) elem;
            }
        }
        return null;
    }

    protected static void setCaret(EditorPane pane, HtmlTableElem table,
        int tableOffset, int caretCellIndex) {
        // Look the table up again by its offset, since the document has been
        // modified since the table element was obtained.
        table = (HtmlTableElem) DocModifierUtil.findTag(table.getDocument(),
            tableOffset, table);
        if (table == null) {
            return;
        }
        
        // The caret always goes into row 0, whatever row the edit started from.
        HtmlRowElem row = table.rowIterator().rowAt(0);
        if (row == null) {
            return;
        }
        
        CellIterator cellIter = row.cellIterator();
        int countCells = cellIter.count();
        // Clamps to the last cell: a caret index of 3 in a row of 3 cells becomes 2.
        if (caretCellIndex >= countCells) {
            caretCellIndex = countCells - 1;
        }
        
        DocumentElement cell = cellIter.cellAt(caretCellIndex);
        if (cell == null) {
            return;
        }
        
        // Place the caret at the end of cell content.
        Range selRange = new Range(cell.getModelOffset() + cell.getModelLength(), false);
        pane.setSelectionRange(selRange);
    }

}
