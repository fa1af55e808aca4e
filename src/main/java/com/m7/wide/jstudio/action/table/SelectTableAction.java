/*
 * Selects the whole table around the caret row, from the table's start offset over its full
 * length.
 */
package com.m7.wide.jstudio.action.table;

import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.html.HtmlRowElem;
import com.m7.wide.mldoc.html.HtmlTableElem;

public class SelectTableAction extends RowAction {
    public static String SELECT_TABLE_ACTION_ID = "m7.table.selectTable";

    public SelectTableAction(String id, String name) {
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
        if (table == null) {
            return;
        }

        Range selRange = new Range(table.getModelOffset(),
            ElementUtil.getTotalElemLen(table));
        
        // Select the table without autoscrolling.
        pane.setAutoScrolls(false);
        pane.setSelectionRange(selRange);
        pane.setAutoScrolls(true);
    }

}
