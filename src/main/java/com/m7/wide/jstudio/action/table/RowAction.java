/*
 * Shared base for row and table actions. It finds the table row containing the caret and, after an
 * edit, puts the caret in the first cell of a given row of the rebuilt table. Subclasses save the
 * table offset before editing and pass it, with the target row index, to setCaret. computeState is
 * empty, because TableActionStateComputer sets the enabled states.
 */
package com.m7.wide.jstudio.action.table;

import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.html.HtmlRowElem;
import com.m7.wide.mldoc.html.HtmlTableElem;

public abstract class RowAction extends EditorAction {

    public RowAction(String id, String name) {
        super(id, name);
    }

    @Override
    public void computeState(EditorPane pane) {
    }

    /**
     * Walks up from the element at the selection start to the nearest row, returning null when
     * there is none. Unlike getRefCell, it does not map an end tag to its start tag first.
     */
    protected static HtmlRowElem getRefRow(EditorPane pane) {
        int offset = pane.getSelectionRange().mOffset;
        DocumentElement elem = DocumentUtil.offsetToElement(pane.getDocument(),
            offset);
        for (; elem != null; elem = elem.getParent()) {
            if (elem instanceof HtmlRowElem) {
                return (HtmlRowElem) elem;
            }
        }
        return null;
    }

    protected static void setCaret(EditorPane pane, HtmlTableElem table,
        int tableOffset, int caretRowIndex) {
        // Look the table up again by its offset, since the document has been
        // modified since the table element was obtained.
        table = (HtmlTableElem) DocModifierUtil.findTag(table.getDocument(),
            tableOffset, table);
        if (table == null) {
            return;
        }
        
        HtmlRowElem row = table.rowIterator().rowAt(caretRowIndex);
        if (row == null) {
            return;
        }
        
        // The caret always lands in the first cell of the chosen row.
        DocumentElement cell = row.cellIterator().cellAt(0);
        if (cell == null) {
            return;
        }
        
        // Place the caret at the end of cell content.
        Range selRange = new Range(cell.getModelOffset() + cell.getModelLength(), false);
        pane.setSelectionRange(selRange);
    }

}
