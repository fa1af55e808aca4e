/*
 * Sets the enabled state of the table actions from the caret position in the given editor pane.
 * The row actions and table selection need a row around the caret, and the column actions need a
 * cell. The context object is cast to EditorPane, so any other type fails with a
 * ClassCastException. Each action id used here is looked up in the given action manager.
 */
package com.m7.wide.jstudio.action.table;

import com.m7.wide.action.ActionManager;
import com.m7.wide.action.ActionStateComputer;
import com.m7.wide.doceditor.EditorPane;

public class TableActionStateComputer implements ActionStateComputer {

    public void computeActionStates(Object contextObj, ActionManager actionManager) {
        EditorPane pane = (EditorPane) contextObj;
        
        boolean hasRow = (RowAction.getRefRow(pane) != null);
        actionManager.getAction(InsertRowAction.INSERT_ROW_ACTION_ID).setEnabled(hasRow);
        actionManager.getAction(InsertRowAction.INSERT_ROW_BEFORE_ACTION_ID).setEnabled(hasRow);
        actionManager.getAction(DeleteRowAction.DELETE_ROW_ACTION_ID).setEnabled(hasRow);
        actionManager.getAction(SelectTableAction.SELECT_TABLE_ACTION_ID).setEnabled(hasRow);

        // Checked separately from the row test because getRefCell also maps an end tag to its
        // start tag before walking up.
        boolean hasCell = (ColumnAction.getRefCell(pane) != null);
        actionManager.getAction(InsertColumnAction.INSERT_COLUMN_ACTION_ID).setEnabled(hasCell);
        actionManager.getAction(InsertColumnAction.INSERT_COLUMN_BEFORE_ACTION_ID).setEnabled(hasCell);
        actionManager.getAction(DeleteColumnAction.DELETE_COLUMN_ACTION_ID).setEnabled(hasCell);
    }

}
